/*
 * Starts and guards a licence service. The constructor checks two class files against embedded RSA
 * signatures. init() then picks a licence from the database, the configuration or the classpath,
 * checks its activation, release, time limit and configured requirements, and aborts the service
 * when none fits. The chosen licence is held in currentLicence, while the signed violation record
 * (last activation, first transaction-limit violation, grace-period end) lives in volatile fields
 * and is written through DefaultLicenceStorage whenever it changes. logViolation() and
 * checkAndAdvance() feed violations in, set a grace-period end (one month ahead, sixty minutes, or
 * at once for licence types without grace) and send notification mails after the lock is released.
 * Calls must follow the order construction, init(), start(), because init() creates the storage
 * every later write uses and start() needs the chosen licence.
 */
package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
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
import de.bellero.adept2.model.common.LicenceConstants;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.common.defaultimplementation.DefaultLicenceInformation;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisableTriple;
import de.bellero.adept2.util.types.Triple;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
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
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.DigestMethod;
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
 * Declares the two configuration properties this service reads; each holds a Base64-encoded UTF-8
 * XML document, one the licence and one the activation data. The names come from the constants
 * below, so the description and any lookup through those constants share one spelling.
 */
@ConfigurationDescription(properties = { @Property(name = DefaultLicenceManager.CONF_LICENCE_BASE64, description =
    "The licence XML as UTF-8 string which is Base64-encoded. If this is set, it will be used before " +
    "the licence from the classpath."), @Property(name = DefaultLicenceManager.CONF_ACTIVATION_DATA_BASE64, description =
    "The licence activation data XML as UTF-8 string which is Base64-encdoded. If this is set, it will be used before " +
        "the activation data from the classpath.") })
public class DefaultLicenceManager extends AbstractAuthenticatedService implements LicenceManager {

  // Configuration key of the Base64-encoded licence XML, referenced by the configuration
  // description above.
  public static final String   CONF_LICENCE_BASE64                     = "LicenceBase64";

  // Configuration key of the Base64-encoded activation data XML, also named in the configuration
  // description.
  public static final String   CONF_ACTIVATION_DATA_BASE64             = "ActivationDataBase64";

  /**
   * The modulus of the RSA public key for verifying the signature of the violations XML.
   */
  private static final byte[]  MODULUS_XML                             = {
      0x00, (byte) 0xaf, (byte) 0xb0, (byte) 0xff, (byte) 0xa1, 0x69, (byte) 0xed, 0x1c, 0x20, 0x0f, 0x29, 0x1f, 0x57, (byte) 0xe3, (byte) 0xe6,
      (byte) 0xe5, (byte) 0xc5, 0x74, (byte) 0xe0, (byte) 0xef, (byte) 0xeb, 0x08, 0x1a, (byte) 0xdc, (byte) 0x95, (byte) 0xb6, 0x2c, (byte) 0xe0,
      0x47, 0x67, 0x09, 0x0e, 0x71, (byte) 0xfa, (byte) 0xca, 0x33, 0x73, 0x47, (byte) 0x98, (byte) 0x97, (byte) 0xe6, (byte) 0x96, 0x4e, 0x66,
      0x3f, (byte) 0xb1, (byte) 0xb4, 0x51, (byte) 0xd0, 0x15, (byte) 0xce, (byte) 0x85, (byte) 0xfc, 0x3f, (byte) 0xe8, (byte) 0x85, (byte) 0xf0,
      0x30, (byte) 0xdb, 0x5f, 0x33, 0x74, 0x20, (byte) 0xb5, (byte) 0xf9, 0x0a, (byte) 0xea, (byte) 0xc9, (byte) 0x80, (byte) 0xd8, (byte) 0xbd,
      (byte) 0x86, (byte) 0xae, 0x7a, (byte) 0xc6, 0x16, 0x2d, 0x53, (byte) 0x89, 0x64, (byte) 0x80, 0x37, (byte) 0xb3, (byte) 0x99, (byte) 0xcf,
      0x14, (byte) 0xf5, 0x09, 0x5b, 0x3d, 0x1f, (byte) 0xe9, (byte) 0x9c, 0x12, (byte) 0xbc, (byte) 0xd8, 0x3e, (byte) 0xdc, (byte) 0xf6, 0x7e,
      0x3b, 0x0b, 0x63, (byte) 0xba, 0x1f, 0x37, (byte) 0xc3, 0x03, 0x6d, 0x77, (byte) 0xd5, (byte) 0xba, 0x0d, (byte) 0xa0, 0x3e, (byte) 0x84,
      0x54, (byte) 0xc2, 0x21, (byte) 0x93, (byte) 0x8d, (byte) 0xb5, 0x7b, (byte) 0x97, 0x43, 0x0f, 0x50, (byte) 0x83, (byte) 0xef, 0x01, 0x62,
      0x2b, (byte) 0x84, (byte) 0xea, 0x77, (byte) 0xa1, 0x2c, (byte) 0xc9, 0x32, (byte) 0x9b, 0x61, 0x3a, (byte) 0xbf, 0x29, (byte) 0xd6, 0x22,
      (byte) 0xa5, 0x25, (byte) 0xb5, (byte) 0xa8, (byte) 0xe1, (byte) 0x92, (byte) 0xae, (byte) 0xed, 0x04, 0x30, (byte) 0xd1, (byte) 0x8d,
      (byte) 0x98, 0x21, (byte) 0x84, (byte) 0x9f, 0x29, 0x17, (byte) 0xc0, (byte) 0xc1, 0x49, (byte) 0xc8, (byte) 0xbb, 0x18, 0x75, 0x75,
      (byte) 0x89, 0x60, 0x7a, 0x25, 0x55, (byte) 0xff, (byte) 0xbc, 0x3e, (byte) 0xfd, 0x5b, 0x5d, (byte) 0xcd, 0x6a, 0x3a, (byte) 0xad,
      (byte) 0x9f, 0x53, 0x49, (byte) 0xb5, (byte) 0xda, (byte) 0xa5, 0x71, (byte) 0xea, 0x22, 0x7d, (byte) 0xcb, 0x05, 0x40, 0x34, (byte) 0x82,
      0x08, 0x10, (byte) 0x96, 0x64, 0x21, 0x34, 0x61, (byte) 0xf9, (byte) 0xad, (byte) 0xf1, 0x1d, 0x6c, 0x2d, 0x6b, 0x50, (byte) 0xa3,
      (byte) 0xa9, 0x18, 0x32, 0x1d, (byte) 0xea, 0x74, 0x1e, 0x40, (byte) 0xc4, (byte) 0x8d, (byte) 0x90, 0x19, (byte) 0xea, 0x21, (byte) 0x92,
      (byte) 0xbf, (byte) 0xde, (byte) 0xb1, (byte) 0x89, 0x63, 0x14, 0x3d, (byte) 0xa7, (byte) 0xa9, 0x28, 0x34, 0x0a, 0x0e, (byte) 0xb3,
      (byte) 0xc3, 0x12, 0x5e, 0x2f, 0x29, (byte) 0xd0, (byte) 0xa7, (byte) 0xef, 0x55, 0x11 };

  /**
   * The modulus of the RSA public key for verifying the signatures of the classes important for loading the licence.
   */
  private static final byte[]  MODULUS_CLASS                           = {
      0x00, (byte) 0xb7, (byte) 0xe1, (byte) 0xb5, 0x5b, (byte) 0xec, 0x03, (byte) 0xc5, 0x02, 0x5a, 0x61, (byte) 0xbe, (byte) 0xf1, (byte) 0xfd,
      (byte) 0xcf, (byte) 0xe2, 0x36, 0x22, 0x55, 0x10, (byte) 0xb5, 0x2f, (byte) 0xe7, (byte) 0x80, 0x0a, 0x3a, 0x3f, 0x33, 0x24, 0x36,
      (byte) 0xce, (byte) 0xfe, (byte) 0xec, 0x3b, 0x1e, (byte) 0x95, 0x6c, 0x7c, (byte) 0xc6, 0x0b, (byte) 0xd4, (byte) 0xe5, (byte) 0xe0,
      0x22, 0x59, (byte) 0xb0, (byte) 0xd4, 0x60, (byte) 0x85, (byte) 0xff, 0x75, (byte) 0xc5, (byte) 0xb8, 0x45, (byte) 0xac, 0x28, 0x41,
      (byte) 0xa9, (byte) 0xcc, (byte) 0xcb, 0x5a, (byte) 0xc8, (byte) 0xa2, 0x24, 0x1e, 0x1b, (byte) 0xa5, 0x34, 0x53, (byte) 0xbb,
      (byte) 0x81, (byte) 0xea, (byte) 0xd8, (byte) 0x9e, (byte) 0xb0, 0x1f, (byte) 0xa1, (byte) 0xb0, 0x48, (byte) 0xfc, (byte) 0xcc,
      0x09, 0x51, (byte) 0xc0, 0x4b, 0x33, (byte) 0x93, 0x65, (byte) 0x82, 0x67, 0x6f, 0x15, (byte) 0xa0, 0x53, 0x29, 0x22, (byte) 0xfe,
      0x2f, 0x64, (byte) 0xa2, 0x58, 0x58, 0x7b, 0x7e, 0x28, 0x14, (byte) 0xc1, (byte) 0x98, (byte) 0xdc, (byte) 0x98, (byte) 0x9a, (byte) 0xdb,
      (byte) 0xc7, 0x33, (byte) 0xe4, 0x64, 0x2e, 0x69, 0x13, 0x79, 0x3c, 0x4f, (byte) 0xa3, 0x33, 0x24, (byte) 0xe6, (byte) 0x9f, 0x00,
      (byte) 0xb0, (byte) 0xa7, (byte) 0xe2, (byte) 0xd5, 0x57, (byte) 0xa8, 0x43, (byte) 0xdb, (byte) 0xea, 0x4b, (byte) 0x99, 0x7a, (byte) 0xa8,
      0x56, (byte) 0xfd, 0x43, (byte) 0x9b, 0x5e, (byte) 0xc4, 0x75, (byte) 0xda, (byte) 0xa2, (byte) 0xb5, 0x23, 0x29, (byte) 0x9b, 0x44,
      0x5a, 0x60, 0x29, 0x43, 0x55, (byte) 0xfc, 0x17, (byte) 0xf4, (byte) 0x8d, (byte) 0xb2, 0x1e, 0x10, (byte) 0xbf, 0x7a, (byte) 0x92,
      0x4e, (byte) 0xf3, (byte) 0xc2, (byte) 0xd7, (byte) 0xc0, (byte) 0xcf, 0x65, 0x04, 0x0c, 0x2f, (byte) 0x81, (byte) 0xc5, (byte) 0x82,
      0x50, 0x09, 0x08, 0x2f, 0x12, (byte) 0xa3, (byte) 0xbd, 0x3e, (byte) 0xbe, 0x49, (byte) 0xd1, 0x51, 0x58, (byte) 0xdf, (byte) 0xbe,
      (byte) 0x9e, 0x12, (byte) 0xc5, 0x4e, 0x09, 0x2a, (byte) 0xc6, 0x15, 0x3a, (byte) 0xff, 0x74, (byte) 0xa7,
      (byte) 0x83, (byte) 0xec, 0x28, (byte) 0xd5, (byte) 0xe7, (byte) 0xcb, 0x09, (byte) 0x97, 0x4f, 0x48, 0x3c, 0x60, (byte) 0xb4, (byte) 0xec,
      0x1b, (byte) 0xad, 0x20, (byte) 0xd6, 0x37, (byte) 0xdf, (byte) 0xbf, 0x38, 0x4d, (byte) 0x9f, 0x66, 0x43, 0x7a, (byte) 0xb5, 0x21,
      (byte) 0x88, 0x2c, 0x4f, (byte) 0xaf, (byte) 0xc2, (byte) 0xc8, 0x55, 0x19, 0x1e, (byte) 0x9c, (byte) 0xe3, (byte) 0xd2, (byte) 0xc2,
      (byte) 0x90, 0x7b, (byte) 0xdf, 0x04, 0x23 };

  // Public exponent shared by both RSA keys built in the constructor; each modulus and this
  // exponent are read by new BigInteger(byte[]) as big-endian two's-complement numbers.
  private static final byte[]  PUBLIC_EXPONENT                         = { 0x01, 0x00, 0x01 };

  // Length of the short grace period set by startShortGracePeriod() when the clock was set back
  // after the violation data had to be created anew; its log line prints the value in minutes.
  protected static final Duration INVALID_ACTIVATION_GRACE_MINUTES     = Duration.ofMinutes(60);

  // Time of the first transaction-limit violation since the last reset; a further
  // TransactionViolation while it is set starts the grace period. It is volatile and written under
  // the instance lock, because several threads can reach the violation methods.
  private volatile LocalDateTime lastTransactionLimitViolation;

  // End of the current grace period, or null when none is running. setLicence() demands activation
  // again while it is set, checkViolations() and endOfGracePeriod() compare it with the current
  // time, and resetViolations() clears it.
  private volatile LocalDateTime gracePeriodEnd;

  // Date of the last successful activation; checkViolations() adds the licence's activation
  // interval in days to it to find when a reactivation is due. It is read from and written to the
  // violation XML.
  private volatile LocalDate     lastActivation;

  // Storage slot of the licence XML, passed to readLatestData() and writeData().
  protected final static int   DB_LICENCE                              = 1;

  // Storage slot of the activation data XML.
  protected final static int   DB_ACTIVATION_DATA                      = 2;

  // Storage slot of the signed violation record written by every violation change.
  protected final static int   DB_VIOLATIONS                           = 3;

  // Persistence for licence, activation and violation data; created in init() through
  // createStorage(), so it is still null while the constructor runs.
  private DefaultLicenceStorage storage;

  // true => there was no violation data in the database, it has been created anew
  private boolean              violationDataCreated;

  // Whether writing the violation data updates already existing data in the database.
  private boolean              updateViolationData;

  // Local name of the root element of the violation XML, created in the violations namespace by
  // getViolationXML().
  private final static String  VIOLATIONS                              = "violations";

  // Element name of the last-activation date; readViolations() only reads it when it is the root's
  // first child element, which is where getViolationXML() places it.
  private final static String  LAST_ACTIVATION                         = "lastActivation";

  // Element name under which the first transaction-limit violation time is written and read back.
  private final static String  LAST_TRANSACTION_LIMIT_VIOLATION        = "lastTransactionLimitViolation";

  // Element name of the grace-period end in the violation XML.
  private final static String  GRACE_PERIOD_END                        = "gracePeriodEnd";

  // RSA public key built from MODULUS_XML; readViolations() checks the XML signature of stored
  // violation data against it and rejects data whose signature does not validate with this key.
  private final Key             publicXMLKey;

  // Licence in use, held as a DefaultLicenceInformation built from the signed licence; null until
  // init() accepts one, and init() aborts if it is still null after all three sources have been
  // tried.
  private LicenceInformation   currentLicence;

  // Thread created and started in start(), then asked to terminate and joined in terminate();
  // package-visible.
  LicenceChecker               licenceChecker;

  // Decides in setLicence() whether activation data belongs to a licence; created in init() before
  // any licence can be set.
  private DefaultActivationHandler activationHandler;

  // Service shut down in place of this manager once the grace period has ended; while it is null,
  // endOfGracePeriod(true) shuts down the licence manager itself.
  protected ADEPT2Service     shutdownService;


  // Registers the two required services, builds both RSA public keys, checks the class files
  // against MODULUS_CLASS and clears the violation fields in memory. A missing RSA algorithm, a
  // bad key spec or a failed class check raises AbortServiceException, so construction does not
  // complete.
  public DefaultLicenceManager(Configuration configuration, Registry registry)
      throws AbortServiceException {
    // Declares the data source and the mail service as dependencies; createStorage() and
    // sendMailNotification() later look them up by these names.
    super(configuration, registry, new String[] { "JDBCDataSource", "BaseMailService" },
        new String[0], LicenceManager.class);
    try {
      KeyFactory factory = SecurityTools.getRSAKeyFactoryInstance();
      // Both modulus arrays start with a 0x00 byte, so new BigInteger(byte[]) does not read the
      // following byte's top bit as a sign and the modulus stays positive.
      this.publicXMLKey = factory.generatePublic(new RSAPublicKeySpec(new BigInteger(MODULUS_XML),
          new BigInteger(PUBLIC_EXPONENT)));
      // The class key is kept in a local variable: verifyClasses() is its only user, so it is not
      // stored as a field.
      PublicKey publicClassKey = factory.generatePublic(new RSAPublicKeySpec(new BigInteger(
          MODULUS_CLASS), new BigInteger(PUBLIC_EXPONENT)));
      verifyClasses(publicClassKey); // Only if classes can be verified, we start using them.
    } catch (NoSuchAlgorithmException nsae) {
      throw new AbortServiceException("Cannot retrieve RSA key factory. Aborting.", nsae);
    } catch (InvalidKeySpecException ikse) {
      throw new AbortServiceException("Problems when creating the RSA key. Aborting.", ikse);
    }
    // Initialise the violation fields without storing them.
    resetViolations(false);
  }

  /**
   * Verifies the signatures of the classes which are important for loading the licence. Each class needs to match at
   * least one of its known signatures.
   *
   * @param key
   *          the key for verifying the signature of the classes
   * @throws AbortServiceException
   *           if something went wrong
   */
  private void verifyClasses(PublicKey key)
      throws AbortServiceException {
    // Class files to check, given as class-loader resource paths; index i in this array matches
    // signatures[i] below.
    String[] classes = new String[] {
        "de/bellero/adept2/base/licensing/defaultimplementation/LicenceLoader.class",
        "de/bellero/adept2/model/common/LicenceConstants.class",
    };
    // Outer index is the class, inner index one accepted signature for it; verifyClasses() lets a
    // class pass as soon as any one of its entries verifies.
    byte[][][] signatures = new byte[][][] {
        // de/bellero/adept2/base/licensing/defaultimplementation/LicenceLoader.class
        { { (byte) 0xa7, (byte) 0xc3, 0x46, 0x7e, (byte) 0x8c, 0x1a, 0x75, 0x57, (byte) 0xb2, 0x06, (byte) 0xcd,
            (byte) 0xe6, 0x54, 0x25, 0x16, 0x57, (byte) 0xa1, 0x41, 0x5c, 0x33, (byte) 0x8d, (byte) 0x93,
            (byte) 0xc2, 0x08, 0x7f, 0x28, (byte) 0xe6, (byte) 0xc3, (byte) 0xf9, (byte) 0xc0, 0x08, (byte) 0x8a,
            0x35, 0x10, (byte) 0xd3, (byte) 0xb8, (byte) 0xed, (byte) 0xe6, (byte) 0xaf, 0x1a, (byte) 0xd2, 0x0a,
            (byte) 0x8f, (byte) 0xa5, (byte) 0xf1, (byte) 0xf8, 0x35, (byte) 0xb9, (byte) 0x94, 0x11, 0x09, 0x0a,
            (byte) 0xb1, 0x2e, (byte) 0xdd, (byte) 0xbd, 0x60, 0x51, 0x0c, (byte) 0xf9, (byte) 0xd2, (byte) 0xf5,
            0x51, (byte) 0x8c, 0x29, (byte) 0xd9, 0x20, (byte) 0xe4, 0x59, (byte) 0xb6, (byte) 0x82,
            (byte) 0xdf, (byte) 0xc0, (byte) 0x8c, 0x56, 0x5b, 0x5d, (byte) 0xe1, 0x1d, 0x75, (byte) 0x83,
            0x7a, (byte) 0x97, (byte) 0xf1, (byte) 0x8c, (byte) 0x96, 0x4d, 0x25, (byte) 0xc6, (byte) 0xa5,
            (byte) 0xf3, 0x74, (byte) 0xe5, 0x30, (byte) 0xac, (byte) 0x86, 0x4b, 0x4c, 0x54, (byte) 0xd2,
            0x0a, (byte) 0xf9, (byte) 0xb0, 0x31, 0x41, (byte) 0xeb, 0x2e, 0x1b, 0x61, (byte) 0xe5, (byte) 0xd5,
            (byte) 0xd1, 0x26, 0x21, (byte) 0xbd, 0x53, (byte) 0xc9, (byte) 0x88, 0x24, 0x50, (byte) 0xb9,
            (byte) 0x8b, 0x33, 0x08, 0x22, (byte) 0xe0, (byte) 0xa7, 0x30, (byte) 0x80, (byte) 0x80, (byte) 0x9c, 0x2c, 0x06,
            0x7e, 0x62, (byte) 0x9f, 0x51, (byte) 0xbd, 0x19, (byte) 0x8b, (byte) 0xd2, 0x5a, 0x15, 0x12,
            (byte) 0xb7, (byte) 0xbd, (byte) 0xae, (byte) 0xc5, 0x0e, (byte) 0xf8, (byte) 0xff, 0x38,
            (byte) 0xc3, 0x7b, (byte) 0xf3, 0x05, (byte) 0x84, 0x6a, (byte) 0xcf, 0x2e, (byte) 0xac, (byte) 0x82,
            0x3b, 0x18, 0x32, 0x72, 0x75, (byte) 0x8e, 0x46, 0x66, (byte) 0xc2, 0x61, (byte) 0xab, 0x4a, (byte) 0xb9, 0x47,
            (byte) 0xd1, 0x73, 0x5c, 0x58, (byte) 0xf8, 0x09, (byte) 0xfe,
            (byte) 0xdf, (byte) 0xaf, (byte) 0x84, (byte) 0xd6, 0x07, (byte) 0x86, 0x2d, 0x2f, (byte) 0xe6, (byte) 0xf4, 0x47, 0x24, 0x54, (byte) 0xce, 0x76, (byte) 0x94,
            (byte) 0xe0, 0x08, 0x38, 0x3a, 0x38, 0x7e, 0x4b, (byte) 0x8c, 0x76, 0x15,
            0x43, (byte) 0x86, (byte) 0xfb, (byte) 0x81, (byte) 0xbf, 0x65, (byte) 0xa1, (byte) 0x9c, (byte) 0xbf, (byte) 0xbc, 0x47, 0x41, 0x43, 0x62, (byte) 0x95,
            (byte) 0xf2, (byte) 0xc7, 0x4c, 0x5e, (byte) 0xaf, 0x2c, 0x29, (byte) 0xf1, (byte) 0xae, 0x19, 0x33, (byte) 0xac, 0x1b,
            0x30, 0x26, (byte) 0xf2, 0x56, (byte) 0xf1, (byte) 0x8a, (byte) 0xb8, (byte) 0x8b, 0x23, (byte) 0xae, 0x66, (byte) 0xac,
            (byte) 0x91, 0x3d, (byte) 0x92, 0x6d, 0x29, (byte) 0xf6, 0x5f },
          { 0x7f, 0x3c, 0x33, (byte) 0x93, 0x64, (byte) 0xc5, 0x01, (byte) 0xf5, 0x3c, 0x74, 0x36, (byte) 0xd3, (byte) 0xca,
            (byte) 0xe5, (byte) 0xb1, 0x0b, (byte) 0xd3, 0x2d, (byte) 0xaf, (byte) 0x81, (byte) 0x82, (byte) 0xc4, 0x3f, (byte) 0xe2,
            0x74, (byte) 0xda, 0x46, 0x16, (byte) 0x8f, (byte) 0xc6, (byte) 0x81, 0x4e, 0x61, 0x55, 0x53, (byte) 0x81, 0x61,
            (byte) 0x8e, (byte) 0x9b, 0x65, 0x4a, (byte) 0xfc, (byte) 0x85, (byte) 0x92, (byte) 0xc2, 0x2f, 0x1e, 0x33, (byte) 0xe5,
            (byte) 0xde, 0x5d, 0x50, (byte) 0xff, (byte) 0xd0, 0x45, 0x7e, 0x20, 0x29, 0x66, (byte) 0xd2,
            (byte) 0xe4, 0x02, 0x29, 0x01, (byte) 0x96, 0x2d, 0x10, 0x2e, 0x47, 0x22, (byte) 0x8f, 0x29,
            (byte) 0xa2, 0x74, (byte) 0x88, (byte) 0xab, 0x41, 0x3f, 0x40, (byte) 0x86, 0x27, 0x7f, (byte) 0xeb,
            0x46, (byte) 0xb6, (byte) 0xb7, (byte) 0x83, 0x31, 0x46, 0x1f, (byte) 0x8e, 0x47, (byte) 0xf7,
            0x10, 0x6e, 0x6c, 0x4f, 0x3e, (byte) 0x8a, (byte) 0xe4, (byte) 0xbf, (byte) 0x90,
            (byte) 0xb9, (byte) 0x93, (byte) 0xee, 0x0d, (byte) 0xc1, (byte) 0xb3, (byte) 0xf3, (byte) 0xe6, (byte) 0x9d,
            (byte) 0xae, 0x11, 0x21, (byte) 0xf6, (byte) 0x8a, (byte) 0x85, 0x41, 0x30, (byte) 0x84, 0x3d,
            (byte) 0x84, 0x5e, 0x41, (byte) 0xf2, (byte) 0x98, 0x5c, (byte) 0xbd, (byte) 0x94, 0x6f, 0x21,
            0x67, (byte) 0x97, (byte) 0xe0, 0x09, (byte) 0xeb, (byte) 0xf3, 0x69, (byte) 0xed, (byte) 0xd9, (byte) 0xc9,
            (byte) 0x91, (byte) 0x86, (byte) 0xe2, (byte) 0x96, 0x4d, 0x33, 0x49, (byte) 0xa9, 0x03, 0x63, 0x0d, 0x55,
            (byte) 0xff, (byte) 0xb8, (byte) 0xcd, (byte) 0x9d, (byte) 0xb8, 0x63, 0x4b, (byte) 0xf9,
            (byte) 0xa9, 0x4d, (byte) 0x93, 0x2e, (byte) 0x86, 0x2b, 0x08, (byte) 0xdb, 0x3d, (byte) 0x92,
            (byte) 0xa7, 0x36, (byte) 0xb3, 0x27, (byte) 0xdf, 0x35, 0x7b, 0x01, (byte) 0x99, (byte) 0xc0,
            0x69, (byte) 0xa1, 0x7e, (byte) 0xed, 0x04, 0x3e, (byte) 0xf3, (byte) 0xe0, 0x4b, (byte) 0xfe, (byte) 0xa5, (byte) 0x95,
            0x39, (byte) 0xc7, (byte) 0xc8, 0x07, 0x09, 0x61, (byte) 0xc9, (byte) 0xe4, 0x70, (byte) 0xd1, 0x70,
            (byte) 0x88, 0x47, (byte) 0x9e, (byte) 0xa6, (byte) 0xcb, (byte) 0xc6, 0x1e, 0x50, (byte) 0xb5,
            (byte) 0x9f, 0x00, 0x61, (byte) 0x8b, 0x78, 0x71, 0x78, (byte) 0x94, (byte) 0xcc,
            0x6a, (byte) 0xb0, (byte) 0xe9, (byte) 0xee, (byte) 0x97, 0x65, (byte) 0xdf, (byte) 0xe6, (byte) 0xab, 0x1b, 0x61, 0x7b,
            (byte) 0xf7, 0x37, (byte) 0x95, (byte) 0xfb, 0x61, 0x5e, (byte) 0xea, (byte) 0xe9, (byte) 0xcb, (byte) 0xfd,
            0x2e, 0x76, (byte) 0xcd, (byte) 0x8f, 0x68, 0x16, 0x03, (byte) 0xca, (byte) 0xa2, (byte) 0x9e, 0x54,
            (byte) 0xed },
          { (byte) 0xb3, (byte) 0x9c, (byte) 0xe7, 0x4d, 0x28, 0x4a, 0x00, (byte) 0xd1, (byte) 0xab, 0x0d, (byte) 0xa6, 0x6f,
            (byte) 0xfa, 0x3b, 0x4b, 0x48, 0x76, (byte) 0xfd, 0x48, 0x05, 0x41, (byte) 0xe2, (byte) 0xf8,
            (byte) 0x87, (byte) 0x8f, (byte) 0x89, (byte) 0x83, (byte) 0xa4, 0x3c, 0x01, 0x32, (byte) 0xf5, (byte) 0x87, 0x21,
            (byte) 0x9e, (byte) 0xce, (byte) 0x8a, (byte) 0xc9, 0x00, 0x71, 0x0a, (byte) 0xdf, 0x27, (byte) 0xc7, 0x63, 0x17,
            0x1a, 0x02, (byte) 0x97, (byte) 0xb5, 0x7a, (byte) 0xbe, (byte) 0xbe, (byte) 0xa3,
            0x1f, 0x1d, (byte) 0xa9, (byte) 0xde, (byte) 0xdd, (byte) 0xbc, 0x31, 0x17, (byte) 0xc8,
            0x47, (byte) 0x9c, 0x27, 0x7e, 0x25, (byte) 0xdc, (byte) 0xae, (byte) 0xf2, 0x53, 0x62,
            (byte) 0x95, (byte) 0x99, 0x75, 0x25, (byte) 0xaf, 0x67, 0x11, (byte) 0xed, 0x25, 0x10, 0x76,
            (byte) 0xf4, 0x55, (byte) 0xa6, 0x2b, (byte) 0x82, 0x4e, 0x7a, (byte) 0xf6, (byte) 0xf7, 0x34,
            0x1a, (byte) 0xb2, (byte) 0xb4, 0x2f, (byte) 0xd2, 0x0c, 0x25, (byte) 0xcd, 0x3b,
            (byte) 0xb5, (byte) 0xd2, (byte) 0x93, 0x45, (byte) 0xb1, (byte) 0xa8, (byte) 0xa7, 0x1e, 0x41, (byte) 0x8c,
            (byte) 0xfe, 0x3f, 0x0f, 0x5a, (byte) 0xef, 0x1e, 0x6f, 0x01, (byte) 0x99, (byte) 0xb6,
            (byte) 0xbc, 0x57, (byte) 0xcd, 0x77, (byte) 0xf6, (byte) 0x87, 0x19, 0x5d, 0x05, 0x10, (byte) 0xd3,
            (byte) 0xfb, 0x11, 0x68, (byte) 0xed, (byte) 0xb3, (byte) 0x88, 0x36, 0x3f, (byte) 0xc3, (byte) 0xd2,
            (byte) 0xba, 0x65, 0x46, (byte) 0xcd, 0x62, (byte) 0xed, (byte) 0x82, 0x5b, (byte) 0xa9,
            (byte) 0xfb, (byte) 0xea, (byte) 0xab, (byte) 0x86, 0x33, 0x48, (byte) 0xdc, (byte) 0xb3, 0x6b, (byte) 0x84,
            0x43, 0x06, 0x24, (byte) 0xa8, (byte) 0xe6, 0x32, (byte) 0xce, 0x07,
            (byte) 0xfe, 0x3f, 0x14, (byte) 0x91, 0x46, (byte) 0xe5, (byte) 0xe6, (byte) 0xbf,
            0x6f, 0x1c, 0x5d, (byte) 0xdc, 0x54, 0x33, 0x04, 0x7e, (byte) 0xc1, (byte) 0x91,
            0x6a, (byte) 0xbe, (byte) 0xf2, (byte) 0xd3, 0x62, 0x4c, (byte) 0xc5, 0x74, 0x2f, 0x05,
            0x04, (byte) 0xce, 0x18, 0x21, (byte) 0xad, (byte) 0xc1, (byte) 0xa4, (byte) 0xe7, (byte) 0x96, (byte) 0x91,
            0x3d, (byte) 0xc2, 0x21, (byte) 0xd1, (byte) 0xa4, 0x15, (byte) 0xe3, 0x26, 0x5b,
            0x6b, (byte) 0x86, 0x37, (byte) 0xc7, (byte) 0xfc, 0x33, (byte) 0xc6, 0x3a, (byte) 0x94,
            0x0a, (byte) 0xb9, (byte) 0xfe, (byte) 0xfa, 0x3d, (byte) 0xc9, (byte) 0xcf, 0x46, (byte) 0xa5,
            0x53, (byte) 0x91, 0x33, 0x0d, (byte) 0xb2, 0x79, 0x6d, (byte) 0xf4, 0x54, (byte) 0xc4, (byte) 0xdf, 0x44, 0x70,
            0x04, 0x4d, 0x0a, (byte) 0xce, (byte) 0x8c, (byte) 0xa5,
            (byte) 0xaa },
          { 0x45, (byte) 0xb8, (byte) 0x8d, 0x58, 0x04, 0x7d, (byte) 0xde, 0x5a, 0x32, (byte) 0xb7, 0x53, 0x44, (byte) 0x90, 0x40,
            (byte) 0xd0, (byte) 0xa4, 0x3c, (byte) 0xb8, (byte) 0xf4, (byte) 0x9c, 0x0c, 0x6e, (byte) 0x89, (byte) 0x96, (byte) 0x9e,
            (byte) 0xb9, 0x6b, (byte) 0xc9, (byte) 0x81, 0x5a, (byte) 0xd2, (byte) 0xcb, (byte) 0xea, 0x5d, 0x75, 0x50, 0x4f,
            (byte) 0xa9, 0x7c, (byte) 0xdd, (byte) 0xf7, 0x4a, 0x1c, 0x78, 0x77, (byte) 0xb3, 0x09, 0x55, 0x42,
            0x0f, 0x28, 0x4e, 0x2b, 0x48, (byte) 0xe9, 0x43, (byte) 0x82, 0x56, 0x7a, 0x66, 0x1d, 0x3c, (byte) 0xb0,
            (byte) 0x84, (byte) 0xa0, 0x38, 0x38, (byte) 0x96, 0x59, 0x6a, (byte) 0x92, (byte) 0xdc, (byte) 0xf7,
            (byte) 0xc2, 0x70, 0x1d, 0x5e, 0x4c, 0x3d, (byte) 0x94, (byte) 0xab, (byte) 0xba, (byte) 0xcc, 0x04, 0x5f,
            0x48, 0x5a, 0x72, 0x17, 0x51, 0x0e, 0x5e, (byte) 0xc3, (byte) 0xbd, 0x19,
            0x71, 0x6c, 0x4a, (byte) 0xe8, 0x58, (byte) 0xf3, 0x04, 0x78, 0x19, (byte) 0xe3,
            0x2f, 0x48, 0x79, (byte) 0xfa, (byte) 0x85, (byte) 0x83, 0x2b, (byte) 0xe1, (byte) 0xfa, (byte) 0x89,
            0x7f, (byte) 0x9b, (byte) 0xcb, (byte) 0xa8, 0x40, (byte) 0x87, (byte) 0x92, (byte) 0x95, (byte) 0x92,
            0x19, 0x35, 0x3a, (byte) 0x8a, 0x55, (byte) 0xf6, 0x72, (byte) 0xc7, 0x5a,
            (byte) 0x9f, (byte) 0xd7, 0x66, 0x3f, 0x7c, (byte) 0x81, (byte) 0xc3, 0x04, 0x46, 0x6a, 0x76,
            0x4e, 0x0b, (byte) 0x8d, 0x6c, 0x36, (byte) 0xc1, (byte) 0xed, 0x0a, (byte) 0x92, (byte) 0xb3,
            0x48, 0x1f, (byte) 0xd5, 0x2e, (byte) 0xd6, (byte) 0xed, (byte) 0xff, (byte) 0x97,
            (byte) 0xce, (byte) 0x9d, 0x1d, (byte) 0xfa, 0x54, (byte) 0xab, (byte) 0xf6, (byte) 0xfb,
            0x28, (byte) 0x80, 0x42, 0x02, (byte) 0xaf, 0x6c, 0x07, (byte) 0xb9, 0x13, 0x21, (byte) 0x94, (byte) 0xc0,
            (byte) 0x9d, 0x38, (byte) 0xbe, 0x03, (byte) 0x8f, 0x42, (byte) 0x86, 0x0d,
            (byte) 0x91, (byte) 0xa6, (byte) 0xea, (byte) 0xc2, 0x10, 0x74, (byte) 0x95, (byte) 0xac, (byte) 0x80,
            (byte) 0x98, (byte) 0xda, (byte) 0xd5, 0x7c, 0x31, 0x6a, 0x7e, (byte) 0xd5, (byte) 0xd4, (byte) 0x96,
            0x07, (byte) 0xd6, 0x49, 0x20, 0x47, 0x7f, 0x7a, 0x71, (byte) 0xb6, (byte) 0xe7,
            (byte) 0x80, (byte) 0xa3, 0x17, 0x45, (byte) 0xe4, (byte) 0x80, 0x4f, 0x3c, (byte) 0xe6,
            0x4a, 0x07, (byte) 0xe0, (byte) 0x98, (byte) 0xcb, 0x69, 0x08, (byte) 0xb5, 0x1a, (byte) 0xe8,
            0x2f, 0x3e, (byte) 0xb2, (byte) 0xd8, 0x3d, (byte) 0xd9, (byte) 0xa2, 0x0a, (byte) 0xd8,
            0x1c, 0x67, 0x16, 0x00, 0x12, 0x1c, (byte) 0x86, 0x7c, 0x43 },
          { (byte) 0x82, (byte) 0x89, 0x3F, 0x2C, 0x4B, (byte) 0xE9, 0x23, (byte) 0xF5,
            0x05, 0x33, (byte) 0x9B, 0x10, 0x50, (byte) 0xA8, 0x03, 0x0E,
            0x16, 0x0F, 0x6D, (byte) 0x99, (byte) 0xAA, (byte) 0xB8, (byte) 0xD7, (byte) 0xDD,
            0x4F, 0x00, (byte) 0xE6, 0x18, (byte) 0xD1, (byte) 0xCE, (byte) 0xA8, (byte) 0x8F,
            0x17, 0x5C, (byte) 0xF5, (byte) 0xD4, 0x4F, 0x2B, 0x34, (byte) 0x98,
            (byte) 0x9A, 0x43, 0x74, 0x3C, (byte) 0xA2, (byte) 0xA3, 0x1B, 0x09,
            0x70, (byte) 0xFA, 0x13, 0x13, 0x52, (byte) 0xBB, 0x15, (byte) 0x84,
            0x1B, 0x61, (byte) 0x93, 0x25, 0x58, 0x49, (byte) 0x94, (byte) 0x9D,
            (byte) 0xC8, 0x0B, (byte) 0xDE, (byte) 0xD9, 0x0B, 0x7E, (byte) 0xBD, 0x4C,
            0x10, 0x19, 0x2B, (byte) 0xDD, (byte) 0xD3, 0x18, (byte) 0xDF, 0x11,
            0x50, (byte) 0xFA, 0x36, (byte) 0xD7, (byte) 0x80, 0x3D, (byte) 0xCD, 0x6F,
            0x64, (byte) 0xD9, (byte) 0xEA, (byte) 0xAD, (byte) 0xCB, 0x76, 0x10, 0x6E,
            0x50, 0x2A, (byte) 0xB5, 0x3B, 0x30, 0x0A, 0x37, (byte) 0xAF,
            0x05, (byte) 0xA8, (byte) 0xE4, (byte) 0x8A, 0x23, 0x49, (byte) 0xA0, 0x4D,
            0x38, 0x4B, 0x7C, (byte) 0x9C, (byte) 0x8C, (byte) 0xB5, (byte) 0xE0, 0x69,
            (byte) 0xE1, 0x5C, (byte) 0x86, 0x01, (byte) 0xE8, (byte) 0xF6, 0x01, 0x0A,
            (byte) 0xD5, 0x55, (byte) 0x9C, (byte) 0xB7, (byte) 0xCE, 0x72, 0x1A, 0x66,
            (byte) 0xF7, (byte) 0x81, (byte) 0x80, 0x2B, (byte) 0xE5, 0x4C, (byte) 0xD8, 0x5C,
            (byte) 0xB1, (byte) 0x9C, (byte) 0x90, (byte) 0xE0, 0x7A, 0x13, 0x70, (byte) 0xDF,
            (byte) 0xD6, (byte) 0xC9, (byte) 0xED, (byte) 0xC8, (byte) 0xFF, 0x32, 0x50, (byte) 0x8F,
            (byte) 0x8F, (byte) 0xF4, (byte) 0xCD, 0x7A, 0x5E, (byte) 0x87, 0x62, (byte) 0x96,
            (byte) 0xCC, 0x62, (byte) 0x85, (byte) 0xD1, 0x64, 0x0B, (byte) 0xC9, 0x34,
            (byte) 0xD8, (byte) 0xAC, 0x5D, (byte) 0xFE, 0x22, (byte) 0xD6, (byte) 0xA3, (byte) 0x9B,
            (byte) 0xB4, (byte) 0xD3, 0x6E, (byte) 0xD0, (byte) 0xE3, (byte) 0x8E, 0x13, (byte) 0x89,
            (byte) 0xAB, 0x75, 0x4F, (byte) 0xEF, (byte) 0xD7, (byte) 0xB0, 0x65, 0x2D,
            0x0D, 0x35, (byte) 0xEB, (byte) 0xD1, 0x51, 0x08, (byte) 0xBF, 0x27,
            (byte) 0xBC, 0x26, 0x38, (byte) 0xC0, (byte) 0xB0, 0x6C, 0x5F, 0x23,
            (byte) 0xE7, (byte) 0xFC, (byte) 0xB1, (byte) 0x91, 0x1F, 0x1E, 0x07, (byte) 0xC9,
            0x2D, 0x2E, 0x08, 0x0B, 0x55, 0x7B, 0x5E, (byte) 0xE5,
            (byte) 0xEA, 0x2F, 0x31, 0x7C, (byte) 0xD4, 0x10, 0x0E, 0x30,
            0x20, (byte) 0xFE, 0x35, 0x12, (byte) 0xEF, 0x4D, 0x1E, (byte) 0xCB,
            0x6F, (byte) 0xE7, 0x3F, 0x09, (byte) 0xBE, 0x1A, (byte) 0xEC, 0x11 },
          { 0x71, 0x1B, (byte) 0xB4, 0x66, (byte) 0x82, (byte) 0x89, (byte) 0xA8, 0x20, 0x6C, 0x3B, (byte) 0xED, 0x48,
            (byte) 0xA0, (byte) 0xD4, (byte) 0x95, 0x1E, 0x7F, 0x4F, (byte) 0xCF, (byte) 0xE7, 0x4A, 0x78,
            0x59, (byte) 0xA3, (byte) 0x94, 0x71, 0x17, 0x49, (byte) 0xFF, 0x7D, (byte) 0x97, (byte) 0xA0,
            (byte) 0xC5, (byte) 0xD3, (byte) 0xDE, (byte) 0xD5, 0x02, 0x48, (byte) 0xBB, (byte) 0xAB,
            (byte) 0xE0, 0x77, (byte) 0xAF, (byte) 0x8C, (byte) 0xAD, 0x4E, (byte) 0x93, 0x58, 0x3C, (byte) 0xA4,
            0x25, 0x14, (byte) 0xFF, 0x1E, 0x29, 0x75, 0x79, 0x72, 0x50, 0x11,
            (byte) 0xF1, 0x14, (byte) 0xA6, 0x68, 0x3F, (byte) 0x98, 0x26, (byte) 0xCB, (byte) 0x93, (byte) 0xB5,
            0x60, 0x06, 0x67, (byte) 0xBC, (byte) 0xE1, (byte) 0xD7, 0x6B, (byte) 0xC1, (byte) 0xA2, 0x55,
            (byte) 0xE9, 0x57, 0x52, (byte) 0xEA, (byte) 0xCF, (byte) 0xFE, (byte) 0xE3, 0x21,
            0x68, 0x68, (byte) 0xC0, 0x0A, (byte) 0x8C, 0x27, (byte) 0x87, (byte) 0xAD, 0x75, (byte) 0xFB, (byte) 0x87,
            (byte) 0xAB, (byte) 0x9E, 0x47, (byte) 0x95, (byte) 0xCA, 0x52, 0x3A, 0x51, 0x68, (byte) 0xAA,
            (byte) 0xB9, 0x28, (byte) 0xDD, (byte) 0xB8, 0x2B, (byte) 0xF5, 0x18, (byte) 0xED,
            0x1E, 0x1B, 0x55, 0x72, 0x2A, (byte) 0xDD, 0x41, (byte) 0xDC, (byte) 0xB2, 0x24,
            0x41, (byte) 0xD7, 0x18, (byte) 0xCD, 0x34, 0x4A, (byte) 0xDC, (byte) 0x9C, 0x75,
            (byte) 0xD8, 0x58, 0x77, 0x08, 0x1D, (byte) 0xFA, 0x43, 0x74, (byte) 0xD7, (byte) 0x91,
            0x5E, 0x6A, (byte) 0x87, (byte) 0xC5, 0x3E, (byte) 0xCD, 0x63, 0x7E, 0x4B,
            0x08, (byte) 0xC2, 0x63, (byte) 0x99, 0x3D, (byte) 0x8B, (byte) 0xAC, (byte) 0x90, 0x66,
            (byte) 0x93, 0x75, (byte) 0x9C, (byte) 0xC9, (byte) 0xFE, 0x4A, (byte) 0x99, 0x7B,
            (byte) 0xAD, 0x42, 0x58, (byte) 0xDD, 0x2D, (byte) 0x99, (byte) 0x8C, (byte) 0xF6,
            (byte) 0x8E, (byte) 0xD5, 0x06, (byte) 0xC6, (byte) 0xFF, (byte) 0xA1, 0x12, (byte) 0xC4,
            (byte) 0xC7, (byte) 0xA8, 0x28, (byte) 0x91, (byte) 0xA4, 0x7C, (byte) 0xF1, 0x54,
            0x09, (byte) 0x91, 0x71, 0x14, 0x63, 0x79, 0x76, 0x2F, (byte) 0x86, (byte) 0xC2,
            0x04, (byte) 0xB7, (byte) 0xC2, 0x70, (byte) 0x94, (byte) 0x88, (byte) 0xB9, 0x24,
            (byte) 0xE9, (byte) 0x98, 0x5E, (byte) 0x86, 0x04, 0x70, (byte) 0xAB, 0x5D,
            (byte) 0x84, (byte) 0x87, 0x77, (byte) 0xA5, (byte) 0xE9, (byte) 0xF3, (byte) 0x8A,
            0x4A, (byte) 0xAD, (byte) 0xD0, (byte) 0x9C, 0x78, 0x04, 0x1C, (byte) 0xD6, (byte) 0xF5,
            0x50, 0x6C, (byte) 0xFB, (byte) 0xE0, (byte) 0xEE, (byte) 0xFD, (byte) 0x97, 0x3A,
            0x4D, (byte) 0xAD, (byte) 0xC9, (byte) 0x91, (byte) 0xA3, (byte) 0xB5, 0x5E,
            (byte) 0xBF, 0x0A, 0x39 } },
        // de/bellero/adept2/model/common/LicenceConstants.class
        { { (byte) 0xA2, (byte) 0xE8, (byte) 0xEF, (byte) 0x80, (byte) 0xC4, 0x44,
            0x62, 0x16, (byte) 0x96, 0x74, 0x6D, (byte) 0xC1, (byte) 0xC2, (byte) 0xE8,
            (byte) 0xE5, 0x26, (byte) 0xC4, 0x33, (byte) 0xCD, (byte) 0xE9, 0x5A, 0x0F, (byte) 0xC3, 0x47,
            0x08, 0x4E, (byte) 0xD3, (byte) 0xBA, 0x2B, 0x09, 0x71, 0x1E, (byte) 0xF1, (byte) 0xA1,
            (byte) 0xF6, 0x42, 0x41, (byte) 0xEB, (byte) 0x8F, 0x37, 0x29, 0x3F, 0x1E, (byte) 0xE2, (byte) 0xEE,
            (byte) 0xC8, (byte) 0xD6, (byte) 0xDF, (byte) 0xEB, 0x28, 0x79, 0x33, 0x5A,
            (byte) 0xA5, (byte) 0x81, (byte) 0xA4, 0x6A, 0x30, (byte) 0xD3, 0x39, (byte) 0xFD, 0x72, (byte) 0xD5,
            (byte) 0xB7, 0x1C, 0x6A, (byte) 0xC4, (byte) 0xC7, (byte) 0xCC, (byte) 0x99, 0x09, 0x09,
            (byte) 0xE4, 0x29, (byte) 0xAF, 0x48, (byte) 0xC1, (byte) 0xF4, 0x5D, (byte) 0xBF, 0x15, (byte) 0xC7,
            (byte) 0x8C, 0x67, (byte) 0xE1, 0x28, (byte) 0xD7, (byte) 0xC7, 0x0F, 0x61,
            (byte) 0x87, 0x15, (byte) 0xF8, (byte) 0xFD, (byte) 0xEE, 0x60, (byte) 0xCA, (byte) 0x82,
            0x76, 0x45, (byte) 0xA3, 0x72, (byte) 0xC9, 0x19, 0x27, 0x14, (byte) 0xE2,
            (byte) 0xD5, 0x41, (byte) 0xA0, (byte) 0x8E, (byte) 0xE0, (byte) 0xE0, (byte) 0xF0, 0x76,
            0x26, (byte) 0xA3, 0x02, (byte) 0xDA, 0x60, 0x39, 0x5F, (byte) 0x9F,
            (byte) 0xDA, (byte) 0xA8, 0x75, 0x00, (byte) 0xDD, (byte) 0xCC, (byte) 0xC8, 0x0F,
            (byte) 0x9C, (byte) 0xDE, (byte) 0x90, 0x0A, (byte) 0x83, (byte) 0xE3, 0x4D, (byte) 0xA2,
            0x6E, (byte) 0xAA, (byte) 0xE6, 0x2A, 0x0E, (byte) 0x9E, 0x15, (byte) 0xD8,
            (byte) 0x96, 0x37, (byte) 0xBF, (byte) 0xE7, (byte) 0xE4, (byte) 0xF4, (byte) 0xC6, (byte) 0xD6,
            (byte) 0x97, (byte) 0xA8, (byte) 0xAB, (byte) 0xC0, 0x7C, (byte) 0xAE, (byte) 0x94, 0x21,
            (byte) 0xBF, 0x54, (byte) 0xEB, (byte) 0xB8, (byte) 0xDE, 0x6D, 0x31, (byte) 0x92,
            0x05, (byte) 0xDB, (byte) 0xD7, 0x14, (byte) 0x92, (byte) 0xF6, (byte) 0x8B, 0x0B, 0x1D, 0x77,
            0x4B, 0x23, 0x2A, (byte) 0xF4, 0x52, 0x60, 0x68, 0x19, (byte) 0x9E, 0x7B,
            (byte) 0xA5, (byte) 0xF1, (byte) 0xBB, (byte) 0xD3, 0x49, (byte) 0x9E, 0x72, (byte) 0xC9, 0x6E,
            (byte) 0xFE, (byte) 0xC7, (byte) 0xA5, 0x7C, (byte) 0xE6, 0x7E, 0x09, 0x61, (byte) 0x99, (byte) 0x95,
            0x3F, (byte) 0xBF, 0x09, (byte) 0x9B, 0x35, 0x66, (byte) 0x9F, (byte) 0xC4,
            (byte) 0xBF, 0x46, 0x3A, (byte) 0x80, (byte) 0x8C, 0x7D, (byte) 0x8F, 0x49, 0x36, 0x1F,
            (byte) 0xC1, (byte) 0xE8, 0x04, (byte) 0x89, (byte) 0x9D, (byte) 0xB6, 0x60, 0x09,
            (byte) 0xD1, (byte) 0xFA, 0x61, 0x46, (byte) 0xD6, 0x18, (byte) 0xCE, 0x72,
            (byte) 0xBD, 0x51, 0x05, 0x55, (byte) 0xFA, 0x3D, 0x29, 0x52, (byte) 0xE2, 0x0D,
            (byte) 0xBF, (byte) 0xB0 },
          { 0x19, (byte) 0x9F, (byte) 0xAA, 0x6F, 0x11, 0x4E, (byte) 0xD6, (byte) 0x8E,
            0x28, 0x6F, 0x21, 0x51, (byte) 0xED, 0x3C, (byte) 0xDC, 0x25,
            (byte) 0xCD, 0x31, 0x2C, 0x1A, (byte) 0xF6, 0x7D, (byte) 0xD1, (byte) 0xCF,
            0x22, 0x51, 0x3C, (byte) 0x8A, 0x48, (byte) 0xEA, 0x62, 0x69,
            (byte) 0xB4, (byte) 0xB1, (byte) 0xC9, 0x37, 0x66, 0x4E, (byte) 0xE2, 0x0F,
            0x5C, 0x59, (byte) 0xB0, (byte) 0xC5, (byte) 0xD5, (byte) 0xE4, (byte) 0xDA, (byte) 0xDB,
            (byte) 0xD0, (byte) 0x95, (byte) 0xDB, 0x0B, (byte) 0xC1, 0x0F, 0x1E, (byte) 0xA6,
            (byte) 0xA6, (byte) 0xBE, (byte) 0xC1, (byte) 0xF5, 0x62, 0x22, 0x0C, 0x5E,
            0x3D, (byte) 0x93, (byte) 0xFE, (byte) 0x8C, (byte) 0xA8, 0x4D, 0x28, 0x34,
            (byte) 0xBC, 0x0D, (byte) 0xFE, 0x06, 0x5E, (byte) 0x8D, (byte) 0xF2, 0x4C,
            0x75, (byte) 0x94, 0x53, 0x44, 0x67, 0x1F, 0x7F, (byte) 0x9F,
            (byte) 0xAE, 0x74, 0x4C, 0x64, 0x1A, (byte) 0x9D, (byte) 0xF1, 0x41,
            (byte) 0x91, 0x0B, (byte) 0xC8, 0x1B, 0x58, 0x6E, 0x07, (byte) 0x8C,
            (byte) 0xD0, (byte) 0x9E, 0x50, (byte) 0xCA, (byte) 0x83, (byte) 0x83, (byte) 0xBE, (byte) 0xF9,
            0x63, (byte) 0xCE, (byte) 0xD6, (byte) 0xDC, 0x7C, 0x27, 0x2A, 0x73,
            0x49, (byte) 0xBE, 0x40, 0x43, (byte) 0xD0, 0x62, 0x6D, (byte) 0xC8,
            (byte) 0xDE, (byte) 0xC7, 0x76, (byte) 0x85, (byte) 0x83, 0x5C, (byte) 0xAE, (byte) 0x91,
            (byte) 0x89, (byte) 0xA6, (byte) 0x9E, (byte) 0xE9, 0x0F, (byte) 0xDF, 0x60, 0x52,
            0x50, 0x20, 0x2A, 0x38, 0x1A, (byte) 0xE2, 0x48, (byte) 0xFE,
            0x6B, (byte) 0xE2, 0x33, (byte) 0xD8, (byte) 0x82, 0x23, 0x72, 0x65,
            (byte) 0x98, 0x3E, (byte) 0xA6, 0x19, 0x17, (byte) 0xFB, (byte) 0xDA, 0x77,
            (byte) 0xCE, 0x17, (byte) 0xD5, (byte) 0xA0, (byte) 0x90, 0x39, 0x66, (byte) 0x9A,
            (byte) 0xA5, 0x59, 0x7B, 0x16, (byte) 0xB9, 0x78, (byte) 0xF4, (byte) 0xC6,
            0x5A, 0x14, (byte) 0xB0, 0x0D, (byte) 0x83, (byte) 0xFD, 0x23, 0x35,
            (byte) 0x9C, 0x6C, (byte) 0xD6, 0x07, (byte) 0xF1, (byte) 0xDC, 0x74, 0x7F,
            (byte) 0xD5, 0x14, 0x26, (byte) 0xCA, (byte) 0xF6, 0x4C, (byte) 0x81, 0x48,
            0x61, 0x36, 0x10, 0x20, 0x27, (byte) 0xAE, 0x17, (byte) 0xD7,
            0x1E, 0x7D, (byte) 0xF4, (byte) 0xE6, 0x65, 0x62, 0x37, 0x61,
            (byte) 0xBF, 0x21, 0x1A, (byte) 0xE2, 0x02, (byte) 0xAB, (byte) 0xC5, 0x6B,
            (byte) 0xF8, (byte) 0xEA, (byte) 0x9E, 0x19, 0x19, 0x06, 0x35, (byte) 0xD2,
            (byte) 0xE5, 0x15, 0x33, (byte) 0xF7, (byte) 0xC3, (byte) 0xE4, 0x64, 0x4F,
            0x67, 0x62, 0x00, 0x34, 0x11, 0x1A, 0x2B, 0x0A },
          { (byte) 0xAA, 0x7C, 0x4F, (byte) 0xE1, 0x78, (byte) 0xF0, (byte) 0xFD, 0x19,
            0x70, 0x57, (byte) 0xE5, 0x1E, 0x2A, (byte) 0xF7, (byte) 0xF3, 0x19,
            0x77, (byte) 0xE3, 0x64, (byte) 0x98, (byte) 0x8B, 0x21, (byte) 0xB9, 0x36,
            0x30, 0x4C, (byte) 0x8C, 0x7C, (byte) 0x95, 0x24, (byte) 0xBD, 0x6A,
            0x30, 0x78, (byte) 0xB2, 0x58, (byte) 0x91, (byte) 0xEC, (byte) 0xFF, (byte) 0xDB,
            (byte) 0xAA, 0x5A, (byte) 0xB8, (byte) 0x88, 0x49, (byte) 0x9C, 0x05, 0x57,
            0x25, 0x2E, (byte) 0x9E, (byte) 0xF4, (byte) 0xF3, 0x17, 0x34, (byte) 0xEE,
            0x2D, (byte) 0xDF, (byte) 0xFD, (byte) 0xD8, 0x7A, (byte) 0xAC, 0x4A, (byte) 0x8A,
            (byte) 0xC4, (byte) 0xD6, 0x36, (byte) 0xC5, 0x09, 0x32, (byte) 0x8E, 0x7B,
            0x58, (byte) 0xD9, 0x2F, 0x57, (byte) 0xB8, (byte) 0x88, 0x6C, 0x02,
            0x78, 0x0A, 0x4A, 0x5C, 0x08, 0x43, 0x59, (byte) 0xAE,
            0x39, 0x5B, 0x68, (byte) 0xDF, 0x2A, (byte) 0xAC, 0x49, (byte) 0xF9,
            (byte) 0x84, (byte) 0xB3, (byte) 0xCD, 0x4D, 0x42, (byte) 0xD4, (byte) 0xB2, 0x7C,
            (byte) 0xAE, (byte) 0xF6, (byte) 0x8A, (byte) 0xE8, (byte) 0xF9, 0x72, (byte) 0xEB, (byte) 0xEC,
            (byte) 0xC3, (byte) 0xFC, 0x51, 0x6C, 0x28, (byte) 0x82, 0x05, 0x74,
            (byte) 0xCF, (byte) 0xAA, 0x37, 0x46, 0x0B, (byte) 0x87, (byte) 0xAD, (byte) 0xAF,
            (byte) 0xD6, 0x15, (byte) 0xEB, 0x45, (byte) 0x85, (byte) 0xA2, 0x04, (byte) 0x81,
            0x70, 0x72, 0x27, (byte) 0xAD, 0x39, (byte) 0x95, (byte) 0xF8, 0x64,
            0x07, 0x30, 0x6E, (byte) 0xF3, (byte) 0xE4, (byte) 0xA4, (byte) 0xFD, 0x4C,
            0x15, 0x6F, 0x1B, 0x15, 0x69, (byte) 0xFE, 0x32, (byte) 0xEB,
            0x10, 0x14, 0x0B, 0x39, 0x77, 0x61, (byte) 0xE1, 0x60,
            (byte) 0xD3, 0x0A, 0x58, (byte) 0x99, (byte) 0xBC, 0x46, (byte) 0x86, 0x47,
            0x0D, 0x5D, 0x3E, 0x28, (byte) 0xCD, 0x27, (byte) 0xB1, (byte) 0x85,
            (byte) 0xD5, (byte) 0x9D, 0x0B, 0x42, (byte) 0xDE, (byte) 0x85, 0x46, (byte) 0xA3,
            (byte) 0x85, 0x22, 0x46, 0x08, (byte) 0x94, (byte) 0xE2, (byte) 0xF6, (byte) 0x95,
            0x5E, 0x4A, (byte) 0xF9, 0x7E, (byte) 0x9F, (byte) 0x83, (byte) 0x81, (byte) 0xD4,
            (byte) 0xFF, 0x0D, (byte) 0xBF, 0x1E, 0x3B, 0x75, (byte) 0xC2, 0x10,
            0x13, (byte) 0xF6, (byte) 0xA2, 0x1F, (byte) 0xB1, 0x4B, (byte) 0xF4, 0x7D,
            (byte) 0xD5, 0x1A, (byte) 0x9B, (byte) 0xB0, (byte) 0xD4, 0x36, 0x5B, 0x2A,
            0x1C, (byte) 0xF3, (byte) 0xD1, (byte) 0xEA, 0x40, 0x6A, 0x45, 0x77,
            0x3B, 0x3F, 0x2D, 0x5C, (byte) 0xE7, (byte) 0xBA, 0x2C, 0x1A,
            (byte) 0xDC, 0x35, (byte) 0xAF, (byte) 0xAA, 0x3B, 0x1B, 0x7D, (byte) 0xBD },
          { 0x3A, (byte) 0x8E, 0x42, 0x6E, (byte) 0x89, 0x0E, 0x08, 0x61,
            0x26, 0x4F, (byte) 0xEE, (byte) 0xE5, (byte) 0xA7, (byte) 0xF8, (byte) 0xCB, (byte) 0xF4,
            (byte) 0xB3, 0x37, 0x22, (byte) 0xAC, (byte) 0xEE, 0x7C, (byte) 0xF7, (byte) 0xCA,
            0x25, 0x35, 0x41, (byte) 0xC9, (byte) 0x96, 0x47, (byte) 0x8F, (byte) 0xF4,
            0x3B, (byte) 0xBC, 0x3A, (byte) 0x82, (byte) 0xC2, 0x76, (byte) 0xE4, 0x30,
            0x2C, (byte) 0xF1, 0x22, (byte) 0x99, (byte) 0x96, 0x59, 0x55, (byte) 0xF7,
            0x40, 0x44, (byte) 0x91, 0x49, (byte) 0x89, 0x7C, (byte) 0xE9, 0x70,
            0x41, (byte) 0xA4, 0x4E, 0x67, 0x39, (byte) 0xF1, (byte) 0xBC, 0x70,
            (byte) 0x82, 0x53, 0x6D, 0x0D, (byte) 0xA4, 0x51, 0x4A, (byte) 0x94,
            0x76, (byte) 0xA0, (byte) 0xB0, (byte) 0xC5, (byte) 0xDB, (byte) 0x89, (byte) 0xE7, 0x2D,
            (byte) 0x98, (byte) 0x80, (byte) 0xFA, (byte) 0xE8, 0x7E, (byte) 0xD4, (byte) 0xAF, 0x24,
            (byte) 0x9B, (byte) 0xA3, 0x50, (byte) 0x99, 0x53, (byte) 0x9B, (byte) 0xB1, 0x1E,
            0x25, (byte) 0xFE, (byte) 0x80, 0x14, (byte) 0x9E, (byte) 0xDA, 0x64, (byte) 0xD0,
            (byte) 0xB8, (byte) 0xFF, 0x00, (byte) 0xC3, 0x10, 0x60, (byte) 0xF0, (byte) 0xD8,
            (byte) 0x87, 0x71, (byte) 0xE3, 0x5A, 0x74, (byte) 0x94, 0x4F, (byte) 0xC9,
            (byte) 0xDD, (byte) 0xB4, (byte) 0xD0, 0x74, (byte) 0x9B, (byte) 0xEA, 0x6F, (byte) 0xE8,
            (byte) 0xD0, 0x5C, (byte) 0x87, (byte) 0x9B, (byte) 0xC9, 0x00, (byte) 0xC8, 0x7A,
            (byte) 0xB4, 0x7F, (byte) 0xA3, (byte) 0x92, 0x6B, 0x6C, (byte) 0xAD, 0x73,
            (byte) 0x8A, 0x29, (byte) 0xEA, (byte) 0xCB, 0x7B, (byte) 0x85, (byte) 0xAB, 0x45,
            (byte) 0x9E, (byte) 0xEF, (byte) 0xFE, 0x3C, 0x42, 0x40, 0x72, 0x51,
            0x39, 0x75, (byte) 0xA4, (byte) 0xF2, (byte) 0xC0, 0x66, 0x36, (byte) 0x82,
            (byte) 0x8C, 0x1C, 0x2A, 0x28, (byte) 0x9E, (byte) 0xBF, (byte) 0xBA, (byte) 0xFA,
            (byte) 0x84, (byte) 0xEE, (byte) 0xDD, 0x7C, 0x5F, (byte) 0xCC, 0x6E, (byte) 0xA9,
            (byte) 0xBD, (byte) 0xB8, (byte) 0xC9, (byte) 0xED, (byte) 0xD3, (byte) 0xD5, (byte) 0xF6, 0x29,
            (byte) 0x82, 0x4E, 0x52, 0x30, (byte) 0xA9, (byte) 0xFD, (byte) 0x85, 0x3B,
            (byte) 0xA7, (byte) 0x97, (byte) 0xF6, 0x6B, 0x51, (byte) 0xCD, (byte) 0x87, 0x70,
            0x77, (byte) 0xBE, 0x52, 0x04, (byte) 0x8D, (byte) 0xF0, 0x46, 0x0B,
            (byte) 0xDC, 0x25, (byte) 0x95, (byte) 0xB9, (byte) 0xED, 0x26, 0x69, (byte) 0xA3,
            (byte) 0xC7, (byte) 0xD9, (byte) 0xD2, 0x34, (byte) 0xA5, 0x4C, 0x21, 0x6C,
            (byte) 0xD5, 0x23, 0x02, 0x42, (byte) 0x8B, 0x35, (byte) 0x9D, 0x10,
            (byte) 0x8C, 0x21, 0x13, 0x41, 0x00, 0x06, 0x14, 0x1D,
            (byte) 0xC3, 0x15, (byte) 0xD6, (byte) 0x81, 0x68, (byte) 0xAE, (byte) 0xBA, 0x5C },
          { 0x62, 0x4E, (byte) 0xFA, (byte) 0xDA, (byte) 0x9C, (byte) 0xE9, 0x40, (byte) 0xB0,
            0x6E, (byte) 0xBA, (byte) 0x86, (byte) 0xCE, 0x28, 0x4F, 0x4D, (byte) 0xD2,
            (byte) 0xFC, (byte) 0xFE, 0x61, (byte) 0x92, 0x7B, 0x7F, 0x1A, 0x2C,
            (byte) 0xC0, (byte) 0xE2, (byte) 0x8B, (byte) 0xA2, 0x59, 0x02, (byte) 0xC1, 0x6E,
            (byte) 0x93, 0x68, 0x69, (byte) 0x94, 0x68, 0x66, (byte) 0xA0, 0x13,
            0x04, (byte) 0x9D, 0x03, 0x46, 0x22, 0x3B, 0x23, 0x23,
            (byte) 0xCE, (byte) 0xC8, (byte) 0xA0, (byte) 0xB8, (byte) 0xB6, 0x2D, 0x5E, 0x6C,
            (byte) 0xAB, 0x3F, 0x28, (byte) 0x9D, 0x0B, 0x7D, (byte) 0xF1, 0x68,
            0x2E, (byte) 0xE5, (byte) 0xB6, 0x45, (byte) 0x90, (byte) 0xE8, (byte) 0xED, 0x3C,
            (byte) 0xD1, (byte) 0xFB, (byte) 0xC2, 0x63, (byte) 0xF1, 0x03, 0x3E, 0x04,
            0x5E, 0x10, (byte) 0xF1, (byte) 0xA3, (byte) 0xAD, (byte) 0xBA, (byte) 0xEE, (byte) 0xA5,
            0x7C, (byte) 0xF5, 0x3E, (byte) 0xEA, (byte) 0x8C, (byte) 0xC6, (byte) 0x87, (byte) 0xB3,
            0x5F, (byte) 0x8D, (byte) 0x84, (byte) 0xAB, 0x09, (byte) 0xC7, 0x3B, (byte) 0xA8,
            0x09, 0x72, (byte) 0xF2, (byte) 0xA6, (byte) 0xB0, 0x54, 0x1C, 0x0E,
            0x17, (byte) 0x9F, (byte) 0xCC, (byte) 0x8B, (byte) 0x95, 0x7D, 0x4A, (byte) 0x82,
            (byte) 0xA9, (byte) 0xF0, 0x21, 0x4F, (byte) 0xCD, 0x02, (byte) 0xB0, (byte) 0x9F,
            (byte) 0xAA, (byte) 0xA3, (byte) 0xC8, (byte) 0xDE, (byte) 0xEF, 0x23, (byte) 0xE0, 0x33,
            0x54, 0x4E, 0x77, (byte) 0xBF, (byte) 0xB7, 0x33, (byte) 0xAF, (byte) 0x9C,
            (byte) 0xB8, (byte) 0xEE, (byte) 0xE8, (byte) 0x93, (byte) 0x83, 0x48, (byte) 0x9F, (byte) 0xB7,
            (byte) 0xAE, 0x7A, (byte) 0x87, (byte) 0xFA, (byte) 0x84, (byte) 0xFC, 0x07, (byte) 0xB4,
            (byte) 0x95, 0x75, 0x66, (byte) 0xC8, 0x05, 0x72, (byte) 0xA3, (byte) 0x87,
            (byte) 0xEB, (byte) 0xB9, (byte) 0xD5, 0x7E, 0x17, 0x77, (byte) 0xF0, (byte) 0x89,
            0x07, (byte) 0xA0, 0x00, 0x25, (byte) 0xC0, (byte) 0x86, 0x22, (byte) 0xD7,
            (byte) 0xE3, (byte) 0x85, 0x54, (byte) 0xF3, 0x34, (byte) 0x84, 0x15, (byte) 0xCF,
            0x5B, 0x4E, 0x0C, (byte) 0xB8, 0x10, (byte) 0x92, 0x4D, (byte) 0x9A,
            0x0C, (byte) 0x8E, 0x24, 0x0B, 0x53, (byte) 0xB6, (byte) 0x85, (byte) 0xF9,
            0x5D, 0x31, 0x6E, (byte) 0xF5, (byte) 0xB8, (byte) 0x8F, (byte) 0xAA, (byte) 0xF8,
            0x2A, (byte) 0xD0, 0x4B, (byte) 0x97, 0x0F, 0x03, 0x10, (byte) 0x92,
            0x28, 0x0E, 0x4E, 0x0E, 0x0B, (byte) 0xB0, (byte) 0xC5, 0x5A,
            0x0D, 0x75, 0x52, (byte) 0x99, (byte) 0xB5, 0x72, 0x7B, 0x75,
            0x74, 0x7B, 0x6D, 0x43, (byte) 0xC0, (byte) 0xF4, 0x1C, (byte) 0xCD,
            (byte) 0xB6, 0x2A, 0x5B, 0x57, 0x3E, 0x5C, 0x27, 0x11 },
          { 0x17, (byte) 0xE8, (byte) 0xCF, (byte) 0x85, 0x37, 0x3A, 0x14, (byte) 0xDD,
            (byte) 0x8C, (byte) 0x91, (byte) 0xDF, (byte) 0x84, 0x40, (byte) 0xBB, 0x08, (byte) 0xDD,
            (byte) 0xB4, 0x2D, (byte) 0x93, 0x39, (byte) 0x82, 0x02, (byte) 0x95, 0x72,
            (byte) 0xCD, 0x25, (byte) 0xFF, (byte) 0xFF, 0x7A, (byte) 0x9E, (byte) 0x85, 0x54,
            0x47, 0x01, (byte) 0x91, (byte) 0xF7, (byte) 0xCD, (byte) 0xEB, 0x4A, (byte) 0xD0,
            (byte) 0x88, (byte) 0xE2, 0x09, (byte) 0x82, (byte) 0xFB, (byte) 0xA0, (byte) 0xE2, 0x67,
            0x4C, (byte) 0xB9, (byte) 0x90, 0x34, 0x62, 0x2F, (byte) 0xBE, 0x6B,
            0x15, (byte) 0x97, 0x07, (byte) 0xCF, (byte) 0x9B, 0x39, 0x36, 0x7D,
            0x53, (byte) 0x80, 0x0F, 0x6C, (byte) 0xC1, 0x0B, 0x17, 0x31,
            0x16, 0x45, (byte) 0xFF, 0x19, (byte) 0xB1, (byte) 0xB0, (byte) 0xAC, (byte) 0xF6,
            0x5D, 0x3F, (byte) 0xA6, 0x13, 0x32, (byte) 0xAA, 0x6E, 0x5F,
            (byte) 0xA7, (byte) 0xD6, (byte) 0xA5, (byte) 0xE3, 0x17, 0x48, 0x0E, 0x16,
            0x1C, (byte) 0xED, 0x74, 0x77, (byte) 0xE3, (byte) 0xC8, 0x1B, (byte) 0xBC,
            0x67, (byte) 0xD8, 0x22, (byte) 0xD0, 0x4C, (byte) 0xB7, 0x28, 0x64,
            (byte) 0x80, 0x46, 0x01, 0x4D, (byte) 0xFC, 0x5F, (byte) 0x8C, 0x7C,
            (byte) 0xBA, (byte) 0x8B, (byte) 0xC0, 0x7A, (byte) 0x8A, 0x17, 0x10, (byte) 0xB5,
            0x49, 0x3A, 0x1F, 0x7C, (byte) 0xD3, (byte) 0x9D, 0x30, 0x1B,
            (byte) 0xF0, 0x09, (byte) 0xA6, (byte) 0xEA, (byte) 0xA6, (byte) 0xB3, (byte) 0xEA, (byte) 0xA1,
            (byte) 0x81, (byte) 0xA6, (byte) 0xE3, 0x75, 0x55, 0x08, 0x2A, (byte) 0x8F,
            (byte) 0xC0, (byte) 0xAE, 0x45, 0x10, (byte) 0x9A, (byte) 0xC0, 0x31, (byte) 0x88,
            0x65, 0x15, (byte) 0xDF, (byte) 0xB8, 0x55, 0x0F, 0x54, (byte) 0xEA,
            (byte) 0xB2, 0x32, 0x48, (byte) 0xB8, (byte) 0x94, (byte) 0x83, 0x3C, (byte) 0xDD,
            0x1F, (byte) 0xB3, (byte) 0xD6, (byte) 0xEE, 0x00, 0x0D, (byte) 0x89, (byte) 0xC8,
            (byte) 0xC9, (byte) 0xB7, 0x5F, 0x23, 0x49, (byte) 0xF9, (byte) 0xAF, 0x2E,
            0x22, 0x71, (byte) 0x9F, (byte) 0x92, 0x2D, (byte) 0xEA, (byte) 0xBC, 0x0B,
            0x15, 0x45, (byte) 0xBC, (byte) 0xFF, 0x27, 0x76, (byte) 0xCB, 0x3F,
            0x70, (byte) 0xD7, (byte) 0xBF, (byte) 0xE1, 0x5C, 0x6B, 0x5A, (byte) 0xCC,
            (byte) 0x8D, (byte) 0xFD, (byte) 0xFD, (byte) 0xAB, (byte) 0xC9, (byte) 0xFA, (byte) 0x92, (byte) 0xEC,
            0x01, (byte) 0xD8, (byte) 0x9C, 0x6C, (byte) 0xB6, (byte) 0xD6, (byte) 0x99, 0x5D,
            (byte) 0xC5, (byte) 0xB5, (byte) 0xB6, (byte) 0xDD, (byte) 0xFC, 0x7E, (byte) 0x9D, (byte) 0x98,
            0x45, (byte) 0xAE, (byte) 0xD6, 0x0B, (byte) 0xFC, (byte) 0xDC, (byte) 0xDD, (byte) 0xC9,
            0x31, (byte) 0xF2, (byte) 0x9A, (byte) 0xB5, 0x6C, (byte) 0xA8, 0x17, (byte) 0xBF } },
    };

    // Holds the bytes of the class being checked; declared outside the loop and replaced on each
    // pass.
    byte[] clazz = null;
    // Last SignatureException seen while verifying; it is attached as the cause when no signature
    // of a class verifies.
    Exception exception = null;
    for (int i = 0; classes.length > i; i++) {
      String msg =
          "Could not read from stream containing important class to be verified. Aborting, since the class cannot be verified.";
      // The resource is fetched through this class's own class loader, so the checked bytes come
      // from the same loader that loads this class.
      InputStream cls = getClass().getClassLoader().getResourceAsStream(classes[i]);
      try (BufferedInputStream buf = new BufferedInputStream(cls)) {
        try {
          // The buffer is sized from available() and filled by a single read(); a read of zero
          // bytes or end of stream aborts the check with the message above.
          clazz = new byte[buf.available()];
          if (0 >= buf.read(clazz)) {
            throw new AbortServiceException(msg);
          }
        } catch (IOException ioe) {
          throw new AbortServiceException(msg, ioe);
        }
      } catch (IOException ioe) {
        // Failure to close the stream is only logged at FINEST; the bytes already read are still
        // verified.
        if (this.logger.isLoggable(Level.FINEST)) {
          msg = "Could not close stream containing important class to be verified. This can be ignored, the stream remains unclosed.";
          this.logger.log(Level.FINEST, msg, ioe);
        }
      }
      try {
        // One Signature object serves all candidate signatures of a class and is initialised once
        // with the class key.
        Signature sign = SecurityTools.getCommonSignatureInstance();
        sign.initVerify(key);
        boolean verified = false;
        for (int j = 0; signatures[i].length > j; j++) {
          try {
            // The class bytes are fed again before each candidate because verify() resets the
            // Signature for reuse; without this update the next candidate would be checked against
            // empty input.
            sign.update(clazz);
            if (sign.verify(signatures[i][j])) {
              verified = true;
              break;
            }
          } catch (SignatureException se) {
            if (this.logger.isLoggable(Level.FINER)) {
              msg = "Could not verify signature for important class. Trying the next signature.";
              this.logger.log(Level.FINER, msg, se);
            }
            // A malformed candidate does not end the loop; the exception is remembered and the
            // next candidate is tried.
            exception = se;
          }
        }
        // No candidate matched, so start-up aborts, with the last SignatureException as cause when
        // there was one.
        if (!verified) {
          msg = "An important class for loading the licence could not be verified. Aborting start.";
          if (null != exception) {
            throw new AbortServiceException(msg, exception);
          }
          throw new AbortServiceException(msg);
        }
      } catch (NoSuchAlgorithmException nsae) {
        msg = "Could not load algorithm for verifying important class. Aborting.";
        throw new AbortServiceException(msg, nsae);
      } catch (InvalidKeyException ike) {
        msg = "Could not load key for verifying important class. Aborting.";
        throw new AbortServiceException(msg, ike);
      }
    }
  }

  // Makes the manager usable. It authenticates, creates the storage and loads or creates the
  // violation data. It then tries the database, the configuration and the classpath for a licence
  // in that order, and each later source replaces the licence when it differs and passes all
  // checks. Finally it checks the configured requirements, rejects corrupt violation data unless a
  // newly set licence rewrote it, runs one violation check and aborts if the grace period is over.
  @Override
  public synchronized void init(URI[] localExportedUris,
      URI[] globalExportedUris)
          throws AbortServiceException {
    super.init(localExportedUris, globalExportedUris);
    try {
      // A failed authentication aborts start-up before any storage or licence work is done; the
      // message names this service's URIs.
      authenticateService();
    } catch (AuthenticationException ae) {
      String msg =
          "Failed to authenticate at the local security manager due to wrong authentication data. Check the configuration of the service '%s'";
      msg = String.format(msg, Arrays.toString(getURIs()));
      throw new AbortServiceException(msg, ae);
    }
    this.activationHandler = new DefaultActivationHandler(this.logger);
    // The storage needs the JDBC data source found through the registry, so it can be created here
    // but not in the constructor.
    storage = createStorage();
    InvalidLicenceException violRead = null;
    InvalidLicenceException ileConfLicence = null;
    InvalidLicenceException ileCpLicence = null;
    // Base of every error code in this method; each step adds its own offset. Violations use
    // 1000100, so a schema failure there is 1000102 and a bad signature 1000107.
    int baseCode = 1000000;
    InputStream violationData = null;
    try {
      // A null stream means no violation record exists yet.
      violationData = storage.initDatabaseAndGetViolations();
      this.violationDataCreated = null == violationData;
      this.updateViolationData = !this.violationDataCreated;
      // New violation data is written at once with updateViolationData still false;
      // resetViolations() then sets it to true, so later writes update that record.
      if (this.violationDataCreated) {
        resetViolations(true);
      } else {
        try {
          // Corrupt violation data does not abort yet: it is kept in violRead and only becomes
          // fatal if no new licence is set, because setting one rewrites the violation data.
          readViolations(violationData, baseCode + 100);
        } catch (InvalidLicenceException ile) {
          violRead = ile;
          // Try to continue reading the licence. If that's not possible, we abort.
        }
      }
    } finally {
      // The stream is closed whether reading succeeded or failed.
      FileTools.closeQuietly(violationData);
    }

    // Starts from no licence; each of the three following steps may set one.
    this.currentLicence = null;
    // Provider built from this service's configuration; it is kept as Object like the classpath
    // provider, whose class is only loaded by name.
    Object confProvider = new ConfigurationLicenceProvider(this.configuration);
    // A missing provider from the classpath is not fatal, maybe the licence and activation data is only provided from
    // the configuration
    Object cpProvider = null;
    // The classpath provider is loaded by reflection from a separate plugin; if that fails,
    // ileCpLicence records why and cpProvider stays null.
    try {
      cpProvider = getCpProviderInstance(baseCode + 10);
    } catch (InvalidLicenceException ile) {
      // Only add to abort exception if necessary
      ileCpLicence = ile;
      if (logger.isLoggable(Level.FINE)) {
        String msg = "Cannot retrieve provider for licence from classpath.";
        logger.log(Level.FINE, msg, ile);
      }
    }
    // First candidate: the licence stored in the database, with its stored activation or one
    // loaded from the providers. SQL and licence errors in this step are logged rather than
    // thrown, so the configuration and classpath steps still run.
    readActivatedLicenceFromDb(confProvider, cpProvider, baseCode + 100000);

    // Use the licence from the configuration or classpath if it differs from the current licence
    String origin = "configuration";
    // Log suffix used when the configuration licence cannot be activated, pointing to the
    // classpath step that follows.
    String reread = "Trying to read a new licence from the classpath.";
    try {
      // Second candidate: the configuration licence. It replaces the current one only if it
      // differs, passes preCheckNewLicence() and can be set, with activation where the licence
      // needs it.
      SignedLicenceInformation newLicence = LicenceLoader.loadAndVerifyLicence(confProvider, origin, baseCode + 200000, this.logger);
      if (null != newLicence && !newLicence.equals(this.currentLicence)) {
        // Pre-check codes for this source are 1000021 to 1000023: expired, wrong release, or unmet
        // requirement.
        Pair<String, Integer> preCheck = preCheckNewLicence(newLicence, baseCode + 20);
        if (null != preCheck) {
          ileConfLicence = new InvalidLicenceException(preCheck.getFirst(), preCheck.getSecond());
          newLicence = null;
          if (this.logger.isLoggable(Level.FINE)) {
            String msg = "The licence from the %s is invalid: %s (%d). Ignoring it.";
            msg = String.format(msg, origin, preCheck.getFirst(), preCheck.getSecond());
            this.logger.fine(msg);
          }
        } else {
          // setLicReadAct() returns whether the licence was set and, if it was not, the error
          // explaining why.
          Pair<Boolean, InvalidLicenceException> boolePair = setLicReadAct(newLicence, confProvider, cpProvider, origin, reread, baseCode + 300000);
          // A licence was set and the violation data was rewritten with it, so an earlier corrupt
          // read no longer matters.
          if (boolePair.getFirst()) {
            violRead = null;
          }
          if (null != boolePair.getSecond()) {
            ileConfLicence = boolePair.getSecond();
          }
        }
      }
    } catch (InvalidLicenceException ile) {
      ileConfLicence = ile;
      if (this.logger.isLoggable(Level.FINE)) {
        String msg = "The licence from the %s cannot be loaded or is invalid. Ignoring it.";
        msg = String.format(msg, origin);
        this.logger.log(Level.FINE, msg, ile);
      }
    }

    // Third candidate: the classpath licence, checked the same way with pre-check codes 1000031 to
    // 1000033. When it differs from the licence set so far and passes every check, it replaces
    // that licence, because this step runs last.
    origin = "classpath";
    // No source follows the classpath, so the log suffix is empty.
    reread = "";
    try {
      SignedLicenceInformation newLicence = LicenceLoader.loadAndVerifyLicence(cpProvider, origin, baseCode + 400000, this.logger);
      if (null != newLicence && !newLicence.equals(this.currentLicence)) {
        Pair<String, Integer> preCheck = preCheckNewLicence(newLicence, baseCode + 30);
        if (null != preCheck) {
          ileCpLicence = new InvalidLicenceException(preCheck.getFirst(), preCheck.getSecond());
          newLicence = null;
          if (this.logger.isLoggable(Level.FINE)) {
            String msg = "The licence from the %s is invalid: %s (%d). Ignoring it.";
            msg = String.format(msg, origin, preCheck.getFirst(), preCheck.getSecond());
            this.logger.fine(msg);
          }
        } else {
          Pair<Boolean, InvalidLicenceException> boolePair = setLicReadAct(newLicence, confProvider, cpProvider, origin, reread, baseCode + 500000);
          if (boolePair.getFirst()) {
            violRead = null;
          }
          if (null != boolePair.getSecond()) {
            ileCpLicence = boolePair.getSecond();
          }
        }
      }
    } catch (InvalidLicenceException ile) {
      ileCpLicence = ile;
      if (this.logger.isLoggable(Level.FINE)) {
        String msg = "The licence from the %s cannot be loaded or is invalid. Ignoring it.";
        msg = String.format(msg, origin);
        this.logger.log(Level.FINE, msg, ile);
      }
    }
    // None of the three sources produced a licence.
    if (null == this.currentLicence) {
      String msg =
          "The licence could neither be read from the database nor from the configuration nor from classpath. Aborting.";
      // The configuration error is preferred as cause; the classpath error is used only if the
      // classpath provider was loaded, since otherwise it would only report the missing plugin.
      InvalidLicenceException cause = ileConfLicence;
      if (null == cause && null != cpProvider) {
        cause = ileCpLicence;
      }
      if (cause == null) {
        cause = new InvalidLicenceException(msg);
      }
      throw new AbortServiceException(msg, cause);
    } else {
      // A licence from the database must also meet the configured Feature and Addition settings;
      // failure uses code baseCode + 1, i.e. 1000001.
      String check = checkRequirements(this.currentLicence);
      if (null != check) {
        InvalidLicenceException ile =
            new InvalidLicenceException(check, baseCode + 1);
        String msg = "The licence does not fulfil needed requirements. Aborting.";
        throw new AbortServiceException(msg, ile);
      } else {
        // Violation data that was corrupt and was not rewritten by a newly set licence stops the
        // start.
        if (null != violRead) {
          String msg =
              "The violation data could not be read from the database since it is corrupted. Aborting. Deleting the data helps but this will require a reactivation.";
          throw new AbortServiceException(msg, violRead);
        } else {
          // One check runs right away; it may start a grace period or send a mail before the
          // manager starts.
          checkAndAdvance();
          // Start-up is refused once the grace period is over. For licence types without grace, it
          // is refused as soon as any grace-period end is set, and the elapsed-date sentence is
          // left out.
          if (endOfGracePeriod(false)) {
            String msg = "";
            if (!gracePeriodDeclined()) {
              msg = " Your grace period of 1 month has elapsed at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.";
              msg = String.format(msg, this.gracePeriodEnd);
            }
            msg = String.format(
                "You have violated your licence.%s The licence manager will not start any more. "
                    + "Replace the licence and the activation (if needed) in the file system.",
                msg);
            throw new AbortServiceException(msg);
          }
        }
      }
    }
  }

  // Looks up the JDBC data source in the registry with a fresh session and wraps it in the
  // storage; the method is protected, so a subclass can supply another storage.
  protected DefaultLicenceStorage createStorage() throws ServiceNotKnownException, AbortServiceException {
    SessionToken session = createSession();
    JDBCDataSource dataSource =
        this.registry.getServiceOfType(session, "JDBCDataSource", JDBCDataSource.class);

    return new DefaultLicenceStorage(this.logger, dataSource);
  }

  // Loads the classpath licence provider by its fixed class name through this class's loader and
  // builds it with its no-argument constructor. Error codes are +1 when the class is absent or
  // cannot be linked, +3 without a no-argument constructor, and +2 when construction fails; with
  // baseCode 1000010 from init() these are 1000011, 1000013 and 1000012.
  private Object getCpProviderInstance(int baseCode) throws InvalidLicenceException {
    String provClass = "de.bellero.adept2.licence.XmlFileLicenceProvider";
    try {
      Class<?> provider = DefaultLicenceManager.class.getClassLoader().loadClass(provClass);
      Object ret = provider.getDeclaredConstructor().newInstance();
      return ret;
    } catch (ClassNotFoundException | LinkageError e) {
      if (logger.isLoggable(Level.FINE)) {
        String msg =
            "The class '%s' providing licence and activation data cannot be loaded from a separate plugin by the classloader.";
        msg = String.format(msg, provClass);
        logger.log(Level.FINE, msg, e);
      }
      throw new InvalidLicenceException(baseCode + 1);
    } catch (NoSuchMethodException e) {
      if (logger.isLoggable(Level.FINE)) {
        String msg =
            "The class '%s' providing licence and activation data from a separate plugin cannot be instantiated since it does not provide a constructor without parameters.";
        msg = String.format(msg, provClass);
        logger.log(Level.FINE, msg, e);
      }
      throw new InvalidLicenceException(baseCode + 3);
    } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
      if (logger.isLoggable(Level.FINE)) {
        String msg = "The class '%s' providing licence and activation data from a separate plugin cannot be instantiated.";
        msg = String.format(msg, provClass);
        logger.log(Level.FINE, msg, e);
      }
      throw new InvalidLicenceException(baseCode + 2);
    }
  }

  // Rebuilds the state of the last run from the database. The stored licence is verified, and if
  // it needs activation or a grace period is running, the stored activation is verified against
  // it. Missing or invalid data is only logged, after which activation is sought from the
  // configuration and the classpath. A licence without activation interval is accepted as it is,
  // and the result is visible only through currentLicence.
  private void readActivatedLicenceFromDb(Object confProvider, Object cpProvider, int baseCode) {
    SignedLicenceInformation licence = null;
    try {
      InputStream is = null;
      try {
        is = this.storage.readLatestData(DB_LICENCE);
        if (null != is) {
          // Verification errors for the stored licence start at baseCode + 10000, i.e. 1110000
          // when called from init().
          licence = LicenceLoader.verifyLicence(is, baseCode + 10000, this.logger);
        } else if (this.logger.isLoggable(Level.FINE)) {
          String msg = "There is no licence in the database. Trying to read a valid licence from the configuration or the classpath.";
          this.logger.fine(msg);
        }
      } finally {
        FileTools.closeQuietly(is);
      }
    } catch (SQLException sqle) {
      if (this.logger.isLoggable(Level.FINE)) {
        String msg = "The licence from the database could not be read. Trying to read a valid licence from the configuration or the classpath.";
        this.logger.log(Level.FINE, msg, sqle);
      }
    } catch (InvalidLicenceException ile) {
      if (this.logger.isLoggable(Level.FINE)) {
        String msg = "The licence from the database is invalid. Trying to read a valid licence from the configuration or the classpath.";
        this.logger.log(Level.FINE, msg, ile);
      }
    }
    if (null != licence) {
      boolean activated = false;
      // Activation data is consulted when the licence has a positive interval or when a grace
      // period is already running.
      if (0 < licence.getActivationInterval() || null != this.gracePeriodEnd) {
        try {
          InputStream activation = null;
          try {
            activation = this.storage.readLatestData(DB_ACTIVATION_DATA);
            if (null != activation) {
              // Throws InvalidLicenceException if the stored activation does not fit the licence;
              // the returned value is not kept, only the fact that verification passed.
              LicenceLoader.verifyAndGetActivation(activation, licence, baseCode + 100, this.logger);
              // an activation has been found correct for the licence
              LocalDateTime now = LocalDateTime.now();
              // A valid stored activation counts as an activation today, which moves the next
              // reactivation date in checkViolations() forward by the full interval.
              this.lastActivation = now.toLocalDate();
              try {
                // The new last-activation date is persisted at once; if building the signed XML
                // fails, writeData() is never called and the failure is only logged.
                this.storage.writeData(DB_VIOLATIONS, now, getViolationXML(), this.updateViolationData);
                this.updateViolationData = true;
              } catch (XMLSignatureException xmlse) {
                if (this.logger.isLoggable(Level.FINER)) {
                  String msg = "Encoding violations to XML when logging new violation failed. Not writing violations.";
                  this.logger.log(Level.FINER, msg, xmlse.getCause());
                }
              }
              this.currentLicence = new DefaultLicenceInformation(licence);
              activated = true;
            } else if (this.logger.isLoggable(Level.FINE)) {
              String msg =
                  "There is no activation in the database. Trying to read valid activation data from the configuration or the classpath.";
              this.logger.fine(msg);
            }
          } finally {
            FileTools.closeQuietly(activation);
          }
        } catch (SQLException sqle) {
          if (this.logger.isLoggable(Level.FINE)) {
            String msg =
                "The activation data from the database could not be read. Trying to read valid activation data from the configuration or the classpath.";
            this.logger.log(Level.FINE, msg, sqle);
          }
        } catch (InvalidLicenceException ile) {
          if (this.logger.isLoggable(Level.FINE)) {
            String msg =
                "The activation data from the database is invalid. Trying to read valid activation data from the configuration or the classpath.";
            this.logger.log(Level.FINE, msg, ile);
          }
        }
        if (!activated) {
          String reread = "Trying to read a new licence from the configuration or the classpath.";
          // Falls back to activation data from the configuration and then the classpath; on
          // success, setLicence() stores licence and activation and resets the violations.
          activated = readActivation(licence, confProvider, cpProvider, "database", reread, baseCode + 20000);
        }
      }
      if (!activated) {
        // A licence without activation interval is accepted even without activation data, also
        // while a grace period is running.
        if (0 >= licence.getActivationInterval()) {
          this.currentLicence = new DefaultLicenceInformation(licence);
        }
      }
    }
  }

  // Logs which licence is in use and starts the licence checker; it relies on currentLicence
  // having been set by init().
  @Override
  public synchronized void start() throws AbortServiceException {
    super.start();
    // Addresses are joined by putting ';' before each one and then dropping the first character,
    // so [a, b] becomes 'a;b' and is shown as ' (a;b)'; with no address the text is ' ()'.
    StringBuilder mails = new StringBuilder("");
    for (String address : this.currentLicence.getMailAddresses()) {
      mails.append(";");
      mails.append(address);
    }
    if (mails.length() > 0) {
      mails.deleteCharAt(0);
    }
    String mailAddrs = String.format(" (%s)", mails.toString());
    String msg = "Using licence (ID: %d) of type %s for %s%s.";
    this.logger.info(String.format(msg,
        this.currentLicence.getLicenceID(),
        this.currentLicence.getLicenceType(),
        this.currentLicence.getLicensee(),
        mailAddrs));

    // The checker receives this manager, the start of the current day and a period of one day;
    // terminate() stops it again.
    this.licenceChecker = new LicenceChecker(this, LocalDate.now().atStartOfDay(), Duration.ofDays(1));
    this.licenceChecker.start();
  }

  // Passes the emergency flag to the wait for active sessions, then stops the checker and finally
  // shuts down the base service.
  @Override
  public void shutdown(boolean emergency) {
    super.awaitActiveSessions(emergency);
    terminate();
    super.shutdown(emergency);
  }

  // Asks the checker to terminate and joins it, retrying the join after each interrupt and
  // restoring the thread's interrupt flag at the end, so callers still see the interrupt.
  protected void terminate() {
    boolean interrupted = false;
    boolean terminated = false;
    this.licenceChecker.terminate();
    this.storage = null;
    while (!terminated) {
      try {
        this.licenceChecker.join();
        terminated = true;
      } catch (InterruptedException ie) {
        // Keep waiting for the checker and restore the interrupt afterwards.
        interrupted = true;
      }
    }
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
  }

  // Tries to make newLicence current. With an activation interval it needs activation data from
  // the configuration or classpath via readActivation(); otherwise it is set directly. Returns
  // whether it was set, together with an InvalidLicenceException describing the failure or null. A
  // null licence, or one equal to the current licence, gives (false, null).
  private Pair<Boolean, InvalidLicenceException> setLicReadAct(SignedLicenceInformation newLicence,
      Object confProvider, Object cpProvider, String origin,
      String rereadLic, int baseCode) {
    Boolean ret = Boolean.FALSE;
    InvalidLicenceException excpt = null;
    if (null != newLicence && !newLicence.equals(this.currentLicence)) {
      if (0 < newLicence.getActivationInterval()) {
        ret = readActivation(newLicence, confProvider, cpProvider, origin, rereadLic, baseCode + 10000);
        if (!ret) {
          String msg = "The licence with ID %s could not be activated.";
          msg = String.format(msg, newLicence.getLicenceID());
          excpt = new InvalidLicenceException(msg);
        }
      } else {
        try {
          // setLicence() returns true or throws, so ret stays false here only when an
          // InvalidLicenceException is caught.
          if (setLicence(createSession(), newLicence, null, baseCode + 10)) {
            ret = Boolean.TRUE;
          }
        } catch (InvalidLicenceException ile) {
          String msg =
              "The licence from the classpath is valid and does not require activation but setting it failed.";
          // This code is setLicReadAct's own baseCode + 1, e.g. 1300001 for the configuration
          // licence in init().
          excpt = new InvalidLicenceException(msg, baseCode + 1);
          if (this.logger.isLoggable(Level.FINE)) {
            msg = String.format("%s Ignoring licence from %s.", msg, origin);
            this.logger.log(Level.FINE, msg, ile);
          }
        }
      }
    }
    return new Pair<>(ret, excpt);
  }

  // Looks for activation data matching lic, first in the configuration and then, if that fails and
  // a classpath provider exists, in the classpath. As soon as one verifies, licence and activation
  // are set through setLicence(). Each failure is logged at FINE before the next source is tried,
  // and the result says whether a licence was set.
  private boolean readActivation(SignedLicenceInformation lic, Object confProvider,
      Object cpProvider, String origin,
      String rereadLic, int baseCode) {
    boolean ret = false;
    ActivationData activation = null;
    try {
      // Configuration activation errors start at baseCode + 1000, e.g. 1311000 when init()
      // activates a configuration licence.
      activation = LicenceLoader.loadAndVerifyActivation(confProvider, lic, baseCode + 1000, this.logger);
      if (null != activation) {
        try {
          setLicence(createSession(), lic, activation, baseCode + 10);
          ret = true;
        } catch (InvalidLicenceException ile) {
          if (this.logger.isLoggable(Level.FINE)) {
            String msg =
                "The licence from the %s and the activation from the configuration are valid"
                    + " but setting them failed. Trying to read the activation from the classpath.";
            msg = String.format(msg, origin);
            this.logger.log(Level.FINE, msg, ile);
          }
        }
      } else if (this.logger.isLoggable(Level.FINE)) {
        String msg =
            "No activation found in the configuration for the licence from the %s. Trying to read activation from the classpath.";
        msg = String.format(msg, origin);
        this.logger.log(Level.FINE, msg);
      }
    } catch (InvalidLicenceException ile) {
      if (this.logger.isLoggable(Level.FINE)) {
        String msg =
            "The activation from the configuration found for the licence from the %s is not valid. "
                + "Trying to read the activation from the classpath.";
        msg = String.format(msg, origin);
        this.logger.log(Level.FINE, msg, ile);
      }
    }
    // Reached with ret false only when the configuration gave no usable activation; classpath
    // loads use baseCode + 2000.
    if (!ret && null != cpProvider) {
      try {
        activation = LicenceLoader.loadAndVerifyActivation(cpProvider, lic, baseCode + 2000, this.logger);
        if (null != activation) {
          try {
            setLicence(createSession(), lic, activation, baseCode + 20);
            ret = true;
          } catch (InvalidLicenceException ile) {
            if (this.logger.isLoggable(Level.FINE)) {
              String msg = "The licence from the %s and the activation from the classpath are valid but setting them failed.%s";
              msg = String.format(msg, origin, rereadLic);
              this.logger.log(Level.FINE, msg, ile);
            }
          }
        } else if (this.logger.isLoggable(Level.FINE)) {
          String msg =
              "No activation found from the classpath for the licence from the %s.%s";
          msg = String.format(msg, origin, rereadLic);
          this.logger.log(Level.FINE, msg);
        }
      } catch (InvalidLicenceException ile) {
        if (this.logger.isLoggable(Level.FINE)) {
          String msg = "The activation from the classpath found for the licence from the %s is not valid.%s";
          msg = String.format(msg, origin, rereadLic);
          this.logger.log(Level.FINE, msg, ile);
        }
      }
    }
    // True only if setLicence() succeeded for one of the two sources.
    return ret;
  }

  // Fixed release name; preCheckNewLicence() rejects any licence whose release name differs from
  // it.
  @Override
  public String getSymbolicReleaseName() {
    return "Chronos";
  }

  // Returns the current licence without session bookkeeping; null before init() has set one.
  @Override
  public LicenceInformation getLicenceInformation() {
    return this.currentLicence;
  }

  // Session-checked variant of the method above: the session is marked active for the call and
  // finished even if the call throws.
  @Override
  public LicenceInformation getLicenceInformation(SessionToken session) {
    super.sessionActive(session);
    try {
      return getLicenceInformation();
    } finally {
      super.sessionFinished(session);
    }
  }

  // Stores the licence and, where needed, its activation in the database, makes the licence
  // current, resets all violations and returns true. Setting the current licence again without a
  // grace period is refused with baseCode + 1. Missing activation gives +2 and non-matching
  // activation +3, while storage and XML errors raise InternalServiceException.
  protected synchronized boolean setLicence(SessionToken session, SignedLicenceInformation licence,
      ActivationData activation, int baseCode) throws InvalidLicenceException {
    super.sessionActive(session);
    try {
      ArgChecks.notNull(licence, "licence");
      LocalDateTime now = LocalDateTime.now();
      // Setting the licence already in use again is only allowed while a grace period runs.
      if (licence.equals(this.currentLicence) && null == this.gracePeriodEnd) {
        String msg =
            "The licence with ID '%s' is already used, it can not be set again unless it needs "
                + "a re-activation which is not the case yet.";
        throw new InvalidLicenceException(String.format(msg, licence.getLicenceID()), baseCode + 1);
      }
      // Activation is needed for a licence with an interval, and also for the current licence set
      // again during a grace period; in that second case the later reset of the violations ends
      // the grace period.
      if (0 < licence.getActivationInterval() || (licence.equals(this.currentLicence) && null != this.gracePeriodEnd)) {
        if (null == activation) {
          String msg =
              "The licence with ID '%s' requires an activation but no activation data is provided.";
          msg = String.format(msg, licence.getLicenceID());
          throw new InvalidLicenceException(msg, baseCode + 2);
        }
        // The activation handler decides whether this activation belongs to the licence.
        if (!this.activationHandler.verifyActivation(activation, licence)) {
          String msg = "The activation of ID '%s' does not match to the licence with ID '%s'.";
          msg = String.format(msg, activation.getActivationID(), licence.getLicenceID());
          throw new InvalidLicenceException(msg, baseCode + 3);
        }
        // A verified activation counts from today; the violation record carrying this date is
        // written before the licence itself.
        this.lastActivation = now.toLocalDate();
        try {
          this.storage.writeData(DB_VIOLATIONS, now, getViolationXML(), this.updateViolationData);
          this.updateViolationData = true;
        } catch (XMLSignatureException xmlse) {
          if (this.logger.isLoggable(Level.FINER)) {
            String msg = "Encoding violations to XML when logging new violation failed. Not writing violations.";
            this.logger.log(Level.FINER, msg, xmlse.getCause());
          }
        }
      }
      // The licence XML is parsed and written through the storage into bytes, and those bytes are
      // what gets stored.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
        Document doc = XMLHelperTools.getDocumentFromString(licence.getXMLDocument(), null);
        this.storage.writeDocumentToStream(doc, baos);
      } catch (XMLFormatException xfe) {
        String msg =
            "Could not create a document from the string-representation of the licence due to invalid XML. "
                + "This should not happen at all. Aborting.";
        throw new InternalServiceException(msg, xfe);
      } catch (IOException ioe) {
        String msg =
            "Could not create a document from the string-representation of the licence due to problems "
                + "with the string-encoding/-conversion. Aborting.";
        throw new InternalServiceException(msg, ioe);
      } catch (TransformerException te) {
        String msg =
            "Could not create a document from the string-representation of the licence due to problems "
                + "when transforming DOM. Aborting.";
        throw new InternalServiceException(msg, te);
      } finally {
        try {
          baos.close();
        } catch (IOException ioe) {
          if (this.logger.isLoggable(Level.FINEST)) {
            String msg =
                "IOException when closing the byte stream to transform the XML of a new licence to a byte "
                    + "array. This can be ignored.";
            this.logger.log(Level.FINEST, msg, ioe);
          }
        }
      }
      // write the new licence and, if required, its activation into the database and save it in currentLicence
      if (!this.storage.writeData(DB_LICENCE, now, baos.toByteArray(), false)) {
        String msg = "The licence could not be stored.";
        throw new InternalServiceException(msg);
      } else {
        // Same condition as the activation check above, so activation is non-null in this branch;
        // the activation is stored with the same timestamp as the licence.
        if (0 < licence.getActivationInterval() || (licence.equals(this.currentLicence) && null != this.gracePeriodEnd)) {
          baos = new ByteArrayOutputStream();
          try {
            Document doc = XMLHelperTools.getDocumentFromString(activation.getXMLDocument(), null);
            this.storage.writeDocumentToStream(doc, baos);
          } catch (XMLFormatException xfe) {
            String msg =
                "Could not create a document from the string-representation of the activation due to invalid "
                    + "XML. This should not happen at all. Aborting.";
            throw new InternalServiceException(msg, xfe);
          } catch (IOException ioe) {
            String msg =
                "Could not create a document from the string-representation of the licence due to problems with "
                    + "the string-encoding/-conversion. Aborting.";
            throw new InternalServiceException(msg, ioe);
          } catch (TransformerException te) {
            String msg =
                "Could not create a document from the string-representation of the licence due to problems when "
                    + "transforming DOM. Aborting.";
            throw new InternalServiceException(msg, te);
          } finally {
            try {
              baos.close();
            } catch (IOException ioe) {
              if (this.logger.isLoggable(Level.FINEST)) {
                String msg =
                    "IOException when closing the byte stream to transform the XML of a new activation data to a "
                        + "byte array. This can be ignored.";
                this.logger.log(Level.FINEST, msg, ioe);
              }
            }
          }
          if (!this.storage.writeData(DB_ACTIVATION_DATA, now, baos.toByteArray(), false)) {
            String msg = "The activation data could not be stored.";
            throw new InternalServiceException(msg);
          }
        }
        // The licence becomes current only after both writes have succeeded.
        this.currentLicence = new DefaultLicenceInformation(licence);
        // Clears the transaction-limit violation and the grace period and writes the cleared
        // record; resetViolations() returns true in every case, so this method returns true
        // whenever it does not throw.
        boolean ret = resetViolations(true);
        if (this.logger.isLoggable(Level.INFO)) {
          String msg =
              "A new licence has been set, all violations have been reset on %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS";
          msg = String.format(msg, now);
          this.logger.info(msg);
        }
        return ret;
      }
    } finally {
      super.sessionFinished(session);
    }
  }

  // Registers the service that endOfGracePeriod(true) shuts down in place of this manager; it uses
  // the same instance lock as that method.
  @Override
  public synchronized void setViolationShutdown(SessionToken session, ADEPT2Service shutdownService) {
    super.sessionActive(session);
    try {
      this.shutdownService = shutdownService;
    } finally {
      super.sessionFinished(session);
    }
  }

  // Records a violation reported by another service and reacts by type. A time inconsistency
  // beyond the allowed adjustment, a start of a user-limit violation and a further transaction
  // violation start the grace period, while the first transaction violation only records its time.
  // Returns whether the grace period has already ended.
  @Override
  public boolean logViolation(SessionToken session, String violationType, long violationValue) {
    super.sessionActive(session);
    try {
      boolean ret = false;
      String mail = null;
      Collection<String> mailAddrs;
      // start a synchronized block from now on, since we want to modify the violation data
      synchronized (this) {
        // Addresses are read inside the lock, so the mail goes to the licence that was current
        // when the violation was handled.
        mailAddrs = this.currentLicence.getMailAddresses();
        LocalDateTime now = LocalDateTime.now();
        // Every reported violation is logged to storage first, whatever its type.
        this.storage.logViolation(now, violationType, violationValue);
        if ("TimeInconsistency".equals(violationType) && violationValue > 0) {
          // For TimeInconsistency the value is an epoch-millisecond time at which the system was
          // running, read in the system time zone.
          LocalDateTime violTime =
              LocalDateTime.ofInstant(Instant.ofEpochMilli(violationValue), ZoneId.systemDefault());
          // Severe only if that time is later than now by more than
          // MAXIMUM_ALLOWED_TIME_ADJUSTMENT, i.e. the clock went back; a value two hours ahead of
          // now counts whenever the allowed adjustment is shorter than two hours.
          if (MAXIMUM_ALLOWED_TIME_ADJUSTMENT.compareTo(Duration.between(now, violTime)) < 0) {
            if (null != this.currentLicence.getTimeLimit()) {
              // The licence has a time limit, so a deleted violation data is a severe violation.
              if (this.violationDataCreated) {
                // A clock set back while the violation data was freshly created at start-up gets
                // only the short grace period instead of a month.
                if (this.logger.isLoggable(Level.WARNING)) {
                  String msg = "The violation data has been deleted manually. This is a severe violation.";
                  this.logger.warning(msg);
                }
                // startShortGracePeriod() overwrites any grace-period end already set with one
                // sixty minutes from now.
                mail = startShortGracePeriod(now);
              } else {
                if (this.logger.isLoggable(Level.INFO)) {
                  String msg =
                      "A time inconsistency occurred. The system has been running on %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS "
                          + "but the current time is %2$tY-%2$tm-%2$td %2$tH:%2$tM:%2$tS. This is a severe violation.";
                  msg = String.format(msg, violationValue, now);
                  this.logger.info(msg);
                }
                // Otherwise the normal grace period starts, or the running one keeps its end.
                mail = setAndPrintCountDown(now);
              }
            }
          }
        } else if ("KnownUserLimitViolationStart".equals(violationType)) {
          if (this.logger.isLoggable(Level.INFO)) {
            String msg = "A known user limit violation has been detected at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS."
                + " This is a severe violation.";
            msg = String.format(msg, now);
            this.logger.info(msg);
          }
          mail = setAndPrintCountDown(now);
        } else if ("UsingUserLimitViolationStart".equals(violationType)) {
          if (this.logger.isLoggable(Level.INFO)) {
            String msg =
                "A using user limit violation has been detected at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS. This is a severe violation.";
            msg = String.format(msg, now);
            this.logger.info(msg);
          }
          mail = setAndPrintCountDown(now);
        } else if ("TransactionViolation".equals(violationType)) {
          // The first transaction violation is only recorded and persisted; on its own it starts
          // no grace period.
          if (null == this.lastTransactionLimitViolation) {
            this.lastTransactionLimitViolation = now;
            if (this.logger.isLoggable(Level.INFO)) {
              String msg = "First transaction count violation detected at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.";
              msg = String.format(msg, now);
              this.logger.info(msg);
            }
            try {
              this.storage.writeData(DB_VIOLATIONS, now, getViolationXML(), this.updateViolationData);
              this.updateViolationData = true;
            } catch (XMLSignatureException xmlse) {
              if (this.logger.isLoggable(Level.FINER)) {
                String msg = "Encoding violations to XML when logging new violation failed. Not writing violations.";
                this.logger.log(Level.FINER, msg, xmlse.getCause());
              }
            }
          } else {
            if (this.logger.isLoggable(Level.INFO)) {
              String msg =
                  "Second transaction count violation detected at %1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS. This is a severe violation.";
              msg = String.format(msg, now);
              this.logger.info(msg);
            }
            // A further transaction violation while the first is still recorded starts the grace
            // period.
            mail = setAndPrintCountDown(now);
          }
        }
        // The result only reports whether the grace period has ended; no shutdown is triggered
        // here because restrictionsRequired is false.
        ret = endOfGracePeriod(false);
      }
      // send the mail outside of the synchronized block to not block this service
      if (null != mail) {
        sendMailNotification(mail, mailAddrs);
      }
      return ret;
    } finally {
      super.sessionFinished(session);
    }
  }

  // Truncates an epoch-millisecond time to midnight of the same day in the UTC_TZ zone by zeroing
  // hour, minute, second and millisecond; in UTC, 90000000 (25 hours after the epoch) gives
  // 86400000.
  @Override
  public long getUTCMidnight(long now) {
    Calendar calendar = Calendar.getInstance(UTC_TZ, DEF_LOCALE);
    // Set GMT/UTC
    calendar.setTimeInMillis(now);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }

  // Checks configured demands against a licence. Every key under the Feature prefix that is set to
  // true must be a licensed feature, and every key under the Addition prefix that has a value must
  // equal the licence's addition of the same name. Returns null when all are met, or a message
  // naming a failing key.
  private String checkRequirements(LicenceInformation licence) {
    String ret = null;
    Iterator<String> keys = this.configuration.getKeys("Feature");
    while (keys.hasNext()) {
      String key = keys.next();
      if (!this.configuration.getBoolean(key, false)) {
        continue;
      }
      // Strips the prefix and its separator, so 'Feature.Reports' becomes 'Reports'.
      key = key.substring("Feature".length() + 1);
      if (!LicenceConstants.isLicensed(key, licence)) {
        ret =
          "Your licence does not include required feature '%s'. Please contact BelleRo.";
        ret = String.format(ret, key);
        break;
      }
    }
    keys = this.configuration.getKeys("Addition");
    Map<String, String> additions = licence.getAdditions();
    while (keys.hasNext()) {
      String key = keys.next();
      String value = this.configuration.getString(key);
      key = key.substring("Addition".length() + 1);
      // For example, Addition.Region = EU requires the licence to map Region to EU; a missing
      // addition also fails because equals(null) is false. A failing addition replaces a feature
      // message found earlier.
      if ((null != value) && !value.equals(additions.get(key))) {
        ret =
          "Your licence does not include required addition '%s'. Please contact BelleRo.";
        ret = String.format(ret, key);
        break;
      }
    }
    return ret;
  }

  // Runs the synchronized violation check and mails its result, if there is one, to the current
  // licence's addresses after the lock has been released; package-visible.
  void checkAndAdvance() {
    String mail = checkViolations();
    if (null != mail) {
      // send the mail outside of the synchronized check to not block this service
      sendMailNotification(mail, this.currentLicence.getMailAddresses());
    }
  }

  // Rejects a candidate licence before it is set. Checks run in this order and the first failure
  // wins: a time limit before today gives baseCode + 1, a different release name + 2, an unmet
  // Feature or Addition requirement + 3. Returns null when all pass.
  private Pair<String, Integer> preCheckNewLicence(LicenceInformation newLicence, int baseCode) {
    String ret1 = null;
    int ret2 = 0;
    LocalDate now = LocalDate.now();
    // A time limit equal to today still passes; only a limit before today fails.
    if (null != newLicence.getTimeLimit() && newLicence.getTimeLimit().isBefore(now)) {
      ret1 = "The licence is not valid due to time constraints.";
      ret2 = baseCode + 1;
    } else if (!getSymbolicReleaseName().equals(newLicence.getRelaseName())) {
      ret1 = "The licence is not valid for this release '%s'.";
      ret1 = String.format(ret1, getSymbolicReleaseName());
      ret2 = baseCode + 2;
    } else {
      ret1 = checkRequirements(newLicence);
      ret2 = baseCode + 3;
    }
    return null == ret1 ? null : new Pair<>(ret1, ret2);
  }

  // Starts a grace period when the time limit has passed or the reactivation is overdue, and
  // detects a clock set back during a running grace period. Returns the notification text to mail,
  // or null when no grace period is set.
  private synchronized String checkViolations() {
    LocalDateTime now = LocalDateTime.now();
    LocalDate today = LocalDate.from(now);
    String ret = null;
    LocalDate timeLimit = this.currentLicence.getTimeLimit();
    LocalDate nextActCheck = null;
    // The next reactivation date is the last activation plus the interval in days: with a 30-day
    // interval the grace period starts on day 31, since only dates before today count.
    if (0 < this.currentLicence.getActivationInterval()) {
      nextActCheck = this.lastActivation.plus(this.currentLicence.getActivationInterval(), ChronoUnit.DAYS);
    }
    // A period is started only if none is running, so a running grace period keeps its original
    // end.
    if (null == this.gracePeriodEnd && ((null != timeLimit && timeLimit.isBefore(today))
        || (null != nextActCheck && nextActCheck.isBefore(today)))) {
      ret = setAndPrintCountDown(now);
    }
    // From here on ret is non-null whenever a grace period is set: either the start above produced
    // it, or one of the two branches below does.
    if (null != this.gracePeriodEnd) {
      // the time has been set back to before the start of the grace period
      if (this.gracePeriodEnd.minus(1, ChronoUnit.MONTHS).isAfter(now) && (null == ret)) {
        // A normal grace period ends one month after its start, so an end minus one month that
        // lies after now means the clock is before the start; the period then ends immediately and
        // is persisted.
        if (this.logger.isLoggable(Level.WARNING)) {
          String msg = "The grace period has started but the time has been reset. This is a severe violation."
              + " The grace period will end now and the system will halt.";
          msg = String.format(msg);
          this.logger.warning(msg);
        }
        this.gracePeriodEnd = now;
        ret = createNotificationMailText(now);
        try {
          this.storage.writeData(DB_VIOLATIONS, now, getViolationXML(), this.updateViolationData);
          this.updateViolationData = true;
        } catch (XMLSignatureException xmlse) {
          if (this.logger.isLoggable(Level.FINER)) {
            String msg = "Encoding violations to XML when logging new violation failed. Not writing violations.";
            this.logger.log(Level.FINER, msg, xmlse.getCause());
          }
        }
      } else if (null == ret) {
        // Otherwise a reminder with the remaining time is logged and returned for mailing on each
        // check.
        if (this.logger.isLoggable(Level.WARNING)) {
          Duration left = Duration.between(now, this.gracePeriodEnd);
          Triple<Long, Long, Long> triple = getDuration(left);
          String msg = "You have %1$d days, %2$d hours and %3$d minutes left";
          msg = String.format(msg, triple.getFirst(), triple.getSecond(), triple.getThird());
          this.logger.warning(msg);
        }
        ret = createNotificationMailText(now);
      }
    }
    return ret;
  }

  // Clears the transaction-limit violation time and the grace-period end, keeps lastActivation,
  // and writes the record when store is true. Returns true in every case, even when signing fails
  // and nothing is written.
  private synchronized boolean resetViolations(boolean store) {
    boolean ret = true;
    LocalDateTime now = LocalDateTime.now();
    this.lastTransactionLimitViolation = null;
    this.gracePeriodEnd = null;
    // The constructor passes false because the storage does not exist before init(); the calls
    // after init() in this class pass true.
    if (store) {
      try {
        this.storage.writeData(DB_VIOLATIONS, now, getViolationXML(), this.updateViolationData);
        this.updateViolationData = true;
      } catch (XMLSignatureException xmlse) {
        if (this.logger.isLoggable(Level.FINER)) {
          String msg = "Encoding violations to XML when resetting violations. Not writing violations.";
          this.logger.log(Level.FINER, msg, xmlse.getCause());
        }
      }
    }
    return ret;
  }

  // Starts the grace period on the first severe violation and returns the notification text; later
  // violations do not extend a running period. For licence types without grace the end is set to
  // now, so endOfGracePeriod() is true at once.
  private synchronized String setAndPrintCountDown(LocalDateTime now) {
    if (null == this.gracePeriodEnd) {
      if (!gracePeriodDeclined()) {
        // One calendar month: a start on the 10th ends on the 10th of the following month at the
        // same time of day.
        this.gracePeriodEnd = now.plus(1, ChronoUnit.MONTHS);
      } else {
        this.gracePeriodEnd = now;
      }
      try {
        this.storage.writeData(DB_VIOLATIONS, now, getViolationXML(), this.updateViolationData);
        this.updateViolationData = true;
      } catch (XMLSignatureException xmlse) {
        if (this.logger.isLoggable(Level.FINER)) {
          String msg = "Encoding violations to XML when logging new violation failed. Not writing violations.";
          this.logger.log(Level.FINER, msg, xmlse.getCause());
        }
      }
    }
    // The remaining time is logged on every call, also when the period was already running.
    if (this.logger.isLoggable(Level.WARNING)) {
      Duration left = Duration.between(now, this.gracePeriodEnd);
      Triple<Long, Long, Long> triple = getDuration(left);
      String msg = "You have %1$d days, %2$d hours and %3$d minutes left for reactivation.";
      msg = String.format(msg, triple.getFirst(), triple.getSecond(), triple.getThird());
      this.logger.warning(msg);
    }
    return createNotificationMailText(now);
  }

  // Splits a duration into whole days, then whole hours and whole minutes of the remainder,
  // dropping seconds; 1 day 5 h 30 min 45 s gives (1, 5, 30).
  protected Triple<Long, Long, Long> getDuration(Duration d) {
    Duration calc = Duration.from(d);
    long days = calc.toDays();
    calc = calc.minusDays(days);
    long hours = calc.toHours();
    calc = calc.minusHours(hours);
    long minutes = calc.toMinutes();
    return new Triple<>(days, hours, minutes);
  }

  // Sets a grace period of INVALID_ACTIVATION_GRACE_MINUTES from now, overwriting any running one,
  // starts an extra LicenceChecker bound to the period's end and persists the record. The text
  // returned is the one built before the checker starts.
  private synchronized String startShortGracePeriod(LocalDateTime now) {
    this.gracePeriodEnd = now.plus(INVALID_ACTIVATION_GRACE_MINUTES);
    if (this.logger.isLoggable(Level.WARNING)) {
      String msg = String.format("You have %d minutes left for reactivation.", INVALID_ACTIVATION_GRACE_MINUTES.toMinutes());
      this.logger.warning(msg);
    }
    String msg = createNotificationMailText(now);
    // The extra checker is a daemon thread, so it does not keep the JVM alive.
    Thread checker = new LicenceChecker(this, this.gracePeriodEnd);
    checker.setDaemon(true);
    checker.start();
    try {
      this.storage.writeData(DB_VIOLATIONS, now, getViolationXML(), this.updateViolationData);
      this.updateViolationData = true;
    } catch (XMLSignatureException xmlse) {
      if (this.logger.isLoggable(Level.FINER)) {
        msg = "Encoding violations to XML when logging new violation failed. Not writing violations.";
        this.logger.log(Level.FINER, msg, xmlse.getCause());
      }
    }
    return msg;
  }

  // True when a grace period is set and either its end has passed or the licence type allows no
  // grace. With restrictionsRequired it also starts a thread that shuts down the registered
  // service, or this manager when none is registered.
  synchronized boolean endOfGracePeriod(boolean restrictionsRequired) {
    boolean ret = (null != this.gracePeriodEnd) && (this.gracePeriodEnd.isBefore(LocalDateTime.now()) || gracePeriodDeclined());
    if (ret && restrictionsRequired) {
      if (shutdownService != null) { // only shutdown that service
        logger.severe("Found a severe licence violation and the additional time has past! Shutting down appropriate service.");
        // The shutdown runs in a new thread that synchronizes on this manager; the caller holds
        // that lock here, so the shutdown can only start after this synchronized call has
        // returned.
        new Thread(new Runnable() {
          
          @SuppressWarnings("synthetic-access")
          @Override
          public void run() {
            synchronized(DefaultLicenceManager.this) {
              shutdownService.shutdown(false);
            }
          }
        }).start();
      } else {
        logger.severe("Found a severe licence violation and the additional time has past! Shutting down licence manager.");
        new Thread(new Runnable() {
          
          @SuppressWarnings("synthetic-access")
          @Override
          public void run() {
            synchronized(DefaultLicenceManager.this) {
              shutdown(false);
            }
          }
        }).start();
      }
    }
    return ret;
  }

  // Licence types containing evaluation, test or handson get no grace. The type is lower-cased
  // with the English locale before the search, so 'HandsOn' matches but 'Hands-On' does not.
  private synchronized boolean gracePeriodDeclined() {
    String type = this.currentLicence.getLicenceType().toLowerCase(Locale.ENGLISH);
    return type.contains("evaluation") || type.contains("test") || type.contains("handson");
  }

  // Builds the mail text for a violation: service URIs, host name and address if they can be
  // resolved, the time left until gracePeriodEnd or a notice that the system will not start any
  // more, and the licence details. gracePeriodEnd must be set, since the remaining time is
  // computed from it.
  protected synchronized String createNotificationMailText(Temporal now) {
    StringBuilder content = new StringBuilder();
    Duration left = Duration.between(now, this.gracePeriodEnd);
    content.append("There has been a severe violation of your BelleRo licence.");
    content.append("\nPlease check the log of the licence manager ");
    content.append(Arrays.toString(getURIs())).append(" (");
    content.append(Arrays.toString(getLocalUris())).append(").\n");
    try {
      // If the local host cannot be resolved, the whole host line is left out and the failure is
      // logged at INFO.
      InetAddress address = InetAddress.getLocalHost();
      content.append("The licence manager '/");
      SerialisableTriple<String, String, String> triple = getServiceInstanceName();
      // The first part of the instance name is optional; when it is null, the path continues
      // directly with the second part.
      if (null != triple.getFirst()) {
        content.append(triple.getFirst()).append('/');
      }
      content.append(triple.getSecond()).append(triple.getThird()).append("' runs on host '");
      content.append(address.getCanonicalHostName()).append("' (");
      content.append(address.getHostAddress()).append(").\n\n");
    } catch (UnknownHostException uhe) {
      if (this.logger.isLoggable(Level.INFO)) {
        String msg =
            "Could not determine IP address for licence notification mail. Not using an IP address.";
        this.logger.log(Level.INFO, msg, uhe);
      }
    }
    // A positive remaining time is spelled out, e.g. 2 days, 3 hours and 15 minutes; a zero or
    // past end gets the final notice instead.
    if (!left.isZero() && !left.isNegative()) {
      Triple<Long, Long, Long> triple = getDuration(left);
      content.append("You have ").append(triple.getFirst()).append(" days, ");
      content.append(triple.getSecond()).append(" hours and ").append(triple.getThird());
      content.append(" minutes left for reactivation. Afterwards the BelleRo BPM Suite will shut");
      content.append(" down and not start any more.");
    } else {
      content.append("The BelleRo will not start any more. Replace the licence and the ");
      content.append("activation (if needed) in the file system.");
    }
    content.append("\n\nDetailed licence information:\n");
    content.append(this.currentLicence.toString());
    return content.toString();
  }

  // Sends the text to each address as a separate mail with a fresh session, looking up the mail
  // service each time. A failure for one address is logged together with the text at SEVERE, and
  // the remaining addresses are still tried; with no address at all the text is only logged.
  protected void sendMailNotification(String content, Collection<String> mailAddrs) {
    if (0 < mailAddrs.size()) {
      for (String mailAddr : mailAddrs) {
        try {
          SessionToken session = createSession();
          MailService mailService = this.registry.getServiceOfType(session, "BaseMailService", MailService.class);
          List<String> recipient = Collections.singletonList(mailAddr);
          String subject = "BelleRo Licence status information";
          // The mail service reports failures in its result as well as by exception, so a
          // throwable in the result is handled like a failed send.
          EmailResult res = mailService.sendMail(session, recipient, subject, content, false);
          Throwable t = res.getThrowable();
          if (null != t) {
            if (this.logger.isLoggable(Level.WARNING)) {
              String msg = "Problems mailing licence status information. Just logging the information.";
              this.logger.log(Level.WARNING, msg, t);
            }
            this.logger.severe(content);
          }
        } catch (ServiceNotKnownException snke) {
          if (this.logger.isLoggable(Level.WARNING)) {
            String msg =
                "Problems retrieving mail service for mailing licence status information. Just logging the information";
            this.logger.log(Level.WARNING, msg, snke);
          }
          this.logger.severe(content);
        } catch (RuntimeException re) { // catch 'any' because we don't want misbehaving mail services
                                        // to cause trouble
          this.logger.log(Level.WARNING, "Problems mailing licence status information. Just logging the information", re);
          this.logger.severe(content);
        }
      }
    } else {
      this.logger.severe(content);
    }
  }

  /*
   * The violation fields are accessed by several threads, hence this is synchronised.
   */
  private synchronized void readViolations(InputStream violations, int baseCode) throws InvalidLicenceException {
    // Parses stored violation data, checks it against the schema and its XML signature against
    // publicXMLKey, then loads lastActivation, the transaction-limit violation time and the
    // grace-period end into the fields. Codes: +1 null stream, +2 schema, +3 XML format, +4 I/O,
    // +5 unmarshalling, +6 validation error, +7 invalid signature, +8 to +10 field values.
    if (null == violations) {
      throw new InvalidLicenceException("No violations have been found!", baseCode + 1);
    }
    SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
    Document doc;
    try {
      // The schema is loaded from violations.xsd next to this class, so structurally wrong data
      // fails before the signature is examined.
      Schema schema = schemaFactory.newSchema(DefaultLicenceManager.class.getResource("violations.xsd"));
      doc = XMLHelperTools.getDocumentFromStream(violations, schema, null, true);
    } catch (SAXException saxe) {
      throw new InvalidLicenceException(saxe.getMessage(), baseCode + 2);
    } catch (XMLFormatException xmlfe) {
      throw new InvalidLicenceException(xmlfe.getMessage(), baseCode + 3);
    } catch (IOException ioe) {
      throw new InvalidLicenceException(ioe.getMessage(), baseCode + 4);
    }
    // Takes the first XML-signature Signature element in the document.
    Element sigElement = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
    XMLSignatureFactory fac = SecurityTools.getDOMXMLSignatureFactory();
    DOMValidateContext valContext = new DOMValidateContext(this.publicXMLKey, sigElement);
    XMLSignature sig;
    try {
      sig = fac.unmarshalXMLSignature(valContext);
    } catch (MarshalException me) {
      // Only an unmarshalling failure whose message names the SHA-1 digest is retried; any other
      // failure is reported with +5.
      if (!me.getMessage().contains(DigestMethod.SHA1)) {
        throw new InvalidLicenceException(me.getMessage(), baseCode + 5);
      }
      // A signature using SHA-1 cannot be unmarshalled in secure validation mode; such violation data is validated
      // without that mode.
      valContext.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
      try {
        sig = fac.unmarshalXMLSignature(valContext);
      } catch (MarshalException sha1me) {
        throw new InvalidLicenceException(sha1me.getMessage(), baseCode + 5);
      }
    }
    boolean valid;
    try {
      // validate() checks the signature and its references against the key in the context; false
      // means they do not match the document.
      valid = sig.validate(valContext);
    } catch (XMLSignatureException xmlse) {
      throw new InvalidLicenceException(xmlse.getMessage(), baseCode + 6);
    }
    if (!valid) {
      throw new InvalidLicenceException("The signature of the violations-XML is invalid!", baseCode + 7);
    }
    // lastActivation is optional and is only looked for as the first child element; without it the
    // field keeps its previous value.
    Element e = XMLHelperTools.getElement(doc.getDocumentElement().getFirstChild());
    if (XMLHelperTools.hasTagName(e, LAST_ACTIVATION)) {
      this.lastActivation = LicenceTools.getLocaleDateFromElement(e, baseCode + 8);
    }
    // Both time fields are always overwritten from the document.
    this.lastTransactionLimitViolation =
        LicenceTools.getLocaleDateTimeFromViolationXml(doc, LAST_TRANSACTION_LIMIT_VIOLATION, baseCode + 9);
    this.gracePeriodEnd =
        LicenceTools.getLocaleDateTimeFromViolationXml(doc, GRACE_PERIOD_END, baseCode + 10);
  }

  /*
   * The violation fields are accessed by several threads, hence this is synchronised.
   */
  private synchronized byte[] getViolationXML()
      throws XMLSignatureException {
    // Builds the violation document from the three fields and returns it, signed by the storage,
    // as bytes. lastActivation is only written when set, while the other two elements are always
    // appended. Every failure is wrapped in XMLSignatureException, which each caller in this class
    // catches and logs, so a signing problem means the record is not written.
    Document doc = XMLHelperTools.createDocument();
    Element violations = doc.createElementNS("http://www.bellero.de/adept2/violations", VIOLATIONS);
    if (null != this.lastActivation) {
      violations.appendChild(LicenceTools.createViolationDateElement(doc, LAST_ACTIVATION, this.lastActivation));
    }
    violations.appendChild(LicenceTools.createViolationDateTimeElement(doc, LAST_TRANSACTION_LIMIT_VIOLATION, this.lastTransactionLimitViolation));
    violations.appendChild(LicenceTools.createViolationDateTimeElement(doc, GRACE_PERIOD_END, this.gracePeriodEnd));
    doc.appendChild(violations);
    try {
      // The document is serialised and parsed again, and the parsed copy is what gets signed.
      String stringDoc = XMLHelperTools.getXMLStringForDocument(doc);
      doc = XMLHelperTools.getDocumentFromString(stringDoc, null);
      return this.storage.sign(doc);
    } catch (IOException ioe) {
      throw new XMLSignatureException(ioe.getMessage(), ioe);
    } catch (XMLFormatException xmlfe) {
      throw new XMLSignatureException(xmlfe.getMessage(), xmlfe);
    } catch (XMLSignatureException xmlse) {
      throw new XMLSignatureException(xmlse.getMessage(), xmlse);
    } catch (MarshalException me) {
      throw new XMLSignatureException(me.getMessage(), me);
    } catch (GeneralSecurityException gse) {
      throw new XMLSignatureException(gse.getMessage(), gse);
    } catch (TransformerException te) {
      throw new XMLSignatureException(te.getMessage(), te);
    }
  }

}
