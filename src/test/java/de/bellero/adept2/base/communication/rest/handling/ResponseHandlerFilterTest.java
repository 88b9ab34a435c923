package de.bellero.adept2.base.communication.rest.handling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.net.URI;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.junit.jupiter.api.Test;

class ResponseHandlerFilterTest
{
	@Test
	void onlyAnOriginOnTheServersOwnHostMayReadResponses() throws Exception
	{
		assertEquals("http://127.0.0.1:8081", allowedOrigin("http://127.0.0.1:8081"));
		assertNull(allowedOrigin("http://other.example"));
	}

	/** The allowed origin the filter answers a GET to the server at 127.0.0.1:8080 from the given origin with. */
	private static Object allowedOrigin(String origin) throws Exception
	{
		UriInfo uriInfo = stub(UriInfo.class, name -> name.equals("getRequestUri")
				? URI.create("http://127.0.0.1:8080/BelleRoREST/ProcessManager/ProcessManager/x") : null);
		// The stub answers by method name alone, so getHeaderString returns the given origin
		// whichever header is asked for.
		ContainerRequestContext request = stub(ContainerRequestContext.class, name -> {
			switch (name)
			{
				case "getHeaderString":
					return origin;
				case "getMethod":
					return "GET";
				case "getUriInfo":
					return uriInfo;
				default:
					return null;
			}
		});
		MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
		ContainerResponseContext response = stub(ContainerResponseContext.class, name -> name.equals("getHeaders") ? headers : null);

		new ResponseHandlerFilter().filter(request, response);
		// getFirst gives null when the filter added no allow-origin header, and the second
		// assertion relies on that.
		return headers.getFirst(ResponseHandlerFilter.HEADER_CORS_ALLOW_ORIGIN);
	}

	/**
	 * Each proxy is created in the interface's own class loader, and every call returns the
	 * function's answer for the method name, or null for names the function does not match.
	 */
	private static <T> T stub(Class<T> type, java.util.function.Function<String, Object> answers)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> answers.apply(method.getName())));
	}
}
