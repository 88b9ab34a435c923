/*
 * Loads, checks and stores the licence the engine runs under, and tracks licence violations that
 * can lead to a countdown and then a shutdown. The constructor checks the byte code of
 * LicenceLoader against embedded signatures. init then reads signed violation data from the
 * database before it looks for a licence in the database, the configuration, a reflectively loaded
 * provider class and the classpath, and pairs any licence that needs activation with activation
 * data from the same kinds of source. Reported violations update state shared under this object's
 * monitor: the transaction and user-limit records, the daily counters and the end of the grace
 * period. This state is written back as signed XML through DefaultLicenceStorage. Once a grace
 * period has passed, endOfGracePeriod shuts down either a registered service or this manager on a
 * separate thread, and notification mails go to the licence's addresses.
 */
package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.licensing.ActivationData;
import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.mailservice.MailService;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.common.defaultimplementation.DefaultLicenceInformation;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisableTriple;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.transform.TransformerException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.configuration2.Configuration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Two optional configuration entries can supply the licence and the activation data as Base64
 * text, which readLicenceFromConf and readActivationFromConfig decode to UTF-8 XML before
 * verifying it. Public calls wrap their work in sessionActive and sessionFinished from the base
 * service. The violation state is guarded by this object's monitor, which every synchronized
 * method and block below takes.
 */
@ConfigurationDescription(properties =
{
    @Property(name = DefaultLicenceManager.CONF_LICENCE_BASE64, description = "The licence XML as UTF-8 string which is Base64-encoded. "
            + "If this is set, it will be used before the licence from the classpath."),
    @Property(name = DefaultLicenceManager.CONF_ACTIVATION_DATA_BASE64, description = "The licence activation data XML as UTF-8 string "
            + "which is Base64-encdoded. If this is set, it will be used before the activation data from the classpath.")
})
public class DefaultLicenceManager extends AbstractAuthenticatedService implements LicenceManager
{

    // Configuration key read by readLicenceFromConf. A value that StringTools.hasValue rejects
    // means no licence is configured.
    public static final String CONF_LICENCE_BASE64 = "LicenceBase64";

    // Configuration key read by readActivationFromConfig, which returns null when the key holds no
    // value.
    public static final String CONF_ACTIVATION_DATA_BASE64 = "ActivationDataBase64";

    // Number of daily entries in usingUserLimitViolations. resetViolations and advanceDaysTo fill
    // the list to this size, and getUsingUserLimitViolations reads exactly this many entries.
    protected static final int USING_USER_LIMIT_TRACKING_DAYS = 30;

    // Total milliseconds of user-limit violation allowed across all tracked days before
    // checkViolations starts a countdown. 57,600,000 ms is 16 hours, so 10 h already stored plus a
    // running 7 h violation gives 17 h and triggers it.
    protected static final long USING_USER_LIMIT_VIOLATION_TIME_ALLOWED = 57600000L;

    // Used in the init abort message and in checkViolations, where more than this many whole days
    // left in a grace period is treated as a clock that was set back. setAndPrintCountDown uses
    // the literal 2,592,000,000 ms, which is the same 30 days.
    protected static final int VIOLATION_GRACE_DAYS = 30;

    // Milliseconds that startShortGracePeriod adds to the current time. Its log message divides
    // the value by 60,000 and so reports 10.
    protected static final long INVALID_ACTIVATION_GRACE_MINUTES = 600000L;

    // Time in ms of the first transaction violation, or 0 when none has been seen. A later
    // TransactionViolation while this is positive starts the countdown.
    private volatile long lastTransactionLimitViolation;

    // Start time in ms of a user-limit violation that is still running, or 0 when none is running.
    // Because of this value, logViolation ignores a repeated start and an end that has no start.
    private volatile long usingUserLimitViolationStart;

    // Milliseconds of user-limit violation per UTC day. Index 0 is the day of lastLoggedDay and
    // higher indices hold older days.
    private List<Long> usingUserLimitViolations;

    // UTC midnight, in ms, of the day that index 0 of usingUserLimitViolations stands for.
    // advanceDaysTo counts elapsed whole days from here.
    private volatile long lastLoggedDay;

    /**
     * End of the grace period. If this is 0, violations have not yet been noticed.
     */
    private volatile long gracePeriodEnd;

    // Record kinds passed to DefaultLicenceStorage when reading or writing the licence, the
    // activation data and the violation data.
    protected static final int DB_LICENCE = 1;

    protected static final int DB_ACTIVATION_DATA = 2;

    protected static final int DB_VIOLATIONS = 3;

    // Database access, created in init from the JDBCDataSource service and set to null in
    // terminate. It is null before init, which is why the constructor resets the violations
    // without storing them.
    private DefaultLicenceStorage storage;

    // True when init found no violation data stored. logViolation then treats a time inconsistency
    // as deleted data and starts the short grace period.
    private boolean violationDataCreated;

    // Passed as the last argument of each violation write. init sets it to false only when no
    // violation data existed, and each violation write sets it to true afterwards.
    private boolean updateViolationData;

    // Violation XML namespace
    private static final String NS = "http://www.bellero.de/adept2/violations";

    // Element names of the violations XML, all in namespace NS. getViolationXML writes elements
    // with these names and readViolations looks them up by the same names.
    private static final String VIOLATIONS = "violations";

    private static final String LAST_TRANSACTION_LIMIT_VIOLATION = "lastTransactionLimitViolation";

    private static final String USER_LIMIT_VIOLATION_START = "userLimitViolationStart";

    private static final String USER_LIMIT_VIOLATIONS = "userLimitViolations";

    private static final String USER_LIMIT_VIOLATION = "userLimitViolation";

    private static final String LAST_LOGGED_DAY = "lastLoggedDay";

    private static final String GRACE_PERIOD_END = "gracePeriodEnd";

    // RSA public key built in the constructor from MODULUS_XML and PUBLIC_EXPONENT. readViolations
    // uses it to validate the XML signature of stored violation data.
    private final Key publicXMLKey;

    // The licence in force. It is null during init until a source succeeds, and it is replaced
    // only by setLicence or directly by readActivatedLicenceFromDb. Methods that read the licence
    // type, time limits or mail addresses expect it to be set.
    private LicenceInformation currentLicence;

    // Started in start, then interrupted and joined in terminate, so terminate expects start to
    // have run.
    Thread licenceChecker;

    // Created in init. setLicence asks it whether activation data belongs to a licence.
    private DefaultActivationHandler activationHandler;

    // Service that endOfGracePeriod shuts down instead of this manager, when one is registered
    // through setViolationShutdown.
    protected ADEPT2Service shutdownService;

    /**
     * Creates a default licence manager.
     * 
     * @param configuration
     *        the configuration of the licence manager
     * @param registry
     *        the registry to retrieve required services from
     * @throws AbortServiceException
     *         if the public keys could not be created or the class for loading the licence could not be verified
     */
    public DefaultLicenceManager(Configuration configuration, Registry registry) throws AbortServiceException
    {
        // Names JDBCDataSource and BaseMailService as the services needed from the registry. Both
        // are later looked up by these names: the data source in init and the mail service in
        // sendMailNotification.
        super(configuration, registry, new String[]
        {
                "JDBCDataSource", "BaseMailService"
        }, new String[] {}, LicenceManager.class);

        try
        {
            // Both keys come from this one factory and share PUBLIC_EXPONENT. BigInteger(byte[])
            // reads each array as a big-endian two's-complement number.
            KeyFactory factory = SecurityTools.getRSAKeyFactoryInstance();

            // Kept in a field so that violation data signatures can be validated later.
            this.publicXMLKey = factory.generatePublic(new RSAPublicKeySpec(new BigInteger(MODULUS_XML), new BigInteger(PUBLIC_EXPONENT)));
            // Used only to verify the LicenceLoader byte code and not kept afterwards.
            PublicKey publicClassKey = factory
                    .generatePublic(new RSAPublicKeySpec(new BigInteger(MODULUS_CLASS), new BigInteger(PUBLIC_EXPONENT)));

            // Check the byte code of the class for retrieving the licence
            verifyClasses(publicClassKey);
        }
        catch (NoSuchAlgorithmException nsae)
        {
            throw new AbortServiceException("Cannot retrieve RSA key factory. Aborting.", nsae);
        }
        catch (InvalidKeySpecException ikse)
        {
            throw new AbortServiceException("Problems when creating the RSA key. Aborting.", ikse);
        }

        // Gives the violation fields neutral values so the object is consistent before init. No
        // storage exists yet, hence false. init later overwrites these fields from the database,
        // or resets and stores them.
        resetViolations(false);
    }

    /**
     * Verifies the byte code of a class important for retrieving the right licence.
     * 
     * @param key
     *        the key to verify the signature of the byte code with
     * @throws AbortServiceException
     *         if the byte code could not be verified
     */
    private void verifyClasses(PublicKey key) throws AbortServiceException
    {
        // Which class and signature
        String className = "de/bellero/adept2/base/licensing/defaultimplementation/LicenceLoader.class";

        // Get 'important' class as stream
        InputStream licLoader = getClass().getClassLoader().getResourceAsStream(className);
        // The class bytes come from a resource lookup through this class's class loader, using the
        // class file path of LicenceLoader.
        BufferedInputStream buf = new BufferedInputStream(licLoader);

        byte[] clazz;
        Exception exception = null;

        try
        {
            // The array is sized from available() and filled by one read. An IOException here
            // aborts the service, while a failure to close the stream is only logged.
            clazz = new byte[buf.available()];
            buf.read(clazz);
        }
        catch (IOException ioe)
        {
            String msg = "Could not read from stream containing important class to be verified. Aborting, since the class cannot be verified.";
            throw new AbortServiceException(msg, ioe);
        }
        finally
        {
            try
            {
                buf.close();
            }
            catch (IOException ioe)
            {
                String msg = "Could not close stream containing important class to be verified. This can be ignored, the stream remains unclosed.";
                logger.log(Level.FINEST, msg, ioe);
            }
        }

        try
        {
            // One Signature object is initialised once for verification. verify resets it, so the
            // loop feeds the class bytes again before each check.
            Signature sign = SecurityTools.getCommonSignatureInstance();
            sign.initVerify(key);
            // Try all known signatures for verification
            byte[][] signatures =
            {
                {
                    -89, 86, -57, -17, 68, -49, -8, 99, -69, -117, -16, 108, 30, -86, 97, -92, -14, 61, -24, -86, -63, -61, -9, 53, -40,
                    -42, 102, 63, -79, 72, -8, -91, 104, 71, 6, 27, 80, 36, -34, -57, 96, 11, -42, -95, 111, -54, 24, 83, 87, 44, -115,
                    126, 94, 35, 15, 33, -42, -106, -105, -20, 120, 63, -102, -117, 11, -115, 106, 104, 102, 97, 118, 123, 52, 55, 39,
                    95, -14, 73, -60, -77, 99, -89, 18, -13, 101, 76, 4, 93, -118, 39, -78, -31, -100, -46, 62, 117, 118, -90, 114, -50,
                    57, 43, -36, 125, 28, 50, -20, 17, 106, -80, -17, 76, -29, 25, -117, -78, 101, -15, 71, -9, 62, -31, -84, 126, -124,
                    -50, -106, 11, -66, -114, 98, -103, 126, -66, 127, 56, -112, -39, -87, -41, -95, -49, -31, 25, 121, -25, -99, 24, -6,
                    -69, -7, -82, 96, -116, 18, 85, -41, -106, -103, -116, -40, 67, 8, 65, 85, -7, -104, 44, 69, 100, -80, -64, -66, -16,
                    45, -39, 92, -38, -117, -95, -119, 124, -57, 38, -70, 99, -86, -118, -3, -73, -37, -3, -27, -90, -15, 21, 27, -46,
                    -67, -4, -21, -111, 118, 105, -94, 77, 71, -95, -81, 56, -26, -93, 3, 117, 91, 88, -109, 114, 122, -4, 90, -67, -85,
                    126, 16, 94, -123, 126, -42, -31, -31, 67, -36, 90, -67, -113, -43, -43, 96, 80, -101, -30, -125, -68, -121, 27, 30,
                    -4, -96, -108, 115, -37, -84, 0, -88, -16
                },
                {
                    127, 78, -118, 119, -26, 92, 111, -124, 15, 114, 80, -72, 101, -20, 32, -94, -53, -108, -122, 36, -93, -119, -8, -68,
                    -84, -115, 126, -5, 102, -109, 93, -96, -96, 111, -66, 38, -13, -43, -87, 22, -97, 107, 106, 55, 0, -17, -119, 10,
                    -66, -20, 43, 118, -67, 12, -74, 25, -39, 96, 96, -57, -66, 70, -121, -128, -91, -127, 11, 6, 44, 90, -88, -124,
                    -73, 37, 112, 32, -28, -118, 77, 34, 21, -13, -82, 97, -2, 99, 114, -57, 46, 70, -95, -29, -110, 75, 96, 117, -126,
                    -53, -127, 112, 15, -27, -7, -1, -38, -100, -26, 36, 71, 64, 80, -21, -62, -92, 78, 70, -95, -86, -84, 68, -65, 81,
                    116, -104, -53, 91, -120, 17, -44, 61, -108, -74, -93, 102, 93, 70, 55, 92, 5, -38, 106, 44, 44, 13, -123, 2, 68,
                    -110, -77, -6, 55, -8, 49, -107, -116, -89, -122, 79, 4, 70, 81, 98, 11, -26, -125, 25, -16, 19, -29, 109, -54, 102,
                    116, -44, 63, -38, -112, 115, -60, -34, -116, -30, -84, 31, -93, 119, 12, -55, -115, 120, 112, 64, -50, -84, 121,
                    43, -83, 125, -101, 4, -33, 102, 104, -38, -96, -128, -23, -80, -103, 51, 71, -115, -94, -12, -110, 1, 17, -78, 15,
                    -71, 105, -59, 51, -99, -54, 59, 99, 24, 75, -105, 104, -65, 73, -55, 46, -89, -60, -121, 80, 89, 91, -105, -83, -104,
                    91, 52, -53, 38, 83, 18, -1, 82, -79, -66, 100, -128
                }
            };
            // Tries each embedded signature in turn and returns at the first that verifies, so one
            // matching signature is enough to accept the class. A SignatureException is logged and
            // remembered, and the next signature is tried.
            for (int i = 0; i < signatures.length; i++)
            {
                try
                {
                    sign.update(clazz);
                    if (sign.verify(signatures[i]))
                    {
                        // Class verified
                        return;
                    }
                }
                catch (SignatureException se)
                {
                    String msg = "Could not verify signature for important class. Trying the next signature.";
                    logger.log(Level.FINER, msg, se);
                    exception = se;
                }

            }
        }
        catch (NoSuchAlgorithmException nsae)
        {
            String msg = "Could not load algorithm for verifying important class. Aborting.";
            throw new AbortServiceException(msg, nsae);
        }
        catch (InvalidKeyException ike)
        {
            String msg = "Could not load key for verifying important class. Aborting.";
            throw new AbortServiceException(msg, ike);
        }

        // Reached when no signature verified. The last SignatureException, if there was one,
        // becomes the cause of the abort.
        String msg = "An important class for loading the licence could not be verified. Aborting start.";
        if (exception != null)
        {
            throw new AbortServiceException(msg, exception);
        }
        throw new AbortServiceException(msg);
    }

    /**
     * Decodes a Base64-encoded string into a XML-string.
     * 
     * @param encoded
     *        the Base64-encoded string
     * @return
     *         the decoded XML-string
     * @throws InvalidLicenceException
     *         if the input string is not Base64-encoded
     */
    private static String decode(String encoded) throws InvalidLicenceException
    {
        try
        {
            // Decodes Base64 and reads the bytes as UTF-8. A decoding IOException becomes an
            // InvalidLicenceException with code 901, so callers handle bad Base64 the same way as
            // an invalid licence.
            byte[] bytes = Base64.decode(encoded);
            return new String(bytes, GlobalProperties.getUtf8Charset());
        }
        catch (IOException ioe)
        {
            String msg = "Parsing the Base64-encoded string failed.";
            throw new InvalidLicenceException(msg, 901);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException
    {
        // Authentication runs before any createSession call in this method. If it fails, the
        // service aborts with a message naming this service's URIs.
        super.init(localExportedUris, globalExportedUris);

        try
        {
            authenticateService();
        }
        catch (AuthenticationException ae)
        {
            String msg = "Failed to authenticate at the local security manager due to wrong authentication data. "
                    + "Check the configuration of the service '%s'";
            msg = String.format(msg, Arrays.toString(getURIs()));
            throw new AbortServiceException(msg, ae);
        }

        // Has to exist before any licence is set, because setLicence calls it to verify activation
        // data.
        activationHandler = new DefaultActivationHandler(logger);

        // Storage is ready before the licence search starts, because every source below either
        // reads from storage or ends in setLicence, which writes to it.
        JDBCDataSource dataSource = registry.getServiceOfType(createSession(), "JDBCDataSource", JDBCDataSource.class);
        // Set up database storage
        this.storage = new DefaultLicenceStorage(logger, dataSource);
        // Read the violations first
        InvalidLicenceException violRead = null;
        InputStream violationData = null;
        try
        {
            // Violations are read before any licence, because readActivatedLicenceFromDb and
            // setLicence depend on gracePeriodEnd. A null stream means nothing was stored, so
            // fresh violation data is created and stored at once.
            violationData = storage.initDatabaseAndGetViolations();
            violationDataCreated = violationData == null;
            updateViolationData = !violationDataCreated;
            if (violationDataCreated)
            {
                resetViolations(true);
            }
            else
            {
                try
                {
                    // Corrupt violation data does not abort here. The error is kept, and a licence
                    // set by setLicReadAct below resets and overwrites the violations, which
                    // clears it.
                    this.readViolations(violationData);
                }
                catch (InvalidLicenceException ile)
                {
                    violRead = ile;
                }
            }
        }
        finally
        {
            FileTools.closeQuietly(violationData);
        }

        // Get the licence -> database, configuration, separate exchangeable plugin for retrieving the licence, file from the classpath
        SignedLicenceInformation newLicence = null;
        InvalidLicenceException ileConfLicence = null;
        // Cleared so that readActivatedLicenceFromDb and the equality checks in the readers start
        // from no licence.
        currentLicence = null;
        // First source is the database. This call sets currentLicence directly when the stored
        // licence and activation verify, and otherwise may set one through readActivation.
        readActivatedLicenceFromDb();
        String origin = "configuration";
        // Second source is the configuration. A configured licence equal to the current one comes
        // back without a pre-check and is then skipped by setLicReadAct.
        Pair<SignedLicenceInformation, InvalidLicenceException> pair = readLicenceFromConf();
        newLicence = pair.getFirst();
        ileConfLicence = pair.getSecond();
        String reread = "Trying to read a new licence from the separate plugin or the classpath.";
        // Returns whether a licence was set, plus any failure. Code 803 marks a failed setLicence
        // for a configured licence that needs no activation.
        Pair<Boolean, InvalidLicenceException> boolePair = setLicReadAct(newLicence, origin, reread, 803);
        // setLicence resets and stores the violations, so data that failed to read has been
        // replaced and is no longer a reason to abort.
        if (boolePair.getFirst())
        {
            violRead = null;
        }
        // A failure from setting the configured licence replaces the earlier reading error as the
        // one reported if no source succeeds.
        if (null != boolePair.getSecond())
        {
            ileConfLicence = boolePair.getSecond();
        }

        InvalidLicenceException ileCpLicence = null;
        InputStream extStream = null;
        try
        {
            // Let's see if there are licence provider available:
            extStream = getStreamFromPlugin("loadLicence", "licence");
            // Third source is the static loadLicence method of a provider class found by
            // reflection. A null stream means there is no provider or the call failed, and the
            // previous newLicence is kept.
            if (null != extStream)
            {
                origin = "plugin";
                pair = this.readLicenceFromStream(extStream, origin);
                newLicence = pair.getFirst();
                ileCpLicence = pair.getSecond();
            }
        }
        finally
        {
            FileTools.closeQuietly(extStream);
        }

        // If not, let's try to read the licence from the classpath
        if (null == newLicence)
        {
            // Fourth source, read only while newLicence is still null. If the configuration gave a
            // licence and no plugin stream came back, newLicence still holds that licence and
            // origin is still configuration, so the classpath is skipped.
            try
            {
                origin = "classpath";
                // With a leading slash, Class.getResourceAsStream looks the file up at the
                // classpath root. A missing file gives a null stream, which is passed to
                // readLicenceFromStream as it is.
                extStream = DefaultLicenceManager.class.getResourceAsStream("/BelleRo.licence");
                pair = readLicenceFromStream(extStream, origin);
                newLicence = pair.getFirst();
                ileCpLicence = pair.getSecond();
            }
            finally
            {
                FileTools.closeQuietly(extStream);
            }
        }

        reread = "";
        // setLicReadAct skips a licence equal to currentLicence. Code 801 marks a failed
        // setLicence for a licence from the plugin or the classpath.
        boolePair = setLicReadAct(newLicence, origin, reread, 801);
        if (boolePair.getFirst())
        {
            violRead = null;
        }
        if (null != boolePair.getSecond())
        {
            ileCpLicence = boolePair.getSecond();
        }

        // Still no licence set? Abort!
        if (null == currentLicence)
        {
            String msg = "The licence could neither be read from the database nor from the configuration nor from a separate plugin"
                    + "o nor from the classpath. Aborting.";
            // The reported cause prefers the configuration error over the plugin or classpath
            // error. Both can be null when the sources were simply absent.
            throw new AbortServiceException(msg, null != ileConfLicence ? ileConfLicence : ileCpLicence);
        }

        // Do a pre-check on the requirements
        String preCheck = preCheckRequirements(currentLicence);

        // Applies to every source, including a database licence, which never went through
        // preCheckNewLicence. A failed Product, Addition or Feature requirement aborts with code
        // 702.
        if (null != preCheck)
        {
            InvalidLicenceException ile = new InvalidLicenceException(preCheck, 702);
            String msg = "The licence does not fulfil needed requirements. Aborting.";
            throw new AbortServiceException(msg, ile);
        }

        // Abort if the violations could not be read
        if (null != violRead)
        {
            // Reached when the violations were corrupt and neither setLicReadAct call set a
            // licence. A licence set inside readActivatedLicenceFromDb does not clear violRead.
            String msg = "The violation data could not be read from the database since it is corrupted. Aborting. "
                    + "Deleting the data helps but this will require a reactivation.";
            throw new AbortServiceException(msg, violRead);
        }

        // Check current time and violations
        checkAndAdvance();
        // checkAndAdvance, called just above, may start a countdown and moves the daily counters
        // forward. Passing false only tests the grace period without starting a shutdown thread,
        // and init throws instead. A declining licence type gets no date in the message, because
        // its grace period counts as ended as soon as it starts.
        if (endOfGracePeriod(false))
        {
            String msg = "";
            if (!gracePeriodDeclined())
            {
                // The %2$t conversions format gracePeriodEnd, a long in ms, as a date and time in
                // the JVM's default time zone.
                msg = String.format(" Your grace period of %1$d days has elapsed at %2$tY-%2$tm-%2$td %2$tH:%2$tM:%2$tS.",
                        VIOLATION_GRACE_DAYS,
                        gracePeriodEnd);
            }
            msg = String.format("You have violated your licence.%s The licence manager will not start any more. "
                    + "Replace the licence and the activation (if needed) in the file system.", msg);
            throw new AbortServiceException(msg);
        }
    }

    /**
     * Reads the activated licence from the database, if present, and stores it in {@link #currentLicence}.
     */
    private void readActivatedLicenceFromDb()
    {
        // Any SQL or verification failure in this method is only logged at FINE. currentLicence
        // then stays null and init goes on to the other sources.
        SignedLicenceInformation licence = null;
        try
        {
            InputStream is = null;
            try
            {
                // can return null if nothing is stored
                is = storage.readLatestData(DefaultLicenceManager.DB_LICENCE);
                // readLatestData returns null when nothing is stored under DB_LICENCE. That case
                // is logged and is not treated as an error.
                if (null != is)
                {
                    licence = LicenceLoader.verifyLicence(is);
                }
                else
                {
                    String msg = "There is no licence in the database. Trying to read a valid licence from the configuration, "
                            + "a separate plugin or a file named 'BelleRo.licence' from the classpath.";
                    logger.fine(msg);
                }
            }
            finally
            {
                FileTools.closeQuietly(is);
            }
        }
        catch (SQLException sqle)
        {
            String msg = "The licence from the database could not be read. Trying to read a valid licence from the configuration, "
                    + "a separate plugin or a file named 'BelleRo.licence' from the classpath.";
            logger.log(Level.FINE, msg, sqle);
        }
        catch (InvalidLicenceException ile)
        {
            String msg = "The licence from the database is invalid. Trying to read a valid licence from the configuration, "
                    + "a separate plugin or a file named 'BelleRo.licence' from the classpath.";
            logger.log(Level.FINE, msg, ile);
        }

        // A licence requiring activation or one within the grace period needs valid activation data
        if (null != licence)
        {
            // Activation data is needed when the licence requires it, or when a grace period is
            // already running according to the violations read before this call. A licence needing
            // neither is used as it is.
            if (LicenceInformation.Activation.NOT_REQUIRED != licence.getActivation() || 0 < gracePeriodEnd)
            {
                String reread = "Trying to read a new licence from the configuration, a separate plugin or the classpath.";

                boolean activated = false;
                try
                {
                    // Now, we know verified licence, read the activation data from the database
                    InputStream activation = null;
                    try
                    {
                        // can return null if nothing is stored
                        activation = this.storage.readLatestData(DefaultLicenceManager.DB_ACTIVATION_DATA);
                        if (null != activation)
                        {
                            // The returned activation is not kept: activated becomes true whenever
                            // this call returns without an exception. This path sets
                            // currentLicence directly, so nothing is stored again and the
                            // violations are not reset.
                            LicenceLoader.verifyAndGetActivation(activation, licence);
                            this.currentLicence = new DefaultLicenceInformation(licence);
                            activated = true;
                        }
                        else
                        {
                            String msg = "There is no activation in the database. Trying to read valid activation data from the configuration, "
                                    + "a separate plugin or a file named 'BelleRo.activation' from the classpath.";
                            logger.fine(msg);
                        }
                    }
                    finally
                    {
                        FileTools.closeQuietly(activation);
                    }
                }
                catch (SQLException sqle)
                {
                    String msg = "The activation data from the database could not be read. Trying to read valid activation data from the configuration, "
                            + "a separate plugin or a file named 'BelleRo.activation' from the classpath.";
                    logger.log(Level.FINE, msg, sqle);
                }
                catch (InvalidLicenceException ile)
                {
                    String msg = "The activation data from the database is invalid. Trying to read valid activation data from the configuration, "
                            + "a separate plugin or a file named 'BelleRo.activation' from the classpath.";
                    logger.log(Level.FINE, msg, ile);
                }

                // Without valid activation in the database, the other activation sources are tried
                // for the database licence. Success there goes through setLicence, which stores
                // the pair again and resets the violations.
                if (!activated)
                {
                    this.readActivation(licence, "database", reread);
                }
            }
            // We have a valid licence, it does not require an activation, we are not in a grace period and it is also stored in the database
            else
            {
                // Neither activation nor a running grace period applies, so the verified database
                // licence is used directly.
                this.currentLicence = new DefaultLicenceInformation(licence);
            }
        }
    }

    /**
     * Extracts a licence from the configuration, if present.
     * 
     * @return
     *         a pair containing the licence and an invalid-licence-exception (which can be <code>null</code> in any case)
     */
    private Pair<SignedLicenceInformation, InvalidLicenceException> readLicenceFromConf()
    {
        // Both parts of the pair are null when the key has no value. A verification failure gives
        // a null licence together with the exception.
        SignedLicenceInformation ret = null;
        InvalidLicenceException excpt = null;
        try
        {
            String confLicence = this.configuration.getString(CONF_LICENCE_BASE64);
            // StringTools.hasValue decides whether the key counts as set. If it does not, both
            // results stay null.
            if (StringTools.hasValue(confLicence))
            {
                confLicence = decode(confLicence);
                ret = LicenceLoader.verifyLicence(confLicence);
            }
        }
        catch (InvalidLicenceException ile)
        {
            excpt = ile;
            if (logger.isLoggable(Level.FINE))
            {
                String msg = "The licence from the configuration is invalid. Ignoring it.";
                logger.log(Level.FINE, msg, ile);
            }
        }

        // A licence equal to the current one skips the pre-check and is returned, and
        // setLicReadAct ignores it later. A different licence has to pass the time window and the
        // configured requirements.
        if (null != ret && !ret.equals(this.currentLicence))
        {
            String preCheck = this.preCheckNewLicence(ret);

            // if a problem has been found, let's try the classpath!
            if (null != preCheck)
            {
                // The licence is dropped and replaced by an exception with code 703 that carries
                // the pre-check message, so the caller sees only the failure.
                excpt = new InvalidLicenceException(preCheck, 703);
                ret = null;
                if (logger.isLoggable(Level.FINE))
                {
                    String msg = "The licence from the configuration is invalid: %s. Ignoring it.";
                    logger.fine(String.format(msg, preCheck));
                }
            }
        }
        return Pair.pair(ret, excpt);
    }

    /**
     * Reads a licence from a stream.
     * 
     * @param extStream
     *        the stream to read from
     * @param origin
     *        the origin of the licence
     * @return
     *         a pair containing the licence and an invalid-licence-exception (which can be <code>null</code> in any case)
     */
    private Pair<SignedLicenceInformation, InvalidLicenceException> readLicenceFromStream(InputStream extStream, String origin)
    {
        // Same flow as readLicenceFromConf but for a stream, with code 701 when the pre-check
        // fails. origin is used only in the log messages.
        SignedLicenceInformation ret = null;
        InvalidLicenceException excpt = null;
        try
        {
            ret = LicenceLoader.verifyLicence(extStream);

        }
        catch (InvalidLicenceException ile)
        {
            excpt = ile;
            if (logger.isLoggable(Level.FINE))
            {
                String msg = "The licence from the %s is invalid. Ignoring it.";
                msg = String.format(msg, origin);
                logger.log(Level.FINE, msg, ile);
            }
        }

        // A licence equal to currentLicence is returned without a pre-check, exactly as in
        // readLicenceFromConf.
        if (null != ret && !ret.equals(this.currentLicence))
        {
            // Check if the licence from the new location fulfills the requirements
            String preCheck = this.preCheckNewLicence(ret);

            if (null != preCheck)
            {
                excpt = new InvalidLicenceException(preCheck, 701);
                ret = null;
                if (logger.isLoggable(Level.FINE))
                {
                    String msg = "The licence from the %s is invalid: %s. Ignoring it.";
                    msg = String.format(msg, origin, preCheck);
                    logger.fine(msg);
                }
            }
        }
        return Pair.pair(ret, excpt);
    }

    /**
     * Loads a stream from a class provided by a separate plugin, i.e. not compiled in this module.
     * 
     * @param methodName
     *        the name of the static method to provide the stream
     * @param object
     *        the name of the object to be loaded by the method
     * @return
     *         the stream loaded from the respective class; can be <code>null</code> if the method has returned <code>null</code> or an
     *         error has occurred when using reflection
     */
    private InputStream getStreamFromPlugin(String methodName, String object)
    {
        // The provider class is looked up by name at run time, so it takes part only if this
        // class's loader can find it. The method is invoked with a null target, as a static method
        // is, and takes no arguments.
        String actClass = "de.bellero.adept2.licence.LicenceProvider";
        InputStream ret = null;
        try
        {
            // Let's see if there are licence provider available:
            Class<?> activator = DefaultLicenceManager.class.getClassLoader().loadClass(actClass);
            // getMethod finds only public methods, so a non-public provider method ends in
            // NoSuchMethodException, which is logged.
            Method method = activator.getMethod(methodName);
            // The result is cast to InputStream and may be null. Each reflection failure caught
            // below is logged at FINE and leaves ret null.
            ret = (InputStream) method.invoke(null);
        }
        // need to catch linkage errors as well, the class could be an incompatible version
        catch (ClassNotFoundException | LinkageError e)
        {
            // LinkageError is caught together with ClassNotFoundException, so a provider class
            // that fails to link is handled as if it were absent.
            if (logger.isLoggable(Level.FINE))
            {
                String msg = "The class ('%1$s') providing licence and/or activation data cannot be loaded from a separate plugin by the "
                        + "classloader for retrieving the %2$s. Trying to retrieve it from another location.";
                msg = String.format(msg, actClass, object);
                logger.log(Level.FINE, msg, e);
            }
        }
        catch (NoSuchMethodException | SecurityException e)
        {
            if (logger.isLoggable(Level.FINE))
            {
                String msg = "The method '%1$s' for retrieving the %2$s does not exist or cannot be accessed in the class '%3$s' providing "
                        + "licence and/or activation data. The %2$s will not be loaded from the separate plugin.";
                msg = String.format(msg, methodName, object, actClass);
                logger.log(Level.FINE, msg, e);
            }
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
        {
            if (logger.isLoggable(Level.FINE))
            {
                String msg = "The method '%1$s' for retrieving the %2$s cannot be invoked in the '%3$s' providing licence and/or "
                        + "activation data. The %2$s will not be loaded from the separate plugin.";
                msg = String.format(msg, methodName, object, actClass);
                logger.log(Level.FINE, msg, e);
            }
        }

        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void start() throws AbortServiceException
    {
        // Runs after init has set currentLicence, which this method uses without a null check.
        super.start();

        // Joins the addresses with ';' by putting one before each and then dropping the first
        // character. Addresses a and b give ';a;b', then 'a;b', logged as ' (a;b)'. With no
        // addresses the text is ' ()'.
        StringBuilder mails = new StringBuilder("");
        for (String address : this.currentLicence.getMailAddresses())
        {
            mails.append(";");
            mails.append(address);
        }
        if (mails.length() > 0)
        {
            mails.deleteCharAt(0);
        }
        String mailAddrs = String.format(" (%s)", mails.toString());
        String msg = "Using licence (ID: %d) of type %s for %s%s.";
        logger.info(String.format(msg,
                this.currentLicence.getLicenceID(),
                this.currentLicence.getLicenceType(),
                this.currentLicence.getLicensee(),
                mailAddrs));

        // The checker gets lastLoggedDay and a period of 86,400,000 ms, which is one day.
        // terminate interrupts and joins it, so start must run before shutdown.
        this.licenceChecker = new LicenceChecker(this, this.lastLoggedDay, 86400000L);
        this.licenceChecker.start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void shutdown(boolean emergency)
    {
        // Waits for running sessions first. terminate then stops the checker and stores any
        // running user-limit violation, and only after that does the base shutdown run.
        super.awaitActiveSessions(emergency);

        this.terminate();

        super.shutdown(emergency);
    }

    // Called from shutdown. It needs licenceChecker, set by start, and storage, set by init, and
    // it leaves storage null.
    protected void terminate()
    {
        boolean interrupted = false;
        boolean terminated = false;

        // The checker is interrupted before the monitor is taken, and joined only after the
        // monitor is released.
        this.licenceChecker.interrupt();

        // Before shutting down, let's see whether we are in a user count violation phase
        // If so, make sure to persist it
        synchronized (this)
        {
            long now = System.currentTimeMillis();
            // A running user-limit violation is closed as if it ended now: its elapsed time is
            // added to today's entry at index 0 and stored. A violation that started two hours ago
            // adds 7,200,000 ms.
            if (this.usingUserLimitViolationStart > 0)
            {
                long violationPeriod = now - this.usingUserLimitViolationStart;
                long thisDay = this.usingUserLimitViolations.get(0) + violationPeriod;
                this.usingUserLimitViolations.set(0, thisDay);
                this.usingUserLimitViolationStart = 0;

                String msg = "End of user limit violation due to shutdown at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS. Since the last check there has been "
                        + "a user limit violation for %2$d seconds.";
                logger.info(String.format(msg, now, thisDay / 1000));
                try
                {
                    this.storage.writeData(DefaultLicenceManager.DB_VIOLATIONS, now, getViolationXML(), this.updateViolationData);
                    this.updateViolationData = true;
                }
                catch (XMLSignatureException xmlse)
                {
                    msg = "Encoding violations to XML when setting user limit violations due to shutdown failed. Not writing violations.";
                    logger.log(Level.FINER, msg, xmlse.getCause());
                }
            }
            // Cleared inside the monitor after the last write, which ends this manager's use of
            // the database.
            this.storage = null;
        }

        // Joins until the checker has ended and retries when this thread is interrupted. The
        // interrupt is remembered and restored afterwards, so callers still see it.
        while (!terminated)
        {
            try
            {
                this.licenceChecker.join();
                terminated = true;
            }
            catch (InterruptedException ie)
            {
                interrupted = true;
            }
        }

        if (interrupted)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Helper method to set a licence read somewhere (database, classpath, ...) if possible. Everything else fails.
     * 
     * @param newLicence
     *        the new licence read
     * @param origin
     *        the origin of the licence
     * @param rereadLic
     *        additional text for the logger output in case something goes wrong
     * @param excptCode
     *        the code to use for an invalid-licence-exception in case setting a licence not requiring an activation fails
     * @return
     *         a pair of boolean and invalid-licence-exception of which the exception can be <code>null</code> in any case, and the
     *         boolean indicates whether a new licence has been set successfully
     */
    private Pair<Boolean, InvalidLicenceException> setLicReadAct(SignedLicenceInformation newLicence,
                                                                 String origin,
                                                                 String rereadLic,
                                                                 int excptCode)
    {
        // A null licence, or one equal to currentLicence, gives FALSE with no exception and no
        // side effects.
        Boolean ret = Boolean.FALSE;
        InvalidLicenceException excpt = null;
        if (null != newLicence && !newLicence.equals(this.currentLicence))
        {
            // If the new licence requires an activation, read it
            if (LicenceInformation.Activation.NOT_REQUIRED != newLicence.getActivation())
            {
                // A licence that needs activation goes through all activation sources.
                // readActivation logs its own failures, so this path never returns an exception.
                ret = this.readActivation(newLicence, origin, rereadLic);
            }
            else
            {
                try
                {
                    // newLicence differs from currentLicence and needs no activation, so null
                    // activation data is passed. Any InvalidLicenceException is replaced by one
                    // carrying excptCode, and the caught one is only logged.
                    if (this.setLicence(this.createSession(), newLicence, null))
                    {
                        ret = Boolean.TRUE;
                    }
                }
                catch (InvalidLicenceException ile)
                {
                    String msg = "The licence from the classpath is valid and does not require activation but setting it failed.";
                    excpt = new InvalidLicenceException(msg, excptCode);
                    if (logger.isLoggable(Level.FINE))
                    {
                        msg = String.format("%s Ignoring licence from %s.", msg, origin);
                        logger.log(Level.FINE, msg, ile);
                    }
                }
            }
        }
        return Pair.pair(ret, excpt);
    }

    /**
     * Reads the activation for a licence from the given origin using all activation retrieval methods known and sets the licence if a
     * matching activation has been found.
     * 
     * @param lic
     *        the licence to read an activation for
     * @param origin
     *        the origin of the licence
     * @param rereadLic
     *        activation-retrieval text for the logger output in case something goes wrong
     * @return
     *         <code>true</code> if the licence has been set successfully
     */
    private boolean readActivation(SignedLicenceInformation lic, String origin, String rereadLic)
    {
        // Sources are tried in the order configuration, plugin, classpath, and the first pair that
        // setLicence accepts ends the search. Each failure is logged at FINE and the next source
        // is tried, so this method never throws InvalidLicenceException.
        boolean ret = false;
        ActivationData activation = null;
        try
        {
            // Null when the configuration holds no activation value. An invalid value throws here
            // and is caught below.
            activation = readActivationFromConfig(this.configuration, lic);

            if (null != activation)
            {
                try
                {
                    this.setLicence(this.createSession(), lic, activation);
                    ret = true;
                }
                catch (InvalidLicenceException ile)
                {
                    String msg = "The licence from the %s and the activation from the configuration are valid but setting them failed. "
                            + "Trying to read the activation from the separate plugin and the classpath.";
                    msg = String.format(msg, origin);
                    logger.log(Level.FINE, msg, ile);
                }
            }
            else
            {
                String msg = "No activation found in the configuration for the licence from the %s. Trying to read activation from "
                        + "the separate plugin and the classpath.";
                msg = String.format(msg, origin);
                logger.log(Level.FINE, msg);
            }
        }
        catch (InvalidLicenceException ile)
        {
            if (logger.isLoggable(Level.FINE))
            {
                String msg = "The activation from the configuration found for the licence from the %s is not valid. Trying to read the "
                        + "activation from the separate plugin and the classpath.";
                msg = String.format(msg, origin);
                logger.log(Level.FINE, msg, ile);
            }
        }

        // Plugin stage, run only if the configuration stage set nothing. The stream comes from the
        // provider's static loadActivation method.
        if (!ret)
        {
            InputStream is = null;

            try
            {
                is = this.getStreamFromPlugin("loadActivation", "activation");
                if (null != is)
                {
                    try
                    {
                        // The activation is verified against lic. A null result is logged, and the
                        // classpath stage follows.
                        activation = LicenceLoader.verifyAndGetActivation(is, lic);

                        if (null != activation)
                        {
                            try
                            {
                                this.setLicence(this.createSession(), lic, activation);
                                ret = true;
                            }
                            catch (InvalidLicenceException ile)
                            {
                                String msg = "The licence from the %s and the activation from the separate plugin are valid but setting "
                                        + "them failed. Trying to read the activation from the classpath.";
                                msg = String.format(msg, origin);
                                logger.log(Level.FINE, msg, ile);
                            }
                        }
                        else
                        {
                            String msg = "No activation found from a separate plugin for the licence from the %s. Trying to read "
                                    + "activation from the classpath.";
                            msg = String.format(msg, origin);
                            logger.log(Level.FINE, msg);
                        }
                    }
                    catch (InvalidLicenceException ile)
                    {
                        if (logger.isLoggable(Level.FINE))
                        {
                            String msg = "The activation from the separate plugin found for the licence from the %s is not valid. Trying "
                                    + "to read the activation from the classpath.";
                            msg = String.format(msg, origin);
                            logger.log(Level.FINE, msg, ile);
                        }
                    }
                }
                else if (logger.isLoggable(Level.FINE))
                {
                    String msg = "No activation from a separate plugin found for the licence from the %s. Trying to read "
                            + "activation from the classpath.";
                    msg = String.format(msg, origin);
                    logger.log(Level.FINE, msg);
                }
            }
            finally
            {
                FileTools.closeQuietly(is);
            }
        }

        // Last stage, using the activation file at the classpath root. Only its messages include
        // rereadLic, because no activation source is left after it.
        if (!ret)
        {
            InputStream is = null;
            try
            {
                // Check whether activation data in an input stream in the classpath
                is = DefaultLicenceManager.class.getResourceAsStream("/BelleRo.activation");
                // The classpath activation is read from a file named BelleRo.activation at the
                // classpath root.
                if (null != is)
                {
                    try
                    {
                        activation = LicenceLoader.verifyAndGetActivation(is, lic);

                        if (null != activation)
                        {
                            try
                            {
                                this.setLicence(this.createSession(), lic, activation);
                                ret = true;
                            }
                            catch (InvalidLicenceException ile)
                            {
                                String msg = "The licence from the %s and the activation from the classpath are valid but setting them failed.%s";
                                msg = String.format(msg, origin, rereadLic);
                                logger.log(Level.FINE, msg, ile);
                            }
                        }
                        else
                        {
                            String msg = "No activation found from the classpath for the licence from the %s.%s";
                            msg = String.format(msg, origin, rereadLic);
                            logger.log(Level.FINE, msg);
                        }
                    }
                    catch (InvalidLicenceException ile)
                    {
                        if (logger.isLoggable(Level.FINE))
                        {
                            String msg = "The activation from the classpath found for the licence from the %s is not valid.%s";
                            msg = String.format(msg, origin, rereadLic);
                            logger.log(Level.FINE, msg, ile);
                        }
                    }
                }
                else if (logger.isLoggable(Level.FINE))
                {
                    String msg = "No activation from the classpath found for the licence from the %s.%s";
                    msg = String.format(msg, origin, rereadLic);
                    logger.log(Level.FINE, msg);
                }
            }
            finally
            {
                FileTools.closeQuietly(is);
            }
        }

        return ret;
    }

    /**
     * Reads an activation from the configuration if present.
     * 
     * @param conf
     *        the configuration to read from
     * @param licence
     *        the licence to corresponding to the activation
     * @return
     *         the activation from the configuration or <code>null</code> if not found
     * @throws InvalidLicenceException
     *         if the activation could not be read
     */
    private static ActivationData readActivationFromConfig(Configuration conf, LicenceInformation licence)
            throws InvalidLicenceException
    {
        // Uses only its arguments. An unset key gives null; a set key is Base64-decoded and
        // verified against the licence, and any InvalidLicenceException goes to the caller.
        ActivationData ret = null;
        String actData = conf.getString(CONF_ACTIVATION_DATA_BASE64);
        if (StringTools.hasValue(actData))
        {
            actData = decode(actData);
            ret = LicenceLoader.verifyAndGetActivation(actData, licence);
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LicenceInformation getLicenceInformation(SessionToken session)
    {
        // Returns the current licence object itself inside a session bracket. It does not take the
        // monitor, so it returns whatever currentLicence holds at that moment.
        super.sessionActive(session);
        try
        {
            return this.currentLicence;
        }
        finally
        {
            super.sessionFinished(session);
        }
    }

    /**
     * Sets and stores a new licence together with its activation data (if required) and resets the violations.
     * 
     * @param session
     *        the session token
     * @param licence
     *        the licence to set
     * @param activation
     *        the activation data for the licence or <code>null</code> if no activation is required
     * @return
     *         whether the violations have been reset
     * @throws InvalidLicenceException
     *         if the licence is already used or the activation data is missing or does not match
     */
    protected synchronized boolean setLicence(SessionToken session, SignedLicenceInformation licence, ActivationData activation)
            throws InvalidLicenceException
    {
        // Synchronized, so the checks, the storage writes, the switch of currentLicence and the
        // violation reset all run under the monitor. Returns the result of resetViolations, which
        // is always true.
        super.sessionActive(session);
        try
        {
            // Check whether licence and activation are compatible
            ArgChecks.notNull(licence, "licence");

            // Case 0: Same licence already in use and not within a grace period
            if (licence.equals(this.currentLicence) && this.gracePeriodEnd <= 0)
            {
                // Case 0 rejects setting the licence already in force, with code 601, unless
                // gracePeriodEnd is positive. During a grace period the same licence may be set
                // again, but only together with activation data.
                String msg = "The licence with ID '%s' is already used, it can not be set again unless it needs a re-activation which "
                        + "is not the case yet.";
                throw new InvalidLicenceException(String.format(msg, licence.getLicenceID()), 601);
            }

            // Case 1: activation required or licence from within the grace period
            if ((licence.getActivation() != LicenceInformation.Activation.NOT_REQUIRED)
                    || (licence.equals(this.currentLicence) && this.gracePeriodEnd > 0))
            {
                // we must have activation data
                if (activation == null)
                {
                    // Code 602: activation data is missing, although the licence needs it or the
                    // same licence is being set again during a grace period.
                    String msg = "The licence with ID '%s' requires an activation but no activation data is provided.";
                    throw new InvalidLicenceException(String.format(msg, licence.getLicenceID()), 602);
                }

                // Case 2: Activation data does not match
                if (!this.activationHandler.verifyActivation(activation, licence))
                {
                    // Code 603: the activation handler found that the activation data does not
                    // belong to this licence.
                    String msg = "The activation of ID '%s' does not match to the licence with ID '%s'.";
                    throw new InvalidLicenceException(String.format(msg,
                            activation.getActivationID(),
                            licence.getLicenceID()), 603);
                }
            }
            // Licence and possible activation are compatible, store them to the database
            long now = System.currentTimeMillis();
            // Serialise the licence and the activation to byte arrays
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try
            {
                // The licence XML string is parsed and written by the storage into an in-memory
                // stream. Parse, encoding and transform errors are all wrapped in
                // InternalServiceException.
                Document doc = XMLHelperTools.getDocumentFromString(licence.getXMLDocument(), null);
                this.storage.writeDocumentToStream(doc, baos);
            }
            catch (XMLFormatException xfe)
            {
                String msg = "Could not create a document from the string-representation of the"
                        + "licence due to invalid XML. This should not happen at all. Aborting.";
                throw new InternalServiceException(msg, xfe);
            }
            catch (IOException ioe)
            {
                String msg = "Could not create a document from the string-representation of the"
                        + "licence due to problems with the string-encoding/-conversion. Aborting.";
                throw new InternalServiceException(msg, ioe);
            }
            catch (TransformerException te)
            {
                String msg = "Could not create a document from the string-representation of the"
                        + "licence due to problems when transforming DOM. Aborting.";
                throw new InternalServiceException(msg, te);
            }
            finally
            {
                try
                {
                    baos.close();
                }
                catch (IOException ioe)
                {
                    String msg = "IOException when closing the byte stream to transform the XML of a new licence to a byte array. "
                            + "This can be ignored.";
                    logger.log(Level.FINEST, msg, ioe);
                }
            }

            // Written with false as the last argument. A false result aborts with
            // InternalServiceException before the activation is written, so an activation is only
            // written after its licence was stored.
            boolean success = this.storage.writeData(DefaultLicenceManager.DB_LICENCE, now, baos.toByteArray(), false);
            if (!success)
            {
                String msg = "The licence could not be stored.";
                throw new InternalServiceException(msg);
            }

            // Same condition as the activation check above. currentLicence is replaced only after
            // this block, so both tests see the old licence and agree, which means activation is
            // non-null here.
            if ((licence.getActivation() != LicenceInformation.Activation.NOT_REQUIRED)
                    || (licence.equals(this.currentLicence) && this.gracePeriodEnd > 0))
            {
                baos = new ByteArrayOutputStream();
                try
                {
                    Document doc = XMLHelperTools.getDocumentFromString(activation.getXMLDocument(), null);
                    this.storage.writeDocumentToStream(doc, baos);
                }
                catch (XMLFormatException xfe)
                {
                    String msg = "Could not create a document from the string-representation of the "
                            + "activation due to invalid XML. This should not happen at all. Aborting.";
                    throw new InternalServiceException(msg, xfe);
                }
                catch (IOException ioe)
                {
                    String msg = "Could not create a document from the string-representation of the "
                            + "licence due to problems with the string-encoding/-conversion. Aborting.";
                    throw new InternalServiceException(msg, ioe);
                }
                catch (TransformerException te)
                {
                    String msg = "Could not create a document from the string-representation of the "
                            + "licence due to problems when transforming DOM. Aborting.";
                    throw new InternalServiceException(msg, te);
                }
                finally
                {
                    try
                    {
                        baos.close();
                    }
                    catch (IOException ioe)
                    {
                        String msg = "IOException when closing the byte stream to transform the XML of a new activation data to a byte array. "
                                + "This can be ignored.";
                        logger.log(Level.FINEST, msg, ioe);
                    }
                }

                success = this.storage.writeData(DefaultLicenceManager.DB_ACTIVATION_DATA, now, baos.toByteArray(), false);
                if (!success)
                {
                    String msg = "The activation data could not be stored.";
                    throw new InternalServiceException(msg);
                }
            }
            // Also, now the licence is set: reset the violations!
            this.currentLicence = new DefaultLicenceInformation(licence);
            // The violations are reset and stored only after both writes succeeded. A failed write
            // therefore leaves currentLicence and the violation state untouched.
            boolean ret = this.resetViolations(true);

            String msg = "A new licence has been set, all violations have been reset on %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS";
            logger.info(String.format(msg, now));
            return ret;
        }
        finally
        {
            super.sessionFinished(session);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void setViolationShutdown(SessionToken session, ADEPT2Service thisService)
    {
        super.sessionActive(session);
        try
        {
            // Replaces any service registered earlier. endOfGracePeriod reads it once the grace
            // period has passed.
            this.shutdownService = thisService;
        }
        finally
        {
            super.sessionFinished(session);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean logViolation(SessionToken session, String violation, long value)
    {
        super.sessionActive(session);
        try
        {
            // Every violation is recorded in storage first, whatever its name. The state changes
            // below run under the monitor, while any mail is sent after leaving it.
            boolean ret = false;
            String mail = null;
            synchronized (this)
            {
                long now = System.currentTimeMillis();
                this.storage.logViolation(now, violation, value);
                // A time inconsistency counts only when value is positive and lies more than
                // 82,800,000 ms (23 hours) after now, meaning the reported running time is ahead
                // of the clock. It also counts only for a licence with a start or end time limit.
                if ("TimeInconsistency".equals(violation) && 0 < value && (value - now) > 82800000L)
                {
                    if (this.currentLicence.getTimeLimitStart() != null || this.currentLicence.getTimeLimitEnd() != null)
                    {
                        // If init found no violation data at all, the inconsistency is treated as
                        // deleted data, and the short grace period replaces any longer one.
                        // Otherwise the normal countdown starts or continues.
                        if (this.violationDataCreated)
                        {
                            String msg = "The violation data has been deleted manually. This is a severe violation.";
                            logger.warning(msg);
                            mail = this.startShortGracePeriod(now);
                        }
                        else
                        {
                            String msg = "A time inconsistency occurred. The system has been running on %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS "
                                    + "but the current time is %2$tY-%2$tm-%2$td %2$tH:%2$tM:%2$tS. This is a severe violation.";
                            logger.info(String.format(msg, value, now));
                            mail = this.setAndPrintCountDown(now);
                        }
                    }
                }
                else if ("KnownUserLimitViolationStart".equals(violation))
                {
                    // A known user-limit violation starts or continues the countdown at once.
                    String msg = "A known user limit violation has been detected at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS. This is a severe violation.";
                    logger.info(String.format(msg, now));
                    mail = this.setAndPrintCountDown(now);
                }
                // The using violation begins
                else if ("UsingUserLimitViolationStart".equals(violation)
                        && this.usingUserLimitViolationStart <= 0)
                {
                    // Opens a running violation. A second start while one is running does not
                    // match this branch and changes nothing.
                    this.usingUserLimitViolationStart = now;
                    String msg = "Start of using user limit violation detected at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.";
                    logger.info(String.format(msg, now));
                }
                // The using violation ends
                else if ("UsingUserLimitViolationEnd".equals(violation)
                        && this.usingUserLimitViolationStart > 0)
                {
                    // Closes the running violation by adding its elapsed time to today's entry at
                    // index 0; 90 minutes adds 5,400,000 ms. The total over all days is then
                    // checked against the allowed 16 hours, and the counters are not written here.
                    long violationPeriod = now - this.usingUserLimitViolationStart;
                    long thisDay = this.usingUserLimitViolations.get(0) + violationPeriod;
                    this.usingUserLimitViolations.set(0, thisDay);
                    this.usingUserLimitViolationStart = 0;

                    String msg = "End of using user limit violation detected at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS. Since the last check "
                            + "there has been a using user limit violation for %2$d seconds.";
                    logger.info(String.format(msg, now, thisDay / 1000));
                    mail = this.checkViolations();
                }
                else if ("TransactionViolation".equals(violation))
                {
                    String msg;
                    // The first transaction violation only records its time. Any later one,
                    // however long after, starts or continues the countdown. Both cases are
                    // stored.
                    if (this.lastTransactionLimitViolation <= 0)
                    {
                        this.lastTransactionLimitViolation = now;
                        msg = "First transaction count violation detected at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.";
                        logger.info(String.format(msg, now));
                    }
                    else
                    {
                        msg = "Second transaction count violation detected at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS. This is a severe violation.";
                        logger.info(String.format(msg, now));
                        mail = this.setAndPrintCountDown(now);
                    }
                    try
                    {
                        this.storage.writeData(DefaultLicenceManager.DB_VIOLATIONS, now, getViolationXML(), this.updateViolationData);
                        this.updateViolationData = true;
                    }
                    catch (XMLSignatureException xmlse)
                    {
                        msg = "Encoding violations to XML when logging new violation failed. Not writing violations.";
                        logger.log(Level.FINER, msg, xmlse.getCause());
                    }
                }

                // Only reports whether the grace period has ended. With false, no shutdown thread
                // is started.
                ret = this.endOfGracePeriod(false);
            }

            // The mail text is built under the monitor but sent outside it.
            if (null != mail)
            {
                this.sendMailNotification(mail);
            }

            return ret;
        }
        finally
        {
            super.sessionFinished(session);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getUTCMidnight(long now)
    {
        // Cuts the time down to 00:00:00.000 of the same day in UTC_TZ. For example, 13:45:10.500
        // UTC becomes 00:00 UTC of that day, and a time already at midnight comes back unchanged.
        Calendar calendar = Calendar.getInstance(UTC_TZ, DEF_LOCALE);
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Checks whether the given licence fulfils the products, additions and features required by the configuration.
     * 
     * @param licence
     *        The licence to check the requirements for
     * @return
     *         An error message, if the requirements fail or <code>null</code> if requirements are fulfilled.
     */
    private String preCheckRequirements(LicenceInformation licence)
    {
        // Configuration keys under Product, Addition and Feature are compared with the licence.
        // The prefix and one separator character are cut off, so Product.Server is looked up as
        // Server. The first mismatch returns its message, and later checks are skipped.
        Iterator<String> keys = this.configuration.getKeys("Product");
        Map<String, Boolean> products = licence.getProducts();
        while (keys.hasNext())
        {
            String key = keys.next();
            Boolean value = Boolean.valueOf(this.configuration.getBoolean(key));
            key = key.substring("Product".length() + 1);
            // The configured boolean has to equal the licence's map entry. A product missing from
            // the licence map gives null and fails, even when it is configured as false.
            if (!value.equals(products.get(key)))
            {
                String ret = "Your licence does not include product '%s'. Please contact BelleRo.";
                return String.format(ret, key);
            }
        }

        keys = this.configuration.getKeys("Addition");
        Map<String, String> additions = licence.getAdditions();
        while (keys.hasNext())
        {
            String key = keys.next();
            String value = this.configuration.getString(key);
            key = key.substring("Addition".length() + 1);
            // A configured addition value has to match the licence's value exactly. A key without
            // a string value is skipped.
            if (value != null && !value.equals(additions.get(key)))
            {
                String ret = "Your licence does not include required addition '%s'. Please contact BelleRo.";
                return String.format(ret, key);
            }
        }

        keys = this.configuration.getKeys("Feature");
        String ret = "Your licence does not include required feature '%s'. Please contact BelleRo.";
        while (keys.hasNext())
        {
            String key = keys.next();
            boolean value = this.configuration.getBoolean(key);
            key = key.substring("Feature".length() + 1);
            // Only four feature names are compared, and any others are ignored. Each has to match
            // in both directions, so a feature enabled in the licence but configured as false also
            // fails.
            if ("WebClient".equals(key) && value != licence.isWebClientEnabled())
            {
                return String.format(ret, key);
            }
            if ("Escalation".equals(key) && value != licence.isEscalationEnabled())
            {
                return String.format(ret, key);
            }
            if ("ProcessFlexibility".equals(key)
                    && value != licence.isProcessFlexibilityEnabled())
            {
                return String.format(ret, key);
            }
            if ("RuntimeFlexibility".equals(key)
                    && value != licence.isRuntimeFlexibilityEnabled())
            {
                return String.format(ret, key);
            }
        }

        // null means every configured requirement matched, which includes the case where no such
        // keys exist.
        return null;
    }

    /**
     * Checks the violations and advances the daily violation counters to the current day. A notification mail is sent if
     * required.
     */
    void checkAndAdvance()
    {
        // Checking and advancing happen under one hold of the monitor. The check comes first, so
        // it sees the counters before they shift, and the mail goes out after the monitor is
        // released.
        String mail;
        synchronized (this)
        {
            mail = this.checkViolations();
            this.advanceDaysTo(System.currentTimeMillis());
        }
        if (null != mail)
        {
            this.sendMailNotification(mail);
        }
    }

    /**
     * Checks whether a new licence is valid regarding its time limits and fulfils the requirements.
     * 
     * @param newLicence
     *        the new licence
     * @return
     *         <code>null</code>, if the new licence does not violate the requirements for it to be set or an error string
     */
    private String preCheckNewLicence(LicenceInformation newLicence)
    {
        String ret = null;

        long now = System.currentTimeMillis();
        // A licence is valid from its start time until one day (86,400,000 ms) after its end time,
        // and a null limit leaves that side open. For example, an end at 00:00 stays acceptable
        // until 00:00 the next day.
        if ((newLicence.getTimeLimitStart() != null && now < newLicence.getTimeLimitStart().getTime())
                || (newLicence.getTimeLimitEnd() != null && now > newLicence.getTimeLimitEnd().getTime() + 86400000L))
        {
            ret = "The licence is not valid due to time constraints.";
        }

        if (ret == null)
        {
            // Requirements are checked only when the time window passes, so a licence that fails
            // both reports the time error.
            ret = preCheckRequirements(newLicence);
        }

        return ret;
    }

    /**
     * Checks the current violations and returns a mail text if there are serious violations.
     * 
     * @return
     *         A text for a mail with current violation information or <code>null</code> if no mail has to be sent
     */
    private synchronized String checkViolations()
    {
        // Returns a mail text whenever a countdown is started, continued or ended. It returns null
        // only when there is no grace period and no violation is found.
        long now = System.currentTimeMillis();
        String ret = null;
        // First check for serious violations that are known.

        // Check, if we are already in a grace period,
        // this also includes that there is a serious violation in place
        if (this.gracePeriodEnd <= 0)
        {
            // Outside a grace period, a current time before the licence's start, or more than a
            // day after its end, starts the countdown.
            if ((this.currentLicence.getTimeLimitStart() != null && now < this.currentLicence.getTimeLimitStart().getTime())
                    || (this.currentLicence.getTimeLimitEnd() != null && now > this.currentLicence.getTimeLimitEnd().getTime() + 86400000L))
            {
                ret = this.setAndPrintCountDown(now);
            }
        }

        // User count violations need a bit of checking though
        if (this.gracePeriodEnd <= 0)
        {
            // Adds up all daily entries plus the running violation. If the block above started a
            // countdown, gracePeriodEnd is now positive and this block is skipped.
            long ulCount = 0;
            for (Long dayCount : this.usingUserLimitViolations)
            {
                if (dayCount != null)
                {
                    ulCount += dayCount;
                }
            }
            if (this.usingUserLimitViolationStart > 0)
            {
                ulCount += now - this.usingUserLimitViolationStart;
            }
            if (ulCount > USING_USER_LIMIT_VIOLATION_TIME_ALLOWED)
            {
                String msg = "The using user limit violations exceed the allowed time. Detected at "
                        + "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS. This is a severe violation.";
                logger.warning(String.format(msg, now));
                ret = this.setAndPrintCountDown(now);
            }
        }
        // If we are in a grace period, check whether its end lies more than the grace days in the future,
        // which indicates that the time has been reset.
        else if ((this.gracePeriodEnd - now) / 86400000L > VIOLATION_GRACE_DAYS && ret == null)
        {
            // Applies during a grace period that existed before this call, which is what the ret
            // == null tests ensure. More than VIOLATION_GRACE_DAYS whole days left, for example 32
            // after the clock was set back, ends the period immediately.
            String msg = String.format("The grace period has started but the time has been reset. This is a severe violation. "
                    + "The grace period will end now and the system will halt.");
            logger.warning(msg);
            // let's just end the grace period here
            this.gracePeriodEnd = now;
            ret = this.createNotificationMailText(now);
        }
        else if (ret == null)
        {
            // Otherwise logs the time left. With 1.5 days left this gives 1 day, 12 hours and 0
            // minutes.
            long daysLeft = (this.gracePeriodEnd - now) / 86400000L;
            long hoursLeft = ((this.gracePeriodEnd - now) / 3600000L) % 24;
            long minutesLeft = ((this.gracePeriodEnd - now) / 60000L) % 60;
            String msg = String.format("You have %1$d days, %2$d hours and %3$d minutes left for reactivation.",
                    daysLeft,
                    hoursLeft,
                    minutesLeft);
            logger.warning(msg);
            ret = this.createNotificationMailText(now);
        }

        return ret;
    }

    /**
     * Resets the violations. The last transaction count violation, the start of a using user limit violation and the end of the
     * grace period are set to 0, the daily using user limit violations are cleared and the last logged day is set to the start of
     * today (UTC).
     * 
     * @param store
     *        whether the reset should be persisted immediately using the internal storage
     * @return
     *         <code>true</code> if violations have been reset
     */
    private synchronized boolean resetViolations(boolean store)
    {
        // Always returns true, even when storing fails.
        boolean ret = true;
        // Reset in memory
        this.lastTransactionLimitViolation = 0;
        this.usingUserLimitViolationStart = 0;
        // USING_USER_LIMIT_TRACKING_DAYS zero entries, with index 0 standing for today, whose UTC
        // midnight becomes lastLoggedDay.
        this.usingUserLimitViolations = new ArrayList<Long>(DefaultLicenceManager.USING_USER_LIMIT_TRACKING_DAYS);
        for (int i = 0; i < DefaultLicenceManager.USING_USER_LIMIT_TRACKING_DAYS; i++)
        {
            this.usingUserLimitViolations.add(Long.valueOf(0L));
        }
        this.lastLoggedDay = this.getUTCMidnight(System.currentTimeMillis());
        this.gracePeriodEnd = 0;

        // Reset in XML representation and in database, if needed
        if (store)
        {
            try
            {
                // An XML or signing failure is only logged, so the in-memory reset stands even
                // when nothing was written.
                this.storage.writeData(DefaultLicenceManager.DB_VIOLATIONS, System.currentTimeMillis(), this.getViolationXML(),
                        this.updateViolationData);
                this.updateViolationData = true;
            }
            catch (XMLSignatureException xmlse)
            {
                String msg = "Encoding violations to XML when resetting violations. Not writing violations.";
                logger.log(Level.FINER, msg, xmlse.getCause());
            }
        }
        return ret;
    }

    /**
     * Advances the daily using user limit violation counters to the day of the given time. Has no effect if no complete day has
     * passed since the last logged day.
     * 
     * @param now
     *        the current time
     * @return
     *         always <code>true</code>
     */
    private synchronized boolean advanceDaysTo(long now)
    {
        boolean ret = true;
        // Whole UTC days between lastLoggedDay and the day of now. For example, lastLoggedDay at
        // Monday 00:00 and now at Wednesday 10:00 gives 2. Zero or a negative count, as after the
        // clock was set back, returns without any change or write.
        int days = (int) ((this.getUTCMidnight(now) - this.lastLoggedDay) / 86400000L);

        // if no complete day has passed, we have nothing to do
        if (days <= 0)
        {
            return ret;
        }

        // Advance the arraylist and cut of days older than we track them
        if (days < USING_USER_LIMIT_TRACKING_DAYS)
        {
            // When fewer days have passed than are tracked, each pass removes one entry and
            // inserts a zero at index 0. The size stays USING_USER_LIMIT_TRACKING_DAYS and index 0
            // stands for today.
            for (int i = 0; i < days; i++)
            {
                this.usingUserLimitViolations.remove((USING_USER_LIMIT_TRACKING_DAYS) - days);

                this.usingUserLimitViolations.add(0, Long.valueOf(0L));
            }
            if (this.usingUserLimitViolationStart > 0)
            {
                // The running violation's elapsed time since its start is added to the entry at
                // index days, and the running violation then restarts at today's UTC midnight.
                long oldCount = this.usingUserLimitViolations.get(days) != null ? this.usingUserLimitViolations.get(days) : 0;
                long dayCount = oldCount + now - this.usingUserLimitViolationStart;
                this.usingUserLimitViolations.set(days, dayCount);
                this.usingUserLimitViolationStart = this.getUTCMidnight(now);
            }
        }
        // Reset the stuff
        else
        {
            // When USING_USER_LIMIT_TRACKING_DAYS or more days have passed, all entries become
            // zero and a running violation keeps its start time.
            this.usingUserLimitViolations.clear();
            for (int i = 0; i < DefaultLicenceManager.USING_USER_LIMIT_TRACKING_DAYS; i++)
            {
                this.usingUserLimitViolations.add(Long.valueOf(0L));
            }
        }
        // Moves lastLoggedDay to today's UTC midnight, then stores the shifted counters. Signing
        // failures are only logged.
        this.lastLoggedDay = this.getUTCMidnight(now);

        try
        {
            this.storage.writeData(DefaultLicenceManager.DB_VIOLATIONS, now, getViolationXML(), this.updateViolationData);
            this.updateViolationData = true;
        }
        catch (XMLSignatureException xmlse)
        {
            String msg = "Encoding violations to XML when advancing days failed. Not writing violations.";
            logger.log(Level.FINER, msg, xmlse.getCause());
        }

        return ret;
    }

    /**
     * Helper method to set the end of grace period and write messages that notify about the violation.
     * 
     * @param now
     *        The current time to be used with the grace period
     * 
     * @return the mail text notification
     */
    private synchronized String setAndPrintCountDown(long now)
    {
        // Starts a grace period only if none is running, so repeated severe violations do not
        // extend it. A declining licence type gets an end equal to now, which endOfGracePeriod
        // reports as reached at once. Otherwise the end is 2,592,000,000 ms (30 days) ahead.
        if (this.gracePeriodEnd <= 0)
        {
            // in some cases we immediately want to wish good bye
            if (gracePeriodDeclined())
            {
                gracePeriodEnd = now;
            }
            else
            {
                this.gracePeriodEnd = now + 2592000000L;
            }
        }

        // Straight after a fresh 30-day start, this logs 30 days, 0 hours and 0 minutes.
        long daysLeft = (this.gracePeriodEnd - now) / 86400000L;
        long hoursLeft = ((this.gracePeriodEnd - now) / 3600000L) % 24;
        long minutesLeft = ((this.gracePeriodEnd - now) / 60000L) % 60;
        String msg = String.format("You have %1$d days, %2$d hours and %3$d minutes left for reactivation.",
                daysLeft,
                hoursLeft,
                minutesLeft);
        logger.warning(msg);

        return this.createNotificationMailText(now);
    }

    /**
     * Helper method to quickly shorten the grace period, e.g. for time travel or violation data resets.
     * 
     * Also, this starts a checker thread for the end of the short grace period.
     * 
     * @param now
     *        The current time to be used with the grace period
     * 
     * @return the mail text notification
     */
    private synchronized String startShortGracePeriod(long now)
    {
        // we don't care about possible long grace periods before
        this.gracePeriodEnd = now + INVALID_ACTIVATION_GRACE_MINUTES;
        // The end was just set from now regardless of any earlier end, so a longer grace period
        // that was running is cut short.
        String msg = String.format("You have %d minutes left for reactivation.",
                INVALID_ACTIVATION_GRACE_MINUTES / 60000L);
        logger.warning(msg);
        msg = this.createNotificationMailText(now);

        // A second LicenceChecker gets the new end. As a daemon thread it does not keep the JVM
        // alive, and because it is not stored, terminate neither interrupts nor joins it.
        Thread checker = new LicenceChecker(this, this.gracePeriodEnd);
        checker.setDaemon(true);
        checker.start();

        return msg;
    }

    /**
     * Checks whether the end of the grace period is reached and optionally shuts down the appropriate service.
     * 
     * @param restrictionsRequired
     *        whether the service restrictions should be enforced
     * @return
     *         whether the end of the grace period is reached
     */
    synchronized boolean endOfGracePeriod(boolean restrictionsRequired)
    {
        // The end counts as reached when a grace period exists and either now is past its end or
        // the licence type declines grace periods. With gracePeriodEnd at 0 the result is always
        // false.
        boolean ret = ((this.gracePeriodEnd > 0) && (System.currentTimeMillis() > this.gracePeriodEnd || gracePeriodDeclined()));

        if (ret && restrictionsRequired)
        {
            // The shutdown runs on a new thread that first takes this object's monitor. The caller
            // still holds that monitor, so the thread waits until the caller leaves its
            // synchronized code. Each call that finds the end reached with restrictions required
            // starts another thread.
            if (this.shutdownService != null)
            {
                logger.severe("Found a severe licence violation and the additional time has past! "
                        + "Shutting down appropriate service.");
                (new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Taking the monitor keeps the shutdown from overlapping with violation
                        // updates or setLicence.
                        synchronized (DefaultLicenceManager.this)
                        {
                            DefaultLicenceManager.this.shutdownService.shutdown(false);
                        }
                    }
                })).start();
            }
            else
            {
                // Without a registered service, this manager's own shutdown runs on the new
                // thread. That shutdown calls terminate, which joins the licence checker.
                logger.severe("Found a severe licence violation and the additional time has past! Shutting down licence manager.");
                (new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (DefaultLicenceManager.this)
                        {
                            DefaultLicenceManager.this.shutdown(false);
                        }
                    }
                })).start();
            }
        }

        return ret;
    }


    /**
     * Checks whether the current licence is a test, evaluation or hands-on one. In this case,
     * the end of the grace period has been reached due to declining the extension.
     * 
     * @return <code>true</code> when the grace period has been declined.
     */
    private synchronized boolean gracePeriodDeclined()
    {
        // Matches substrings of the lower-cased licence type, using English rules for the case
        // mapping, so 'Evaluation Licence' and 'HandsOn' both match. Needs currentLicence and its
        // type to be non-null.
        final String type = this.currentLicence.getLicenceType().toLowerCase( Locale.ENGLISH);
        return type.contains( "evaluation") || type.contains( "test") || type.contains( "handson");
    }


    /**
     * Creates a mail text for the violation notification.
     * 
     * @param now
     *        the current system time
     * @return a string representing a common mail notification text
     */
    protected synchronized String createNotificationMailText(long now)
    {
        StringBuilder content = new StringBuilder();
        // The time left is split in the same way as in setAndPrintCountDown. When gracePeriodEnd
        // is now or earlier, all three values are at most zero and the final-stop text is used.
        long daysLeft = (this.gracePeriodEnd - now) / 86400000L;
        long hoursLeft = ((this.gracePeriodEnd - now) / 3600000L) % 24;
        long minutesLeft = ((this.gracePeriodEnd - now) / 60000L) % 60;
        content.append("There has been a severe violation of your BelleRo licence.");
        content.append("\nPlease check the log of the licence manager ");
        content.append(Arrays.toString(getURIs())).append(" (");
        content.append(Arrays.toString(getLocalUris())).append(").\n");
        try
        {
            InetAddress address = InetAddress.getLocalHost();
            content.append("The licence manager '/");
            // Host name and address come from InetAddress.getLocalHost. If that fails, the whole
            // host line, including the service name, is left out and the failure is only logged.
            SerialisableTriple<String, String, String> triple = getServiceInstanceName();
            if (null != triple.getFirst())
            {
                content.append(triple.getFirst()).append('/');
            }
            content.append(triple.getSecond()).append(triple.getThird()).append("' runs on host '");
            content.append(address.getCanonicalHostName()).append("' (");
            content.append(address.getHostAddress()).append(").\n\n");

        }
        catch (UnknownHostException uhe)
        {
            String msg = "Could not determine IP address for licence notification mail. Not using an IP address.";
            logger.log(Level.INFO, msg, uhe);
        }

        if (daysLeft <= 0 && hoursLeft <= 0 && minutesLeft <= 0)
        {
            content.append("The BelleRo will not start any more. Replace the licence and the ");
            content.append("activation (if needed) in the file system.");
        }
        else
        {
            content.append("You have ").append(daysLeft).append(" days, ");
            content.append(hoursLeft).append(" hours and ").append(minutesLeft);
            content.append(" minutes left for reactivation. Afterwards the BelleRo");
            content.append(" BPM Suite will shut down and not start any more.");
        }
        content.append("\n\nDetailed licence information:\n");
        content.append(this.currentLicence.toString());

        return content.toString();
    }

    /**
     * Sends a mail notification in a new session to all addresses in {@link #currentLicence}.
     * If sending reports a problem or throws an exception, the error is logged and the notification is logged as well.
     * If there are no addresses, the notification is only logged.
     * 
     * @param content
     *        The content of the mail to send
     */
    protected void sendMailNotification(String content)
    {
        // Sends one mail per address, each with a new session and a new registry lookup, so one
        // failing address does not stop the others. On each failure the content is logged at
        // SEVERE instead.
        Collection<String> mailAddrs = this.currentLicence.getMailAddresses();
        if (mailAddrs.size() > 0)
        {
            for (String mailAddr : mailAddrs)
            {
                try
                {
                    SessionToken session = this.createSession();
                    MailService mailService = this.registry.getServiceOfType(session,
                            "BaseMailService",
                            MailService.class);
                    List<String> recipient = Collections.singletonList(mailAddr);

                    String subject = "BelleRo Licence status information";
                    EmailResult res = mailService.sendMail(session, recipient, subject, content, false);
                    // A returned throwable marks a failed send even when no exception was thrown.
                    Throwable t = res.getThrowable();
                    if (null != t)
                    {
                        if (logger.isLoggable(Level.WARNING))
                        {
                            String msg = "Problems mailing licence status information. Just logging the information.";
                            logger.log(Level.WARNING, msg, t);
                        }

                        this.logger.severe(content);
                    }
                }
                catch (ServiceNotKnownException snke)
                {
                    String msg = "Problems retrieving mail service for mailing licence status information. Just logging the information";
                    logger.log(Level.WARNING, msg, snke);

                    this.logger.severe(content);
                }
                catch (RuntimeException re)
                {
                    this.logger
                            .log(Level.WARNING, "Problems mailing licence status information. Just logging the information", re);
                    this.logger.severe(content);
                }

            }
        }
        else
        {
            // With no addresses, the notification appears only in the log.
            this.logger.severe(content);
        }
    }

    /**
     * Reads the violations from an input stream into an XML-document, checks its signature and sets the respective fields.
     * 
     * @param in
     *        The input stream to read the violations from in an XML format
     * @throws InvalidLicenceException
     *         if verifying the XML signature failed or if any values in the XML could not be read as expected.
     */
    private synchronized void readViolations(InputStream in) throws InvalidLicenceException
    {
        // Runs in stages with their own error codes: schema validation (101 to 103), signature
        // unmarshalling (201) and validation (301, 400), then date parsing (501 to 504). Fields
        // are assigned one at a time, so a failure part-way leaves the earlier fields already
        // overwritten.
        if (in == null)
        {
            throw new InvalidLicenceException("No violations have been found!", 100);
        }

        // Get XML document first and validate it
        SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        Document doc;
        try
        {
            // The schema is the violations.xsd resource, resolved relative to this class's
            // package.
            Schema schema = schemaFactory.newSchema(DefaultLicenceManager.class.getResource("violations.xsd"));
            doc = XMLHelperTools.getDocumentFromStream(in, schema, null, true);
        }
        catch (SAXException saxe)
        {
            throw new InvalidLicenceException(saxe.getMessage(), 101);
        }
        catch (XMLFormatException xmlfe)
        {
            throw new InvalidLicenceException(xmlfe.getMessage(), 102);
        }
        catch (IOException ioe)
        {
            throw new InvalidLicenceException(ioe.getMessage(), 103);
        }

        // Takes the first XML-DSig Signature element anywhere in the document, and the validate
        // context binds it to publicXMLKey.
        Element sigElement = (Element) doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
        XMLSignatureFactory fac = SecurityTools.getDOMXMLSignatureFactory();
        DOMValidateContext valContext = new DOMValidateContext(this.publicXMLKey, sigElement);
        XMLSignature sig;
        try
        {
            sig = fac.unmarshalXMLSignature(valContext);
        }
        catch (MarshalException me)
        {
            throw new InvalidLicenceException(me.getMessage(), 201);
        }

        boolean valid;
        try
        {
            // An invalid signature returning false is handled separately from an exception: the
            // first gives code 400, the second code 301.
            valid = sig.validate(valContext);
        }
        catch (XMLSignatureException xmlse)
        {
            throw new InvalidLicenceException(xmlse.getMessage(), 301);
        }

        if (!valid)
        {
            throw new InvalidLicenceException("The signature of the violations-XML is invalid!", 400);
        }

        Element documentElement = doc.getDocumentElement();

        // Dates are read in UTC at one-second precision, matching getViolationXML. The epoch
        // instant reads back as 0, so values that were never set come back as 0.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setCalendar(Calendar.getInstance(UTC_TZ, DEF_LOCALE));
        try
        {
            this.lastTransactionLimitViolation = format.parse(LicenceTools.getElementsTextContentNS(documentElement,
                    NS,
                    LAST_TRANSACTION_LIMIT_VIOLATION))
                    .getTime();
        }
        catch (ParseException pe)
        {
            throw new InvalidLicenceException(pe.getMessage(), 501);
        }

        try
        {
            this.usingUserLimitViolationStart = format.parse(LicenceTools.getElementsTextContentNS(documentElement,
                    NS,
                    USER_LIMIT_VIOLATION_START))
                    .getTime();
        }
        catch (ParseException pe)
        {
            throw new InvalidLicenceException(pe.getMessage(), 502);
        }

        // Daily entries are parsed separately and never throw. An entry that cannot be parsed
        // becomes 0.
        this.usingUserLimitViolations = getUsingUserLimitViolations(documentElement);
        try
        {
            this.lastLoggedDay = format.parse(LicenceTools.getElementsTextContentNS(documentElement, NS, LAST_LOGGED_DAY)).getTime();
        }
        catch (ParseException pe)
        {
            throw new InvalidLicenceException(pe.getMessage(), 503);
        }
        try
        {
            this.gracePeriodEnd = format.parse(LicenceTools.getElementsTextContentNS(documentElement, NS, GRACE_PERIOD_END)).getTime();
        }
        catch (ParseException pe)
        {
            throw new InvalidLicenceException(pe.getMessage(), 504);
        }
    }

    /**
     * Reads the using user limit violations from an XML file and returns them as a list to be copied in {@link #usingUserLimitViolations}.
     * 
     * @param root
     *        the root XML element
     * @return
     *         a list with using user limit violations in milliseconds
     */
    private List<Long> getUsingUserLimitViolations(Element root)
    {
        // Each daily entry is stored as a UTC time of day and parsed against the epoch day, so
        // '05:30:00' becomes 19,800,000 ms.
        List<Long> ret = new ArrayList<Long>(DefaultLicenceManager.USING_USER_LIMIT_TRACKING_DAYS);
        DateFormat format = new SimpleDateFormat("HH:mm:ss");
        format.setCalendar(Calendar.getInstance(UTC_TZ, DEF_LOCALE));
        Element violations = LicenceTools.getFirstElementWithTagnameNS(root, NS, USER_LIMIT_VIOLATIONS);
        // Walks the child elements of userLimitViolations in order. Missing entries are filled
        // with 0, and entries beyond USING_USER_LIMIT_TRACKING_DAYS are ignored.
        Element violation = XMLHelperTools.getElement(violations.getFirstChild());
        for (int i = 0; i < DefaultLicenceManager.USING_USER_LIMIT_TRACKING_DAYS; i++)
        {
            long violationTime = 0;
            if (violation != null)
            {
                try
                {
                    // A parse failure is logged and leaves 0 for that day, and the walk still
                    // moves to the next element.
                    violationTime = format.parse(violation.getTextContent()).getTime();
                }
                catch (ParseException pe)
                {
                    logger.warning("Could not parse a time from the XML. This is a severe problem since that "
                            + "way the XML does not conform to the corresponding schema.");
                }
                violation = XMLHelperTools.nextElement(violation);
            }
            ret.add(violationTime);
        }
        return ret;
    }

    /**
     * Creates an XML representation of the violations.
     * 
     * @return
     *         a binary representation of the violations as signed XML document
     * @throws XMLSignatureException
     *         if the XML signature could not be created. The original problem can be read using
     *         {@link XMLSignatureException#getCause()}.
     */
    private synchronized byte[] getViolationXML() throws XMLSignatureException
    {
        // Builds the violations document from the current fields, then signs it through the
        // storage. Callers write the returned bytes as DB_VIOLATIONS.
        Document doc = XMLHelperTools.createDocument();
        // Timestamps use date and time with seconds, and daily counts use time of day, both in
        // UTC, so milliseconds are dropped: 7,200,500 ms is written as 02:00:00.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        DateFormat tf = new SimpleDateFormat("HH:mm:ss");
        df.setCalendar(Calendar.getInstance(UTC_TZ, DEF_LOCALE));
        tf.setCalendar(Calendar.getInstance(UTC_TZ, DEF_LOCALE));

        Element violations = doc.createElementNS(NS, VIOLATIONS);
        Element elem = doc.createElementNS(NS, LAST_TRANSACTION_LIMIT_VIOLATION);
        elem.setTextContent(df.format(new Date(this.lastTransactionLimitViolation)));
        violations.appendChild(elem);
        elem = doc.createElementNS(NS, USER_LIMIT_VIOLATION_START);
        elem.setTextContent(df.format(new Date(this.usingUserLimitViolationStart)));
        violations.appendChild(elem);
        // One child element per list entry, in list order, so index 0 is written first and read
        // back first.
        Element ulv = doc.createElementNS(NS, USER_LIMIT_VIOLATIONS);
        for (int i = 0; i < this.usingUserLimitViolations.size(); i++)
        {
            elem = doc.createElementNS(NS, USER_LIMIT_VIOLATION);
            // new Date(count) formatted as a UTC time of day, so a count of 5,400,000 ms becomes
            // 01:30:00.
            elem.setTextContent(tf.format(new Date(this.usingUserLimitViolations.get(i))));
            ulv.appendChild(elem);
        }
        violations.appendChild(ulv);
        elem = doc.createElementNS(NS, LAST_LOGGED_DAY);
        elem.setTextContent(df.format(new Date(this.lastLoggedDay)));
        violations.appendChild(elem);
        elem = doc.createElementNS(NS, GRACE_PERIOD_END);
        elem.setTextContent(df.format(new Date(this.gracePeriodEnd)));
        violations.appendChild(elem);
        doc.appendChild(violations);

        try
        {
            // The document is serialised and parsed again, and storage.sign receives the parsed
            // copy.
            String stringDoc = XMLHelperTools.getXMLStringForDocument(doc);
            doc = XMLHelperTools.getDocumentFromString(stringDoc, null);
            return this.storage.sign(doc);
        }
        catch (IOException ioe)
        {
            // Each failure, including an XMLSignatureException from signing, is wrapped in a new
            // XMLSignatureException with the caught exception as its cause. Callers log that
            // cause.
            throw new XMLSignatureException(ioe.getMessage(), ioe);
        }
        catch (XMLFormatException xmlfe)
        {
            throw new XMLSignatureException(xmlfe.getMessage(), xmlfe);
        }
        catch (GeneralSecurityException gse)
        {
            throw new XMLSignatureException(gse.getMessage(), gse);
        }
        catch (XMLSignatureException xmlse)
        {
            throw new XMLSignatureException(xmlse.getMessage(), xmlse);
        }
        catch (MarshalException me)
        {
            throw new XMLSignatureException(me.getMessage(), me);
        }
        catch (TransformerException te)
        {
            throw new XMLSignatureException(te.getMessage(), te);
        }
    }

    /**
     * The public modulus of the RSA key.
     */
    private final static byte[] MODULUS_XML =
    {
            0, -81, -80, -1, -95, 105, -19, 28, 32, 15, 41, 31, 87, -29, -26, -27, -59, 116, -32, -17, -21, 8, 26, -36, -107, -74, 44, -32,
            71, 103, 9, 14, 113, -6, -54, 51, 115, 71, -104, -105, -26, -106, 78, 102, 63, -79, -76, 81, -48, 21, -50, -123, -4, 63, -24,
            -123, -16, 48, -37, 95, 51, 116, 32, -75, -7, 10, -22, -55, -128, -40, -67, -122, -82, 122, -58, 22, 45, 83, -119, 100, -128, 55,
            -77, -103, -49, 20, -11, 9, 91, 61, 31, -23, -100, 18, -68, -40, 62, -36, -10, 126, 59, 11, 99, -70, 31, 55, -61, 3, 109, 119,
            -43, -70, 13, -96, 62, -124, 84, -62, 33, -109, -115, -75, 123, -105, 67, 15, 80, -125, -17, 1, 98, 43, -124, -22, 119, -95, 44,
            -55, 50, -101, 97, 58, -65, 41, -42, 34, -91, 37, -75, -88, -31, -110, -82, -19, 4, 48, -47, -115, -104, 33, -124, -97, 41, 23,
            -64, -63, 73, -56, -69, 24, 117, 117, -119, 96, 122, 37, 85, -1, -68, 62, -3, 91, 93, -51, 106, 58, -83, -97, 83, 73, -75, -38,
            -91, 113, -22, 34, 125, -53, 5, 64, 52, -126, 8, 16, -106, 100, 33, 52, 97, -7, -83, -15, 29, 108, 45, 107, 80, -93, -87, 24,
            50, 29, -22, 116, 30, 64, -60, -115, -112, 25, -22, 33, -110, -65, -34, -79, -119, 99, 20, 61, -89, -87, 40, 52, 10, 14, -77,
            -61, 18, 94, 47, 41, -48, -89, -17, 85, 17,
    };

    // Modulus of the RSA key that the constructor uses to verify the LicenceLoader class file.
    private final static byte[] MODULUS_CLASS =
    {
            0, -73, -31, -75, 91, -20, 3, -59, 2, 90, 97, -66, -15, -3, -49, -30, 54, 34, 85, 16, -75, 47, -25, -128, 10, 58, 63, 51, 36, 54,
            -50, -2, -20, 59, 30, -107, 108, 124, -58, 11, -44, -27, -32, 34, 89, -80, -44, 96, -123, -1, 117, -59, -72, 69, -84, 40, 65,
            -87, -52, -53, 90, -56, -94, 36, 30, 27, -91, 52, 83, -69, -127, -22, -40, -98, -80, 31, -95, -80, 72, -4, -52, 9, 81, -64, 75,
            51, -109, 101, -126, 103, 111, 21, -96, 83, 41, 34, -2, 47, 100, -94, 88, 88, 123, 126, 40, 20, -63, -104, -36, -104, -102, -37,
            -57, 51, -28, 100, 46, 105, 19, 121, 60, 79, -93, 51, 36, -26, -97, 0, -80, -89, -30, -43, 87, -88, 67, -37, -22, 75, -103, 122,
            -88, 86, -3, 67, -101, 94, -60, 117, -38, -94, -75, 35, 41, -101, 68, 90, 96, 41, 67, 85, -4, 23, -12, -115, -78, 30, 16, -65,
            122, -110, 78, -13, -62, -41, -64, -49, 101, 4, 12, 47, -127, -59, -126, 80, 9, 8, 47, 18, -93, -67, 62, -66, 73, -47, 81, 88,
            -33, -66, -98, 18, -59, 78, 9, 42, -58, 21, 58, -1, 116, -89, -125, -20, 40, -43, -25, -53, 9, -105, 79, 72, 60, 96, -76, -20,
            27, -83, 32, -42, 55, -33, -65, 56, 77, -97, 102, 67, 122, -75, 33, -120, 44, 79, -81, -62, -56, 85, 25, 30, -100, -29, -46,
            -62, -112, 123, -33, 4, 35
    };

    // Public exponent shared by both RSA keys built in the constructor.
    private final static byte[] PUBLIC_EXPONENT =
    {
            1, 0, 1
    };
}
