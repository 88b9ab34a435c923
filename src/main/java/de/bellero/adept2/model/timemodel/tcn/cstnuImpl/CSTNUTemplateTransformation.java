/*
 * Turns a temporal process template into a CSTNU by overriding hooks of the labeled template
 * transformation base class. Each normal activity becomes a start and an end time point, and in
 * the advanced shape also a separation point between them, linked by a contingent pair of
 * lowercase and uppercase edges whose bounds come from getActivityDuration. The
 * advancedActivityTransformation value, read in readConfiguration, chooses which activity shape
 * transformActivity builds. AND-joins get one wait point per control predecessor, each feeding the
 * join's start point. createTCN then gathers the observation variables of the observation time
 * points and builds the network from the collected nodes and edges.
 */
package de.bellero.adept2.model.timemodel.tcn.cstnuImpl;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.TemporalNode;
import de.bellero.adept2.model.processmodel.TemporalTemplate;
import de.bellero.adept2.model.processmodel.timemodel.ActivityDuration;
import de.bellero.adept2.model.timemodel.tcn.CSTNU;
import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTNU;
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
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultObservationTimePoint;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.configuration.Configuration;

public class CSTNUTemplateTransformation extends AbstractLabeledTemplateTransformation
{
    /** configuration key for the activity transformation */
    public static final String CONF_ADVANCED_ACTIVITY_TRANSFORMATION = "TCNTransformation.AdvancedActivityTransformation";

    /** advanced activity transformation enum value: Basic - S and E */
    public static final int ACTIVITY_TRANSFORMATION_BASIC = 0;

    /** advanced activity transformation enum value: S and C and E */
    public static final int ACTIVITY_TRANSFORMATION_COOPIS = 1;

    /**
     * Read from the configuration: ACTIVITY_TRANSFORMATION_COOPIS selects the advanced shape, 2 is
     * rejected with a RuntimeException, and every other value, including unknown ones, falls back
     * to the basic shape.
     */
    protected int advancedActivityTransformation;

    public CSTNUTemplateTransformation(Configuration configuration, TemporalTemplate template)
    {
        // Omitting lookAhead means a look-ahead of 0; the constructors without a configuration
        // pass null instead.
        this(configuration, template, 0);
    }

    public CSTNUTemplateTransformation(Configuration configuration, TemporalTemplate template, int lookAhead)
    {
        super(configuration, template, lookAhead);
    }

    public CSTNUTemplateTransformation(TemporalTemplate template)
    {
        this(null, template, 0);
    }

    public CSTNUTemplateTransformation(TemporalTemplate template, int lookAhead)
    {
        this(null, template, lookAhead);
    }

    @Override
    protected void readConfiguration()
    {
        super.readConfiguration();
        // When the key is absent the basic transformation is used.
        advancedActivityTransformation = configuration.getInt(CONF_ADVANCED_ACTIVITY_TRANSFORMATION, ACTIVITY_TRANSFORMATION_BASIC);
    }

    @Override
    public CSTNU transform()
    {
        // Narrows the base class result to CSTNU for callers of this transformation.
        return (CSTNU) super.transform();
    }

    @Override
    protected ChangeableCSTNU createTCN(Collection<LabeledTimePoint> nodes, Collection<LabeledEdge> edges, Collection<NodeMapping<LabeledTimePoint>> nodeMapping)
    {
        // A set, so an observation variable shared by several observation points is passed to the
        // network only once; with no observation points the network gets an empty set.
        final Set<Label.ChoiceVariable> observations = new HashSet<>();
        for (final LabeledTimePoint node : nodes)
        {
            if (node instanceof DefaultObservationTimePoint)
                observations.add((((DefaultObservationTimePoint) node).getObservation()));
        }

        // Only the nodes, the edges and the collected observations reach the network.
        final ChangeableCSTNU timeModel = new DefaultCSTNU(nodes, edges, observations);

        return timeModel;
    }


    /** Duration helper container class for contingent activities */
    protected static class ContingentActivityDuration extends TCNTransformation.TCNActivityDuration
    {
        /**
         * Guards kept next to the inherited min and max duration; getActivityDuration fills them
         * from the template or from defaults.
         */
        public final TimeDistance minGuard, maxGuard;

        public ContingentActivityDuration(TimeDistance minDuration, TimeDistance maxDuration, TimeDistance minGuard, TimeDistance maxGuard)
        {
            super(minDuration, maxDuration);
            this.minGuard = minGuard;
            this.maxGuard = maxGuard;
        }
    }


    @Override
    protected ContingentActivityDuration getActivityDuration(int nodeID)
    {
        // Builds the four bounds of an activity, replacing each missing template value with a
        // default.
        final TemporalNode node = template.getNode(nodeID);
        final ActivityDuration activityDuration = node.getActivityDuration();
        final ContingentActivityDuration duration;
        if (activityDuration != null)
        {
            // Start from the global node duration limits so an activity without explicit bounds
            // stays unconstrained on that side.
            TimeDistance flexibleMinDuration = NODE_MIN_DURATION;
            TimeDistance flexibleMaxDuration = NODE_MAX_DURATION;

            final TimePoint lowerMinimumDuration = activityDuration.getMinimumDuration();
            if (lowerMinimumDuration != null)
                flexibleMinDuration = new DefaultTimeDistance(lowerMinimumDuration);
            final TimePoint flexibleMaximumDuration = activityDuration.getMaximumDuration();
            if (flexibleMaximumDuration != null)
                flexibleMaxDuration = new DefaultTimeDistance(flexibleMaximumDuration);

            final TimePoint guardMinimumDuration = activityDuration.getGuardMinimumDuration();
            final TimeDistance guardMinDuration;
            // A missing minimum guard takes the maximum duration, and a missing maximum guard
            // takes the minimum duration, so for a duration of 5..10 without guards the result is
            // min 5, max 10, minGuard 10, maxGuard 5.
            if (guardMinimumDuration != null)
                guardMinDuration = new DefaultTimeDistance(guardMinimumDuration);
            else
                guardMinDuration = flexibleMaxDuration;

            final TimePoint guardMaximumDuration = activityDuration.getGuardMaximumDuration();
            final TimeDistance guardMaxDuration;
            if (guardMaximumDuration != null)
                guardMaxDuration = new DefaultTimeDistance(guardMaximumDuration);
            else
                guardMaxDuration = flexibleMinDuration;

            duration = new ContingentActivityDuration(flexibleMinDuration, flexibleMaxDuration, guardMinDuration, guardMaxDuration);
        }
        else
            duration = new ContingentActivityDuration(NODE_MIN_DURATION, NODE_MAX_DURATION, NODE_MAX_DURATION, NODE_MIN_DURATION);
        return duration;
    }

    @Override
    protected NodeMapping<LabeledTimePoint> transformActivity(final int nodeID, final IterationChain iterationChain, final Label branch)
    {
        final NodeMapping<LabeledTimePoint> node;
        // A setting of 2 stops the transformation with an exception that points to the CSTNPSU
        // transformation.
        switch (advancedActivityTransformation)
        {
            case ACTIVITY_TRANSFORMATION_COOPIS:
                node = transformActivityAdvanced(nodeID, iterationChain, branch);
                break;
            case 2:
                throw new RuntimeException("No longer supported; Use CSTNPSU Transformation");
            default:
                node = transformActivityBasic(nodeID, iterationChain, branch);
                break;
        }
        // Runs on the mapping from whichever shape was built, so validity periods apply in both
        // shapes.
        processActivityValidityPeriod(nodeID, node);

        return node;
    }


    /**
     * Basic transformation of a normal node (Activity Template).
     * 
     * @param nodeID
     *            current template node ID
     * @param iterationChain
     *            the node is executed in
     * @param branches
     *            the node is part of
     * @return Mapping containing start and end node of time net chunk for the current node
     */
    protected NodeMapping<LabeledTimePoint> transformActivityBasic(int nodeID, IterationChain iterationChain, Label branches)
    {
        // Only normal activity nodes are accepted; any other type fails, with the node type as the
        // message.
        if (template.getNodeType(nodeID) != ProcessConstants.NodeType.NT_NORMAL)
            throw new IllegalArgumentException(template.getNodeType(nodeID) + "");
        // create new node instance
        int topologicalID = template.getNodeTopologicalID(nodeID);
        NodeInstance nodeInstance = new NodeInstance(nodeID, iterationChain, topologicalID);
        // add start node for nodeID
        LabeledTimePoint A_S = createTCNNode(nodeInstance, "S", branches);
        // add end node for nodeID
        LabeledTimePoint A_E = createTCNNode(nodeInstance, "E", branches);

        // Both points are registered before the edges that reference them are created.
        addNode(A_S);
        addNode(A_E);

        // For a duration of 5..10 with no guards, the lowercase S to E value is 10 with guard 10.
        // The uppercase E to S value is -5 with guard -5.
        ContingentActivityDuration contigentDuration = getActivityDuration(nodeID);

        // The lowercase value uses maxDuration and minGuard. The uppercase edge uses the negated
        // minDuration and maxGuard.
        LabeledEdge minEdge = new DefaultLabeledEdge(A_S, A_E,
                new DefaultLabeledValueSet(new DefaultContingentLabeledValue(branches, ContingentLabeledValue.ConstraintCase.LOWERCASE,
                        contigentDuration.maxDuration, A_E, contigentDuration.minGuard)),
                true, false, TCNEdge.FlowDirection.BACKWARD);
        // The lowercase edge is flagged with FlowDirection.BACKWARD and the uppercase edge with
        // FORWARD, the reverse of the advanced shape.
        addEdge(minEdge);
        LabeledEdge maxEdge = new DefaultLabeledEdge(A_E, A_S,
                new DefaultLabeledValueSet(new DefaultContingentLabeledValue(branches, ContingentLabeledValue.ConstraintCase.UPPERCASE, contigentDuration.minDuration.neg(),
                        A_E, contigentDuration.maxGuard.neg())),
                true, false, TCNEdge.FlowDirection.FORWARD);
        addEdge(maxEdge);

        // No intermediate points, so the mapping's middle array is null.
        NodeMapping<LabeledTimePoint> node = new NodeMapping<>(getNodeName(nodeID), nodeInstance, A_S, null, A_E);
        return addNodeMapping(node);
    }

    /**
     * Advanced transformation of a normal node (Activity Template) with an additional separation node.
     * 
     * @param nodeID
     *            current template node ID
     * @param iterationChain
     *            the node is executed in
     * @param branches
     *            the node is part of
     * @return Mapping containing start and end node of time net chunk for the current node
     */
    protected NodeMapping<LabeledTimePoint> transformActivityAdvanced(int nodeID, IterationChain iterationChain, Label branches)
    {
        // Same node type precondition as the basic shape.
        if (template.getNodeType(nodeID) != ProcessConstants.NodeType.NT_NORMAL)
            throw new IllegalArgumentException(template.getNodeType(nodeID) + "");
        // create new node instance
        int topologicalID = template.getNodeTopologicalID(nodeID);
        NodeInstance nodeInstance = new NodeInstance(nodeID, iterationChain, topologicalID);
        // add start node for nodeID
        LabeledTimePoint A_S = createTCNNode(nodeInstance, "S", branches);
        // add separation node for nodeID
        LabeledTimePoint A_C = createTCNNode(nodeInstance, "C", branches);
        // add end node for nodeID
        LabeledTimePoint A_E = createTCNNode(nodeInstance, "E", branches);

        // S, C and E are all added before any edge refers to them.
        addNode(A_S);
        addNode(A_C);
        addNode(A_E);


        ContingentActivityDuration duration = getActivityDuration(nodeID);

        // Contingent bounds come from the guards: a value of infinity in minGuard falls back to
        // NODE_MIN_DURATION, and infinity in maxGuard falls back to the resulting
        // contingentMinValue.
        TimeDistance contingentMinValue = duration.minGuard;
        TimeDistance contingentMaxValue = duration.maxGuard;
        if (contingentMinValue.isInfinity())
            contingentMinValue = NODE_MIN_DURATION;
        if (contingentMaxValue.isInfinity())
            contingentMaxValue = contingentMinValue;


        // contingent lower case edge AS --> C
        LabeledEdge maxEdge = new DefaultLabeledEdge(A_S, A_C,
                new DefaultLabeledValueSet(
                        new DefaultContingentLabeledValue(branches, ContingentLabeledValue.ConstraintCase.LOWERCASE, contingentMaxValue, A_C, contingentMinValue)),
                true, false, TCNEdge.FlowDirection.FORWARD);
        // add edge
        maxEdge = addEdge(maxEdge);

        // contingent upper case edge C --> AS
        LabeledEdge minEdge = new DefaultLabeledEdge(A_C, A_S, new DefaultLabeledValueSet(new DefaultContingentLabeledValue(branches,
                ContingentLabeledValue.ConstraintCase.UPPERCASE, contingentMinValue.neg(), A_C, contingentMaxValue.neg())), true, false, TCNEdge.FlowDirection.BACKWARD);
        minEdge = addEdge(minEdge);


        // Edges between S and E
        {
            // edge AC --> AE
            createTCNEdge(A_C, A_E, branches, DefaultTimeDistance.ZERO_TIME_DISTANCE, duration.maxDuration.sub(contingentMinValue), true);

            // edge AS --> AE
            createTCNEdge(A_S, A_E, branches, DefaultTimeDistance.ZERO_TIME_DISTANCE, duration.maxDuration, true);
        }

        // C is exposed as the single intermediate point of the mapping.
        NodeMapping<LabeledTimePoint> node = new NodeMapping<>(getNodeName(nodeID), nodeInstance, A_S, new LabeledTimePoint[] { A_C }, A_E);
        return addNodeMapping(node);
    }


    @Override
    protected JoinNodeMapping<LabeledTimePoint> transformANDJoin(int nodeID, IterationChain iterationChain, Label branches)
    {
        // Only AND-join nodes are accepted.
        if (template.getNodeType(nodeID) != ProcessConstants.NodeType.NT_AND_JOIN)
            throw new IllegalArgumentException(template.getNodeType(nodeID) + "");

        // Only control edges count as predecessors, so the number of wait points equals the number
        // of incoming control edges; with none, no wait points are created.
        int[] preds = template.getPredByEdgeType(nodeID, new ProcessConstants.EdgeType[] { ProcessConstants.EdgeType.ET_CONTROL });

        LabeledTimePoint[] nodes = new LabeledTimePoint[preds.length];

        int topologicalID = template.getNodeTopologicalID(nodeID);
        NodeInstance nodeInstance = new NodeInstance(nodeID, iterationChain, topologicalID);

        for (int i = 0; i < preds.length; i++)
        {
            // Wait point i matches preds[i], and the points are named w_{0}, w_{1} and so on in
            // predecessor order.
            LabeledTimePoint waitNode = createTCNNode(nodeInstance, "w_{" + i + "}", branches);
            addNode(waitNode);
            nodes[i] = waitNode;
        }
        LabeledTimePoint A_S = createTCNNode(nodeInstance, "S", branches);
        LabeledTimePoint A_E = createTCNNode(nodeInstance, "E", branches);

        addNode(A_S);
        addNode(A_E);

        for (int i = 0; i < preds.length; i++)
        {
            LabeledTimePoint waitNode = nodes[i];
            // Each incoming branch may reach the join's start only within the control flow time
            // lag.
            createTCNEdge(waitNode, A_S, branches, CONTROL_FLOW_MIN_TIME_LAG, CONTROL_FLOW_MAX_TIME_LAG, true);
        }

        // The join itself takes the structure node duration between its start and end.
        createTCNEdge(A_S, A_E, branches, STRUCTURE_NODE_MIN_DURATION, STRUCTURE_NODE_MAX_DURATION, true);

        // The wait points are passed as the join's entry points next to start and end.
        return addNodeMapping(new JoinNodeMapping<>(getNodeName(nodeID), nodeInstance, nodes, A_S, null, A_E));
    }


    @Override
    protected LabeledEdge mergeEdges(LabeledEdge e1, LabeledEdge e2)
    {
        final LabeledEdge mergedEdge = super.mergeEdges(e1, e2);
        // After merging, each edge must still carry exactly one labeled value; this is checked
        // only when assertions are enabled.
        assert mergedEdge.getValue().getLabeledValues().size() == 1;
        return mergedEdge;
    }

}
