/*
 * Authenticates the platform's system components before a global security manager exists, and
 * passes user authentication on to that global manager once it is set. The constructor keeps only
 * a SHA-256 digest of the configured system password and creates a new RSA key pair for each
 * instance. It signs one system security token with the private key; no field holds that key. The
 * required order is: a system component authenticates privileged here, then uses the resulting
 * session to call setGlobalSecurityManager. From then on, privileged calls also go to the global
 * manager, until localShutdown drops it.
 */
package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.GlobalSecurityManager;
import de.bellero.adept2.base.security.SecurityManager;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultSessionFactory;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration2.Configuration;

/**
 * The security manager of a registry. It authenticates the system components of the platform (privileged, with the
 * system credentials of its configuration) with sessions signed by a key pair of its own. Users are authenticated by
 * the global security manager once it is set; before that, user authentication is not available.
 */
@ConfigurationDescription(properties = {
        @Property(name = LocalSecurityManager.CONF_SYSTEM_AGENT_ID, type = Property.Type.LONG, defaultValue = "-2",
                description = "The ID of the system agent the system components authenticate as."),
        @Property(name = LocalSecurityManager.CONF_SYSTEM_ORG_POS_ID, type = Property.Type.LONG, defaultValue = "-2",
                description = "The ID of the organisational position of the system agent."),
        @Property(name = LocalSecurityManager.CONF_SYSTEM_PASSWORD, isRequired = true,
                description = "The (encrypted) password of the system agent.") })
public class LocalSecurityManager extends AbstractADEPT2Service implements SecurityManager {

    public static final String CONF_SYSTEM_AGENT_ID = "SystemAgentID";

    public static final String CONF_SYSTEM_ORG_POS_ID = "SystemOrgPosID";

    public static final String CONF_SYSTEM_PASSWORD = "SystemPassword";

    /**
     * The capability of the sessions of the system components.
     */
    public static final String LOCAL_SYSTEM_ROLE = "LocalSystemRole";

    // Compared with the requested agent ID in authenticatePrivileged; -2 when the configuration
    // has no value.
    private final long systemAgentID;

    // Must match the requested organisational position together with the agent ID; also -2 by
    // default.
    private final long systemOrgPosID;

    // Only the digest is kept, so the plain password is not held by this object; login compares
    // digests with MessageDigest.isEqual.
    private final byte[] systemPasswordHash;

    // Built once and shared by every session factory this manager hands out for the system agent.
    private final SignedSecurityToken systemSecurity;

    // Checks system tokens in setGlobalSecurityManager and is passed to each DefaultSessionFactory
    // created here.
    private final RSAPublicKey publicKey;

    // Null means bootstrap mode. Readers copy it into a local first, so the null check and the
    // call use the same value.
    private volatile GlobalSecurityManager globalSecurityManager;

    public LocalSecurityManager(Configuration configuration, Registry registry) {
        super(configuration, registry, LocalSecurityManager.class);
        this.systemAgentID = configuration.getLong(CONF_SYSTEM_AGENT_ID, -2L);
        this.systemOrgPosID = configuration.getLong(CONF_SYSTEM_ORG_POS_ID, -2L);
        try {
            // The system password is parsed from the configuration and immediately reduced to its
            // digest.
            this.systemPasswordHash = hash(ConfigurationTools.parsePasswordTolerant(configuration, CONF_SYSTEM_PASSWORD));

            // The keys are new for every instance, so a token signed by another instance, or
            // before a restart, fails the capability check of this one.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            this.publicKey = (RSAPublicKey) keyPair.getPublic();
            // Names are left empty, since the system agent is identified only by its two
            // configured IDs.
            QualifiedAgent systemAgent = QualifiedAgent.create(systemAgentID, "", systemOrgPosID, "");
            this.systemSecurity = new SignedSecurityToken(systemAgent, Arrays.asList(LOCAL_SYSTEM_ROLE), keyPair.getPrivate());
        } catch (GeneralSecurityException | SecurityTokenIntegrityException ex) {
            // A missing algorithm or a failed token signature makes construction fail; there is no
            // manager without keys.
            throw new IllegalStateException("The local security manager could not create its keys.", ex);
        }
    }

    /**
     * Sets the global security manager that authenticates users from now on.
     *
     * @throws ServiceAccessControlException If the session is not a session of the system components, i.e. its security
     *             token does not carry {@link #LOCAL_SYSTEM_ROLE} signed by this security manager.
     */
    public void setGlobalSecurityManager(SessionToken session, GlobalSecurityManager globalSecurityManager) {
        ArgChecks.notNull(session, "session");
        boolean system;
        try {
            // An invalid token is turned into an access control exception. On either failure path
            // the current global manager stays unchanged.
            system = session.getSecurityToken().hasCapability(publicKey, LOCAL_SYSTEM_ROLE);
        } catch (SecurityTokenIntegrityException ex) {
            throw new ServiceAccessControlException("The security token of the session is invalid.", ex);
        }
        if (!system) {
            throw new ServiceAccessControlException("The session may not set the global security manager.");
        }
        // Not checked for null; passing null returns the manager to bootstrap mode, where
        // privileged logins are checked locally again.
        this.globalSecurityManager = globalSecurityManager;
    }

    /**
     * Shuts this security manager down without the registry: the global security manager is dropped.
     */
    public void localShutdown(boolean emergency) {
        // Cleared before shutdown, so afterwards user calls fail with
        // UnsupportedOperationException instead of reaching the old global manager.
        this.globalSecurityManager = null;
        shutdown(emergency);
    }

    @Override
    public SessionFactory authenticatePrivileged(String agentName, long orgPositionID, String password)
            throws AuthenticationException, DataSourceException {
        // Always throws, even when a global manager is set, because the system agent is configured
        // by ID only.
        throw new UnsupportedOperationException("The local security manager does not support authentication by name. "
                + "Please use authenticatePrivileged(long, long, String) instead!");
    }

    @Override
    public SessionFactory authenticatePrivileged(long agentID, long orgPositionID, String password)
            throws AuthenticationException, DataSourceException {
        // Once set, the global manager decides every privileged login, including the configured
        // system agent's.
        GlobalSecurityManager gsm = globalSecurityManager;
        if (gsm != null) {
            // once it is available, the services authenticate at the global security manager again
            return gsm.authenticatePrivileged(agentID, orgPositionID, password);
        }
        // IDs and password must all match; for example, with the default IDs only (-2, -2) plus
        // the configured password succeeds. A null password is rejected before hash would
        // dereference it.
        if (agentID == systemAgentID && orgPositionID == systemOrgPosID && password != null
                && MessageDigest.isEqual(systemPasswordHash, hash(password))) {
            // Each call returns a new factory, but all of them share the same signed system token.
            return new DefaultSessionFactory(systemSecurity, publicKey);
        }
        // The exception does not say which of ID, position or password was wrong.
        throw new AuthenticationException();
    }

    // Single point for every user authentication method: it returns the global manager or throws
    // when none is set yet.
    private GlobalSecurityManager gsm() {
        GlobalSecurityManager ret = globalSecurityManager;
        if (ret == null) {
            throw new UnsupportedOperationException("The local security manager is only for bootstrapping system components; "
                    + "users are authenticated once the global security manager is available.");
        }
        return ret;
    }

    @Override
    public List<QualifiedAgent> authenticate(String agentName, String password) throws AuthenticationException, DataSourceException {
        // This method and the following authenticate variants forward their arguments unchanged to
        // the global manager.
        return gsm().authenticate(agentName, password);
    }

    @Override
    public List<QualifiedAgent> authenticate(long agentID, String password) throws AuthenticationException, DataSourceException {
        return gsm().authenticate(agentID, password);
    }

    @Override
    public ClientSessionFactory authenticate(String agentName, long orgPositionID, String password)
            throws AuthenticationException, DataSourceException {
        return gsm().authenticate(agentName, orgPositionID, password);
    }

    @Override
    public ClientSessionFactory authenticate(String agentName, long orgPositionID, String password, String userSessionID)
            throws AuthenticationException, DataSourceException {
        return gsm().authenticate(agentName, orgPositionID, password, userSessionID);
    }

    @Override
    public ClientSessionFactory authenticate(long agentID, long orgPositionID, String password)
            throws AuthenticationException, DataSourceException {
        return gsm().authenticate(agentID, orgPositionID, password);
    }

    @Override
    public ClientSessionFactory authenticate(long agentID, long orgPositionID, String password, String userSessionID)
            throws AuthenticationException, DataSourceException {
        return gsm().authenticate(agentID, orgPositionID, password, userSessionID);
    }

    @Override
    public List<QualifiedAgent> authenticate(String method, byte[] authenticationData, AFCallbackHandler callbackHandler)
            throws AuthenticationException {
        return gsm().authenticate(method, authenticationData, callbackHandler);
    }

    @Override
    public ClientSessionFactory authenticate(String agentName, long orgPositionID, String method, byte[] authenticationData,
            AFCallbackHandler callbackHandler) throws AuthenticationException {
        return gsm().authenticate(agentName, orgPositionID, method, authenticationData, callbackHandler);
    }

    @Override
    public ClientSessionFactory[] authenticateCombined(String method, byte[] authenticationData, AFCallbackHandler callbackHandler)
            throws AuthenticationException {
        return gsm().authenticateCombined(method, authenticationData, callbackHandler);
    }

    // Produces a 32-byte digest of the UTF-8 bytes, so equal passwords always give equal digests
    // for isEqual.
    private static byte[] hash(String password) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException ex) {
            // Every Java platform must provide SHA-256, so this is reported as an unchecked state
            // error rather than a checked exception.
            throw new IllegalStateException(ex);
        }
    }
}
