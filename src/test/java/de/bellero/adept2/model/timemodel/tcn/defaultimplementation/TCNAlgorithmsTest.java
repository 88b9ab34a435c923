/*
 * Checks that TCNAlgorithms.getTimeDistance, called with the flag false, returns the smallest
 * labeled value of an edge wherever that value sits. Two edges from o to s carry 3 and 7 under o's
 * two outcomes, swapped between the edges, and both must give 3 seconds.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.tcn.IterationChain;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.NodeInstance;

import org.junit.jupiter.api.Test;

class TCNAlgorithmsTest
{
	@Test
	void minimumTimeDistanceIsTheSmallestValueWhateverTheOrder()
	{
		NodeInstance ni = new NodeInstance(0, new IterationChain(0), 0);
		DefaultObservationTimePoint o = new DefaultObservationTimePoint(ni, "o", Proposition.EMPTY_PROPOSITION, new long[] { 0, 1 });
		LabeledTimePoint s = new DefaultLabeledNode(ni, "s", Proposition.EMPTY_PROPOSITION);
		// yes and no are one-letter labels for outcome 0 and outcome 1 of o.
		Proposition yes = new Proposition(o.getEdgeCodeMapping().get(0L));
		Proposition no = new Proposition(o.getEdgeCodeMapping().get(1L));
		// the same labels in both edges, so in one of them the smaller value is not the last one
		LabeledEdge e1 = new DefaultLabeledEdge(o, s, new DefaultLabeledValueSet(value(yes, 3), value(no, 7)));
		LabeledEdge e2 = new DefaultLabeledEdge(o, s, new DefaultLabeledValueSet(value(yes, 7), value(no, 3)));

		// In e1 the 3 comes first and in e2 it comes last, so a result that depended on position
		// would fail one of the two assertions.
		assertEquals(3, TCNAlgorithms.getTimeDistance(e1, false).toSeconds());
		assertEquals(3, TCNAlgorithms.getTimeDistance(e2, false).toSeconds());
	}

	/**
	 * Builds a labeled value of whole seconds, with the other four DefaultTimeDistance arguments
	 * set to 0.
	 */
	static DefaultLabeledValue value(Proposition label, long seconds)
	{
		return new DefaultLabeledValue(label, new DefaultTimeDistance(seconds, 0, 0, 0, 0));
	}
}
