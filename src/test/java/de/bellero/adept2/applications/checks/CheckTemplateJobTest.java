/*
 * Builds two templates in memory: a good one, and one whose end node reads a data element that no
 * node writes. Both are exported to XML files in a temporary directory, and both paths are handed
 * to CheckTemplate.check on a test platform. Standard output is captured while the check runs and
 * restored afterwards. The report is then searched for the good file's ok line and for the bad
 * file's summary, which must name the failed check, the end node and the data element.
 */
package de.bellero.adept2.applications.checks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.checks.processmodel.dataflow.DataFlowChecksTest;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLExport;
import de.bellero.adept2.testsupport.TestPlatform;
import de.bellero.adept2.testsupport.TestTemplates;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * <code>CheckTemplate</code> behind the licence check, with the files of its command line: each template file,
 * written with the project's XML export, is read back and checked with the basic modelling checks of the process check
 * service in one run; a good template is ok, the report of a bad one names its fault.
 */
class CheckTemplateJobTest
{
	@TempDir
	Path dir;

	@Test
	void goodAndBadTemplateFilesAreCheckedInOneRun() throws Exception
	{
		ProcessModelFactory pmf = ChangeableTemplateTest.PMF;
		QualifiedAgent owner = QualifiedAgent.create(7, "owner", 8, "position");
		ChangeableTemplate good = TestTemplates.sequence(pmf, owner, "Order", "Agent()", "Agent()");
		ChangeableTemplate bad = TestTemplates.sequence(pmf, owner, "Broken", "Agent()");
		// the end node reads a data element that nothing writes
		bad.startTransaction();
		// From here on the id of the data element is the one the added element reports, not the
		// Integer.MIN_VALUE handed to the factory.
		int amount = bad.addDataElement(pmf.createDataElement(Integer.MIN_VALUE, "amount", AdeptDataType.STRING, "", null, null, UUID.randomUUID(),
				false, false, null, null, null)).getID();
		DataFlowChecksTest.access(bad, bad.getEndNode().getID(), amount, AccessType.READ, false);
		bad.endTransaction();
		String goodFile = dir.resolve("good.xml").toString();
		String badFile = dir.resolve("bad.xml").toString();
		// The files are written at the same paths as the strings passed to the check, so the
		// report quotes exactly these strings.
		new ProcessModelXMLExport().writeTemplateToFile(good, dir.resolve("good.xml").toFile(), true);
		new ProcessModelXMLExport().writeTemplateToFile(bad, dir.resolve("bad.xml").toFile(), true);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		try (TestPlatform platform = TestPlatform.start(dir.resolve("platform")))
		{
			// Output is redirected only after the platform has started, so its start messages are
			// not part of the searched text.
			System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
			CheckTemplate.check(platform, new String[] { goodFile, badFile });
		}
		finally
		{
			System.setOut(stdout);
		}

		String text = out.toString(StandardCharsets.UTF_8);
		assertTrue(text.contains("'" + goodFile + "' is ok."), text);
		// the summary after "... is NOT ok, report summary:" names the check, the end node and the data element
		String notOk = "'" + badFile + "' is NOT ok, report summary:";
		assertTrue(text.contains(notOk), text);
		// Searching from the not-ok line onward keeps anything printed for the good file out of
		// the summary checks.
		String summary = text.substring(text.indexOf(notOk));
		// In the summary, element identifiers are this base followed by a slash and the node or
		// data element id.
		String base = ProcessElementIdentifierTools.getTemplateIdentifier(bad, "CheckTemplate").getRawSchemeSpecificPart();
		assertTrue(summary.contains("WriterExistsCheck") && summary.contains(base + "/" + bad.getEndNode().getID())
				&& summary.contains("dataelement-template:" + base + "/" + amount), summary);
	}
}
