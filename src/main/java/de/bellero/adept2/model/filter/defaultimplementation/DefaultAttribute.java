/*
 * Reads a value from an owner object by calling a chain of reflective methods in order, each one
 * applied to the result of the step before. Method names and declaring classes are stored next to
 * the Method objects, which are transient, so getValue can look the methods up again lazily after
 * deserialization. Desired types and parameter arrays are held in parallel arrays with one entry
 * per step. getValue checks each intermediate result against its desired type and reports
 * NULL_ON_PATH or INVALID_VALUE instead of throwing.
 */
package de.bellero.adept2.model.filter.defaultimplementation;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;

public class DefaultAttribute implements Attribute {

	/** The serial version UID. */
	private static final long serialVersionUID = 2571428483651237368L;

	/**
	 * Method names in path order. Together with classes they let getValue look the methods up
	 * again, and toString and getAttributePath are built from them.
	 */
	protected final String[] methods;

	private final Class<?>[] classes;

	/**
	 * Being transient, this is null after deserialization; getValue then rebuilds the array and
	 * fills each entry on first use.
	 */
	protected transient Method[] methodObjects;

	/**
	 * One entry per step; a null or primitive entry skips the instance check in getValue.
	 */
	protected final Class<?>[] desiredTypes;

	/**
	 * Arguments per step; a null entry marks a no-argument method that is looked up with
	 * Class.getMethod.
	 */
	private final Serializable[][] parameters;

	/** Constructor. */
	public DefaultAttribute(Method[] methods, Class<?>[] desiredTypes, Serializable[][] parameters) {

		// A null methods array gives an empty path, so getValue returns the owner unchanged and
		// getValueType reports Object.class.
		if (methods != null) {

			this.methods = new String[methods.length];
			this.classes = new Class[methods.length];

			for (int i = 0; i < methods.length; i++) {
				this.methods[i] = methods[i].getName();
				this.classes[i] = methods[i].getDeclaringClass();
			}

			this.methodObjects = methods.clone();

			ArgChecks.length(desiredTypes, methods.length, "desiredTypes");
			this.desiredTypes = desiredTypes.clone();

			ArgChecks.length(parameters, methods.length, "parameters");
			// Array clone is shallow, so the inner Serializable arrays stay shared with the
			// caller.
			this.parameters = parameters.clone();

		} else {
			this.methods = new String[0];
			this.classes = new Class[0];
			this.methodObjects = new Method[0];
			this.desiredTypes = new Class[0];
			this.parameters = new Serializable[0][];
		}

	}

	@Override
	public Object getValue(Object owner) {
		Object previous = owner;

		try {

			// The array is rebuilt with the length of methods; the null entries are then filled
			// step by step in the loop.
			if (methodObjects == null) {
				methodObjects = new Method[methods.length];
			}
			for (int i = 0; i < methodObjects.length; i++) {

				if (methodObjects[i] == null) {
					if (parameters[i] == null) {
						methodObjects[i] = classes[i].getMethod(methods[i]);
					} else {
						methodObjects[i] = AbstractAttributeFactory.getMethod(classes[i], methods[i], parameters[i]);
					}
				}

				// Each step is invoked on the previous step's result, and the first step is
				// invoked on the owner.
				previous = AbstractAttributeFactory.invokeMethod(methodObjects[i], previous, parameters[i]);
				// Example: on a three-step path, null from step 0 or step 1 gives NULL_ON_PATH,
				// while null from the last step (index 2) is returned as plain null.
				if (previous == null) {
					// null before the end of the path
					return methodObjects.length - 1 > i ? NULL_ON_PATH : null;
				}

				// type conversion failed
				if (desiredTypes[i] == null || desiredTypes[i].isPrimitive() || desiredTypes[i].isInstance(previous)) {
					// valid
				} else {
					// A result that is not an instance of the desired type ends evaluation with
					// INVALID_VALUE instead of passing a wrongly typed object on to the next step.
					return INVALID_VALUE;
				}

			}

			return previous;

		} catch (SecurityException e) {
			// Reflection failures are rethrown unchecked, so callers of getValue need not declare
			// checked exceptions.
			String msg = "A SecurityException occurred while trying to get the attribute value for filtering.";
			throw new RuntimeException(msg, e);
		} catch (NoSuchMethodException e) {
			String msg = "A NoSuchMethodException occurred while trying to get the attribute value for filtering.";
			throw new RuntimeException(msg, e);
		} catch (IllegalArgumentException e) {
			String msg = "An IllegalArgumentException occurred while trying to get the attribute value for filtering.";
			throw new RuntimeException(msg, e);
		}

	}

	@Override
	public Class<?> getValueType() {
		// The last desired type is the type of the final value. Without methods the value is the
		// owner itself, of any type.
		return this.desiredTypes.length == 0 ? Object.class : this.desiredTypes[this.desiredTypes.length - 1];
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		for (String m : this.methods) {
			s.append(m).append('.');
		}
		// Drops the trailing dot: the path getA, getB gives "getA.getB", and an empty path gives
		// "".
		return s.length() == 0 ? "" : s.substring(0, s.length() - 1);
	}

	@Override
	public String[] getAttributePath() {
		// defensive copy
		return this.methods.clone();
	}

	@Override
	public boolean equals(Object other) {
		boolean ret = other instanceof DefaultAttribute;
		if (!ret) {
			return ret;
		}
		DefaultAttribute attr = (DefaultAttribute) other;
		// The other side's names come from getAttributePath, which returns a copy of its methods
		// array.
		ret = Arrays.deepEquals(this.methods, attr.getAttributePath());
		if (!ret) {
			return ret;
		}
		ret = Arrays.deepEquals(this.classes, attr.classes);
		if (!ret) {
			return ret;
		}
		ret = Arrays.deepEquals(this.desiredTypes, attr.desiredTypes);
		if (!ret) {
			return ret;
		}
		ret = Arrays.deepEquals(this.parameters, attr.parameters);
		return ret;
	}

	@Override
	public int hashCode() {
		HashCalc hash = new HashCalc(DefaultAttribute.class);
		hash.feed(this.methods);
		hash.feed(this.classes);
		hash.feed(this.desiredTypes);
		hash.feed(this.parameters);
		return hash.hashCode();
	}
}
