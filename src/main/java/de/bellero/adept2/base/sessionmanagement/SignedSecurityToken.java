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
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The signed security token provides a secure way to identify a {@link QualifiedAgent} based on a private/public
 * key-pair of the CA it belongs to. The private key of the CA can be used to create a new token which is signed in
 * order to ensure that the token is not modified in any way. The public key can be used to verify the token's
 * integrity. Additionally it is possible to retrieve the ID and the {@link QualifiedAgent} itself from the token.
 * <p>
 * In addition to the verification it is possible to check certain capabilities of the token without exposing the
 * details about the agent itself. The capabilities are set up when the token is created and are only accessible after
 * the token has been verified successfully with the public key given as argument. A successful verification with the
 * same key is reused for a limited time. Once the session of a token has ended ({@link #end(PublicKey)}), its
 * verification fails.
 */
public final class SignedSecurityToken implements Serializable {

    /** Serial version UID */
    private static final long serialVersionUID = -327287766708068499L;

    // A successful verification stays valid for one minute
    private static final long verificationValid = 1000 * 60;

    /** The signatures of the tokens whose sessions have ended in this JVM (logged off): they fail every verification. */
    private static final Set<String> endedTokens = ConcurrentHashMap.newKeySet();

    /** The signed object containing the actual session */
    private final SignedObject token;
    
    /**
     * Verification cache, not serialised. After deserialisation successfulKey is null and
     * lastVerification 0, so the first access always checks the signature again.
     */
    private transient PublicKey successfulKey;
    private transient SecurityToken verifiedToken;
    private transient long lastVerification;

    /**
     * Creates a new signed security token containing the random UUID and the qualified agent.
     * 
     * @param agent The qualified agent authenticated by the CA
     * @param capabilities The capabilities the agent has
     * @param privateKey The private key of the CA needed for signing
     * @throws SecurityTokenIntegrityException If something goes wrong with the {@link SignedObject} transport it can be
     *             thrown
     */
    public SignedSecurityToken(QualifiedAgent agent, Collection<String> capabilities, PrivateKey privateKey)
                                                                                                          throws SecurityTokenIntegrityException {
        try {
            // SecurityToken copies the capabilities into its own HashSet and gets a new random id.
            // Later changes to the passed collection do not reach the token, and a null collection
            // fails with NullPointerException.
            SecurityToken st = new SecurityToken(agent, capabilities);
            Signature sign = SecurityTools.getCommonSignatureInstance();
            // SignedObject serialises and signs the token now. Only this signed byte form is kept,
            // and every read goes through a signature check.
            this.token = new SignedObject(st, privateKey, sign);

            // A new token counts as unverified. The first access needs a public key that checks
            // the signature, even right after signing.
            this.successfulKey = null;
            this.lastVerification = 0;
        } catch (GeneralSecurityException gse) {
            // Thrown when the signature instance cannot be obtained or signing with the given key
            // fails.
            throw new SecurityTokenIntegrityException("The security token needs a RSA private key for signing. See encapsulated exception for detailed information.", gse);
        } catch (IOException ioe) {
            throw new SecurityTokenIntegrityException("The security token needs to be serialisable.", ioe);
        }
    }

    /**
     * Unique id of the session. This method verifies the integrity of the security token.
     * 
     * @param publicKey The public key to be used for verification of the token
     * @return Unique session id
     * @throws SecurityTokenIntegrityException If something goes wrong with the signature of the token it is thrown.
     */
    public UUID getID(PublicKey publicKey) throws SecurityTokenIntegrityException {
        return getSecurityToken(publicKey).getID();
    }

    /**
     * Qualified agent which is authenticated by a CA with the given distinguished name and serial number. This method
     * verifies the integrity of the security token.
     * 
     * @param publicKey The public key to be used for verification of the token
     * @return The qualified agent
     * @throws SecurityTokenIntegrityException If something goes wrong with the signature of the token it is thrown.
     */
    public QualifiedAgent getQualifiedAgent(PublicKey publicKey) throws SecurityTokenIntegrityException {
        return getSecurityToken(publicKey).getQualifiedAgent();
    }

    /**
     * Checks if the agent behind the session has the capability for the object access.
     * 
     * @param publicKey The public key to be used for verification of the token
     * @param objectAccess The object access which is related to the capability.
     * @return True, if and only if the qualified agent has the capability, else false.
     * @throws SecurityTokenIntegrityException If something goes wrong with the signature of the token it is thrown.
     * @deprecated Use {@link #hasOneCapability(PublicKey, String...)} instead.
     */
    @Deprecated
    public boolean hasCapability(PublicKey publicKey, String objectAccess) throws SecurityTokenIntegrityException {
        return hasOneCapability(publicKey, objectAccess);
    }

    /**
     * Checks if there is at least one capability similar to the object access.
     * 
     * @param objectAccess The object access which can be {@code componentUri?op=AXXX} or {@code componentUri2} or
     *            {@code ?op=AXXX}.
     * @return True, if there is one capability similar to the object access.
     * @throws SecurityTokenIntegrityException If something goes wrong with the signature of the token it is thrown.
     */
    public boolean hasOneCapability(PublicKey publicKey, String... objectAccess)
                                                                                throws SecurityTokenIntegrityException {
        return getSecurityToken(publicKey).hasOneCapability(objectAccess);
    }

    /**
     * Checks if there are at least capabilities similar to all the given object access.
     * 
     * @param objectAccess The object access which can be {@code componentUri?op=AXXX} or {@code componentUri2} or
     *            {@code ?op=AXXX}.
     * @return True, if there are capabilities similar to all the given object access.
     * @throws SecurityTokenIntegrityException If something goes wrong with the signature of the token it is thrown.
     */
    public boolean hasAllCapabilities(PublicKey publicKey, String... objectAccess)
                                                                                  throws SecurityTokenIntegrityException {
        return getSecurityToken(publicKey).hasAllCapabilities(objectAccess);
    }

    /**
     * Verifies the security token against the given public key of a CA. It only verifies if the verification has not
     * already been successfully performed recently with the given key.
     *  
     * @param publicKey The public key of the CA
     * @throws SecurityTokenIntegrityException If the integrity of the token has somehow been violated
     */
    public final synchronized void verify(PublicKey publicKey) throws SecurityTokenIntegrityException {
        verify(publicKey, System.currentTimeMillis());
    }
    
    /**
     * Ends the session of this security token once it is verified: from then on every verification of the token (or a
     * copy of it) in this JVM fails.
     * 
     * @param publicKey The public key of the CA
     * @throws SecurityTokenIntegrityException If the integrity of the token has somehow been violated
     */
    public final synchronized void end(PublicKey publicKey) throws SecurityTokenIntegrityException {
        verify(publicKey);
        endedTokens.add(Base64.getEncoder().encodeToString(token.getSignature()));
    }

    @Override
	public boolean equals(Object obj) {

    	boolean ret = obj != null && this.getClass().equals(obj.getClass());
    	if(!ret) return ret;
    	
    	SignedSecurityToken other = (SignedSecurityToken)obj;
    	// Equality depends only on the signed object, never on the cached verification state.
    	ret &= Objects.equals(this.token, other.token);
    	
		return ret;
	}   

    @Override
    public int hashCode() {
        HashCalc hash = new HashCalc(this.getClass());
        hash.feed(this.token);
        return hash.hashCode();
    }

    /**
     * Gets the internal transport object which is signed with the private key of the CA. This method verifies the
     * integrity of the security token
     * 
     * @param publicKey The public key of the CA
     * @return the previous deserialized object
     * @throws SecurityTokenIntegrityException security token could not be verified or deserialized.
     */
    private synchronized SecurityToken getSecurityToken(PublicKey publicKey)
                                                                                             throws SecurityTokenIntegrityException {

        // This checks for the integrity of the token!
        long now = System.currentTimeMillis();
        // Runs the deserialisation only after a fresh signature check, or when no token was read
        // yet. The public verify(PublicKey) can record a success without reading the token, so the
        // null check is needed even inside the cached minute.
        if (verify(publicKey, now) || verifiedToken == null) {

            try {
                // Each call deserialises a new SecurityToken instance from the signed bytes.
                this.verifiedToken = (SecurityToken) this.token.getObject();
            } catch (IOException ioe) {
                String msg = "Could not verify security token due to problems with the deserialisation.";
                throw new SecurityTokenIntegrityException(msg, ioe);
            } catch (ClassNotFoundException cnfe) {
                String msg = "Could not verify security token due to problems with the deserialisation.";
                throw new SecurityTokenIntegrityException(msg, cnfe);
            }
        }

        return this.verifiedToken;
    }

    private synchronized boolean verify(PublicKey publicKey, long now) throws SecurityTokenIntegrityException {
        boolean ret = false;
        if (endedTokens.contains(Base64.getEncoder().encodeToString(token.getSignature()))) {
            throw new SecurityTokenIntegrityException("The session of the security token has ended (logged off).");
        }
        try {
            // Re-verifies when no key succeeded yet, the key differs, or the last success is older
            // than verificationValid. Example: lastVerification 10000 gives no check at now 70000
            // but a new check at now 70001.
            if (successfulKey == null || !equals(successfulKey, publicKey) || lastVerification + SignedSecurityToken.verificationValid < now) {
                Signature sign = SecurityTools.getCommonSignatureInstance();
                // A failed check leaves successfulKey and lastVerification from the earlier
                // success untouched. A later call with that earlier key inside the minute still
                // skips the check.
                if (!token.verify(publicKey, sign)) {
                    throw new SecurityTokenIntegrityException("Verification of the security token failed.");
                }
                this.successfulKey = publicKey;
                this.lastVerification = now;
                // Returns true only when a signature check really ran. getSecurityToken relies on
                // this to refresh the deserialised token.
                ret = true;
            }
            return ret;
        } catch (GeneralSecurityException gse) {
            throw new SecurityTokenIntegrityException("Verification of the security token failed.", gse);
        }
    }

    /**
     * Different instances count as equal when algorithm, format and encoded bytes match. If key1
     * has no encoding, only the identical instance matches, so such keys are verified on every
     * call.
     */
    private boolean equals(PublicKey key1, PublicKey key2) {
        boolean ret = key1 == key2;
        if (!ret) {
            ret = Objects.equals(key1.getAlgorithm(), key2.getAlgorithm()) && Objects.equals(key1.getFormat(), key2.getFormat()) && ((key1.getEncoded() != null) && Arrays.equals(key1.getEncoded(), key2.getEncoded()));
        }
        return ret;
    }

    /**
     * Signed content of the token. Its id is random per creation, so two tokens for the same agent
     * and capabilities are not equal.
     */
    private static final class SecurityToken implements Serializable {

        /** Serial version UID */
        private static final long serialVersionUID = -6705092036351228406L;

        /** Unique identification of the agent */
        private final UUID id;

        /** Qualified agent which is authenticated by a CA */
        private final QualifiedAgent agent;

        /** capabilities of the user. Each capability also contains the component URI */
        private final HashSet<String> capabilities;

        SecurityToken(QualifiedAgent agent, Collection<String> capabilities) {
            this.id = UUIDTools.createRandomUUID();
            this.agent = agent;
            this.capabilities = new HashSet<String>(capabilities);
        }

        UUID getID() {
            return id;
        }

        QualifiedAgent getQualifiedAgent() {
            return agent;
        }

        /**
         * Matching is exact string equality via HashSet.contains. An empty argument list gives
         * false. Example: capabilities {a, b} and arguments (c, a) give true.
         */
        boolean hasOneCapability(String... objectAccess) {
            boolean ret = false;
            if (capabilities != null && objectAccess.length > 0) {
                for (String oa : objectAccess) {
                    ret |= this.capabilities.contains(oa);
                }
            }
            return ret;
        }

        /**
         * An empty argument list gives false, not true. Example: capabilities {a, b} and arguments
         * (a, c) give false, and (b, a) give true.
         */
        boolean hasAllCapabilities(String... objectAccess) {
            boolean ret = false;
            if (capabilities != null && objectAccess.length > 0) {
                ret = this.capabilities.containsAll(Arrays.asList(objectAccess));
            }
            return ret;
        }
        
        @Override
    	public boolean equals(Object obj) {

        	boolean ret = obj != null && this.getClass().equals(obj.getClass());
        	if(!ret) return ret;
        	
        	SecurityToken other = (SecurityToken)obj;
        	ret &= Objects.equals(this.id, other.id);
        	ret &= Objects.equals(this.agent, other.agent);
        	// Returns early so the capability sets are only compared when id and agent match.
        	if(!ret) return ret;
        	
        	ret &= Objects.equals(this.capabilities, other.capabilities);
        	
    		return ret;
    	}   

        @Override
        public int hashCode() {
            HashCalc hash = new HashCalc(this.getClass());
            hash.feed(this.id);
            hash.feed(this.agent);
            hash.feed(this.capabilities);
            return hash.hashCode();
        }
    }
}
