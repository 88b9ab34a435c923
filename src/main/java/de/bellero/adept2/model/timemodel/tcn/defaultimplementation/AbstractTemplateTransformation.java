package de.bellero.adept2.model.timemodel.tcn.defaultimplementation;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.TemporalTemplate;
import de.bellero.adept2.model.timemodel.tcn.IterationChain;
import de.bellero.adept2.model.timemodel.tcn.JoinNodeMapping;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.NodeInstance;
import de.bellero.adept2.model.timemodel.tcn.NodeMapping;
import de.bellero.adept2.model.timemodel.tcn.SplitNodeMapping;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.TCNTransformation;

import java.util.Map;

import org.apache.commons.configuration.Configuration;

/**
 * A transformation implementation that transforms edges of certain types of temporal templates into TCN edges:
 * <ul>
 * <li>activation edges: (A_S/S_i -&gt; A_E/E_i)</li>
 * <li>control-flow edges after a join: (A_E/E_i -&gt; J_S/B_S)</li>
 * <li>control-flow edges after a split: (S_S/A_S -&gt; S_E/B_E).</li>
 * </ul>
 * 
 * @see TCNTransformation
 * 
 * @param <E> the edge implementation
 */
public abstract class AbstractTemplateTransformation<E extends TCNEdge<LabeledTimePoint, ?>> extends TCNTransformation<LabeledTimePoint, E> {

    /**
     * see {@link #readConfiguration()}
     */
    public static final String CONF_XORSPLIT_MAX_DURATION = "TCNTransformation.XORSplitMaxDuration";

    /**
     * The default maximum duration between A_S and the decision node of an OR/XOR-split. It is used as fallback if not specified in the
     * configuration.
     * 
     * @see #readConfiguration()
     * @see #CONF_XORSPLIT_MAX_DURATION
     */
    public static TimeDistance DEFAULT_XORSPLIT_MAX_DURATION = new DefaultTimeDistance(5, 0, 0, 0, 0);

    /** the maximum duration between A_S and the decision node of an OR/XOR-split */
    protected TimeDistance XORSPLIT_MAX_DURATION;

    /**
     * @see TCNTransformation#TCNTransformation(Configuration, TemporalTemplate)
     */
    public AbstractTemplateTransformation(Configuration configuration, TemporalTemplate template) {
        super(configuration, template);
    }

    /**
     * @see TCNTransformation#TCNTransformation(Configuration, TemporalTemplate, int)
     */
    public AbstractTemplateTransformation(Configuration configuration, TemporalTemplate template, int lookAhead) {
        super(configuration, template, lookAhead);
    }

    @Override
    protected void readConfiguration() {
        super.readConfiguration();

        // The base settings are read first. The configured value is in milliseconds, and the
        // default is converted to the same unit before it is parsed back into a TimeDistance.
        this.XORSPLIT_MAX_DURATION =
            longToTimeDistance(this.configuration.getLong(CONF_XORSPLIT_MAX_DURATION, DEFAULT_XORSPLIT_MAX_DURATION.toMilliseconds()));
    }

    @Override
    protected LabeledTimePoint transformInstanceCreationEvent(IterationChain iterationChain, Label branch) {
        // The creation event belongs to no template node, so -1 stands in for both the node ID and
        // the topological ID.
        LabeledTimePoint instanceCreationEvent = new DefaultLabeledNode(new NodeInstance(-1, iterationChain, -1), "Instance", branch);
        // The point returned by addNode is the one handed back, not the locally built instance.
        instanceCreationEvent = this.addNode(instanceCreationEvent);
        return instanceCreationEvent;
    }

    @Override
    protected E[] transformSyncEdge(LabeledTimePoint from, LabeledTimePoint to, Label branches) {
        // Synchronisation edges get the same lag bounds as ordinary control-flow edges.
        return this.createTCNEdge(from, to, branches, CONTROL_FLOW_MIN_TIME_LAG, CONTROL_FLOW_MAX_TIME_LAG, true);
    }

    @Override
    /**
     * The returned node mapping will only contain the resulting node from the transformation of an end flow node. Note also, that the time between
     * A_S and A_E is fixed to zero ({@link #STRUCTURE_NODE_MIN_DURATION} and {@link #STRUCTURE_NODE_MAX_DURATION}).
     */
    protected NodeMapping<LabeledTimePoint> transformProcessEndNode(int nodeID, IterationChain iterationChain, Label branches) {
        // Only end flow nodes are accepted. The exception message carries the type that was
        // actually found.
        if (template.getNodeType(nodeID) != NodeType.NT_ENDFLOW) {
            throw new IllegalArgumentException("" + template.getNodeType(nodeID));
        }

        int topologicalID = template.getNodeTopologicalID(nodeID);
        NodeInstance nodeInstance = new NodeInstance(nodeID, iterationChain, topologicalID);

        LabeledTimePoint A_S = createTCNNode(nodeInstance, "S", branches);
        LabeledTimePoint A_E = createTCNNode(nodeInstance, "E", branches);
        this.addNode(A_S);
        this.addNode(A_E);

        // Note: the branch of the end flow node is the same as the incoming node (considering the fact, that the end flow node does not have as
        // single outgoing edge)
        this.createTCNEdge(A_S, A_E, branches, STRUCTURE_NODE_MIN_DURATION, STRUCTURE_NODE_MAX_DURATION, true);

        // An end flow node has no branch points, so the middle slot of the mapping stays null.
        return this.addNodeMapping(new NodeMapping<LabeledTimePoint>(getNodeName(nodeID), nodeInstance, A_S, null, A_E));
    }

    protected LabeledTimePoint createTCNNode(NodeInstance nodeInstance, String eventID, Label branches) {
        return new DefaultLabeledNode(nodeInstance, eventID, branches);
    }

    @Override
    /**
     * The returned node mapping will only contain the resulting node from the transformation of a start flow node. Note also, that the time between
     * A_S and A_E is fixed to zero ({@link #STRUCTURE_NODE_MIN_DURATION} and {@link #STRUCTURE_NODE_MAX_DURATION}).
     */
    protected NodeMapping<LabeledTimePoint> transformProcessStartNode(int nodeID, IterationChain iterationChain, Label branches) {
        if (template.getNodeType(nodeID) != NodeType.NT_STARTFLOW) {
            throw new IllegalArgumentException("" + template.getNodeType(nodeID));
        }

        int topologicalID = template.getNodeTopologicalID(nodeID);
        NodeInstance nodeInstance = new NodeInstance(nodeID, iterationChain, topologicalID);

        // add node start
        LabeledTimePoint A_S;
        // With no distinct time base event, the start flow's S coincides with the shared time base
        // node, and no new point is added for it.
        if (NO_DISTINCT_TIMEBASE_EVENT) {
            A_S = getTimeBaseNode();
        }
        else {
            // The point returned by addNode becomes A_S, so the edge below attaches to what the
            // network holds.
            A_S = addNode(createTCNNode(nodeInstance, "S", branches));
        }

        // Note: the branch of the start flow node is always the empty proposition, since there cannot be
        // predecessors
        LabeledTimePoint A_E = addNode(createTCNNode(nodeInstance, "E", branches));

        this.createTCNEdge(A_S, A_E, branches, STRUCTURE_NODE_MIN_DURATION, STRUCTURE_NODE_MAX_DURATION, true);

        return this.addNodeMapping(new NodeMapping<LabeledTimePoint>(getNodeName(nodeID), nodeInstance, A_S, null, A_E));
    }

    @Override
    protected Label mergeANDBranches(Label baseBranch, Label[] newBranches) {
        // Parallel AND branches carry no observation, so merging them leaves the incoming label
        // unchanged.
        return baseBranch;
    }

    @Override
    protected Label mergeBranches(LabeledTimePoint node1, LabeledTimePoint node2) {
        // Both labels are combined, so the result carries the conditions of both points.
        Label label = node1.getLabel().merge(node2.getLabel());

        return label;
    }

    @Override
    protected SplitNodeMapping<LabeledTimePoint> transformXORSplitNode(int nodeID, IterationChain iterationChain, Label branches) {
        if (template.getNodeType(nodeID) != NodeType.NT_XOR_SPLIT) {
            throw new IllegalArgumentException("" + template.getNodeType(nodeID));
        }

        // One branch point is created for each outgoing control edge. Their order fixes the order
        // of the returned branch nodes.
        int[] succs = template.getSuccByEdgeType(nodeID, EdgeType.ET_CONTROL);

        // decision node does not influence variable bindings
        Proposition parentProposition = (Proposition) branches;

        int topologicalID = template.getNodeTopologicalID(nodeID);
        NodeInstance nodeInstance = new NodeInstance(nodeID, iterationChain, topologicalID);

        // Edge codes are collected in successor order. The observation node builds its
        // code-to-binding map from them.
        long[] edgeCodes = new long[succs.length];

        // find corresponding edge ids
        for (int i = 0; i < succs.length; i++) {
            int succ = succs[i];
            long edgeCode = getEdgeCode(nodeID, succ, EdgeType.ET_CONTROL);

            edgeCodes[i] = edgeCode;
        }

        // add start and end node
        LabeledTimePoint A_S = createTCNNode(nodeInstance, "S", branches);
        DefaultObservationTimePoint A_E = createObservationNode(nodeInstance, "E", branches, edgeCodes);

        // This map is keyed by the same edge codes computed above. The loop below looks up each
        // successor's binding in it.
        Map<Long, ObservationBinding> decisionLabels = A_E.getEdgeCodeMapping();

        this.addNode(A_S);
        this.addNode(A_E);

        // Unlike other structure nodes, the decision may take up to XORSPLIT_MAX_DURATION instead
        // of a fixed zero span.
        this.createTCNEdge(A_S, A_E, branches, STRUCTURE_NODE_MIN_DURATION, XORSPLIT_MAX_DURATION, true);

        // branch nodes are connected to both A_E and A_S
        LabeledTimePoint[] nodes = new LabeledTimePoint[succs.length];
        for (int i = 0; i < succs.length; i++) {
            int succ = succs[i];
            long edgeCode = getEdgeCode(nodeID, succ, EdgeType.ET_CONTROL);

            // Each successor edge has its own observation binding, so each branch point gets a
            // distinct label.
            ObservationBinding observation = decisionLabels.get(edgeCode);

            // only incoming branches are adopted
            Label xorBranch = parentProposition.addVariableBinding(observation);

            // The edge code is used as the event ID, so the branch points of one node instance
            // stay distinguishable.
            LabeledTimePoint s = createTCNNode(nodeInstance, "" + edgeCode, xorBranch);
            this.addNode(s);

            // time between decision and branches can vary between 0 and the maximum possible delay when selecting the
            // successor node
            this.createTCNEdge(A_E, s, xorBranch, STRUCTURE_NODE_MIN_DURATION, XORSPLIT_MAX_DURATION, true);

            // time between A_S and the branch nodes can vary between 0 and the maximum time for an xor-split (this is
            // not
            // covered by the model, just by an assumption about the system)
            this.createTCNEdge(A_S, s, xorBranch, STRUCTURE_NODE_MIN_DURATION, XORSPLIT_MAX_DURATION, true);

            // nodes[i] corresponds to succs[i], keeping the mapping aligned with the successor
            // order.
            nodes[i] = s;
        }

        return this.addNodeMapping(new SplitNodeMapping<LabeledTimePoint>(getNodeName(nodeID), nodeInstance, A_S, null, A_E, nodes));
    }

    protected DefaultObservationTimePoint createObservationNode(NodeInstance nodeInstance, String eventID, Label branches, long[] edgeCodes) {
        return new DefaultObservationTimePoint(nodeInstance, eventID, branches, edgeCodes);
    }

    @Override
    /**
     * The returned node mapping will only contain the resulting node from the transformation of an XOR-join node. Note also, that the time between
     * A_S and A_E is fixed to zero ({@link #STRUCTURE_NODE_MIN_DURATION} and {@link #STRUCTURE_NODE_MAX_DURATION}).
     */
    protected JoinNodeMapping<LabeledTimePoint> transformXORJoinNode(int nodeID, IterationChain iterationChain, Label branches) {
        if (template.getNodeType(nodeID) != NodeType.NT_XOR_JOIN) {
            throw new IllegalArgumentException("" + template.getNodeType(nodeID));
        }

        int topologicalID = template.getNodeTopologicalID(nodeID);
        NodeInstance nodeInstance = new NodeInstance(nodeID, iterationChain, topologicalID);

        // add start and end node
        LabeledTimePoint A_S = createTCNNode(nodeInstance, "S", branches);
        LabeledTimePoint A_E = createTCNNode(nodeInstance, "E", branches);
        this.addNode(A_S);
        this.addNode(A_E);

        // A_S and A_E of an XOR join are bound to the fixed structure duration.
        this.createTCNEdge(A_S, A_E, branches, STRUCTURE_NODE_MIN_DURATION, STRUCTURE_NODE_MAX_DURATION, true);

        // A join mapping has only start and end events. The slots for incoming branch points stay
        // null.
        return this
                .addNodeMapping(new JoinNodeMapping<LabeledTimePoint>(getNodeName(nodeID), nodeInstance, null, A_S, null, A_E));
    }

    @Override
    /**
     * The returned node mapping will only contain the resulting node from the transformation of an AND-split node. Note also, that the time between
     * A_S and A_E is fixed to zero ({@link #STRUCTURE_NODE_MIN_DURATION} and {@link #STRUCTURE_NODE_MAX_DURATION}).
     */
    protected SplitNodeMapping<LabeledTimePoint> transformANDSplit(int nodeID, IterationChain iterationChain, Label branches) {
        if (template.getNodeType(nodeID) != NodeType.NT_AND_SPLIT) {
            throw new IllegalArgumentException("" + template.getNodeType(nodeID));
        }

        int topologicalID = template.getNodeTopologicalID(nodeID);
        NodeInstance nodeInstance = new NodeInstance(nodeID, iterationChain, topologicalID);

        // add start and end node
        LabeledTimePoint A_S = createTCNNode(nodeInstance, "S", branches);
        LabeledTimePoint A_E = createTCNNode(nodeInstance, "E", branches);
        this.addNode(A_S);
        this.addNode(A_E);

        this.createTCNEdge(A_S, A_E, branches, STRUCTURE_NODE_MIN_DURATION, STRUCTURE_NODE_MAX_DURATION, true);

        // An AND split adds no branch points, so every successor attaches to A_E and the branch
        // array is null.
        return this.addNodeMapping(new SplitNodeMapping<LabeledTimePoint>(getNodeName(nodeID), nodeInstance, A_S, null, A_E, null));
    }

    @Override
    protected Label mergeXORBranches(Label branch, Label[] newBranchPaths) {
        // Alternative XOR paths are not merged into the label. The incoming branch is kept as is.
        return branch;
    }

    /**
     * Returns the code of the identified edge
     * 
     * @param startNodeID the start node of the edge
     * @param endNodeID the end node of the edge
     * @param edgeType the edge type
     * @return the identifier
     */
    private long getEdgeCode(int startNodeID, int endNodeID, EdgeType edgeType) {
        // The edge code identifies the edge regardless of direction in the loop case. It is the
        // key into an observation node's binding map.
        Edge edge = this.template.getEdge(startNodeID, endNodeID, edgeType);

        return edge.getEdgeCode();
    }

    // TODO: time between loop end and loop start (with configurable default value)
    @Override
    protected JoinNodeMapping<LabeledTimePoint> transformLoopEndNode(int nodeID, IterationChain iterationChain, Label branches) {
        if (template.getNodeType(nodeID) != NodeType.NT_ENDLOOP) {
            throw new IllegalArgumentException("" + template.getNodeType(nodeID));
        }

        int topologicalID = template.getNodeTopologicalID(nodeID);
        NodeInstance nodeInstance = new NodeInstance(nodeID, iterationChain, topologicalID);

        // add start and end node
        LabeledTimePoint A_S = createTCNNode(nodeInstance, "S", branches);
        LabeledTimePoint A_E = createTCNNode(nodeInstance, "E", branches);
        this.addNode(A_S);
        this.addNode(A_E);

        // A_S and A_E of a loop end are bound to the fixed structure duration.
        this.createTCNEdge(A_S, A_E, branches, STRUCTURE_NODE_MIN_DURATION, STRUCTURE_NODE_MAX_DURATION, true);

        return this
                .addNodeMapping(new JoinNodeMapping<LabeledTimePoint>(getNodeName(nodeID), nodeInstance, null, A_S, null, A_E));
    }

    // TODO: time between loop end and loop start
    @Override
    protected SplitNodeMapping<LabeledTimePoint> transformLoopStartNode(int nodeID, IterationChain iterationChain, Label branches) {
        if (template.getNodeType(nodeID) != NodeType.NT_STARTLOOP) {
            throw new IllegalArgumentException("" + template.getNodeType(nodeID));
        }

        int topologicalID = template.getNodeTopologicalID(nodeID);
        NodeInstance nodeInstance = new NodeInstance(nodeID, iterationChain, topologicalID);

        // find processinstance-dependent ids for
        // - continue loop (branch 1, loop successor)
        // - stop loop (branch 2, control successor)
        int[] succsRepeat = this.template.getPredByEdgeType(nodeID, EdgeType.ET_LOOP);
        // Only the first loop predecessor and the first control successor are used. An empty array
        // throws ArrayIndexOutOfBoundsException.
        int[] succsExit = this.template.getSuccByEdgeType(nodeID, EdgeType.ET_CONTROL);

        // The loop edge runs from the loop end back to this loop start, so the predecessor is
        // passed as the edge's start node.
        long edgeCodeRepeat = getEdgeCode(succsRepeat[0], nodeID, EdgeType.ET_LOOP);
        long edgeCodeExit = getEdgeCode(nodeID, succsExit[0], EdgeType.ET_CONTROL);
        // Repeat comes first and exit second, matching nodes[0] ("R") and nodes[1] ("L") below.
        long[] edgeCodes = new long[] { edgeCodeRepeat, edgeCodeExit };

        // add start and end node
        // add nodes start/end:
        // start branching edge along with the end node
        LabeledTimePoint A_S = createTCNNode(nodeInstance, "S", branches);
        DefaultObservationTimePoint A_E = createObservationNode(nodeInstance, "E", branches, edgeCodes);
        Map<Long, ObservationBinding> decisionLabels = A_E.getEdgeCodeMapping();

        this.addNode(A_S);
        this.addNode(A_E);

        // The loop decision is pinned to zero time after the loop start.
        this.createTCNEdge(A_S, A_E, branches, DefaultTimeDistance.ZERO_TIME_DISTANCE, DefaultTimeDistance.ZERO_TIME_DISTANCE, true);

        Label repeatBranch, exitBranch;

        // decision node does not influence variable bindings
        Proposition parentProposition = (Proposition) branches;

        // Repeat and exit each extend the parent proposition with their own binding, so the two
        // branch labels exclude each other.
        repeatBranch = parentProposition.addVariableBinding(decisionLabels.get(edgeCodeRepeat));
        exitBranch = parentProposition.addVariableBinding(decisionLabels.get(edgeCodeExit));

        // add repeat/exit nodes:
        LabeledTimePoint[] nodes = new LabeledTimePoint[2];
        nodes[0] = createTCNNode(nodeInstance, "R", repeatBranch);
        this.addNode(nodes[0]);
        this.createTCNEdge(A_E, nodes[0], repeatBranch, STRUCTURE_NODE_MIN_DURATION, STRUCTURE_NODE_MAX_DURATION, true);

        // add leave edge
        nodes[1] = createTCNNode(nodeInstance, "L", exitBranch);
        this.addNode(nodes[1]);
        this.createTCNEdge(A_E, nodes[1], exitBranch, STRUCTURE_NODE_MIN_DURATION, STRUCTURE_NODE_MAX_DURATION, true);

        return this.addNodeMapping(new SplitNodeMapping<LabeledTimePoint>(getNodeName(nodeID), nodeInstance, A_S, null, A_E, nodes));
    }

    @Override
    protected LabeledTimePoint getTimeBaseNode() {
        // Every transformation shares the single time base point defined in AbstractTCN.
        return AbstractTCN.TIMEBASE_NODE;
    }
}
