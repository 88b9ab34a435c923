/*
 * Builds the JCA, JSSE and XML-DSig objects the program uses. initialise reads provider names from
 * a property map, resolves each name against the installed java.security.Security providers and
 * stores the result in a static field. Each getter asks for its fixed algorithm from that stored
 * provider, or from the JVM's default provider lookup when the field is null. All of this state is
 * static and shared JVM-wide, and only initialise and terminate take the class lock. A call
 * counter makes initialise and terminate work as matching pairs. getSunProviderConfiguration
 * returns a ready-made map for initialise.
 */
package de.bellero.adept2.util;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.crypto.dsig.XMLSignatureFactory;

public final class SecurityTools
{
    private static final Logger logger = LoggerTools.getLogger(SecurityTools.class);

    /**
     * Counts initialise calls not yet matched by terminate. It is raised even when a repeated
     * initialise then throws. terminate resets it to 0 once it falls to zero or below.
     */
    private static int initialised = 0;

    /** security algorithm: SHA1. */
    private static final String   ALG_SHA1                 = "SHA-1";
    /** security algorithm: SHA512. */
    private static final String   ALG_SHA512               = "SHA-512";
    /** security algorithm: SHA1PRNG. */
    private static final String   ALG_SHA1PRNG             = "SHA1PRNG";
    /** security algorithm: RSA. */
    private static final String   ALG_RSA                  = "RSA";
    /** security algorithm: PKIX. */
    private static final String   ALG_PKIX                 = "PKIX";
    /** security algorithm: SSL. */
    private static final String   ALG_SSL                  = "SSL";
    private static final String   ALG_TLS                  = "TLS";

    /** security algorithm: DOM. */
    private static final String   ALG_XML_SECURITY_DOM     = "DOM";

    /**
     * Shared by getRSAKeyFactoryInstance and getRSAKeyPairGenerator. Null means the default
     * provider lookup, as with every PROV_ field below.
     */
    private static Provider       PROV_RSA_KEY_FACTORY;

    /**
     * Used for the KeyManagerFactory of the platform's default algorithm. It is configured by the
     * key security.keyfactory.
     */
    private static Provider       PROV_DEFAULT_KEY_FACTORY;

    /**
     * Provider asked for SIGNING_ALGORITHM by getCommonSignatureInstance.
     */
    private static Provider       PROV_SIGNATURE;

    /**
     * One provider serves both the SHA-1 and the SHA-512 digest getters.
     */
    private static Provider       PROV_DIGEST;

    private static Provider       PROV_RSA_CIPHER;

    /**
     * Read by getSecureRandom, but only after initialise has confirmed SHA1PRNG through
     * ALG_SHA1PRNG_AVAILABLE.
     */
    private static Provider       PROV_RANDOM;

    private static Provider       PROV_TRUST_MANAGER;

    private static Provider       PROV_SSL_CONTEXT;

    private static Provider       PROV_XML_SIGNATURE;

    /**
     * Set by initialise to true only when PROV_RANDOM is non-null and produced a SHA1PRNG
     * instance. getSecureRandom checks it to choose between that provider and new SecureRandom().
     */
    private static boolean       ALG_SHA1PRNG_AVAILABLE	= false;

    /**
     * Returns a configuration of security providers which uses the providers shipped with the
     * Sun/Oracle JDK. The returned map can be passed to
     * {@link SecurityTools#initialise(Map, boolean)}.
     *
     * @return a map of configurations of security providers.
     */
    public static Map<String, String> getSunProviderConfiguration()
    {
        // The keys here must match the string literals that initialise looks up exactly. A renamed
        // key is silently treated as missing and falls back to the default provider. The capacity
        // of 9 matches the nine keys.
        Map<String, String> ret = new HashMap<String, String>(9);
        ret.put("security.keyfactory.rsa", "SunRsaSign");
        ret.put("security.keyfactory", "SunJSSE");
        ret.put("security.signature", "SunRsaSign");
        ret.put("security.digest", "SUN");
        ret.put("security.cipher.rsa", "SunJCE");
        ret.put("security.random", "SUN");
        ret.put("security.trustmanager", "SunJSSE");
        ret.put("security.context.ssl", "SunJSSE");
        ret.put("security.xml.signature", "XMLDSig");
        return ret;
    }

    /**
     * Looks up an installed provider by name. When none is registered it logs a warning and
     * returns null. The caller stores that null, so the matching getter falls back to the default
     * lookup.
     */
    static Provider getProvider(String providerName)
    {
        Provider provider = Security.getProvider(providerName);
        if (provider == null)
        {
            String msg = "The provider %s does not exist, will fallback to default.";
            logger.warning(String.format(msg, providerName));
        }
        return provider;
    }

    /**
     * Determines the providers to use from the given properties. Missing entries fall back to the
     * Java default.
     */
    public static synchronized void initialise(Map<String, String> properties, boolean allowMultiInit)
            throws Exception
    {
        // Post-increment: the first call sees 0 and proceeds without a message. Any later call
        // sees 1 or more and either throws or logs a warning and then overwrites every provider
        // field.
        if (initialised++ > 0)
        {
            if (!allowMultiInit)
            {
                String msg = "The security tools are already initialised."
                        + " They can only be initialied once."
                        + " Either start the platform or set the properties explicitly.";
                throw new Exception(msg);
            }
            String msg = "The security tools are already initialised. "
                    + "Please check that this is intended! Usually this is not.";
            logger.warning(msg);
        }
        // A null map or a missing key leaves the name null. The provider field then becomes null,
        // and that getter uses the JVM default.
        String rsaKeyFactory = null != properties ? properties.get("security.keyfactory.rsa") : null;
        String defaultKeyFactory = null != properties ? properties.get("security.keyfactory") : null;
        String signature = null != properties ? properties.get("security.signature") : null;
        String digest = null != properties ? properties.get("security.digest") : null;
        String rsaCipher = null != properties ? properties.get("security.cipher.rsa") : null;
        String random = null != properties ? properties.get("security.random") : null;
        String trustManager = null != properties ? properties.get("security.trustmanager") : null;
        String sslContext = null != properties ? properties.get("security.context.ssl") : null;
        String xmlSignature = null != properties ? properties.get("security.xml.signature") : null;

        PROV_RSA_KEY_FACTORY = null != rsaKeyFactory ? getProvider(rsaKeyFactory) : null;
        PROV_DEFAULT_KEY_FACTORY = null != defaultKeyFactory ? getProvider(defaultKeyFactory) : null;
        PROV_SIGNATURE = null != signature ? getProvider(signature) : null;
        PROV_DIGEST = null != digest ? getProvider(digest) : null;
        PROV_RSA_CIPHER = null != rsaCipher ? getProvider(rsaCipher) : null;
        PROV_RANDOM = null != random ? getProvider(random) : null;
        PROV_TRUST_MANAGER = null != trustManager ? getProvider(trustManager) : null;
        PROV_SSL_CONTEXT = null != sslContext ? getProvider(sslContext) : null;
        PROV_XML_SIGNATURE = null != xmlSignature ? getProvider(xmlSignature) : null;

        // Probes SHA1PRNG once here so getSecureRandom can decide from a boolean. A provider that
        // lacks the algorithm is logged and treated as absent.
        boolean available = null != PROV_RANDOM; 
        if (available)
        {
            try
            {
                // getInstance either returns an instance or throws, so reaching this body keeps
                // available true.
                if (null != SecureRandom.getInstance(ALG_SHA1PRNG, PROV_RANDOM))
                {
                    available = true;
                }
            }
            catch (NoSuchAlgorithmException nsae)
            {
                String msg = "Cannot find algorithm '%s' in provider '%s'" 
                        	+ " for a secure random. I will fallback to default.";
                logger.warning(String.format(msg, ALG_SHA1PRNG, PROV_RANDOM));
                available = false;
            }
        }
        ALG_SHA1PRNG_AVAILABLE = available;
    }

    public static synchronized void terminate()
    {
        // Pre-decrement: after two initialise calls, the first terminate leaves the count at 1 and
        // keeps the providers. The second reaches 0 and clears them. Extra terminate calls push
        // the count below zero, and it is reset to 0.
        if (--initialised <= 0)
        {
            PROV_RSA_KEY_FACTORY = null;
            PROV_DEFAULT_KEY_FACTORY = null;
            PROV_SIGNATURE = null;
            PROV_DIGEST = null;
            PROV_RSA_CIPHER = null;
            PROV_RANDOM = null;
            PROV_TRUST_MANAGER = null;
            PROV_SSL_CONTEXT = null;
            PROV_XML_SIGNATURE = null;
            initialised = 0;
        }
    }

    /**
     * Every getter follows this pattern: use the configured provider if initialise set one,
     * otherwise the highest-priority installed provider for the algorithm.
     * NoSuchAlgorithmException propagates when the chosen provider lacks the algorithm.
     */
    public static KeyFactory getRSAKeyFactoryInstance() throws NoSuchAlgorithmException
    {
        if (PROV_RSA_KEY_FACTORY != null)
        {
            return KeyFactory.getInstance(ALG_RSA, PROV_RSA_KEY_FACTORY);
        }
        return KeyFactory.getInstance(ALG_RSA);
    }

    public static KeyManagerFactory getDefaultKeyManagerFactoryInstance() throws NoSuchAlgorithmException
    {
        // The algorithm comes from KeyManagerFactory.getDefaultAlgorithm, which reads the
        // ssl.KeyManagerFactory.algorithm security property, not from a constant in this class.
        String alg = KeyManagerFactory.getDefaultAlgorithm();
        if (PROV_DEFAULT_KEY_FACTORY != null)
        {
            return KeyManagerFactory.getInstance(alg, PROV_DEFAULT_KEY_FACTORY);
        }
        return KeyManagerFactory.getInstance(alg);
    }

    public static Signature getCommonSignatureInstance() throws NoSuchAlgorithmException
    {
        if (PROV_SIGNATURE != null)
        {
            // SIGNING_ALGORITHM is declared at the end of the class. Static final String constants
            // are inlined, so declaration order does not matter here.
            return Signature.getInstance(SIGNING_ALGORITHM, PROV_SIGNATURE);
        }
        return Signature.getInstance(SIGNING_ALGORITHM);
    }

    public static MessageDigest getSHA1MessageDigest() throws NoSuchAlgorithmException
    {
        if (PROV_DIGEST != null)
        {
            return MessageDigest.getInstance(ALG_SHA1, PROV_DIGEST);
        }
        return MessageDigest.getInstance(ALG_SHA1);
    }

    public static MessageDigest getSHA512MessageDigest() throws NoSuchAlgorithmException
    {
        if (PROV_DIGEST != null)
        {
            return MessageDigest.getInstance(ALG_SHA512, PROV_DIGEST);
        }
        return MessageDigest.getInstance(ALG_SHA512);
    }

    public static KeyPairGenerator getRSAKeyPairGenerator() throws NoSuchAlgorithmException
    {
        // Reuses the RSA key factory provider, so key generation and key decoding always come from
        // the same provider.
        if (PROV_RSA_KEY_FACTORY != null)
        {
            return KeyPairGenerator.getInstance(ALG_RSA, PROV_RSA_KEY_FACTORY);
        }
        return KeyPairGenerator.getInstance(ALG_RSA);
    }

    public static Cipher getRsaCipher() throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        if (PROV_RSA_CIPHER != null)
        {
            // A bare RSA transformation leaves mode and padding to the chosen provider's defaults.
            return Cipher.getInstance(ALG_RSA, PROV_RSA_CIPHER);
        }
        return Cipher.getInstance(ALG_RSA);
    }

    /**
     * Never throws. If the flag is unset, or the provider no longer yields SHA1PRNG, it falls back
     * to new SecureRandom().
     */
    public static SecureRandom getSecureRandom()
    {
        if (ALG_SHA1PRNG_AVAILABLE)
        {
            try
			{
				return SecureRandom.getInstance(ALG_SHA1PRNG, PROV_RANDOM);
			}
			catch (NoSuchAlgorithmException e)
			{ /* fall back to the default secure random */ }
        }
        return new SecureRandom();
    }

    public static TrustManagerFactory getTrustManagerFactory() throws NoSuchAlgorithmException
    {
        if (PROV_TRUST_MANAGER != null)
        {
            // The PKIX trust manager algorithm is fixed and does not follow the platform default.
            return TrustManagerFactory.getInstance(ALG_PKIX, PROV_TRUST_MANAGER);
        }
        return TrustManagerFactory.getInstance(ALG_PKIX);
    }

    public static SSLContext getTLSContext() throws NoSuchAlgorithmException
    {
        if (PROV_SSL_CONTEXT != null)
        {
            return SSLContext.getInstance(ALG_TLS, PROV_SSL_CONTEXT);
        }
        return SSLContext.getInstance(ALG_TLS);
    }

    public static XMLSignatureFactory getDOMXMLSignatureFactory()
    {
        if (PROV_XML_SIGNATURE != null)
        {
            // XMLSignatureFactory.getInstance reports an unavailable mechanism with an unchecked
            // exception, which is why this method declares no checked exception.
            return XMLSignatureFactory.getInstance(ALG_XML_SECURITY_DOM, PROV_XML_SIGNATURE);
        }
        return XMLSignatureFactory.getInstance(ALG_XML_SECURITY_DOM);
    }

	/**
	 * Algorithm name used by getCommonSignatureInstance. It is public so callers can refer to the
	 * same name.
	 */
	public static final String SIGNING_ALGORITHM           = "MD5withRSA";
}
