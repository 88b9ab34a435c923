package de.bellero.adept2.model.communication.webservice;

/**
 * An exception returned by a web service in place of another exception that cannot be returned
 * itself.
 */
public interface ReplacingException
{
	/**
	 * @return The (binary) class name of the replaced exception.
	 */
	public String getReplacedExceptionClassName();
}
