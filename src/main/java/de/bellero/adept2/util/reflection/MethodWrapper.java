package de.bellero.adept2.util.reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Wrapper class for {@link Method} (widened/narrowed or not) and constructors to make them
 * interchangeable.
 */
public class MethodWrapper {

	/**
	 * The method if it is not null.
	 */
	protected final Method			method;
	/**
	 * The constructor if it is not null.
	 */
	protected final Constructor<?>	constructor;


	/**
	 * Initialises the instance with a given method.
	 */
	public MethodWrapper(Method method) {
		// Exactly one of method and constructor is set. getName and getParameterTypes use the
		// method when present, else the constructor.
		this.method = method;
		this.constructor = null;
	}

	/**
	 * Initialises the instance with a given constructor.
	 */
	public MethodWrapper(Constructor<?> constructor) {
		this.method = null;
		this.constructor = constructor;
	}

	/**
	 * Returns the method, if it was initialised with one.
	 */
	public Method getMethod() {
		return this.method;
	}

	/**
	 * Returns the constructor, if it was initialised with one.
	 */
	public Constructor<?> getConstructor() {
		return this.constructor;
	}

	/**
	 * Returns the name of the wrapped method/constructor.
	 */
	public String getName() {
		String ret;

		if (this.method != null) {
			ret = this.method.getName();
		}
		else {
			// For a constructor this is the fully qualified class name, e.g. java.util.ArrayList,
			// not a simple name.
			ret = this.constructor.getName();
		}

		return ret;
	}

	/**
	 * Returns the parameter types of the wrapped method/constructor.
	 */
	public Class<?>[] getParameterTypes() {
		Class[] ret;

		if (this.method != null) {
			ret = this.method.getParameterTypes();
		}
		else {
			ret = this.constructor.getParameterTypes();
		}

		return ret;
	}
}
