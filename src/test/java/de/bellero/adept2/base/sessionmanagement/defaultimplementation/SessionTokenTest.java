/*
 * Checks DefaultSessionFactory on tokens signed by one CA key. Top-level sessions and their
 * children carry the signed token's agent, capabilities and extra attributes and share one session
 * ID. A privileged child made by a second factory carries that factory's agent while the top-level
 * agent is kept. After Java serialization, a factory built from modulus and exponent still
 * verifies its own sessions. It refuses a substitute token and a session signed by a different
 * key.
 */
package de.bellero.adept2.base.sessionmanagement.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.util.SecurityTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Sessions of an agent signed by the security manager's key: a session and its children carry the agent and
 * capabilities of the signed token, a privileged child the factory's own; a token signed by another key is refused,
 * also by a session factory that went over the wire.
 */
class SessionTokenTest
{
	/**
	 * The caller URIs recorded for each created session.
	 */
	static final URI[] CALLER = { URI.create("adept2:/client") };

	/**
	 * Each call creates a new RSA key pair; a second call supplies a key that does not belong to
	 * the CA.
	 */
	static KeyPair keys() throws Exception
	{
		KeyPairGenerator g = SecurityTools.getRSAKeyPairGenerator();
		g.initialize(1024);
		return g.generateKeyPair();
	}

	@Test
	void sessionsCarryTheSignedAgentAndForeignTokensAreRefused() throws Exception
	{
		KeyPair ca = keys();
		QualifiedAgent meier = QualifiedAgent.create(7, "meier", 8, "clerk");
		QualifiedAgent system = QualifiedAgent.create(1, "system", 2, "system");
		SignedSecurityToken token = new SignedSecurityToken(meier, Arrays.asList("read", "write"), ca.getPrivate());
		RSAPublicKey pub = (RSAPublicKey) ca.getPublic();
		// This factory receives the public key as modulus and exponent, the other constructor form
		// compared with the RSAPublicKey used further down.
		SessionFactory sf = new DefaultSessionFactory(token, pub.getModulus(), pub.getPublicExponent());

		// The top-level session carries an extra attribute that its children must see.
		SessionToken top = sf.getSessionToken(CALLER, Collections.singletonMap("lang", "de"));
		SessionToken child = sf.getChildSession(top, new URI[] { URI.create("adept2:/server") });
		assertEquals(meier, sf.checkAndGetAgent(child));
		// A child keeps the session ID of its top-level session.
		assertEquals(top.getSessionID(), child.getSessionID());
		assertEquals("de", child.getAdditionalAttributeValue("lang"));
		// hasAllCapabilities needs every named capability in any order, so "read" plus the missing
		// "admin" fails, while hasOneCapability is satisfied by "read" alone.
		assertTrue(sf.hasAllCapabilities(child, "write", "read"));
		assertFalse(sf.hasAllCapabilities(child, "read", "admin"));
		assertTrue(sf.hasOneCapability(child, "admin", "read"));

		// The system token is signed by the same CA key, so sessions from this factory pass the
		// first factory's checks.
		SessionFactory sys = new DefaultSessionFactory(new SignedSecurityToken(system, Arrays.asList("admin"), ca.getPrivate()), pub);
		// The privileged child is made by the system factory but hangs below the first factory's
		// child session.
		SessionToken privileged = sys.getPrivilegedChildSession(child, CALLER);
		assertEquals(system, sf.checkAndGetAgent(privileged));
		// The acting agent is the system agent, while the top-level agent stays the one the
		// session tree started with.
		assertEquals(meier, sf.checkAndGetTopLevelAgent(privileged));
		assertTrue(privileged.isAncestorSession(top));

		// a factory sent to a client rebuilds its key; the key of another CA does not verify the token
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream in try-with-resources flushes all bytes before they are read back
		// below.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(sf);
		}
		// The deserialized factory has to rebuild its public key before it can check signatures.
		SessionFactory received = (SessionFactory) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		SessionToken clientSession = received.getSessionToken(CALLER);
		assertEquals(meier, received.checkAndGetAgent(clientSession));
		// Signed with a freshly generated key, so the CA's public key cannot verify it.
		SignedSecurityToken forged = new SignedSecurityToken(system, Arrays.asList("admin"), keys().getPrivate());
		// Substituting the client session's token with the forged one is refused with
		// SecurityTokenIntegrityException.
		assertThrows(SecurityTokenIntegrityException.class, () -> received.getSubstituteSessionToken(clientSession, forged));
		// This factory trusts the foreign key, so the session is built without complaint; only the
		// received factory's check rejects it.
		SessionToken foreignSession = new DefaultSessionFactory(forged, (RSAPublicKey) keys().getPublic()).getSessionToken(CALLER);
		assertThrows(SecurityTokenIntegrityException.class, () -> received.checkIntegrity(foreignSession));
	}
}
