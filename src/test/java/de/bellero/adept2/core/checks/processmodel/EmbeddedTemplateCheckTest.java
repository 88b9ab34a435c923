/*
 * Tests that the check runner also checks the templates of embedded sub processes and reports
 * their results on the node that embeds them. runner wraps three data flow and naming checks into
 * one composite. parent wraps any template in a start -> e -> end process, and embedded builds
 * templates that fail, with or without an extra warning and info entry. check runs the runner on a
 * parent template with fresh node relations.
 */
package de.bellero.adept2.core.checks.processmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.core.checks.processmodel.consistency.NamingConsistencyCheck;
import de.bellero.adept2.core.checks.processmodel.dataflow.DataFlowChecksTest;
import de.bellero.adept2.core.checks.processmodel.dataflow.NoParallelWriterExistsCheck;
import de.bellero.adept2.core.checks.processmodel.dataflow.WriterExistsCheck;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The check runner checks the templates of embedded sub processes with the same checks and reports their worst
 * results for the node that embeds them; a failing embedded template fails the template.
 */
class EmbeddedTemplateCheckTest
{
	static ProcessTemplateCheckRunner runner()
	{
		// The same composite runs on the parent and, through the runner, on every embedded
		// template.
		return new ProcessTemplateCheckRunner(false, new ProcessTemplateCheck[] {
				new CompositeProcessTemplateCheck(new WriterExistsCheck(), new NamingConsistencyCheck(), new NoParallelWriterExistsCheck()) });
	}

	/** AND block whose branches a and b write and read d in parallel; optionally with a warning and an info entry, too. */
	static ChangeableTemplate embedded(boolean infoAndWarning)
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		int[] ids = ChangeableTemplateTest.andBlock(t);
		int d = DataFlowChecksTest.dataElement(t, "d");
		// Both branch nodes write d with no order between them, which the parallel writer check
		// finds.
		DataFlowChecksTest.access(t, ids[1], d, AccessType.WRITE, false);
		DataFlowChecksTest.access(t, ids[2], d, AccessType.WRITE, false);
		if (infoAndWarning)
		{
			// an optional reader without writer, and a second element named d
			DataFlowChecksTest.access(t, ids[3], DataFlowChecksTest.dataElement(t, "d"), AccessType.READ, true);
		}
		return t;
	}

	/** start -> e -> end, e embedding the given template */
	static ChangeableTemplate parent(Template embedded)
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		t.startTransaction();
		t.removeEdge(0, 1, EdgeType.ET_CONTROL);
		// e gets an embedded process wrapping the given template; the ID that addNode returns is
		// used for the edges.
		int e = t.addNode(ChangeableTemplateTest.PMF.createNode(Integer.MIN_VALUE, "e", "", "",
				ChangeableTemplateTest.PMF.createEmbeddedProcess(embedded, UUID.randomUUID(), UUID.randomUUID(), null, null,
						new ExecutionControlProperties(false, false, false), null, null),
				false, null, null, null, null, null, null, null, null)).getID();
		t.addEdge(0, e, ChangeableTemplateTest.PMF.createEdge(EdgeType.ET_CONTROL, 0, null));
		t.addEdge(e, 1, ChangeableTemplateTest.PMF.createEdge(EdgeType.ET_CONTROL, 0, null));
		t.endTransaction();
		return t;
	}

	static boolean check(ChangeableTemplate t, CheckReport r)
	{
		return runner().performCheck(t, new NodeRelations(t), r);
	}

	@Test
	void failingEmbeddedTemplateFailsTheTemplate()
	{
		// An embedded null template passes, so its parent passes too.
		assertTrue(check(parent(ChangeableTemplateTest.nullTemplate()), new CheckReport(URI.create("adept2://localhost/"))));

		CheckReport r = new CheckReport(URI.create("adept2://localhost/"));
		assertFalse(check(parent(embedded(false)), r));
		// The embedded failure shows up as one entry under the runner's recursive check ID, and
		// the overall result is FAILURE.
		assertEquals(1, r.getEntriesForCheckID(ProcessTemplateCheckRunner.RECURSIVE_CHECK_ID).size(), r.getReportSummary());
		assertEquals(ResultType.FAILURE, r.getCheckResult());
	}

	/** All kinds of results found in one embedded check end the reporting early; the failure still counts. */
	@Test
	void embeddedTemplateWithEveryKindOfResultStillFails()
	{
		CheckReport r = new CheckReport(URI.create("adept2://localhost/"));
		boolean ok = check(parent(embedded(true)), r);
		// A failure, a warning and an info entry inside give three recursive entries, and the
		// parent still fails.
		assertEquals(3, r.getEntriesForCheckID(ProcessTemplateCheckRunner.RECURSIVE_CHECK_ID).size(), r.getReportSummary());
		assertFalse(ok);
	}
}
