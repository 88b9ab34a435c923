/*
 * Gives arrays value semantics for hashing and equality by delegating to Arrays.hashCode,
 * Arrays.equals and Arrays.toString on the wrapped array, which is stored as given.
 */
package de.bellero.adept2.util.types;

import java.util.Arrays;

/**
 * Wraps an array to be used as key, e.g. in maps: two keys are equal if their arrays hold equal elements
 * in the same order. The array must not be modified while it is used as key.
 *
 * @param <T> the element type
 */
public class ArrayKey<T> {

	protected final T[] array;

	public ArrayKey(T[] array) {
		this.array = array;
	}

	public T[] getArray() {
		return array;
	}

	@Override
	public int hashCode() {
		// Elements are compared with their own equals and hashCode, not deeply, so nested arrays
		// only match if they are the same instance. A null array hashes to 0 and equals another
		// key that holds a null array.
		return Arrays.hashCode(array);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ArrayKey<?>)) {
			return false;
		}
		return Arrays.equals(array, ((ArrayKey<?>) obj).array);
	}

	@Override
	public String toString() {
		return Arrays.toString(array);
	}
}
