/*
 * A synchronized growable int list used as a positional index of person ids, with linear lookups
 * for the first match or for every match. It uses the same growth rules as ByteArrayList, starting
 * at one slot, and fills freed slots with -1. getData exposes the live backing array, so only the
 * first size() entries are meaningful.
 */
package com.dravelin.face.match.engine.cache;

import java.util.ArrayList;
import java.util.Arrays;

public class IntIndexList {

	private transient int[] data;
	private int size;
	/**
	 * This is static here, unlike the instance field in ByteArrayList, so changing it affects
	 * every list.
	 */
	static int initialCapacity = 12;

	public IntIndexList() {
		data = new int[1];
		size = 0;
	}

	public synchronized void add(int value) {
		int[] d = data;
		int s = size;

		if (s == d.length) {
			// Grow
			int[] old = d;
			// Below size 6 the array grows by 12, and otherwise by half the size. For example, 1
			// grows to 13, 13 grows to 19, and 19 grows to 28.
			int capacity = s + (s < (initialCapacity / 2) ? initialCapacity
					: (s >> 1));
			d = new int[capacity];
			System.arraycopy(old, 0, d, 0, s);
			data = d;
		}

		d[s] = value;
		size = s + 1;
	}

	public synchronized void insert(int index, int value) {
		int[] d = data;
		int s = size;
		if (index > s || index < 0)
			outOfBounds(index, s);
		if (s < d.length) {
			System.arraycopy(d, index, d, index + 1, s - index);
		} else {
			// Grow
			int[] old = d;
			// insert grows the array by one slot only and opens the gap at index while copying.
			int capacity = s + 1;
			d = new int[capacity];
			System.arraycopy(old, 0, d, 0, index);
			System.arraycopy(old, index, d, index + 1, s - index);
			data = d;
		}

		d[index] = value;
		size = s + 1;
	}

	public synchronized void removeAt(int index) {
		int[] array = data;
		int s = size;
		if (index >= s)
			outOfBounds(index, s);
		System.arraycopy(array, index + 1, array, index, s - 1 - index);
		// -1 fills the freed slot. Lookups stop at size, so the filler is never matched even if -1
		// is a real id.
		array[s - 1] = -1;
		size = s - 1;
	}

	public synchronized int indexOf(int value) {
		int[] array = data;
		int s = size;
		// The scan covers the live prefix, so cost grows with size. It returns the first position,
		// or -1 when the id is absent or the list is empty.
		for (int i = 0; i < s; i++) {
			if (value == array[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns a raw list of boxed positions in ascending order, which is empty when the id is
	 * absent.
	 */
	public synchronized ArrayList indicesOf(int value) {
		ArrayList indices = new ArrayList();
		int[] array = data;
		int s = size;
		for (int i = 0; i < s; i++) {
			if (value == array[i]) {
				indices.add(i);
			}
		}
		return indices;
	}

	public synchronized void clear() {
		if (size != 0) {
			Arrays.fill(data, 0, size, -1);
			size = 0;
		}
	}

	public synchronized int size() {
		return size;
	}

	public synchronized int[] getData() {
		return data;
	}

	static IndexOutOfBoundsException outOfBounds(int index, int size) {
		throw new IndexOutOfBoundsException("Invalid index " + index
				+ ", size is " + size);
	}
}
