/*
 * A transient process manager that, after its parent's initialisation, signs in at the security
 * manager with privileged credentials, opens a session for the context URIs and loads a single
 * template file from the data directory through the XML import. The template is then stored with
 * its default status through the template manager. Authentication failures abort initialisation
 * with an InternalServiceException. XML, version and I/O failures are only logged, so
 * initialisation ends without the template. A check result of WARNING or worse throws a
 * RuntimeException.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation.dummies;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.SystemProperties;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processmanager.storage.ProcessManagerStorageTools;
import de.bellero.adept2.core.processmanager.transientprocessmanager.TransientProcessManager;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.xml.VersionException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * A transient process manager that stores a template loaded from the data
 * directory on initialisation.
 */
public class DummyProcessManager extends TransientProcessManager
{
	public DummyProcessManager(Configuration configuration, Registry registry) throws ConfigurationException
	{
		super(configuration, registry, new String[0], new String[0]);
	}

	@Override
	public void init(URI[] contextURIs, URI[] globalContextURIs) throws AbortServiceException
	{
		// initialise the transient process manager first
		super.init(contextURIs, globalContextURIs);

		SessionFactory sf;
		try
		{
			// The session factory obtained here is the only source of the session used to store
			// the template, so a failure at this step has to abort init.
			sf = registry.getSecurityManager().authenticatePrivileged(
			    -2L, -2L, "<password>");
		}
		catch (AuthenticationException ae)
		{
			throw new InternalServiceException("Failed to authenticate at the "
			    + "security manager due to wrong"
			    + "authentication data. Check the "
			    + "configuration of this ProcessManager.", ae);
		}
		catch (DataSourceException dse)
		{
			throw new InternalServiceException("Failed to authenticate at the "
			    + "security manager due to unavailability " + "of the data.", dse);
		}

		SessionToken session = sf.getSessionToken(contextURIs);
		String prefix = SystemProperties.getDataDir();
		// load templates from file
		ProcessModelFactory processModelFactory = registry.getModelFactory(
		    "ProcessModelFactory", ProcessModelFactory.class);
		// The flag is set on the factory before the importer is built on it, so the imported
		// template is created as not changeable.
		processModelFactory.setCreateChangeable(false);
		ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(
		    processModelFactory);
		try
		{
			// storeNewTemplates takes parallel arrays, so index 0 of the status array belongs to
			// index 0 of the template array.
			TemplateStatus[] templateStatus = new TemplateStatus[1];
			Template[] template = new Template[1];
			logger.info("Loaded SellingEBP.template from file.");
			// Resolving the canonical file can itself throw an IOException, which is handled by
			// the IOException handler below.
			template[0] = xmlImport
			    .getTemplateFromFile(new File(prefix
			        .concat("/november2006/SellingEBP.template")).getCanonicalFile());
			templateStatus[0] = ProcessManagerStorageTools
			    .getDefaultTemplateStatus(template[0].getID(), registry);
			CheckReport checkReport = getTemplateManager().storeNewTemplates(
			    session, template, templateStatus);

			// Comparing ordinals means WARNING and every result type declared after it in
			// ResultType reject the template, so a report with only warnings fails init as well.
			if (checkReport.getCheckResult()
			    .ordinal() >= CheckReport.ResultType.WARNING.ordinal())
			{
				throw new RuntimeException(
				    "One or more of the templates contain errors:\n"
				        + checkReport.getSimpleReportSummary());
			}
		}
		catch (XMLFormatException e)
		{
			// Only logged: init returns normally and no template is stored.
			logger.log(Level.SEVERE,
			    "XMLFormatException while trying to load a template from a file.", e);
		}
		catch (VersionException e)
		{
			logger.log(Level.SEVERE,
			    "VersionException while trying to load a template from a file.", e);
		}
		catch (IOException e)
		{
			logger.log(Level.SEVERE,
			    "IOException while trying to load a template from a file.", e);
		}
	}
}
