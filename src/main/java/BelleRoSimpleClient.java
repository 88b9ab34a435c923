/*
 * Boots a BelleRo platform, logs one user in once per org position, and exposes the resulting
 * client as a WorklistClientService until stop shuts it down. Call start first, because getService
 * and stop use the fields it sets.
 */
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.security.Authentication;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.util.DataSourceException;

import java.util.List;

public class BelleRoSimpleClient
{

    private BelleRoPlatform platform;

    private ClientService client;


    public void start( String username, String password )
        throws AuthenticationException, DataSourceException, AbortServiceException
    {
        platform = new BelleRoPlatform();

        client = platform.getClientService();

        Authentication auth = client.getAuthentication();

        // This first call yields one qualified agent per org position of the user. An empty list
        // leaves an empty factory array.
        List<QualifiedAgent> list = auth.authenticate( username, password );

        // one session factory per org position of the user
        ClientSessionFactory[] sessionFactories = new ClientSessionFactory[list.size()];
        int i = 0;
        for ( QualifiedAgent orgPos : list )
        {
            // The array keeps the list's order.
            sessionFactories[i] = auth.authenticate( username, orgPos.getOrgPositionID(), password );
            i++;
        }
        client.setAuthenticatedAgents( sessionFactories );
    }


    public WorklistClientService getService()
    {
        // Throws ClassCastException if the platform's client is not a WorklistClientService.
        return (WorklistClientService) client;
    }


    public void stop()
    {
        // The client is shut down before the platform it came from is terminated.
        client.shutdown(false);
        platform.terminate();
    }

}
