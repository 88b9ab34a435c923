/*
 * Provides the organisational-model service: it wires together a policy parser, a model explorer,
 * model change operations, client administration, a policy resolution and a global security
 * manager around one JDBC data source. The init method authenticates the service, loads the
 * configured org model extensions, then brings the database schema up to date through a chain of
 * versioned update steps inside one transaction. After that it creates the built-in system
 * entities and their relations and runs the initialiser plugins. Last it builds the security
 * manager and checks the licence. Start and shutdown pass through to every loaded extension, and a
 * single-thread scheduled executor is created for extension synchronisation. Licence checks count
 * agents with positive IDs against the known-user limit and remember whether a violation is
 * currently open.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.StatementBuilder;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.base.dbaccess.model.Index;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.model.Table;
import de.bellero.adept2.base.dbaccess.model.UniqueConstraint;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.GlobalSecurityManager;
import de.bellero.adept2.base.service.AbstractConfigurableAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.ClientAdministration;
import de.bellero.adept2.core.orgmodelmanager.ModelExplorer;
import de.bellero.adept2.core.orgmodelmanager.OrgModelException;
import de.bellero.adept2.core.orgmodelmanager.OrgModelInitialiser;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.extension.OrgModelExtension;
import de.bellero.adept2.core.orgmodelmanager.extension.OrgModelSyncAccess;
import de.bellero.adept2.core.orgmodelmanager.parser.OrgPolicyParser;
import de.bellero.adept2.core.orgmodelmanager.parser.defaultimplementation.DefaultOrgPolicyParser;
import de.bellero.adept2.core.transactionmanager.GlobalTransactionManager;
import de.bellero.adept2.core.transactionmanager.TxDbUpdateManager;
import de.bellero.adept2.core.transactionmanager.TxManager;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.OmeAttributes;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.BelleRoExpressionEngine;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.threading.ExceptionConvertingCallable;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;
import de.bellero.adept2.util.threading.ThrowableCreatingCallable;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;

@ConfigurationDescription(
        properties = { @Property(
                name = "Caching",
                type = Property.Type.BOOLEAN,
                defaultValue = "true",
                description = "Determines whether the ModelExplorer should try to cache information. More specifically it will cache meta data about the attributes which are usually needed rather frequently."),
                @Property(
                        name = "MaxRecursionDepth",
                        type = Property.Type.INT,
                        defaultValue = "20",
                        restrictions = "range: 1 to x",
                        description = "Determines the maximum recursion depth in the PolicyResolution when resolving transitive functions. This configuration field is only supposed to protect against infinite loops. The OrgModelManager is responsible for preventing them, but they could still exist."),
                @Property(
                        name = "IteratorAliveTime",
                        type = Property.Type.LONG,
                        defaultNull = true,
                        description = "Deprecated. Use RemItInitAliveTimeinstead. If this is set, it will be used instead of RemItInitAliveTime. "),
                @Property(
                        name = "RemItInitAliveTime",
                        type = Property.Type.LONG,
                        defaultValue = "80000",
                        description = "The time in milliseconds to keep iterators of the org model manager alive after creating it and without accessing it. The iterator holds an open connection to the corresponding result set."),
                @Property(
                        name = "RemItAliveTimeExtension",
                        type = Property.Type.LONG,
                        defaultNull = true,
                        restrictions = "range: 0 to x",
                        description = "The time in milliseconds to extend the time an iterator will be kept alive after each access. If this is not configured, the initial alive time will be used for extension."),
                @Property(
                        name = "CaseSensitiveUserNames",
                        type = Property.Type.BOOLEAN,
                        defaultValue = "false",
                        description = "Determines whether user names are treated case sensitively in certain methods, e.g. in the authentication."),
                @Property(
                        name = "OrgPolicyScriptServiceInactive",
                        type = Property.Type.LONG,
                        defaultValue = "300",
                        description = "The time in seconds how long an org policy script service may be inactive/unreachable before it gets automatically removed."),
                @Property(
                        name = "SecurityManager.ACL.Logon.Application.de.bellero.adept2.app.activityrepositoryeditor",
                        defaultValue = "Agent()",
                        description = "The org policy for the agents that qualify to log on from the activity repository editor application. Set this to the empty string to prevent any logon from the application."),
                @Property(
                        name = "SecurityManager.ACL.Logon.Application.de.bellero.adept2.app.client",
                        defaultValue = "Agent()",
                        description = "The org policy for the agents that qualify to log on from the client application. Set this to the empty string to prevent any logon from the application."),
                @Property(
                        name = "SecurityManager.ACL.Logon.Application.de.bellero.adept2.app.editorclient",
                        defaultValue = "Agent()",
                        description = "The org policy for the agents that qualify to log on from the editor client application. Set this to the empty string to prevent any logon from the application."),
                @Property(
                        name = "SecurityManager.ACL.Logon.Application.de.bellero.adept2.app.flexclient",
                        defaultValue = "Agent()",
                        description = "The org policy for the agents that qualify to log on from the flex client application. Set this to the empty string to prevent any logon from the application."),
                @Property(
                        name = "SecurityManager.ACL.Logon.Application.de.bellero.adept2.app.monitor",
                        defaultValue = "Agent()",
                        description = "The org policy for the agents that qualify to log on from the monitor application. Set this to the empty string to prevent any logon from the application."),
                @Property(
                        name = "SecurityManager.ACL.Logon.Application.de.bellero.adept2.app.orgmodeleditor",
                        defaultValue = "Agent()",
                        description = "The org policy for the agents that qualify to log on from the editor application for the organisational model. Set this to the empty string to prevent any logon from the application."),
                @Property(
                        name = "SecurityManager.ACL.Logon.Application.de.bellero.adept2.app.processtemplateeditor",
                        defaultValue = "Agent()",
                        description = "The org policy for the agents that qualify to log on from the process template editor application. Set this to the empty string to prevent any logon from the application."),
                @Property(
                        name = "SecurityManager.ACL.Logon.Application.de.bellero.adept2.app.testclient",
                        defaultValue = "Agent()",
                        description = "The org policy for the agents that qualify to log on from the test client application. Set this to the empty string to prevent any logon from the application."),
                @Property(
                        name = "SecurityManager.ACL.Logon.Application.Other",
                        defaultNull = true,
                        description = "The org policy for the agents that qualify to log on from other applications, that are applications with names this security manager does not know. Set this to \"Agent()\" to allow acccess for everyone from the application."),
                @Property(
                        name = "SecurityManager.ACL.Logon.Application.Null",
                        defaultValue = "Agent()",
                        description = "The org policy for the agents that qualify to log on without an application ID. Set this to the empty string to prevent any logon without application ID."),
                @Property(
                        name = "SecurityManager.UseJAAS",
                        type = Property.Type.BOOLEAN,
                        defaultValue = "false",
                        description = "Whether to use JAAS for authentication. This is done locally and the subject is afterwards sent to the global security manager."
                                + " This allows for Single Sign-On. Note that the JAAS configuration has to be set appropriately in the local JVMs. The application name for the JAAS configuration is the complete name of the global securitymanager class (de.bellero.adept2.base.security.GlobalSecurityManager)."),
                @Property(
                        name = "SecurityManager.DelayBadAuthentication",
                        type = Property.Type.BOOLEAN,
                        defaultValue = "false",
                        description = "Whether to to apply a delay when an authentication failed. This prevents brute force attacks. If a delay applies, further configuration entries apply."),
                @Property(
                        name = "SecurityManager.UndelayedTries",
                        type = Property.Type.INT,
                        defaultValue = "2",
                        description = "The number of authentication tries that do not lead to a delay. Setting this to a high number increases the risk of brute force attacks. This will only apply if the delay is activated."),
                @Property(
                        name = "SecurityManager.ThreadBasedDelay",
                        type = Property.Type.BOOLEAN,
                        defaultValue = "false",
                        description = "Whether the delay for wrong authentication tries is based on threads, that is the authentication thread will be delayed."
                                + " Note that this is more secure but it works locally and only if the very same thread is used for each related authentication try."
                                + " Otherwise the delay will be based on the agent name. But this only works in case an agent name is provided."),
                @Property(
                        name = "SecurityManager.SSAcceptedPrincipal",
                        defaultNull = true,
                        description = "A subject will be authenticated if its principals fulfill specific needs, that is the principals have specific names."
                                + " This is similar to \"Principal-based policy files\"."
                                + " One configuration value is a list (comma-separated values) of strings, whereas each string in the list contains the principal class name and the name this principal must have, separated by #."
                                + " There may be several of these class name-name tuples meaning that a provided subject has to have principals for each of these tuples (conjunction)."
                                + " If one tuple is missing in the subject, it will not be authenticated."
                                + "\nTo allow for disjunction of principal constraints, there may be several lists with this configuration key. However, in this case this configuration key must only be a prefix and each configuration key for principal constraints must differ."
                                + " Append a <code>.</code> and order them by assigning a number. Lesser numbers have higher priority, e.g. SSAcceptedPrincipal.1, SSAcceptedPrincipal.2, etc."
                                + " A subject will be accepted if it fulfills one of these principal constraints but all elements in one list need to be satisfied."),
                @Property(
                        name = "SecurityManager.SSIdentPrincipal",
                        defaultNull = true,
                        description = "When using a subject no ID is required since this may be determined from the principals."
                                + " Which principal is used is defined with this configuration key."
                                + " Provide a simple string with the fully qualified class name of the principal of which the name corresponds to the ID.\n"
                                + "Just like the principal constraints, there may be different identifying principals when accepting different principal constraints."
                                + " Append the same number as for the corresponding principal constraint."
                                + " If no identifying principal is present, the agent ID provided in an method of Authentication will be used."),
                @Property(
                        name = "SecurityManager.NetTrustedIP",
                        defaultNull = true,
                        description = "A list (comma-separated values) of strings, representing all trusted IP-addresses (IP addresses, not host names!)."),
                @Property(
                        name = "SecurityManager.NetTrustedMAC",
                        defaultNull = true,
                        description = "A list comma-separated values) of strings, representing all trusted MAC-addresses (in the usual form: 01-50-3C-CA-DC-C2, case ofcharacters is not considered)."),
                @Property(
                        name = "SecurityManager.TrustedSharedUtf8Keys",
                        defaultNull = true,
                        description = "A list (comma-separated values) of UTF-8 encoded strings that are used as pre-shared keys. If such a key is provided as authentication data, authentication will succeed without any further checks."
                                + " Each configuration value should be encrypted according to the configuration encryption, that is, similar to passwords within the configuration."),
                @Property(
                        name = "SecurityManager.OAuth2ServerURL",
                        defaultNull = true,
                        description = "The URL of an OAuth2 server that is used to verify OAuth tokens provided as authentication data."),
                @Property(
                        name = "SecurityManager.Protocol",
                        description = "The name of the protocol for implicit network authentication, that is either IP_ROUTE if a trusted IP address on the route"
                                + " suffices or IP_PEER if the direct peer needs to have a trusted IP address."),
                @Property(
                        name = "SecurityManager.GSMKeyModulus",
                        description = "The modulus of the public key of the global security manager.",
                        defaultNull = true),
                @Property(
                        name = "SecurityManager.GSMKeyPublicExponent",
                        description = "The exponent of the public key of the global security manager.",
                        defaultNull = true),
                @Property(
                        name = "SecurityManager.GSMKeyPrivateExponent",
                        description = "The exponent of the private key of the global security manager.",
                        defaultNull = true),
                @Property(
                        name = "SecurityManager.LSMKeyModulus",
                        description = "The modulus of the public key of the local security manager.",
                        defaultValue = "${arflow:confVar.LSMKeyModulus}"),
                @Property(
                        name = "SecurityManager.LSMKeyPublicExponent",
                        description = "The exponent of the public key of the local security manager.",
                        defaultValue = "${arflow:confVar.LSMKeyPublicExponent}"),
                @Property(
                        name = "PasswordEstimationEnabled",
                        type = Property.Type.BOOLEAN,
                        defaultValue = "true",
                        description = "Whether password estimation should be enabled. When enabled, weak passwords will be refused by ModelChangeOperations.") })
public class DefaultOrgModelManager extends AbstractConfigurableAuthenticatedService implements OrgModelManager
{
    /* Begin Constants */
    /**
     * Whether the model explorer caches attribute meta data.
     */
    public static final String              CFG_CACHING                                     = "Caching";

    /**
     * The maximal recursion depth to prevent infinite loops. Note, though, that the OrgModelManager should identify the infinite loops
     * and avoid them.
     */
    public static final String              CFG_MAX_RECURSION_DEPTH                         = "MaxRecursionDepth";
    /**
     * The alive time of iterators.
     * 
     * @deprecated Use {@link #CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME} instead.
     */
    @Deprecated(forRemoval = true, since = "15.0.0")
    public static final String              CONF_ITERATOR_ALIVE_TIME                        = "IteratorAliveTime";
    /**
     * The initial alive time of remote iterators.
     */
    public static final String              CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME            = "RemItInitAliveTime";
    /**
     * The extension of the alive time of remote iterators after each access.
     */
    public static final String              CONF_REM_IT_ALIVE_TIME_EXTENSION                = "RemItAliveTimeExtension";

    // Read once in init and passed to the global security manager as its case-sensitivity flag; it
    // has no effect on the other parts of the model.
    public static final String              CONF_CASE_SENSITIVE_USERNAME                    = "CaseSensitiveUserNames";

    /**
     * The time in seconds an org policy script service may be inactive before it gets removed.
     */
    public static final String              CONF_ORG_POLICY_SCRIPT_SERVICE_INACTIVE         = "OrgPolicyScriptServiceInactive";

    /**
     * The prefix for configuration keys for the organisational policy for agents trying to logon from a certain application with use of
     * the security manager.
     */
    public static final String              CONF_ACL_APPNAME_PREFIX                         = "ACL.Logon.Application";
    /** The caption suffix for a built-in application name */
    public static final String              CONF_ACL_APPNAME_ARE                            = "de.bellero.adept2.app.activityrepositoryeditor";
    /** The caption suffix for a built-in application name */
    public static final String              CONF_ACL_APPNAME_CLIENT                         = "de.bellero.adept2.app.client";
    /** The caption suffix for a built-in application name */
    public static final String              CONF_ACL_APPNAME_EDITOR_CLIENT                  = "de.bellero.adept2.app.editorclient";
    /** The caption suffix for a built-in application name */
    public static final String              CONF_ACL_APPNAME_FLEX_CLIENT                    = "de.bellero.adept2.app.flexclient";
    /** The caption suffix for a built-in application name */
    public static final String              CONF_ACL_APPNAME_MONITOR                        = "de.bellero.adept2.app.monitor";
    /** The caption suffix for a built-in application name */
    public static final String              CONF_ACL_APPNAME_OME                            = "de.bellero.adept2.app.orgmodeleditor";
    /** The caption suffix for a built-in application name */
    public static final String              CONF_ACL_APPNAME_PTE                            = "de.bellero.adept2.app.processtemplateeditor";
    /** The caption suffix for a built-in application name */
    public static final String              CONF_ACL_APPNAME_TEST_CLIENT                    = "de.bellero.adept2.app.testclient";
    /** The caption suffix for applications that do not fit to any of the built-in application names */
    public static final String              CONF_ACL_APPNAME_OTHER                          = "Other";
    /** The caption suffix for calls that did not include an application ID. */
    public static final String              CONF_ACL_APPNAME_NULL                           = "Null";

    /**
     * Whether a delay should be applied for bad authentications; {@link #CONF_DELAY_TRIES} specifies further aspects of it.
     */
    public static final String              CONF_DELAY_BAD_AUTHENTICATION                   = "DelayBadAuthentication";
    /**
     * The number of bad authentication tries that do not lead to a delay.
     */
    public static final String              CONF_DELAY_TRIES                                = "UndelayedTries";
    /**
     * Whether the delay for wrong authentication tries is based on the current thread instead of the agent name.
     */
    public static final String              CONF_DELAY_THREAD_BASED                         = "ThreadBasedDelay";

    public static final String              CONF_PASSWORD_ESTIMATION_ENABLED                = "PasswordEstimationEnabled";

    // Runtime-only flag, not a declared property. Init sets it to TRUE when no agent table exists,
    // reads it when choosing which initialiser plugins to run, and clears it at the end of a
    // successful init. If init aborts with an exception before that point, the flag stays in the
    // configuration.
    public static final String              RT_CONF_INIT_TABLES                             = "InitTables";
    /* End Constants */

    private TxManager<SessionToken>         txManager;

    // Created once in the constructor and passed on to the model explorer and the policy
    // resolution, so both parse org policies with the same parser instance.
    protected final OrgPolicyParser         parser;

    // Stays null until init has finished the database updates, because it is built only after the
    // schema has been committed; getPolicyResolution returns null before that.
    protected DefaultPolicyResolution       policyResolution;

    // Created lazily by getModelExplorer. Always read it through that getter, because the field
    // stays null until the first call.
    protected DefaultModelExplorer          modelExplorer;
    // Created in init before the extensions are loaded and before the database work, because the
    // system entity checks later in init create entities and relations through it.
    protected DefaultModelChangeOperations  modelChangeOperations;
    // Created lazily by getClientAdministration on its first call.
    protected DefaultClientAdministration   clientAdministration;
    // Null until the last part of init. getSecurityManager checks it and falls back to the base
    // class security manager while it is still null.
    protected DefaultGlobalSecurityManager  securityManager;

    // Starts as an empty LinkedHashMap so it is never null. reInitOmExts replaces it with an
    // unmodifiable map that keeps the order in which the registry returned the configured plugins.
    // Start and shutdown walk the extensions in that order.
    protected Map<String, OrgModelExtension> omExtensions;

    /**
     * Keys are all registered org pos domains, values are the collections of UID attribute names of the OM extensions for each
     * registered domain.
     */
    protected Map<String, Collection<String>>   orgPosDomains;

    // Single-thread scheduled executor created at the end of init. shutdown stops it and waits for
    // it to terminate after the base class has shut down.
    private LoggingScheduledThreadPoolExecutor omeSyncService;

    /** Whether a violation of the known user limit is currently logged as active; {@code null} if not checked yet. */
    private volatile Boolean                    userViolationActive;

    // Each constant carries a standard Java MessageDigest algorithm name. Init passes ALG_SHA512
    // to both the model change operations and the global security manager.
    public enum HashAlg {
        ALG_SHA1("SHA-1"), ALG_SHA512("SHA-512");

        private final String algName;

        private HashAlg(String algName) {
            this.algName = algName;
        }

        public String getAlgName() {
            return algName;
        }

        /**
         * Linear scan over the constants comparing the given text to each algorithm name. The
         * match is exact and case-sensitive, so "SHA-512" finds ALG_SHA512 while "sha-512", an
         * unknown name or null all return null.
         */
        public static HashAlg fromName(String algName) {
            HashAlg ret = null;
            for (HashAlg alg : values()) {
                if (alg.getAlgName().equals(algName)) {
                    ret = alg;
                    break;
                }
            }
            return ret;
        }
    }

    // Only delegates to the base implementation; the same holds for createChildSession below.
    @Override
    public SessionToken createSession() {
        return super.createSession();
    }

    @Override
    public SessionToken createChildSession(SessionToken parentSession) {
        return super.createChildSession(parentSession);
    }

    // Adds no extra required services beyond the three fixed ones that the protected constructor
    // always appends.
    public DefaultOrgModelManager(Configuration configuration, Registry registry) throws ConfigurationException {
        this(configuration, registry, new String[0], new String[0]);
    }

    /**
     * Constructs a new required service list by concatenating the specified required service list and the following required services:
     * <ul>
     * <li>JDBCDataSource</li>
     * <li>GlobalTransactionManager</li>
     * <li>LicenceManager</li>
     * </ul>
     * 
     * @param configuration
     *            A non-null {@link Configuration} object that serves as configuration context for this service.
     * @param registry
     *            The {@link Registry} instance.
     * @param startupRequiredServices
     *            An array that represents a list of all service ids that have to be reached at startup time.
     * @param runtimeRequiredServices
     *            An array that represents a list of all service ids that will have to be contacted in the course of operation (but not
     *            necessarily at startup time).
     * @throws ConfigurationException
     *             In case that a configuration error is detected.
     */
    protected DefaultOrgModelManager(Configuration configuration, Registry registry, String[] startupRequiredServices,
            String[] runtimeRequiredServices) throws ConfigurationException {
        // The caller's startup services come first and the data source, the global transaction
        // manager and the licence manager are appended. For example {"X"} becomes {"X",
        // "JDBCDataSource", "GlobalTransactionManager", "LicenceManager"}. The runtime list is
        // passed through unchanged.
        super(configuration, registry, ArrayTools.join(new String[][] { startupRequiredServices, { "JDBCDataSource",
                "GlobalTransactionManager", "LicenceManager" } }), runtimeRequiredServices, OrgModelManager.class);

        // The parser gets a reference to this half-built manager. The policy resolution, which
        // also uses it, is only created during init.
        this.parser = new DefaultOrgPolicyParser(this);

        this.omExtensions = new LinkedHashMap<>();
        this.userViolationActive = null;
    }

    @Override
    public DefaultPolicyResolution getPolicyResolution() {
        return this.policyResolution;
    }

    // The first call builds the explorer with the shared parser and configuration; every later
    // call returns the same instance. Init and the 19-to-20 schema update rely on this getter, not
    // on the field, so the explorer exists when they need it.
    @Override
    public DefaultModelExplorer getModelExplorer() {
        if (this.modelExplorer == null) {
            this.modelExplorer = new DefaultModelExplorer(this, this.parser, this.configuration);
        }

        return this.modelExplorer;
    }

    @Override
    public DefaultModelChangeOperations getModelChangeOperations() {
        return this.modelChangeOperations;
    }

    // Built on first use with this manager as its only argument. Later calls return the cached
    // instance.
    @Override
    public ClientAdministration getClientAdministration() {
        if (this.clientAdministration == null) {
            this.clientAdministration = new DefaultClientAdministration(this);
        }

        return this.clientAdministration;
    }

    @Override
    public GlobalSecurityManager getGlobalSecurityManager() {
        return this.securityManager;
    }

    // Copies the current extension IDs into a new HashSet before wrapping it. Callers therefore
    // get a snapshot without the configured order, and later reloads of the extensions do not
    // change it. The session is marked active for the duration and finished in the finally block
    // even if copying fails.
    @Override
    public Collection<String> getOrgModelExtensions(SessionToken session) {
        sessionActive(session);
        try {
            return Collections.unmodifiableCollection(new HashSet<>(this.omExtensions.keySet()));
        } finally {
            sessionFinished(session);
        }
    }

    // Calls startSynchronisation on each loaded extension in configured order, each with a fresh
    // child session of the caller's session. Every call is wrapped in an
    // ExceptionConvertingCallable, whose replaceThrowable hook below decides what a failure is
    // turned into.
    @Override
    public void synchroniseModel(SessionToken session) {
        sessionActive(session);
        try {
            for (final OrgModelExtension ext : this.omExtensions.values()) {
                ThrowableCreatingCallable<Void, RuntimeException> tcc = new ThrowableCreatingCallable<Void, RuntimeException>() {

                    @Override
                    public Void call() {
                        ext.startSynchronisation(createChildSession(session));
                        return null;
                    }

                    @Override
                    public Pair<InternalServiceException, Level> replaceThrowable(String msg, Throwable thrown) {
                        // Any failure is replaced by an InternalServiceException carrying the
                        // message. The log level in the pair is left null.
                        return new Pair<InternalServiceException, Level>(new InternalServiceException(msg), null);
                    }
                };
                new ExceptionConvertingCallable<Void, RuntimeException>(tcc, this.logger).call();
            }
        } finally {
            sessionFinished(session);
        }
    }

    /**
     * @return The {@link TxManager} instance.
     */
    public TxManager<SessionToken> getTxManager() {
        // Returns null before init, because init obtains the manager from the global transaction
        // manager for the configured data source.
        return this.txManager;
    }

    /**
     * @return An unmodifiable map containing all available {@link OrgModelExtension} instances.
     */
    protected Map<String, OrgModelExtension> getOrgModelExtsMap() {
        // Returns the live field, not a copy. After reInitOmExts has run it is the unmodifiable
        // map built there.
        return this.omExtensions;
    }

    /**
     * Creates an {@link OrgModelSyncAccess} object for org model extensions.
     * 
     * @param omExtName
     *            The name of the org model extension for which to acquire the {@link OrgModelSyncAccess} interface.
     * @return The corresponding initialised {@link OrgModelSyncAccess}.
     * @throws AbortServiceException
     *             If initialising the sync access fails.
     */
    public OrgModelSyncAccess getOrgModelSyncAccess(String omExtName) throws AbortServiceException {
        // Builds a new sync access object on every call and initialises it before returning it, so
        // callers never receive an uninitialised one. An initialisation failure surfaces as the
        // declared AbortServiceException.
        DefaultOrgModelSyncAccess ret = new DefaultOrgModelSyncAccess(omExtName, this);
        ret.init();
        return ret;
    }

    protected Collection<String> getOrgPosDomUids(String domain) {
        // Needs reInitOmExts to have filled orgPosDomains. Returns null for a domain that no
        // loaded extension declared, otherwise an unmodifiable collection of UID attribute names.
        return this.orgPosDomains.get(domain);
    }

    /**
     * Computes the name of the UID column for a given org model extension. This is currently implemented as
     * <code>${ext + "_" + "syncUid"}</code>.
     * 
     * @param ext
     *            The name of the org model extension for which a column name is required.
     * @return The column name in the database tables for the given org model extension.
     * @deprecated Use the {@link OmeAttributes} class for this from now on.
     */
    @Deprecated(forRemoval = true, since = "13.0.0")
    public String getUidColNameFor(String ext) {
        // Only concatenates: for ext "Sync1" the result is "Sync1_syncUid".
        return new StringBuilder(ext).append('_').append("syncUid").toString();
    }

    /**
     * {@inheritDoc}
     * 
     * This implementation updates the database structure, creates the system entities and the {@link DefaultGlobalSecurityManager}.
     */
    @Override
    public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
        // The order of the steps below matters. The service authenticates first, then binds the
        // transaction manager to the data source, loads the extensions, updates the schema, and
        // only then creates entities and the security manager.
        super.init(localExportedUris, globalExportedUris);

        // perform local service authentication at LSM
        try {
            // Without a successful authentication the registry lookups below cannot be made with
            // the session, so wrong credentials abort the start and the message names this
            // service's URIs.
            authenticateService();
        } catch (AuthenticationException ae) {
            String msg = "Failed to authenticate at the local security manager due to wrong data. Check the configuration of the service '%s'";
            msg = String.format(msg, Arrays.toString(getURIs()));
            throw new AbortServiceException(msg, ae);
        }

        // The root session of init. Registry lookups and the final licence check use it, while the
        // database work uses the child session created below.
        SessionToken initSession = createSession();

        JDBCDataSource dataSource = this.registry.getServiceOfType(initSession, "JDBCDataSource", JDBCDataSource.class);

        GlobalTransactionManager gtm = this.registry.getServiceOfType(initSession, "GlobalTransactionManager",
                GlobalTransactionManager.class);
        // All database access of this service goes through this transaction manager, which is tied
        // to the one configured data source.
        this.txManager = gtm.getTxManager(dataSource);

        // Calls the base implementation directly; the override above also only delegates.
        SessionToken session = super.createChildSession(initSession);

        // Must exist before the system entity checks further down, which create entities and
        // relations through it.
        this.modelChangeOperations = new DefaultModelChangeOperations(HashAlg.ALG_SHA512, this, this.configuration);

        // Extensions have to be loaded before the schema updates run, because getOmExtNameMapping,
        // used by the 17-to-18 and 18-to-19 steps, reads the loaded extensions.
        reInitOmExts(this);

        ExtendedConnection con;
        try {
            // A failure here aborts the start before any table is touched.
            con = this.txManager.startTransaction(session, false);
        } catch (SQLException sqle) {
            String msg = "Could not retrieve (writable) JDBC connection for initialising the OMM database with the required entities and relations. Aborting.";
            throw new AbortServiceException(msg, sqle);
        }

        // Read once from the connection and later handed to the policy resolution.
        boolean intersectSupported = con.supportsIntersect();

        // required for setting up the DB
        try {
            // The schema counts as missing only if neither the current agent table name nor the
            // older table name "Agent" exists. Either one being present means the versioned update
            // path is taken instead of the create scripts.
            boolean initTables = !(con.tableExists(SQLTableNames.getTableNameFor(EntityType.AGENT)) || con.tableExists("Agent"));
            if (initTables) {
                // Recording the decision in the configuration lets the initialiser check further
                // down see it as well.
                this.configuration.setProperty(RT_CONF_INIT_TABLES, Boolean.TRUE);
            }

            // Each Update is registered with a pair of version numbers, forming consecutive steps
            // 1→13, 13→14 and so on up to 22→23, plus one entry starting at -1 chosen below.
            // performUpdates runs them on the connection of this transaction.
            TxDbUpdateManager<SessionToken> um = new TxDbUpdateManager<>(OrgModelManager.class, this.txManager, this);
            // The versions from 1 to 13 need no schema change, so this step is empty.
            um.registerUpdate(new DbUpdateManager.Update(1, 13) {

                @Override
                public void performUpdate(ExtendedConnection con) throws SQLException, IOException {
                    // nothing to do
                }
            });
            um.registerUpdate(new DbUpdateManager.Update(13, 14) {

                @Override
                public void performUpdate(ExtendedConnection con) throws SQLException {
                    // Only the two DBMS kinds tested here get the flag conversion; the other
                    // branch handles one further DBMS kind, and every other kind needs nothing.
                    if (DatabaseName.DERBY == con.getDatabaseName() || DatabaseName.DB2 == con.getDatabaseName()) {
                        // convert the flag columns of the meta tables to the boolean type of the DBMS
                        String[] tables = { "OM_AgentMeta", "OM_AgentMeta", "OM_OrgPositionMeta", "OM_OrgPositionMeta",
                                "OM_OrgUnitMeta", "OM_OrgUnitMeta", "OM_OrgGroupMeta", "OM_OrgGroupMeta", "OM_ProjectGroupMeta",
                                "OM_ProjectGroupMeta", "OM_AbilityMeta", "OM_AbilityMeta", "OM_RoleMeta", "OM_RoleMeta",
                                "OM_SubstitutionRuleMeta", "OM_SubstitutionRuleMeta" };
                        // The arrays are read in parallel: index i pairs tables[i] with cols[i].
                        // Each meta table therefore appears twice, once for "imported" and once
                        // for "readOnly".
                        String[] cols = { "imported", "readOnly", "imported", "readOnly", "imported", "readOnly", "imported", "readOnly",
                                "imported", "readOnly", "imported", "readOnly", "imported", "readOnly", "imported", "readOnly" };

                        String type = con.getCorrespondingDBType(Types.BOOLEAN);
                        // The copy maps 0 to false and every other number to true. A NULL matches
                        // neither WHERE clause, so NULL flags stay NULL in the new column.
                        String updFalse = "UPDATE %1$s SET new_%2$s = false WHERE %2$s = 0";
                        String updTrue = "UPDATE %1$s SET new_%2$s = true WHERE %2$s <> 0";
                        Statement stmt = null;
                        try {
                            stmt = con.createStatement();
                            for (int i = 0; tables.length > i; i++) {
                                // Columns that already have the boolean type are skipped, so
                                // running this step again changes nothing.
                                if (Types.BOOLEAN != con.getColumnType(cols[i], tables[i])) {
                                    // The order is add, copy, drop, rename. The old column is
                                    // dropped only after both UPDATEs have copied its values, and
                                    // the new column takes the old name last, so callers keep
                                    // using the same name.
                                    con.addColumn(tables[i], new StringBuilder().append("new_").append(cols[i]).toString(), type);
                                    stmt.executeUpdate(String.format(updFalse, tables[i], cols[i]));
                                    stmt.executeUpdate(String.format(updTrue, tables[i], cols[i]));
                                    con.dropColumn(tables[i], cols[i]);
                                    con.renameColumn(tables[i], new StringBuilder().append("new_").append(cols[i]).toString(), cols[i]);
                                }
                            }
                            // The normal close is on the success path. The closeQuietly in the
                            // finally block also releases the statement when one of the updates
                            // throws.
                            stmt = txManager.close(stmt);
                        } finally {
                            txManager.closeQuietly(stmt);
                        }
                    } else if (DatabaseName.SQL_SERVER == con.getDatabaseName()) {
                        // For this DBMS kind only the type of the lastContact column is changed to
                        // the DBMS timestamp type.
                        String table = SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE;
                        String type = con.getCorrespondingDBType(Types.TIMESTAMP);
                        con.updateColumnType(table, "lastContact", type);
                    }
                }
            });
            um.registerUpdate(new DbUpdateManager.Update(14, 15) {

                @Override
                public void performUpdate(ExtendedConnection con) throws SQLException {
                    // Adds the numeric contactTime column only when it is missing. The 15-to-16
                    // step fills it.
                    if (!con.columnExists("contactTime", SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE)) {
                        String type = con.getCorrespondingDBType(Types.BIGINT);
                        con.addColumn(SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE, "contactTime", type);
                    }
                }
            });
            um.registerUpdate(new DbUpdateManager.Update(15, 16) {

                @Override
                public void performUpdate(ExtendedConnection con) throws SQLException {
                    // Runs only while lastContact still exists, so a repeated run after the column
                    // was dropped does nothing.
                    if (con.columnExists("lastContact", SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE)) {
                        PreparedStatement stmt = null;
                        try {
                            // The updatable cursor lets each row be changed in place while it is
                            // read.
                            stmt = con.prepareStatement("SELECT * FROM " + SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE,
                                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                            ResultSet rs = stmt.executeQuery();
                            try {
                                while (rs.next()) {
                                    // Rows with a NULL timestamp are left untouched, so their
                                    // contactTime stays NULL. Other rows store the timestamp as
                                    // milliseconds since the epoch via getTime().
                                    Date date = rs.getTimestamp("lastContact");
                                    if (null != date) {
                                        rs.updateLong("contactTime", date.getTime());
                                        rs.updateRow();
                                    }
                                }
                                rs = txManager.close(rs);
                            } finally {
                                txManager.closeQuietly(rs);
                            }
                            stmt = txManager.close(stmt);
                        } finally {
                            txManager.closeQuietly(stmt);
                        }
                        // The old column is dropped only after every row has been copied. If
                        // copying throws, the drop is not reached.
                        con.dropColumn(SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE, "lastContact");
                    }
                }
            });
            um.registerUpdate(new DbUpdateManager.Update(16, 17) {

                @Override
                public void performUpdate(ExtendedConnection con) throws SQLException {
                    String agentTable = SQLTableNames.getTableNameFor(EntityType.AGENT);
                    String oldHashAlgColumn = "hashalg";
                    // Renaming only when the old name exists lets a second run, or a schema that
                    // already has the new name, pass without error.
                    if (con.columnExists(oldHashAlgColumn, agentTable)) {
                        con.renameColumn(agentTable, oldHashAlgColumn, "internal_hashalg");
                    }
                }
            });
            um.registerUpdate(new DbUpdateManager.Update(17, 18) {

                @Override
                public void performUpdate(ExtendedConnection eCon)
                        throws SQLException, ConfigurationException, UpdateException {
                    // Sequences used by the old built-in synchronisations. Their next values seed
                    // the common sync run sequence below, so new run IDs do not fall behind IDs
                    // already used.
                    String[] seqSyncNames = { "currentFileroSyncUpdateID", "currentLDAPSyncUpdateID" };

                    String falseString = eCon.formatValue(Boolean.FALSE, Types.BOOLEAN);
                    Statement stmt = null;
                    DatabaseMetaData dmd = eCon.getMetaData();
                    // Maps each of the three old extension names to the ID of the configured
                    // extension of the same class. Names whose class is absent or unconfigured are
                    // left out, and two configured extensions of one class throw a
                    // ConfigurationException, which aborts init.
                    Map<String, String> omExtNamesOld2New = getOmExtNameMapping();
                    Collection<String> mappedAttrs = new HashSet<>();
                    Collection<String> knownOmExts = new HashSet<>();

                    try {
                        stmt = eCon.createStatement();
                        // Every step below is repeated for each entity type with its own meta,
                        // mapping and entity tables.
                        for (EntityType entType : EntityType.values()) {
                            final String metaTableName = SQLTableNames.getMetaTableNameFor(entType);
                            final String mappingTableName = SQLTableNames.getMappingTableNameFor(entType);
                            final String entTableName = SQLTableNames.getTableNameFor(entType);
                            final String seqName = SQLTableNames.getSeqNameMetaFor(entType);
                            String sql = "SELECT %1$s, %2$s FROM %3$s WHERE %2$s IS NOT NULL";

                            // list all attributes that are mapped to some OM extension/are managed by some OM extension
                            sql = String.format(sql, "attrName", "omExtension", metaTableName);
                            // The two sets are reused across entity types, so they are cleared
                            // here to keep one type's attributes out of the next.
                            mappedAttrs.clear();
                            knownOmExts.clear();

                            ResultSet rs = null;
                            try {
                                // Collects every attribute name whose meta row names an extension.
                                // Each one later gets a source column.
                                rs = stmt.executeQuery(sql);
                                while (rs.next()) {
                                    mappedAttrs.add(rs.getString("attrName"));
                                }

                                txManager.close(rs);
                            } finally {
                                txManager.closeQuietly(rs);
                            }

                            // A meta table sequence is created only when missing, with the
                            // arguments 20 and 1.
                            if (!eCon.sequenceExists(seqName)) {
                                eCon.createSequence(seqName, 20L, 1L);
                            }

                            // Adds the new id_ key column without values. The 18-to-19 step fills
                            // it and the 19-to-20 step makes it NOT NULL and the primary key.
                            if (!eCon.columnExists("id_", metaTableName)) {
                                eCon.addColumn(metaTableName, "id_", eCon.getCorrespondingDBType(Types.BIGINT));
                            }

                            // The value taken is the largest of 20 and whatever nextID returns for
                            // each old sequence that exists. If they return 57 and 12, nextRun is
                            // 57. This runs again for each entity type, so nextID is called once
                            // more per type.
                            long nextRun = 20L;
                            for (String seqSyncName : seqSyncNames) {
                                if (eCon.sequenceExists(seqSyncName)) {
                                    nextRun = Math.max(nextRun, eCon.nextID(seqSyncName));
                                }
                            }

                            // If the common sequence exists but its next value is smaller than
                            // nextRun, it is dropped. The check below then recreates it starting
                            // at nextRun, so it never starts behind the old sequences.
                            if (eCon.sequenceExists("OM_SyncRunID")
                                    && nextRun > eCon.nextID("OM_SyncRunID")) {
                                // recreate sequence if too far behind
                                eCon.dropSequence("OM_SyncRunID");
                            }
                            if (!eCon.sequenceExists("OM_SyncRunID")) { // if we deleted it above, it will also be created now
                                eCon.createSequence("OM_SyncRunID", nextRun, 1L);
                            }

                            // The mapping table is created only when missing. Its primary key on
                            // (id_, omExtension) allows one mapping per extension for each
                            // attribute, and the unique constraint on (id_, priority) stops two
                            // mappings of one attribute from sharing a priority.
                            if (!eCon.tableExists(mappingTableName)) {
                                Table mappingTable = new Table(mappingTableName);
                                mappingTable.addColumn("id_").setType(Types.BIGINT).setNotNull(true);
                                mappingTable.addColumn("omExtension").setType(Types.VARCHAR)
                                        .setSize(254).setNotNull(true);
                                mappingTable.addColumn("mappedTo").setType(Types.VARCHAR)
                                        .setSize(254).setNotNull(true);
                                mappingTable.addColumn("priority").setType(Types.INTEGER).setNotNull(true);
                                mappingTable.addColumn("writeBack").setType(Types.BOOLEAN)
                                        .setDefaultValue(falseString);
                                mappingTable.setPrimaryKey(mappingTable.getName() + "_PK", "id_", "omExtension");
                                mappingTable.addUniqueConstraint(mappingTable.getName() + "_UNI",
                                        ArrayTools.toArray(new String[] { "id_", "priority" }));

                                stmt.executeUpdate(StatementBuilder.createTable(eCon, dmd, mappingTable));
                            }

                            // The placeholders are swapped on purpose: %1$s is the table and %2$s
                            // the column, as used in the loop below.
                            sql = "SELECT %2$s FROM %1$s WHERE %2$s IS NOT NULL";

                            // rename column names for UID and Sync-Run-ID; in case of UID, if no such attribute existed, new column
                            // shall still be created
                            for (Map.Entry<String, String> old2New : omExtNamesOld2New.entrySet()) {
                                // Set to true only when the old UID column has at least one
                                // non-null value.
                                boolean syncEntitiesExist = false;
                                String oldUidCol = new StringBuilder(old2New.getKey()).append('_').append("uid").toString();
                                String newUidCol = OmeAttributes.getUidAttr(old2New.getValue());

                                // An old UID column with data is renamed and its index renamed to
                                // match. An old UID column without any value is simply dropped.
                                if (eCon.columnExists(oldUidCol, entTableName)) {
                                    rs = stmt.executeQuery(String.format(sql, entTableName, oldUidCol));
                                    try {
                                        syncEntitiesExist = rs.next();

                                        txManager.close(rs);
                                    } finally {
                                        txManager.closeQuietly(rs);
                                    }

                                    if (syncEntitiesExist) {
                                        eCon.renameColumn(entTableName, oldUidCol, newUidCol);

                                        // The index name has the form "OM_" + entity short name +
                                        // extension ID + "Uid_IDX". For a short name "Ag" and
                                        // extension "Sync1" that gives "OM_AgSync1Uid_IDX".
                                        final String indName = String.format("OM_%1$s%2$s%3$s_IDX", entType.getShortName(),
                                                old2New.getValue(), "Uid");
                                        renameIndex(eCon, dmd, stmt, entTableName, newUidCol, indName);
                                    } else {
                                        eCon.dropColumn(entTableName, oldUidCol);
                                    }
                                }

                                // True if the column was just renamed or already carried the new
                                // name. Only such extensions keep their sync run column and get an
                                // enabled column.
                                boolean newUidColExists = syncEntitiesExist || eCon.columnExists(newUidCol, entTableName);

                                if (newUidColExists) {
                                    knownOmExts.add(old2New.getValue());
                                }

                                final String indName = String.format("OM_%1$s%2$s%3$s_IDX", entType.getShortName(), old2New.getValue(),
                                        "Run");
                                // The run index uses the same naming pattern as the UID index,
                                // ending in "Run_IDX" instead of "Uid_IDX".
                                adaptEntTableSyncCols(eCon, dmd, stmt, entTableName, old2New.getKey(), old2New.getValue(), oldUidCol,
                                        newUidColExists, indName);
                            }

                            // drop uid attribute and corresponding SyncUpdateID of org model extensions that are not in use anymore
                            for (String oldExtName : oldExtNames) {
                                // Old extension names with no configured counterpart lose their
                                // UID column and every spelling of their sync update column.
                                if (!omExtNamesOld2New.containsKey(oldExtName)) {
                                    String oldUidCol = new StringBuilder(oldExtName).append('_').append("uid").toString();

                                    if (eCon.columnExists(oldUidCol, entTableName)) {
                                        eCon.dropColumn(entTableName, oldUidCol);
                                    }

                                    dropSyncRunIdCols(eCon, entTableName, oldExtName);
                                }
                            }

                            // add new "enabled" column
                            String sqlType = eCon.getCorrespondingDBType(Types.BIGINT);
                            // One enabled column of the database BIGINT type is added per
                            // extension kept above, unless it is already there.
                            for (String omExt : knownOmExts) {
                                String newColName = OmeAttributes.getEnabledAttr(omExt);
                                if (!eCon.columnExists(newColName, entTableName)) {
                                    eCon.addColumn(entTableName, newColName, sqlType);
                                }
                            }

                            // add new source columns for all mapped attributes
                            sqlType = con.getCorrespondingDBType(Types.VARCHAR, 254);
                            // Each attribute mapped to an extension gets a VARCHAR(254) source
                            // column, named by OmeAttributes.getSourceOmeAttr, unless it already
                            // exists.
                            for (String attrName : mappedAttrs) {
                                String newColName = OmeAttributes.getSourceOmeAttr(attrName);
                                if (!eCon.columnExists(newColName, entTableName)) {
                                    eCon.addColumn(entTableName, newColName, sqlType);
                                }
                            }
                        }
                        stmt = txManager.close(stmt);
                    } finally {
                        txManager.closeQuietly(stmt);
                    }
                }

                // When the new UID column exists, the sync update column is renamed to the new
                // sync run name, trying the exact, upper-case and lower-case spellings of the old
                // extension name in that order. When it does not exist, the UID and sync run
                // columns are dropped instead.
                private void adaptEntTableSyncCols(final ExtendedConnection con, final DatabaseMetaData dmd, final Statement stmt,
                        final String entTableName, final String oldExtName, final String newExtName, final String oldUidCol,
                        final boolean newUidColExists, final String indName) throws SQLException {
                    // The target name comes from OmeAttributes, so it matches the names the rest
                    // of the model uses for the new extension ID.
                    final String newSyncRunCol = OmeAttributes.getSyncRunAttr(newExtName);
                    boolean dropOldSyncRunCol;

                    // if new UID column exists, rename to the new sync run col, and drop old sync run col
                    if (newUidColExists) {
                        // column mapping between new and old Sync-Run-ID
                        String oldSyncRunCol = new StringBuilder(oldExtName).append('_')
                                .append("SyncUpdateID").toString();

                        // skip if correct new sync run col exists
                        dropOldSyncRunCol = con.columnExists(newSyncRunCol, entTableName);
                        // If the new sync run column already exists, no rename is tried and the
                        // flag is already true, so the old columns are only dropped.
                        if (!dropOldSyncRunCol) {
                            if (con.columnExists(oldSyncRunCol, entTableName)) {
                                // renaming col
                                con.renameColumn(entTableName, oldSyncRunCol, newSyncRunCol);
                                // renaming index
                                renameIndex(con, dmd, stmt, entTableName, newSyncRunCol, indName);
                                // After a rename the old name is gone, so the drop below only
                                // removes another spelling that may also be present.
                                dropOldSyncRunCol = true;
                            } else {
                                // try the upper case variant
                                oldSyncRunCol = new StringBuilder(oldExtName.toUpperCase(Locale.ENGLISH)).append('_')
                                        .append("SyncUpdateID").toString();
                                if (con.columnExists(oldSyncRunCol, entTableName)) {
                                    // renaming col
                                    con.renameColumn(entTableName, oldSyncRunCol, newSyncRunCol);
                                    // renaming index
                                    renameIndex(con, dmd, stmt, entTableName, newSyncRunCol, indName);
                                    dropOldSyncRunCol = true;
                                } else {
                                    // try the lower case variant
                                    oldSyncRunCol = new StringBuilder(oldExtName.toLowerCase(Locale.ENGLISH)).append('_')
                                            .append("SyncUpdateID").toString();
                                    if (con.columnExists(oldSyncRunCol, entTableName)) {
                                        // renaming col
                                        con.renameColumn(entTableName, oldSyncRunCol, newSyncRunCol);
                                        // renaming index
                                        renameIndex(con, dmd, stmt, entTableName, newSyncRunCol, indName);
                                        dropOldSyncRunCol = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // if UID doesn't exist, just delete sync run col and uid
                        dropOldSyncRunCol = true;

                        // With no UID column left, the sync data has nothing to belong to, so both
                        // the old UID column and any new sync run column are removed.
                        if (con.columnExists(oldUidCol, entTableName)) {
                            con.dropColumn(entTableName, oldUidCol);
                        }
                        if (con.columnExists(newSyncRunCol, entTableName)) {
                            con.dropColumn(entTableName, newSyncRunCol);
                        }
                    }
                    // Stays false only when a UID column exists and none of the three spellings
                    // was found. In that case there is nothing to drop.
                    if (dropOldSyncRunCol) {
                        dropSyncRunIdCols(con, entTableName, oldExtName);
                    }
                }

                // Looks up the first index on the table that matches the single column. The column
                // name is first adjusted to the identifier case the metadata reports. An index
                // with another name is dropped and recreated under indName, a missing index is
                // created, and an index that already has the right name is kept.
                private void renameIndex(ExtendedConnection con, DatabaseMetaData dmd, Statement stmt, String table, String col,
                        String indName) throws SQLException {
                    String[] colArr = { MetaDataTools.adjustIdentifierCase(dmd, col) };
                    Collection<Index> indexes = MetaDataTools.readIndexes(dmd, con.getCatalog(), con.getSchema(), table, getLogger());
                    Index colIndex = null;

                    // find index by col using dummy array
                    for (Index i : indexes) {
                        if (i.matchesColumnSet(colArr)) {
                            colIndex = i;
                            break;
                        }
                    }

                    // if found index has wrong name, or we didn't find any existing index
                    if ((colIndex == null) || !indName.equals(colIndex.getName())) {
                        if (colIndex != null) {
                            // wrong name -> drop and then re-create
                            stmt.executeUpdate(
                                    StatementBuilder.dropIndex(con.getDatabaseName(), dmd, false, colIndex));
                        }

                        colIndex = new Index(indName, table, new String[] { col });
                        stmt.executeUpdate(StatementBuilder.createIndex(dmd, false, colIndex));
                    }
                    // else it exists with correct name, so we don't need to do anything
                }

                // Tries the exact, upper-case and lower-case column spellings in that order and
                // drops only the first one found.
                private void dropSyncRunIdCols(ExtendedConnection con, String entTableName, String oldExtName) throws SQLException {
                    String oldSyncRunCol = new StringBuilder(oldExtName).append('_')
                            .append("SyncUpdateID").toString();
                    if (con.columnExists(oldSyncRunCol, entTableName)) {
                        con.dropColumn(entTableName, oldSyncRunCol);
                    } else {
                        // try the upper and lower case variants
                        oldSyncRunCol = new StringBuilder(oldExtName.toUpperCase(Locale.ENGLISH)).append('_')
                                .append("SyncUpdateID").toString();
                        if (con.columnExists(oldSyncRunCol, entTableName)) {
                            con.dropColumn(entTableName, oldSyncRunCol);
                        } else {
                            oldSyncRunCol = new StringBuilder(oldExtName.toLowerCase(Locale.ENGLISH)).append('_')
                                    .append("SyncUpdateID").toString();
                            if (con.columnExists(oldSyncRunCol, entTableName)) {
                                con.dropColumn(entTableName, oldSyncRunCol);
                            }
                        }
                    }
                }
            });
            um.registerUpdate(new DbUpdateManager.Update(18, 19) {

                @Override
                public void performUpdate(ExtendedConnection eCon)
                        throws SQLException, ConfigurationException, UpdateException {
                    // The false literal is formatted once in the DBMS's own syntax and reused in
                    // step 4 for the flag defaults.
                    String falseString = eCon.formatValue(Boolean.FALSE, Types.BOOLEAN);
                    Statement updtStmt = null;
                    Statement stmt = null;
                    Map<String, String> omExtNamesOld2New = getOmExtNameMapping();

                    try {
                        // The updatable statement serves the id_ fill, the batched source updates
                        // in step 3 and the UID rewrite in renameOrgPosUids. The plain statement
                        // serves everything else, so the open cursors do not get in each other's
                        // way.
                        updtStmt = eCon.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                        try {
                            stmt = eCon.createStatement();
                            for (EntityType entType : EntityType.values()) {
                                // 0. fill the unique identifier column of every meta data table
                                final String metaTableName = SQLTableNames.getMetaTableNameFor(entType);
                                final String mappingTableName = SQLTableNames.getMappingTableNameFor(entType);
                                final String entTableName = SQLTableNames.getTableNameFor(entType);
                                final String seqName = SQLTableNames.getSeqNameMetaFor(entType);
                                // Only rows whose id_ is still NULL are selected, so running the
                                // step again assigns no new IDs.
                                String sql = String.format("SELECT mt.* FROM %1$s mt WHERE %2$s IS NULL", metaTableName,
                                        "id_");

                                ResultSet rs = updtStmt.executeQuery(sql);
                                try {
                                    // idempotent, just fill all NULL entries by new id
                                    while (rs.next()) {
                                        // Each row gets its own next value from the meta table's
                                        // sequence created in the 17-to-18 step.
                                        rs.updateLong("id_", eCon.nextID(seqName));
                                        rs.updateRow();
                                    }
                                    rs = txManager.close(rs);
                                } finally {
                                    txManager.closeQuietly(rs);
                                }

                                // 1. update attribute-names of mapped org model extensions in meta tables to standard names
                                for (Map.Entry<String, String> old2New : omExtNamesOld2New.entrySet()) {
                                    // The third old name is excluded from the attribute renaming.
                                    // Its meta entries are neither renamed nor deleted in this
                                    // loop.
                                    if ("SkipAuthentication".equals(old2New.getKey())) {
                                        continue;
                                    }

                                    String oldUidCol = new StringBuilder(old2New.getKey()).append('_').append("uid").toString();
                                    String newUidCol = OmeAttributes.getUidAttr(old2New.getValue());

                                    // change the attribute names and enabled attribute if uid col exists (in ext sql table)
                                    if (eCon.columnExists(newUidCol, entTableName)) {
                                        // The values are embedded as quoted literals. They are
                                        // column names built by this code from extension IDs, not
                                        // user input.
                                        sql = "UPDATE %1$s SET %2$s = '%3$s' WHERE %2$s = '%4$s'";
                                        stmt.addBatch(String.format(sql, metaTableName, "attrName", newUidCol,
                                                oldUidCol));

                                        String newColName = OmeAttributes.getEnabledAttr(old2New.getValue());
                                        // Copies the value of the old shared "enabled" column into
                                        // the extension's own enabled column, for every row that
                                        // has a value in its UID column.
                                        if (con.columnExists(newColName, entTableName)) {
                                            sql = "UPDATE %1$s SET %2$s = %3$s WHERE %4$s IS NOT NULL";
                                            stmt.addBatch(String.format(sql, entTableName, newColName,
                                                    "enabled", newUidCol));
                                        }
                                    } else {
                                        // just delete the entries
                                        sql = "DELETE FROM %1$s WHERE %2$s = '%3$s'";
                                        stmt.addBatch(String.format(sql, metaTableName, "attrName", newUidCol));
                                        stmt.addBatch(String.format(sql, metaTableName, "attrName", oldUidCol));
                                    }
                                    // The batch has to run now, because
                                    // adaptMetaTableSyncRunColEntries queries the meta table and
                                    // must see these changes.
                                    stmt.executeBatch();

                                    // rename or just drop sync-run cols...
                                    adaptMetaTableSyncRunColEntries(eCon, stmt, entTableName, metaTableName, old2New.getKey(),
                                            old2New.getValue(), newUidCol, "UPDATE %1$s SET %2$s = '%3$s' WHERE %2$s = '%4$s'",
                                            "DELETE FROM %1$s WHERE %2$s = '%3$s'");

                                    // Rows that named the old built-in extension are switched to
                                    // the configured ID. When the configured ID equals the old
                                    // name, nothing needs changing.
                                    if (!old2New.getKey().equals(old2New.getValue())) {
                                        stmt.executeUpdate(String.format("UPDATE %1$s SET %2$s = '%3$s' WHERE %2$s = '%4$s'",
                                                metaTableName, "omExtension", old2New.getValue(), old2New.getKey()));
                                    }
                                }

                                // and again cleanup old attributes
                                for (String oldExtName : oldExtNames) {
                                    // Old names without a configured counterpart pass null for the
                                    // new names, so every sync run spelling of them is deleted
                                    // instead of renamed.
                                    if (!omExtNamesOld2New.containsKey(oldExtName)) {
                                        String oldUidCol = new StringBuilder(oldExtName).append('_').append("uid").toString();
                                        stmt.addBatch(String.format("DELETE FROM %1$s WHERE %2$s = '%3$s'", metaTableName,
                                                "attrName", oldUidCol));

                                        adaptMetaTableSyncRunColEntries(eCon, stmt, entTableName, metaTableName, oldExtName, null, null,
                                                null, "DELETE FROM %1$s WHERE %2$s = '%3$s'");
                                    }
                                }
                                stmt.executeBatch();

                                // 2. migrate mapped_to info (idempotent as well)
                                sql = "SELECT COUNT(%2$s) FROM %1$s";
                                sql = String.format(sql, mappingTableName, "id_");
                                rs = stmt.executeQuery(sql);

                                boolean insertRequired;
                                try {
                                    if (rs.next()) {
                                        insertRequired = (0L >= rs.getLong(1));
                                    } else {
                                        insertRequired = true;
                                    }

                                    rs = txManager.close(rs);
                                } finally {
                                    txManager.closeQuietly(rs);
                                }

                                if (insertRequired) {
                                    // Each mapped meta row becomes one mapping row with priority
                                    // 1. Because every copied attribute gets this same priority,
                                    // the (id_, priority) unique constraint allows at most one
                                    // copied mapping per attribute.
                                    sql = "INSERT INTO %1$s (%3$s, %4$s, %5$s, %6$s) SELECT %3$s, %4$s, %5$s, 1 FROM %2$s WHERE %4$s IS NOT NULL";
                                    sql = String.format(sql, mappingTableName, metaTableName, "id_",
                                            "omExtension", "mappedTo",
                                            "priority");
                                    stmt.executeUpdate(sql);
                                }

                                // 3. set the source OM extension of mapped attributes
                                sql = "SELECT %1$s, %2$s FROM %3$s WHERE %2$s IS NOT NULL";
                                sql = String.format(sql, "attrName", "omExtension",
                                        metaTableName);
                                try {
                                    rs = stmt.executeQuery(sql);

                                    sql = "UPDATE %1$s SET %2$s = '%3$s' WHERE %4$s IS NOT NULL";
                                    while (rs.next()) {
                                        String omExtName = rs.getString("omExtension");
                                        String newColName = OmeAttributes.getSourceOmeAttr(rs.getString("attrName"));
                                        String newUidCol = OmeAttributes.getUidAttr(omExtName);

                                        // The source column is set only for extensions whose UID
                                        // column exists in the entity table. It is filled only in
                                        // rows that carry a UID for that extension.
                                        if (eCon.columnExists(newUidCol, entTableName)) {
                                            updtStmt.addBatch(String.format(sql, entTableName, newColName, omExtName, newUidCol));
                                        }
                                    }

                                    updtStmt.executeBatch();

                                    txManager.close(rs);
                                } finally {
                                    txManager.closeQuietly(rs);
                                }

                                // 4. set readOnly attribute to false, i.e. writable (idempotent)
                                sql = "UPDATE %1$s SET %2$s = %3$s WHERE %2$s IS NULL";
                                stmt.executeUpdate(
                                        String.format(sql, metaTableName, "readOnly", falseString));
                                stmt.executeUpdate(String.format(sql, mappingTableName, "writeBack",
                                        falseString));
                            }
                            stmt = txManager.close(stmt);
                        } finally {
                            txManager.closeQuietly(stmt);
                        }

                        // rename Org Pos UIDs if possible
                        renameOrgPosUids(eCon, updtStmt, omExtNamesOld2New);

                        updtStmt = txManager.close(updtStmt);
                    } finally {
                        txManager.closeQuietly(updtStmt);
                    }
                }

                // Builds the three spellings of the old sync update attribute name. If the new
                // sync run column exists and the UID attribute has a meta row, the first spelling
                // that exists is renamed to the new sync run name and the rest are deleted.
                // Otherwise all three are deleted. An existing new entry also turns every spelling
                // into a delete.
                private void adaptMetaTableSyncRunColEntries(final ExtendedConnection con, final Statement stmt,
                        final String entTableName, final String metaTableName, final String oldExtName, final String newExtName,
                        final String newUidCol, final String renameNameSql, final String delAttrMeta) throws SQLException {
                    // The double format is intentional: "%%1$s" survives the first String.format
                    // as "%1$s". With table "M", the result is "SELECT attrName FROM M WHERE
                    // attrName = '%1$s'", which is later formatted with an attribute name.
                    String existsSql = "SELECT %2$s FROM %1$s WHERE %2$s = '%%1$s'";
                    existsSql = String.format(existsSql, metaTableName, "attrName");

                    String[] oldSyncRunCols = { oldExtName, oldExtName.toUpperCase(Locale.ENGLISH),
                            oldExtName.toLowerCase(Locale.ENGLISH) };
                    for (int i = 0; oldSyncRunCols.length > i; i++) {
                        oldSyncRunCols[i] = new StringBuilder(oldSyncRunCols[i])
                                .append('_').append("SyncUpdateID").toString();
                    }

                    String newSyncRunCol = null;
                    boolean syncColEntryRequired = false;
                    boolean newEntryExists = false;
                    if (newExtName != null) {
                        newSyncRunCol = OmeAttributes.getSyncRunAttr(newExtName);
                        syncColEntryRequired = con.columnExists(newSyncRunCol, entTableName);
                    }

                    // A rename makes sense only when the UID attribute is registered in the meta
                    // table. If it is not, syncColEntryRequired turns false and every spelling is
                    // deleted.
                    if (syncColEntryRequired) {
                        // check whether the entries for UID and sync run exist
                        ResultSet rs = null;
                        try {
                            rs = stmt.executeQuery(String.format(existsSql, newUidCol));
                            syncColEntryRequired = rs.next();
                            rs = txManager.close(rs);

                            if (syncColEntryRequired) {
                                // if UID attribute exists, check if new sync run attribute name exists
                                rs = stmt.executeQuery(String.format(existsSql, newSyncRunCol));
                                newEntryExists = rs.next();
                                rs = txManager.close(rs);
                            }
                        } finally {
                            txManager.closeQuietly(rs);
                        }
                    }

                    // execute either rename or delete on old col sync run names
                    for (String oldSyncRunCol : oldSyncRunCols) {
                        // executeUpdate returns the number of rows changed. Once one spelling has
                        // been renamed, newEntryExists becomes true and the remaining spellings
                        // are batched for deletion. With "Ext", "EXT" and "ext" where only "EXT"
                        // exists: the first rename changes 0 rows, the second renames
                        // "EXT_SyncUpdateID" and the third is deleted.
                        if (syncColEntryRequired && !newEntryExists) {
                            newEntryExists = (0 < stmt.executeUpdate(
                                    String.format(renameNameSql, metaTableName, "attrName", newSyncRunCol, oldSyncRunCol)));
                        } else {
                            stmt.addBatch(String.format(delAttrMeta, metaTableName, "attrName", oldSyncRunCol));
                        }
                    }
                    stmt.executeBatch();
                }

                // Rewrites generated org position names and UIDs into the newer "id=" form for the
                // two extensions that had generated positions. It only runs when the mapped
                // extension's UID column exists in the org position table.
                private void renameOrgPosUids(final ExtendedConnection con, final Statement stmt,
                        final Map<String, String> omExtNamesOld2New) throws SQLException {
                    final String opTableName = SQLTableNames.getTableNameFor(EntityType.ORG_POSITION);
                    ResultSet rs = null;
                    try {
                        // Filero: swap name and UID, UID "AutoGenFor:Agent(#ID)" -> "AutoGenFor:Agent(id=ID)"
                        if (omExtNamesOld2New.containsKey("Filero")) {
                            final String uidColName = OmeAttributes.getUidAttr(omExtNamesOld2New.get("Filero"));
                            if (con.columnExists(uidColName, opTableName)) {
                                final String sql = "SELECT %1$s, %2$s, %3$s FROM %4$s WHERE %2$s LIKE 'AutoGenFor:Agent(#%%)'";
                                String str = String.format(sql, "id", "name", uidColName,
                                        opTableName);
                                rs = stmt.executeQuery(str);
                                while (rs.next()) {
                                    String oldName = rs.getString("name");
                                    String oldUid = rs.getString(uidColName);
                                    // Keeps everything after the first underscore. If the UID has
                                    // no underscore, indexOf returns -1 and the whole UID becomes
                                    // the name.
                                    rs.updateString("name", oldUid.substring(oldUid.indexOf('_') + 1));
                                    // uid should be id=ID
                                    rs.updateString(uidColName, oldName.replace("#", "id="));
                                    rs.updateRow();
                                }
                                rs = txManager.close(rs);
                            }
                        }

                        // LDAP UID "AutoGenFor:Agent(#ID)" -> "AutoGenFor:Agent(id=ID)"
                        // UID "AutoGenFor:ORG_POSITION_AFFILIATION(OrgUnit(#ID_OU)+Agent(#ID_Agent))" -> "AutoGenFor:OrgUnit(id=ID_OU) AND
                        // Agent(id=ID_Agent)"
                        if (omExtNamesOld2New.containsKey("LDAP")) {
                            final String uidColName = OmeAttributes.getUidAttr(omExtNamesOld2New.get("LDAP"));
                            if (con.columnExists(uidColName, opTableName)) {
                                // The groups capture the two numeric IDs.
                                // "AutoGenFor:ORG_POSITION_AFFILIATION(OrgUnit(#5)+Agent(#7))" is
                                // rewritten as "AutoGenFor:OrgUnit(id=5) AND Agent(id=7)". A UID
                                // that starts the same way but does not match the whole pattern
                                // keeps its value.
                                final Pattern p = Pattern
                                        .compile("AutoGenFor:ORG_POSITION_AFFILIATION\\(OrgUnit\\(#(\\d+)\\)\\+Agent\\(#(\\d+)\\)\\)");

                                final String sql = "SELECT %1$s, %2$s FROM %3$s WHERE %2$s LIKE 'AutoGenFor:Agent(#%%)' OR %2$s LIKE 'AutoGenFor:ORG_POSITION_AFFILIATION%%'";
                                String str = String.format(sql, "id", uidColName, opTableName);
                                rs = stmt.executeQuery(str);
                                while (rs.next()) {
                                    String oldUid = rs.getString(uidColName);
                                    // wasNull is checked after the read, so NULL UIDs are not
                                    // rewritten.
                                    if (!rs.wasNull()) {
                                        if (oldUid.startsWith("AutoGenFor:Agent(#")) {
                                            // uid should be id=ID
                                            rs.updateString(uidColName, oldUid.replace("#", "id="));
                                        } else if (oldUid.startsWith("AutoGenFor:ORG_POSITION_AFFILIATION(OrgUnit(#")) {
                                            Matcher m = p.matcher(oldUid);
                                            if (m.matches()) {
                                                rs.updateString(uidColName, String.format("AutoGenFor:OrgUnit(id=%1$s) AND Agent(id=%2$s)",
                                                        m.group(1), m.group(2)));
                                            }
                                        }
                                    }
                                    // updateRow runs for every selected row, including rows whose
                                    // value was not changed.
                                    rs.updateRow();
                                }
                                rs = txManager.close(rs);
                            }
                        }
                    } finally {
                        txManager.closeQuietly(rs);
                    }
                }
            });
            // Tightens the structures the previous two steps created, then drops the old sync
            // sequences, whose values were carried into the common sync run sequence by the
            // 17-to-18 step.
            um.registerUpdate(new DbUpdateManager.Update(19, 20) {

                @Override
                public void performUpdate(ExtendedConnection eCon)
                        throws SQLException, ConfigurationException, UpdateException {
                    String[] seqNames = { "currentFileroSyncUpdateID", "currentLDAPSyncUpdateID" };

                    Statement stmt = null;
                    DatabaseMetaData dmd = eCon.getMetaData();
                    String catalog = eCon.getCatalog();
                    String schema = eCon.getSchema();

                    try {
                        stmt = eCon.createStatement();

                        for (EntityType entType : EntityType.values()) {
                            // fix DB IDs being nullable on some DBMS, etc
                            final String metaTableName = SQLTableNames.getMetaTableNameFor(entType);
                            final String mappingTableName = SQLTableNames.getMappingTableNameFor(entType);

                            // Safe only after the 18-to-19 step has given every meta row an id_,
                            // because NOT NULL cannot be set while NULLs remain.
                            eCon.updateColumnsNullable(metaTableName, false,
                                    "id_");

                            // fix defaults and nullability of the flag columns
                            eCon.updateColumnDefault(metaTableName, "readOnly", Boolean.FALSE);
                            eCon.updateColumnsNullable(metaTableName, false,
                                    "readOnly");

                            eCon.updateColumnDefault(mappingTableName, "writeBack", Boolean.FALSE);
                            eCon.updateColumnsNullable(mappingTableName, false,
                                    "writeBack");

                            // verify meta data table primary key and unique constraint
                            PrimaryKey pk = MetaDataTools.readPrimaryKey(dmd, catalog, schema, metaTableName, getLogger());
                            UniqueConstraint[] ucs = MetaDataTools.readUniqueConstraints(eCon.getDatabaseName(), dmd,
                                    catalog, schema, metaTableName, getLogger());
                            boolean ucExists = false;
                            for (UniqueConstraint u : ucs) {
                                String[] cols = u.getColumns();
                                if (null != cols && 1 == cols.length
                                        && "attrName".toLowerCase(Locale.ENGLISH)
                                                .equals(cols[0].toLowerCase(Locale.ENGLISH))) {
                                    ucExists = true;
                                    break;
                                }
                            }
                            // If the existing primary key does not contain id_, it is dropped and
                            // replaced by a primary key on id_ alone, named after the meta table.
                            if (!ArrayTools.contains(pk.getColumns(), "id_")) {
                                // drop and recreate PK in meta data table
                                stmt.executeUpdate(StatementBuilder.dropPrimaryKey(dmd, false, pk));
                                pk = new PrimaryKey(metaTableName + "_PK", pk.getTable(), "id_");
                                stmt.executeUpdate(StatementBuilder.addPrimaryKey(dmd, false, pk));
                            }
                            if (!ucExists) {
                                // add UC in meta data table
                                UniqueConstraint uc = new UniqueConstraint(metaTableName + "_UNI", metaTableName,
                                        ArrayTools.toArray(new String[] { "attrName" }));
                                stmt.executeUpdate(StatementBuilder.addUniqueConstraint(dmd, false, uc));
                            }
                            // verify mapping table has FK
                            ForeignKey[] fks = MetaDataTools.readForeignKeys(dmd, catalog, schema, mappingTableName, getLogger());
                            String fkName = metaTableName + "_FK";
                            boolean fkExists = Arrays.stream(fks).anyMatch(f -> fkName.equalsIgnoreCase(f.getName()));
                            if (!fkExists) {
                                ForeignKey fk = new ForeignKey(fkName, mappingTableName,
                                        ArrayTools.toArray(new String[] { "id_" }), pk.getTable(),
                                        ArrayTools.toArray(new String[] { "id_" }));
                                fk.setDeleteRule(DatabaseMetaData.importedKeyCascade);

                                // add foreign key constraints
                                for (String sql : StatementBuilder.addForeignKeys(con, false, fk)) {
                                    stmt.executeUpdate(sql);
                                }
                            }
                        }

                        // Only sequences that exist are dropped, so a repeated run does nothing
                        // here.
                        for (String seqName : seqNames) {
                            if (eCon.sequenceExists(seqName)) {
                                eCon.dropSequence(seqName);
                            }
                        }

                        stmt = txManager.close(stmt);
                    } finally {
                        txManager.closeQuietly(stmt);
                    }
                    // explorer probably contains attribute meta data cached - make sure
                    for (EntityType entType : EntityType.values()) {
                        getModelExplorer().invalidateCachedEntityAttributes(entType);
                    }
                }
            });

            // For the two DBMS kinds checked, all meta "readOnly" and mapping "writeBack" columns
            // of every entity type are converted in one call to the DBMS boolean type.
            um.registerUpdate(new DbUpdateManager.Update(20, 21) {

                @Override
                public void performUpdate(ExtendedConnection con)
                        throws SQLException, ConfigurationException, UpdateException {
                    if ((DatabaseName.SQL_SERVER == con.getDatabaseName()) || (DatabaseName.AZURE == con.getDatabaseName())) {
                        Collection<String> colRo = Collections.singleton("readOnly");
                        Collection<String> colWb = Collections.singleton("writeBack");

                        // meta data tables
                        Map<String, Collection<String>> colMap = new LinkedHashMap<>(16);
                        colMap.put(SQLTableNames.getMetaTableNameFor(EntityType.AGENT), colRo);
                        colMap.put(SQLTableNames.getMappingTableNameFor(EntityType.AGENT), colWb);
                        colMap.put(SQLTableNames.getMetaTableNameFor(EntityType.ORG_POSITION), colRo);
                        colMap.put(SQLTableNames.getMappingTableNameFor(EntityType.ORG_POSITION), colWb);
                        colMap.put(SQLTableNames.getMetaTableNameFor(EntityType.ORG_UNIT), colRo);
                        colMap.put(SQLTableNames.getMappingTableNameFor(EntityType.ORG_UNIT), colWb);
                        colMap.put(SQLTableNames.getMetaTableNameFor(EntityType.ORG_GROUP), colRo);
                        colMap.put(SQLTableNames.getMappingTableNameFor(EntityType.ORG_GROUP), colWb);
                        colMap.put(SQLTableNames.getMetaTableNameFor(EntityType.PROJECT_GROUP), colRo);
                        colMap.put(SQLTableNames.getMappingTableNameFor(EntityType.PROJECT_GROUP), colWb);
                        colMap.put(SQLTableNames.getMetaTableNameFor(EntityType.ABILITY), colRo);
                        colMap.put(SQLTableNames.getMappingTableNameFor(EntityType.ABILITY), colWb);
                        colMap.put(SQLTableNames.getMetaTableNameFor(EntityType.ROLE), colRo);
                        colMap.put(SQLTableNames.getMappingTableNameFor(EntityType.ROLE), colWb);
                        colMap.put(SQLTableNames.getMetaTableNameFor(EntityType.SUBSTITUTION_RULE), colRo);
                        colMap.put(SQLTableNames.getMappingTableNameFor(EntityType.SUBSTITUTION_RULE), colWb);

                        String dbType = con.getCorrespondingDBType(java.sql.Types.BOOLEAN);
                        con.updateColumnsType(colMap, dbType);
                    }
                }
            });
            um.registerUpdate(new DbUpdateManager.Update(21, 22) {
                @Override
                public void performUpdate(ExtendedConnection eCon) throws SQLException, ConfigurationException {
                    // Try-with-resources closes the statement and the result set even if a query
                    // throws.
                    try (Statement stmt = eCon.createStatement()) {
                        EntityType entType = EntityType.ORG_UNIT;
                        // oldExtNames[0] is the first old extension name, so the order of that
                        // array matters here.
                        String ext = oldExtNames[0];

                        String mappingTable = SQLTableNames.getMappingTableNameFor(entType);
                        String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s = '%s'", mappingTable,
                                "omExtension", ext);

                        boolean hasLdapMappings;
                        try (ResultSet rs = stmt.executeQuery(sql)) {
                            // COUNT(*) always returns exactly one row, so next() is not checked.
                            rs.next();
                            hasLdapMappings = rs.getLong(1) > 0;
                        }

                        // Only when org unit mappings still name that extension does the org unit
                        // table get the enabled column. Its SQL type is derived from the attribute
                        // meta data.
                        if (hasLdapMappings) {
                            String entityTable = SQLTableNames.getTableNameFor(entType);
                            AttributeMetaData.MetaDataElement mde = AttributeMetaData.getMetaDataEnabledAttr(entType, ext);

                            if (!con.columnExists(mde.getName(), entityTable)) {
                                con.addColumn(entityTable, mde.getName(), OmmDefImplTools.dataTypeToSqlType(mde, con));
                            }
                        }
                    }
                }
            });
            um.registerUpdate(new DbUpdateManager.Update(22, 23) {
                @Override
                public void performUpdate(ExtendedConnection con) throws SQLException {
                    // Widens the agent email column to VARCHAR(150) and sets the meta table's
                    // sizeHint to the same 150, so both stay consistent. Nothing happens if the
                    // column is missing.
                    String tableName = SQLTableNames.getTableNameFor(EntityType.AGENT);
                    String colName = "email";

                    if (con.columnExists(colName, tableName)) {
                        con.updateColumnType(tableName, colName, con.getCorrespondingDBType(Types.VARCHAR, 150));

                        try (Statement stmt = con.createStatement()) {
                            String sql = "UPDATE %s SET sizeHint = 150 WHERE attrName = '%s'";
                            stmt.executeUpdate(String.format(sql, SQLTableNames.getMetaTableNameFor(EntityType.AGENT), colName));
                        }
                    }
                }
            });

            // A fresh database gets a single step from -1 directly to the latest registered
            // version, 23 with the steps above, which runs the two create scripts. Math.max keeps
            // the target at 1 or above if no version were registered.
            if (initTables) {
                int latestVersion = Math.max(um.getLatestVersion(), 1);
                um.registerUpdate(new DbUpdateManager.Update(-1, latestVersion) {

                    @Override
                    public void performUpdate(ExtendedConnection con) throws SQLException, IOException {

                        // Logged as a warning so that creating the whole schema shows up in normal
                        // logs.
                        getLogger().warning("Creating and initialising database structure for OrgModelManager.");

                        SQLTools.runSQLScript(con, DefaultOrgModelManager.class.getResourceAsStream("sqlscripts/omm-create.sql"));
                        SQLTools.runSQLScript(con,
                                DefaultOrgModelManager.class.getResourceAsStream("sqlscripts/omm-defaultattributes.sql"));
                    }
                });
            } else {
                // An existing schema only gets an empty step from -1 to 13, so the create scripts
                // are never run over existing tables.
                um.registerUpdate(new DbUpdateManager.Update(-1, 13) {

                    @Override
                    public void performUpdate(ExtendedConnection con) throws SQLException, IOException {
                        // nothing to do
                    }
                });
            }

            // All update steps share this connection and transaction. The commit makes the schema
            // changes durable before entities are read or created.
            um.performUpdates(session, con);
            this.txManager.commitTransaction(session);

            // provide new policy resolution object
            this.policyResolution = new DefaultPolicyResolution(this, this.parser, intersectSupported, this.configuration);

            // verify that all known OmExtensions are either used or configured
            ModelExplorer exp = getModelExplorer();
            // Starts with every loaded extension as unused and strikes out each one that an entity
            // type's attribute meta data refers to. Any referred extension that is not loaded is
            // collected as unknown.
            Collection<String> unusedOmes = new HashSet<>(this.omExtensions.keySet());
            Collection<String> unknownOmes = new HashSet<>();
            for (EntityType entType : EntityType.values()) {
                AttributeMetaData amd = exp.getAttributeMetaData(session, entType);
                for (String usedOme : amd.getKnownOmExts()) {
                    unusedOmes.remove(usedOme);
                    if (!this.omExtensions.containsKey(usedOme)) {
                        unknownOmes.add(usedOme);
                    }
                }
            }

            // log any inconsistencies found
            if (!unusedOmes.isEmpty() && this.logger.isLoggable(Level.INFO)) {
                StringBuilder sb = new StringBuilder(
                        "The following org model extensions are declared but are not yet used in the org model. You should provide an attribute mapping for them:\n");
                for (String unusedOme : unusedOmes) {
                    sb.append(unusedOme).append(", ");
                }
                // Removes the trailing ", " left by the loop. The set is known to be non-empty
                // here, so at least one entry and its separator are present.
                sb.delete(sb.length() - 2, sb.length());
                this.logger.info(sb.toString());
            }
            if (!unknownOmes.isEmpty() && this.logger.isLoggable(Level.WARNING)) {
                StringBuilder sb = new StringBuilder(
                        "The org model contains an attribute mapping for the following org model extensions but they are not configured as OMM plugins. You should either remove the attribute mappings or configure them and restart the server:\n");
                for (String unknownOme : unknownOmes) {
                    sb.append(unknownOme).append(", ");
                }
                sb.delete(sb.length() - 2, sb.length());
                this.logger.warning(sb.toString());
            }

            // make sure basic entities/relations exist
            boolean systemAgentCreated = verifySystemAgent(session, -2L, "system", "password", "system", "system");
            boolean systemOrgPosCreated = verifySystemOrgPosition(session, -2L, "system");
            boolean systemRoleCreated = verifySystemRole(session, -2L, "System");
            if (systemAgentCreated || systemOrgPosCreated) {
                // set system agent to system org position
                getModelChangeOperations().addRelation(session, RelationType.ORG_POSITION_OCCUPATION, -2L, -2L);
            }
            if (systemOrgPosCreated || systemRoleCreated) {
                // set system org position to system role
                getModelChangeOperations().addRelation(session, RelationType.ORG_POSITION_DESCRIPTION, -2L, -2L);
            }

            // The supervisor agent and positions use fixed negative IDs, which keeps them apart
            // from the positive IDs the licence check counts.
            boolean supervisorAgentCreated = verifySystemAgent(session, -1L, "supervisor", "password", "supervisor",
                    "supervisor");
            boolean supervisorOrgPosCreated = verifySystemOrgPosition(session, -1L, "supervisor");
            boolean globalWorkOrgPosCreated = verifySystemOrgPosition(session, -3L, "Global Worklist");
            boolean globalFallOrgPosCreated = verifySystemOrgPosition(session, -4L, "Global Fallback Worklist");
            boolean supervisorRoleCreated = verifySystemRole(session, -1L, "Supervisor");
            verifySystemRole(session, -3L, "Automatic Client");
            verifySystemRole(session, -4L, "Event Manager");

            if (supervisorAgentCreated || supervisorOrgPosCreated) {
                // set supervisor to supervisor
                getModelChangeOperations().addRelation(session, RelationType.ORG_POSITION_OCCUPATION, -1L, -1L);
            }
            // Both global worklist positions are occupied by the supervisor agent. The link is
            // added when the agent or the position has just been created.
            if (supervisorAgentCreated || globalWorkOrgPosCreated) {
                // set global worklist to supervisor
                getModelChangeOperations().addRelation(session, RelationType.ORG_POSITION_OCCUPATION, -3L, -1L);
            }
            if (supervisorAgentCreated || globalFallOrgPosCreated) {
                // set global fallback worklist to supervisor
                getModelChangeOperations().addRelation(session, RelationType.ORG_POSITION_OCCUPATION, -4L, -1L);
            }
            if (supervisorOrgPosCreated || supervisorRoleCreated) {
                // set supervisor to supervisor
                getModelChangeOperations().addRelation(session, RelationType.ORG_POSITION_DESCRIPTION, -1L, -1L);
            }
            // Ends the transaction begun before the schema updates, so the system entities are
            // kept before the initialiser plugins run.
            txManager.finishTransaction(session);

            Map<String, OrgModelInitialiser> initialiserPlugins = this.registry.getConfiguredPlugins(session, this,
                    "OrgModelInitialiser", OrgModelInitialiser.class);
            String msg = "Calling OrgModelInitialiser with id '%s'";
            for (Map.Entry<String, OrgModelInitialiser> e : initialiserPlugins.entrySet()) {
                OrgModelInitialiser initialiser = e.getValue();
                // Initialisers marked initial-boot-only run only on a fresh schema or when the
                // runtime flag is set in the configuration. All others run on every start. Each
                // call is logged at WARNING with the plugin ID.
                if (initTables || this.configuration.getBoolean(RT_CONF_INIT_TABLES, Boolean.FALSE) || !initialiser.initialBootOnly()) {
                    this.logger.log(Level.WARNING, String.format(msg, e.getKey()));
                    initialiser.run();
                }
            }
            // Cleared only on success. The runtime flag therefore never reaches the next start
            // through this configuration object.
            this.configuration.clearProperty(RT_CONF_INIT_TABLES);

        } catch (Exception ex) {
            String msg = "An error occured while trying to verify/create the database structure.";
            throw new AbortServiceException(msg, ex);
        } finally {
            this.txManager.closeTransaction(session);
        }

        // The subset strips the "SecurityManager." prefix, so for example
        // "SecurityManager.UseJAAS" reaches the security manager as "UseJAAS". The security
        // manager is built only after the schema exists, because it uses the same data source.
        boolean caseSensitive = this.configuration.getBoolean(CONF_CASE_SENSITIVE_USERNAME);
        Configuration secMgrConf = BelleRoExpressionEngine
                .setExpressionEngine(this.configuration.subset("SecurityManager"));
        this.securityManager = new DefaultGlobalSecurityManager(secMgrConf,
                caseSensitive, HashAlg.ALG_SHA512, dataSource, this);

        // Guarded by FINE, so the extension IDs are listed only when that level is enabled.
        if (this.logger.isLoggable(Level.FINE)) {
            for (String ext : this.omExtensions.keySet()) {
                this.logger.info(String.format("Using org model extension '%s'.", ext));
            }
        }

        // Runs the licence check once with the root init session. A violation that the licence
        // manager reports aborts the start.
        if (checkLicenceViolation(initSession)) {
            throw new AbortServiceException("You have violated against your licence. Aborting start.");
        }

        // Created last, so init fails before any executor thread exists if an earlier step throws.
        this.omeSyncService = ExecutorTools.createScheduledExecutor(1, "OrgModelExtSynchronisation", this.logger, true);
    }

    // Index-aligned with the class array in getOmExtNameMapping: position i names the old
    // extension whose class is at position i. The 21-to-22 step also relies on position 0.
    final String[]                                  oldExtNames      = { "LDAP", "Filero", "SkipAuthentication" };

    /**
     * Calculates the mapping between the previous, hard-coded org model extension names and the IDs of the configured extensions of the
     * corresponding type. For migration only one extension per type is allowed.
     * 
     * @return The mapping from the old extension names in {@link #oldExtNames} to the IDs of the configured extensions.
     * @throws ConfigurationException
     *             If multiple OME for the same old extension type are detected.
     */
    private Map<String, String> getOmExtNameMapping() throws ConfigurationException {
        // classes of the former built-in extensions, null if not available
        Class[] ext = { getClass("de.bellero.adept2.core.orgmodelmanager.extension.ldap.LdapExtension"),
                getClass("de.bellero.adept2.core.orgmodelmanager.extension.filero.FileroExtension"),
                getClass("de.bellero.adept2.core.orgmodelmanager.extension.skip.SkipAuthOrgModelExtension") };
        // Sized for the three possible old names.
        Map<String, String> ret = new HashMap<>(3);

        for (Map.Entry<String, OrgModelExtension> omep : this.omExtensions.entrySet()) {
            for (int i = 0; ext.length > i; i++) {
                // An extension is matched against the classes in order and stops at the first
                // class it is an instance of. Classes that could not be loaded are null and
                // skipped.
                if ((ext[i] != null) && ext[i].isInstance(omep.getValue())) {
                    // oldExtensionStringName -> new omeId
                    String regName = ret.put(oldExtNames[i], omep.getKey());
                    // put returns the ID already registered for this old name. A second extension
                    // of the same class therefore aborts with both IDs in the message.
                    if (regName != null) {
                        String msg = "There are two org model extensions registered for '%1$s': '%2$s' and '%3$s'. For performing the database update from 17 to 18 and 18 to 19 only one extension per type is allowed. This is the one which will be used in the attribute mapping replacement. You should temporarily remove the OM extension which does not replace the old instance.";
                        msg = String.format(msg, oldExtNames[i], omep.getKey(), regName);
                        throw new ConfigurationException(msg);
                    }
                    break;
                }
            }
        }

        return ret;
    }

    // Returns null when the class, or a class it depends on, cannot be found, so a missing
    // optional extension module simply maps nothing.
    private static Class<?> getClass(String name) {
        Class<?> ret;
        try {
            ret = Class.forName(name);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            // class not available; just return null
            ret = null;
        }
        return ret;
    }

    // Builds an agent with the given fixed ID, user name, password and name fields. Returns true
    // only when it did not exist and was just created.
    boolean verifySystemAgent(SessionToken session, long id, String userName, String password, String firstName, String lastName)
            throws DataSourceException {
        Entity entity = new Entity(EntityType.AGENT);
        entity.setInteger("id", id);
        entity.setString("userName", userName);
        entity.setString("password", password);
        entity.setString("firstName", firstName);
        entity.setString("lastName", lastName);
        return verifySystemEntity(session, entity);
    }

    // Builds an org position with the given fixed ID and name, with the same create-if-missing
    // rule.
    boolean verifySystemOrgPosition(SessionToken session, long id, String name) throws DataSourceException {
        Entity entity = new Entity(EntityType.ORG_POSITION);
        entity.setInteger("id", id);
        entity.setString("name", name);
        return verifySystemEntity(session, entity);
    }

    // Builds a role with the given fixed ID and name, with the same create-if-missing rule.
    boolean verifySystemRole(SessionToken session, long id, String name) throws DataSourceException {
        Entity entity = new Entity(EntityType.ROLE);
        entity.setInteger("id", id);
        entity.setString("name", name);
        return verifySystemEntity(session, entity);
    }

    // Existence is tested by loading the entity by type and ID. Any OrgModelException from that
    // lookup counts as "missing" and leads to createSystemEntity. A DataSourceException from
    // either call is passed on to the caller.
    private boolean verifySystemEntity(SessionToken session, Entity entity) throws DataSourceException {
        try {
            getModelExplorer().getEntity(session, entity.getType(), entity.getInteger("id"));
            return false; // exists
        } catch (OrgModelException e) {
            // does not exist yet
            getModelChangeOperations().createSystemEntity(session, entity);
            return true;
        }
    }

    // Returns true when the licence has a positive known-user limit and the number of agents with
    // ID of 1 or more is at least that limit. With a limit of 10 and 10 such agents it returns
    // true. Errors finding the service or reading data are logged and give false.
    protected boolean knownUserLimitReached(SessionToken session) {
        boolean ret = false;
        try {
            SessionToken subSession = createChildSession(session);
            LicenceManager licMgr = this.registry.getServiceOfType(subSession, "LicenceManager", LicenceManager.class);
            LicenceInformation licInf;
            try {
                // If the call without arguments fails with an UndeclaredThrowableException, the
                // older overload that takes the session is used instead, after an INFO note.
                licInf = licMgr.getLicenceInformation();
            } catch (UndeclaredThrowableException e) {
                if (this.logger.isLoggable(Level.INFO)) {
                    String msg = "Your licence manager uses the old licence model. Please update the server and the licence.";
                    this.logger.log(Level.INFO, msg);
                }
                licInf = licMgr.getLicenceInformation(session);
            }
            int userLimit = licInf.getKnownUserLimit();

            // A limit of zero or less is treated as no limit, so no agents are counted.
            if (userLimit > 0) {
                // Counting only IDs of 1 or more leaves out the system agents, whose IDs are
                // negative.
                List<Entity> knownUsers = getModelExplorer().getEntities(subSession, EntityType.AGENT, "id",
                        CmpOperator.GREATER_THAN_OR_EQUAL, Long.valueOf(1L), true);
                ret = (userLimit <= knownUsers.size());
            }
        } catch (ServiceNotKnownException snke) {
            String msg = "Could not retrieve a service for checking the known user limit. Ignoring it for now.";
            this.logger.log(Level.WARNING, msg, snke);
        } catch (DataSourceException dse) {
            String msg = "Could not retrieve the necessary information for checking the known user limit. Ignoring it for now.";
            this.logger.log(Level.WARNING, msg, dse);
        }

        return ret;
    }

    // Logs the start or the end of a known-user limit violation only when the state changes, and
    // returns what logViolation reports. Unlike knownUserLimitReached, a count equal to the limit
    // is not a violation here. Failures are logged and give false.
    protected boolean checkLicenceViolation(SessionToken session) {
        boolean ret = false;
        try {
            SessionToken subSession = createChildSession(session);
            LicenceManager licMgr = this.registry.getServiceOfType(subSession, "LicenceManager", LicenceManager.class);
            LicenceInformation licInf;
            try {
                licInf = licMgr.getLicenceInformation();
            } catch (UndeclaredThrowableException e) {
                if (this.logger.isLoggable(Level.INFO)) {
                    String msg = "Your licence manager uses the old licence model. Please update the server and the licence.";
                    this.logger.log(Level.INFO, msg);
                }
                licInf = licMgr.getLicenceInformation(session);
            }
            int userLimit = licInf.getKnownUserLimit();

            if (userLimit > 0) {
                List<Entity> knownUsers = getModelExplorer().getEntities(subSession, EntityType.AGENT, "id",
                        CmpOperator.GREATER_THAN_OR_EQUAL, Long.valueOf(1L), true);
                // Example with limit 10: 11 agents and a flag that is null or false log a start
                // and set the flag true. A later check with 10 agents logs an end and sets it
                // false. Repeated checks in the same state log nothing and return false.
                if (userLimit < knownUsers.size() && (userViolationActive == null || !userViolationActive)) {
                    ret = licMgr.logViolation(session, "KnownUserLimitViolationStart", knownUsers.size());
                    userViolationActive = true;
                } else if (userLimit >= knownUsers.size() && (userViolationActive == null || userViolationActive)) {
                    ret = licMgr.logViolation(session, "KnownUserLimitViolationEnd", knownUsers.size());
                    userViolationActive = false;
                }
            }
        } catch (ServiceNotKnownException snke) {
            String msg = "Could not retrieve a service for checking the licence violations. Ignoring it for now.";
            this.logger.log(Level.WARNING, msg, snke);
        } catch (DataSourceException dse) {
            String msg = "Could not retrieve the necessary information for checking licence violations. Ignoring it for now.";
            this.logger.log(Level.WARNING, msg, dse);
        }

        return ret;
    }

    // Left empty here. start calls the base class version directly, after super.start, instead.
    @Override
    public void globalSecurityManagerAvailable() throws AbortServiceException {
        // we can safely do nothing
    }

    // Runs the base start, then the base globalSecurityManagerAvailable, then starts each
    // extension in configured order. Any failure in an extension is replaced by an
    // AbortServiceException through the converter.
    @Override
    public void start() throws AbortServiceException {
        super.start();
        super.globalSecurityManagerAvailable();

        // start the extensions
        for (final OrgModelExtension ext : this.omExtensions.values()) {
            ThrowableCreatingCallable<Void, AbortServiceException> tcc = new ThrowableCreatingCallable<Void, AbortServiceException>() {

                @Override
                public Void call() throws AbortServiceException {
                    ext.start();
                    return null;
                }

                @Override
                public Pair<AbortServiceException, Level> replaceThrowable(String msg, Throwable thrown) {
                    return new Pair<>(new AbortServiceException(msg), null);
                }
            };
            new ExceptionConvertingCallable<Void, AbortServiceException>(tcc, this.logger).call();
        }
    }

    // Returns the global security manager once init has built it, and the base class one before
    // that.
    @Override
    public de.bellero.adept2.base.security.SecurityManager getSecurityManager() {
        de.bellero.adept2.base.security.SecurityManager ret;
        if (null != this.securityManager) {
            ret = getGlobalSecurityManager();
        } else {
            ret = super.getSecurityManager();
        }
        return ret;
    }

    // Shuts down each extension in its own try, so one extension's RuntimeException is logged and
    // the rest still shut down. An emergency stops the executor at once; otherwise it is allowed
    // to finish queued tasks.
    @Override
    public void shutdown(boolean emergency) {
        // shut down the extensions
        for (Map.Entry<String, OrgModelExtension> e : this.omExtensions.entrySet()) {
            // this ensures that shutdown is performed for every ext even if one extension fails
            try {
                e.getValue().shutdown();
            } catch (RuntimeException re) {
                String msg = "A runtime exception occurred when shutting down org model extension '%s'. Ignoring exception.";
                msg = String.format(msg, e.getKey());
                this.logger.log(Level.WARNING, msg, re);
            }
        }

        if (emergency) {
            this.omeSyncService.shutdownNow();
        } else {
            this.omeSyncService.shutdown();
        }

        super.shutdown(emergency);

        // Waits for the executor only after the base shutdown has run, so the base class is not
        // held up by running sync tasks.
        ExecutorTools.awaitTermination(this.omeSyncService);
    }

    /**
     * @return the {@link Registry} used by this service.
     */
    Registry getRegistry() {
        return this.registry;
    }

    /**
     * @return The executor used for synchronising the org model extensions.
     */
    LoggingScheduledThreadPoolExecutor getOmeSyncService() {
        return this.omeSyncService;
    }

    /**
     * <p>
     * Shuts down and reloads all {@link OrgModelExtension}s deployed to the passed OMM.
     * </p>
     * <p>
     * Is only available for {@link DefaultOrgModelManager}s, i.e. this method returns {@code null} for any other {@link OrgModelManager}
     * implementation.
     * </p>
     * 
     * @param omm
     *            A {@link DefaultOrgModelManager}.
     * @return Map of the freshly loaded {@link OrgModelExtension}s, may be {@code null} for other OMMs.
     * @throws AbortServiceException
     *             If loading of OMEs fails.
     */
    static Map<String, OrgModelExtension> reInitOmExts(OrgModelManager omm) throws AbortServiceException {
        // Shuts down every extension currently loaded, then loads the configured plugins anew
        // using a fresh session. It returns null, and changes nothing, when given any other
        // implementation.
        Map<String, OrgModelExtension> ret = null;
        if (omm instanceof DefaultOrgModelManager) {
            DefaultOrgModelManager domm = (DefaultOrgModelManager)omm;

            ret = domm.omExtensions;
            Map<String, Collection<String>> domains;
            if (null != ret) {
                for (OrgModelExtension omExt : ret.values()) {
                    omExt.shutdown();
                }
                // The new maps are sized from the previous count as a starting estimate. The
                // previous extensions have already been shut down at this point.
                ret = new LinkedHashMap<>(ret.size());
                domains = new HashMap<>(ret.size() + 1);
            } else {
                ret = new LinkedHashMap<>();
                domains = new HashMap<>();
            }

            // open ordered configured services
            Map<String, OrgModelExtension> confExtPlugins = domm.registry.getConfiguredPlugins(domm.createSession(), domm,
                    "OrgModelExtension", OrgModelExtension.class);
            for (OrgModelExtension omep : confExtPlugins.values()) {
                String omeId = omep.getId();
                // "_SYSTEM" is reserved as an extension ID. Configuring it aborts loading with a
                // ConfigurationException before the new maps are installed.
                if ("_SYSTEM".equals(omeId)) {
                    String msg = "There is an OM extension named '%1$s' configured. This is not allowed since the name is used internally. Please adapt it.";
                    throw new ConfigurationException(String.format(msg, omeId));
                }
                ret.put(omeId, omep);
                String dom = omep.getOrgPosDomain();
                // Groups the UID attribute name of each extension under its org position domain.
                // For two extensions "A" and "B" declaring the same domain, that domain maps to
                // both UID names.
                Collection<String> domUidColl = domains.computeIfAbsent(dom, k -> new HashSet<>());
                domUidColl.add(OmeAttributes.getUidAttr(omeId));
            }
            // The field gets an unmodifiable view of the new map, while the method returns the
            // underlying modifiable map.
            domm.omExtensions = Collections.unmodifiableMap(ret);

            // The collections and the map around them are wrapped as unmodifiable, so
            // getOrgPosDomUids callers cannot change them.
            domains = CollectionTools.transformMap(domains, Function.identity(), c -> Collections.unmodifiableCollection(c));
            domm.orgPosDomains = Collections.unmodifiableMap(domains);
        }
        return ret;
    }
}
