/*
 * Turns a temporal process template into a simple temporal network through the hooks overridden
 * here, with the network itself made by createTCN as a SimpleSTN. Activities and AND-joins each
 * become a start ("S") and an end ("E") time point. Each bound pair is stored as two edges: a
 * forward edge carrying the upper bound and a backward edge carrying the negated lower bound, so
 * together they encode min <= end - start <= max. Every edge goes through addEdge and every
 * mapping through addNodeMapping, and the objects those calls return are used in place of the ones
 * built here. mergeEdges combines two edges by keeping the tighter value.
 */
package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.TemporalTemplate;
import de.bellero.adept2.model.timemodel.tcn.ChangeableSTN;
import de.bellero.adept2.model.timemodel.tcn.IterationChain;
import de.bellero.adept2.model.timemodel.tcn.JoinNodeMapping;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.NodeInstance;
import de.bellero.adept2.model.timemodel.tcn.NodeMapping;
import de.bellero.adept2.model.timemodel.tcn.STN;
import de.bellero.adept2.model.timemodel.tcn.SimpleConstraintValue;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.TCNTransformation;
import de.bellero.adept2.util.NullArgumentException;

import java.util.Collection;

import org.apache.commons.configuration.Configuration;

/**
 * This is the default implementation of the model transformation and uses
 * {@link STN}s for encoding process models.
 */
public class STNTemplateTransformation extends AbstractTemplateTransformation<STNEdge> {

	/**
	 * Constructor;
	 * 
	 * @param configuration
	 *            config for metric system.
	 * @param template
	 *            the process model template to be transformed.
	 */
	public STNTemplateTransformation(Configuration configuration, TemporalTemplate template) {
		super(configuration, template);

	}

	/**
	 * Constructor;
	 * 
	 * @param configuration
	 *            config for metric system.
	 * @param template
	 *            the process model template to be transformed.
	 * @param lookAhead
	 *            the look ahead.
	 */
	public STNTemplateTransformation(Configuration configuration, TemporalTemplate template, int lookAhead) {
		super(configuration, template, lookAhead);

	}

	/**
	 * Constructor; uses the default metric.
	 * 
	 * @param template
	 *            the process model template to be transformed.
	 */
	public STNTemplateTransformation(TemporalTemplate template) {
		this(null, template);
	}

	/**
	 * Constructor; uses the default metric.
	 * 
	 * @param template
	 *            the process model template to be transformed.
	 * @param lookAhead
	 *            the look ahead.
	 */
	public STNTemplateTransformation(TemporalTemplate template, int lookAhead) {
		this(null, template, lookAhead);
	}

	@Override
	protected ChangeableSTN<LabeledTimePoint, STNEdge> createTCN(Collection<LabeledTimePoint> nodes, Collection<STNEdge> edges, Collection<NodeMapping<LabeledTimePoint>> nodeMapping) {
		return new SimpleSTN(nodes, edges);
	}

	@Override
	public STN<LabeledTimePoint, STNEdge> transform() {
		// The unchecked cast succeeds when the inherited result is the network made by createTCN,
		// since SimpleSTN implements STN.
		return (STN<LabeledTimePoint, STNEdge>) super.transform();
	}

	@Override
	protected STNEdge[] createTCNEdge(LabeledTimePoint from, LabeledTimePoint to, Label branches, TimeDistance minValue, TimeDistance maxValue, boolean controlEdge) {
		// Both bounds are checked before anything is added, so a null bound throws without leaving
		// half of an edge pair in the network.
		if (minValue == null)
			throw new NullArgumentException();
		if (maxValue == null)
			throw new NullArgumentException();

		// The lower bound becomes a backward edge from to to from with the negated value: for min
		// 5, to - from >= 5 is stored as from - to <= -5.
		STNEdge minEdge = new STNEdge(to, from, new DefaultConstraintValue(minValue.neg()), controlEdge, false, TCNEdge.FlowDirection.BACKWARD);

		// The edge returned by addEdge replaces the one built here, so callers get addEdge's
		// result rather than this local object.
		minEdge = addEdge(minEdge);

		STNEdge maxEdge = new STNEdge(from, to, new DefaultConstraintValue(maxValue), controlEdge, false, TCNEdge.FlowDirection.FORWARD);
		maxEdge = addEdge(maxEdge);

		// The array always holds the lower-bound (backward) edge first and the upper-bound
		// (forward) edge second.
		return new STNEdge[] { minEdge, maxEdge };
	}

	@Override
	protected NodeMapping<LabeledTimePoint> transformActivity(int nodeID, IterationChain iterationChain, Label branches) {

		// Only NT_NORMAL nodes are accepted; any other type throws with the type's text as the
		// message.
		if (template.getNodeType(nodeID) != ProcessConstants.NodeType.NT_NORMAL)
			throw new IllegalArgumentException("" + template.getNodeType(nodeID));

		int topologicalID = template.getNodeTopologicalID(nodeID);

		// The instance ties the node id to its iteration chain and topological position, and both
		// time points below are created from it.
		NodeInstance nodeInstance = new NodeInstance(nodeID, iterationChain, topologicalID);

		LabeledTimePoint A_S = createTCNNode(nodeInstance, "S", branches);
		LabeledTimePoint A_E = createTCNNode(nodeInstance, "E", branches);

		addNode(A_S);
		addNode(A_E);

		// d_min <= A_E - A_S <= d_max:

		TCNTransformation.TCNActivityDuration duration = getActivityDuration(nodeID);

		// The activity duration uses the same two-edge encoding with the control flag set:
		// durations 2 to 7 give A_S to A_E with weight 7 and A_E to A_S with weight -2.
		STNEdge minEdge = new STNEdge(A_E, A_S, new DefaultConstraintValue(duration.minDuration.neg()), true, false, TCNEdge.FlowDirection.BACKWARD);
		minEdge = addEdge(minEdge);

		STNEdge maxEdge = new STNEdge(A_S, A_E, new DefaultConstraintValue(duration.maxDuration), true, false, TCNEdge.FlowDirection.FORWARD);
		maxEdge = addEdge(maxEdge);

		// The mapping carries the start and end time points, with null in the slot between them.
		NodeMapping<LabeledTimePoint> node = new NodeMapping<LabeledTimePoint>(getNodeName(nodeID), nodeInstance, A_S, null, A_E);

		// The validity period is processed on the finished mapping before it is registered below.
		processActivityValidityPeriod(nodeID, node);

		// The mapping returned by addNodeMapping, not the local one, is handed back.
		return addNodeMapping(node);
	}

	@Override
	protected JoinNodeMapping<LabeledTimePoint> transformANDJoin(int nodeID, IterationChain iterationChain, Label branches) {
		// Only NT_AND_JOIN nodes are accepted; any other type throws with the type's text as the
		// message.
		if (template.getNodeType(nodeID) != ProcessConstants.NodeType.NT_AND_JOIN)
			throw new IllegalArgumentException("" + template.getNodeType(nodeID));

		int topologicalID = template.getNodeTopologicalID(nodeID);

		NodeInstance nodeInstance = new NodeInstance(nodeID, iterationChain, topologicalID);

		LabeledTimePoint A_S = createTCNNode(nodeInstance, "S", branches);
		LabeledTimePoint A_E = createTCNNode(nodeInstance, "E", branches);

		addNode(A_S);
		addNode(A_E);

		// The join's duration is bounded by the fixed structure-node limits, added as a control
		// edge pair through createTCNEdge.
		createTCNEdge(A_S, A_E, branches, STRUCTURE_NODE_MIN_DURATION, STRUCTURE_NODE_MAX_DURATION, true);

		// The join mapping places A_S and A_E in its second and fourth slots and leaves the other
		// two null.
		return addNodeMapping(new JoinNodeMapping<LabeledTimePoint>(getNodeName(nodeID), nodeInstance, null, A_S, null, A_E));
	}

	@Override
	protected Label createInitialBranch() {
		// The root branch label is the empty proposition.
		return Proposition.EMPTY_PROPOSITION;
	}

	@Override
	protected STNEdge mergeEdges(STNEdge e1, STNEdge e2) {
		// The smaller value is kept, which is the tighter bound; on a tie e1's value wins. For
		// example, 8 and 5 keep 5.
		SimpleConstraintValue value = e1.getValue().getValue().compareTo(e2.getValue().getValue()) <= 0 ? e1.getValue() : e2.getValue();
		// The result runs from e1's source to e2's target. It is a control edge if either input
		// is, and implicit only if both are. It keeps the flow direction only when both directions
		// agree; otherwise it is UNKOWN.
		return new STNEdge(e1.getSourceNode(), e2.getTargetNode(), value, e1.isControlEdge() || e2.isControlEdge(), e1.isImplicit() && e2.isImplicit(), e1.getFlowDirection() == e2.getFlowDirection() ? e1.getFlowDirection() : TCNEdge.FlowDirection.UNKOWN);
	}

}
