/*
 * Builds a client proxy for Calc with InvocationHandler over a hand-made InvocationTarget. Its
 * delegate records the method stack of each call in calls and answers through a function given by
 * the test. Counting the entries of calls shows how often the proxy really went to the delegate:
 * once per call, not again for a cached immutable result, and twice for a retried lost connection.
 */
package de.bellero.adept2.base.communication.invocation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.base.communication.GlobalInvocationResolver;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.model.communication.Immutable;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.ServiceConnectionException;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * Client side of an invocation: the proxy hands each call to the invocation delegate of the target and gives back
 * its result or exception; immutable results are cached and a lost connection is retried once.
 */
class InvocationHandlerTest
{
	@ProxyAllow
	public interface Calc
	{
		int add(int a, int b);

		@Immutable
		String name();
	}

	/**
	 * JUnit makes a new test instance for each test method, so each test starts with an empty
	 * list.
	 */
	final List<Stack<Method>> calls = new ArrayList<>();

	Calc proxy(boolean withResolver, Function<Object[], Object> remote) throws Exception
	{
		URI uri = new URI("adept2://host/Calc");
		InvocationTarget target = new InvocationTarget()
		{
			@Override
			public InvocationHandling getInvocationHandling(URI u, URI registeredUri)
			{
				// The stack is recorded before remote is applied, so a call whose remote throws
				// still counts.
				InvocationHandling h = new InvocationHandling((id, targetUri, regUri, iface, callback, resolver, stack, args) -> {
					calls.add(stack);
					return remote.apply(args);
				}, null, u, registeredUri);
				if (withResolver)
				{
					// The resolver proxy answers null to every method; merely being set is what
					// the retry test depends on.
					h.setGlobalInvocationResolver((GlobalInvocationResolver) java.lang.reflect.Proxy.newProxyInstance(
							getClass().getClassLoader(), new Class<?>[] { GlobalInvocationResolver.class }, (p, m, a) -> null));
				}
				return h;
			}

			@Override
			public de.bellero.adept2.util.types.Pair<String, String> getServiceInstNames(URI u)
			{
				return null;
			}
		};
		return new InvocationHandler<>(target, new AtomicLong(), 1000, uri, null, Calc.class, false, 80_000, 80_000,
				new HashMap<>(), Logger.getLogger("test")).getComponent();
	}

	@Test
	void callIsDelegatedWithItsMethodAndArguments() throws Exception
	{
		Calc calc = proxy(false, args -> (Integer) args[0] + (Integer) args[1]);
		assertEquals(5, calc.add(2, 3));
		// The top of the recorded stack is the method the caller invoked.
		assertEquals("add", calls.get(0).peek().getName());
	}

	@Test
	void remoteExceptionReachesTheCaller() throws Exception
	{
		IllegalStateException boom = new IllegalStateException("boom");
		Calc calc = proxy(false, args -> {
			throw boom;
		});
		assertSame(boom, assertThrows(IllegalStateException.class, () -> calc.add(1, 1)));
	}

	@Test
	void immutableResultIsFetchedOnce() throws Exception
	{
		Calc calc = proxy(false, args -> "calc");
		assertEquals("calc", calc.name());
		assertEquals("calc", calc.name());
		assertEquals(1, calls.size());
	}

	@Test
	void lostConnectionIsRetriedOnceOnlyWithAResolver() throws Exception
	{
		Calc calc = proxy(true, args -> {
			// calls already holds the current attempt, so a size of 1 means this is the first
			// attempt.
			if (calls.size() == 1)
			{
				throw new ServiceConnectionException("lost");
			}
			return 7;
		});
		assertEquals(7, calc.add(3, 4));
		assertEquals(2, calls.size());

		// Cleared so that the count below covers only the proxy without a resolver.
		calls.clear();
		Calc noResolver = proxy(false, args -> {
			throw new ServiceConnectionException("lost");
		});
		assertThrows(ServiceConnectionException.class, () -> noResolver.add(1, 2));
		assertEquals(1, calls.size());
	}
}
