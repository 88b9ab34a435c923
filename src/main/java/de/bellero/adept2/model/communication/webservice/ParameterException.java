/*
 * Checked base exception for a failed web service parameter. It holds the parameter's name,
 * location and expected class next to the message and cause. ParameterMissingException and
 * ParameterTypeException build their messages from the same data and pass everything up to this
 * constructor.
 */
package de.bellero.adept2.model.communication.webservice;

/**
 * Super-type for several exceptions regarding a parameter of an invoked web service operation, for
 * example a header value.
 */
public class ParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Name (=key) of the parameter in question. */
	protected final String name;

	/** The location category of the parameter (for example "header", "cookie"). */
	protected final String location;

	/** The expected class of the parameter value. */
	protected final Class<?> expectedClass;

	public ParameterException(String message, String name, String location, Class<?> expectedClass, Throwable cause) {
		// Message and cause go to Exception; the three fields are stored without checks, so any of
		// them may be null and the getters return them as given.
		super(message, cause);
		this.name = name;
		this.location = location;
		this.expectedClass = expectedClass;
	}

	/**
	 * @return The name (=key) of the parameter in question.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return The location category of the parameter.
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * @return The expected class of the parameter value.
	 */
	public Class<?> getExpectedClass() {
		return expectedClass;
	}
}
