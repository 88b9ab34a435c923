/*
 * Subclass of the JAX-WS servlet adapter list that, for each endpoint it registers, creates a
 * JavadocServletAdapter instead of the default adapter, handing it the documentation URL, contract
 * class and logger stored at construction together with this list.
 */
package de.bellero.adept2.base.communication.webservice.servlet;

import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;

import java.net.URL;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

public class ServletAdapterList extends com.sun.xml.ws.transport.http.servlet.ServletAdapterList
{

	protected final URL javadocServUrl;

	protected final Class<?> contractClass;

	protected final Logger logger;

	@Deprecated
	public ServletAdapterList(ServletContext ctxt, URL javadocServUrl, Class<?> contractClass)
	{
		// The deprecated constructor passes a null logger, so every adapter it creates receives
		// null as its logger.
		this(ctxt, javadocServUrl, contractClass, null);
	}

	public ServletAdapterList(ServletContext ctxt, URL javadocServUrl, Class<?> contractClass, Logger logger)
	{
		super(ctxt);
		this.javadocServUrl = javadocServUrl;
		this.contractClass = contractClass;
		this.logger = logger;
	}

	@Override
	protected ServletAdapter createHttpAdapter(String name, String urlPattern, WSEndpoint<?> endpoint)
	{
		return new JavadocServletAdapter(this.javadocServUrl, this.contractClass, name, urlPattern, endpoint, this, this.logger);
	}

}
