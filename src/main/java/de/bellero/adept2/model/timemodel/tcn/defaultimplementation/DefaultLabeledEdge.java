/*
 * Represents a directed edge between two labeled time points that carries a labeled value set plus
 * control, implicit and flow-direction flags. The full constructor rejects null endpoints or value
 * sets. With assertions enabled, it also checks that the value set is satisfiable with and
 * subsumes both endpoint labels, and that a contingent value triggered by either endpoint is the
 * edge's only value. The contingency queries scan the values for ContingentLabeledValue instances.
 * Equality compares endpoints and value set, while the hash uses only the endpoints.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.util.NullArgumentException;

/**
 * Default implementation of a labeled edge.
 */
public class DefaultLabeledEdge implements TCNEdge<LabeledTimePoint, LabeledValueSet>, Cloneable, LabeledEdge {

	/** The source node. */
	private final LabeledTimePoint from;

	/** The target node. */
	private final LabeledTimePoint to;

	/** The label. */
	private final LabeledValueSet labeledValueSet;

	/** Whether or not this edge is implicit. */
	private final boolean implicit;

	/** Flag encoding if this edge is a control edge */
	private final boolean controledge;

	/** The flow direction */
	private final FlowDirection flowDirection;

	/**
	 * Instantiates a new labeled edge. Performs sanity checks.
	 *
	 * @param from the from node
	 * @param to the to node
	 * @param labelSet the label
	 */
	public DefaultLabeledEdge(final LabeledTimePoint from, final LabeledTimePoint to, final LabeledValueSet labelSet) {
		// Delegates to the full constructor as a plain, explicit edge of unknown flow direction.
		this(from, to, labelSet, false, false, FlowDirection.UNKOWN);
	}
	
	public DefaultLabeledEdge(final LabeledTimePoint from, final LabeledTimePoint to, final LabeledValueSet labeledValueSet, boolean controledge, boolean implicit, FlowDirection flowDirection) {
		if (from == null || to == null || labeledValueSet == null) {
			throw new NullArgumentException();
		}
		// These four checks run only when assertions are enabled, so production runs accept any
		// label combination once the null check passes.
		assert labeledValueSet.satisfiable(from.getLabel()) : "Illegal Label combination! Edge value " + labeledValueSet + " vs. from node label set " + from.getLabel() + " @ " + from + " --> " + to;
		assert labeledValueSet.satisfiable(to.getLabel()) : "Illegal Label combination! Edge value " + labeledValueSet + " vs. to node label set " + to.getLabel() + " @ " + from + " --> " + to;
		assert labeledValueSet.subsumes(from.getLabel()) : "Illegal Label combination! Edge label " + labeledValueSet + " must subsume from label " + from.getLabel() + " @ " + from + " --> " + to;
		assert labeledValueSet.subsumes(to.getLabel()) : "Illegal Label combination! Edge label " + labeledValueSet + " must subsume to label " + to.getLabel() + " @ " + from + " --> " + to;
		this.from = from;
		this.to = to;
		this.labeledValueSet = labeledValueSet;
		this.controledge = controledge;
		this.implicit = implicit;
		this.flowDirection = flowDirection;
		
		// checkContingentDuration either returns true or throws, so wrapping it in assert makes
		// the check run only under assertions and report a violation as IllegalArgumentException
		// rather than AssertionError.
		assert checkContingentDuration();
	}



	/**
	 * Example: a set holding a contingent value triggered by the source plus one ordinary value
	 * has size 2, so construction throws. A contingent value whose trigger is some third node is
	 * allowed alongside other values.
	 */
	private boolean checkContingentDuration() {
		// a contingent duration between the two nodes must be the only value of the edge
		for (LabeledValue l : this.labeledValueSet.getLabeledValues()){
			if (l instanceof ContingentLabeledValue) {
				ContingentLabeledValue cl = (ContingentLabeledValue) l;
				// Triggers are compared by reference to the endpoints, not with equals.
				if ((cl.getTrigger() == this.getSourceNode() ||
						cl.getTrigger() == this.getTargetNode())
						&& labeledValueSet.getLabeledValues().size() != 1)
					throw new IllegalArgumentException(String.valueOf(this));
			}
		}
		return true;
	}
	
	@Override
	public LabeledTimePoint getSourceNode() {
		return this.from;
	}

	@Override
	public LabeledTimePoint getTargetNode() {
		return this.to;
	}

	@Override
	public String toString() {
		return from + " -[" + labeledValueSet.toString() + "]-> " + to;
	}

	@Override
	public boolean isContingentDuration() {
		// The result is decided by the first contingent value met. It is true only if that value's
		// trigger is the same object as the source or target, in which case the constructor check
		// guarantees it is the sole value.
		for (LabeledValue l : this.labeledValueSet.getLabeledValues()){
			if (l instanceof ContingentLabeledValue) {
				ContingentLabeledValue cl = (ContingentLabeledValue) l;
				if (cl.getTrigger() != this.getSourceNode() && cl.getTrigger() != this.getTargetNode()) {
					return false;
				}
				assert labeledValueSet.getLabeledValues().size() == 1 : String.valueOf(this); // must be the only one
				return true;
			}
		}
		return false;
	}


	@Override
	public boolean isContingent() {
		// Unlike isContingentDuration, any contingent value counts here, whatever its trigger.
		for (LabeledValue l : this.labeledValueSet.getLabeledValues()){
			if (l instanceof ContingentLabeledValue) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public LabeledValueSet getValue() {
		return this.labeledValueSet;
	}

	@Override
	public boolean isImplicit() {
		return this.implicit;
	}

	@Override
	public boolean isControlEdge() {
		return controledge;
	}
	
	@Override
	public int hashCode(){
		// The value set is left out of the hash, which keeps it consistent with equals, since
		// edges equal under equals share endpoints. An edge a->b and its reverse b->a get the same
		// hash.
		return this.from.hashCode() ^ this.to.hashCode();
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if(obj == this)
			return true;
		// Any LabeledEdge implementation can compare equal, because only the interface getters are
		// used. Flags and flow direction are ignored.
		if(obj instanceof LabeledEdge){
			LabeledEdge other = (LabeledEdge) obj;
			boolean result = this.from.equals(other.getSourceNode());
			result &= this.to.equals(other.getTargetNode());
			result &= this.labeledValueSet.equals(other.getValue());
			return result;
		}
		// Non-edges fall back to Object identity, which is already false here.
		return super.equals(obj);
	}
	


	@Override
	public LabeledEdge clone() {
		// The cast throws ClassCastException if the value set is another LabeledValueSet
		// implementation. The endpoints are shared with the copy, and the new constructor call
		// re-runs all assertion checks.
		return new DefaultLabeledEdge(this.from, this.to, ((DefaultLabeledValueSet)this.labeledValueSet).clone(), this.controledge, this.implicit, this.flowDirection);
	}

	@Override
	public FlowDirection getFlowDirection() {
		return flowDirection;
	}
}
