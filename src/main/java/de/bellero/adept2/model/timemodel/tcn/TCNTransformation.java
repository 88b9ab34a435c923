/*
 * Converts a process graph held by a TemporalTemplate into a temporal constraint network (TCN) of
 * time points joined by edges with minimum and maximum distances. transform() clears the per-run
 * lists and adds a time base node. It then walks the graph from start to end node in
 * transformSequenceBlock, which hands AND, XOR and loop blocks to handlers that call back into
 * transformSequenceBlock for each branch. Concrete nodes, edges, labels and node mappings come
 * from abstract hooks that subclasses supply, and every mapping is recorded in nodeMapping. After
 * the walk, sync edges, time lags and the process duration are attached by looking those mappings
 * up again. Default bounds are read from a Commons Configuration when the object is built.
 */
package de.bellero.adept2.model.timemodel.tcn;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.StructuredConstraintEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.TemporalNode;
import de.bellero.adept2.model.processmodel.TemporalTemplate;
import de.bellero.adept2.model.processmodel.timemodel.ActivityDuration;
import de.bellero.adept2.model.processmodel.timemodel.FixedDate;
import de.bellero.adept2.model.processmodel.timemodel.ProcessDuration;
import de.bellero.adept2.model.processmodel.timemodel.TimeLag;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.model.timemodel.Interval;
import de.bellero.adept2.model.timemodel.defaultimplementation.DefaultInterval;
import de.bellero.adept2.util.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;

/**
 * N is the time point type and E the edge type between two N. Subclasses decide how activities,
 * splits, joins and loop nodes become events, how branch labels merge, and how two edges between
 * the same pair of events combine.
 */
public abstract class TCNTransformation<N extends TCNTimePoint, E extends TCNEdge<N, ?>> {

	/**
	 * Every configuration key below starts with this prefix, so all keys of this class share one
	 * namespace in a shared Configuration.
	 */
	public static final String	CONF_PREFIX							= "TCNTransformation.";

	/**
	 * These keys are read with getLong in readConfiguration and the value is handed to
	 * longToTimeDistance, so each configured bound is a single long count.
	 */
	public static final String	CONF_NODE_MIN_DURATION				= CONF_PREFIX + "NodeMinDuration";
	public static final String	CONF_NODE_MAX_DURATION				= CONF_PREFIX + "NodeMaxDuration";
	public static final String	CONF_STRUCTURE_NODE_MIN_DURATION	= CONF_PREFIX + "StructureNodeMinDuration";
	public static final String	CONF_STRUCTURE_NODE_MAX_DURATION	= CONF_PREFIX + "StructureNodeMaxDuration";
	public static final String	CONF_STRUCTURE_NODE_MIN_TIME_LAG	= CONF_PREFIX + "StructureNodeMinTimeLag";
	public static final String	CONF_STRUCTURE_NODE_MAX_TIME_LAG	= CONF_PREFIX + "StructureNodeMaxTimeLag";
	public static final String	CONF_CONTROL_FLOW_MIN_TIME_LAG		= CONF_PREFIX + "ControlFlowMinTimeLag";
	public static final String	CONF_CONTROL_FLOW_MAX_TIME_LAG		= CONF_PREFIX + "ControlFlowMaxTimeLag";

	/**
	 * Read as a boolean that defaults to false; when it is true, transform reuses the time base
	 * node as the creation event instead of asking the subclass for one.
	 */
	public static final String	CONF_NO_INSTANCE_CREATION_EVENT		= CONF_PREFIX + "NoInstanceCreationEvent";				// no instance creation event is represented
	public static final String	CONF_NO_DISTINCT_TIMEBASE_EVENT		= CONF_PREFIX + "NoDistinctTimeBaseEvent";				// no time base event is represented

	/**
	 * These fallbacks are only consulted inside readConfiguration, where each is turned into a
	 * long through toMilliseconds and then rebuilt by longToTimeDistance.
	 */
	public static TimeDistance	DEFAULT_NODE_MIN_DURATION			= DefaultTimeDistance.EPSILON_TIME_DISTANCE;
	public static TimeDistance	DEFAULT_NODE_MAX_DURATION			= DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE;

	public static TimeDistance	DEFAULT_STRUCTURE_NODE_MIN_DURATION	= DefaultTimeDistance.EPSILON_TIME_DISTANCE;
	public static TimeDistance	DEFAULT_STRUCTURE_NODE_MAX_DURATION = new DefaultTimeDistance(5, 0, 0, 0, 0);

	public static TimeDistance	DEFAULT_STRUCTURE_NODE_MIN_TIME_LAG	= DefaultTimeDistance.EPSILON_TIME_DISTANCE;
	public static TimeDistance	DEFAULT_STRUCTURE_NODE_MAX_TIME_LAG	= DefaultTimeDistance.ONE_TIME_DISTANCE;

	public static TimeDistance	DEFAULT_CONTROL_FLOW_MIN_TIME_LAG	= DefaultTimeDistance.EPSILON_TIME_DISTANCE;
	public static TimeDistance	DEFAULT_CONTROL_FLOW_MAX_TIME_LAG	= DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE;

	/**
	 * Minimum duration of activities
	 */
	protected TimeDistance		NODE_MIN_DURATION;

	/**
	 * Maximum duration of activities
	 */
	protected TimeDistance		NODE_MAX_DURATION;

	/**
	 * Minimum duration of structure nodes
	 */
	protected TimeDistance		STRUCTURE_NODE_MIN_DURATION;

	/**
	 * Maximum duration of structure nodes
	 */
	protected TimeDistance		STRUCTURE_NODE_MAX_DURATION;

	/**
	 * Minimum time lag between nodes inside blocks
	 */
	protected TimeDistance		STRUCTURE_NODE_MIN_TIME_LAG;

	/**
	 * Maximum time lag between nodes inside blocks.
	 */
	protected TimeDistance		STRUCTURE_NODE_MAX_TIME_LAG;

	/**
	 * Minimum time lag between nodes not in a block
	 */
	protected TimeDistance		CONTROL_FLOW_MIN_TIME_LAG;

	/**
	 * Maximum time lag between nodes not in a block
	 */
	protected TimeDistance		CONTROL_FLOW_MAX_TIME_LAG;

	/**
	 * Filled by readConfiguration; transform checks NO_INSTANCE_CREATION_EVENT before building the
	 * creation event.
	 */
	protected boolean			NO_INSTANCE_CREATION_EVENT;
	protected boolean			NO_DISTINCT_TIMEBASE_EVENT;

	/**
	 * Source graph that every transformation step queries for node types, control successors,
	 * branch IDs, durations and constraints.
	 */
	protected TemporalTemplate	template;

	/**
	 * Number of extra loop iterations to unroll. transformLoopContent calls itself lookAhead
	 * times, each time with an incremented iteration chain, so each loop body is emitted lookAhead
	 * + 1 times. With 2 it is emitted for the current iteration and the next two, and each copy
	 * gets its own loop start and end nodes.
	 */
	private int					lookAhead;

	/**
	 * Time points of the current run; created fresh by transform, so addNode and addEdge only work
	 * while a transform is running or after one has run.
	 */
	private List<N>				nodes;

	/**
	 * Edges of the current run. Only addEdge adds to this list, and it merges any edge whose
	 * source and target match an existing one, so each ordered pair of nodes has at most one edge.
	 */
	private List<E>				edges;

	/**
	 * Every mapping from a template node (in one iteration) to its TCN events, registered through
	 * addNodeMapping. findNode and findNodes search it linearly after the structure walk.
	 */
	private Collection<NodeMapping<N>>	nodeMapping;

	/**
	 * These three are cleared at the start of transform and set only after createTCN returns, so
	 * they stay null if a run throws before then.
	 */
	private N					instanceCreationTimePoint;
	private N					instanceStartTimePoint;
	private N					instanceEndTimePoint;

	/**
	 * Never null after setConfiguration; a null argument is replaced by an empty configuration.
	 */
	protected Configuration		configuration;

	/**
	 * A look-ahead of 0 means no unrolling: each loop body appears once.
	 */
	public TCNTransformation(Configuration configuration, TemporalTemplate template) {
		this(configuration, template, 0);
	}

	/**
	 * setConfiguration calls the overridable readConfiguration from inside this constructor. An
	 * override therefore runs before the field initializers of any subclass.
	 */
	public TCNTransformation(Configuration configuration, TemporalTemplate template, int lookAhead) {
		this.template = template;
		this.lookAhead = lookAhead;
		setConfiguration(configuration);
	}

	/**
	 * An empty BaseConfiguration holds no keys, so every getLong and getBoolean in
	 * readConfiguration falls back to its default.
	 */
	protected void setConfiguration(Configuration configuration) {
		if (configuration == null) {
			this.configuration = new BaseConfiguration();
		} else {
			this.configuration = configuration;
		}

		// The bounds are re-read on every call, so setting a new configuration replaces all eight
		// bounds and both flags at once.
		readConfiguration();
	}

	/**
	 * Each key falls back to its DEFAULT_ constant converted to a long. The bound fields are
	 * therefore always rebuilt through longToTimeDistance and are never the default objects
	 * themselves.
	 */
	protected void readConfiguration() {
		NODE_MIN_DURATION = longToTimeDistance(configuration.getLong(CONF_NODE_MIN_DURATION,
				DEFAULT_NODE_MIN_DURATION.toMilliseconds()));
		NODE_MAX_DURATION = longToTimeDistance(configuration.getLong(CONF_NODE_MAX_DURATION,
				DEFAULT_NODE_MAX_DURATION.toMilliseconds()));

		STRUCTURE_NODE_MIN_DURATION = longToTimeDistance(configuration.getLong(CONF_STRUCTURE_NODE_MIN_DURATION,
				DEFAULT_STRUCTURE_NODE_MIN_DURATION.toMilliseconds()));
		STRUCTURE_NODE_MAX_DURATION = longToTimeDistance(configuration.getLong(CONF_STRUCTURE_NODE_MAX_DURATION,
				DEFAULT_STRUCTURE_NODE_MAX_DURATION.toMilliseconds()));

		STRUCTURE_NODE_MIN_TIME_LAG = longToTimeDistance(configuration.getLong(CONF_STRUCTURE_NODE_MIN_TIME_LAG,
				DEFAULT_STRUCTURE_NODE_MIN_TIME_LAG.toMilliseconds()));
		STRUCTURE_NODE_MAX_TIME_LAG = longToTimeDistance(configuration.getLong(CONF_STRUCTURE_NODE_MAX_TIME_LAG,
				DEFAULT_STRUCTURE_NODE_MAX_TIME_LAG.toMilliseconds()));

		CONTROL_FLOW_MIN_TIME_LAG = longToTimeDistance(configuration.getLong(CONF_CONTROL_FLOW_MIN_TIME_LAG,
				DEFAULT_CONTROL_FLOW_MIN_TIME_LAG.toMilliseconds()));
		CONTROL_FLOW_MAX_TIME_LAG = longToTimeDistance(configuration.getLong(CONF_CONTROL_FLOW_MAX_TIME_LAG,
				DEFAULT_CONTROL_FLOW_MAX_TIME_LAG.toMilliseconds()));

		NO_INSTANCE_CREATION_EVENT = configuration.getBoolean(CONF_NO_INSTANCE_CREATION_EVENT, false);
		NO_DISTINCT_TIMEBASE_EVENT = configuration.getBoolean(CONF_NO_DISTINCT_TIMEBASE_EVENT, false);
	}

	/**
	 * Puts the whole count into the first of six DefaultTimeDistance components and sets the other
	 * five to zero.
	 */
	protected TimeDistance longToTimeDistance(long miliseconds) {
		return new DefaultTimeDistance(miliseconds, 0, 0, 0, 0, 0);
	}

	/**
	 * Every call resets nodes, edges, mappings and the result fields, so one instance can be
	 * transformed more than once; mappings from an earlier run are replaced, not added to. The
	 * order matters. Nodes must exist before addEdge accepts an edge between them. Sync edges,
	 * time lags and the process duration come after the structure walk, because they look up node
	 * mappings that the walk creates.
	 */
	public TCN<N, E> transform() {
		this.nodes = new ArrayList<N>();
		this.edges = new ArrayList<E>();
		this.nodeMapping = new ArrayList<NodeMapping<N>>();
		this.instanceCreationTimePoint = null;
		this.instanceEndTimePoint = null;
		this.instanceStartTimePoint = null;

		// "global" time base
		N timeBaseNode = getTimeBaseNode();
		// Added first so that edges from the time base, such as the creation edge or fixed-date
		// edges, pass the endpoint check in addEdge.
		addNode(timeBaseNode);

		// The whole process is treated as one sequence running from these two IDs.
		int startNodeID = template.getStartNode().getID();
		int endNodeID = template.getEndNode().getID();

		// Root label and root iteration chain. Loops extend the chain with subIteration and
		// incrementIteration, and branches derive their labels from this root.
		Label branches = createInitialBranch();
		IterationChain iterationChain = new IterationChain(startNodeID);

		N instanceCreationEvent;

		// create process instance creation event
		if (NO_INSTANCE_CREATION_EVENT) {
			instanceCreationEvent = getTimeBaseNode();
		} else {
			instanceCreationEvent = transformInstanceCreationEvent(iterationChain, branches);
		}

		// Returns the first and last node mappings of the process; all later steps hang off these
		// two.
		Tuple<NodeMapping<N>, NodeMapping<N>> boundary = transformSequenceBlock(startNodeID, endNodeID, iterationChain,
				branches);

		// Identity check: when the creation event is the time base itself, a self edge is not
		// created.
		if (instanceCreationEvent != timeBaseNode) {
			createTCNEdge(timeBaseNode, instanceCreationEvent, branches, CONTROL_FLOW_MIN_TIME_LAG,
					CONTROL_FLOW_MAX_TIME_LAG, true);
		}

		N startNodeStartEvent = boundary.getFirst().getStartNode();
		// A subclass may map the start node's start event to the creation event itself; in that
		// case no edge is added.
		if (startNodeStartEvent != instanceCreationEvent) {
			createTCNEdge(instanceCreationEvent, startNodeStartEvent, branches, CONTROL_FLOW_MIN_TIME_LAG,
					CONTROL_FLOW_MAX_TIME_LAG, true);
		}

		// process sync edges
		processSyncEdges();
		// process (global) process duration constraints
		transformProcessDuration(boundary.getFirst(), boundary.getSecond());
		// process relative time lags
		transformTimeLags();
		// process (global) process validity period
		transformProcessValidityPeriod(boundary.getFirst(), boundary.getSecond());

		// The TCN is built from the live lists of this run, which later transform calls replace
		// with new lists.
		ChangeableTCN<N, E> tcn = createTCN(nodes, edges, nodeMapping);

		// Published only after a successful build, so the getters never expose events from a
		// half-built network.
		this.instanceCreationTimePoint = instanceCreationEvent;
		this.instanceStartTimePoint = boundary.getFirst().getStartNode();
		this.instanceEndTimePoint = boundary.getSecond().getEndNode();

		return tcn;
	}

	/**
	 * Returns the creation time point for the process instance after
	 * transformation
	 *
	 * @return the creation time point or <code>null</code> if no
	 *         transformation was performed yet
	 */
	public N getProcessCreationTimePoint() {
		return instanceCreationTimePoint;
	}

	/**
	 * Returns the start time point for the process instance after
	 * transformation
	 *
	 * @return the start time point or <code>null</code> if no transformation
	 *         was performed yet
	 */
	public N getProcessStartTimePoint() {
		return instanceStartTimePoint;
	}

	/**
	 * Returns the end time point for the process instance after transformation
	 *
	 * @return the end time point or <code>null</code> if no transformation was
	 *         performed yet
	 */
	public N getProcessEndTimePoint() {
		return instanceEndTimePoint;
	}

	/**
	 * Returns the mapping between nodes in the {@link TemporalTemplate} and the
	 * created TCN. There can be several mappings for each node, if the node is
	 * part of an iteration.
	 *
	 * @return the mapping between nodes in the {@link TemporalTemplate} and the
	 *         created TCN
	 */
	public Collection<NodeMapping<N>> getNodeMapping() {
		return nodeMapping;
	}

	protected abstract N getTimeBaseNode();

	protected abstract ChangeableTCN<N, E> createTCN(Collection<N> nodes, Collection<E> edges,
			Collection<NodeMapping<N>> nodeMapping);

	/**
	 * Transforms a sequential block of the {@link TemporalTemplate} graph
	 * structure.
	 *
	 * @param startNodeID
	 *            the ID of the start node of the sequence
	 * @param endNodeID
	 *            the ID of the end node of the sequence
	 * @param iterationChain
	 *            the iteration chain of nested iteration blocks
	 * @param branches
	 *            the branch label the sequence starts with
	 * @return the entry and exit of the sequential structure
	 */
	protected Tuple<NodeMapping<N>,NodeMapping<N>> transformSequenceBlock(int startNodeID, int endNodeID,
			IterationChain iterationChain, Label branches) {
		// The first mapping found in the sequence, returned as its entry.
		NodeMapping<N> startNode = null;

		// The mapping that the next node is linked from. Inside blocks this is the block's join
		// node, not its last inner node.
		NodeMapping<N> latestNodeProcessed = null;

		int currentNodeID = startNodeID;

		Label currentBranches = branches;

		// Leaves only by return or exception. The walk therefore relies on endNodeID, or an end
		// flow node, being reachable by following control successors.
		while (true) {
			NodeType nodeType = template.getNodeType(currentNodeID);
			switch (nodeType) {
			// Plain activity. It is linked from the previous mapping with control-flow bounds and
			// a null label, so transformControlEdge merges the labels of the two events.
			case NT_NORMAL:
				NodeMapping<N> node = transformActivity(currentNodeID, iterationChain, currentBranches);
				if (startNode == null) {
					startNode = node;
				}
				if (latestNodeProcessed != null) {
					transformControlEdge(latestNodeProcessed, node, null);
				}
				latestNodeProcessed = node;

				// For non-end nodes, only the first control successor is followed, so a plain
				// activity is expected to have exactly one.
				if (currentNodeID == endNodeID) {
					return new Tuple<NodeMapping<N>,NodeMapping<N>>(startNode, latestNodeProcessed);
				} else {
					// traverse control edges
					currentNodeID = (template.getSuccByEdgeType(currentNodeID, EdgeType.ET_CONTROL))[0];
				}
				break;
			// The process start replaces any earlier entry and gets no incoming edge; edges from
			// the creation event are added later by transform.
			case NT_STARTFLOW:
				NodeMapping<N> processStartNode = transformProcessStartNode(currentNodeID, iterationChain, currentBranches);
				startNode = processStartNode;
				latestNodeProcessed = processStartNode;

				// traverse control edges
				currentNodeID = (template.getSuccByEdgeType(currentNodeID, EdgeType.ET_CONTROL))[0];

				break;
			// Returns at the end flow node whether or not endNodeID was reached. The edge into it
			// uses the structure-node lag bounds instead of the control-flow ones.
			case NT_ENDFLOW:
				NodeMapping<N> processEndNode = transformProcessEndNode(currentNodeID, iterationChain, currentBranches);
				if (latestNodeProcessed != null) {
					transformControlEdge(latestNodeProcessed, processEndNode, null, STRUCTURE_NODE_MIN_TIME_LAG,
							STRUCTURE_NODE_MAX_TIME_LAG);
				}
				return new Tuple<NodeMapping<N>,NodeMapping<N>>(startNode, processEndNode);
			// A block is transformed as a whole between its split or loop start and the matching
			// join or loop end. The asserts check that the handler returns mappings for exactly
			// these two nodes.
			case NT_XOR_SPLIT:
			case NT_AND_SPLIT:
			case NT_STARTLOOP:
				int blockStartNode = currentNodeID;
				int blockEndNode = template.getNodeCorrespondingBlockNodeID(blockStartNode);

				Tuple<NodeMapping<N>,NodeMapping<N>> block = transformBlock(blockStartNode, blockEndNode, iterationChain, currentBranches);

				assert block.getFirst().getNodeInstance().getNodeID() == blockStartNode;
				assert block.getSecond().getNodeInstance().getNodeID() == blockEndNode;

				if (startNode == null) {
					startNode = block.getFirst();
				}
				if (latestNodeProcessed != null) {
					// AND and loop entries get the current label and structure-node lag bounds.
					// XOR entries get a null label, so the label is merged from both events, and
					// control-flow bounds.
					if (NodeType.NT_AND_SPLIT.equals(nodeType) || NodeType.NT_STARTLOOP.equals(nodeType)) {
						transformControlEdge(latestNodeProcessed, block.getFirst(), currentBranches, STRUCTURE_NODE_MIN_TIME_LAG,
								STRUCTURE_NODE_MAX_TIME_LAG);
					} else {
						transformControlEdge(latestNodeProcessed, block.getFirst(), null);
					}
				}
				latestNodeProcessed = block.getSecond();
				// Later nodes carry the label of the join's outgoing event. For example, after an
				// XOR block they carry the merged label that transformXORJoinNode received.
				currentBranches = latestNodeProcessed.getSuffixNode().getLabel();

				// When the block's join is the end of the sequence, the walk stops here; otherwise
				// it continues at the join's first control successor, skipping the block's inside,
				// which the block handler already built.
				if (endNodeID == blockEndNode) {
					return new Tuple<NodeMapping<N>, NodeMapping<N>>(startNode, latestNodeProcessed);
				} else {
					// jump over block
					int succNodeID = (template.getSuccByEdgeType(blockEndNode, EdgeType.ET_CONTROL))[0];
					currentNodeID = succNodeID;
				}
				break;
			default:
				// Join nodes, loop ends and any other type are never reached directly, because
				// blocks are skipped from split to join; meeting one here aborts the whole
				// transform.
				throw new IllegalArgumentException(currentNodeID + " " + nodeType);
			}
		}
	}

	protected Tuple<NodeMapping<N>,NodeMapping<N>> transformBlock(int startNodeID, int endNodeID,
			IterationChain iterationChain, Label branches) {
		// Chooses the handler by the type of the block's first node; any type other than the three
		// split kinds is rejected.
		NodeType blockType = template.getNodeType(startNodeID);
		switch (blockType) {
		case NT_AND_SPLIT:
			return transformANDBlock(startNodeID, endNodeID, iterationChain, branches);
		case NT_XOR_SPLIT:
			return transformXORBlock(startNodeID, endNodeID, iterationChain, branches);
		case NT_STARTLOOP:
			return transformLoopBlock(startNodeID, endNodeID, iterationChain, branches);
		default:
			throw new IllegalArgumentException();
		}
	}

	protected Tuple<NodeMapping<N>,NodeMapping<N>> transformANDBlock(int startNodeID, int endNodeID,
			IterationChain iteration, Label branches) {
		// The AND block is built in two passes. The first transforms every branch so that their
		// end labels can be merged. The join is then created with the merged label. The second
		// pass wires split-to-branch and branch-to-join edges.
		NodeType blockType = template.getNodeType(startNodeID);
		if (blockType != NodeType.NT_AND_SPLIT) {
			throw new IllegalArgumentException();
		}

		Label currentBranches = branches;

		SplitNodeMapping<N> splitNode = transformANDSplit(startNodeID, iteration, currentBranches);

		// Index i pairs control successor i with suffix event i of the split and prefix event i of
		// the join. The subclass's split and join must therefore expose one event per successor,
		// in this order.
		int[] succs = template.getSuccByEdgeType(startNodeID, EdgeType.ET_CONTROL);

		@SuppressWarnings("unchecked")
		Tuple<NodeMapping<N>,NodeMapping<N>>[] branchBlocks = new Tuple[succs.length];
		Label[] newBranches = new Label[succs.length];

		for (int i = 0; i < succs.length; i++) {
			N splitNodeEndEvent = splitNode.getSuffixNode(i);
			int branchStartNode = succs[i];
			// A successor that is the join itself is an empty branch. It has no block, and its
			// label is that of the split's outgoing event.
			if (branchStartNode == endNodeID) {
				branchBlocks[i] = null;
				newBranches[i] = splitNodeEndEvent.getLabel();
			} else {
				int branchID = template.getNodeBranchID(branchStartNode);
				int branchEndNode = ProcessModelTools.getBranchEndNode(template, startNodeID, branchID);

				// Each branch starts with the label the AND block received, not the label of the
				// split's i-th outgoing event. Its end node is found by branch ID.
				branchBlocks[i] = transformSequenceBlock(branchStartNode, branchEndNode, iteration, currentBranches);

				newBranches[i] = branchBlocks[i].getSecond().getSuffixNode().getLabel();
			}
		}

		// The join node must be created after all branches, because its label comes from merging
		// every branch's final label.
		currentBranches = mergeANDBranches(currentBranches, newBranches);

		JoinNodeMapping<N> joinNode = transformANDJoin(endNodeID, iteration, currentBranches);

		for (int i = 0; i < branchBlocks.length; i++) {
			Tuple<NodeMapping<N>,NodeMapping<N>> b = branchBlocks[i];
			N splitNodeEndEvent = splitNode.getSuffixNode(i);
			N joinNodeStartEvent = joinNode.getPrefixNode(i);

			// Edges for non-empty branches use control-flow bounds, with the label of the split
			// event going in and the branch-end event coming out. An empty branch gets one direct
			// split-to-join edge.
			if (b != null) {
				N branchStartNodeStartEvent = b.getFirst().getPrefixNode();
				// split -> branch start
				transformControlEdge(splitNode, splitNodeEndEvent, b.getFirst(), branchStartNodeStartEvent,
						splitNodeEndEvent.getLabel());
				// branch end -> join
				N branchEndNodeEndEvent = b.getSecond().getSuffixNode();
				transformControlEdge(b.getSecond(), branchEndNodeEndEvent, joinNode, joinNodeStartEvent,
						branchEndNodeEndEvent.getLabel());
			} else {
				transformControlEdge(splitNode, splitNodeEndEvent, joinNode, joinNodeStartEvent,
						splitNodeEndEvent.getLabel());
			}
		}

		return new Tuple<NodeMapping<N>,NodeMapping<N>>(splitNode, joinNode);
	}

	protected Tuple<NodeMapping<N>, NodeMapping<N>> transformXORBlock(int startNodeID, int endNodeID,
			IterationChain iteration, Label branches) {
		NodeType blockType = template.getNodeType(startNodeID);
		if (blockType != NodeType.NT_XOR_SPLIT) {
			throw new IllegalArgumentException();
		}

		Label currentBranches = branches;

		// The XOR block follows the AND pattern, but each branch starts with the label of its own
		// decision event, so every event inside a branch carries that branch's label.
		SplitNodeMapping<N> xorSplitNode = transformXORSplitNode(startNodeID, iteration, currentBranches);

		int[] succs = template.getSuccByEdgeType(startNodeID, EdgeType.ET_CONTROL);

		@SuppressWarnings("unchecked")
		Tuple<NodeMapping<N>,NodeMapping<N>>[] branchBlocks = new Tuple[succs.length];
		Label[] newBranchPaths = new Label[succs.length];

		for (int i = 0; i < succs.length; i++) {
			int branchStartNode = succs[i];
			N branchDecisionEvent = xorSplitNode.getSuffixNode(i);

			Label newBranch = branchDecisionEvent.getLabel();
			// A successor that is the XOR join is an empty branch. Its path label is the decision
			// event's label, and it is wired directly to the join in the second loop.
			if (branchStartNode == endNodeID) {
				newBranchPaths[i] = newBranch;
				branchBlocks[i] = null;
			} else {
				int branchID = template.getNodeBranchID(branchStartNode);
				int branchEndNode = ProcessModelTools.getBranchEndNode(template, startNodeID, branchID);

				Tuple<NodeMapping<N>, NodeMapping<N>> b = transformSequenceBlock(branchStartNode,
						branchEndNode, iteration, newBranch);

				N branchStartEvent = b.getFirst().getPrefixNode();

				// Unlike the AND block, the edge from split to branch start is created at once,
				// because the decision event and the branch already exist.
				transformControlEdge(xorSplitNode, branchDecisionEvent, b.getFirst(), branchStartEvent, newBranch);
				branchBlocks[i] = b;

				newBranchPaths[i] = b.getSecond().getSuffixNode().getLabel();
			}
		}

		// The XOR join gets the merge of every branch's final label and is created only after all
		// branches exist.
		currentBranches = mergeXORBranches(currentBranches, newBranchPaths);

		JoinNodeMapping<N> xorJoinNode = transformXORJoinNode(endNodeID, iteration, currentBranches);

		for (int i = 0; i < branchBlocks.length; i++) {
			N xorJoinStartEvent = xorJoinNode.getPrefixNode(i);
			Tuple<NodeMapping<N>,NodeMapping<N>> b = branchBlocks[i];

			// Edges from a branch end to the join use the structure-node lag bounds; the direct
			// edge of an empty branch uses control-flow bounds.
			if (b != null) {
				N branchEndEvent = b.getSecond().getSuffixNode();
				transformControlEdge(b.getSecond(), branchEndEvent, xorJoinNode, xorJoinStartEvent,
						branchEndEvent.getLabel(), STRUCTURE_NODE_MIN_TIME_LAG, STRUCTURE_NODE_MAX_TIME_LAG);
			} else {
				N branchDecisionEvent = xorSplitNode.getSuffixNode(i);
				transformControlEdge(xorSplitNode, branchDecisionEvent, xorJoinNode, xorJoinStartEvent,
						branchDecisionEvent.getLabel());
			}
		}

		return new Tuple<NodeMapping<N>,NodeMapping<N>>(xorSplitNode, xorJoinNode);
	}

	protected Tuple<NodeMapping<N>,NodeMapping<N>> transformLoopBlock(int startNodeID, int endNodeID,
			IterationChain iteration, Label branches) {
		NodeType blockType = template.getNodeType(startNodeID);
		if (blockType != NodeType.NT_STARTLOOP) {
			throw new IllegalArgumentException();
		}

		// Nodes inside the loop are identified by this extended iteration chain. A loop node and
		// the same node outside the loop therefore get different mappings, and findNode tells them
		// apart.
		IterationChain newIteration = iteration.subIteration(startNodeID);

		Tuple<NodeMapping<N>, NodeMapping<N>> blockNodes = transformLoopContent(startNodeID, endNodeID,
				newIteration, branches, lookAhead);

		return blockNodes;
	}

	protected Tuple<NodeMapping<N>,NodeMapping<N>> transformLoopContent(int startNodeID, int endNodeID,
			IterationChain iteration, Label branches, int lookAhead) {
		// On the loop start, suffix 0 is the repeat path and suffix 1 is the exit path; on the
		// loop end, prefix 0 and prefix 1 are the matching entries. These indexes agree with
		// REPEAT_BRANCH and EXIT_BRANCH.
		SplitNodeMapping<N> loopStartNode = transformLoopStartNode(startNodeID, iteration, branches);

		int[] succs = template.getSuccByEdgeType(startNodeID, EdgeType.ET_CONTROL);
		int branchStartNode = succs[0];

		int branchEndNode = 0;

		Label exitBranch = loopStartNode.getSuffixNode(1).getLabel();

		// for the first iteration, just add the link from the loop start node
		NodeMapping<N> latestNode = loopStartNode;
		N latestEvent = loopStartNode.getSuffixNode(0);
		Label repeatBranch = latestEvent.getLabel();

		Tuple<NodeMapping<N>, NodeMapping<N>> branchBlock;
		// An empty loop body leaves latestNode as the loop start and latestEvent as its repeat
		// event, so the repeat edge later runs straight from start to end.
		if (branchStartNode == endNodeID) {
			branchBlock = null;
		} else {
			int branchID = template.getNodeBranchID(branchStartNode);
			branchEndNode = ProcessModelTools.getBranchEndNode(template, startNodeID, branchID);

			// The body is built with the repeat event's label and then linked from that event with
			// control-flow bounds. Afterwards the body end becomes the point where the next copy
			// or the loop end attaches.
			branchBlock = transformSequenceBlock(branchStartNode, branchEndNode, iteration, repeatBranch);

			N loopIterationEvent = loopStartNode.getSuffixNode(0);
			N branchStartEvent = branchBlock.getFirst().getPrefixNode();

			transformControlEdge(loopStartNode, loopIterationEvent, branchBlock.getFirst(), branchStartEvent,
					repeatBranch);

			latestNode = branchBlock.getSecond();
			latestEvent = latestNode.getSuffixNode();
			repeatBranch = latestEvent.getLabel();
		}

		// look ahead
		if (lookAhead > 0) {
			Tuple<NodeMapping<N>, NodeMapping<N>> loopContent = transformLoopContent(startNodeID, endNodeID,
					iteration.incrementIteration(), repeatBranch, lookAhead - 1);

			NodeMapping<N> loopContentStart = loopContent.getFirst();

			transformControlEdge(latestNode, latestEvent, loopContentStart, loopContentStart.getPrefixNode(),
					repeatBranch);

			latestNode = loopContent.getSecond();
			latestEvent = latestNode.getSuffixNode();
		}

		// connect latest node with loop end node
		JoinNodeMapping<N> loopEndNode = transformLoopEndNode(endNodeID, iteration, branches);

		// The exit edge runs from the start's exit event to end prefix 1. The repeat edge runs
		// from the last body or unrolled copy to end prefix 0. Both use control-flow bounds.
		transformControlEdge(loopStartNode, loopStartNode.getSuffixNode(1), loopEndNode, loopEndNode.getPrefixNode(1),
				exitBranch);
		transformControlEdge(latestNode, latestEvent, loopEndNode, loopEndNode.getPrefixNode(0), repeatBranch);

		return new Tuple<NodeMapping<N>, NodeMapping<N>>(loopStartNode, loopEndNode);
	}

	protected abstract JoinNodeMapping<N> transformLoopEndNode(int nodeID, IterationChain iterationChain, Label branches);

	protected abstract SplitNodeMapping<N> transformLoopStartNode(int nodeID, IterationChain iterationChain,
			Label branches);

	/**
	 * Each bound falls back to its configured node default on its own. For example, a node with
	 * only a maximum duration keeps NODE_MIN_DURATION as its minimum.
	 */
	protected TCNActivityDuration getActivityDuration(int nodeID) {
		TemporalNode node = template.getNode(nodeID);
		ActivityDuration activityDuration = node.getActivityDuration();
		TimeDistance flexibleMinDuration = NODE_MIN_DURATION;
		TimeDistance flexibleMaxDuration = NODE_MAX_DURATION;
		if (activityDuration != null) {
			TimePoint lowerMinimumDuration = activityDuration.getMinimumDuration();
			if (lowerMinimumDuration != null) {
				flexibleMinDuration = new DefaultTimeDistance(lowerMinimumDuration);
			}
			TimePoint flexibleMaximumDuration = activityDuration.getMaximumDuration();
			if (flexibleMaximumDuration != null) {
				flexibleMaxDuration = new DefaultTimeDistance(flexibleMaximumDuration);
			}
		}

		return new TCNActivityDuration(flexibleMinDuration, flexibleMaxDuration);
	}

	/**
	 * A sync edge is resolved per iteration. For each mapping of the source node, only the
	 * destination mapping with an equal iteration chain is used, and the edge runs from the
	 * source's end event to the destination's start event. When there is no such destination, no
	 * edge is made.
	 */
	protected void processSyncEdges() {
		for (StructuredEdge syncEdge : template.getEdgeStructure(EdgeType.ET_SYNC)) {
			for (NodeMapping<N> source : findNodes(syncEdge.getSourceNodeID())) {
				NodeMapping<N> destination = findNode(syncEdge.getDestinationNodeID(), source.getNodeInstance()
						.getIteration());
				if (destination != null) {
					N e1 = source.getEndNode();
					N e2 = destination.getStartNode();
					Label branches = mergeBranches(e1, e2);
					transformSyncEdge(e1, e2, branches);
				}
			}
		}
	}

	/**
	 * Bounds the time from the end event of the process start node to the start event of the
	 * process end node. It is not marked as control flow and uses the end event's label.
	 */
	protected void transformProcessDuration(NodeMapping<N> startNode, NodeMapping<N> endNode) {
		Interval<TimeDistance> processDuration = getProcessDuration();
		N processStartNodeEndEvent = startNode.getEndNode();
		N processEndNodeStartEvent = endNode.getStartNode();
		Label branches = processEndNodeStartEvent.getLabel();
		createTCNEdge(processStartNodeEndEvent, processEndNodeStartEvent, branches, processDuration.getMinValue(),
				processDuration.getMaxValue(), false);
	}

	/**
	 * Runs every constraint edge of the template through transformTimeLag. Like sync edges, these
	 * are paired per iteration chain.
	 */
	protected void transformTimeLags() {
		for (StructuredConstraintEdge ste : template.getConstraintEdgeStructure()) {
			transformTimeLag(ste);
		}
	}

	protected void transformTimeLag(StructuredConstraintEdge ste) {
		for (TimeLag timeLag : template.getTimeLagsConstraint(ste.getSourceNodeID(), ste.getDestinationNodeID())) {
			// Null entries in the list of lags are skipped. Each remaining lag is applied to every
			// iteration copy of the source that has a matching destination.
			if (timeLag != null) {
				for (NodeMapping<N> source : findNodes(ste.getSourceNodeID())) {
					NodeMapping<N> destination = findNode(ste.getDestinationNodeID(), source.getNodeInstance().getIteration());

					if (destination != null) {
						N sourceEvents;
						N destinationEvents;

						// The relation type picks which event of each node is constrained.
						// END_START, for example, links the source's end event to the
						// destination's start event.
						switch (timeLag.getRelationType()) {
							case START_START:
								sourceEvents = source.getStartNode();
								destinationEvents = destination.getStartNode();
								break;
							case START_END:
								sourceEvents = source.getStartNode();
								destinationEvents = destination.getEndNode();
								break;
							case END_START:
								sourceEvents = source.getEndNode();
								destinationEvents = destination.getStartNode();
								break;
							case END_END:
								sourceEvents = source.getEndNode();
								destinationEvents = destination.getEndNode();
								break;
							default:
								// Any relation type other than the four handled ones aborts the
								// transform.
								throw new RuntimeException();
						}

						transformTimeLag(sourceEvents, destinationEvents, timeLag);
					}
				}
			}
		}
	}

	/**
	 * Adds the lag as a non-control-flow edge labelled with the merged branches of both events,
	 * and returns the computed bounds to the caller.
	 */
	protected Interval<TimeDistance> transformTimeLag(N sourceEvent, N destinationEvent, TimeLag timeLag) {
		Interval<TimeDistance> timeSpan = toTimeSpan(timeLag);
		Label branches = mergeBranches(sourceEvent, destinationEvent);
		createTCNEdge(sourceEvent, destinationEvent, branches, timeSpan.getMinValue(), timeSpan.getMaxValue(), false);
		return timeSpan;
	}

	/**
	 * Creates a time span for a time lag; missing bounds become negative or
	 * positive infinity.
	 * 
	 * @param timeLag the time lag
	 * @return the created time span
	 */
	private Interval<TimeDistance> toTimeSpan(TimeLag timeLag) {
		// A lag with no lower bound gets negative infinity, so the destination event may occur
		// before the source. A lag with no upper bound gets positive infinity.
		TimeDistance minDuration;
		TimePoint minimumTimeLag = timeLag.getLowerMinimumTimeLag();
		if (minimumTimeLag != null) {
			minDuration = new DefaultTimeDistance(minimumTimeLag);
		} else {
			minDuration = DefaultTimeDistance.NEGATIVE_INFINITE_TIME_DISTANCE;
		}
		TimeDistance maxDuration;
		TimePoint maximumTimeLag = timeLag.getUpperMaximumTimeLag();
		if (maximumTimeLag != null) {
			maxDuration = new DefaultTimeDistance(maximumTimeLag);
		} else {
			maxDuration = DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE;
		}
		Interval<TimeDistance> timeSpan = new DefaultInterval<TimeDistance>(minDuration, maxDuration);
		return timeSpan;
	}

	/**
	 * Whether each fixed date is set decides which event is tied to the time base: the start event
	 * for a start date, and the end event for a completion date.
	 */
	protected void processActivityFixedDate(int nodeID, NodeMapping<N> node) {
		TemporalNode n = template.getNode(nodeID);

		FixedDate startFixedDate = n.getStartFixedDate();
		if (startFixedDate != null) {
			N startNode = node.getStartNode();
			createFixedDateForNode(startNode);
		}

		FixedDate completionFixedDate = n.getCompletionFixedDate();
		if (completionFixedDate != null) {
			N endNode = node.getEndNode();
			createFixedDateForNode(endNode);
		}

	}

	/**
	 * Adds a non-control-flow edge from the time base with bounds zero to positive infinity, so
	 * the event cannot lie before the time base. It is used for both start and end events, despite
	 * the parameter name.
	 */
	protected void createFixedDateForNode(N startNode) {
		// TODO add support for start/complete fixed dates (if necessary)
		createTCNEdge(getTimeBaseNode(), startNode, startNode.getLabel(), DefaultTimeDistance.ZERO_TIME_DISTANCE,
				DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE, false);
	}

	protected void processActivityValidityPeriod(int nodeID, NodeMapping<LabeledTimePoint> node) {
	}

	/**
	 * Called last by transform; this base version adds no edges.
	 */
	protected void transformProcessValidityPeriod(NodeMapping<N> startNode, NodeMapping<N> endNode) {
	}

	/**
	 * Defaults to zero through positive infinity. Each bound the template gives replaces its
	 * default on its own.
	 */
	protected Interval<TimeDistance> getProcessDuration() {
		ProcessDuration processDuration = template.getProcessDuration();
		TimeDistance minDuration = DefaultTimeDistance.ZERO_TIME_DISTANCE;
		TimeDistance maxDuration = DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE;
		if (processDuration != null) {
			TimePoint lowerMinimumDuration = processDuration.getMinimumDuration();
			if (lowerMinimumDuration != null) {
				minDuration = new DefaultTimeDistance(lowerMinimumDuration);
			}
			TimePoint upperMaximumDuration = processDuration.getMaximumDuration();
			if (upperMaximumDuration != null) {
				maxDuration = new DefaultTimeDistance(upperMaximumDuration);
			}
		}
		return new DefaultInterval<TimeDistance>(minDuration, maxDuration);
	}

	protected abstract E[] transformSyncEdge(N sourceEvent, N destinationEvent, Label branches);

	/**
	 * Linear scan that returns the first mapping with this node ID and an equal iteration chain,
	 * or null when none exists.
	 */
	private NodeMapping<N> findNode(int nodeID, IterationChain iterationChain) {
		for (NodeMapping<N> m : nodeMapping) {
			if (m.getNodeInstance().getNodeID() == nodeID && m.getNodeInstance().getIteration().equals(iterationChain)) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Collects every mapping of the node, one per iteration copy, in registration order. Returns
	 * an empty array when the node was never mapped.
	 */
	private NodeMapping<N>[] findNodes(int nodeID) {
		Collection<NodeMapping<N>> res = new ArrayList<NodeMapping<N>>();
		for (NodeMapping<N> m : nodeMapping) {
			if (m.getNodeInstance().getNodeID() == nodeID) {
				res.add(m);
			}
		}
		return res.toArray(new NodeMapping[res.size()]);
	}

	protected abstract E[] createTCNEdge(N from, N to, Label branches, TimeDistance minDistance,
			TimeDistance maxDistance, boolean controlFlow);

	protected abstract NodeMapping<N> transformProcessEndNode(int nodeID, IterationChain iterationChain, Label branches);

	protected abstract NodeMapping<N> transformActivity(int nodeID, IterationChain iterationChain, Label branches);

	protected abstract NodeMapping<N> transformProcessStartNode(int nodeID, IterationChain iterationChain,
			Label branches);

	protected abstract JoinNodeMapping<N> transformXORJoinNode(int nodeID, IterationChain iterationChain,
			Label branches);

	protected abstract SplitNodeMapping<N> transformXORSplitNode(int nodeID, IterationChain iterationChain,
			Label branches);

	protected abstract JoinNodeMapping<N> transformANDJoin(int nodeID, IterationChain iterationChain, Label branches);

	protected abstract SplitNodeMapping<N> transformANDSplit(int nodeID, IterationChain iterationChain, Label branches);

	protected abstract Label createInitialBranch();

	protected abstract N transformInstanceCreationEvent(IterationChain iterationChain, Label branches);

	/**
	 * Uses the control-flow lag bounds; a null label is merged from the two events further down.
	 */
	protected void transformControlEdge(NodeMapping<N> pred, NodeMapping<N> succ, Label branches) {
		transformControlEdge(pred, succ, branches, CONTROL_FLOW_MIN_TIME_LAG, CONTROL_FLOW_MAX_TIME_LAG);
	}

	/**
	 * Connects the predecessor's outgoing event to the successor's incoming event.
	 */
	protected void transformControlEdge(NodeMapping<N> pred, NodeMapping<N> succ, Label branches,
			TimeDistance minDistance, TimeDistance maxDistance) {
		N from = pred.getSuffixNode();
		N to = succ.getPrefixNode();
		transformControlEdge(pred, from, succ, to, branches, minDistance, maxDistance);
	}

	protected void transformControlEdge(NodeMapping<N> pred, N from, NodeMapping<N> succ, N to, Label branches) {
		transformControlEdge(pred, from, succ, to, branches, CONTROL_FLOW_MIN_TIME_LAG, CONTROL_FLOW_MAX_TIME_LAG);
	}

	/**
	 * A null label becomes the merge of the target's label with the source's label. After the edge
	 * is created, each mapping records the other mapping on the event that was used, so both ends
	 * know their neighbour through that event.
	 */
	protected void transformControlEdge(NodeMapping<N> pred, N from, NodeMapping<N> succ, N to, Label branches,
			TimeDistance minDistance, TimeDistance maxDistance) {
		if (branches == null) {
			branches = to.getLabel().merge(from.getLabel());
		}
		createTCNEdge(from, to, branches, minDistance, maxDistance, true);
		pred.setBranch(from, succ);
		succ.setBranch(to, pred);
	}

	/**
	 * Merges the branch labels of two events.
	 *
	 * @param first
	 *            the first event
	 * @param second
	 *            the second event
	 * @return a new label which includes both branches
	 */
	protected abstract Label mergeBranches(N first, N second);

	protected abstract Label mergeANDBranches(Label branches, Label[] newBranches);

	protected abstract Label mergeXORBranches(Label branches, Label[] newBranches);

	/**
	 * Returns its argument with its own type, so a subclass can register a mapping and return it
	 * in one expression.
	 */
	protected <M extends NodeMapping<N>> M addNodeMapping(M mapping) {
		nodeMapping.add(mapping);
		return mapping;
	}

	/**
	 * Rejects a node equal to one already present. The exception names the existing node to help
	 * find the duplicate.
	 */
	protected N addNode(N nodeTemplate) {
		if (nodes.contains(nodeTemplate)) {
			int index = nodes.indexOf(nodeTemplate);
			throw new IllegalArgumentException("Node already exists: " + nodeTemplate + " as " + nodes.get(index));
		}
		nodes.add(nodeTemplate);
		return nodeTemplate;
	}

	/**
	 * Both endpoints must already be in the node list. An edge whose source and target are
	 * identical to an existing edge's is merged into it. When mergeEdges returns a new object, the
	 * old edge is swapped out and the new one is moved to the end of the list. The merged edge is
	 * returned, so callers should use the return value rather than the template.
	 */
	protected E addEdge(E edgeTemplate) {
		if (!nodes.contains(edgeTemplate.getSourceNode())) {
			throw new IllegalArgumentException();
		}

		if (!nodes.contains(edgeTemplate.getTargetNode())) {
			throw new IllegalArgumentException();
		}

		for (E e : edges) {
			if (e.getSourceNode() == edgeTemplate.getSourceNode() && e.getTargetNode() == edgeTemplate.getTargetNode()) {
				E edge = mergeEdges(e, edgeTemplate);
				if (edge != e) {
					edges.add(edge);
					edges.remove(e);
				}
				return edge;
			}
		}

		edges.add(edgeTemplate);

		return edgeTemplate;
	}

	protected abstract E mergeEdges(E existing, E additional);

	protected String getNodeName(int nodeID) {
		return template.getNode(nodeID).getName();
	}

	/**
	 * Immutable pair of minimum and maximum activity duration, as produced by getActivityDuration.
	 */
	protected static class TCNActivityDuration {

		public final TimeDistance	minDuration;

		public final TimeDistance	maxDuration;

		public TCNActivityDuration(TimeDistance minDuration, TimeDistance maxDuration) {
			this.minDuration = minDuration;
			this.maxDuration = maxDuration;
		}

	}

	/**
	 * Indexes of the repeat and exit events on loop start and loop end mappings.
	 */
	protected static final int	REPEAT_BRANCH	= 0;
	protected static final int	EXIT_BRANCH		= 1;
}
