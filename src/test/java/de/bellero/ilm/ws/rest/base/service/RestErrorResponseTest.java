/*
 * Wraps exceptions through an ExceptionHandling built from dynamic proxies for the log service and
 * the client's request handler. It maps them to Responses with an ExceptionMapper and checks each
 * status and entity, the log ID stamped on the exception and whether its stack trace survives.
 * Each test builds its own handling, so whether the client wants stacks is fixed per test by the
 * client(boolean) proxy.
 */
package de.bellero.ilm.ws.rest.base.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.ExceptionMapper;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.util.Transformation;
import de.bellero.ilm.util.WrappingException;

import java.lang.reflect.Proxy;
import java.util.UUID;
import java.util.logging.Logger;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.junit.jupiter.api.Test;

/**
 * The error responses of the REST resources: an expected exception keeps its status, a JAX-RS one its own, any other
 * becomes a 500 with the exception wrapped; each carries the server log ID under which it is logged, and its stack only
 * where the server keeps stacks or the client asks for them.
 */
class RestErrorResponseTest
{
	/**
	 * Dynamic proxy of LogService: a method returning Logger gets the logger named test, and every
	 * other method returns null, so the handling can write its log lines without a service behind
	 * it.
	 */
	static final LogService LOG = (LogService) Proxy.newProxyInstance(LogService.class.getClassLoader(), new Class<?>[] { LogService.class },
			(proxy, method, args) -> method.getReturnType() == Logger.class ? Logger.getLogger("test") : null);

	/**
	 * Proxy of the client's RequestHandler whose keepExceptionStack answers the given flag; every
	 * other method returns null.
	 */
	static RequestHandler client(boolean keepStack)
	{
		return (RequestHandler) Proxy.newProxyInstance(RequestHandler.class.getClassLoader(), new Class<?>[] { RequestHandler.class },
				(proxy, method, args) -> method.getName().equals("keepExceptionStack") ? keepStack : null);
	}

	@Test
	void errorsAnswerWithTheirStatusAndALoggedId()
	{
		// The client does not ask for stacks, so the expected exception below must come back with
		// an empty stack trace.
		ExceptionHandling handling = new ExceptionHandling(true, client(false), LOG);
		ExceptionMapper mapper = new ExceptionMapper(handling);
		// Lower bound for the time that the log ID checked below must carry.
		long before = System.currentTimeMillis();

		IlmException finished = Transformation.toIlm(new InvalidInstanceStateException(UUID.randomUUID(), InstanceExecutionStatus.IE_FINISHED,
				"instance finished"));
		ExceptionHandler.ExpectedException expected = handling.wrapExpectedException(finished, Status.CONFLICT);
		// CONFLICT gives 409, and the entity is the very exception that was wrapped, not a copy of
		// it.
		Response r = mapper.toResponse(expected);
		assertEquals(409, r.getStatus());
		assertSame(finished, r.getEntity());
		UUID logId = finished.getLogId();
		assertNotNull(logId);
		// The upper 64 bits of the log ID must lie between the milliseconds taken before and now,
		// so the ID carries its creation time there.
		assertTrue(logId.getMostSignificantBits() >= before && logId.getMostSignificantBits() <= System.currentTimeMillis());
		assertEquals(logId, handling.getServerLogId(expected));
		assertEquals(0, finished.getStackTrace().length);

		// An exception neither wrapped as expected nor from JAX-RS gives 500 and a
		// WrappingException that names the original class; its log ID differs from the first, one
		// ID per logged error.
		r = mapper.toResponse(new IllegalStateException("broken"));
		assertEquals(500, r.getStatus());
		WrappingException wrapped = assertInstanceOf(WrappingException.class, r.getEntity());
		assertEquals(IllegalStateException.class.getName(), wrapped.replacedExceptionClassName);
		assertNotEquals(logId, wrapped.getLogId());

		// A JAX-RS exception keeps the status it carries.
		assertEquals(404, mapper.toResponse(new NotFoundException("no such worklist")).getStatus());
	}

	@Test
	void clientAskingForStacksGetsThem()
	{
		ExceptionHandling handling = new ExceptionHandling(true, client(true), LOG);
		IlmException e = Transformation.toIlm(new IllegalStateException("broken"));
		new ExceptionMapper(handling).toResponse(handling.wrapExpectedException(e, Status.BAD_REQUEST));
		// With the client asking for stacks, mapping an expected exception leaves its stack trace
		// in place.
		assertTrue(e.getStackTrace().length > 0);
	}
}
