package de.bellero.adept2.base.sessionmanagement;

import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.UUIDTools;

import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignedObject;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

/**
 * This signed security token contains the information used for the authentification of the capabilities of an agent in
 * the BelleRo AS. The token is quite like a kerberos ticket, created by a central component, preferably the service
 * security manager, with the knowledge of the private key. After the token is generated, the token itself and further
 * information is signed. Due to the fact, that the further information in general can be accessed by an instance of
 * SessionTokenImpl, a manipulated security token cannot fool anyone. Only the central component is in general able
 * to sign a new changed security token.
 */
public final class SignedSecurityToken implements Serializable
{
	private static final long	serialVersionUID		= -327287766708068499L;
	
	/**
	 * Time span to reverify a security token.
	 */
	private static final long	verificationValid		= 60 * 1000;					// i.e. one minute
	
	/**
	 * Signed security token.
	 */
	private final SignedObject	token;
	
	/**
	 * Public key with a successful verification.
	 */
	private transient PublicKey	successfulKey;
	
	/**
	 * Security token, which is verified and deserialised for a faster access.
	 */
	private transient SecurityToken	verifiedToken;
	
	/**
	 * Point of time of the last verification.
	 */
	private transient long						lastVerification;
	
	/**
	 * Creates a new signed security token with the representation of the given qualified agent, the given capabilities
	 * and signs the token with the given private key. Note, that the private key MUST be one belonging to an RSA key.
	 * 
	 * @param qualifiedAgent
	 *            Qualified agent with details about the user and the current process.
	 * @param capabilities
	 *            Set of capabilities which are granted for the agent.
	 * @param privateKey
	 *            Private key for the signing operation.
	 * 
	 * @throws SecurityTokenIntegrityException
	 *             Occurs if the token cannot be created, e.g. because there is not possibility for creating the token
	 *             or the token signing fails, e.g. because of a invalid key.
	 */
	public SignedSecurityToken(QualifiedAgent qualifiedAgent, Collection<String> capabilities,
							   PrivateKey privateKey) throws SecurityTokenIntegrityException
	{
		// The transient verification state starts empty. The first read of the contents therefore
		// always checks the signature.
		try
		{
			SecurityToken secToken = new SecurityToken(qualifiedAgent, capabilities);
			Signature sign = SecurityTools.getCommonSignatureInstance();
			this.token = new SignedObject(secToken, privateKey, sign);
			this.successfulKey = null;
			this.lastVerification = 0L;
		} catch (GeneralSecurityException e)
		{
			throw new SecurityTokenIntegrityException("The security token needs a RSA private key for signing. See encapsulated exception for detailed information.", e);
		} catch (IOException e)
		{
			throw new SecurityTokenIntegrityException("The security token needs to be serialisable.", e);
		}
	}
	
	/**
	 * 
	 * @param publicKey
	 *            The public key of the central component generated the signed security token.
	 * 
	 * @return ID of the security token.
	 * 
	 * @throws SecurityTokenIntegrityException
	 *             E.g. when the used public key is not correct.
	 */
	public UUID getID(PublicKey publicKey) throws SecurityTokenIntegrityException
	{
		// Each getter checks the signature, at most once a minute per key, before returning data
		// from the token.
		return getSecurityToken(publicKey).getID();
	}
	
	/**
	 * 
	 * @param publicKey
	 *            The public key of the central component generated the signed security token.
	 * 
	 * @return Qualified Agent embedded in the signed security token.
	 * 
	 * @throws SecurityTokenIntegrityException
	 *             E.g. when the used public key is not correct.
	 */
	public QualifiedAgent getQualifiedAgent(PublicKey publicKey) throws SecurityTokenIntegrityException
	{
		return getSecurityToken(publicKey).getQualifiedAgent();
	}
	
	/**
	 * 
	 * @param publicKey
	 *            The public key of the central component generated the signed security token.
	 * @param capability
	 *            Capability to verify against the capabilities embedded in the security token.
	 * 
	 * @return True, if the given capability is element of the embedded capabilities, otherwise false.
	 * 
	 * @throws SecurityTokenIntegrityException
	 *             E.g. when the used public key is not correct.
	 */
	public boolean hasCapability(PublicKey publicKey, String capability) throws SecurityTokenIntegrityException
	{
		return getSecurityToken(publicKey).hasCapability(capability);
	}
	
	/**
	 * Verifies this security token with the given public key.
	 * 
	 * @param publicKey
	 *            Public key to verify this security token.
	 * 
	 * @throws SecurityTokenIntegrityException
	 *             Occurs in the case of an invalid security token.
	 */
	public final synchronized void verify(PublicKey publicKey) throws SecurityTokenIntegrityException
	{
		// Throws on failure. Skips the check if the same key succeeded within the last 60 seconds.
		verify(publicKey, System.currentTimeMillis());
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Only the signed object is compared. The transient verification cache is ignored, and
		// hashCode uses the same single field.
		boolean ret = (obj != null) && getClass().equals(obj.getClass());
		if(!ret) return ret;
		
		SignedSecurityToken other = (SignedSecurityToken) obj;
		ret &= HashCalc.equals(this.token, other.token);
		
		return ret;
	}
	
	@Override
	public int hashCode()
	{
		HashCalc hash = new HashCalc(getClass());
		hash.feed(this.token);
		return hash.hashCode();
	}
	
	/**
	 * 
	 * @param publicKey
	 *            Public key to verify the security token.
	 * 
	 * @return The internal security token.
	 * 
	 * @throws SecurityTokenIntegrityException
	 *             Problems with the signature and verification processing.
	 */
	private synchronized SecurityToken getSecurityToken(PublicKey publicKey) throws SecurityTokenIntegrityException
	{
		long now = System.currentTimeMillis();
		// Deserialises again after every fresh verification, or when nothing is cached yet, for
		// example just after this object was deserialised. Otherwise it returns the cached token.
		if(verify(publicKey, now) || null == this.verifiedToken)
		{
			try
			{
				this.verifiedToken = (SecurityToken) this.token.getObject();
			} catch (IOException e)
			{
				throw new SecurityTokenIntegrityException("Could not verify security token due to problems with the deserialisation.", e);
			} catch (ClassNotFoundException e)
			{
				throw new SecurityTokenIntegrityException("Could not verify security token due to problems with the deserialisation.", e);
			}
		}
		
		return this.verifiedToken;
	}
	
	/**
	 * 
	 * @param publicKey
	 *            Public key for the verification.
	 * @param now
	 *            Point of time.
	 * 
	 * @return False, if the point of time and the public key are equal to the last valid verification, otherwise true,
	 *         if the verification was successful.
	 * @throws SecurityTokenIntegrityException
	 *             Problems with the signature and verification processing.
	 */
	private synchronized boolean verify(PublicKey publicKey, long now) throws SecurityTokenIntegrityException
	{
		boolean ret = false;
		try
		{
			// Checks again with no successful key yet, with a different key, or once more than
			// 60000 ms have passed. Example: a success at t = 1000 is reused until now exceeds
			// 61000.
			if(null == this.successfulKey || !equals(this.successfulKey, publicKey) ||
					this.lastVerification + verificationValid < now)
			{
				Signature sign = SecurityTools.getCommonSignatureInstance();
				// A failed check throws instead of returning false. A false return only means a
				// cached success was reused.
				if(this.token.verify(publicKey, sign))
				{
					this.successfulKey = publicKey;
					this.lastVerification = now;
					ret = true;
				}
				else
					throw new SecurityTokenIntegrityException("Verification of the security token failed.");
			}
		} catch (GeneralSecurityException e)
		{
			throw new SecurityTokenIntegrityException("Verification of the security token failed.", e);
		}
		return ret;
	}
	
	/**
	 * 
	 * @param key1
	 *            First public key.
	 * @param key2
	 *            Second public key.
	 * 
	 * @return True, if both public keys belongs to each other.
	 */
	private boolean equals(PublicKey key1, PublicKey key2)
	{
		/*
		 * at first compare the object identity (faster)
		 */
		boolean ret = (key1 == key2);

		// Keys that are different objects match only on equal algorithm, format and encoded bytes.
		// A key without an encoding never matches another object.
		if(!ret)
		{
			/*
			 * at last compare the implementation independent, but byte content and the algorithm
			 */
			ret =	HashCalc.equals(key1.getAlgorithm(), key2.getAlgorithm()) &&
					HashCalc.equals(key1.getFormat(), key2.getFormat()) &&
					null != key1.getEncoded() && Arrays.equals(key1.getEncoded(), key2.getEncoded());
		}
		return ret;
	}
	
	/**
	 * This class contains the actual information about the security token, e.g. the assisted qualified agent or the set
	 * of capabilities. Objects of this class MUST NOT be accessed outside this class, because these instances are
	 * readable. Only signed instances should be accessed from outside.
	 */
	private final static class SecurityToken implements Serializable
	{
		private static final long	serialVersionUID	= -6705092036351228406L;
		
		/**
		 * ID of the security token.
		 */
		private final UUID							id;
		
		/**
		 * Additional details about the user and the current process.
		 */
		private final QualifiedAgent						agent;
		
		/**
		 * Set of capabilities that a user possesses
		 */
		private final HashSet<String>					capabilities;
		
		/**
		 * Creates a new security token with the given qualified agent and capabilities.
		 * 
		 * @param agent
		 *            Qualified agent.
		 * @param capabilities
		 *            Capabilities granted for the agent.
		 */
		SecurityToken(QualifiedAgent agent, Collection<String> capabilities)
		{
			// A random ID makes every token distinct, even with the same agent and capabilities.
			this.id = UUIDTools.createRandomUUID();
			this.agent = agent;
			// Copying means later changes to the caller's collection do not alter the signed
			// content. A null collection fails here.
			this.capabilities = new HashSet<String>(capabilities);
		}
		
		UUID getID()
		{
			return this.id;
		}
		
		QualifiedAgent getQualifiedAgent()
		{
			return this.agent;
		}
		
		boolean hasCapability(String capability)
		{
			return (null != this.capabilities) ? this.capabilities.contains(capability) : false;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			boolean ret = (obj != null) && getClass().equals(obj.getClass());
			if(!ret) return ret;
			
			SecurityToken other = (SecurityToken) obj;
			// The capability sets are compared only once the ID and agent already match.
			ret &=	HashCalc.equals(this.id, other.id)
				 && HashCalc.equals(this.agent, other.agent);
			if(!ret) return ret;

			ret &= HashCalc.equals(this.capabilities, other.capabilities);
			
			return ret;
		}
		
		@Override
		public int hashCode()
		{
			HashCalc hash = new HashCalc(getClass());
			hash.feed(this.id);
			hash.feed(this.agent);
			hash.feed(this.capabilities);
			return hash.hashCode();
		}
	}
	
}
