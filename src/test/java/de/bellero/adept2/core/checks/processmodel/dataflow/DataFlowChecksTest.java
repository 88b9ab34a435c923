/*
 * Tests the two data flow checks on the AND block built by andBlock, attaching one STRING data
 * element with read and write edges to its nodes. dataElement and access add the element and the
 * data edges, and check() runs a given check with fresh NodeRelations. The returned IDs are used
 * as index 0 the split, 1 and 2 the branch nodes a and b, and 3 the join.
 */
package de.bellero.adept2.core.checks.processmodel.dataflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.defaultimplementation.ChangeableTemplateTest;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;

import org.junit.jupiter.api.Test;

/**
 * The data flow checks of a template: a reader needs a writer before it (missing input data), and no node may
 * access a data element while another writes it in parallel (lost update).
 */
public class DataFlowChecksTest
{
	/** Adds a data element of type STRING and returns its ID. */
	public static int dataElement(ChangeableTemplate t, String name)
	{
		// Integer.MIN_VALUE is passed as the ID, and the assigned ID is read back from the added
		// element.
		return t.addDataElement(ChangeableTemplateTest.PMF.createDataElement(Integer.MIN_VALUE, name, AdeptDataType.STRING, "", null, null,
				null, false, false, null, null, null)).getID();
	}

	public static void access(ChangeableTemplate t, int node, int dataElement, AccessType type, boolean optional)
	{
		// optional marks the data edge. In these tests an optional write supplies no value, and an
		// optional read without a writer yields only an INFO entry.
		t.addDataEdge(node, dataElement, ChangeableTemplateTest.PMF.createDataEdge(type, optional, null));
	}

	static CheckReport report()
	{
		return new CheckReport(URI.create("adept2://localhost/"));
	}

	static boolean check(ProcessTemplateCheck check, ChangeableTemplate t, CheckReport report)
	{
		// NodeRelations is rebuilt on every call, so edges added to the same template between
		// calls are taken into account.
		return check.performCheck(t, new NodeRelations(t), report);
	}

	/** AND block: split -> (a | b) -> join; a writes d. */
	static ChangeableTemplate andBlockWithWriter(int[] ids, AccessType bAccess)
	{
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		// andBlock's IDs are copied into the caller's array, so the test can still reach the nodes
		// although this method returns only the template.
		System.arraycopy(ChangeableTemplateTest.andBlock(t), 0, ids, 0, 4);
		int d = dataElement(t, "d");
		access(t, ids[1], d, AccessType.WRITE, false);
		// b lies in the parallel branch, so any access b makes there meets a's write.
		access(t, ids[2], d, bAccess, false);
		return t;
	}

	@Test
	void readerNeedsAWriterBeforeIt()
	{
		int[] ids = new int[4];
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		System.arraycopy(ChangeableTemplateTest.andBlock(t), 0, ids, 0, 4);
		int d = dataElement(t, "d");
		access(t, ids[1], d, AccessType.WRITE, false);
		// The join reads d after branch a has written it, so a writer precedes the reader.
		access(t, ids[3], d, AccessType.READ, false);
		CheckReport r = report();
		assertTrue(check(new WriterExistsCheck(), t, r), r.getReportSummary());

		// the reader in the other branch: a parallel writer supplies nothing
		access(t, ids[2], d, AccessType.READ, false);
		r = report();
		// One entry is expected, for the read in b, while the join's read stays covered by a.
		assertFalse(check(new WriterExistsCheck(), t, r));
		assertEquals(1, r.getEntriesForCheckID("WriterExistsCheck").size(), r.getReportSummary());
		assertEquals(ResultType.FAILURE, r.getCheckResult());
	}

	@Test
	void optionalReaderOrWriterIsNoFailureOrNoSupply()
	{
		int[] ids = new int[4];
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		System.arraycopy(ChangeableTemplateTest.andBlock(t), 0, ids, 0, 4);
		int d = dataElement(t, "d");
		// The writer is on the split and the reader on the join, but the write is optional.
		access(t, ids[0], d, AccessType.WRITE, true);
		access(t, ids[3], d, AccessType.READ, false);
		// an optional write supplies nothing
		assertFalse(check(new WriterExistsCheck(), t, report()));

		ChangeableTemplate t2 = ChangeableTemplateTest.nullTemplate();
		System.arraycopy(ChangeableTemplateTest.andBlock(t2), 0, ids, 0, 4);
		d = dataElement(t2, "d");
		access(t2, ids[3], d, AccessType.READ, true);
		// an optional reader without a writer is told of only
		CheckReport r = report();
		// There is no writer at all, yet the check returns true because the read is optional.
		assertTrue(check(new WriterExistsCheck(), t2, r));
		assertEquals(ResultType.INFO, r.getEntriesForCheckID("WriterExistsCheck").get(0).getReportEntryType());
	}

	@Test
	void parallelWriterIsALostUpdate()
	{
		int[] ids = new int[4];
		CheckReport r = report();
		// a writes and b reads in parallel, which gives one lost-update entry under the check's
		// own constant ID.
		assertFalse(check(new NoParallelWriterExistsCheck(), andBlockWithWriter(ids, AccessType.READ), r));
		assertEquals(1, r.getEntriesForCheckID(NoParallelWriterExistsCheck.REPORT_ENTRY_TYPE).size(), r.getReportSummary());

		// writer and reader in sequence are fine
		ChangeableTemplate t = ChangeableTemplateTest.nullTemplate();
		System.arraycopy(ChangeableTemplateTest.andBlock(t), 0, ids, 0, 4);
		int d = dataElement(t, "d");
		access(t, ids[1], d, AccessType.WRITE, false);
		// a and the join both write, and the join also reads. Because the join follows a, no two
		// accesses run in parallel; b has no access at all.
		access(t, ids[3], d, AccessType.WRITE, false);
		access(t, ids[3], d, AccessType.READ, false);
		assertTrue(check(new NoParallelWriterExistsCheck(), t, report()));
	}
}
