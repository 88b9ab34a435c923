package de.bellero.adept2.core.globalprovider.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.globalprovider.GlobalEcConfiguration;
import de.bellero.adept2.core.globalprovider.GlobalUserConfiguration;
import de.bellero.adept2.core.globalprovider.defaultimplementation.sql.SQLGlobalConfigurationStorage;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;

import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * This implementation provides namespace-based EC and user configuration.
 *
 */
public class DefaultGlobalConfiguration extends AbstractSubService<DefaultGlobalProvider> implements GlobalEcConfiguration, GlobalUserConfiguration {

    /** Configuration key for the maximum time in milliseconds between two calls to a remote iterator of this sub-service. */
    @Deprecated(since = "15.0.0", forRemoval = true)
    public static final String CONF_ITERATOR_ALIVE_TIME = "IteratorAliveTime";

    /**
     * Configuration key for the ID of the {@link SystemAccessRight} which limits the execution of
     * {@link #setConfiguration(SessionToken, String, de.bellero.adept2.model.common.Configuration)}
     */
    public static final String CONF_EC_CONF_CHANGE_SAR = "EcConfChangeSar";

    /**
    * Configuration key for the ID of the {@link SystemAccessRight} which limits the execution of
    * {@link #setGlobalConfiguration(SessionToken, String, de.bellero.adept2.model.common.Configuration)}
    */
    public static final String CONF_GLOBAL_CONF_CHANGE_SAR = "GlobalConfChangeSar";

    /**
     * Configuration key for the ID of the {@link SystemAccessRight} which limits the execution of
     * {@link #setConfiguration(SessionToken, String, long, long, de.bellero.adept2.model.common.Configuration)}
     */
    public static final String CONF_USER_CONF_ACCESS_SAR = "UserConfChangeSar";

    // The storage for the Configurations
    private final SQLGlobalConfigurationStorage storage;

    // the PolicyResolution to check policy membership
    protected final PolicyResolution polRes;

    // The system access right to check before changing a Configuration
    protected final String ecConfChangeSar;
    /**
     * These rights are read from the configuration and are null when their keys are absent.
     */
    protected final String globalConfChangeSar;
    protected final String userConfAccessSar;

    /**
     *
     * Creates a new instance of {@link DefaultGlobalConfiguration}.
     *
     * @param conf
     *        the configuration
     *
     * @param registry
     *        the {@link Registry} providing access to other services where needed
     *
     * @param initSession
     *        the {@link SessionToken} to be used in the service initialization phase. As long as this call is in the scope
     *        of the service initialization phase, the token must be valid
     *
     * @param gp
     *        the parent {@link DefaultGlobalProvider}
     *
     * @throws AbortServiceException
     *         if any error occurs which is sufficient for the full initialization process to be canceled
     *
     * @throws NullPointerException
     *         if {@code conf} is {@code null}
     */
    public DefaultGlobalConfiguration( Configuration conf, Registry registry, SessionToken initSession, DefaultGlobalProvider gp ) throws AbortServiceException {
        super(gp);
        // Iterators handed out by the storage use the alive times of the parent provider.
        storage = new SQLGlobalConfigurationStorage(registry, initSession, gp.INITIAL_ITERATOR_ALIVE_TIME, gp.ITERATOR_ALIVE_TIME_EXTENSION, gp);
        // The init session must still be valid here, because it is used to look up the
        // OrgModelManager.
        polRes = registry.getServiceOfType(initSession, "OrgModelManager", OrgModelManager.class).getPolicyResolution();
        ecConfChangeSar = conf.getString(CONF_EC_CONF_CHANGE_SAR);
        globalConfChangeSar = conf.getString(CONF_GLOBAL_CONF_CHANGE_SAR);
        userConfAccessSar = conf.getString(CONF_USER_CONF_ACCESS_SAR);
    }

    /**
     * Every method marks the session active and finishes it in finally, so the pairing holds even
     * when a check or the storage throws.
     */
    @Override
    public Set<String> getNamespaces(SessionToken session) {
        sessionActive(session);

        try {
            return storage.getNamespaces(session);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public RemoteIterator<List<String>> getNamespacesIterator(SessionToken session) {
        sessionActive(session);

        try {
            return storage.getNamespacesIterator(session);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public de.bellero.adept2.model.common.Configuration getConfiguration(SessionToken session, String namespace) {
        sessionActive(session);

        try {
            return storage.getConfiguration(session, namespace);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public void setConfiguration(SessionToken session, String namespace, de.bellero.adept2.model.common.Configuration configuration) {
        sessionActive(session);

        try {
            // The access check runs before the storage call, so a refused client never reaches the
            // write.
            checkSetEcConf(session, namespace);
            storage.setConfiguration(session, namespace, configuration);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public de.bellero.adept2.model.common.Configuration getTestConfiguration(SessionToken session, String namespace) {
        sessionActive(session);

        try {
            return storage.getTestConfiguration(session, namespace);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public void setTestConfiguration(SessionToken session, String namespace, de.bellero.adept2.model.common.Configuration configuration) {
        sessionActive(session);

        try {
            // Writing a test configuration requires the same right as writing the productive one.
            checkSetEcConf(session, namespace);
            storage.setTestConfiguration(session, namespace, configuration);
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Reading needs nothing beyond an active session; only the setters check rights.
     */
    @Override
    public de.bellero.adept2.model.common.Configuration getConfiguration(SessionToken session, String namespace,
            String ecName) {
        sessionActive(session);

        try {
            return storage.getConfiguration(session, namespace, ecName);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public void setConfiguration(SessionToken session, String namespace, String ecName, de.bellero.adept2.model.common.Configuration configuration) {
        sessionActive(session);

        try {
            checkSetEcConf(session, namespace, ecName);
            storage.setConfiguration(session, namespace, ecName, configuration);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public de.bellero.adept2.model.common.Configuration getTestConfiguration(SessionToken session, String namespace,
            String ecName) {
        sessionActive(session);

        try {
            return storage.getTestConfiguration(session, namespace, ecName);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public void setTestConfiguration(SessionToken session, String namespace, String ecName, de.bellero.adept2.model.common.Configuration configuration) {
        sessionActive(session);

        try {
            checkSetEcConf(session, namespace, ecName);
            storage.setTestConfiguration(session, namespace, ecName, configuration);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public de.bellero.adept2.model.common.Configuration getConfiguration(SessionToken session, String namespace,
            String ecName, String operationName) {
        sessionActive(session);

        try {
            return storage.getConfiguration(session, namespace, ecName, operationName);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public void setConfiguration(SessionToken session, String namespace, String ecName, String operationName, de.bellero.adept2.model.common.Configuration configuration) {
        sessionActive(session);

        try {
            checkSetEcConf(session, namespace, ecName, operationName);
            storage.setConfiguration(session, namespace, ecName, operationName, configuration);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public de.bellero.adept2.model.common.Configuration getTestConfiguration(SessionToken session, String namespace,
            String ecName, String operationName) {
        sessionActive(session);

        try {
            return storage.getTestConfiguration(session, namespace, ecName, operationName);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public void setTestConfiguration(SessionToken session, String namespace, String ecName, String operationName, de.bellero.adept2.model.common.Configuration configuration) {
        sessionActive(session);

        try {
            checkSetEcConf(session, namespace, ecName, operationName);
            storage.setTestConfiguration(session, namespace, ecName, operationName, configuration);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public de.bellero.adept2.model.common.Configuration getConfiguration(SessionToken session, String namespace,
            String ecName, String operationName, String activityName) {
        sessionActive(session);

        try {
            return storage.getConfiguration(session, namespace, ecName, operationName, activityName);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public void setConfiguration(SessionToken session, String namespace, String ecName, String operationName,
            String activityName, de.bellero.adept2.model.common.Configuration configuration) {

        sessionActive(session);

        try {
            checkSetEcConf(session, namespace, ecName, operationName, activityName);
            storage.setConfiguration(session, namespace, ecName, operationName, activityName, configuration);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public de.bellero.adept2.model.common.Configuration getTestConfiguration(SessionToken session, String namespace,
            String ecName, String operationName, String activityName) {
        sessionActive(session);

        try {
            return storage.getTestConfiguration(session, namespace, ecName, operationName, activityName);
        } finally {
            sessionFinished(session);
        }

    }

    @Override
    public void setTestConfiguration(SessionToken session, String namespace, String ecName, String operationName,
            String activityName, de.bellero.adept2.model.common.Configuration configuration) {
        sessionActive(session);

        try {
            checkSetEcConf(session, namespace, ecName, operationName, activityName);
            storage.setTestConfiguration(session, namespace, ecName, operationName, activityName, configuration);
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Checks whether the client may set the EC configuration.
     *
     * @param session
     *        the {@link SessionToken} under which the client wants to access this method
     *
     * @param name
     *        the namespace, EC name, operation name (or null), activity name (or null) of the
     *        configuration to be set
     *
     * @throws IllegalArgumentException
     *         if the given {@code session} is no session
     *
     * @throws IllegalStateException
     *         if the {@code session} is no session for the enclosing service
     *
     * @throws ServiceAccessControlException
     *         if the client session is not allowed to set the EC configuration
     */
    protected void checkSetEcConf(SessionToken session, String... name) {
        // This stays null unless policy resolution failed. In that case it is appended to the
        // denial message.
        String msg = null;
        // get the top level agent
        QualifiedAgent qa = service.getTopLevelAgent(session);
        // grant any access in case of supervisors
        if( !service.sessionHasOneCapability(session, "SupervisorRole") && !service.sessionHasAllTopLevelCapabilities(session, "SupervisorRole") ) {
            boolean valid = false;

            try {
                // Membership is checked for the top-level agent against the EC-configuration
                // right.
                valid = polRes.isMember(session, qa.getOrgPositionID(), qa.getAgentUserName(), ecConfChangeSar);
            } catch( PolicyResolutionException | DataSourceException e ) {
                msg = "Cannot resolve policy '%s' due to an exception. Refusing to set the EC configuration.";
                msg = String.format(msg, ecConfChangeSar);
                logger.log(Level.INFO, msg, e);
            }

            if( !valid ) {
                StringBuilder sb = new StringBuilder("Only a valid agent or a supervisor may set the configuration");
                // Lists as many levels as were passed. For example, ("ns", "ec") gives
                // "...configuration(namespace 'ns', EC 'ec').", and no names gives
                // "...configuration.".
                if( name.length > 0 ) {
                    sb.append('(');
                    sb.append("namespace '").append(name[0]).append('\'');
                    if( 1 < name.length ) {
                        sb.append(", EC '").append(name[1]).append('\'');
                        if( 2 < name.length ) {
                            sb.append(", operation '").append(name[2]).append('\'');
                            if( 3 < name.length ) {
                                sb.append(", activity '").append(name[3]).append('\'');
                            }
                        }
                    }
                    sb.append(')');
                }
                sb.append('.');
                if( msg != null ) {
                    sb.append('\n').append(msg);
                }
                throw new ServiceAccessControlException(sb.toString());
            }
        }
    }

    @Override
    public Set<String> getGlobalNamespaces(SessionToken session) {
        sessionActive(session);

        try {
            // A null agent pair selects the global, non-user-specific namespaces.
            return storage.getNamespaces(session, null);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public RemoteIterator<List<String>> getGlobalNamespacesIterator(SessionToken session) {
        sessionActive(session);

        try {
            return storage.getNamespacesIterator(session, null);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public Set<String> getNamespaces(SessionToken session, long agentId, long orgPosId) {
        sessionActive(session);

        try {
            // No namespace is passed because listing spans all namespaces, so the denial message
            // omits it.
            checkUserConfAccess(session, null, agentId, orgPosId);
            return storage.getNamespaces(session, new Pair<>(agentId, orgPosId));
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public RemoteIterator<List<String>> getNamespacesIterator(SessionToken session, long agentId, long orgPosId) {
        sessionActive(session);

        try {
            checkUserConfAccess(session, null, agentId, orgPosId);
            return storage.getNamespacesIterator(session, new Pair<>(agentId, orgPosId));
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public de.bellero.adept2.model.common.Configuration getGlobalConfiguration(SessionToken session, String namespace) {
        sessionActive(session);

        try {
            // The cast picks the storage overload taking an agent pair; null selects the global
            // configuration.
            return storage.getConfiguration(session, ArgChecks.notEmpty(namespace, "namespace"), (Pair<Long,Long>)null);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public void setGlobalConfiguration(SessionToken session, String namespace, de.bellero.adept2.model.common.Configuration conf) {
        sessionActive(session);

        try {
            checkSetGlobalConf(session, ArgChecks.notEmpty(namespace, "namespace"));
            // The namespace was already checked for emptiness in the access check above, so it is
            // passed on directly.
            storage.setConfiguration(session, namespace,(Pair<Long,Long>) null, conf);
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public de.bellero.adept2.model.common.Configuration getConfiguration(SessionToken session, String namespace, long agentId, long orgPosId) {
        sessionActive(session);

        try {
            // Access is checked before the namespace is validated. An unauthorized caller
            // therefore gets an access error even for an empty namespace.
            checkUserConfAccess(session, namespace, agentId, orgPosId);
            return storage.getConfiguration(session, ArgChecks.notEmpty(namespace, "namespace"), new Pair<>(agentId, orgPosId));
        } finally {
            sessionFinished(session);
        }
    }

    @Override
    public void setConfiguration(SessionToken session, String namespace, long agentId, long orgPosId,
            de.bellero.adept2.model.common.Configuration conf) {
        sessionActive(session);

        try {
            checkUserConfAccess(session, namespace, agentId, orgPosId);
            storage.setConfiguration(session, ArgChecks.notEmpty(namespace, "namespace"), new Pair<>(agentId, orgPosId), conf);
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * Checks whether the client may set the global configuration.
     *
     * @param token
     *        the {@link SessionToken} under which the client wants to access this method
     *
     * @param namespace
     *        the namespace to set the configuration for
     *
     * @throws IllegalArgumentException
     *         if the given {@code session} is no session
     *
     * @throws IllegalStateException
     *         if the {@code session} is no session for the enclosing service
     *
     * @throws ServiceAccessControlException
     *         if the client session is not allowed to set global configurations
     */
    protected void checkSetGlobalConf(SessionToken token, String namespace) {
        // Set only if policy resolution fails, and then appended to the denial message.
        String excpMsg = null;
        QualifiedAgent qa = service.getTopLevelAgent(token);
        // grant any access in case of supervisors
        if( !service.sessionHasOneCapability(token, "SupervisorRole") && !service.sessionHasAllTopLevelCapabilities(token, "SupervisorRole") ) {
            boolean valid = false;

            try {
                // Membership is checked for the top-level agent against the global-configuration
                // right.
                valid = polRes.isMember(token, qa.getOrgPositionID(), qa.getAgentUserName(), globalConfChangeSar);
            } catch( PolicyResolutionException | DataSourceException e ) {
                excpMsg = "Cannot resolve policy '%s' due to an exception. Refusing to set the global configuration.";
                excpMsg = String.format(excpMsg, globalConfChangeSar);
                logger.log(Level.INFO, excpMsg, e);
            }

            if( !valid ) {
                // For example, namespace "ns" gives "Only a valid agent or a supervisor may set
                // the global configuration (namespace: 'ns')."
                String msg = "Only a valid agent or a supervisor may set the global configuration (namespace: '%s').";
                msg = String.format(msg, namespace);
                if( excpMsg != null ) {
                    StringBuilder sb = new StringBuilder(msg);
                    sb.append('\n').append(excpMsg);
                    msg = sb.toString();
                }
                throw new ServiceAccessControlException(msg);
            }
        }
    }

    /**
     * Checks whether the client may set the user configuration of the user specified by the agent ID and organizational
     * position ID.
     *
     * @param token
     *        the {@link SessionToken} under which the client wants to access this method
     *
     * @param namespace
     *        the namespace to set the configuration for
     *
     * @param agentId
     *        the agent id of the agent who's configuration is to be fetched or set
     *
     * @param orgPosId
     *        the organizational position id of the agent who's configuration is to be fetched or set
     *
     * @throws IllegalArgumentException
     *         if the given {@code token} is no session
     *
     * @throws IllegalStateException
     *         if the {@code token} is no session for the enclosing service
     *
     * @throws ServiceAccessControlException
     *         if the client session is not allowed to access the user configuration of the user associated to
     *         {@code agentId} and {@code orgPosId}
     */
    protected void checkUserConfAccess(SessionToken token, String namespace, long agentId, long orgPosId) {
        // Remains null unless policy resolution fails; then it is added to the denial message.
        String msg = null;
        QualifiedAgent currQa = service.getAgent(token);
        QualifiedAgent tlQa = service.getTopLevelAgent(token);

        // check whether the current agent is the agent whose configuration is to be accessed
        if( (agentId != currQa.getAgentID() || orgPosId != currQa.getOrgPositionID())         // current agent != owner
                && (agentId != tlQa.getAgentID() || orgPosId != tlQa.getOrgPositionID())      // top level agent != owner
                && !service.sessionHasOneCapability(token, "SupervisorRole")                  // current agent != supervisor
                && !service.sessionHasAllTopLevelCapabilities(token, "SupervisorRole") ) {    // top level agent != supervisor
            boolean valid = false;

            try {
                // The policy is evaluated for the top-level agent, not for the current agent.
                valid = polRes.isMember(token, tlQa.getOrgPositionID(), tlQa.getAgentUserName(), userConfAccessSar);
            } catch( PolicyResolutionException | DataSourceException e ) {
                msg = "Cannot resolve policy '%s' due to an exception. Refusing to set the user-specific configuration.";
                msg = String.format(msg, userConfAccessSar);
                logger.log(Level.INFO, msg, e);
            }

            if( !valid ) {
                // For example, agent 5 at position 7 with namespace "ns" gives "Only the agent
                // (ID: 5, OrgPos-ID: 7) or a supervisor may access the agent's configuration
                // (namespace: 'ns')."
                StringBuilder sb = new StringBuilder("Only the agent (ID: ");
                sb.append(agentId).append(", OrgPos-ID: ").append(orgPosId);
                sb.append(") or a supervisor may access the agent's configuration");
                if( namespace != null ) {
                    sb.append(" (namespace: '").append(namespace).append("')");
                }
                sb.append('.');
                if( msg != null ) {
                    sb.append('\n').append(msg);
                }
                throw new ServiceAccessControlException(sb.toString());
            }
        }
    }
}
