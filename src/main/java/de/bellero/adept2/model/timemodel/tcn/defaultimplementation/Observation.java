package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.util.NullArgumentException;

/**
 * Observation Information realizes a <b>ChoiceVariable</b> in <b>ConAC</b>.
 * It talks the observable propositions which results 
 * of an operational event with branching outgoing edges.
 * 
 * A set of Observation Information instances manages labels that represent
 * the outcome of the split operational event.
 * 
 *
 */

public class Observation implements Label.ChoiceVariable, Comparable<Observation>{

	/**
	 * Identity is the decision node alone: equals, hashCode and compareTo ignore options.
	 */
	private final DefaultObservationTimePoint observationNode ;
	private final int options;

	public Observation(DefaultObservationTimePoint observationNode, int options){
		if (observationNode == null) {
			throw new NullArgumentException("splitNodeIteration");
		}
		this.observationNode = observationNode;
		this.options = options;
	}

	@Override
	public String toString() {
		// For example, node "X 7_{a}" with 2 options prints "(X 7_{a};*:2)".
		int ofM = getOptions();
		final StringBuilder s = new StringBuilder();
		s.append("(");
		s.append(this.observationNode);
		s.append(';');
		s.append('*');
		s.append(':');
		s.append(ofM);
		s.append(")");
		return s.toString();
	}

	@Override
	public int hashCode() {
		return observationNode.hashCode() * 31;
	}


	@Override
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		}
		// Compared through getDecisionTimePoint, so it matches the node field.
		if(obj instanceof Observation) {
			final Observation other = (Observation) obj;
			return observationNode.equals(other.getDecisionTimePoint());
		}
		return super.equals(obj);
	}

	@Override
	public DefaultObservationTimePoint getDecisionTimePoint() {
		return this.observationNode;
	}

	@Override
	public int getOptions() {
		return this.options;
	}

	@Override
	public int compareTo(Observation o) {
		return this.observationNode.compareTo(o.observationNode);
	}
}
