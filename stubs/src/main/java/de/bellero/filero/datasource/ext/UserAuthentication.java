// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource.ext;

import de.bellero.filero.datasource.FileroAuthenticationException;
import de.bellero.filero.datasource.FileroException;

/**
 * Extension of a data source that checks user credentials.
 */
public interface UserAuthentication
{
	/**
	 * @throws FileroAuthenticationException If user name or password are not accepted.
	 * @throws FileroException If the credentials could not be checked.
	 */
	void authenticate(String userName, String password) throws FileroException;
}
