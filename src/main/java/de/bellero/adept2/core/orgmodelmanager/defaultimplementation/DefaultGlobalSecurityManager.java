/*
 * Authenticates agents against the org model and issues session factories whose security tokens
 * are signed with this instance's RSA key. Every authenticate path runs the same chain:
 * delayIfNeeded, then a credential check (password hash, shared key, OAuth2 introspection or a
 * serialised factory), then getQualifiedAgents for the enabled org positions. Paths that return
 * factories go on to createSessionFactory, which checks the org position, the application's logon
 * ACL and the roles. Failed tries are counted in failedTries, shared by all threads, and reset on
 * success. Org model reads go through the owning DefaultOrgModelManager's ModelExplorer and
 * PolicyResolution.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.GlobalSecurityManager;
import de.bellero.adept2.base.security.callbacks.AppNameCallback;
import de.bellero.adept2.base.security.callbacks.OrgPositionChoiceCallback;
import de.bellero.adept2.base.security.callbacks.UserSessionIDCallback;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultSessionFactory;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.configuration2.Configuration;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The global security manager of the org model manager. Agents are authenticated against the
 * password hashes stored in the agent table of the org model; a password that is still stored with
 * another hash algorithm than the default one is hashed anew with the default algorithm on a
 * successful authentication. The qualified agents of an agent are its enabled org positions. The
 * session factories carry a security token signed with the key of this security manager; its
 * capabilities are the roles described by the org position (name without blanks followed by
 * "Role", e.g. "SupervisorRole"). The logon of an application is restricted by the org policy
 * configured for it (ACL.Logon.Application.*). Besides passwords, the authentication methods accept
 * the pre-shared keys (TrustedSharedUtf8Keys), OAuth2 tokens checked by the OAuth2 server
 * (OAuth2ServerURL) and the renewal of a session factory this manager issued.
 */
public class DefaultGlobalSecurityManager extends AbstractSubService<DefaultOrgModelManager> implements GlobalSecurityManager {

    /** Authentication by a password given as UTF-8 bytes. */
    public static final String METHOD_UTF8_PASSWORD = "UTF-8_PASSWORD";

    /** Authentication by one of the pre-shared keys (TrustedSharedUtf8Keys) given as UTF-8 bytes. */
    public static final String METHOD_SHARED_UTF8_KEY = "SHARED_UTF-8_KEY";

    /** Authentication by an OAuth2 access token (UTF-8 bytes), checked by the OAuth2 server. */
    public static final String METHOD_OAUTH2_TOKEN = "OAUTH2_TOKEN";

    /**
     * Configuration key of the token introspection endpoint used by introspectOAuth2Token; if it
     * is missing or blank, every OAuth2 authentication fails.
     */
    static final String CONF_OAUTH2_SERVER_URL = "OAuth2ServerURL";

    /** Renewal of a session factory issued by this security manager, given serialised. */
    public static final String METHOD_SERIALISED_CSF = "SerialisedClientSessionFactory";

    /**
     * Prefix of the per-application logon policies; checkLogonACL appends the application name,
     * "Null" when none is known, or "Other" as a fallback.
     */
    static final String CONF_ACL_LOGON = "ACL.Logon.Application.";

    /**
     * Turns on delayIfNeeded and the counting of failures; it is off by default, in which case
     * failedTries stays empty.
     */
    static final String CONF_DELAY_BAD_AUTH = "DelayBadAuthentication";

    /**
     * Number of failed tries that go undelayed; the default is 2.
     */
    static final String CONF_UNDELAYED_TRIES = "UndelayedTries";

    /**
     * If true, failures are counted per thread instead of per agent name; see delayKey.
     */
    static final String CONF_THREAD_BASED_DELAY = "ThreadBasedDelay";

    /**
     * Multi-valued key; each value passes through ConfigurationTools.parsePasswordTolerant before
     * checkSharedKey compares it.
     */
    static final String CONF_TRUSTED_SHARED_KEYS = "TrustedSharedUtf8Keys";

    /** The delay per failed try beyond the undelayed ones, and its maximum. */
    private static final long DELAY_STEP_MS = 1000L;

    /**
     * Cap for the delay. With 2 undelayed tries, the 31st recorded failure already reaches it: (31
     * − 2 + 1) × 1000 = 30000 ms.
     */
    private static final long DELAY_MAX_MS = 30000L;

    private final Configuration configuration;

    /**
     * Decides the SQL used for the name lookup, and whether delay keys are upper-cased and OAuth2
     * names compared ignoring case.
     */
    private final boolean caseSensitive;

    /**
     * The algorithm every successful password check migrates the stored hash to; it is always the
     * first one tried.
     */
    private final DefaultOrgModelManager.HashAlg defaultHashAlg;

    private final JDBCDataSource dataSource;

    /**
     * Signs every SignedSecurityToken issued here; the matching publicKey verifies tokens on
     * renewal and logoff.
     */
    private final PrivateKey privateKey;

    private final RSAPublicKey publicKey;

    private final boolean delayBadAuthentication;

    private final int undelayedTries;

    private final boolean threadBasedDelay;

    /** Failed tries per thread or agent name, see {@link #CONF_THREAD_BASED_DELAY}. */
    private final Map<String, Integer> failedTries = new ConcurrentHashMap<>();

    public DefaultGlobalSecurityManager(Configuration configuration, boolean caseSensitive,
            DefaultOrgModelManager.HashAlg defaultHashAlg, JDBCDataSource dataSource, DefaultOrgModelManager orgModelManager) {
        super(orgModelManager);
        ArgChecks.notNull(configuration, "configuration");
        ArgChecks.notNull(defaultHashAlg, "defaultHashAlg");
        ArgChecks.notNull(dataSource, "dataSource");
        this.configuration = configuration;
        this.caseSensitive = caseSensitive;
        this.defaultHashAlg = defaultHashAlg;
        this.dataSource = dataSource;
        this.delayBadAuthentication = configuration.getBoolean(CONF_DELAY_BAD_AUTH, false);
        // delayIfNeeded compares the stored failure count against this; a count below it causes no
        // wait.
        this.undelayedTries = configuration.getInt(CONF_UNDELAYED_TRIES, 2);
        this.threadBasedDelay = configuration.getBoolean(CONF_THREAD_BASED_DELAY, false);

        try {
            // All three parts must be set to use a fixed key. They are parsed as decimal integers
            // after trimming, and the modulus is shared by both keys.
            String modulus = configuration.getString("GSMKeyModulus", null);
            String pubExp = configuration.getString("GSMKeyPublicExponent", null);
            String privExp = configuration.getString("GSMKeyPrivateExponent", null);
            if (modulus != null && pubExp != null && privExp != null) {
                KeyFactory factory = KeyFactory.getInstance("RSA");
                BigInteger mod = new BigInteger(modulus.trim());
                this.publicKey = (RSAPublicKey) factory.generatePublic(new RSAPublicKeySpec(mod, new BigInteger(pubExp.trim())));
                this.privateKey = factory.generatePrivate(new RSAPrivateKeySpec(mod, new BigInteger(privExp.trim())));
            } else {
                // without a configured key the sessions are signed with a key of this run
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                // A fresh 2048-bit pair is made on every construction, so tokens issued before a
                // restart no longer verify against the new public key.
                generator.initialize(2048);
                KeyPair keyPair = generator.generateKeyPair();
                this.publicKey = (RSAPublicKey) keyPair.getPublic();
                this.privateKey = keyPair.getPrivate();
            }
        } catch (GeneralSecurityException | NumberFormatException ex) {
            // Unparseable numbers or an invalid key spec stop construction, so an instance always
            // has both keys.
            throw new IllegalStateException("The global security manager could not create its keys.", ex);
        }
    }

    /**
     * @return the public key the security tokens of the session factories are verified with
     */
    public RSAPublicKey getPublicKey() {
        return this.publicKey;
    }

    /**
     * Hands out the modulus and the public exponent as a serialisable pair, from which a client
     * can rebuild the RSA public key and verify tokens.
     */
    @Override
    public Pair<BigInteger, BigInteger> getGlobalPublicKeySpec() {
        // clients ask for it over the network
        return new SerialisablePair<>(this.publicKey.getModulus(), this.publicKey.getPublicExponent());
    }

    /*------- password check -------*/

    /**
     * @return the used hash algorithms of the stored passwords (the default one always included)
     */
    private Set<DefaultOrgModelManager.HashAlg> getUsedHashAlgs(ExtendedConnection con) throws SQLException {
        // A LinkedHashSet keeps the default algorithm first and drops duplicates, so the candidate
        // list never has fewer than one entry.
        Set<DefaultOrgModelManager.HashAlg> ret = new LinkedHashSet<>();
        ret.add(this.defaultHashAlg);
        try (PreparedStatement pstmt = con.prepareStatement(SQLQueries.Authentication_getUsedHashAlgorithms);
                ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                // Names the enum doesn't know yield null and are skipped, so passwords stored with
                // them can't match.
                DefaultOrgModelManager.HashAlg alg = DefaultOrgModelManager.HashAlg.fromName(rs.getString(1));
                if (alg != null) {
                    ret.add(alg);
                }
            }
        }
        return ret;
    }

    /**
     * Stores the password hashed with the default algorithm if it was stored with another one.
     */
    private void upgradeHash(ExtendedConnection con, long agentID, String password, String usedAlg) throws SQLException {
        // Compared by name with the algorithm the row was stored with; if they are equal, there is
        // nothing to rewrite.
        if (this.defaultHashAlg.getAlgName().equals(usedAlg)) {
            return;
        }
        try (PreparedStatement pstmt = con.prepareStatement(SQLQueries.Authentication_setPassword)) {
            // Placeholders in order: the new hash, its algorithm name, the agent ID.
            pstmt.setString(1, OmmDefImplTools.hashPassword(password, this.defaultHashAlg));
            pstmt.setString(2, this.defaultHashAlg.getAlgName());
            pstmt.setLong(3, agentID);
            pstmt.executeUpdate();
        }
        // Commits only when auto-commit is off, so the update is kept under either connection
        // mode.
        if (!con.getAutoCommit()) {
            con.commit();
        }
    }

    /**
     * Checks name and password against the agent table.
     *
     * @return the agent ID (first) and the stored user name (second)
     */
    protected Object[] checkPassword(String agentName, String password) throws AuthenticationException, DataSourceException {
        // A null name or password fails like a wrong password, before any database access.
        if (agentName == null || password == null) {
            throw new AuthenticationException();
        }
        // One connection serves the algorithm lookup, the check and the hash upgrade, so the
        // upgrade's commit ends the same transaction.
        try (ExtendedConnection con = this.dataSource.getConnection(false)) {
            Set<DefaultOrgModelManager.HashAlg> algs = getUsedHashAlgs(con);
            Object[] ret = null;
            String usedAlg = null;
            // The statement needs one placeholder for the name and two per algorithm, bound in the
            // set's order, so the count passed in must match the binds below; with two algorithms
            // that is 1 + 2 × 2 = 5 parameters.
            try (PreparedStatement pstmt = con.prepareStatement(SQLQueries.getAuthenticateName(this.caseSensitive, algs.size()))) {
                int i = 1;
                pstmt.setString(i++, agentName);
                for (DefaultOrgModelManager.HashAlg alg : algs) {
                    pstmt.setString(i++, OmmDefImplTools.hashPassword(password, alg));
                    pstmt.setString(i++, alg.getAlgName());
                }
                try (ResultSet rs = pstmt.executeQuery()) {
                    // Several rows may come back. The first enabled one wins and disabled rows are
                    // passed over, so a disabled agent fails like a wrong password.
                    while (rs.next()) {
                        if (rs.getInt("enabled") != 0) {
                            ret = new Object[] { rs.getLong("id"), rs.getString("userName") };
                            usedAlg = rs.getString("internal_hashalg");
                            break;
                        }
                    }
                }
            }
            if (ret == null) {
                // Ends the open transaction, when auto-commit is off, before the failure is
                // reported.
                if (!con.getAutoCommit()) {
                    con.rollback();
                }
                throw new AuthenticationException();
            }
            // Runs only after a match, while the plain password is still at hand; this is the only
            // point where rehashing is possible.
            upgradeHash(con, (Long) ret[0], password, usedAlg);
            return ret;
        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        }
    }

    /**
     * Checks ID and password against the agent table.
     *
     * @return the agent ID (first) and the stored user name (second)
     */
    protected Object[] checkPassword(long agentID, String password) throws AuthenticationException, DataSourceException {
        if (password == null) {
            throw new AuthenticationException();
        }
        try (ExtendedConnection con = this.dataSource.getConnection(false)) {
            Object[] ret = null;
            String usedAlg = null;
            // Unlike the name-based check, the hash is computed here only with the algorithm
            // stored on the row, and the comparison happens in Java.
            try (PreparedStatement pstmt = con.prepareStatement(
                    "SELECT userName, enabled, password, internal_hashalg FROM OM_Agent WHERE id = ?")) {
                pstmt.setLong(1, agentID);
                try (ResultSet rs = pstmt.executeQuery()) {
                    // A missing or disabled agent, an unknown algorithm or a null stored hash all
                    // end in the same AuthenticationException.
                    if (rs.next() && rs.getInt("enabled") != 0) {
                        usedAlg = rs.getString("internal_hashalg");
                        DefaultOrgModelManager.HashAlg alg = DefaultOrgModelManager.HashAlg.fromName(usedAlg);
                        String stored = rs.getString("password");
                        // MessageDigest.isEqual compares in a time that doesn't depend on where
                        // the byte arrays first differ.
                        if (alg != null && stored != null && MessageDigest.isEqual(
                                stored.getBytes(StandardCharsets.UTF_8),
                                OmmDefImplTools.hashPassword(password, alg).getBytes(StandardCharsets.UTF_8))) {
                            ret = new Object[] { agentID, rs.getString("userName") };
                        }
                    }
                }
            }
            if (ret == null) {
                if (!con.getAutoCommit()) {
                    con.rollback();
                }
                throw new AuthenticationException();
            }
            upgradeHash(con, agentID, password, usedAlg);
            return ret;
        } catch (SQLException ex) {
            throw new DataSourceException(ex);
        }
    }

    /*------- delay of bad authentications -------*/

    private String delayKey(String agentName) {
        // Thread keys start with T and name keys with N, so a thread ID and a numeric name never
        // share a counter. The ID-based authenticate methods pass the agent ID as text, so ID 42
        // gives key N42.
        if (this.threadBasedDelay || agentName == null) {
            return "T" + Thread.currentThread().getId();
        }
        // Upper-cased when names are case-insensitive, so "Bob" and "BOB" count against the same
        // key.
        return "N" + (this.caseSensitive ? agentName : agentName.toUpperCase());
    }

    private void delayIfNeeded(String agentName) {
        if (!this.delayBadAuthentication) {
            return;
        }
        Integer failed = this.failedTries.get(delayKey(agentName));
        if (failed != null && failed.intValue() >= this.undelayedTries) {
            // The delay grows by one step per failure beyond the free ones. With undelayedTries 2,
            // the 2nd failure gives 1000 ms, the 5th 4000 ms, and from the 31st on 30000 ms.
            long delay = Math.min(DELAY_MAX_MS, (failed.intValue() - this.undelayedTries + 1) * DELAY_STEP_MS);
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and goes on with the check without waiting out the
                // full delay.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void authenticationFailed(String agentName) {
        if (this.delayBadAuthentication) {
            // merge is atomic on a ConcurrentHashMap, so parallel failures on one key are all
            // counted.
            this.failedTries.merge(delayKey(agentName), 1, Integer::sum);
        }
    }

    private void authenticationSucceeded(String agentName) {
        if (this.delayBadAuthentication) {
            // Removes the counter entirely rather than zeroing it, so the map only holds keys that
            // have failures.
            this.failedTries.remove(delayKey(agentName));
        }
    }

    /*------- qualified agents, ACL and sessions -------*/

    /**
     * @return the qualified agents of the agent: one per enabled org position it occupies
     */
    protected List<QualifiedAgent> getQualifiedAgents(long agentID, String userName, String userSessionID)
            throws DataSourceException {
        // leftToRight false makes the agent the right side of the occupation relation. The final
        // true drops disabled org positions, so a disabled position never becomes a qualified
        // agent.
        SessionToken session = createSession();
        List<Entity> orgPositions = this.service.getModelExplorer().getRelatedEntities(session, EntityType.AGENT, agentID,
                RelationType.ORG_POSITION_OCCUPATION, false, true);
        List<QualifiedAgent> ret = new ArrayList<>(orgPositions.size());
        for (Entity op : orgPositions) {
            // One QualifiedAgent per org position, all sharing the agent ID, user name and
            // userSessionID.
            ret.add(QualifiedAgent.create(agentID, userName, op.getInteger("id"), op.getString("name"), userSessionID));
        }
        return ret;
    }

    /**
     * @return the application name the callback handler gives, null if none
     */
    private static String getAppName(AFCallbackHandler callbackHandler) {
        // Null is a valid answer: checkLogonACL then uses the policy configured under Null.
        if (callbackHandler == null) {
            return null;
        }
        try {
            // the handled callbacks, which are copies where the handler is called back over the network
            Callback[] cbs = callbackHandler.handle(new Callback[] { new AppNameCallback("Application") });
            return ((AppNameCallback) cbs[0]).getName();
        } catch (IOException | UnsupportedCallbackException ex) {
            // A handler that can't answer with the application name is treated as giving none.
            return null;
        }
    }

    /**
     * Checks that the qualified agent may log on from the application by the org policy
     * configured for the application.
     */
    protected void checkLogonACL(QualifiedAgent agent, String appName) throws AuthenticationException, DataSourceException {
        String policy;
        // Lookup example: application "Editor" reads ACL.Logon.Application.Editor and, if that is
        // absent, ACL.Logon.Application.Other; no application reads ACL.Logon.Application.Null.
        if (appName == null) {
            policy = this.configuration.getString(CONF_ACL_LOGON + "Null", null);
        } else {
            policy = this.configuration.getString(CONF_ACL_LOGON + appName, null);
            if (policy == null) {
                policy = this.configuration.getString(CONF_ACL_LOGON + "Other", null);
            }
        }
        // A missing or blank policy refuses the logon, so access must be granted explicitly.
        if (policy == null || policy.trim().isEmpty()) {
            throw new AuthenticationException(String.format("No logon is allowed from the application '%s'.", appName), false);
        }
        try {
            Set<QualifiedAgent> allowed = this.service.getPolicyResolution().resolvePolicy(createSession(), policy);
            for (QualifiedAgent qa : allowed) {
                // Matches on agent ID and org position ID only, so a user session ID in either
                // object doesn't matter.
                if (qa.getAgentID() == agent.getAgentID() && qa.getOrgPositionID() == agent.getOrgPositionID()) {
                    return;
                }
            }
        } catch (PolicyResolutionException ex) {
            // An unresolvable policy refuses the logon instead of letting it through.
            throw new AuthenticationException("The logon policy of the application can't be resolved.", ex, true);
        }
        throw new AuthenticationException(String.format("The agent '%s' may not log on from the application '%s'.",
                agent.getAgentUserName(), appName), false);
    }

    /**
     * @return the capabilities of the org position: its roles ("SupervisorRole" for role "Supervisor")
     */
    protected List<String> getCapabilities(long orgPositionID) throws DataSourceException {
        // leftToRight true makes the org position the left side of the description relation;
        // disabled roles are left out.
        List<Entity> roles = this.service.getModelExplorer().getRelatedEntities(createSession(), EntityType.ORG_POSITION,
                orgPositionID, RelationType.ORG_POSITION_DESCRIPTION, true, true);
        List<String> ret = new ArrayList<>(roles.size());
        for (Entity role : roles) {
            String name = role.containsAttribute("name") ? role.getString("name") : null;
            if (name != null) {
                // All whitespace is removed: role "Team Lead" gives capability "TeamLeadRole".
                ret.add(name.replaceAll("\\s", "") + "Role");
            }
        }
        return ret;
    }

    /**
     * Creates the session factory for the qualified agent of the org position.
     */
    protected ClientSessionFactory createSessionFactory(long agentID, String userName, long orgPositionID,
            String userSessionID, String appName) throws AuthenticationException, DataSourceException {
        QualifiedAgent agent = null;
        // Looks only among the enabled org positions, so a disabled or unoccupied position fails
        // with the error below.
        for (QualifiedAgent qa : getQualifiedAgents(agentID, userName, userSessionID)) {
            if (qa.getOrgPositionID() == orgPositionID) {
                agent = qa;
                break;
            }
        }
        if (agent == null) {
            throw new AuthenticationException(String.format("The agent '%s' doesn't occupy the org position %d.", userName,
                    orgPositionID), false);
        }
        // The ACL check comes after the org position is found and before any token is signed.
        checkLogonACL(agent, appName);
        try {
            // Capabilities are read when the token is signed, so role changes take effect with the
            // next session factory.
            SignedSecurityToken token = new SignedSecurityToken(agent, getCapabilities(orgPositionID), this.privateKey);
            DefaultClientSessionFactory ret = new DefaultClientSessionFactory(agent, token);
            try {
                // The rich agent is optional: an OrgModelException is only logged, and the factory
                // is returned without it.
                ret.setAuthenticatedAgent(this.service.getModelExplorer().getRichAgent(createSession(), agent));
            } catch (OrgModelException ex) {
                this.logger.log(Level.FINE, "The rich agent could not be read.", ex);
            }
            return ret;
        } catch (SecurityTokenIntegrityException ex) {
            throw new AuthenticationException("The security token could not be created.", ex, true);
        }
    }

    /*------- Authentication -------*/

    @Override
    public List<QualifiedAgent> authenticate(String agentName, String password) throws AuthenticationException, DataSourceException {
        // Waits according to earlier failures before checking, so the delay also applies to a try
        // with the right password.
        delayIfNeeded(agentName);
        try {
            Object[] agent = checkPassword(agentName, password);
            // The counter is reset right after the password matched. A later DataSourceException
            // isn't caught here, so it never counts as a failure.
            authenticationSucceeded(agentName);
            // The enabled org positions are returned without any logon ACL check; that check
            // happens only when a session factory is created.
            return getQualifiedAgents((Long) agent[0], (String) agent[1], null);
        } catch (AuthenticationException ex) {
            authenticationFailed(agentName);
            throw ex;
        }
    }

    @Override
    public List<QualifiedAgent> authenticate(long agentID, String password) throws AuthenticationException, DataSourceException {
        // The agent ID as text is the delay key, so this count is kept apart from any count under
        // the agent's name.
        String key = String.valueOf(agentID);
        delayIfNeeded(key);
        try {
            Object[] agent = checkPassword(agentID, password);
            authenticationSucceeded(key);
            return getQualifiedAgents(agentID, (String) agent[1], null);
        } catch (AuthenticationException ex) {
            authenticationFailed(key);
            throw ex;
        }
    }

    @Override
    public ClientSessionFactory authenticate(String agentName, long orgPositionID, String password)
            throws AuthenticationException, DataSourceException {
        return authenticate(agentName, orgPositionID, password, (String) null);
    }

    @Override
    public ClientSessionFactory authenticate(String agentName, long orgPositionID, String password, String userSessionID)
            throws AuthenticationException, DataSourceException {
        delayIfNeeded(agentName);
        try {
            Object[] agent = checkPassword(agentName, password);
            authenticationSucceeded(agentName);
            // This call sits inside the try, so a refusal by createSessionFactory (position not
            // occupied, logon ACL) is also counted as a failed try, after the reset above.
            return createSessionFactory((Long) agent[0], (String) agent[1], orgPositionID, userSessionID, null);
        } catch (AuthenticationException ex) {
            authenticationFailed(agentName);
            throw ex;
        }
    }

    @Override
    public ClientSessionFactory authenticate(long agentID, long orgPositionID, String password)
            throws AuthenticationException, DataSourceException {
        return authenticate(agentID, orgPositionID, password, null);
    }

    @Override
    public ClientSessionFactory authenticate(long agentID, long orgPositionID, String password, String userSessionID)
            throws AuthenticationException, DataSourceException {
        String key = String.valueOf(agentID);
        delayIfNeeded(key);
        try {
            Object[] agent = checkPassword(agentID, password);
            authenticationSucceeded(key);
            return createSessionFactory(agentID, (String) agent[1], orgPositionID, userSessionID, null);
        } catch (AuthenticationException ex) {
            authenticationFailed(key);
            throw ex;
        }
    }

    /**
     * Authenticates the agent named by the callback handler with the method.
     *
     * @return the agent ID (first) and the user name (second)
     */
    protected Object[] authenticateByMethod(String agentName, String method, byte[] authenticationData)
            throws AuthenticationException, DataSourceException {
        // A null method is a programming error (ArgChecks). Missing data or a missing name fail as
        // a normal refusal, before any delay or counting.
        ArgChecks.notNull(method, "method");
        if (authenticationData == null || agentName == null) {
            throw new AuthenticationException();
        }
        // Decoded once, since the data are UTF-8 text for every method.
        String data = new String(authenticationData, StandardCharsets.UTF_8);
        delayIfNeeded(agentName);
        try {
            Object[] ret;
            if (METHOD_UTF8_PASSWORD.equals(method)) {
                ret = checkPassword(agentName, data);
            } else if (METHOD_SHARED_UTF8_KEY.equals(method)) {
                ret = checkSharedKey(agentName, data);
            } else if (METHOD_OAUTH2_TOKEN.equals(method)) {
                // the token was checked when the agent name was taken from it
                ret = checkEnabledAgent(agentName);
            } else {
                // Thrown inside the try, so an unsupported method counts as a failed try for that
                // name.
                throw new AuthenticationException(String.format("The authentication method '%s' is not supported.", method),
                        false);
            }
            authenticationSucceeded(agentName);
            return ret;
        } catch (AuthenticationException ex) {
            authenticationFailed(agentName);
            throw ex;
        }
    }

    /**
     * Checks the key against the trusted pre-shared keys and looks up the enabled agent.
     *
     * @return the agent ID (first) and the user name (second)
     */
    protected Object[] checkSharedKey(String agentName, String key) throws AuthenticationException, DataSourceException {
        boolean trusted = false;
        // Each configured value is turned into plain text first; values for which that yields null
        // never match.
        for (String configured : this.configuration.getStringArray(CONF_TRUSTED_SHARED_KEYS)) {
            String plain = ConfigurationTools.parsePasswordTolerant(configured);
            // The loop stops on the first match, but each comparison doesn't end early on a
            // differing byte.
            if (plain != null && MessageDigest.isEqual(plain.getBytes(StandardCharsets.UTF_8),
                    key.getBytes(StandardCharsets.UTF_8))) {
                trusted = true;
                break;
            }
        }
        if (!trusted) {
            throw new AuthenticationException();
        }
        // Once a key has matched, the agent is looked up by the given name and must be enabled.
        return checkEnabledAgent(agentName);
    }

    /**
     * @return the agent ID (first) and the user name (second) of the enabled agent with the name
     */
    protected Object[] checkEnabledAgent(String agentName) throws AuthenticationException, DataSourceException {
        SessionToken session = createSession();
        // getAgentForUserName returns null for an unknown name, which is refused below.
        Entity agent = this.service.getModelExplorer().getAgentForUserName(session, agentName);
        // The enabled flag is the second value of entityExistsEnabled.
        if (agent == null || !this.service.getModelExplorer().entityExistsEnabled(session, EntityType.AGENT,
                agent.getInteger("id")).getSecond().booleanValue()) {
            throw new AuthenticationException();
        }
        return new Object[] { agent.getInteger("id"), agent.getString("userName") };
    }

    /**
     * @return the agent name: the one the OAuth2 server gives for a token, else the one the
     *         callback handler gives
     */
    private String getAgentName(String method, byte[] authenticationData, AFCallbackHandler callbackHandler)
            throws AuthenticationException {
        // For OAuth2, the name comes from the token itself, so no callback handler is needed.
        if (METHOD_OAUTH2_TOKEN.equals(method) && authenticationData != null) {
            return introspectOAuth2Token(new String(authenticationData, StandardCharsets.UTF_8));
        }
        return getAgentName(callbackHandler);
    }

    /**
     * Asks the configured OAuth2 server about the token (token introspection, RFC 7662).
     *
     * @return the user name of an active token
     */
    protected String introspectOAuth2Token(String token) throws AuthenticationException {
        String url = this.configuration.getString(CONF_OAUTH2_SERVER_URL, null);
        if (url == null || url.trim().isEmpty()) {
            // With no server configured, every token is refused.
            throw new AuthenticationException("No OAuth2 server is configured.", false);
        }
        try {
            // Token introspection request: the token is sent form-encoded as the token parameter,
            // and a JSON answer is asked for.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url.trim()))
                    .header("Content-Type", "application/x-www-form-urlencoded").header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)))
                    .build();
            // The call blocks the authenticating thread until the server answers.
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new AuthenticationException(String.format("The OAuth2 server answered with status %d.",
                        response.statusCode()), true);
            }
            JSONObject json = new JSONObject(response.body());
            // username is preferred; preferred_username is the fallback when it is absent.
            String name = json.optString("username", null);
            if (name == null) {
                name = json.optString("preferred_username", null);
            }
            // A token counts only if the answer says active is true and carries a name; a missing
            // active field counts as false.
            if (!json.optBoolean("active", false) || name == null) {
                throw new AuthenticationException();
            }
            return name;
        } catch (IOException | JSONException | IllegalArgumentException ex) {
            // Network errors, JSON errors and a malformed server URL (URI.create throws
            // IllegalArgumentException) all refuse the token.
            throw new AuthenticationException("The OAuth2 token could not be checked.", ex, true);
        } catch (InterruptedException ex) {
            // Keeps the interrupt flag for the caller before reporting the failure.
            Thread.currentThread().interrupt();
            throw new AuthenticationException("The OAuth2 token could not be checked.", ex, true);
        }
    }

    private static String getAgentName(AFCallbackHandler callbackHandler) throws AuthenticationException {
        if (callbackHandler == null) {
            // Without a handler no name can be asked for, so method-based authentication needs one
            // unless the name comes from an OAuth2 token.
            throw new AuthenticationException("A callback handler providing the agent name is required.", false);
        }
        try {
            // Like getAppName, this reads the name from the returned callback array.
            Callback[] cbs = callbackHandler.handle(new Callback[] { new NameCallback("Agent") });
            return ((NameCallback) cbs[0]).getName();
        } catch (IOException | UnsupportedCallbackException ex) {
            throw new AuthenticationException("The agent name could not be obtained.", ex, true);
        }
    }

    @Override
    public List<QualifiedAgent> authenticate(String method, byte[] authenticationData, AFCallbackHandler callbackHandler)
            throws AuthenticationException {
        try {
            // The name is resolved first. For OAuth2 this has already checked the token, which
            // authenticateByMethod relies on.
            Object[] agent = authenticateByMethod(getAgentName(method, authenticationData, callbackHandler), method,
                    authenticationData);
            return getQualifiedAgents((Long) agent[0], (String) agent[1], null);
        } catch (DataSourceException ex) {
            // DataSourceException is wrapped because this overload declares only
            // AuthenticationException.
            throw new AuthenticationException("The org model could not be read.", ex, true);
        }
    }

    @Override
    public ClientSessionFactory authenticate(String agentName, long orgPositionID, String method, byte[] authenticationData,
            AFCallbackHandler callbackHandler) throws AuthenticationException {
        return authenticate(agentName, orgPositionID, method, authenticationData, callbackHandler, null);
    }

    @Override
    public ClientSessionFactory authenticate(String agentName, long orgPositionID, String method, byte[] authenticationData,
            AFCallbackHandler callbackHandler, String userSessionID) throws AuthenticationException {
        try {
            // When the caller names the agent, an OAuth2 token must belong to that same name,
            // compared with or without case according to caseSensitive.
            if (METHOD_OAUTH2_TOKEN.equals(method) && authenticationData != null) {
                String tokenName = introspectOAuth2Token(new String(authenticationData, StandardCharsets.UTF_8));
                if (!(this.caseSensitive ? tokenName.equals(agentName) : tokenName.equalsIgnoreCase(agentName))) {
                    throw new AuthenticationException();
                }
            }
            Object[] agent = authenticateByMethod(agentName, method, authenticationData);
            // Only this path and authenticateCombined ask the callback handler for the application
            // name; the password-based factory methods pass null and so get the Null logon policy.
            return createSessionFactory((Long) agent[0], (String) agent[1], orgPositionID, userSessionID,
                    getAppName(callbackHandler));
        } catch (DataSourceException ex) {
            throw new AuthenticationException("The org model could not be read.", ex, true);
        }
    }

    /**
     * Issues a new session factory for the qualified agent of a session factory this security
     * manager issued before, if the agent is still enabled and still occupies the org position.
     */
    protected ClientSessionFactory renewSessionFactory(byte[] serialised) throws AuthenticationException, DataSourceException {
        QualifiedAgent old;
        // The bytes are expected to hold a ClientSessionFactory sent back by a client.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serialised))) {
            // only classes of the platform and of the JDK are read
            in.setObjectInputFilter(info -> info.serialClass() == null || info.serialClass().isArray()
                    || info.serialClass().getName().startsWith("de.bellero.") || info.serialClass().getName().startsWith("java.")
                    ? ObjectInputFilter.Status.UNDECIDED : ObjectInputFilter.Status.REJECTED);
            // If the stream holds some other permitted object, the cast throws ClassCastException,
            // which is caught below.
            ClientSessionFactory csf = (ClientSessionFactory) in.readObject();
            // Reading the qualified agent with this instance's public key fails for tokens signed
            // with another key, such as one from before a restart with a generated key.
            old = csf.getSessionToken(new URI[0]).getSecurityToken().getQualifiedAgent(this.publicKey);
        } catch (IOException | ClassNotFoundException | ClassCastException | SecurityTokenIntegrityException ex) {
            // Any decoding or verification problem gives the same refusal.
            throw new AuthenticationException("The session factory can't be renewed.", ex, false);
        }
        SessionToken session = createSession();
        // The agent must still be enabled now, whatever its state was when the old factory was
        // issued.
        if (!this.service.getModelExplorer().entityExistsEnabled(session, EntityType.AGENT, old.getAgentID()).getSecond()
                .booleanValue()) {
            throw new AuthenticationException();
        }
        // The old user session ID is carried over into the new qualified agent.
        for (QualifiedAgent qa : getQualifiedAgents(old.getAgentID(), old.getAgentUserName(), old.getUserSessionID())) {
            if (qa.getOrgPositionID() == old.getOrgPositionID()) {
                try {
                    // The new token gets the current roles of the org position, so the renewed
                    // factory reflects role changes.
                    DefaultClientSessionFactory ret = new DefaultClientSessionFactory(qa, new SignedSecurityToken(qa,
                            getCapabilities(qa.getOrgPositionID()), this.privateKey));
                    ret.setAuthenticatedAgent(this.service.getModelExplorer().getRichAgent(session, qa));
                    return ret;
                } catch (SecurityTokenIntegrityException ex) {
                    throw new AuthenticationException("The security token could not be created.", ex, true);
                }
            }
        }
        // Reached when the agent no longer occupies the old org position or that position is
        // disabled.
        throw new AuthenticationException();
    }

    @Override
    public ClientSessionFactory[] authenticateCombined(String method, byte[] authenticationData, AFCallbackHandler callbackHandler)
            throws AuthenticationException {
        try {
            // Renewal needs no name or callback handler; the agent comes from the verified old
            // token.
            if (METHOD_SERIALISED_CSF.equals(method)) {
                return new ClientSessionFactory[] { renewSessionFactory(authenticationData) };
            }
            Object[] agent = authenticateByMethod(getAgentName(method, authenticationData, callbackHandler), method,
                authenticationData);
            List<QualifiedAgent> agents = getQualifiedAgents((Long) agent[0], (String) agent[1], null);
            // With no enabled org position, there is nothing to log on as.
            if (agents.isEmpty()) {
                throw new AuthenticationException("The agent occupies no org position.", false);
            }
            List<QualifiedAgent> selected;
            UserSessionIDCallback usic = new UserSessionIDCallback(agents);
            // Without a handler, every org position gets a factory, with the user session IDs of
            // the default UserSessionIDCallback.
            if (callbackHandler == null) {
                selected = agents;
            } else if (agents.size() == 1) {
                usic = (UserSessionIDCallback) callbackHandler.handle(new Callback[] { usic })[0];
                selected = agents;
            } else {
                // The choice and the session ID callback are handled in one round, and the
                // returned copies are read by index.
                Callback[] cbs = callbackHandler.handle(new Callback[] { new OrgPositionChoiceCallback(agents, true), usic });
                usic = (UserSessionIDCallback) cbs[1];
                selected = ((OrgPositionChoiceCallback) cbs[0]).getSelections();
            }
            // Asked once and used for every selected org position.
            String appName = getAppName(callbackHandler);
            ClientSessionFactory[] ret = new ClientSessionFactory[selected.size()];
            for (int i = 0; i < ret.length; i++) {
                QualifiedAgent qa = selected.get(i);
                // Each selected position goes through the full createSessionFactory checks, so one
                // refused ACL fails the whole call.
                ret[i] = createSessionFactory(qa.getAgentID(), qa.getAgentUserName(), qa.getOrgPositionID(),
                        usic.getUserSessionID(qa), appName);
            }
            return ret;
        } catch (DataSourceException ex) {
            throw new AuthenticationException("The org model could not be read.", ex, true);
        } catch (IOException | UnsupportedCallbackException ex) {
            // Covers failures of the org position and session ID callbacks; getAppName swallows
            // its own.
            throw new AuthenticationException("The callback handler failed.", ex, true);
        }
    }

    /**
     * Creates a session factory of a system component for the qualified agent of the org
     * position, with the capabilities of the org position.
     */
    protected SessionFactory createPrivilegedSessionFactory(long agentID, String userName, long orgPositionID)
            throws AuthenticationException, DataSourceException {
        // Unlike createSessionFactory, no application name or logon ACL is used here, and no rich
        // agent is set.
        for (QualifiedAgent qa : getQualifiedAgents(agentID, userName, null)) {
            if (qa.getOrgPositionID() == orgPositionID) {
                try {
                    return new DefaultSessionFactory(new SignedSecurityToken(qa, getCapabilities(orgPositionID),
                            this.privateKey), this.publicKey);
                } catch (SecurityTokenIntegrityException ex) {
                    throw new AuthenticationException("The security token could not be created.", ex, true);
                }
            }
        }
        throw new AuthenticationException(String.format("The agent '%s' doesn't occupy the org position %d.", userName,
                orgPositionID), false);
    }

    @Override
    public SessionFactory authenticatePrivileged(String agentName, long orgPositionID, String password)
            throws AuthenticationException, DataSourceException {
        // Delay and counting work as in the password-based authenticate methods.
        delayIfNeeded(agentName);
        try {
            Object[] agent = checkPassword(agentName, password);
            authenticationSucceeded(agentName);
            return createPrivilegedSessionFactory((Long) agent[0], (String) agent[1], orgPositionID);
        } catch (AuthenticationException ex) {
            authenticationFailed(agentName);
            throw ex;
        }
    }

    @Override
    public SessionFactory authenticatePrivileged(long agentID, long orgPositionID, String password)
            throws AuthenticationException, DataSourceException {
        String key = String.valueOf(agentID);
        delayIfNeeded(key);
        try {
            Object[] agent = checkPassword(agentID, password);
            authenticationSucceeded(key);
            return createPrivilegedSessionFactory(agentID, (String) agent[1], orgPositionID);
        } catch (AuthenticationException ex) {
            authenticationFailed(key);
            throw ex;
        }
    }

    @Override
    public void logoff(SessionToken session) throws AuthenticationException {
        // A null session is a programming error rather than a failed logoff.
        ArgChecks.notNull(session, "session");
        try {
            // only sessions signed by this security manager can be logged off here; their token fails every later check
            QualifiedAgent agent = session.getTopLevelSecurityToken().getQualifiedAgent(this.publicKey);
            // The token is ended only after its agent was read, so the log line can still name the
            // agent.
            session.getTopLevelSecurityToken().end(this.publicKey);
            this.logger.fine(String.format("Agent '%s' logged off.", agent));
        } catch (SecurityTokenIntegrityException ex) {
            throw new AuthenticationException("The session was not issued by this security manager.", ex, false);
        }
    }
}
