/*
 * A simple temporal network over labeled time points and STNEdges, with node and edge storage
 * inherited from AbstractTCN. Every instance reports the inherited TIMEBASE_NODE as its time base.
 * The node check always passes. The check on a pair of edges throws IllegalStateException when the
 * two values sum to below zero and otherwise returns true. clone builds a new SimpleSTN from this
 * network's time points and edges.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.timemodel.tcn.ChangeableSTN;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.STN;
import de.bellero.adept2.model.timemodel.tcn.SimpleConstraintValue;

import java.util.Collection;

/**
 * <p>
 * This class encodes the default implementation of a simple temporal network (STN)
 * </p>
 *
 */
public class SimpleSTN extends AbstractTCN<LabeledTimePoint, SimpleConstraintValue, STNEdge> implements STN<LabeledTimePoint, STNEdge>, ChangeableSTN<LabeledTimePoint, STNEdge> {

	/**
	 * Constructor.
	 *
	 * @param nodes
	 *            the TCN's node list.
	 * @param edges
	 *            the TCN's edge list.
	 */
	public SimpleSTN(Collection<LabeledTimePoint> nodes, Collection<STNEdge> edges) {
		super(nodes, edges);
	}

	@Override
	public LabeledTimePoint getTimeBaseEvent() {
		return TIMEBASE_NODE;
	}

	@Override
	protected boolean doCheckConsistency(STNEdge edge1, STNEdge edge2) {

		SimpleConstraintValue value1 = edge1.getValue();
		SimpleConstraintValue value2 = edge2.getValue();

		// value1 < -value2 means value1 + value2 < 0: values 3 and -5 give 3 < 5 and throw, while
		// 5 and -3 pass.
		if (value1.getValue().compareTo(value2.getValue().neg()) < 0)
			throw new IllegalStateException();

		return true;
	}

	/**
	 * Nothing needs preparing here, so init does nothing.
	 */
	@Override
	public void init() {

	}

	@Override
	protected boolean doCheckConsistency(LabeledTimePoint node) {

		return true;
	}

	@Override
	public STN<LabeledTimePoint, STNEdge> clone() {
		// The clone is built from the collections returned by getTimePoints and getEdges.
		return new SimpleSTN(this.getTimePoints(), this.getEdges());
	}

}
