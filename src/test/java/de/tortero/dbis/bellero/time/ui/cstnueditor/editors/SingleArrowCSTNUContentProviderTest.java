/*
 * Builds one small CSTNU of five time points in instance fields and hands it to
 * SingleArrowCSTNUContentProvider or its ContingentContentProvider variant through inputChanged.
 * It then queries getRelationships for ordered pairs of points, checking which ConstraintPair
 * comes back, which edges it holds and where its arrow starts and ends. ImplicitEdgeFilter is then
 * checked on single edges, on pairs and on a time point. JUnit makes a new test instance for each
 * test method, so each test gets fresh points and edges.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.NodeInstance;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge.FlowDirection;
import de.bellero.adept2.model.timemodel.tcn.cstnuImpl.DefaultCSTNU;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue.ConstraintCase;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledNode;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.Proposition;
import de.tortero.dbis.bellero.time.ui.cstnueditor.editors.SingleArrowCSTNUContentProvider.ConstraintPair;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The CSTNU editor draws the two edges between two time points as one arrow: the flow direction decides where it
 * points, else the edge with the larger minimum is its forward member; the contingent view turns a contingent
 * duration into a contingent link and another contingent edge into a wait link; implicit edges can be filtered out.
 */
class SingleArrowCSTNUContentProviderTest
{
	/**
	 * Points differ only by id, which serves as both numbers of the node instance; all carry the
	 * name start and the empty proposition.
	 */
	static LabeledTimePoint point(int id)
	{
		return new DefaultLabeledNode(new NodeInstance(id, null, id), "start", Proposition.EMPTY_PROPOSITION);
	}

	/**
	 * An edge whose value set holds one value of the given seconds under the empty proposition;
	 * implicit and the flow direction are passed through.
	 */
	static LabeledEdge edge(LabeledTimePoint from, LabeledTimePoint to, long seconds, boolean implicit, FlowDirection flow)
	{
		return new DefaultLabeledEdge(from, to, new DefaultLabeledValueSet(value(seconds)), false, implicit, flow);
	}

	static LabeledValue value(long seconds)
	{
		return new DefaultLabeledValue(Proposition.EMPTY_PROPOSITION, new DefaultTimeDistance(seconds, 0, 0, 0, 0));
	}

	/**
	 * A non-implicit edge flowing backward whose single upper-case contingent value of -5 names
	 * the given trigger.
	 */
	static LabeledEdge contingent(LabeledTimePoint from, LabeledTimePoint to, LabeledTimePoint trigger)
	{
		LabeledValue v = new DefaultContingentLabeledValue(Proposition.EMPTY_PROPOSITION, ConstraintCase.UPPERCASE,
				new DefaultTimeDistance(-5, 0, 0, 0, 0), trigger, new DefaultTimeDistance(-5, 0, 0, 0, 0));
		return new DefaultLabeledEdge(from, to, new DefaultLabeledValueSet(v), false, false, FlowDirection.BACKWARD);
	}

	final LabeledTimePoint a = point(2), b = point(3), c = point(4), d = point(5), e = point(6);
	/**
	 * Opposite edges without a flow direction: ab has the larger minimum (10 against -5), and ba
	 * is implicit.
	 */
	final LabeledEdge ab = edge(a, b, 10, false, FlowDirection.UNKOWN), ba = edge(b, a, -5, true, FlowDirection.UNKOWN);
	/**
	 * A lone edge from a to c flowing backward, with no edge from c to a.
	 */
	final LabeledEdge ac = edge(a, c, 3, false, FlowDirection.BACKWARD);
	/**
	 * cd is triggered by its own source c; eb is triggered by c, which is neither of its ends.
	 */
	final LabeledEdge cd = contingent(c, d, c), eb = contingent(e, b, c);
	final DefaultCSTNU cstnu = new DefaultCSTNU(Arrays.asList(a, b, c, d, e), Arrays.asList(ab, ba, ac, cd, eb),
			Collections.emptyList());

	@Test
	void oneArrowPerPairOfTimePoints()
	{
		SingleArrowCSTNUContentProvider p = new SingleArrowCSTNUContentProvider();
		// The provider is given the network first, because the queries below read it.
		p.inputChanged(null, null, cstnu);
		// containsAll lets the elements hold more than the five points.
		assertTrue(Arrays.asList(p.getElements(cstnu)).containsAll(Arrays.asList(a, b, c, d, e)));

		// no flow direction: 10 > -5, so the arrow runs a -> b and carries both edges; asked the other way round,
		// nothing more is drawn
		Object[] rel = p.getRelationships(a, b);
		assertEquals(1, rel.length);
		ConstraintPair pair = (ConstraintPair) rel[0];
		assertSame(ab, pair.getForward());
		assertSame(ba, pair.getBackward());
		assertSame(a, p.getSource(pair));
		assertSame(b, p.getDestination(pair));
		assertEquals(0, p.getRelationships(b, a).length);

		// a -> c flows backward: drawn when asked from c, as a pair with only the backward edge, from c to a
		assertEquals(0, p.getRelationships(a, c).length);
		ConstraintPair back = (ConstraintPair) p.getRelationships(c, a)[0];
		// No edge runs from c to a, so the forward member is empty.
		assertNull(back.getForward());
		assertSame(ac, back.getBackward());
		assertSame(c, p.getSource(back));
		assertSame(a, p.getDestination(back));
		// The pair's source node is c, the arrow's start, although the edge itself runs from a to
		// c.
		assertSame(c, back.getSourceNode());

		// unconnected time points have no relationship
		assertNull(p.getRelationships(b, c));
	}

	@Test
	void contingentLinksAndImplicitEdges()
	{
		// Same network, but the pairs come back as link types that tell contingent, wait and
		// requirement constraints apart.
		ContingentContentProvider p = new ContingentContentProvider();
		p.inputChanged(null, null, cstnu);

		// c -> d holds a contingent duration triggered by its source: a contingent link
		Object[] rel = p.getRelationships(c, d);
		assertInstanceOf(ContingentContentProvider.ContingentLink.class, rel[0]);
		assertTrue(((ConstraintPair) rel[0]).isContingentDuration());
		// e -> b is contingent with a trigger elsewhere: a wait link
		rel = p.getRelationships(e, b);
		assertInstanceOf(ContingentContentProvider.WaitLink.class, rel[0]);
		assertFalse(((ConstraintPair) rel[0]).isContingentDuration());
		// an ordinary constraint is a requirement link, one without contingency drawn backward gives nothing
		assertInstanceOf(ContingentContentProvider.RequirmentLink.class, p.getRelationships(a, b)[0]);
		assertEquals(0, p.getRelationships(a, c).length);

		ImplicitEdgeFilter f = new ImplicitEdgeFilter();
		// select gives false for what is hidden: ba is implicit, ab is not.
		assertFalse(f.select(null, null, ba));
		assertTrue(f.select(null, null, ab));
		// a pair is hidden only if each of its edges is missing or implicit
		assertTrue(f.select(null, null, new ConstraintPair(ab, ba)));
		// The forward member is missing and the backward one is implicit, so the pair is hidden.
		assertFalse(f.select(null, null, new ConstraintPair(null, ba)));
		// A time point is not an edge and passes the filter.
		assertTrue(f.select(null, null, a));
	}
}
