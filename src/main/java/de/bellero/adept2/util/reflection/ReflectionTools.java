package de.bellero.adept2.util.reflection;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for reflection.
 */
public class ReflectionTools {

	/**
	 * Visitor functional interface that covers all the superclasses of a
	 * class. It can be used in the method
	 * {@link ReflectionTools#visitClassHierarchy(Class, ClassVisitor, boolean)}
	 * to iterate through a class hierarchy and perform calculations that depend
	 * on previous values.
	 */
	public static interface ClassVisitor<T> extends BiFunction<Class<?>, T, T> {

		/**
		 * Visits a class within a class hierarchy. The given value can be the
		 * one from a previous execution, or null if nothing was returned before.
		 * The returned value is passed to the next calls of this method.
		 */
		public T visit(Class<?> cls, T result);


		/**
		 * Default method delegating to {@link #visit(Class, Object)}.
		 */
		@Override
		default T apply(Class<?> cls, T result) {
			return visit(cls, result);
		}


		/**
		 * This method is queried after each run of {@link #visit(Class, Object)}
		 * to determine whether to stop or continue iterating through the next
		 * classes in the hierarchy.
		 */
		public default boolean abortVisit(T result) {
			return false;
		}


		/**
		 * Creates a new visitor that visits all the classes by invoking
		 * the given function.
		 */
		public static <T> ClassVisitor<T> visitAllWith(BiFunction<Class<?>, T, T> biFunct) {
			// Never aborts, so every class of the hierarchy is visited.
			return new ClassVisitor<>() {

				@Override
				public T visit(Class<?> cls, T result) {
					return biFunct.apply(cls, result);
				}
			};
		}

		/**
		 * Creates a new visitor that serves for finding a class.
		 */
		public static ClassVisitor<Boolean> visitUntilTrue(Function<Class<?>, Boolean> funct) {
			// The previous result is ignored. funct must not return null, because abortVisit
			// unboxes the result. Visiting stops at the first class for which funct returns true.
			return new ClassVisitor<>() {

				@Override
				public Boolean visit(Class<?> cls, Boolean result) {
					return funct.apply(cls);
				}

				@Override
				public final boolean abortVisit(Boolean result) {
					return result;
				}
			};
		}
	}


	/**
	 * Returns how far the two given classes are apart from each other, or
	 * {@link Integer#MAX_VALUE} if they do not have a relationship in a class
	 * hierarchy. <br>
	 * If the classes do not have a clear superclass-subclass relationship (i.e.
	 * class A does not extend or implement class B and vice versa), the
	 * distance will nevertheless be {@link Integer#MAX_VALUE}.
	 *
	 * @param sup may also be an interface.
	 */
	public static int distance(Class<?> sup, Class<?> sub) {
		// When sup is a class, each superclass step counts 2. When sup is an interface, each step
		// from a class to its superclass or an interface counts 1, and each step from an interface
		// to a superinterface counts 2. The smallest path wins, e.g. distance(Object, String) = 2,
		// distance(CharSequence, String) = 1, distance(Collection, List) = 2.
		if (sub == null || sup == null || !sup.isAssignableFrom(sub)) {
			// sub cls is no subclass (or the same) -> not related in a class
			// hierarchy
			return Integer.MAX_VALUE;
		}

		if (sup.equals(sub)) {
			return 0;
		}

		if (sup.isInterface()) {
			// sub either has to have sup as interface, or has to be no interface
			// and has to have sup as superclass
			Class[] ifacesOnly = sub.getInterfaces();

			Class[] ifaces = new Class[ifacesOnly.length + 1];
			// For an interface or Object the superclass is null, which the recursive call maps to
			// MAX_VALUE.
			ifaces[0] = sub.getSuperclass();
			System.arraycopy(ifacesOnly, 0, ifaces, 1, ifacesOnly.length);

			int[] distance = new int[ifaces.length];

			for (int i = 0; i < ifaces.length; i++) {
				int currDistance = distance(sup, ifaces[i]);

				// Only real distances are increased, so MAX_VALUE never overflows into a negative
				// value.
				if (currDistance != Integer.MAX_VALUE) {
					if (sub.isInterface()) {
						// a step between interfaces counts twice
						currDistance += 2;
					}
					else {
						currDistance++;
					}
				}

				distance[i] = currDistance;
			}

			// min value
			int smallest = Integer.MAX_VALUE;
			for (int i = 0; i < distance.length; i++) {
				if (distance[i] < smallest) {
					smallest = distance[i];
				}
			}

			return smallest;
		}
		else {
			// sub is a class, sup is a superclass; add two for this level
			int superDistance = distance(sup, sub.getSuperclass());
			// Same guard against overflowing MAX_VALUE.
			return superDistance == Integer.MAX_VALUE ? superDistance : superDistance + 2;
		}
	}

	/**
	 * Searches for a method declared in a type; falls back to a corresponding
	 * varargs method and then to the interfaces of the type.
	 */
	public static Pair<Method, Object[]> searchForMethod(Class<?> typeToScan, String methodName, Class<?>[] methodParameterTypes, Object[] paramValues, Logger logger) throws SecurityException, NoSuchMethodException {

		// Order: first the declared method with exactly these parameter types, then a varargs
		// variant among the public methods, then each directly implemented interface recursively.
		// Superclasses are not searched by the recursion.
		Pair<Method, Object[]> ret = null;
		Method method = null;
		// modified parameter values; in case the method does not match exactly,
		// looksup a similar method.
		Object[] values = paramValues;

		// additionally handles varargs
		NoSuchMethodException nsme = null;
		try {
			// only declared methods are searched
			method = typeToScan.getDeclaredMethod(methodName, methodParameterTypes);
		}
		catch (NoSuchMethodException e) {
			nsme = e;
			// no method with the exactly the given parameter types could be found, search for
			// one, where the last parameter is an array
			MethodWrapper mw = ReflectionTools.getCorrespondingVarArgsMethod(methodName, methodParameterTypes, paramValues, typeToScan);

			if (mw != null) {
				method = mw.getMethod();

				// copyOf pads with null or drops the last value. E.g. values (s, 1) for a found
				// method (String, Integer, Object[]) become (s, 1, null).
				if (1 == Math.abs(methodParameterTypes.length - method.getParameterTypes().length) && values != null) {
					// the found method has one parameter more or less than
					// requested, so enlarge or shrink the parameter values
					values = Arrays.copyOf(values, method.getParameterTypes().length);
				}

				if (logger != null && logger.isLoggable(Level.FINE)) {
					String msg = "Found a widened/narrowed method %s to use, i. e. a corresponding method with additional/without varargs. The requested parameter types are: %s, the corresponding method has the following parameter types: %s. The parameter values"
							+ "have been adapted if required.";
					msg = String.format(msg, method.getName(), Arrays.toString(methodParameterTypes), Arrays.toString(method.getParameterTypes()));
					logger.fine(msg);
				}
			}
		}

		if (method != null) {
			ret = new Pair<>(method, values);
		}
		else {
			// search in the supertypes
			for (Class<?> siface : typeToScan.getInterfaces()) {
				if (logger != null && logger.isLoggable(Level.FINER)) {
					String msg = "Method '%s' in type '%s' not found, search within supertype '%s'.";
					msg = String.format(msg, methodName, typeToScan, siface);
					logger.finer(msg);
				}

				try {
					// The recursion gets the original paramValues, not the adapted ones.
					ret = searchForMethod(siface, methodName, methodParameterTypes, paramValues, logger);
					break; // return the first found method
				}
				catch (SecurityException se) {
					if (logger != null && logger.isLoggable(Level.WARNING)) {
						String msg = "A SecurityException was thrown when trying to access super type '%s' of type '%s'! Ignoring type '%s'!";
						msg = String.format(msg, siface, typeToScan, siface);
						logger.log(Level.WARNING, msg, se);
					}
				}
				catch (NoSuchMethodException e) {
					if (logger != null && logger.isLoggable(Level.INFO)) {
						String msg = "Method '%s' in super type '%s' of type '%s' not found!.";
						msg = String.format(msg, methodName, siface, typeToScan);
						logger.info(msg);
					}
				}
			}

			if (ret == null) {
				// no method found in super types, "throw" no such method exception
				throw nsme;
			}
		}

		return ret;
	}

	/**
	 * Returns a method or constructor whose parameter types equal paramTypes except for one
	 * trailing array parameter, either added (widening) or removed (narrowing). Types must be
	 * identical, since assignability is not checked. Returns null if none matches or if more than
	 * one candidate matches.
	 */
	public static MethodWrapper getCorrespondingVarArgsMethod(String name, Class<?>[] paramTypes, Object[] paramValues, Class<?> searchedClass) {
		ArgChecks.notBlank(name, "name");
		ArgChecks.notNull(paramTypes, "paramTypes");
		ArgChecks.notNull(searchedClass, "searchedClass");

		MethodWrapper ret = null;
		boolean searchForMethod = false;
		// if the valueType in the values array belong to a last value in a vararg, and all the
		// parameterTypes before are similar, e.g. paramTypes = (String.class,
		// Integer.class, null.class) and paramValues=(some-String, some-int,
		// null), then also returns a corresponding widened method with one more
		// parameter, e.g. method XXX with signature (String.class,
		// Integer.class, Object...)
		boolean searchForNonVarArgs = paramValues != null && paramValues.length > 0;

		// Narrowing is only allowed if the last value can stand for an omitted varargs array:
		// null, an empty Object[] or an Object[] holding just null. Without values only widening
		// is tried.
		if (searchForNonVarArgs) {
			if (paramValues[paramValues.length - 1] == null) {
				// we can have ambiguities if the last parameter is only null,
				// e.g. a method signature with signature m(String[] i, Object o)
				// has null as array!

				// if all other parameters would match, then a null value would
				// also match to Object, but then it would prefer the
				// "non-varargs" method!
				searchForNonVarArgs = true;
			}
			else if (paramValues[paramValues.length - 1] instanceof Object[]) {
				Object[] arr = (Object[]) paramValues[paramValues.length - 1];
				// the vararg parameter value is an empty array, then we have
				// also a possible range match; or it is an array with a null as
				// only element, which is also okay.
				searchForNonVarArgs = arr.length == 0 || (1 >= arr.length && arr[0] == null);
			}
			else {
				searchForNonVarArgs = false;
			}
		}

		// all public methods (including inherited ones) are searched
		for (Method m : searchedClass.getMethods()) {
			if (name.equals(m.getName())) {
				searchForMethod = true;
				Class[] currTypes = m.getParameterTypes();

				if ((paramTypes.length + 1) == currTypes.length && currTypes[paramTypes.length].isArray() && Arrays.equals(paramTypes, Arrays.copyOf(currTypes, paramTypes.length))) {
					// A second candidate makes the match ambiguous, so null is returned rather
					// than either one.
					if (ret != null) {
						// TODO report etc.; multiple methods with possible
						// values
						return null;
					}
					else {
						ret = new MethodWrapper(m);
					}
				}
				else if (searchForNonVarArgs && (paramTypes.length == (currTypes.length + 1)) && paramTypes[currTypes.length].isArray() && Arrays.equals(Arrays.copyOf(paramTypes, currTypes.length), currTypes)) {
					// last value type is an array, first values can be copied

					if (ret != null) {
						// TODO multiple methods possible
						return null;
					}
					else {
						ret = new MethodWrapper(m);
					}
				}
			}
		}

		// Constructors are only considered if no public method has this name at all. A
		// constructor's name is the fully qualified class name, so name must match that.
		if (ret == null && !searchForMethod) {
			for (Constructor<?> c : searchedClass.getConstructors()) {
				if (name.equals(c.getName())) {
					// do same changes as in above case, but for constructors!
					Class[] currTypes = c.getParameterTypes();

					if ((paramTypes.length + 1) == currTypes.length && currTypes[currTypes.length - 1].isArray() && Arrays.equals(paramTypes, Arrays.copyOf(currTypes, paramTypes.length))) {
						if (ret != null) {
							// TODO report etc.
							return null;
						}
						else {
							ret = new MethodWrapper(c);
						}

					}
					else if (searchForNonVarArgs && (paramTypes.length == (currTypes.length + 1)) && paramTypes[currTypes.length].isArray() && Arrays.equals(Arrays.copyOf(paramTypes, currTypes.length), currTypes)) {
						// last value type is an array, first values can be
						// copied
						if (ret != null) {
							// TODO multiple methods possible
							return null;
						}
						else {
							ret = new MethodWrapper(c);
						}
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Visits all the superclasses and interfaces starting from a given class.
	 * For the order in which the classes are visited, see
	 * {@link Class#getInterfaces()} and {@link Class#getSuperclass()}. The
	 * visitor stops visiting all the remaining (super) classes, when the
	 * <code>abortVisit</code> method returns <code>true</code>. In case the
	 * class that should be visited itself is abortable, it will be the only one
	 * visited.
	 *
	 * @param includeTransIfaces true if also the transitive interfaces should
	 *        be visited.
	 * @return the finally returned value.
	 */
	public static <T> T visitClassHierarchy(Class<?> cls, ClassVisitor<T> visitor, boolean includeTransIfaces) {
		// Breadth-first search with allClasses as the queue. The visited and contains checks keep
		// each type once, even if it is reached via several paths.
		T ret = null;
		int i = 0;
		List<Class<?>> allClasses = new ArrayList<>();
		Collection<Class<?>> visited = new HashSet<>();
		allClasses.add(cls);

		while (i < allClasses.size()) {
			Class<?> current = allClasses.get(i++);
			// The first visit gets null, and each later one gets the previous result.
			ret = visitor.visit(current, ret);

			if (visitor.abortVisit(ret)) {
				// break
				i = allClasses.size();
				continue;
			}

			visited.add(current);

			Class<?> next = current.getSuperclass();
			if (next != null && !visited.contains(next) && !allClasses.contains(next)) {
				allClasses.add(next);
			}

			// Without includeTransIfaces, the interfaces of interfaces are not queued, so only
			// interfaces implemented by the visited classes themselves are visited.
			if (includeTransIfaces || !current.isInterface()) {
				for (Class<?> nextIface : current.getInterfaces()) {
					// the order of the elements in this array is undefined
					// how Java returns the interfaces, but different calls
					// return the same order.

					// if we use more than one interface, where one of them has
					// a supertype of the second one, then there are cases
					// where we will not have the lowest superinterface first
					// in the array, i.e. Iterable/List/Queue at the end.

					if (nextIface != null && !visited.contains(nextIface) && !allClasses.contains(nextIface)) {
						allClasses.add(nextIface);
					}
				}

			}
		}

		return ret;
	}

	/**
	 * Returns a string buffer with a representation for the given class that
	 * matches the notation for classes in the javadocs.
	 */
	protected static StringBuilder getJavadocRefType(Class<?> cls) {
		StringBuilder ret;

		if (!cls.isArray()) {
			ret = new StringBuilder(cls.getName());
			// replace $ with . to match usual dot notation for Java classes.
			StringTools.replace("$", ".", ret);
		}
		else {
			// e.g. String[] or int[]
			ret = getJavadocRefType(cls.getComponentType());
			// Each array dimension adds ":A", e.g. String[][] gives java.lang.String:A:A.
			ret.append(":A");
		}

		return ret;
	}

	/**
	 * Returns a string representation for the given class that matches the notation for classes in
	 * the javadocs and can be reused to locate the javadoc of the type.
	 */
	public static String getJavadocRefString(Class<?> cls) {
		StringBuilder ret = getJavadocRefType(cls);

		// E.g. java.util.Map$Entry gives java/util/Map.Entry.html.
		String pkg = cls.getPackageName();
		if (!pkg.isEmpty() && ret.indexOf(pkg + ".") == 0) {
			ret.replace(0, pkg.length() + 1, pkg.replace('.', '/') + '/');
		}
		ret.append(".html");

		return ret.toString();
	}

	/**
	 * Returns a string representation for the given method that matches the notation for classes in
	 * the javadocs and can be reused to locate the javadoc of the method.
	 */
	public static String getJavadocRefString(Method m) {
		StringBuilder sb = new StringBuilder(getJavadocRefString(m.getDeclaringClass()));

		// Parameter types keep their dots. E.g. String.format(String, Object...) gives
		// java/lang/String.html#format-java.lang.String-java.lang.Object...- and a method without
		// parameters ends in "--".
		sb.append("#").append(m.getName());
		sb.append("-");

		if (m.getParameterCount() > 0) {
			for (Parameter p : m.getParameters()) {
				if (!p.isVarArgs()) {
					sb.append(getJavadocRefType(p.getType()));
				}
				else {
					// varargs are noted with "..." instead of as array
					sb.append(getJavadocRefType(p.getType().getComponentType()));
					sb.append("...");
				}

				sb.append("-");
			}
		}
		else {
			sb.append("-");
		}

		return sb.toString();
	}

	/**
	 * Returns a map from the given type and all its supertypes to the mappings of their type
	 * variables to the (as far as known) actual type arguments. Each class is followed by its
	 * superclass hierarchy, then by its interfaces.
	 */
	public static Map<Class<?>, Map<TypeVariable<?>, Type>> getGenericParents(Type t) {
		// The LinkedHashMap keeps the depth-first insertion order. E.g. for class B extends
		// ArrayList<String>, B maps to an empty map, and ArrayList and AbstractList each map to
		// {E=String}.
		return addGenericParents(t, Collections.emptyMap(), new LinkedHashMap<>());
	}

	/**
	 * @see #getGenericParents(Type) for description.
	 */
	protected static Map<Class<?>, Map<TypeVariable<?>, Type>> addGenericParents(Type current, Map<TypeVariable<?>, Type> subTypeArguments, Map<Class<?>, Map<TypeVariable<?>, Type>> result) {

		Type[] actTypeArgs = null;
		Map<TypeVariable<?>, Type> currTypeArguments = Collections.emptyMap();

		if (current instanceof ParameterizedType) {
			actTypeArgs = ((ParameterizedType) current).getActualTypeArguments();
			current = ((ParameterizedType) current).getRawType();
		}
		else if (current instanceof Class) {
			TypeVariable[] typeVars = ((Class) current).getTypeParameters();
			// we have to add all typeVariables as actual type too even if they
			// are not remapped from the generic super class!

			if (typeVars.length > 0) {
				// Own variables map to themselves, so for Foo<T> extends Bar<T> the variable of
				// Bar resolves to T of Foo.
				currTypeArguments = new HashMap<>(typeVars.length);
				for (TypeVariable<?> typeVar : typeVars) {
					// a variable of the current class references itself
					currTypeArguments.put(typeVar, typeVar);
				}
			}
		}

		// A type reached again via another path overwrites its mapping in result but keeps its
		// first position in the map.
		if (current instanceof Class) {
			// either a raw class or the raw type of a parameterized type
			Class<?> currClass = (Class<?>) current;

			// matching of type parameters with their possibly assigned types
			// from above calls, the type parameter can also be
			// TypeVar,Typevar2 and the actual parameters can be String,
			// TypeVar(which is then no variable for the currClass
			// but a variable from the superclass!

			// e.g. class A<T extends Exception, T2 extends T, T3 extends T2,
			// T4>
			// class B extends A<X,Y,Z,D>
			// class C extends B<E,F>

			// super generic call passes on B<E,F>, then for B: T=E,T2=F.
			// But what to set as a value for T3 and T4?
			// Type vars T3 and T4 can be set to anything, or the Object.class
			// if it is not possible to assign their types

			// TODO in case we want to support more sophisticated calculation of
			// the generic types, also consider the bounds (super/extends)

			TypeVariable[] typeParams = currClass.getTypeParameters();

			if (actTypeArgs != null) {
				currTypeArguments = new HashMap<>(typeParams.length);

				for (int j = 0; typeParams.length > j; j++) {
					if (actTypeArgs[j] instanceof Class) {
						// concrete class
						currTypeArguments.put(typeParams[j], actTypeArgs[j]);
					}
					else {
						// this can be either an unnamed typevar in a subclass,
						// or typevar from a superclass
						Type typeFromSub = currTypeArguments.get(typeParams[j]);

						// Wildcard arguments match neither branch and get no entry.
						if ((actTypeArgs[j] instanceof ParameterizedType && typeFromSub == null) || (typeFromSub instanceof TypeVariable)) {
							// new instance <E<FC,...>>, instead of E<FC<...>>
							currTypeArguments.put(typeParams[j], ((ParameterizedType) actTypeArgs[j]).getRawType());
						}
						else if (actTypeArgs[j] instanceof TypeVariable && typeFromSub == null) {
							// T<Z(non-variable)>
							currTypeArguments.put(typeParams[j], subTypeArguments.get(actTypeArgs[j]));

						}
					}
				}
			}

			// add this here after the "rewriting" of type variables to avoid
			// ConcurrentModification of the mapvalues, but current class is
			// still an entry in the result
			result.put(currClass, currTypeArguments);

			// "generic" superclass will be null for Object and interfaces
			addGenericParents(currClass.getGenericSuperclass(), currTypeArguments, result);

			Type[] iFaces = currClass.getGenericInterfaces();
			// for Object.class this is empty
			for (int j = 0; iFaces.length > j; j++) {
				addGenericParents(iFaces[j], currTypeArguments, result);
			}

			return result;
		}
		else {
			// neither ParameterizedType nor Class (e.g. a TypeVariable or
			// null): nothing to add
		}

		return result;
	}

	/**
	 * Checks whether the given method within the given class overrides the other one.
	 */
	public static boolean overrides(Class<?> overridingCls, Method overriding, Class<?> overriddenCls, Method overridden) {
		// Only the names, the subtype relation of the classes and identical parameter types are
		// compared. Return types and modifiers are not checked, and a method compared with itself
		// yields true.
		if (overriding.getName().equals(overridden.getName()) && overriddenCls.isAssignableFrom(overridingCls) && Arrays.equals(overriding.getParameterTypes(), overridden.getParameterTypes())) {
			// TODO complete
			return true;
		}

		return false;
	}

	/**
	 * Sorts a set of classes such that superclasses precede their subclasses. If a class occurs
	 * twice, the classes sorted so far are returned.
	 */
	public static List<Class<?>> sortSubclassRelation(Collection<Class<?>> coll) {
		// Insertion sort: each class goes before the first listed class it is a supertype of, else
		// at the end. E.g. ArrayList, Object, List yields Object, List, ArrayList.
		List<Class<?>> ret = new LinkedList<>();

		for (Class<?> newClass : coll) {
			int pos = -1;

			for (int i = 0; ret.size() > i; i++) {
				byte comp = compare(newClass, ret.get(i));

				if (Byte.MIN_VALUE == comp) {
					// same class already contained
					return ret;
				}
				else if (comp < 0 && pos < 0) {
					pos = i;
					break;
				}
			}

			if (pos >= 0) {
				ret.add(pos, newClass);
			}
			else {
				ret.add(newClass);
			}
		}

		return ret;
	}

	/**
	 * Compares two classes and returns whether the first is a supertype (-1) or a subtype (1) of the
	 * other one or whether they are unrelated (0). Returns {@link Byte#MIN_VALUE} in case they are
	 * the same.
	 */
	protected static byte compare(Class<?> c1, Class<?> c2) {
		byte ret;

		if (Objects.equals(c1, c2)) {
			ret = Byte.MIN_VALUE;
		}
		else if (c1.isAssignableFrom(c2)) {
			ret = -1;
		} // c1 is supertype
		else if (c2.isAssignableFrom(c1)) {
			ret = 1;
		} // c1 is subtype
		else {
			ret = 0;
		}

		return ret;
	}

	/**
	 * Unwraps the cause {@link Throwable} from an {@link InvocationTargetException} based on the
	 * method that was invoked and possibly also its generics.
	 *
	 * @param unwrapUnchecked whether also unchecked {@link RuntimeException}s and {@link Error}s
	 *        should be unwrapped
	 * @return the unwrapped cause if it could be identified based on the method, else the
	 *         <code>ite</code> itself
	 * @throws NullPointerException in case <code>ite</code> or <code>m</code> is <code>null</code>
	 */
	public static Throwable unwrapIte(InvocationTargetException ite, Method m, Object o, boolean unwrapUnchecked) {
		Throwable cause = ite.getCause();
		Class<?>[] expected = m.getExceptionTypes();

		Type[] genExpType = m.getGenericExceptionTypes();
		// Erased exception types are narrowed by the class type arguments of o. E.g. for interface
		// Task<E extends Exception> with run() throws E, and o implementing Task<IOException>,
		// expected becomes IOException instead of Exception.
		if ((genExpType != null) && (genExpType.length > 0) && (o != null)) {
			// try to figure out spec. types
			Map<Class<?>, Map<TypeVariable<?>, Type>> genTypes = ReflectionTools.getGenericParents(o.getClass());
			Map<TypeVariable<?>, Type> types = genTypes.get(m.getDeclaringClass());

			if ((types != null) && !types.isEmpty()) {
				// replace generic types (T extends E) with E if part of mapping
				for (int i = 0; genExpType.length > i; i++) {
					// types holds only the class type variables of the declaring class, so a type
					// variable of the method itself finds no entry and keeps its erasure.
					Type specType = types.get(genExpType[i]);

					if (specType instanceof Class<?>) {
						expected[i] = (Class<?>) specType;
					}
					else if (specType instanceof TypeVariable<?>) {
						// check if found bound is a specialization
						for (Type bound : ((TypeVariable<?>) specType).getBounds()) {
							if (bound instanceof Class<?>) {
								Class<?> specBound = (Class<?>) bound;

								if (!specBound.equals(expected[i]) && expected[i].isAssignableFrom(specBound)) {
									expected[i] = specBound;
									break;
								}
							}
						}
					}
				}
			}
		}

		if (unwrapUnchecked) {
			// Without this, an undeclared unchecked cause leads to ite being returned.
			expected = ArrayTools.join(expected, new Class[] { RuntimeException.class, Error.class });
		}

		for (Class<?> cls : expected) {
			// A null cause matches nothing, so ite is returned.
			if (cls.isInstance(cause)) {
				return cause;
			}
		}

		return ite;
	}
}
