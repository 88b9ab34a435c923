package de.bellero.adept2.model.timemodel.tcn;

import java.util.List;

/**
 * Conditional Simple Temporal Network.
 * 
 * <p>
 * An extension of an Simple-Temporal-Network with observation timepoints to model choices. The choices have to be resolved at runtime.
 * </p>
 */
public interface CSTN extends STN<LabeledTimePoint, LabeledEdge> {

	/**
	 * Get the available observations in this CSTN.
	 * @return a list of the choice variables of this CSTN
	 */
	List<Label.ChoiceVariable> getObservations();
}
