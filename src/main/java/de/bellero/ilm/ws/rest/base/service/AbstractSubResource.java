/*
 * Gives a REST sub-resource the same request, response and exception handlers, configuration and
 * object mapper as the root resource that creates it. Every field is set once in the constructor
 * and read through protected getters; only the object mapper is fetched anew on each call. The
 * logger is derived from the configuration's log service at construction. adaptHeaderData lets a
 * subclass turn exceptions from reading header data into the root resource's form before it hands
 * them to the exception handler.
 */
package de.bellero.ilm.ws.rest.base.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The base of all ARESt sub-resources. It shares the handlers, the configuration and the object
 * mapper of the root resource it is reached through.
 *
 * @param <W> The web service to wrap
 */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public abstract class AbstractSubResource<W extends AbstractSubResourceWebService<?>> {

	private final W webService;
	private final RequestHandler reqHandler;
	private final ResponseHandler respHandler;
	private final ExceptionHandler excpHandler;
	private final ServiceResourceConfig srConf;
	/**
	 * A supplier rather than a mapper, so each getObjectMapper call sees whatever mapper the
	 * supplier currently returns.
	 */
	private final Supplier<ObjectMapper> objectMapper;
	/**
	 * May be null, in which case adaptHeaderData returns every exception unchanged.
	 */
	private final UnaryOperator<Exception> headerDataExcpAdapter;
	private final Logger logger;

	/**
	 * @param webService the web service to wrap
	 * @param reqHandler the request handler of the root resource
	 * @param respHandler the response handler of the root resource
	 * @param excpHandler the exception handler of the root resource
	 * @param srConf the configuration of the root resource
	 * @param objectMapper supplies the object mapper of the root resource
	 * @param headerDataExcpAdapter adapts exceptions about the header data
	 */
	protected AbstractSubResource(W webService, RequestHandler reqHandler, ResponseHandler respHandler,
			ExceptionHandler excpHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
			UnaryOperator<Exception> headerDataExcpAdapter) {
		this.webService = webService;
		this.reqHandler = reqHandler;
		this.respHandler = respHandler;
		this.excpHandler = excpHandler;
		this.srConf = srConf;
		this.objectMapper = objectMapper;
		this.headerDataExcpAdapter = headerDataExcpAdapter;
		// srConf must be non-null here, and getClass() names the logger after the concrete
		// subclass rather than this base class.
		this.logger = srConf.getLogService().getClassSpecificJulLogger(getClass());
	}

	protected W getWebService() {
		return this.webService;
	}

	protected RequestHandler getRequestHandler() {
		return this.reqHandler;
	}

	protected ResponseHandler getResponseHandler() {
		return this.respHandler;
	}

	protected ExceptionHandler getExceptionHandler() {
		return this.excpHandler;
	}

	protected ServiceResourceConfig getServiceResourceConfig() {
		return this.srConf;
	}

	protected ObjectMapper getObjectMapper() {
		// Invokes the supplier on every call, so no mapper is cached in this object.
		return this.objectMapper.get();
	}

	protected Logger getLogger() {
		return this.logger;
	}

	/**
	 * Adapts an exception caused by invalid header data, see
	 * {@link AbstractRootResource#adaptSessionTokenParam(Exception)}.
	 *
	 * @param e the exception
	 * @return the adapted exception
	 */
	protected Exception adaptHeaderData(Exception e) {
		return (null == this.headerDataExcpAdapter) ? e : this.headerDataExcpAdapter.apply(e);
	}
}
