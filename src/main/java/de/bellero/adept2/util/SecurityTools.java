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

/**
 * Hands out security primitives from the providers configured in initialise. Any provider left
 * null falls back to the default JCA lookup for that algorithm.
 */
public final class SecurityTools
{

	private static final Logger logger = LoggerTools.getLogger(SecurityTools.class);

	/**
	 * Counts initialise calls not yet balanced by terminate.
	 */
	private static int initialised = 0;

	private static final String ALG_SHA1 = "SHA-1";
	private static final String ALG_SHA256 = "SHA-256";
	private static final String ALG_SHA512 = "SHA-512";
	private static final String ALG_SHA1PRNG = "SHA1PRNG";
	private static final String ALG_RSA = "RSA";
	private static final String ALG_RSA_CIPHER = "RSA/ECB/PKCS1Padding";
	private static final String ALG_SIGNATURE = "SHA512withRSA";
	/**
	 * Switched to a legacy value by the security.pre300 property, so both the signature and the
	 * TLS context depend on the last initialise.
	 */
	private static String SIGNATURE_ALGORITHM = ALG_SIGNATURE;
	private static final String ALG_PKIX = "PKIX";
	private static final String ALG_TLS = "TLSv1.3";
	private static String SSL_CONTEXT_ALGORITHM = ALG_TLS;
	private static final String ALG_XML_SECURITY_DOM = "DOM";

	private static Provider PROV_RSA_KEY_FACTORY;
	private static Provider PROV_DEFAULT_KEY_FACTORY;
	private static Provider PROV_SIGNATURE;
	private static Provider PROV_DIGEST;
	private static Provider PROV_RSA_CIPHER;
	private static Provider PROV_RANDOM;
	private static Provider PROV_TRUST_MANAGER;
	private static Provider PROV_SSL_CONTEXT;
	private static Provider PROV_XML_SIGNATURE;

	/**
	 * Result of probing SHA1PRNG in the random provider during initialise, so getSecureRandom need
	 * not log on every call.
	 */
	private static boolean ALG_SHA1PRNG_AVAILABLE;

	public static final String USE_SECURITY_PRE_300 = "security.pre300";

	
	
	
	
	/**
	 * The keys match those read by initialise, so the returned map can be passed to it directly.
	 * Each call builds a new map.
	 */
	public static Map<String, String> getSunProviderConfiguration()
	{
		Map<String, String> ret = new HashMap<>(10);
		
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
	 * Returns null for an unknown name, which makes the matching getter use the default lookup.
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
	 * Initialise the security framework with the corresponding properties mapping configuration names to provider names.
	 * 
	 * @param allowMultiInit true to prevent exceptions, false to throw exceptions if re-initialising the security framework
	 * @throws Exception if already initialised and exception-throwing not disabled
	 */
	public static synchronized void initialise(Map<String, String> properties, boolean allowMultiInit) throws Exception
	{
		// Post-increment means the first call sees 0. Any later call sees a positive count and
		// either throws or warns and then replaces the whole configuration.
		if (initialised++ > 0)
		{
			if (allowMultiInit == false)
			{
				String msg = "The security tools are already initialised. They can only be initialised once. Either start the platform or set the properties explicitly.";
				throw new Exception(msg);
			}
			else
			{
				String msg = "The security tools are already initialised. Please check that this is intended! Usually this is not.";
				logger.warning(msg);
			}
		}

		// A missing or non-"true" flag parses as false. Both algorithms are reset on every call,
		// so re-initialising without the flag undoes legacy mode.
		if ((properties != null) && Boolean.parseBoolean(properties.get(USE_SECURITY_PRE_300))) 
		{
			SIGNATURE_ALGORITHM = "MD5withRSA";
			SSL_CONTEXT_ALGORITHM = "TLS";
		}
		else
		{
			SIGNATURE_ALGORITHM = ALG_SIGNATURE;
			SSL_CONTEXT_ALGORITHM = ALG_TLS;
		}
		// Null properties clear every provider, so all getters use the default lookup.
		if (properties != null)
		{
			PROV_RSA_KEY_FACTORY = ObjectTools.transformNullSafe(properties.get("security.keyfactory.rsa"), SecurityTools::getProvider);
			PROV_DEFAULT_KEY_FACTORY = ObjectTools.transformNullSafe(properties.get("security.keyfactory"), SecurityTools::getProvider);
			PROV_SIGNATURE = ObjectTools.transformNullSafe(properties.get("security.signature"), SecurityTools::getProvider);
			PROV_DIGEST = ObjectTools.transformNullSafe(properties.get("security.digest"), SecurityTools::getProvider);
			PROV_RSA_CIPHER = ObjectTools.transformNullSafe(properties.get("security.cipher.rsa"), SecurityTools::getProvider);
			PROV_RANDOM = ObjectTools.transformNullSafe(properties.get("security.random"), SecurityTools::getProvider);
			PROV_TRUST_MANAGER = ObjectTools.transformNullSafe(properties.get("security.trustmanager"), SecurityTools::getProvider);
			PROV_SSL_CONTEXT = ObjectTools.transformNullSafe(properties.get("security.context.ssl"), SecurityTools::getProvider);
			PROV_XML_SIGNATURE = ObjectTools.transformNullSafe(properties.get("security.xml.signature"), SecurityTools::getProvider);
		}
		else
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
		}

		// With no random provider the probe is skipped and the default SecureRandom is used.
		boolean available = (PROV_RANDOM != null);
		if(available)
		{
			try
			{
				if(SecureRandom.getInstance(ALG_SHA1PRNG, PROV_RANDOM) != null)
					available = true;					
			}
			catch(NoSuchAlgorithmException exc)
			{
				String msg = "Cannot find algorithm '%s' in provider '%s' for a secure random. I will fallback to default.";
				logger.warning(String.format(msg, ALG_SHA1PRNG, PROV_RANDOM));
				available = false;
			}
		}
		ALG_SHA1PRNG_AVAILABLE = available;
	}


	public static synchronized void terminate()
	{
		// Only the call that balances the last initialise clears the state. Extra terminate calls
		// reset the counter to 0 instead of going negative.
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
			ALG_SHA1PRNG_AVAILABLE = false;

			initialised = 0;
		}
	}


	/**
	 * @return A KeyFactory instance from the corresponding set provider or the default one if no provider was set.
	 * @throws NoSuchAlgorithmException
	 */
	public static KeyFactory getRSAKeyFactoryInstance() throws NoSuchAlgorithmException
	{
		if (PROV_RSA_KEY_FACTORY != null)
			return KeyFactory.getInstance(ALG_RSA, PROV_RSA_KEY_FACTORY);

		return KeyFactory.getInstance(ALG_RSA);
	}


	/**
	 * @return A KeyManagerFactory instance for the preferred algorithm from the corresponding set provider or the default one if no provider was set.
	 * @throws NoSuchAlgorithmException
	 */
	public static KeyManagerFactory getKeyManagerFactoryInstance() throws NoSuchAlgorithmException
	{
		// The default algorithm is used only without a provider. With a provider, PKIX is
		// requested no matter what the platform default is.
		String alg = KeyManagerFactory.getDefaultAlgorithm();
		if (PROV_DEFAULT_KEY_FACTORY != null)
			return KeyManagerFactory.getInstance(ALG_PKIX, PROV_DEFAULT_KEY_FACTORY);

		return KeyManagerFactory.getInstance(alg);
	}


	/**
	 * @return A Signature instance from the corresponding set provider or the default one if no provider was set.
	 * @throws NoSuchAlgorithmException
	 */
	public static Signature getCommonSignatureInstance() throws NoSuchAlgorithmException
	{
		// This is SHA512withRSA, or MD5withRSA when initialised in pre-300 mode.
		if (PROV_SIGNATURE != null)
			return Signature.getInstance(SIGNATURE_ALGORITHM, PROV_SIGNATURE);

		return Signature.getInstance(SIGNATURE_ALGORITHM);
	}


	/**
	 * @return A MessageDigest instance from the corresponding set provider or the default one if no provider was set.
	 * @throws NoSuchAlgorithmException
	 */
	public static MessageDigest getSHA1MessageDigest() throws NoSuchAlgorithmException
	{
		if (PROV_DIGEST != null)
			return MessageDigest.getInstance(ALG_SHA1, PROV_DIGEST);

		return MessageDigest.getInstance(ALG_SHA1);
	}


	/**
	 * @return A MessageDigest instance from the corresponding set provider or the default one if no provider was set.
	 * @throws NoSuchAlgorithmException
	 */
	public static MessageDigest getSHA256MessageDigest() throws NoSuchAlgorithmException
	{
		if (PROV_DIGEST != null)
			return MessageDigest.getInstance(ALG_SHA256, PROV_DIGEST);

		return MessageDigest.getInstance(ALG_SHA256);
	}


	/**
	 * @return A MessageDigest instance from the corresponding set provider or the default one if no provider was set.
	 * @throws NoSuchAlgorithmException
	 */
	public static MessageDigest getSHA512MessageDigest() throws NoSuchAlgorithmException
	{
		if (PROV_DIGEST != null)
			return MessageDigest.getInstance(ALG_SHA512, PROV_DIGEST);

		return MessageDigest.getInstance(ALG_SHA512);
	}


	/**
	 * @return A KeyPairGenerator instance from the corresponding set provider or the default one if no provider was set.
	 * @throws NoSuchAlgorithmException
	 */
	public static KeyPairGenerator getRSAKeyPairGenerator() throws NoSuchAlgorithmException
	{
		if (PROV_RSA_KEY_FACTORY != null)
			return KeyPairGenerator.getInstance(ALG_RSA, PROV_RSA_KEY_FACTORY);

		return KeyPairGenerator.getInstance(ALG_RSA);
	}


	/**
	 * @return A Cipher instance from the corresponding set provider or the default one if no provider was set.
	 * @throws NoSuchPaddingException
	 * @throws NoSuchAlgorithmException
	 */
	public static Cipher getRsaCipher() throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		if (PROV_RSA_CIPHER != null)
			return Cipher.getInstance(ALG_RSA_CIPHER, PROV_RSA_CIPHER);

		return Cipher.getInstance(ALG_RSA_CIPHER);
	}


	/**
	 * @return A SecureRandom instance, preferably from the corresponding set provider, falls back to the default if the other is not available.
	 */
	public static SecureRandom getSecureRandom()
	{
		// Any failure here falls back silently to the default SecureRandom.
		if(ALG_SHA1PRNG_AVAILABLE)
		{
			try
			{
				return SecureRandom.getInstance(ALG_SHA1PRNG, PROV_RANDOM);
			}
			catch(NoSuchAlgorithmException exc)
			{
			}
		}
		return new SecureRandom(); // use default algorithm
	}


	/**
	 * @return A TrustManagerFactory instance from the corresponding set provider or the default one if no provider was set.
	 * @throws NoSuchAlgorithmException
	 */
	public static TrustManagerFactory getTrustManagerFactory() throws NoSuchAlgorithmException
	{
		if (PROV_TRUST_MANAGER != null)
			return TrustManagerFactory.getInstance(ALG_PKIX, PROV_TRUST_MANAGER);

		return TrustManagerFactory.getInstance(ALG_PKIX);
	}


	/**
	 * @return An SSLContext instance from the corresponding set provider or the default one if no provider was set.
	 * @throws NoSuchAlgorithmException
	 */
	public static SSLContext getTLSContext() throws NoSuchAlgorithmException
	{
		// This is TLSv1.3, or plain TLS when initialised in pre-300 mode.
		if (PROV_SSL_CONTEXT != null)
			return SSLContext.getInstance(SSL_CONTEXT_ALGORITHM, PROV_SSL_CONTEXT);

		return SSLContext.getInstance(SSL_CONTEXT_ALGORITHM);
	}


	/**
	 * @return An XMLSignatureFactory instance from the corresponding set provider or the default one if no provider was set.
	 */
	public static XMLSignatureFactory getDOMXMLSignatureFactory()
	{
		if (PROV_XML_SIGNATURE != null)
			return XMLSignatureFactory.getInstance(ALG_XML_SECURITY_DOM, PROV_XML_SIGNATURE);

		return XMLSignatureFactory.getInstance(ALG_XML_SECURITY_DOM);
	}

}
