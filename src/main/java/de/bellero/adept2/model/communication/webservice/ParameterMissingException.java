/*
 * Builds the message from the name and location, for example name 'token' and location 'header'
 * give "The parameter 'token' (header) is missing."; the cause is always null.
 */
package de.bellero.adept2.model.communication.webservice;

/**
 * Thrown if a mandatory parameter of an invoked web service operation is missing.
 */
public class ParameterMissingException extends ParameterException {

	private static final long serialVersionUID = 1L;

	public ParameterMissingException(String name, String location, Class<?> expectedClass) {
		super(String.format("The parameter '%1$s' (%2$s) is missing.", name, location), name, location, expectedClass,
				null);
	}
}
