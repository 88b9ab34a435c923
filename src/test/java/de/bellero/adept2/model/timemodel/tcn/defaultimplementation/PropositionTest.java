/*
 * Checks that Proposition.merge raises IllegalArgumentException when the two propositions bind one
 * observation to different outcomes: b=0 merged with a=0 and b=1 gives b two values.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.model.timemodel.tcn.IterationChain;
import de.bellero.adept2.model.timemodel.tcn.NodeInstance;

import org.junit.jupiter.api.Test;

class PropositionTest
{
	@Test
	void mergeRejectsAnObservationBoundToTwoValues()
	{
		NodeInstance ni = new NodeInstance(0, new IterationChain(0), 0);
		// Both observations have the outcomes 0 and 1, and getEdgeCodeMapping gives, for each
		// outcome, the value that the Proposition constructor takes as a letter.
		DefaultObservationTimePoint a = new DefaultObservationTimePoint(ni, "a", Proposition.EMPTY_PROPOSITION, new long[] { 0, 1 });
		DefaultObservationTimePoint b = new DefaultObservationTimePoint(ni, "b", Proposition.EMPTY_PROPOSITION, new long[] { 0, 1 });
		Proposition b0 = new Proposition(b.getEdgeCodeMapping().get(0L));
		// a sorts before b, so a is inserted in front of b=0, which must still be compared with b=1
		Proposition a0b1 = new Proposition(a.getEdgeCodeMapping().get(0L), b.getEdgeCodeMapping().get(1L));

		// The conflict is b=0 against b=1, and it sits behind a=0 in the merged order.
		assertThrows(IllegalArgumentException.class, () -> b0.merge(a0b1));
	}
}
