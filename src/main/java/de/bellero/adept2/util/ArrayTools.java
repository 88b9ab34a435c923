package de.bellero.adept2.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Utility class to support some operations on arrays that exist for
 * structural object-types.
 */
public final class ArrayTools {
	/**
	 * Provides a '{@link java.util.List#toArray(Object[])}'equivalent
	 * for any objects, not only lists:
	 * {@link #toArray(T...) ArrayTools.toArray(object)}.
	 * 
	 * @param content
	 *            objects to return in the array
	 * @return the array representation for the given objects
	 */
	@SafeVarargs
	public static <T> T[] toArray(T... content) {
		// Returns the varargs array itself, not a copy. If the caller passes an array, it gets
		// that array back. A list of values yields the array the language builds for them, no
		// arguments yield an empty array, and only an explicit null array yields null.
		Object[] ret = null;
		if (content != null) {
			ret = content;
		}
		return (T[]) ret;
	}

	/**
	 * Creates an array filled with the given <code>elem</code> with the
	 * specified <code>size</code>.
	 * 
	 * @param size
	 *            the size of the array to return
	 * @param elem
	 *            the element the array shall consist of
	 * @param <T>
	 *            the type of the <code>elem</code>
	 * @return an array consisting of <code>size</code>-times the
	 *         <code>elem</code>
	 */
	public static <T> T[] repeat(int size, T elem) {
		// The component type comes from elem's runtime class, not from T, so repeat(2, "a") yields
		// a String[] holding "a" twice. Every slot references the same instance, and a null elem
		// throws a NullPointerException.
		T[] ret = (T[]) Array.newInstance(elem.getClass(), size);
		for (int i = 0; ret.length > i; i++) {
			ret[i] = elem;
		}
		return ret;
	}

	/**
	 * Creates an object-array out of any type of array.
	 * (E.g.: the elements of an <code>int[]</code> are returned as
	 * <code>Integer</code> objects.)
	 * 
	 * @param arr
	 *            to create the object-array out of
	 * @return object-array out of <code>arr</code>
	 * @throws IllegalArgumentException
	 *             if the given object is not an array
	 */
	public static Object[] toObjectArray(Object arr) {
		Object[] ret = null;
		if (arr != null) {
			// A null argument returns null; any non-array object is rejected.
			if (!arr.getClass().isArray()) {
				final String msg = "Cannot convert object of type '%1$s' to Object[].";
				throw new IllegalArgumentException(String.format(msg, arr.getClass()));
			}
			final int length = Array.getLength(arr);
			ret = new Object[length];
			for (int i = 0; length > i; i++) {
				// Array.get boxes primitive elements, so new int[]{1, 2} becomes an Object[]
				// holding Integer 1 and Integer 2.
				ret[i] = Array.get(arr, i);
			}
			return ret;
		}
		return ret;
	}

	/**
	 * Reverses the supplied array and returns it.
	 * 
	 * @param array
	 *            The array that shall be reversed
	 * @return The reversed array.
	 */
	public static <T> T[] reverse(T[] array) {

		// Swaps in place up to the middle. For odd lengths the centre stays, so {a, b, c} becomes
		// {c, b, a}. The input array itself is modified and returned.
		for (int i = 0; i < array.length / 2; i++) {
			T temp = array[i];
			array[i] = array[(array.length - 1) - i];
			array[(array.length - 1) - i] = temp;
		}

		return array;
	}

	/**
	 * Joins the provided arrays and returns a new array that contains
	 * the joined elements. All supplied arrays must be of same type and
	 * must not be {@code null}; at least one array must be supplied.
	 * <p>
	 * <b>Note:</b> This method is different from
	 * {@link #join(int[]...)} because it does not obey the autoboxing
	 * technique.
	 * 
	 * @param arrays the arrays to join
	 * @param <T> the type of the array elements
	 * @return the joined array
	 */
	public static <T> T[] join(T[]... arrays) {
		ArgChecks.noNulls(arrays, "arrays");
		ArgChecks.notEmpty(arrays, "arrays");

		int joinedLength = 0;
		for (T[] array : arrays) {
			// The class comparison is exact, so String[] and Object[] cannot be mixed even though
			// String[] is assignable to Object[]. Empty arrays are allowed.
			if (array.getClass() != arrays[0].getClass()) {
				throw new IllegalArgumentException("All arrays must have the same type!");
			}
			joinedLength += array.length;
		}

		// The result takes the first array's component type; joining {a, b} and {c} gives a new
		// String[3] {a, b, c}.
		T[] joinedArray = (T[]) Array.newInstance(arrays[0].getClass().getComponentType(), joinedLength);

		int offset = 0;
		for (T[] array : arrays) {
			// offset advances by each array's length, so the arrays land back to back: {1, 2}, {}
			// and {3} give {1, 2, 3}.
			System.arraycopy(array, 0, joinedArray, offset, array.length);
			offset += array.length;
		}

		return joinedArray;
	}

	/**
	 * Joins the provided arrays and returns a new array that contains
	 * the joined elements. All supplied arrays must not be
	 * {@code null}; at least one array must be supplied.
	 * 
	 * @param arrays the arrays to join
	 * @return the joined array
	 */
	public static int[] join(int[]... arrays) {
		ArgChecks.noNulls(arrays, "arrays");
		ArgChecks.notEmpty(arrays, "arrays");

		int joinedLength = 0;
		for (int[] array : arrays) {
			joinedLength += array.length;
		}

		int[] joinedArray = new int[joinedLength];

		int offset = 0;
		for (int[] array : arrays) {
			System.arraycopy(array, 0, joinedArray, offset, array.length);
			offset += array.length;
		}

		return joinedArray;
	}

	/**
	 * Maps all elements of <code>arr</code> into a new array of the given
	 * component type <code>cls</code>, transforming all elements with
	 * <code>function</code> before setting the value in the new array.
	 * 
	 * @param function
	 *            how to transform <S> type to <T> type
	 * @param arr
	 *            the array whose elements are transformed
	 * @param cls
	 *            the component type of the returned array
	 * @param <S>
	 *            type of elements of <code>arr</code>
	 * @param <T>
	 *            type of <code>cls</code>/<code>ret</code>
	 * @return new array out of the transformed values
	 */
	public static <S, T> T[] map(Function<? super S, ? extends T> function, S[] arr, Class<T> cls) {
		// The result's runtime type is cls[], regardless of the runtime type of arr.
		T[] ret = (T[]) Array.newInstance(cls, arr.length);
		for (int i = 0; arr.length > i; i++) {
			ret[i] = function.apply(arr[i]);
		}
		return ret;
	}

	/**
	 * Reflexive map() method which translates a {@link Function} to
	 * apply on the elements of <code>arr</code>. Puts the changed
	 * elements back into the <code>arr</code> object and also returns
	 * it.
	 * <p>
	 * {@link #map(Function, Object[], Class)} is simpler to use in most
	 * of the cases, since in this method you also have to take care of
	 * the problems with generics by yourself. If you use the
	 * type-specific method, the array is created with the target type.
	 * In this case, you decide for yourself, how dangerous the casting
	 * of arrays actually is.
	 * 
	 * @param function
	 *            the object to be applied on the elements of
	 *            <code>arr</code>
	 * @param arr
	 *            on which to call a func on the elements of
	 * @param <T>
	 *            the type of <code>arr</code> and also return type of
	 *            the mapping <code>function</code>
	 * @return the modified <code>arr</code> - object
	 */
	public static <T> T[] map(Function<? super T, ? extends T> function, T[] arr) {
		for (int i = 0; arr.length > i; i++) {
			// Results are written back into arr. The JVM throws an ArrayStoreException if a result
			// does not fit the array's runtime component type, for instance when arr was created
			// as String[] and T is Object.
			arr[i] = function.apply(arr[i]);
		}
		return arr;
	}

	/**
	 * Creates an array of given <code>componentType</code> out of the
	 * given <code>coll</code>-object.
	 * 
	 * @param coll
	 *            to create the array out of
	 * @param componentType
	 *            the specific array should be created
	 * @return object with given <code>componentType</code> and filled
	 *         with all elements from <code>coll</code> or {@code null}
	 *         if <code>coll</code> is {@code null}
	 */
	public static <T> T[] toArray(Collection<T> coll, Class<T> componentType) {
		if (coll == null) {
			return null;
		}
		// The target is presized to coll.size(), so when the size still matches,
		// Collection.toArray fills this array and returns it.
		final T[] target = (T[]) Array.newInstance(componentType, coll.size());
		return coll.toArray(target);
	}

	/**
	 * Maps each element of the supplied {@link Collection} to an array
	 * by applying the specified mapper.
	 * 
	 * @param <S>
	 *            the first generic type
	 * @param <T>
	 *            the second generic type
	 * @param coll
	 *            the object to map
	 * @param transformator
	 *            the mapper to apply
	 * @param componentType
	 *            specifies the type of the return type <code>T</code>
	 * @return array of <code>T</code>-types
	 */
	public static <S, T> T[] transformToArray(Collection<S> coll, Function<S, T> transformator, Class<T> componentType) {
		return transformToArray(coll, transformator, null, componentType);
	}

	/**
	 * Maps each element of the supplied {@link Collection} of size to an
	 * array by applying the supplied mapper. The {@code null-supplier}
	 * specifies the replacement for all {@code null} elements of the
	 * collection. If it returns {@code null}, the {@code null} value
	 * will be maintained.
	 * 
	 * @param <S>
	 *            the first generic type
	 * @param <T>
	 *            the second generic type
	 * @param coll
	 *            the object to map
	 * @param transformator
	 *            the mapper to apply
	 * @param nullSupplier
	 *            the supplier to determine the replacement for all
	 *            {@code null} elements
	 * @param componentType
	 *            specifies the type of the return type <code>T</code>
	 * @return array of <code>T</code>-types
	 */
	public static <S, T> T[] transformToArray(Collection<S> coll, Function<S, T> transformator,
			Supplier<T> nullSupplier, Class<T> componentType) {
		T[] ret = null;
		if (coll != null) {
			// The slot count is taken from size() before iterating, so the collection must not
			// change while it is being copied.
			ret = (T[]) Array.newInstance(componentType, coll.size());
			int i = 0;
			for (S e : coll) {
				// The overloads without a supplier pass null for nullSupplier.
				ret[i++] = ObjectTools.transformNullRepl(e, transformator, nullSupplier);
			}
		}
		return ret;
	}

	/**
	 * Creates an array list from the given array.
	 * 
	 * @param array
	 *            to create the {@link java.util.ArrayList} from
	 * @return the created array list
	 */
	public static <T> List<T> toList(T[] array) {
		// Null elements are kept in their positions; a null array throws a NullPointerException on
		// array.length.
		List<T> list = new ArrayList<>(array.length);
		for (T elem : array) {
			list.add(elem);
		}
		return list;
	}

	/**
	 * Creates a {@link List} out of the given array.
	 * 
	 * @param arr
	 *            the array to be used to create the list out of
	 * @param transformator
	 *            to map each element of <code>arr</code> with to
	 *            generate a new <code>ArrayList</code>
	 * @return the transformed list with all elements of
	 *         <code>arr</code>
	 */
	public static <S, T> List<T> transformToList(S[] arr, Function<S, T> transformator) {
		return transformToList(arr, transformator, null);
	}

	/**
	 * Creates a {@link List} out of the given array.
	 * 
	 * @param arr
	 *            the array to be used to create the list out of
	 * @param transformator
	 *            to map each element of <code>arr</code> with to
	 *            generate a new <code>ArrayList</code>
	 * @param nullSupplier
	 *            to determine the target for each null element inside
	 *            arr
	 * @return the transformed list with all elements of
	 *         <code>arr</code>
	 */
	public static <S, T> List<T> transformToList(S[] arr, Function<S, T> transformator, Supplier<T> nullSupplier) {
		// ArrayList::new resolves to the int constructor, so the array length becomes the initial
		// capacity.
		return transformToCollection(arr, ArrayList::new, transformator, nullSupplier);
	}

	/**
	 * Creates a {@link HashSet} from the given array.
	 * 
	 * @param array
	 *            to create the {@link java.util.Set} from
	 * @return the created hash set
	 */
	public static <T> Set<T> toSet(T[] array) {
		// Equal elements collapse, so the set may be smaller than the array; one null element is
		// kept.
		Set<T> ret = new HashSet<>(array.length);
		for (T elem : array) {
			ret.add(elem);
		}
		return ret;
	}

	/**
	 * Creates a {@link Set} out of the given array.
	 * 
	 * @param arr
	 *            the array to be used to create the set out of
	 * @param transformator
	 *            to map each element of <code>arr</code> with to
	 *            generate a new <code>HashSet</code>
	 * @return the transformed set with all elements of <code>arr</code>
	 */
	public static <S, T> Set<T> transformToSet(S[] arr, Function<S, T> transformator) {
		return transformToSet(arr, transformator, null);
	}

	/**
	 * Creates a {@link Set} out of the given array.
	 * 
	 * @param arr
	 *            the array to be used to create the set out of
	 * @param transformator
	 *            to map each element of <code>arr</code> with to
	 *            generate a new <code>HashSet</code>
	 * @param nullSupplier
	 *            to determine the target for each null element inside
	 *            arr
	 * @return the transformed set with all elements of <code>arr</code>
	 */
	public static <S, T> Set<T> transformToSet(S[] arr, Function<S, T> transformator, Supplier<T> nullSupplier) {
		return transformToCollection(arr, HashSet::new, transformator, nullSupplier);
	}

	/**
	 * Creates a new {@link Collection} out of the given array using the
	 * supplied transformator to map each element of the array to the new
	 * collection type.
	 * 
	 * @param <S>
	 *            the type of the array elements
	 * @param <T>
	 *            type of target object
	 * @param <C>
	 *            type of target collection
	 * @param arr
	 *            the array to be used to create the collection out of
	 * @param collCreator
	 *            the function defining how to create the target
	 *            collection
	 * @param transformator
	 *            the function transforming each element of the array
	 * @return the transformed collection with all elements of
	 *         <code>arr</code>
	 */
	public static <C extends Collection<T>, S, T> C transformToCollection(S[] arr, Function<Integer, C> collCreator,
			Function<S, T> transformator) {
		return transformToCollection(arr, collCreator, transformator, null);
	}

	/**
	 * Creates a new {@link Collection} out of the given array using the
	 * supplied transformator to map each element of the array to the new
	 * collection type.
	 * 
	 * @param <S>
	 *            the type of the array elements
	 * @param <T>
	 *            type of target object
	 * @param <C>
	 *            type of target collection
	 * @param arr
	 *            the array to be used to create the collection out of
	 * @param collCreator
	 *            the function defining how to create the target
	 *            collection
	 * @param transformator
	 *            the function transforming each element of the array
	 * @param nullSupplier
	 *            to determine the target for each null element inside
	 *            arr
	 * @return the transformed collection with all elements of
	 *         <code>arr</code>
	 */
	public static <C extends Collection<T>, S, T> C transformToCollection(S[] arr, Function<Integer, C> collCreator,
			Function<S, T> transformator, Supplier<T> nullSupplier) {
		C ret = null;
		if (arr != null) {
			// collCreator receives the array length, which the ArrayList and HashSet constructors
			// use as initial capacity. A null arr returns null without calling collCreator.
			ret = collCreator.apply(arr.length);
			for (S e : arr) {
				ret.add(ObjectTools.transformNullRepl(e, transformator, nullSupplier));
			}
		}
		return ret;
	}

	/**
	 * Allows to check whether the given array <code>arr</code> contains
	 * the given <code>elem</code>.
	 * 
	 * @param arr
	 *            the array to be searched for the occurrence of
	 *            <code>elem</code>
	 * @param elem
	 *            the element to be searched for
	 * @return <code>true</code> if <code>elem</code> is an element of
	 *         <code>arr</code>
	 */
	public static boolean contains(int[] arr, int elem) {
		boolean ret = false;
		// A null arr throws a NullPointerException here, while the generic overload returns false.
		for (int curr : arr) {
			if (curr == elem) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Allows to check whether the given array <code>arr</code> contains
	 * the given <code>elem</code>.
	 * 
	 * @param arr
	 *            the array to be searched for the occurrence of
	 *            <code>elem</code>
	 * @param elem
	 *            the element to be searched for
	 * @return <code>true</code> if <code>elem</code> is an element of
	 *         <code>arr</code>
	 */
	public static <T> boolean contains(T[] arr, T elem) {
		boolean ret = false;
		if (arr != null) {
			for (T curr : arr) {
				if (curr != null) {
					// equals is called on the array element, not on elem; a null elem matches only
					// a null slot.
					if (curr.equals(elem)) {
						ret = true;
						break;
					}
				} else {
					if (elem == null) {
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Compares two arrays but ignores the ordering of the elements.
	 * <br>
	 * This method translates the arrays in
	 * {@link java.util.Set Hashsets} on which
	 * the equals-method will compare the arrays based on the elements
	 * respecting their equality implementation.
	 * 
	 * @param arr1
	 *            the first array to compare, must not be
	 *            <code>null</code>
	 * @param arr2
	 *            the second array to compare, must not be
	 *            <code>null</code>
	 * @return true, if both arrays contain the same elements, otherwise
	 *         false
	 */
	public static <T> boolean equalsIgnoreOrder(T[] arr1, T[] arr2) {
		// Both arrays go into HashSets, so order and duplicates are ignored: {a, a, b} equals {b,
		// a}.
		Collection<T> coll1 = toSet(ArgChecks.notNull(arr1, "arr1"));
		Collection<T> coll2 = toSet(ArgChecks.notNull(arr2, "arr2"));
		return coll1.equals(coll2);
	}

	/**
	 * Wraps an arbitrary generic array with the intention that the
	 * {@code equals}-operation compares the elements of the array
	 * (including the case that arrays are nested in arrays).
	 * Furthermore, the {@code hashCode}-operation - based on
	 * {@link HashCalc} - regards all array elemnts.
	 *
	 * @param <T>
	 *            the generic type that specifies the component type of
	 *            the wrapped array
	 */
	public static class ArrayWrapper<T> {
		/**
		 * The array this wrapper contains.
		 */
		protected final T[] array;

		/**
		 * Creates a new wrapper for an array.
		 * 
		 * @param array
		 *            must be not {@code null}
		 */
		public ArrayWrapper(T[] array) {
			// Only the reference is stored, so later changes to the array show up in equals,
			// hashCode and toString.
			this.array = array;
		}

		/**
		 * Passes back the wrapped array.
		 * 
		 * @return the wrapped array
		 */
		public T[] getArray() {
			return array;
		}

		/**
		 * This method compares two {@link ArrayWrapper}-objects in an
		 * order-sensitive way.
		 */
		@Override
		public boolean equals(Object obj) {
			boolean ret = obj instanceof ArrayWrapper;
			if (ret) {
				final ArrayWrapper<?> other = (ArrayWrapper<?>) obj;
				// deepEquals compares nested arrays element by element, and two null wrapped
				// arrays count as equal.
				ret = Arrays.deepEquals(this.array, other.array);
			}
			return ret;
		}

		@Override
		public int hashCode() {
			final HashCalc hash = new HashCalc(getClass());
			hash.feed(array);
			return hash.hashCode();
		}

		/**
		 * Produces the {@link Arrays#toString(Object[]) string
		 * representation} of the {@link #getArray() contained array}.
		 * 
		 * @return the formatted character sequence representing the
		 *         array.
		 */
		@Override
		public String toString() {
			return Arrays.toString(array);
		}
	}

	/**
	 * Wraps byte-array to return a proper String representation.
	 */
	public static class ByteArrayWrapper {
		/**
		 * The array this wrapper contains.
		 */
		protected final byte[] array;

		/**
		 * Creates a new wrapper for an array.
		 * 
		 * @param array
		 *            must not be {@code null}
		 */
		public ByteArrayWrapper(byte[] array) {
			// Only the reference is stored, so later changes to the bytes show up in equals,
			// hashCode and toString.
			this.array = array;
		}

		/**
		 * Passes back the wrapped array.
		 * 
		 * @return the wrapped array
		 */
		public byte[] getArray() {
			return array;
		}

		/**
		 * This method compares two {@link ByteArrayWrapper}-objects
		 * bytewise.
		 */
		@Override
		public boolean equals(Object obj) {
			boolean ret = obj instanceof ByteArrayWrapper;
			if (ret) {
				final ByteArrayWrapper other = (ByteArrayWrapper) obj;
				// Arrays.equals compares the lengths and every byte, and treats two null arrays as
				// equal.
				ret = Arrays.equals(this.array, other.array);
			}
			return ret;
		}

		@Override
		public int hashCode() {
			final HashCalc hash = new HashCalc(getClass());
			hash.feed(array);
			return hash.hashCode();
		}

		/**
		 * Maps the byte values of the array to their 2-digit hex code.
		 * 
		 * @return the formatted character sequence representing the
		 *         byte array.
		 */
		@Override
		public String toString() {
			final StringBuilder ret = new StringBuilder();
			for (int i = 0; array.length > i; i++) {
				// Formatter adds 256 to a negative byte for %X, so every byte gives exactly two
				// upper-case digits: {0x0A, -1} prints "0AFF". An empty array gives "".
				ret.append(String.format("%1$02X", array[i]));
			}
			return ret.toString();
		}
	}

	/**
	 * Creates a new array based on the given <code>arr</code> but
	 * without the <code>index</code>-th element.
	 * 
	 * @param arr
	 *            to copy all elements for the new array from.
	 * @param index
	 *            define, which element should be removed from the
	 *            <code>arr</code>
	 * @param <T>
	 *            type of the array
	 * @return a new array which looks like the <code>arr</code> with
	 *         the <code>index</code>-th element removed or
	 *         <code>arr</code> (if <code>index >= arr.length</code>
	 *         or <code>index < 0</code>)
	 */
	public static <T> T[] removeElement(T[] arr, int index) {
		T[] ret = arr;
		if (index >= 0) {
			if (arr.length > index) {
				// For length 5 and index 2, elements 0..1 are copied, then 3..4 go into positions
				// 2..3 of a new array of length 4. Out-of-range indexes return arr itself, not a
				// copy.
				ret = (T[]) Array.newInstance(arr.getClass().getComponentType(), arr.length - 1);
				System.arraycopy(arr, 0, ret, 0, index);
				System.arraycopy(arr, index + 1, ret, index, arr.length - index - 1);
			}
		}
		return ret;
	}

	/**
	 * Creates a new array based on the given <code>arr</code> but with
	 * all elements until to the <code>index</code>-th element
	 * (NOT including the <code>index</code>-th element).
	 * 
	 * @param arr
	 *            to copy all elements for the new array from.
	 * @param index
	 *            to get the maximum bound for the <code>arr</code>
	 * @param <T>
	 *            type of the array
	 * @return a new array containing all values before <code>index</code>
	 *         (NOT including) of the <code>arr</code> -object or
	 *         <code>arr</code> (if <code>index >= arr.length</code>)
	 */
	public static <T> T[] before(T[] arr, int index) {
		T[] ret = arr;
		// An index of 0 or below yields a new empty array, and an index at or past the end returns
		// arr itself, not a copy. For length 5 and index 2 the result holds elements 0 and 1.
		if (index <= 0) {
			ret = (T[]) Array.newInstance(arr.getClass().getComponentType(), 0);
		} else if (arr.length > index) {
			ret = (T[]) Array.newInstance(arr.getClass().getComponentType(), index);
			System.arraycopy(arr, 0, ret, 0, index);
		}
		return ret;
	}

	/**
	 * Creates a new array based on the given <code>arr</code> but with
	 * all elements <strong>after</strong> the <code>index</code>-th
	 * element (NOT including the <code>index</code>-th element!).
	 * 
	 * @param arr
	 *            to copy all following elements for the new array from.
	 * @param index
	 *            to get the minimum bound for the <code>arr</code>
	 * @param <T>
	 *            the type of the array
	 * @return a new array containing all values <strong>after</strong>
	 *         <code>index</code> (NOT including) of the <code>arr</code>
	 *         -object or <code>arr</code> (if
	 *         <code>index < 0</code>)
	 */
	public static <T> T[] after(T[] arr, int index) {
		T[] ret = arr;
		// An index at or past the end yields a new empty array, and a negative index returns arr
		// itself, not a copy. For length 5 and index 1 the result holds elements 2..4, three in
		// total.
		if (arr.length <= index) {
			ret = (T[]) Array.newInstance(arr.getClass().getComponentType(), 0);
		} else if (index >= 0) {
			ret = (T[]) Array.newInstance(arr.getClass().getComponentType(), arr.length - index - 1);
			System.arraycopy(arr, index + 1, ret, 0, arr.length - index - 1);
		}
		return ret;
	}

	private ArrayTools() {
	}
}
