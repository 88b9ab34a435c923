/*
 * Builds an InvocationMessage by hand for a two-step chain: Root.calc, then Calc.add or Calc.fail.
 * It gives the message a Root whose calc makes a new CalcImpl and a communication service that
 * answers null to everything, then processes the message and reads the reply. The tests check a
 * plain result with its invocation id, a runtime exception passed back as the same object, and an
 * Error wrapped in a ServerSideException.
 */
package de.bellero.adept2.base.communication.invocation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.bellero.adept2.base.communication.CommunicationService;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.HashMap;
import java.util.Stack;

import org.junit.jupiter.api.Test;

/**
 * Server side of an invocation: the method chain is run on the exported object and the result or the
 * exception travels back in the reply.
 */
class InvocationMessageTest
{
	public interface Calc
	{
		int add(int a, int b);

		void fail(String what);
	}

	public interface Root
	{
		Calc calc();
	}

	/**
	 * A single shared instance, so a test can check that the reply carries this very object.
	 */
	static final IllegalStateException BOOM = new IllegalStateException("boom");

	static class CalcImpl implements Calc
	{
		@Override
		public int add(int a, int b)
		{
			return a + b;
		}

		@Override
		public void fail(String what)
		{
			if ("error".equals(what))
			{
				throw new AssertionError("server error");
			}
			throw BOOM;
		}
	}

	InvocationReplyMessage call(Object[] params, String... chain) throws Exception
	{
		Stack<java.lang.reflect.Method> methods = new Stack<>();
		methods.push(Root.class.getMethod("calc"));
		// Only the first name in chain is read; any name other than add selects fail.
		if (chain[0].equals("add"))
		{
			methods.push(Calc.class.getMethod("add", int.class, int.class));
		}
		else
		{
			methods.push(Calc.class.getMethod("fail", String.class));
		}
		InvocationMessage msg = new InvocationMessage("client", 7L, 11L, new URI("adept2://svc/Root"), false, methods, params,
				"1", new HashMap<>());
		CommunicationService<?, ?, ?, ?> cs = (CommunicationService<?, ?, ?, ?>) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CommunicationService.class }, (p, m, a) -> null);
		// Each call of calc on this root returns a new CalcImpl.
		Root root = CalcImpl::new;
		msg.setServerSideObjects(root, Root.class, cs, null, false, new HashMap<>());
		msg.process();
		return msg.generateReplyMessage(12L);
	}

	@Test
	void chainIsRunAndTheResultIsReplied() throws Exception
	{
		InvocationReplyMessage reply = call(new Object[] { 2, 3 }, "add");
		assertNull(reply.getException());
		assertEquals(5, reply.getReplyValue());
		// The invocation id pairs the sender name and the number given to the request message.
		assertEquals("client", reply.getInvocationId().getFirst());
		assertEquals(7L, reply.getInvocationId().getSecond());
	}

	@Test
	void exceptionOfTheTargetTravelsBackUnwrapped() throws Exception
	{
		InvocationReplyMessage reply = call(new Object[] { "x" }, "fail");
		assertSame(BOOM, reply.getException());
		StackTraceElement[] trace = reply.getException().getStackTrace();
		// On the server side a last frame is added to the exception's trace, and its method name
		// is the target URI.
		assertEquals("adept2://svc/Root", trace[trace.length - 1].getMethodName());
	}

	@Test
	void serverErrorIsWrappedAsServerSideException() throws Exception
	{
		InvocationReplyMessage reply = call(new Object[] { "error" }, "fail");
		ServerSideException e = assertInstanceOf(ServerSideException.class, reply.getException());
		assertInstanceOf(AssertionError.class, e.getCause());
	}
}
