/*
 * Starts a platform with default settings and authenticates a client session with the service
 * credentials from the root configuration. It then runs an interactive shell on standard input and
 * output against the platform's registry. Authentication and data-source failures are rethrown as
 * InternalServiceException with the cause kept. The platform is terminated however the run ends.
 */
package de.bellero.adept2.applications.shell;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;
import java.security.GeneralSecurityException;

import org.apache.commons.configuration2.Configuration;

/**
 * This performs a simple example of running the ADEPT2 platform with the shell.
 * 
 *
 */
public class Shell
{
	/**
	 * The client URI given to the session factory before the shell receives it.
	 */
	static final URI[] URIS = { URI.create("local://127.0.0.1:0/Shell") };

	/**
	 * @param args
	 *            <b>ignored</b> command line arguments.
	 * @throws AbortServiceException
	 *             If an interaction with a service failed during start up.
	 * @throws GeneralSecurityException If the parsing of the default password fails.
	 */
	public static void main(String[] args) throws AbortServiceException, GeneralSecurityException {
	    BelleRoPlatform platform = new BelleRoPlatform();
	    try {
	        Configuration configuration = platform.getRootConfiguration();
	        ClientSessionFactory sessionFactory;
	        try {
                // A GeneralSecurityException from parsePassword is not caught here and leaves main
                // after the platform has been terminated.
                sessionFactory = platform.getClientService().getAuthentication().authenticate(
                        configuration.getString("ServiceAuthUserName"),
                        configuration.getLong("ServiceAuthOrgPosID"),
                        ConfigurationTools.parsePassword(configuration, "ServiceAuthPassword"));
            }
            catch (AuthenticationException ae) {
                throw new InternalServiceException("Failed to authenticate at the security manager "
                        + "due to wrong"
                        + "authentication data. Check the configuration of this DataManager.", ae);
            }
            catch (DataSourceException dse) {
                throw new InternalServiceException("Failed to authenticate at the security manager "
                    + "due to unavailability of the data.", dse);
            }
	        // Must be set before the factory is handed to the shell.
	        sessionFactory.setClientURIs(URIS);
	        de.bellero.adept2.core.shell.Shell shell = new de.bellero.adept2.core.shell.Shell(
	            platform.getRegistry(), sessionFactory, System.in, System.out);
	        shell.run();
	    }
	    finally {
	        // Runs on normal return and on any exception, including the rethrown
	        // InternalServiceException.
	        platform.terminate();
	    }
	}
}
