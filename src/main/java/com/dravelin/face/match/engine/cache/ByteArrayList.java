/*
 * A growable, synchronized list of byte-array references backed by one array that starts with a
 * single slot. add grows the array in larger steps, while insert grows it by exactly one slot.
 * Removal shifts later entries left and nulls the freed tail slot. getData hands out the live
 * backing array, so callers should read only the first size() entries, and a later growth replaces
 * the array they hold.
 */
package com.dravelin.face.match.engine.cache;

import java.util.Arrays;

public class ByteArrayList {

	private transient byte[][] data;
	private int size;
	int initialCapacity = 12;

	public ByteArrayList() {
		data = new byte[1][];
		size = 0;
	}

	public synchronized void add(byte[] value) {
		byte[][] d = data;
		int s = size;

		if (s == d.length) {
			// Grow
			byte[][] old = d;
			// Below size 6 the array grows by 12, and otherwise by half the current size. For
			// example, size 1 grows to 13 and size 13 grows to 19.
			int capacity = s + (s < (initialCapacity / 2) ? initialCapacity : (s >> 1));
			d = new byte[capacity][];
			System.arraycopy(old, 0, d, 0, s);
			data = d;
		}
		d[s] = value;
		size = s + 1;
	}

	public synchronized void insert(int index, byte[] value) {
		byte[][] d = data;
		int s = size;
		if (index > s || index < 0)
			outOfBounds(index, s);
		if (s < d.length) {
			System.arraycopy(d, index, d, index + 1, s - index);
		} else {

			byte[][] old = d;
			// When the array is full, insert grows it by one slot only, so repeated inserts
			// reallocate every time.
			int capacity = s + 1;
			d = new byte[capacity][];
			// The two copies leave a gap at index while moving the data, so no second shift is
			// needed.
			System.arraycopy(old, 0, d, 0, index);
			System.arraycopy(old, index, d, index + 1, s - index);
			data = d;
		}

		d[index] = value;

		size = s + 1;
	}

	public synchronized void removeAt(int index) {
		byte[][] array = data;
		int s = size;
		if (index >= s)
			outOfBounds(index, s);
		System.arraycopy(array, index + 1, array, index, s - 1 - index);
		// Clearing the vacated last slot drops the reference so the removed array can be
		// collected.
		array[s - 1] = null;
		size = s - 1;
	}

	public synchronized void clear() {
		if (size != 0) {
			Arrays.fill(data, 0, size, null);
			size = 0;
		}
	}

	public synchronized int size() {
		return size;
	}

	public synchronized byte[][] getData() {
		return data;
	}

	/**
	 * Although declared to return the exception, this always throws it, so callers never use a
	 * result.
	 */
	static IndexOutOfBoundsException outOfBounds(int index, int size) {
		throw new IndexOutOfBoundsException("Invalid index " + index + ", size is " + size);
	}
}
