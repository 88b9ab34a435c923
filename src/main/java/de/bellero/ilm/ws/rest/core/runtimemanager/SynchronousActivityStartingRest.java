/*
 * Exposes the inherited ActivityStartingRest operations on the RuntimeManager's synchronous
 * activity-starting service under its own resource name. It adds no endpoints and only narrows the
 * constructor argument to SynchronousActivityStartingWebService.
 */
package de.bellero.ilm.ws.rest.core.runtimemanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.ws.core.runtimemanager.SynchronousActivityStartingWebService;
import de.bellero.ilm.ws.rest.core.executionmanager.ActivityStartingRest;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * REST variant of the {@link SynchronousActivityStartingWebService} of a RuntimeManager. It offers
 * the operations of the {@link ActivityStartingRest}.
 */
@Resource(value = "SynchronousActivityStarting")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SynchronousActivityStartingRest
	extends ActivityStartingRest
{
	/**
	 * Requiring the synchronous web service type here stops this resource from being built with
	 * any activity-starting service that is not a SynchronousActivityStartingWebService;
	 * everything else passes unchanged to ActivityStartingRest.
	 */
	public SynchronousActivityStartingRest(SynchronousActivityStartingWebService as, RequestHandler reqHandler, //
			ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf, //
			Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter)
	{
		super(as, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}
}
