/*
 * Base class that escalation handling plug-ins extend to reach the worklist manager's services.
 * The constructors capture the configuration, the id, the manager's session factory, an acting
 * agent and a class-specific logger. The protected helpers open sessions and look up the execution
 * manager and runtime service through the manager. A subclass gets a session from
 * createSessionToken and passes it to the lookup helpers.
 */
package de.bellero.adept2.core.worklistmanager.escalationmeasures;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.adept2.core.worklistmanager.EscalationHandling;
import de.bellero.adept2.core.worklistmanager.defaultimplementation.AbstractWorklistManager;
import org.apache.commons.configuration2.Configuration;

import java.net.URI;
import java.util.logging.Logger;

/**
 * Base class of the escalation handling plug-ins of the worklist manager: holds the plug-in's
 * configuration and id, the worklist manager and the agent of the worklist manager, in whose
 * name the plug-in acts.
 */
public abstract class AbstractEscalationHandling implements EscalationHandling {

    /** The plug-in's configuration. */
    protected final Configuration configuration;

    /** The worklist manager the plug-in works for. */
    protected final AbstractWorklistManager worklistManager;

    /** The plug-in id, also the key of the plug-in data of the worklist items. */
    protected final String id;

    /** The logger of the plug-in class. */
    protected final Logger logger;

    /** The session factory of the worklist manager. */
    protected final SessionFactory sessionFactory;

    /** The agent of the worklist manager. */
    protected final QualifiedAgent wlmAgent;

    /**
     * Creates the plug-in acting as the agent of the worklist manager's own sessions.
     *
     * @throws SecurityTokenIntegrityException if the worklist manager's session is not intact
     */
    protected AbstractEscalationHandling(Configuration config, AbstractWorklistManager wlm, String id)
            throws SecurityTokenIntegrityException {
        // The agent comes from a fresh session token issued for the manager's URIs and checked by
        // the session factory. A failed check ends construction with
        // SecurityTokenIntegrityException before any field is set.
        this(config, wlm, id, wlm.getSessionFactory().checkAndGetAgent(
                wlm.getSessionFactory().getSessionToken(wlm.getURIs())));
    }

    /**
     * Creates the plug-in acting as the given agent.
     */
    protected AbstractEscalationHandling(Configuration config, AbstractWorklistManager wlm, String id,
            QualifiedAgent agent) {
        this.configuration = config;
        this.worklistManager = wlm;
        this.id = id;
        // Taken from the manager once, so later sessions come from this same factory.
        this.sessionFactory = wlm.getSessionFactory();
        this.wlmAgent = agent;
        // getClass() is the concrete subclass, so each plug-in logs under its own class rather
        // than this base class.
        this.logger = wlm.getClassSpecificJulLogger(getClass());
    }

    /** @return a new session with the worklist manager's URIs as calling component */
    protected SessionToken createSessionToken() {
        // Each call issues a new token; nothing is cached or reused between calls.
        return sessionFactory.getSessionToken(worklistManager.getURIs());
    }

    /** @return the execution manager with the given URIs */
    protected ExecutionManager getExecutionMananger(SessionToken session, URI[] executionManagerURIs)
            throws ServiceNotKnownException {
        // Delegates to the worklist manager; ServiceNotKnownException from that lookup propagates
        // unchanged.
        return worklistManager.getExecutionManager(session, executionManagerURIs);
    }

    /** @return the runtime service of the platform */
    protected RuntimeService getRuntimeService(SessionToken session) throws ServiceNotKnownException {
        // Looked up in the manager's registry under the service name "RuntimeService" and typed as
        // RuntimeService.
        return worklistManager.getRegistry().getServiceOfType(session, "RuntimeService", RuntimeService.class);
    }
}
