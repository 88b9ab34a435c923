/*
 * Reports a parameter value that could not be converted. Both constructors go through
 * createMessage, and the optional provided class is kept for its getter.
 */
package de.bellero.adept2.model.communication.webservice;

/**
 * Thrown if a parameter of an invoked web service operation cannot be converted to the expected
 * type.
 */
public class ParameterTypeException extends ParameterException {

	private static final long serialVersionUID = 1L;

	/** The class of the provided value, may be {@code null} if unknown. */
	protected final Class<?> providedClass;

	public ParameterTypeException(String name, String location, Class<?> expectedClass, Throwable cause) {
		// Passes a null provided class, so the message leaves out the "from" part.
		this(name, location, expectedClass, null, cause);
	}

	public ParameterTypeException(String name, String location, Class<?> expectedClass, Class<?> providedClass,
			Throwable cause) {
		// createMessage is static because the message has to exist before the super call runs.
		super(createMessage(name, location, expectedClass, providedClass), name, location, expectedClass, cause);
		this.providedClass = providedClass;
	}

	private static String createMessage(String name, String location, Class<?> expectedClass, Class<?> providedClass) {
		String msg = "The value of parameter '%1$s' (%2$s) cannot be converted to '%3$s'";
		// A null expected class prints as "null" instead of causing an exception.
		msg = String.format(msg, name, location, expectedClass == null ? null : expectedClass.getName());
		// Example: name 'id', location 'query', expected Long and provided String give "The value
		// of parameter 'id' (query) cannot be converted to 'java.lang.Long' from
		// 'java.lang.String'."
		if (providedClass != null) {
			msg += String.format(" from '%1$s'", providedClass.getName());
		}
		return msg + ".";
	}

	/**
	 * @return The class of the provided value, may be {@code null} if unknown.
	 */
	public Class<?> getProvidedClass() {
		return providedClass;
	}
}
