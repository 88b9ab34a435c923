/*
 * Checks two things about a LocalSecurityManager. It refuses to set a global security manager for
 * a session whose token holds the local system role but is signed with a freshly generated key
 * pair. It also does not support authentication with a user name and password.
 */
package de.bellero.adept2.base.registry;

import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.base.security.GlobalSecurityManager;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultSessionFactory;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.Test;

/**
 * The security manager of a registry: who may set the global security manager.
 */
class LocalSecurityManagerTest
{
	@Test
	void aSessionNotSignedByTheLocalSecurityManagerCannotSetTheGlobalSecurityManager() throws Exception
	{
		BaseConfiguration configuration = new BaseConfiguration();
		configuration.setProperty(LocalSecurityManager.CONF_SYSTEM_PASSWORD, "secret");
		LocalSecurityManager securityManager = new LocalSecurityManager(configuration, null);

		// the system role, but signed with a key pair of its own
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		// The token lists LOCAL_SYSTEM_ROLE and is signed with the generated private key. The
		// session factory gets the matching public key, so the session's signature fits that key
		// rather than any key of the security manager.
		SignedSecurityToken token = new SignedSecurityToken(QualifiedAgent.create(-2L, "", -2L, ""),
				Arrays.asList(LocalSecurityManager.LOCAL_SYSTEM_ROLE), keyPair.getPrivate());
		SessionToken session = new DefaultSessionFactory(token, (RSAPublicKey) keyPair.getPublic()).getSessionToken(new URI[0]);
		// The replacement manager is a proxy that answers every call with null; the test only
		// needs an instance to pass in.
		GlobalSecurityManager injected = (GlobalSecurityManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { GlobalSecurityManager.class }, (proxy, method, args) -> null);

		assertThrows(ServiceAccessControlException.class, () -> securityManager.setGlobalSecurityManager(session, injected));
		assertThrows(UnsupportedOperationException.class, () -> securityManager.authenticate("user", "password"));
	}
}
