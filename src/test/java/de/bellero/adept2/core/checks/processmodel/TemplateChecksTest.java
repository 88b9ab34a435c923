/*
 * Builds small templates, runs them through one runner that holds the consistency checks and the
 * structure checks, and asserts on the overall result and on the report entries each check leaves.
 * runner() makes the runner and sequence() builds the linear template. check() ties them together:
 * it creates a report, compares the runner's boolean with the expected outcome and returns the
 * report so tests can count entries by check ID. SyncAndLoopChecksTest also calls check(), so its
 * signature and behaviour are shared with that class.
 */
package de.bellero.adept2.core.checks.processmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.bellero.adept2.core.checks.processmodel.consistency.BranchIDCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.CorrespondingBlockNodeCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.DataTypeConsistencyCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.DecisionParameterCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.DfrdXorCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.EdgeAssignmentCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.EdgeStructureCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.NamingConsistencyCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.NodeInternalConnectorCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.NodeTypeCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.SplitNodeCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.StartEndNodeCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.TemplateInputOutputCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.TemplateInternalConnectorCheck;
import de.bellero.adept2.core.checks.processmodel.consistency.TopologicalSortingCheck;
import de.bellero.adept2.core.checks.processmodel.structure.CF1Check;
import de.bellero.adept2.core.checks.processmodel.structure.KF1Check;
import de.bellero.adept2.core.checks.processmodel.structure.KF2Check;
import de.bellero.adept2.core.checks.processmodel.structure.KF3Check;
import de.bellero.adept2.core.checks.processmodel.structure.KF4Check;
import de.bellero.adept2.core.checks.processmodel.structure.KF4SyncCheck;
import de.bellero.adept2.core.checks.processmodel.structure.KF5Check;
import de.bellero.adept2.core.checks.processmodel.structure.KF7Check;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;

import org.junit.jupiter.api.Test;

/**
 * The modelling checks of a template (consistency and structure) on a good template and on broken ones.
 */
public class TemplateChecksTest
{
	/**
	 * A new runner is built on every call, so no check instance is reused between templates. The
	 * consistency group runs first, then the structure group (the KF checks and CF1Check). The
	 * leading false is the setting the test comment below calls stopOnError.
	 */
	static ProcessTemplateCheckRunner runner()
	{
		return new ProcessTemplateCheckRunner(false, new ProcessTemplateCheck[] {
				new CompositeProcessTemplateCheck(new StartEndNodeCheck(), new NodeTypeCheck(), new EdgeStructureCheck(),
						new EdgeAssignmentCheck(), new SplitNodeCheck(), new CorrespondingBlockNodeCheck(), new BranchIDCheck(),
						new TopologicalSortingCheck(), new DfrdXorCheck(), new DecisionParameterCheck(), new NodeInternalConnectorCheck(),
						new TemplateInternalConnectorCheck(), new TemplateInputOutputCheck(), new DataTypeConsistencyCheck(),
						new NamingConsistencyCheck()),
				new CompositeProcessTemplateCheck(new KF1Check(), new KF2Check(), new KF3Check(), new KF4Check(), new KF4SyncCheck(),
						new KF5Check(), new KF7Check(), new CF1Check()) });
	}

	/** start -> x -> end, where x's edge to the end is left out if asked. */
	static ChangeableTemplate sequence(boolean withEdgeToEnd)
	{
		// Node IDs 0 and 1 are used as start and end throughout these tests. The empty template
		// holds the direct control edge 0 -> 1 that is removed below.
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		// Edits are bracketed by startTransaction and endTransaction; every template builder in
		// these tests keeps that pairing.
		t.startTransaction();
		int x = t.addNode(ChangeableTemplateTest.node("x")).getID();
		// The direct start-to-end edge is removed first, otherwise x would run beside it instead
		// of lying between start and end.
		t.removeEdge(0, 1, EdgeType.ET_CONTROL);
		t.addEdge(0, x, ChangeableTemplateTest.PMF.createEdge(EdgeType.ET_CONTROL, 0, null));
		// Without this edge x has no successor and the end node has no predecessor, which is the
		// broken case nodeWithoutSuccessorFails counts.
		if (withEdgeToEnd)
		{
			t.addEdge(x, 1, ChangeableTemplateTest.PMF.createEdge(EdgeType.ET_CONTROL, 0, null));
		}
		t.endTransaction();
		return t;
	}

	public static CheckReport check(ChangeableTemplate t, boolean expectedOK)
	{
		CheckReport report = new CheckReport(URI.create("adept2://localhost/"));
		// The report entries serve as the assertion message, so a wrong expectation prints what
		// each check found.
		assertEquals(expectedOK, runner().performCheck(t, new NodeRelations(t), report), String.valueOf(report.getReportEntries()));
		return report;
	}

	@Test
	void goodTemplatesPassAllModellingChecks()
	{
		assertFalse(check(sequence(true), true).isFailure());
		ChangeableTemplate block = ChangeableTemplateTest.nullTemplate();
		// andBlock fills the empty template in place; the node IDs it returns are not needed here.
		ChangeableTemplateTest.andBlock(block);
		assertFalse(check(block, true).isFailure());
	}

	/** Every check runs (stopOnError false), so a broken template is reported by each check that finds a fault. */
	@Test
	void nodeWithoutSuccessorFails()
	{
		// sequence(false) leaves x without an outgoing control edge.
		CheckReport report = check(sequence(false), false);
		assertEquals(ResultType.FAILURE, report.getCheckResult());
		// x has no successor, the end node no predecessor
		assertEquals(2, report.getEntriesForCheckID("Node type consistency check.").size());
		// Only a non-empty list is required of the structure check, since its exact count is not
		// fixed here.
		assertFalse(report.getEntriesForCheckID("Structural check 2").isEmpty());
	}

	@Test
	void splitWithoutJoinFails()
	{
		ChangeableTemplate t = sequence(true);
		// ID 2 is taken as x, the first node added after start 0 and end 1. Turning it into an AND
		// split with no matching join is the fault under test.
		t.setNodeType(2, NodeType.NT_AND_SPLIT);
		CheckReport report = check(t, false);
		// an AND split needs its join: the block node and the branches are missing
		assertFalse(report.getEntriesForCheckID("Corresponding block node consistency check.").isEmpty());
		assertFalse(report.getEntriesForCheckID("Branch ID consistency check.").isEmpty());
	}
}
