package de.bellero.adept2.util.reflection;

import de.bellero.adept2.util.ArgChecks;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Class providing some useful Java reflection methods.
 * 
 */
public class ReflectionTools
{
	/**
	 * Computes the distance between two classes in the inheritance hierarchy. The distance is the smallest amount of derivation needed to walk from {@code sup} to {@code sub}. Each superclass step adds 2 to the distance; when {@code sup} is an interface, a step from a class adds 1 and a step from an interface adds 2.
	 * 
	 * @param sup
	 *            The class to measure the distance from
	 * @param sub
	 *            The class to measure the distance to
	 * @return The distance between the two classes or {@link Integer#MAX_VALUE} if at least one of the classes is {@code null} or {@code sub} is not a subtype of {@code sup}.
	 */
	public static int distance(Class<?> sup, Class<?> sub)
	{
		// Integer.MAX_VALUE is the "not reachable" sentinel, also returned for null arguments.
		if (sub == null || sup == null || !sup.isAssignableFrom(sub))
			return Integer.MAX_VALUE;
		if (sup.equals(sub))
			return 0;

		// Any supertype of sub may lead to the interface sup, so try the superclass and every
		// directly declared interface and keep the minimum.
		if (sup.isInterface())
		{
			Class<?>[] ifacesOnly = sub.getInterfaces();
			Class<?>[] ifaces = new Class[ifacesOnly.length + 1];

			// getSuperclass() is null for interfaces and Object; the recursion then yields
			// MAX_VALUE and that slot never wins.
			ifaces[0] = sub.getSuperclass();
			System.arraycopy(ifacesOnly, 0, ifaces, 1, ifacesOnly.length);

			int[] distance = new int[ifaces.length];
			for (int i = 0; i < ifaces.length; i++)
			{
				int currDistance = distance(sup, ifaces[i]);
				// Add the step cost only to reachable results so the sentinel cannot overflow.
				if (currDistance != Integer.MAX_VALUE)
				{
					// Example: distance(Runnable, Thread) = 0 + 1 = 1; for an interface directly
					// extending Runnable it is 0 + 2 = 2.
					if (sub.isInterface())
						currDistance += 2;
					else
						currDistance++;
				}
				distance[i] = currDistance;
			}

			int smallest = Integer.MAX_VALUE;
			for (int i = 0; i < distance.length; i++)
			{
				if (distance[i] < smallest)
					smallest = distance[i];
			}

			return smallest;
		}
		else
		{
			// A class sup can only be reached through the superclass chain. Example:
			// distance(Object, String) = 0 + 2 = 2.
			int superDistance = distance(sup, sub.getSuperclass());
			// keep "not reachable" instead of overflowing
			return superDistance == Integer.MAX_VALUE ? Integer.MAX_VALUE : superDistance + 2;
		}
	}

	/**
	 * Checks whether there is a single vararg(s) method with name {@code name} and parameter types {@code paramTypes} in {@code searchedClass}.
	 * The {@code paramValues} are checked whether the vararg(s) method must actually have the additional array parameter or whether it is actually a non-vararg(s) method. 
	 * 
	 * @param name
	 *            The method name
	 * @param paramTypes
	 *            The types of the actual parameters
	 * @param paramValues
	 *            The values of the actual parameters
	 * @param searchedClass
	 *            The class to search in
	 * @return The vararg method if one exists, or {@code null} if there is none or several corresponding ones<br>
	 *         Should there be multiple vararg methods, we cannot distinguish what is meant by the given signature 'name, paramTypes' anymore. 
	 */
	public static MethodWrapper getCorrespondingVarArgsMethod(String name, Class<?>[] paramTypes, Object[] paramValues, Class<?> searchedClass)
	{
		ArgChecks.notBlank(name, "name");
		ArgChecks.notNull(paramTypes, "paramTypes");
		ArgChecks.notNull(searchedClass, "searchedClass");

		MethodWrapper ret = null;

		boolean searchForMethod = false;
		
		// check if maybe the last actual value is the array
		boolean searchForNonVarArgs = null != paramValues && 0 < paramValues.length;
		if(searchForNonVarArgs)
		{
			// A null last value may be the array itself passed for the vararg parameter.
			if(null == paramValues[paramValues.length - 1])
				searchForNonVarArgs = true;
			else if(paramValues[paramValues.length - 1] instanceof Object[])
			{
				Object[] arr = (Object[])paramValues[paramValues.length - 1];
				// The short-circuit ensures arr[0] is read only when the length is 1: an empty
				// array or a single null element also allows the non-vararg reading.
				searchForNonVarArgs = 0 == arr.length || (1 >= arr.length && null == arr[0]);
			}
			else
				searchForNonVarArgs = false;
		}
		
		// search in methods
		for (Method m : searchedClass.getMethods())
		{
			if (name.equals(m.getName()))
			{
				searchForMethod = true;

				Class<?>[] currTypes = m.getParameterTypes();
				
				// is this actually a vararg method?
				if (paramTypes.length + 1 == currTypes.length &&
					currTypes[paramTypes.length].isArray() &&
					Arrays.equals(paramTypes, Arrays.copyOf(currTypes, paramTypes.length)))
				{
					// A second matching method makes the signature ambiguous.
					if (null != ret)
						// several candidates, ambiguous, return null:
						return null;

					ret = new MethodWrapper(m);
				}
				// or is the single vararg really the array?
				else if (searchForNonVarArgs &&
						paramTypes.length == currTypes.length + 1 &&
						paramTypes[currTypes.length].isArray() &&
						Arrays.equals(Arrays.copyOf(paramTypes, currTypes.length), currTypes))
				{
					if (null != ret)
						// several candidates, ambiguous, return null:
						return null;
					
					ret = new MethodWrapper(m);
				}
			}
		}

		// If any method has this name, constructors are not searched, even when no method matched.
		if (null != ret || searchForMethod)
			return ret;

		// search in constructors
		for (Constructor<?> c : searchedClass.getConstructors())
		{
			// Constructor.getName() returns the binary class name, so name must be that full name
			// to match a constructor.
			if (name.equals(c.getName()))
			{
				Class<?>[] currTypes = c.getParameterTypes();
				
				// is this actually a vararg method?
				if (paramTypes.length + 1 == currTypes.length &&
					currTypes[currTypes.length - 1].isArray() &&
					Arrays.equals(paramTypes, Arrays.copyOf(currTypes, paramTypes.length)))
				{
					if (null != ret)
						// several candidates, ambiguous, return null:
						return null;

					ret = new MethodWrapper(c);
				}
				// or is the single vararg really the array?
				else if (searchForNonVarArgs &&
						paramTypes.length == currTypes.length + 1 &&
						paramTypes[currTypes.length].isArray() &&
						Arrays.equals(Arrays.copyOf(paramTypes, currTypes.length), currTypes))
				{
					if (null != ret)
						// several candidates, ambiguous, return null:
						return null;
					
					ret = new MethodWrapper(c);
				}
			}
		}

		return ret;
	}
}
