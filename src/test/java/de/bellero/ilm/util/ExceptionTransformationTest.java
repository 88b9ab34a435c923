/*
 * Checks three things about exception transfer. WrongAgentException is built both ways: with an
 * expected agent or with a rule string. A parameter type error must keep its details, and any
 * exception without a transfer type of its own must be wrapped. fromIlm then chains a transfer
 * exception into a given local exception.
 */
package de.bellero.ilm.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.execution.WrongAgentException;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * The mapping of server exceptions to the exceptions the REST layer sends ({@link Transformation#toIlm(Throwable)})
 * and back ({@link Transformation#fromIlm(IlmException, Throwable)}).
 */
class ExceptionTransformationTest
{
	@Test
	void wrongAgentKeepsCallerAndExpectedAgentApart()
	{
		// The two agents differ in id, name and position, so any mix-up between calling and
		// expected agent shows in the asserts.
		QualifiedAgent expected = QualifiedAgent.create(1L, "anna", 10L, "Clerk");
		QualifiedAgent caller = QualifiedAgent.create(2L, "bert", 20L, "Boss");

		de.bellero.ilm.model.execution.WrongAgentException ilm = assertInstanceOf(de.bellero.ilm.model.execution.WrongAgentException.class,
				Transformation.toIlm(new WrongAgentException("wrong agent", expected, caller)));
		assertEquals("wrong agent", ilm.message);
		assertEquals("bert", ilm.callingAgent.agentName);
		assertEquals(20L, ilm.callingAgent.orgPosId);
		assertEquals("anna", ilm.expectedAgent.agentName);
		assertNull(ilm.expectedSar);

		// This constructor takes the caller and a rule string instead of an expected agent. The
		// string lands in expectedSar and expectedAgent stays null.
		ilm = (de.bellero.ilm.model.execution.WrongAgentException) Transformation.toIlm(new WrongAgentException("no rule", caller, "Role(Boss)"));
		assertEquals("bert", ilm.callingAgent.agentName);
		assertNull(ilm.expectedAgent);
		assertEquals("Role(Boss)", ilm.expectedSar);
	}

	@Test
	void parameterErrorsKeepTheirDetailsAndOthersAreWrapped()
	{
		// The server exception holds Class objects and a cause; the transfer exception keeps them
		// as class names.
		ParameterTypeException pte = assertInstanceOf(ParameterTypeException.class, Transformation.toIlm(
				new de.bellero.adept2.model.communication.webservice.ParameterTypeException("count", ParameterException.LOCATION_OPERATION,
						Long.class, String.class, new NumberFormatException())));
		assertEquals("count", pte.name);
		assertEquals("java.lang.Long", pte.expectedClassName);
		assertEquals("java.lang.String", pte.providedClassName);
		assertEquals(ParameterException.LOCATION_OPERATION, pte.location);
		assertEquals(NumberFormatException.class.getName(), pte.causeClass);

		// IOException has no transfer type of its own, so it is wrapped, keeping its class name
		// and message.
		WrappingException wrapped = assertInstanceOf(WrappingException.class, Transformation.toIlm(new IOException("disk full")));
		assertEquals("java.io.IOException", wrapped.replacedExceptionClassName);
		assertEquals("disk full", wrapped.message);

		// An exception already in transfer form is returned as the same object, not wrapped a
		// second time.
		assertSame(wrapped, Transformation.toIlm(wrapped));
	}

	@Test
	void fromIlmChainsTheTransferExceptionAsCause()
	{
		IOException root = new IOException("root");
		// The wrapped RuntimeException has root as its cause. The assert on the chain shows that
		// the WrappingException takes root as its own cause.
		WrappingException ilm = new WrappingException(new RuntimeException("outer", root));

		// fromIlm returns the very exception it was given, typed as IllegalStateException. Its
		// cause is the transfer exception, and its stack trace is a copy of that exception's
		// trace.
		IllegalStateException af = Transformation.fromIlm(ilm, new IllegalStateException("again"));
		assertSame(ilm, af.getCause());
		assertSame(root, af.getCause().getCause());
		assertArrayEquals(ilm.getStackTrace(), af.getStackTrace());

		// When the transfer exception has no cause, the returned exception gets no cause either.
		IllegalStateException noCause = Transformation.fromIlm(new WrappingException(new IOException("x")), new IllegalStateException());
		assertNull(noCause.getCause());
	}
}
