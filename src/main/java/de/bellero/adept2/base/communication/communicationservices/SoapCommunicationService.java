/*
 * Supplies the SOAP form of the web service communication service: the base class's start()
 * resolves the servlet service, the javadoc servlet URL and a package prefix, then calls
 * createServiceExport here once to build a SoapServiceExport. That export becomes the only service
 * export, and its servlet names and class package come from the two configuration defaults
 * declared above.
 */
package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.soap.SoapServiceExport;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servletcontainer.ServletService;

import java.net.URL;

import org.apache.commons.configuration2.Configuration;

/**
 * The communication service provider to connect a remote service via SOAP and the server to a client stub.
 */
@ConfigurationDescription(properties =
{
	@Property(name = AbstractWebServiceCommunicationService.CONF_WEB_APP_NAME_PREFIX,
		defaultValue = "BelleRoSOAP", description = "The prefix for the name of the web service servlets. " +
			"This name is part of the URLs of the web services that are exported by the communication service."),
	@Property(name = AbstractWebServiceCommunicationService.CONF_WS_DIRECTORY_NAME,
		defaultValue = "de/bellero/ilm/ws/soap/", description = "The name of the directory that houses the " +
			"SOAP web service classes. This directory is relative to the root of the resource of the " +
			"AbstractWebServiceCommunicationService-class. Assume this class to be in a Jar-file then the default " +
			"value of this configuration property represents the directory \"de/bellero/ilm/ws/soap/\" in this " +
			"Jar-file. It needs to end with a \"/\"."),
})
public class SoapCommunicationService extends AbstractWebServiceCommunicationService
{
	/**
	 * @param configuration the configuration of the communication service
	 * @param registryWrapper the own registry wrapper
	 */
	public SoapCommunicationService(Configuration configuration, Registry registryWrapper)
		throws ConfigurationException
	{
		// The base constructor reads ServletNamePrefix and WSDirectoryName from this configuration
		// and declares ServletService and JavadocService as the services this one needs.
		super(configuration, registryWrapper);
	}

	@Override
	protected ADEPT2ServiceExport createServiceExport(ServletService servletService, URL javadocBaseUrl,
		String wsClassPrefix)
	{
		// The method reference is evaluated at each call, so the export always sees the current
		// session factory; wsClassPrefix for the default directory is "de.bellero.ilm.ws.soap.".
		return new SoapServiceExport(this::getSessionFactory, getURIs(), registry, WEB_APP_NAME_PREFIX, servletService,
			javadocBaseUrl, wsClassPrefix, this, this);
	}
}
