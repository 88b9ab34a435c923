package de.bellero.adept2.base.sessionmanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.UUIDTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Map;
import java.util.UUID;

/**
 * The default implementation of the session factory.
 * 
 * 
 */
public class DefaultSessionFactory implements SessionFactory
{
	private static final long serialVersionUID = 178530294451400131L;

	protected final SignedSecurityToken securityToken;

	/**
	 * Kept because publicKey is transient. readObject rebuilds the key from these two values.
	 */
	protected final BigInteger modulus;
	protected final BigInteger exponent;

	protected transient PublicKey publicKey;
	

	/**
	 * Creates a new session factory using the given RSA key spec.
	 * 
	 * @param securityToken Security token of the session factory, part of every created session.
	 * @param modulus RSA key spec modulus.
	 * @param exponent RSA key spec public exponent.
	 * @throws GeneralSecurityException Thrown if the key factory cannot be initialised or the public key cannot be created.
	 */
	public DefaultSessionFactory(SignedSecurityToken securityToken, BigInteger modulus, BigInteger exponent) throws GeneralSecurityException
	{
		this.securityToken = securityToken;		
		this.modulus = modulus;
		this.exponent = exponent;

		// Throws if no RSA key factory is available or the modulus and exponent do not form a
		// valid key.
		KeyFactory keyFactory = SecurityTools.getRSAKeyFactoryInstance();		
		publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
	}
	
	/**
	 * Creates a new session factory using the given public key. 
	 * 
	 * @param securityToken Security token of the session factory, part of every created session. 
	 * @param publicKey standard RSA public key.
	 */
	public DefaultSessionFactory(SignedSecurityToken securityToken, RSAPublicKey publicKey)
	{
		this.securityToken = securityToken;
		this.publicKey = publicKey;
		// Derived from the key so that serialisation works the same as for the other constructor.
		this.modulus = publicKey.getModulus();
		this.exponent = publicKey.getPublicExponent();
	}
	
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Creates a new random session token which is not part of another session.
	 */
	@Override
	public SessionToken getSessionToken(final URI[] callingComponent)
	{
		return getSessionToken(callingComponent, null);
	}

	/** 
	 * {@inheritDoc}
	 * 
	 * @see #getSessionToken(URI[])
	 */
	@Override
	public SessionToken getSessionToken(final URI[] callingComponent, final Map<String, String> additionalAttributes)
	{
		// A new top-level session carrying this factory's own security token.
		return unmarshalSessionToken(UUIDTools.createRandomUUID(), securityToken, callingComponent, additionalAttributes);
	}	
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Creates a new random session. Any security contexts of other session token, managed by the caller, are discarded.
	 */
	@Override
	public SessionToken getSubstituteSessionToken(SessionToken callerSession, SignedSecurityToken substitutedToken) throws SecurityTokenIntegrityException
	{
		return getSubstituteSessionToken(callerSession, substitutedToken, null);
	}
	
	/** 
	 * {@inheritDoc}
	 * 
	 * @see #getSubstituteSessionToken(SessionToken, SignedSecurityToken)
	 */
	@Override
	public SessionToken getSubstituteSessionToken(SessionToken callerSession, SignedSecurityToken substitutedToken, Map<String, String> additionalAttributes) throws SecurityTokenIntegrityException
	{
		// The caller's token is verified first, then the substitute. If either check throws, no
		// token is created.
		checkIntegrity(callerSession);
		substitutedToken.verify(publicKey);
		// Takes the caller's own calling components, not the root's. The caller's additional
		// attributes are not carried over; only the given map is used.
		return unmarshalSessionToken(UUIDTools.createRandomUUID(), substitutedToken, callerSession.getChildCallingComponent(), additionalAttributes);
	}	

	@Override
	public SessionToken getChildSession(final SessionToken parentSession, final URI[] callingComponent)
	{
		return getChildSession(parentSession, callingComponent, null);
	}
	
	@Override
	public SessionToken getChildSession(final SessionToken parentSession, final URI[] callingComponent, final Map<String, String> additionalAttributes)
	{
		// No own token, so security checks on the child use the nearest ancestor's token.
		return unmarshalChildSessionToken(parentSession, UUIDTools.createRandomUUID(), callingComponent, additionalAttributes);
	}

	@Override
	public SessionToken getPrivilegedChildSession(SessionToken parentSession, URI[] callingComponent)
	{
		return getPrivilegedChildSession(parentSession, callingComponent, null);
	}
	
	@Override
	public SessionToken getPrivilegedChildSession(SessionToken parentSession, URI[] callingComponent, Map<String, String> additionalAttributes)
	{
		// This factory's token overrides the parent's in getSecurityToken().
		// getTopLevelSecurityToken() still returns the root's token.
		return new DefaultChildSessionToken(parentSession, UUIDTools.createRandomUUID(), securityToken, callingComponent, additionalAttributes);
	}	

	@Override
	public PublicKey getPublicKey()
	{
		return publicKey;
	}
	
	@Override
	public void checkIntegrity(SessionToken sessionToken) throws SecurityTokenIntegrityException
	{
		// Verifies the effective token, which for a child is the nearest privileged one, not
		// necessarily the root's.
		sessionToken.getSecurityToken().verify(publicKey);
	}

	@Override
	public QualifiedAgent checkAndGetAgent(SessionToken sessionToken) throws SecurityTokenIntegrityException
	{
		return sessionToken.getSecurityToken().getQualifiedAgent(publicKey);
	}

	@Override
	public QualifiedAgent checkAndGetTopLevelAgent(SessionToken sessionToken) throws SecurityTokenIntegrityException
	{
		// Uses the root's token even when a privileged child token is present.
		return sessionToken.getTopLevelSecurityToken().getQualifiedAgent(publicKey);
	}

	@Override
	public boolean hasCapability(SessionToken sessionToken, String capability) throws SecurityTokenIntegrityException
	{
		return sessionToken.getSecurityToken().hasCapability(publicKey, capability);
	}
	
	@Override
	public boolean hasTopLevelCapability(SessionToken sessionToken, String capability) throws SecurityTokenIntegrityException
	{
		return sessionToken.getTopLevelSecurityToken().hasCapability(publicKey, capability);
	}

	@Override
	public SessionToken unmarshalSessionToken(UUID sessionID, SignedSecurityToken securityToken, final URI[] callingComponent, Map<String, String> additionalAttributes)
	{
		// Rebuilds a token with the given ID. Unlike getSubstituteSessionToken, no verification
		// happens here.
		return new DefaultTopLevelSessionToken(sessionID, securityToken, callingComponent, additionalAttributes);		
	}

	@Override
	public SessionToken unmarshalChildSessionToken(SessionToken parentSession, UUID childSessionID, final URI[] callingComponent, Map<String, String> additionalAttributes)
	{
		// Rebuilds a child without a privileged token, using the given ID.
		return new DefaultChildSessionToken(parentSession, childSessionID, callingComponent, additionalAttributes);
	}


	//######################################
	//# stuff for serialization
	//######################################

	/**
	 * Restore the session factory public key after deserialisation.
	 * 
	 * @throws IOException Thrown in case the deserialisation of the object's state itself fails or in case the public key cannot be restored.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Must run first, so that modulus and exponent are restored before the key is rebuilt.
		in.defaultReadObject();

		try
		{
			KeyFactory keyFactory = SecurityTools.getRSAKeyFactoryInstance();		
			KeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
			publicKey = keyFactory.generatePublic(keySpec);
		}
		catch(NoSuchAlgorithmException nsae)
		{
			String msg = "No key factory found for RSA algorithm. Cannot deserialise SessionFactory.";
			// readObject may only throw IOException or ClassNotFoundException, so key errors are
			// rethrown as IOException.
			throw new IOException(msg);
		}
		catch (InvalidKeySpecException ikse)
		{
			String msg = "A public key cannot be created from the key specification therefore the SessionFactory cannot be deserialised. This is an internal error.";
			throw new IOException(msg);
		}
	}
}
