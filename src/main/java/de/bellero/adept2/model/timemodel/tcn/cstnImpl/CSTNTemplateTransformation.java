/*
 * Turns a temporal process template into a conditional simple temporal network (CSTN) by
 * overriding hooks of AbstractLabeledTemplateTransformation. Each normal activity becomes a start
 * and end time point, both labeled with the branch label of its scenario, joined by its minimum
 * and maximum duration. Each AND-join becomes a start and end pair bounded by the structure-node
 * duration constants. createTCN then gathers the choice variables of all observation time points
 * and builds a DefaultCSTN from the nodes, edges and those variables.
 */
package de.bellero.adept2.model.timemodel.tcn.cstnImpl;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.TemporalTemplate;
import de.bellero.adept2.model.timemodel.tcn.CSTN;
import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTN;
import de.bellero.adept2.model.timemodel.tcn.IterationChain;
import de.bellero.adept2.model.timemodel.tcn.JoinNodeMapping;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.NodeInstance;
import de.bellero.adept2.model.timemodel.tcn.NodeMapping;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.TCNTransformation;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.AbstractLabeledTemplateTransformation;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultObservationTimePoint;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.configuration.Configuration;

public class CSTNTemplateTransformation extends
		AbstractLabeledTemplateTransformation
{

	public CSTNTemplateTransformation(Configuration configuration, TemporalTemplate template, int lookAhead)
	{
		super(configuration, template, lookAhead);
	}

	public CSTNTemplateTransformation(Configuration configuration, TemporalTemplate template)
	{
		super(configuration, template);
	}

	/**
	 * Delegates to the constructor above with a null configuration.
	 */
	public CSTNTemplateTransformation(TemporalTemplate template, int lookAhead)
	{
		this(null,template,lookAhead);
	}

	public CSTNTemplateTransformation(TemporalTemplate template)
	{
		this(null,template);
	}

	

	@Override
	@SuppressWarnings("unchecked")
	protected ChangeableCSTN createTCN(Collection<LabeledTimePoint> nodes,
			Collection<LabeledEdge> edges,
			Collection<NodeMapping<LabeledTimePoint>> nodeMapping)
	{
		// A HashSet keeps each choice variable once, judged by its equals/hashCode, even if
		// several observation time points report the same variable.
		Set<Label.ChoiceVariable> observations=new HashSet<Label.ChoiceVariable>();
		for (LabeledTimePoint node : nodes)
		{
			if (node instanceof DefaultObservationTimePoint)
			{
				observations.add(((DefaultObservationTimePoint) node)
						.getObservation());
			}
		}
		// DefaultCSTN copies the variables into its own list, so this set is not kept by the
		// network.
		ChangeableCSTN timeModel=new DefaultCSTN(nodes,edges,observations);
		return timeModel;
	}

	@Override
	@SuppressWarnings("unchecked")
	public CSTN transform() {
		// Narrows the superclass result to CSTN; if that result is not a CSTN, the cast throws
		// ClassCastException.
		return (CSTN)super.transform();
	}

	@Override
	protected NodeMapping<LabeledTimePoint> transformActivity(
			int nodeID, IterationChain iterationChain, Label branches)
	{
		// Only normal activity nodes are accepted; any other node type is reported in the
		// exception message.
		if (template.getNodeType(nodeID) != ProcessConstants.NodeType.NT_NORMAL)
			throw new IllegalArgumentException(
					"" + template.getNodeType(nodeID));
		int topologicalID = template.getNodeTopologicalID(nodeID);
		NodeInstance nodeInstance = new NodeInstance(nodeID,
				iterationChain, topologicalID);
		// "S" and "E" mark the start and end points; both carry the branch label, so they exist
		// only in scenarios where that label holds.
		LabeledTimePoint A_S = createTCNNode(nodeInstance, "S",branches);
		LabeledTimePoint A_E = createTCNNode(nodeInstance, "E",branches);
		addNode(A_S);
		addNode(A_E);
		TCNTransformation.TCNActivityDuration duration = getActivityDuration(nodeID);
		
		// The minimum duration is stored negated on the backward edge E to S, meaning S - E <=
		// -min, i.e. E >= S + min. With min 5 and max 10, this edge weighs -5 and the next one
		// weighs 10, giving 5 <= E - S <= 10.
		LabeledEdge minEdge = new DefaultLabeledEdge(A_E,A_S,new DefaultLabeledValueSet(new DefaultLabeledValue(branches,duration.minDuration.neg())),true,false,TCNEdge.FlowDirection.BACKWARD);
		minEdge = addEdge(minEdge);
		LabeledEdge maxEdge = new DefaultLabeledEdge(A_S,A_E,new DefaultLabeledValueSet(new DefaultLabeledValue(branches,duration.maxDuration)),true,false,TCNEdge.FlowDirection.FORWARD);
		maxEdge = addEdge(maxEdge);

		NodeMapping<LabeledTimePoint> node = new NodeMapping<LabeledTimePoint>(getNodeName(nodeID),
				nodeInstance, A_S, null, A_E);
		// Runs after the mapping is built because the validity period is attached to that mapping.
		processActivityValidityPeriod(nodeID, node);
		
		return addNodeMapping(node);
	}

	@Override
	protected JoinNodeMapping<LabeledTimePoint> transformANDJoin(
			int nodeID, IterationChain iterationChain, Label branches)
	{
		// Only AND-join nodes are accepted here.
		if (template.getNodeType(nodeID) != ProcessConstants.NodeType.NT_AND_JOIN)
			throw new IllegalArgumentException(
					"" + template.getNodeType(nodeID));
		int topologicalID = template.getNodeTopologicalID(nodeID);
		NodeInstance nodeInstance = new NodeInstance(nodeID,
				iterationChain, topologicalID);
		LabeledTimePoint A_S = createTCNNode(nodeInstance, "S",branches);
		LabeledTimePoint A_E = createTCNNode(nodeInstance, "E",branches);
		addNode(A_S);
		addNode(A_E);
		// A join has no activity duration of its own, so its start and end are bounded by the
		// fixed structure-node constants.
		createTCNEdge(A_S, A_E,branches, STRUCTURE_NODE_MIN_DURATION,
				STRUCTURE_NODE_MAX_DURATION, true);
		// Unlike the activity mapping, the join mapping places A_S and A_E in its own slots, with
		// null in the others.
		return addNodeMapping(new JoinNodeMapping<LabeledTimePoint>(getNodeName(nodeID),nodeInstance,null,A_S,null,A_E));

	}



}
