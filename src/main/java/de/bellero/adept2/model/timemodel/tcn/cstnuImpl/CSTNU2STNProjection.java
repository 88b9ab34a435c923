/*
 * Presents a CSTNU as a plain STN without holding any edges of its own: each query is computed on
 * demand from the wrapped cstnu, so results follow its current state. getEdge folds all labeled
 * values of one CSTNU edge into a single TimeDistance by taking the minimum and dropping the
 * labels, resolving contingent values through their trigger and the opposite edge. Incoming,
 * outgoing and full edge lists, visit and clone all call getEdge for every pair of time points.
 * hashCode, equals, toString and isConsistent delegate to the CSTNU, and clone materializes a
 * SimpleSTN.
 */
package de.bellero.adept2.model.timemodel.tcn.cstnuImpl;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.timemodel.tcn.CSTNU;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.STN;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultConstraintValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.Projection;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.STNEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.SimpleSTN;
import de.bellero.adept2.model.timemodel.tools.GraphVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * @see STN
 * @see CSTNU
 * @see CSTNU2CSTNProjection
 */
public class CSTNU2STNProjection implements STN<LabeledTimePoint, STNEdge>, Projection<LabeledTimePoint, LabeledEdge, STNEdge>, Cloneable {

	protected CSTNU cstnu;

	public CSTNU2STNProjection(CSTNU cstnu) {
		this.cstnu = cstnu;
	}

	@Override
	public STNEdge getEdge(final LabeledTimePoint from, final LabeledTimePoint to) {
		final LabeledEdge labeledEdge = cstnu.getEdge(from, to);
		TimeDistance resultEdgeValue = null;
		if (labeledEdge != null) {
			Collection<LabeledValue> values = labeledEdge.getValue().getLabeledValues();
			for (LabeledValue vx : values) {
				if (vx instanceof ContingentLabeledValue) {
					ContingentLabeledValue v = (ContingentLabeledValue) vx;
					// A contingent value triggered at either endpoint contributes not its own
					// value but the negated contingent values of the opposite edge to->from that
					// share the same trigger; an opposite contingent value of 5 yields -5, and
					// with no opposite edge it contributes nothing.
					if (v.getTrigger() == to || v.getTrigger() == from) {
						LabeledEdge opDir = cstnu.getEdge(to, from);
						if (opDir != null) {
							Collection<LabeledValue> opValues = opDir.getValue().getLabeledValues();
							for (LabeledValue ovx : opValues) {
								if (ovx instanceof ContingentLabeledValue) {
									ContingentLabeledValue ov = (ContingentLabeledValue) ovx;
									if (ov.getTrigger() == v.getTrigger()) {
										resultEdgeValue = resultEdgeValue == null ? ov.getContingentValue().neg() : min(resultEdgeValue, ov.getContingentValue().neg());
									}
								}
							}
						}
					} else {
						// Triggered at another time point, the value is capped by the projected
						// bound from -> trigger, obtained by calling getEdge again; contingent
						// value 10 and a bound of 7 give 7.
						STNEdge triggerEdge = getEdge(from, v.getTrigger());
						TimeDistance min = triggerEdge == null ? v.getContingentValue() : min(v.getContingentValue(), triggerEdge.getValue().getValue());
						resultEdgeValue = resultEdgeValue == null ? min : min(resultEdgeValue, min);
					}
				} else {
					// Ordinary values join the same minimum whatever their labels, so values 4 and
					// 6 under different labels yield 4.
					resultEdgeValue = resultEdgeValue == null ? vx.getValue() : min(resultEdgeValue, vx.getValue());
				}
			}
		} else {
			// With no edge from->to, an edge is still derived from the negated contingent values
			// of to->from that are triggered at from or to.
			LabeledEdge opDir = cstnu.getEdge(to, from);
			if (opDir != null) {
				Collection<LabeledValue> opValues = opDir.getValue().getLabeledValues();
				for (LabeledValue ovx : opValues) {
					if (ovx instanceof ContingentLabeledValue) {
						ContingentLabeledValue ov = (ContingentLabeledValue) ovx;
						if (ov.getTrigger() == to || ov.getTrigger() == from) {
							resultEdgeValue = resultEdgeValue == null ? ov.getContingentValue().neg() : min(resultEdgeValue, ov.getContingentValue().neg());
						}
					}
				}
			}
		}
		// No contributing value means no STN edge between these points.
		if (resultEdgeValue == null)
			return null;
		// Control, implicit and flow-direction settings come from the labeled edge; an edge
		// derived only from the opposite direction gets false, false and UNKOWN.
		return new STNEdge(from, to, new DefaultConstraintValue(resultEdgeValue),
				labeledEdge != null ? labeledEdge.isControlEdge() : false,
				labeledEdge != null ? labeledEdge.isImplicit() : false,
				labeledEdge != null ? labeledEdge.getFlowDirection() : TCNEdge.FlowDirection.UNKOWN);
	}

	@Override
	public Collection<STNEdge> getIncomingEdges(LabeledTimePoint to) {
		Collection<LabeledTimePoint> timePoints = getTimePoints();
		List<STNEdge> edges = new ArrayList<STNEdge>(timePoints.size());
		for (LabeledTimePoint from : timePoints) {
			STNEdge edge = getEdge(from, to);
			if (edge != null) {
				edges.add(edge);
			}
		}
		return edges;
	}

	@Override
	public Collection<STNEdge> getOutgoingEdges(LabeledTimePoint from) {
		Collection<LabeledTimePoint> timePoints = getTimePoints();
		List<STNEdge> edges = new ArrayList<STNEdge>(timePoints.size());
		for (LabeledTimePoint to : timePoints) {
			STNEdge edge = getEdge(from, to);
			if (edge != null) {
				edges.add(edge);
			}
		}
		return edges;
	}

	/**
	 * On a tie the first argument is returned.
	 */
	public TimeDistance min(TimeDistance v1, TimeDistance v2) {
		if (v1.compareTo(v2) <= 0) {
			return v1;
		}
		return v2;
	}

	@Override
	public int hashCode() {
		return cstnu.hashCode();
	}

	@Override
	public LabeledTimePoint getTimeBaseEvent() {
		return cstnu.getTimeBaseEvent();
	}

	@Override
	public Collection<LabeledTimePoint> getTimePoints() {
		return cstnu.getTimePoints();
	}

	@Override
	public Collection<STNEdge> getEdges() {
		Collection<STNEdge> edges = new ArrayList<STNEdge>();
		for (LabeledTimePoint n1 : cstnu.getTimePoints()) {
			for (LabeledTimePoint n2 : cstnu.getTimePoints()) {
				STNEdge edge = getEdge(n1, n2);
				if (edge != null) {
					edges.add(edge);
				}
			}
		}
		return edges;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares the wrapped CSTNU with obj, in line with hashCode returning the CSTNU's hash.
		return obj == this || cstnu.equals(obj);
	}

	@Override
	public void visit(GraphVisitor<LabeledTimePoint, STNEdge> visitor) {
		// All vertices are discovered and finished before any edge is reported; edges then follow
		// the iteration order of time-point pairs.
		visitor.discoverGraph(this);
		for (LabeledTimePoint e : getTimePoints()) {
			visitor.discoverVertex(e);
			visitor.finishVertex(e);
		}
		for (LabeledTimePoint ei : getTimePoints()) {
			for (LabeledTimePoint ej : getTimePoints()) {
				STNEdge e = getEdge(ei, ej);
				if (e != null) {
					visitor.discoverEdge(e.getSourceNode(), e.getTargetNode(), e);
					visitor.finishEdge(e.getSourceNode(), e.getTargetNode(), e);
				}
			}
		}
		visitor.finishGraph(this);
	}

	@Override
	public String toString() {
		return cstnu.toString();
	}

	@Override
	public TCN<LabeledTimePoint, LabeledEdge> getBaseTCN() {
		return cstnu;
	}

	@Override
	public STN<LabeledTimePoint, STNEdge> clone() {
		// The snapshot gets its own node list and cloned edges, computed once from the current
		// CSTNU.
		Collection<LabeledTimePoint> nodes = new ArrayList<LabeledTimePoint>(getTimePoints());
		Collection<STNEdge> edges = new ArrayList<STNEdge>();
		for (LabeledTimePoint n1 : nodes) {
			for (LabeledTimePoint n2 : nodes) {
				STNEdge edge = getEdge(n1, n2);
				if (edge != null) {
					edges.add(edge.clone());
				}
			}
		}
		return new SimpleSTN(nodes, edges);
	}

	@Override
	public boolean isConsistent() {
		// Reports the CSTNU's consistency state; nothing is checked on the projected edges.
		return cstnu.isConsistent();
	}

	@Override
	public Collection<LabeledTimePoint> getVertices() {
		return getTimePoints();
	}

	@Override
	public boolean contains(LabeledTimePoint timePoint) {
		return getTimePoints().contains(timePoint);
	}

}
