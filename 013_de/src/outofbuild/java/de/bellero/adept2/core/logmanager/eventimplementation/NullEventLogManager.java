/*
 * Provides a log manager whose execution history forwards writes to the complex event manager.
 * init first runs the superclass init with fixed arguments, then takes a session token from the
 * session factory, or null when there is none. It uses that token to look up the
 * "ComplexEventManager" service and wraps it in a NullEventExecutionHistory. getExecutionHistory
 * returns that wrapper, so it stays null until init has succeeded.
 */
package de.bellero.adept2.core.logmanager.eventimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.complexeventmanager.EventManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.nullimplementation.NullLogManager;

import java.net.URI;

import org.apache.commons.configuration.Configuration;

public class NullEventLogManager extends NullLogManager {

    private ExecutionHistory executionHistory;

    public NullEventLogManager(Configuration configuration, Registry registry) {
        super(configuration, registry);
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void init(URI[] myURIs) throws AbortServiceException {
        super.init(myURIs, -2, -2, "password");
        SessionToken sessionToken = getSessionFactory() != null ? getSessionFactory().getSessionToken(getURIs()) : null;
        try {
            // A failed lookup is logged as a warning and rethrown, so init ends with
            // executionHistory still unset.
            EventManager eventManager = registry.getServiceOfType(sessionToken, "ComplexEventManager", EventManager.class);
            this.executionHistory = new NullEventExecutionHistory(eventManager);
        } catch (ServiceNotKnownException e) 
        {   
            logger.warning("No Event Manager configured! Switching to Null Execution History");
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExecutionHistory getExecutionHistory() {
        // Returns null if init was never called or its lookup threw.
        return this.executionHistory;
    }
}
