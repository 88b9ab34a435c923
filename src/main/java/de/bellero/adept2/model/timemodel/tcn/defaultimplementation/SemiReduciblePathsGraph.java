/*
 * Presents a TCN as a DirectedGraph whose vertices are the TCN's time points. getEdge reads an
 * edge from the TCN on demand and wraps it as a weighted edge carrying a SemiReducibleOperand. An
 * edge whose chosen weight is infinite is reported as absent. The weight is the edge's smallest
 * value, or its smallest contingent value if it has any. getEdges and visit throw, so the graph
 * can only be read edge by edge.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.SimpleConstraintValue;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.TCNTimePoint;
import de.bellero.adept2.model.timemodel.tools.DefaultWeightedEdge;
import de.bellero.adept2.model.timemodel.tools.DirectedGraph;
import de.bellero.adept2.model.timemodel.tools.GraphVisitor;
import de.bellero.adept2.model.timemodel.tools.Operand;
import de.bellero.adept2.model.timemodel.tools.WeightedEdge;

import java.util.Collection;

/**
 * A graph view on a TCN for searching semi-reducible paths, i.e. paths in which the first several
 * negative edges are completely cancelled out before the first strictly negative edge.
 */
public class SemiReduciblePathsGraph<N extends TCNTimePoint> implements DirectedGraph<N, WeightedEdge<N, Operand>> {

	/**
	 * The backing network is read directly on every call, so the view reflects its current edges.
	 */
	private TCN<N, ? extends LabeledEdge> tcn;

	/**
	 * Edge weight of this graph; not implemented yet.
	 */
	public class SemiReducibleOperand implements Operand {
		
		public SemiReducibleOperand(LabeledValueSet labeledValueSet) {
			//TODO implement
		}
		
		@Override
		public int compareTo(Operand o) {
			return 0;
		}

		@Override
		public Operand add(Operand a) {
			return null;
		}

		@Override
		public int sign() {
			return 0;
		}

	}

	public SemiReduciblePathsGraph(TCN<N, ? extends LabeledEdge> tcn) {
		this.tcn = tcn;
	}

	@Override
	public Collection<N> getVertices() {
		return tcn.getTimePoints();
	}

	@Override
	public Collection<WeightedEdge<N, Operand>> getEdges() {
		throw new UnsupportedOperationException();
	}

	@Override
	public WeightedEdge<N, Operand> getEdge(N v1, N v2) {
		// A missing edge in the TCN means no edge in this graph.
		LabeledEdge edge = tcn.getEdge(v1, v2);
		if (edge == null)
			return null;
		// With maxValue false this picks the smallest value. If the edge has a contingent value,
		// the smallest contingent value takes its place.
		TimeDistance weight = getValue(edge, false);
		TimeDistance contValue;
		if ((contValue = getContingentValue(edge)) != null) {
			weight = contValue;
		}
		if (weight.isInfinity())
			return null;
		// The operand wraps the edge's whole value set, not only the weight chosen above.
		return new DefaultWeightedEdge<>(v1, v2, new SemiReducibleOperand(edge.getValue()));
	}

	public TimeDistance getValue(LabeledEdge edge, boolean maxValue) {
		// sgn selects the direction: a value replaces the current one only when its comparison
		// sign equals sgn. For values 4, 9 and 2 with maxValue false, 4 is taken first, 9 is
		// skipped and 2 replaces 4. With no values the result is null.
		int sgn = maxValue ? 1 : -1;
		TimeDistance timeDistance = null;

		for (SimpleConstraintValue c : edge.getValue().getValues()) {
			if (timeDistance == null)
				timeDistance = c.getValue();
			else if (Integer.signum(c.getValue().compareTo(timeDistance)) == sgn) {
				timeDistance = c.getValue();
			}
		}
		return timeDistance;
	}

	/**
	 * @return the contingent value of this edge. In case there are more than one contingent values, the smallest one is returned.
	 */
	public TimeDistance getContingentValue(LabeledEdge edge) {
		TimeDistance contValue = null;
		// Only ContingentLabeledValue entries count. The result is null if there are none, and on
		// equal values the first one found is kept.
		for (SimpleConstraintValue v : edge.getValue().getValues()) {
			if (v instanceof ContingentLabeledValue) {
				ContingentLabeledValue contingentLabeledValue = (ContingentLabeledValue) v;
				TimeDistance contingentValue = contingentLabeledValue.getContingentValue();
				if (contValue == null || contValue.compareTo(contingentValue) > 0) {
					contValue = contingentValue;
				}
			}
		}
		return contValue;
	}

	@Override
	public void visit(GraphVisitor<N, WeightedEdge<N, Operand>> visitor) {
		throw new UnsupportedOperationException();
	}

}
