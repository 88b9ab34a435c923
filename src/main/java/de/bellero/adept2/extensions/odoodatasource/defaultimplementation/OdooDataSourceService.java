package de.bellero.adept2.extensions.odoodatasource.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.extensions.odoodatasource.OdooAuthenticationException;
import de.bellero.adept2.extensions.odoodatasource.OdooConnection;
import de.bellero.adept2.extensions.odoodatasource.OdooDataSource;
import de.bellero.adept2.extensions.odoodatasource.OdooException;
import de.bellero.adept2.util.ConfigurationTools;
import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCException;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Access to a connection with an Odoo server. See
 * {@link #getConnection() getConnection()} for details.
 */
@ConfigurationDescription(
        properties = {
            @Property(name = OdooDataSourceService.CONF_URL,
                    isRequired = true,
                    description = "The XML-RPC URL of the Odoo server."),
            @Property(name = OdooDataSourceService.CONF_DATABASE,
                    isRequired = true,
                    description = "The Odoo database name."),
            @Property(name = OdooDataSourceService.CONF_USERNAME,
                    isRequired = true,
                    description = "The user with which to access Odoo."),
            @Property(name = OdooDataSourceService.CONF_PASSWORD,
                    isRequired = true,
                    description = "The encrypted password for the user with which to access Odoo."),
            @Property(name = OdooDataSourceService.CONF_CONN_REQ_TIMEOUT, type = Property.Type.INT,
                    defaultValue = "-2147483648",
                    description = "The time in seconds to wait for the connection to Odoo to be established and to wait for a reply. "
                    + "The default is the system default of HttpURLConnection."),
            @Property(name = OdooDataSourceService.CONF_SKIP_CERTIFICATE_VALIDATION, type = Property.Type.BOOLEAN, defaultValue = "false",
                    description = "Whether to skip the SSL certificate validation, that is, the host certificate of the HTTPS connection "
                    + "to the Odoo server may be invalid (with respect to the system certificates). When not skipped (the default), verification "
                    + "requires the certificate or one of the certificate chain to be accepted by the system."),
            @Property(name = OdooDataSourceService.CONF_SKIP_HOST_NAME_VERIFICATION, type = Property.Type.BOOLEAN, defaultValue = "false",
                    description = "Whether to skip the host name verification, that is, the actual host name of the "
                    + "HTTPS connection to the Odoo server does not need to match the host name of the corresponding SSL certificate."),
            @Property(name = OdooDataSourceService.CONF_VALIDATION_PERIOD, type = Property.Type.INT, restrictions = "range: 0 to x",
                    defaultValue = "900",
                    description = "The time in seconds for re-checking the validity of a connection before returning it. "
                    + "Connectios requested within this period since the last validation will not be validated (again).")
        })
public class OdooDataSourceService extends AbstractADEPT2Service implements OdooDataSource {

    /**
     * The configuration property for the the URL of the Odoo server.
     */
    public static final String CONF_URL = "URL";

    /**
     * The configuration property for the the Odoo database name.
     */
    public static final String CONF_DATABASE = "Database";

    /**
     * The configuration property for the Odoo user to be used.
     */
    public static final String CONF_USERNAME = "UserName";

    /**
     * The configuration property for the authentication password for the Odoo
     * user.
     */
    public static final String CONF_PASSWORD = "Password";

    /**
     * The configuration property for the Odoo connection establishment and send
     * timeout.
     */
    public static final String CONF_CONN_REQ_TIMEOUT = "ConnReqTimeout";

    /**
     * The configuration property for whether SSL certificate validation should
     * be skipped.
     */
    public static final String CONF_SKIP_CERTIFICATE_VALIDATION = "SkipCertificateValidation";

    /**
     * The configuration property for whether SSL host name verification should
     * be skipped.
     */
    public static final String CONF_SKIP_HOST_NAME_VERIFICATION = "SkipHostNameVerification";

    /**
     * The configuration property for the period in seconds after which an
     * Odoo connection should be validated before re-using.
     */
    public static final String CONF_VALIDATION_PERIOD = "ValidationPeriod";

    /**
     * The Odoo server URL to be used.
     */
    protected final String url;
    /**
     * The URL of Odoo's XML-RPC common endpoint, constructed from
     * {@link #url}.
     */
    protected final URL commonUrl;

    /**
     * The URL of Odoo's XML-RPC model endpoint, constructed from
     * {@link #url}.
     */
    protected final URL modelUrl;

    /**
     * The Odoo database name to be used.
     */
    protected final String database;

    /**
     * The Odoo username to be used.
     */
    protected final String username;

    /**
     * The Odoo password to be used.
     */
    protected String password;

    /**
     * The time in seconds for re-checking the validity of a connection before
     * returning it. Connections requested within this period since the last
     * validation will not be validated (again).
     */
    protected int validationPeriod;

    /**
     * The time of the last validation of the connection, or the connection
     * creation, whichever of them was later.
     */
    protected volatile Instant lastConnection;

    /**
     * The time to wait for the connection to Odoo to be established and to wait
     * for a reply. May be {@link Integer#MIN_VALUE} for the system default.
     */
    protected final int connReqTimeout;

    /**
     * The Odoo client flags for SSL certificate and host name verification.
     */
    protected final int flags;

    /**
     * The cached UID of the Odoo user to be used.
     */
    protected volatile Integer uid;

    /**
     * Creates a new Odoo Datasource instance.
     *
     * @param conf The configuration wrapper for the configuration of the
     * service.
     * @param registry The {@link Registry} giving access to the logging service
     * of ADEPT2.
     * @throws ConfigurationException If the configuration of the service is
     * invalid.
     * @throws AbortServiceException If an exception occurs while setting up the
     * service.
     */
    public OdooDataSourceService(Configuration conf, Registry registry) throws AbortServiceException {
        super(conf, registry, OdooDataSource.class);

        // Required property. The constructor depends on it being present before the slash check
        // below.
        String u = conf.getString(CONF_URL);

        // RPC endpoint URLs must end with "/" if we simply append to
        // the URL
        if (!u.endsWith("/")) {
            u += "/";
        }

        this.url = u;
        this.database = conf.getString(CONF_DATABASE);
        this.username = conf.getString(CONF_USERNAME);
        this.password = ConfigurationTools.parsePasswordTolerant(conf, CONF_PASSWORD);
        // In seconds; compared against lastConnection in getConnection.
        this.validationPeriod = conf.getInt(CONF_VALIDATION_PERIOD);
        int confConnTimeout = conf.getInt(CONF_CONN_REQ_TIMEOUT);
        // The configured default is Integer.MIN_VALUE, which createClient treats as leaving the
        // client's own timeout in place.
        this.connReqTimeout = confConnTimeout;

        // Flags are combined with bitwise OR, so both verification skips can be active at the same
        // time.
        int confFlags = 0;

        if (conf.getBoolean(CONF_SKIP_CERTIFICATE_VALIDATION)) {
            // client flag for ignoring invalid SSL certificates
            confFlags |= 0x80;
        }

        if (conf.getBoolean(CONF_SKIP_HOST_NAME_VERIFICATION)) {
            // client flag for ignoring invalid SSL host names
            confFlags |= 0x40;
        }

        this.flags = confFlags;

        try {
            // Relies on the trailing slash added above. A base ending in "odoo" would otherwise
            // yield "odooxmlrpc/2/common".
            this.commonUrl = new URL(this.url + "xmlrpc/2/common");
            this.modelUrl = new URL(this.url + "xmlrpc/2/object");
        } catch (MalformedURLException ex) {
            String msg = "Configured URL '%1$s' for Odoo is not a valid URL.";
            msg = String.format(msg, this.url);
            throw new ConfigurationException(msg, ex);
        }

        try {
            // Authenticating here makes wrong credentials or an unreachable server stop service
            // startup instead of failing on first use. It also sets lastConnection before any
            // getConnection call reads it.
            this.uid = authenticate();
        } catch (OdooAuthenticationException oae) {
            // Rejected credentials are reported as a configuration error. This catch must come
            // before the OdooException one, since Java rejects a subclass catch placed after its
            // superclass.
            String msg = "Configured username '%1$s' and/or password wrong. Please check the configuration and/or the Odoo server.";
            msg = String.format(msg, this.username);
            throw new ConfigurationException(msg, oae);
        } catch (OdooException oe) {
            // Reports the underlying transport exception when there is one, so it is not hidden
            // behind the wrapper.
            Throwable t = oe.getCause() != null ? oe.getCause() : oe;
            String msg = "Cannot connect to Odoo. Please check the configured URL '%1$s' and/or the Odoo server.";
            msg = String.format(msg, this.url);
            throw new AbortServiceException(msg, t);
        }
    }

    /**
     * Creates a new Odoo client for the configured Odoo server,
     * applying possible extended connection settings.
     *
     * @param modelEndpoint Whether to use the model endpoint instead of the
     * common endpoint.
     * @return The new client instance.
     */
    protected XMLRPCClient createClient(boolean modelEndpoint) {
        // A fresh client per call. Clients are never shared between connections or with
        // authentication.
        XMLRPCClient ret = new XMLRPCClient(modelEndpoint ? modelUrl : commonUrl, flags);

        // Integer.MIN_VALUE means "keep the client default". Any other value, including zero or
        // negative ones, is passed on.
        if (Integer.MIN_VALUE < connReqTimeout) {
            ret.setTimeout(connReqTimeout);
        }

        return ret;
    }

    /**
     * Authenticates the Odoo user at the common endpoint and returns the user's
     * UID.
     *
     * @return The Odoo user's UID.
     * @throws OdooException If authentication failed, either because of wrong
     * credentials or because of technical problems.
     */
    protected int authenticate()
            throws OdooException {
        // default: /xmlrpc/2/common interface:
        XMLRPCClient commonClient = createClient(false);
        Object res;

        try {
            res = commonClient.call("authenticate", database, username,
                    password, Collections.emptyMap());
        } catch (XMLRPCException ex) {
            String msg = "Exception occurred while authenticating user '%1$s' "
                    + "at database '%2$s' and URL '%3$s'. "
                    + "Please make sure that Odoo can be reached with this data.";
            msg = String.format(msg, username, database, url);
            throw new OdooException(msg, ex);
        }

        // Odoo answers rejected credentials with false rather than a fault. This is the only path
        // to OdooAuthenticationException.
        if (Boolean.FALSE.equals(res)) {
            String msg = "Failed to authenticate user '%1$s' "
                    + "at database '%2$s' and URL '%3$s'. "
                    + "Please verify username, database name, password and URL.";
            msg = String.format(msg, username, database, url);
            throw new OdooAuthenticationException(msg);
        }

        // Counts as a validation, so getConnection waits a full period before checking this UID.
        lastConnection = Instant.now();

        // Any reply other than false is taken as the numeric UID. Another type fails the cast.
        return (Integer) res;
    }

    /**
     * Validates the cached UID by doing a simple call on the model endpoint to
     * identify if the system is responding (correctly).
     *
     * @param modelClient The client for the model endpoint to be used. If
     * {@code null}, a new one is created.
     * @return {@code true}, if the validation succeeded.
     */
    protected boolean validate(XMLRPCClient modelClient) {
        // Stays false unless the call below returns without throwing.
        boolean ret = false;

        // no client provided -> create a new one
        if (modelClient == null) {
            modelClient = createClient(true);
        }

        try {
            // The result is ignored; only whether the call throws matters. Both server faults and
            // transport errors count as invalid.
            modelClient.call("execute_kw", database, uid, password, "ir.model",
                    "get_empty_list_help", List.of("ping"),
                    Collections.emptyMap());
            ret = true;
        } catch (XMLRPCException xe) {
            String msg = "Validating OdooConnection for Odoo '%1$s', "
                    + "database '%2$s', username '%3$s' "
                    + "and UID %4$d failed.";
            msg = String.format(msg, url, database, username,
                    uid);
            // Logged at FINE only, because getConnection logs the failure at INFO and
            // re-authenticates.
            logger.log(Level.FINE, msg, xe);
        }

        return ret;
    }

    /**
     * Returns a connection that can be used to read from and write to an Odoo
     * server.
     *
     * This is not a real database connection with transactions etc. but just a
     * wrapper around the used Odoo client.
     *
     * After a time given by configuration property
     * {@link OdooDataSourceService#CONF_VALIDATION_PERIOD} or longer after the
     * previous validation, the cached UID is {@link #validate(XMLRPCClient)
     * validated}. If this fails, the user is authenticated again.
     *
     * @return An Odoo connection.
     * @throws OdooException If re-connecting to Odoo failed.
     */
    @Override
    public OdooConnection getConnection() throws OdooException {
        // Created outside the lock. The same client is used for validation and then handed to the
        // returned connection.
        XMLRPCClient modelClient = createClient(true);
        Instant now = Instant.now();
        int currentUid;

        // Serialises validation and re-authentication, so concurrent callers do not each log in
        // again.
        synchronized (this) {
            // Validates only when strictly more than validationPeriod seconds have passed. With
            // 900 and the last check at t=0, a call at t=900 skips validation and one at t=901
            // validates. A null UID skips straight to authentication.
            if (uid != null && lastConnection.plusSeconds(validationPeriod).isBefore(now)) {
                if (!validate(modelClient)) {
                    String msg = "Validating OdooConnection for Odoo '%1$s', "
                            + "database '%2$s', username '%3$s' "
                            + "and UID %4$d failed. Trying to re-authenticate.";
                    msg = String.format(msg, url, database, username,
                            uid);
                    logger.info(msg);
                    // Dropping the UID forces the authentication below.
                    uid = null;
                }

                // Updated on success and on failure alike. After a failure, authenticate sets it
                // once more.
                lastConnection = now;
            }
            if (uid == null) {
                uid = authenticate();
            }
            currentUid = uid;
        }

        // The connection captures the UID as an int read under the lock. Later re-authentications do not
        // affect connections already handed out.
        return new DefaultOdooConnection(modelClient, database, currentUid, password);
    }
}
