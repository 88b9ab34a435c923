/*
 * Creates and checks session tokens for a CA whose RSA public key it holds. New top-level,
 * substitute and child tokens each get a fresh random session ID. Top-level and substitute tokens
 * are built through unmarshalSessionToken and ordinary child tokens through
 * unmarshalChildSessionToken, so overriding those two changes the token types produced. Each check
 * method passes the key to a SignedSecurityToken, which verifies the signature before answering
 * and reuses a successful verification with an equal key for one minute. The key itself is
 * transient: modulus and exponent are serialized instead, and readObject rebuilds the key from
 * them.
 */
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
 * Default implementation of a {@link SessionFactory} creating {@link DefaultTopLevelSessionToken}s and
 * {@link DefaultChildSessionToken}s. It uses the full {@link SessionToken} as parameter in all query methods.
 */
public class DefaultSessionFactory implements SessionFactory {

    private static final long serialVersionUID = 178530294451400131L;

    /** Authentication token containing the {@link QualifiedAgent} */
    protected final SignedSecurityToken securityToken;
    /** RSA public key components */
    protected final BigInteger modulus, exponent;

    /** Public key of the CA */
    protected transient PublicKey publicKey;

    /**
     * Constructs a DefaultSessionFactory with the given authentication token. Restores the CA's public key from the
     * given modulus/exponent combination. This fails with a {@link NoSuchAlgorithmException} if the RSA algorithm is
     * not available on the system.
     * 
     * @param securityToken tamper-check token
     * @param modulus public key's modulus
     * @param exponent public key's exponent
     * @throws GeneralSecurityException if the restoration of the key fails somehow
     */
    public DefaultSessionFactory(SignedSecurityToken securityToken, BigInteger modulus, BigInteger exponent) throws GeneralSecurityException {
        this.securityToken = securityToken;
        this.modulus = modulus;
        this.exponent = exponent;

        // An invalid modulus/exponent pair surfaces from generatePublic as an
        // InvalidKeySpecException, which is a GeneralSecurityException.
        KeyFactory keyFactory = SecurityTools.getRSAKeyFactoryInstance();
        this.publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
    }

    /**
     * Constructs a DefaultSessionFactory with the given authentication token and public key.
     * 
     * @param securityToken tamper-check token
     * @param publicKey the public key
     */
    public DefaultSessionFactory(SignedSecurityToken securityToken, RSAPublicKey publicKey) {
        this.securityToken = securityToken;
        this.publicKey = publicKey;
        // Modulus and exponent are taken from the key so that deserialization, which skips the
        // transient key, can restore it in readObject.
        this.modulus = publicKey.getModulus();
        this.exponent = publicKey.getPublicExponent();
    }

    @Override
    public SessionToken getSessionToken(URI[] callingComponent) {
        return getSessionToken(callingComponent, null);
    }

    @Override
    public SessionToken getSessionToken(URI[] callingComponent, Map<String, String> additionalAttributes) {
        // Carries the factory's own security token under a new random session ID.
        return unmarshalSessionToken(UUIDTools.createRandomUUID(), securityToken, callingComponent, additionalAttributes);
    }

    @Override
    public SessionToken getSubstituteSessionToken(SessionToken callerSession, SignedSecurityToken substitutedToken) throws SecurityTokenIntegrityException {
        return getSubstituteSessionToken(callerSession, substitutedToken, null);
    }

    @Override
    public SessionToken getSubstituteSessionToken(SessionToken callerSession, SignedSecurityToken substitutedToken, Map<String, String> additionalAttributes) throws SecurityTokenIntegrityException {
        // The caller's current security token is checked against the CA key first, then the
        // substituted token. If either check fails, an exception is thrown and no session is
        // created for the substituted identity.
        checkIntegrity(callerSession);
        substitutedToken.verify(publicKey);

        // The new top-level session takes the caller's child calling component as its calling
        // component.
        return unmarshalSessionToken(UUIDTools.createRandomUUID(), substitutedToken, callerSession.getChildCallingComponent(), additionalAttributes);
    }

    @Override
    public SessionToken getChildSession(SessionToken parentSession, URI[] callingComponent) {
        return getChildSession(parentSession, callingComponent, null);
    }

    @Override
    public SessionToken getChildSession(SessionToken parentSession, URI[] callingComponent, Map<String, String> additionalAttributes) {
        // Unlike the privileged variant, no security token is passed here, so the child is built
        // from the parent session, ID, component and attributes only.
        return unmarshalChildSessionToken(parentSession, UUIDTools.createRandomUUID(), callingComponent, additionalAttributes);
    }

    @Override
    public SessionToken getPrivilegedChildSession(SessionToken parentSession, URI[] callingComponent) {
        return getPrivilegedChildSession(parentSession, callingComponent, null);
    }

    @Override
    public SessionToken getPrivilegedChildSession(SessionToken parentSession, URI[] callingComponent, Map<String, String> additionalAttributes) {
        // Unlike getChildSession, this passes the factory's own security token to the child
        // token's constructor, and it bypasses unmarshalChildSessionToken.
        return new DefaultChildSessionToken(parentSession, UUIDTools.createRandomUUID(), securityToken, callingComponent, additionalAttributes);
    }

    @Override
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /** ---------- Methods to check the session token ---------- */

    @Override
    public void checkIntegrity(SessionToken sessionToken) throws SecurityTokenIntegrityException {
        // The verification result is discarded, so success simply means no exception. Bad
        // signatures and ended sessions both throw SecurityTokenIntegrityException.
        sessionToken.getSecurityToken().verify(publicKey);
    }

    @Override
    public QualifiedAgent checkAndGetAgent(SessionToken sessionToken) throws SecurityTokenIntegrityException {
        // The token is verified before its content is deserialized, so an agent is only returned
        // for a token whose signature checks out with this CA's key.
        return sessionToken.getSecurityToken().getQualifiedAgent(publicKey);
    }

    @Override
    public QualifiedAgent checkAndGetTopLevelAgent(SessionToken sessionToken) throws SecurityTokenIntegrityException {
        // Same check, but applied to the session's top-level security token instead of its own.
        return sessionToken.getTopLevelSecurityToken().getQualifiedAgent(publicKey);
    }

    @Override
    public boolean hasCapability(SessionToken sessionToken, String capability) throws SecurityTokenIntegrityException {
        // Goes through the deprecated single-capability check, which forwards to hasOneCapability
        // with one entry. Capabilities are matched by exact string equality against the token's
        // set.
        return sessionToken.getSecurityToken().hasCapability(publicKey, capability);
    }

    @Override
    public boolean hasTopLevelCapability(SessionToken sessionToken, String capability) throws SecurityTokenIntegrityException {
        return sessionToken.getTopLevelSecurityToken().hasCapability(publicKey, capability);
    }

    @Override
    public boolean hasOneCapability(SessionToken sessionToken, String... capabilities) throws SecurityTokenIntegrityException {
        // Example: capabilities {"a","b"} give true for ("b","c") and false for an empty argument
        // list.
        return sessionToken.getSecurityToken().hasOneCapability(publicKey, capabilities);
    }

    @Override
    public boolean hasOneTopLevelCapability(SessionToken sessionToken, String... capabilities) throws SecurityTokenIntegrityException {
        return sessionToken.getTopLevelSecurityToken().hasOneCapability(publicKey, capabilities);
    }

    @Override
    public boolean hasAllCapabilities(SessionToken sessionToken, String... capabilities) throws SecurityTokenIntegrityException {
        // Example: with {"a","b"}, ("a","b") gives true, ("a","c") gives false, and no arguments
        // give false rather than a vacuous true.
        return sessionToken.getSecurityToken().hasAllCapabilities(publicKey, capabilities);
    }

    @Override
    public boolean hasAllTopLevelCapabilities(SessionToken sessionToken, String... capabilities) throws SecurityTokenIntegrityException {
        return sessionToken.getTopLevelSecurityToken().hasAllCapabilities(publicKey, capabilities);
    }

    /** ---------- Unmarshalling ---------- */

    @Override
    public SessionToken unmarshalSessionToken(UUID sessionID, SignedSecurityToken securityToken, URI[] callingComponent, Map<String, String> additionalAttributes) {
        // getSessionToken and getSubstituteSessionToken also create their tokens here, so a
        // subclass can change the top-level token type in one place.
        return new DefaultTopLevelSessionToken(sessionID, securityToken, callingComponent, additionalAttributes);
    }

    @Override
    public SessionToken unmarshalChildSessionToken(SessionToken parentSession, UUID childSessionID, URI[] callingComponent, Map<String, String> additionalAttributes) {
        return new DefaultChildSessionToken(parentSession, childSessionID, callingComponent, additionalAttributes);
    }

    /** ---------- Deserialization ---------- */

    /** Deserialize this object: reconstruct the public key from modulus and exponent. */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The fields are restored first, because modulus and exponent must be present before the
        // key can be rebuilt.
        in.defaultReadObject();

        try {
            KeyFactory keyFactory = SecurityTools.getRSAKeyFactoryInstance();
            KeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
            // Repeats the constructor's key restoration, because the transient key is null after
            // default deserialization.
            publicKey = keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            String msg = "No key factory found for RSA algorithm. Cannot deserialise SessionFactory.";
            // Checked security exceptions are mapped to IOException, one of the checked exception
            // types readObject may declare.
            throw new IOException(msg);
        } catch (InvalidKeySpecException e) {
            String msg = "A public key cannot be created from the key specification therefore the SessionFactory cannot be deserialised. This is an internal error.";
            throw new IOException(msg);
        }
    }
}
