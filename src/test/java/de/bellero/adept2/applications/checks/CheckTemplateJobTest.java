package de.bellero.adept2.applications.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.core.checks.processmodel.dataflow.DataFlowChecksTest;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLExport;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;
import de.bellero.adept2.util.CheckReport;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What <code>CheckTemplate</code> does with a template file behind the licence check: the file, written with the
 * project's XML export, is read back and checked with the basic modelling checks of the process check service; a good
 * template passes, the report of a bad one names its fault.
 */
class CheckTemplateJobTest
{
	@TempDir
	Path dir;

	@Test
	void goodTemplateFilePassesAndBadOneIsReportedWithItsFault() throws Exception
	{
		try (TestPlatform platform = TestPlatform.start(dir))
		{
			AdministrationService service = TestTemplates.logIn(platform);
			ChangeableTemplate good = TestTemplates.sequence(service.getProcessModelFactory(), service.getActiveAgent().getQualifiedAgent(),
					"Order", "Agent()", "Agent()");
			ChangeableTemplate bad = TestTemplates.sequence(service.getProcessModelFactory(), service.getActiveAgent().getQualifiedAgent(),
					"Broken", "Agent()");
			// the end node reads a data element that nothing writes
			bad.startTransaction();
			int amount = bad.addDataElement(service.getProcessModelFactory().createDataElement(Integer.MIN_VALUE, "amount", AdeptDataType.STRING,
					"", null, null, UUID.randomUUID(), false, false, null, null, null)).getID();
			DataFlowChecksTest.access(bad, bad.getEndNode().getID(), amount, AccessType.READ, false);
			bad.endTransaction();

			assertEquals(List.of(), check(service, good).getReportEntries());

			// "'...' is NOT ok, report summary:": the summary names the check, the end node and the data element
			CheckReport report = check(service, bad);
			String summary = report.getSimpleReportSummary();
			assertTrue(report.isFailure(), summary);
			String base = ProcessElementIdentifierTools.getTemplateIdentifier(bad, "CheckTemplate").getRawSchemeSpecificPart();
			assertTrue(summary.contains("WriterExistsCheck") && summary.contains(base + "/" + bad.getEndNode().getID())
					&& summary.contains("dataelement-template:" + base + "/" + amount), summary);
		}
	}

	/** Writes the template to a file and checks it as CheckTemplate does. */
	CheckReport check(AdministrationService service, Template template) throws Exception
	{
		File file = dir.resolve(template.getName() + ".xml").toFile();
		new ProcessModelXMLExport().writeTemplateToFile(template, file, true);
		Template read = new ProcessModelXMLImport(service.getProcessModelFactory()).getTemplateFromFile(file);
		CheckReport report = new CheckReport(ProcessElementIdentifierTools.getTemplateIdentifier(read, "CheckTemplate"));
		boolean ok = ((ModellingClientService) service).getProcessChecks().getBasicModellingChecks().performCheck(read, new NodeRelations(read),
				report);
		assertEquals(ok, !report.isFailure(), report.getSimpleReportSummary());
		return report;
	}
}
