/*
 * Holds a conditional simple temporal network of labeled time points and labeled edges on top of
 * AbstractTCN. It also keeps a list of observation choice variables, which insertTimePoint and
 * removeTimePoint keep in step with observation time points. init adds the WD2 edges that make
 * each node follow the observations named in its label. Contingent edges and values are rejected
 * both when constraints are updated and when consistency is checked. The consistency hooks check
 * edge pairs and single nodes.
 */
package de.bellero.adept2.model.timemodel.tcn.cstnImpl;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.tcn.CSTN;
import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTN;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.ObservationTimePoint;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.AbstractTCN;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultObservationTimePoint;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ObservationBinding;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.Proposition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultCSTN extends
		AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge> implements
		CSTN, ChangeableCSTN
{
	// Whether nodes must happen strictly after the observations their labels refer to (WD2)
	public static boolean ENFORCE_WD2 = true;
	
	/**
	 * A list rather than a set, so duplicates can occur; remove drops only the first match.
	 */
	private final List<Label.ChoiceVariable> observations;

	@SuppressWarnings("unchecked")
	public DefaultCSTN(Collection<LabeledTimePoint> nodes,
			Collection<LabeledEdge> edges, Collection<Label.ChoiceVariable> labels)
	{
		super(nodes, edges);
		// Copies into a new ArrayList so later insertions and removals never touch the caller's
		// collection.
		observations = new ArrayList<>(labels);
	}

	@Override
	public void init()
	{
		// Enforce WD2: add a missing edge from each node to the decision time points of its observations
		Collection<LabeledTimePoint> nodes = getTimePoints();
		for (LabeledTimePoint node : nodes)
		{
			Label lbl =  node.getLabel();
			// Assumes every node label is a Proposition; any other Label type causes a
			// ClassCastException.
			Proposition proposition = (Proposition) lbl;
			for (ObservationBinding observation : proposition
					.getObservations())
			{
				DefaultObservationTimePoint observationNode = observation.getVariable().getDecisionTimePoint();
				LabeledEdge edge =  getEdge(node,
						observationNode);
				// An edge is added only when none exists; an existing edge is left unchanged, and
				// its values are checked later by doCheckConsistency.
				if (ENFORCE_WD2 && edge == null)
				{
					// The weight -epsilon means node - observation <= -epsilon, so the node must
					// occur strictly after the observation.
					edge = new DefaultLabeledEdge(node, observation
							.getVariable().getDecisionTimePoint(),
							new DefaultLabeledValueSet(
									new DefaultLabeledValue(node
											.getLabel(), DefaultTimeDistance.EPSILON_TIME_DISTANCE.neg())),
							false, true, TCNEdge.FlowDirection.BACKWARD);
					// Goes through updateConstraint so the contingency check and label assertions
					// apply to the new edge as well.
					edge = updateConstraint(edge);
					
				}
			}
		}
	}

	
	
	@Override
	public LabeledEdge updateConstraint(LabeledEdge edge)
	{
		// Contingent edges are rejected before the label assertions run.
		if(edge.isContingent()){
			throw new IllegalArgumentException("Contingent Constraints are not supported");
		}
		// Checked only with assertions enabled: the edge's values must subsume the labels of both
		// endpoints.
		assert edge.getValue().subsumes(edge.getSourceNode().getLabel());
		assert edge.getValue().subsumes(edge.getTargetNode().getLabel());
		return super.updateConstraint(edge);
	}



	@Override
	public LabeledTimePoint getTimeBaseEvent()
	{
		return TIMEBASE_NODE;
	}

	@Override
	public List<Label.ChoiceVariable> getObservations()
	{
		// Returns the live list, so changes made by callers alter this network's observations.
		return this.observations;
	}
	
	/**
	 * Throws on any violation and otherwise returns true, so the result is never false.
	 */
	@Override
	protected boolean doCheckConsistency(LabeledEdge edge1,
			LabeledEdge edge2)
	{

		LabeledValueSet value1 = edge1.getValue();
		LabeledValueSet value2 = edge2.getValue();
		Collection<LabeledValue> lvs1 = value1.getLabeledValues();
		Collection<LabeledValue> lvs2 = value2.getLabeledValues();
		for(LabeledValue lv1:lvs1){
			TimeDistance v1 = lv1.getValue();
			if (lv1 instanceof ContingentLabeledValue)
				throw new IllegalStateException(
						"Contingent Values are not supported by CSTN!");
			Label label1 = lv1.getLabel();
			for(LabeledValue lv2:lvs2){
				TimeDistance v2 = lv2.getValue();
				if (lv2 instanceof ContingentLabeledValue)
					throw new IllegalStateException(
							"Contingent Values are not supported by CSTN!");
				Label label2 = lv2.getLabel();
				if(label1.satisfiable(label2)){
					// v2 + v1 < 0
					if (v1.compareTo(v2.neg()) < 0)
					{
						throw new IllegalStateException(String.format(
								"Value [%s, %s] is inconsistent!", v2.neg(), v1));
					}
				}
			}
			// A label that cannot be satisfied together with itself is rejected.
			if(!label1.satisfiable(label1)){
				throw new IllegalStateException(String.format("Label %s is illegal!",label1));
			}
			// Only edge1's labels are checked against the endpoints; edge2 is checked only through
			// the pairing above.
			if(!label1.subsumes(edge1.getSourceNode().getLabel())){
				throw new IllegalStateException(String.format("Label %s does not subsume source node %s!",label1,edge1.getSourceNode()));
			}
			if(!label1.subsumes(edge1.getTargetNode().getLabel())){
				throw new IllegalStateException(String.format("Label %s does not subsume target node %s!",label1,edge1.getTargetNode()));
			}
		}
		return true;
	}

	@Override
	protected boolean doCheckConsistency(LabeledTimePoint node)
	{
		Label label = node.getLabel();
		Proposition proposition = (Proposition) label;
		for (ObservationBinding observation : proposition
				.getObservations())
		{
			DefaultObservationTimePoint observationNode = observation.getVariable().getDecisionTimePoint();
			// A node's label must subsume the label of each observation it depends on.
			if(!label.subsumes(observationNode.getLabel()))
				throw new IllegalStateException();
			if (ENFORCE_WD2)
			{
				LabeledEdge edge = getEdge(node,
						observationNode);
				if(edge==null)throw new IllegalStateException();
				for (LabeledValue lv : edge.getValue().getLabeledValues())
				{
					// Every value on the WD2 edge must be strictly negative; a value of 0 would
					// allow the node to occur together with the observation and is rejected.
					if (lv.getValue().compareTo(DefaultTimeDistance.ZERO_TIME_DISTANCE) >= 0)
					{
						throw new IllegalStateException(String.format(
								"Violation of WD2: %s must happen at least > 0 after %s",
								edge.getSourceNode(), edge.getTargetNode()));
					}
				}
			}
		}
		
		return true;
	}

	@Override
	public CSTN clone()
	{
		// The constructor copies the observations into a new list, so the clone's list is separate
		// from this one.
		return new DefaultCSTN(getTimePoints(),getEdges(),getObservations());
	}

	@Override
	public LabeledTimePoint insertTimePoint(LabeledTimePoint node)
	{
		LabeledTimePoint timePoint = super.insertTimePoint(node);
		// Registers the variable of the time point returned by the superclass, not of the argument
		// passed in.
		if(timePoint instanceof ObservationTimePoint){
			observations.add(((ObservationTimePoint)timePoint).getChoiceVariable());
		}
		return timePoint;
	}

	@Override
	public void removeTimePoint(LabeledTimePoint node) throws IllegalStateException
	{
		if(node instanceof ObservationTimePoint){
			// The variable leaves the list before the superclass removal runs.
			observations.remove(((ObservationTimePoint)node).getChoiceVariable());
		}
		super.removeTimePoint(node);
	}
}
