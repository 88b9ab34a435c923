/*
 * Checks that constructing a TCNTimeModelConsistencyCheck fetches the time model factory through
 * the registry, using the service password from its configuration. Proxy stubs form the chain
 * registry, security manager, time manager, modelling service and factory. The security manager
 * accepts authenticatePrivileged only with the decrypted secret in its third argument and throws
 * AuthenticationException otherwise. The check's factory field must then hold exactly the stubbed
 * factory.
 */
package de.bellero.adept2.core.checks.timemodel.tcnimplementation;

import static org.junit.jupiter.api.Assertions.assertSame;

import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.security.SecurityManager;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.core.checks.timemodel.TimeModelCheckService;
import de.bellero.adept2.core.timemanager.TimeManager;
import de.bellero.adept2.core.timemanager.TimeModellingService;
import de.bellero.adept2.model.timemodel.TimeModelFactory;
import de.bellero.adept2.util.ConfigurationTools;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AbstractTimeModelCheckTest
{
	@Test
	void aTimeModelCheckLooksUpTheTimeManagerWithTheConfiguredServicePassword() throws Exception
	{
		TimeModelFactory factory = stub(TimeModelFactory.class, (name, args) -> null);
		TimeModellingService modelling = stub(TimeModellingService.class, (name, args) -> name.equals("getTimeModelFactory") ? factory : null);
		TimeManager timeManager = stub(TimeManager.class, (name, args) -> name.equals("getTimeModellingService") ? modelling : null);
		SecurityManager securityManager = stub(SecurityManager.class, (name, args) -> {
			// The password is the third argument. Any other call or password is refused with
			// AuthenticationException.
			if (name.equals("authenticatePrivileged") && "configured secret".equals(args[2]))
			{
				return stub(SessionFactory.class, (n, a) -> null);
			}
			throw new AuthenticationException();
		});
		// Anything asked of the registry other than the security manager yields the time manager
		// stub.
		Registry registry = stub(Registry.class, (name, args) -> name.equals("getSecurityManager") ? securityManager : timeManager);
		TimeModelCheckService checkService = stub(TimeModelCheckService.class, (name, args) -> new URI[0]);

		// The configured password is the encrypted form of "configured secret". Authentication
		// only succeeds once the check has decrypted it.
		TCNTimeModelConsistencyCheck check = new TCNTimeModelConsistencyCheck(ConfigurationTools.newMapConfiguration(
				Map.of("ServiceAuthPassword", ConfigurationTools.encryptPassword("configured secret"))), checkService, registry);

		// The field must be the identical factory instance taken from the modelling service stub.
		assertSame(factory, check.factory);
	}

	/**
	 * Each stub answers from the invoked method's name and arguments and may throw to fail the
	 * call.
	 */
	interface Answer
	{
		Object answer(String name, Object[] args) throws Throwable;
	}

	/**
	 * Overloads with one name get one answer, and args is null for argument-free calls.
	 */
	static <T> T stub(Class<T> type, Answer answer)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> answer.answer(method.getName(), args)));
	}
}
