/*
 * Ordered list of strings held in a single array. add and remove build a new array and publish it
 * through the volatile field instead of editing the old one in place. A null array stands for the
 * empty list.
 */
package com.braririx.droidviewer.element;

public final class StringList {

	protected final static String[] EMPTY = new String[0];
	private volatile String[] values;

	public StringList() {

	}

	public StringList(String str) {
		values = new String[1];
		values[0] = str;
	}

	public StringList(String[] array) {
		values = array;
	}

	public StringList(StringList other) {
		values = new String[other.values.length];
		System.arraycopy(other.values, 0, values, 0, other.values.length);
	}

	public String[] getValues() {
		return values == null ? EMPTY : values;
	}

	/**
	 * Returns the index of the first exact match by compareTo, or -1 when there is no match or the
	 * list is empty.
	 */
	public int indexOf(String target) {
		if (values != null) {
			int len = values.length;
			for (int i = 0; i < len; i++) {
				if (target.compareTo(values[i]) == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	public void add(String str) {
		if (values == null) {
			values = new String[] { str };
		} else {
			int size = values.length;
			String[] nb = new String[size + 1];
			System.arraycopy(values, 0, nb, 0, size);
			nb[size] = str;
			values = nb;
		}
	}

	/**
	 * Removes only the first match. Removing "b" from [a, b, c] copies [a] and then [c] into a
	 * two-slot array, and removing the last remaining element sets the array back to null.
	 */
	public boolean remove(String target) {
		int ix = indexOf(target);
		if (ix != -1) {
			int size = values.length;
			if (size == 1) {
				values = null;

			} else {
				size--;
				String[] nb = new String[size];
				if (ix > 0) {
					System.arraycopy(values, 0, nb, 0, ix);
				}
				if (ix < size) {
					System.arraycopy(values, ix + 1, nb, ix, size - ix);
				}
				values = nb;

			}
			return true;
		} else {
			return false;
		}
	}
}
