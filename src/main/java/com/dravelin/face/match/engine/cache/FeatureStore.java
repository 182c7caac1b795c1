/*
 * Keeps feature byte arrays and their person ids in two parallel lists, so position i in one pairs
 * with position i in the other. Each change updates both lists under the store's lock. As long as
 * all changes go through this class, both lists stay the same length, and positions returned by
 * the person-id lookups can be used with getFeatures.
 */
package com.dravelin.face.match.engine.cache;

import com.dravelin.face.match.engine.model.HsfeFeature;

import java.util.ArrayList;

public class FeatureStore {

	private ByteArrayList features = new ByteArrayList();
	private IntIndexList personIds = new IntIndexList();

	public synchronized void add(HsfeFeature feature) {
		features.add(feature.feat);
		personIds.add(feature.persionId);
	}

	public synchronized void insert(int index, HsfeFeature feature) {
		// insert throws for an index outside 0..size before changing anything, so a bad index
		// leaves both lists untouched.
		features.insert(index, feature.feat);
		personIds.insert(index, feature.persionId);
	}

	public synchronized void remove(int index) {
		features.removeAt(index);
		personIds.removeAt(index);
	}

	public synchronized int indexOfPerson(int personId) {
		return personIds.indexOf(personId);
	}

	public synchronized ArrayList<Integer> indicesOfPerson(int personId) {
		return personIds.indicesOf(personId);
	}

	public synchronized void clear() {
		personIds.clear();
		features.clear();
	}

	public synchronized int size() {

		return features.size();
	}

	public synchronized int idCount() {
		return personIds.size();
	}

	/**
	 * This returns the live backing array, which can be longer than size(). Slots past size() hold
	 * null.
	 */
	public synchronized byte[][] getFeatures() {
		return features.getData();
	}

	public synchronized int[] getPersonIds() {
		return personIds.getData();
	}

}
