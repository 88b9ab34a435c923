package de.bellero.adept2.applications.checks;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.registry.BelleRoPlatform;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.xml.VersionException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;

import org.apache.commons.configuration2.Configuration;

/**
 * This command line client performs the basic checks on BelleRo template files. For each file
 * it reports whether it satisfies the basic process model rules of BelleRo and prints a summary
 * of the check report otherwise.
 *
 */
public class CheckTemplate {

	/**
	 * @param args the paths of the template files to check
	 */
	public static void main(String[] args) throws AbortServiceException {
		// Only the first argument is checked for help. Help exits with 0 before any platform is
		// started.
		if (args.length == 0 || args[0].equals("-?") || args[0].equals("/?") || args[0].equals("--help")
						|| args[0].equals("-h")) {
			System.out.println(String.format("BelleRo Template check tool. \n"
					+ "  Syntax: \n"
					+ "  check-template [path]+"));
			System.exit(0);
		}

		check(new BelleRoPlatform(), args);
	}

	/**
	 * Checks the files on the platform: one platform and one client service are shared by all files.
	 * 
	 * @param platform the started platform
	 * @param args the paths of the template files to check
	 * @throws AbortServiceException If the password of the service user cannot be parsed.
	 */
	static void check(BelleRoPlatform platform, String[] args) throws AbortServiceException {
		Configuration configuration = platform.getRootConfiguration();

		ModellingClientService service = (ModellingClientService) platform.getClientService();

		// A one-element array, which is the form handed to setAuthenticatedAgents below.
		ClientSessionFactory[] sessionFactory = new ClientSessionFactory[1];
		// Authenticates once for all files. Any failure throws and ends the whole run.
		try {
			sessionFactory[0] = service.getAuthentication().authenticate( configuration.getString( "ServiceAuthUserName" ), configuration.getLong( "ServiceAuthOrgPosID" ), ConfigurationTools.parsePassword( configuration, "ServiceAuthPassword" ) );
		}catch (AuthenticationException ae) {
			throw new InternalServiceException("Failed to authenticate at the security manager due to wrong" +
					"authentication data. Check the configuration of this DataManager.", ae);
		} catch (DataSourceException dse) {
			throw new InternalServiceException("Failed to authenticate at the security manager due to unavailability of the data.", dse);
		} catch (GeneralSecurityException gse) {
			throw new ConfigurationException("The password could not be parsed! Maybe it is not set.", gse);
		}
		service.setAuthenticatedAgents( sessionFactory );

		for (String path : args) {
			File file = new File(path);
			// Missing paths are skipped rather than treated as errors.
			if (!file.exists()) {
				System.out.println(String.format("'%s' does not exist, skipping.", path));
				continue;
			}

			System.out.println(String.format("Loading '%s'...", path));

			ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(service.getProcessModelFactory());

			Template template;
			// Every load failure is printed to stderr and the next file is tried.
			// FileNotFoundException must be caught before IOException, its supertype, or the code
			// does not compile.
			try {
				template = xmlImport.getTemplateFromFile(file);
			} catch (VersionException e) {
				System.err.println(String.format("Exception: '%s', loading file '%s'.", e, path));
				continue;
			} catch (XMLFormatException e) {
				System.err.println(String.format("Exception: '%s', loading file '%s'.", e, path));
				continue;
			} catch (FileNotFoundException e) {
				System.err.println(String.format("Exception: '%s', loading file '%s'.", e, path));
				continue;
			} catch (IOException e) {
				System.err.println(String.format("Exception: '%s', loading file '%s'.", e, path));
				continue;
			}

			System.out.println(String.format("Checking '%s'...", path));
			// Only the basic modelling checks are run, not the full check set.
			ProcessTemplateCheck checks = service.getProcessChecks().getBasicModellingChecks();
			NodeRelations relations = new NodeRelations(template);
			// Entries in the report are identified relative to the template's identifier with the
			// suffix "CheckTemplate".
			URI checkReportBase = ProcessElementIdentifierTools.getTemplateIdentifier(template, "CheckTemplate");
			CheckReport checkReport = new CheckReport(checkReportBase);
			// performCheck fills checkReport. Its summary is printed only when the result is
			// false.
			boolean allOK = checks.performCheck(template, relations, checkReport);

			if (allOK) {
				System.out.println(String.format("'%s' is ok.", path));
			} else {
				System.out.println(String.format("'%s' is NOT ok, report summary:", path));
				checkReport.printReportSummary();
			}
		}
	}
}
