package de.bellero.adept2.model.timemodel.tcn;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.globals.TimeModelConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.timemodel.Interval;
import de.bellero.adept2.model.timemodel.TemplateTimeModel;
import de.bellero.adept2.model.timemodel.TimeModelOperations;
import de.bellero.adept2.model.timemodel.defaultimplementation.DefaultInterval;
import de.bellero.adept2.model.timemodel.defaultimplementation.DefaultTimeModelOperations;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.AbstractTCN;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Template time model backed by an STN. Every query looks up node mappings in the single iteration
 * chain built from the start node, then reads the pair of edges between two of their time points.
 */
public class TCNTemplateTimeModel<N extends TCNTimePoint, E extends TCNEdge<N, ?>>
		implements TemplateTimeModel {
	private final STN<N, E> tcn;

	protected Template template;

	/**
	 * Built once from the start node ID and never reassigned, so lookups only find mappings in
	 * that iteration.
	 */
	protected IterationChain iterationChain;

	protected TimeModelOperations timeModelOperations = new DefaultTimeModelOperations();

	/**
	 * The start node ID of the template.
	 */
	private int startNodeID;

	/**
	 * The mappings of the activity instances to the TCN nodes.
	 */
	protected List<NodeMapping<N>> nodeMappings;

	private N processCreationNode;
	private N processStartNode;
	private N processEndNode;
	
	protected Map<Integer, List<URI>> updateTriggers;

	/**
	 * Constructor with template and time constraint network.
	 * 
	 * @param template the process template this time model refers to
	 * @param tcn the initial TCN underlying this template time model
	 * @param nodeMapping the mapping from nodes in the template to nodes in the tcn
	 * @param creationTimePoint the event representing the creation of the process instance
	 * @param startTimePoint the event representing the start of the process
	 * @param endTimePoint the event representing the finish of the process
	 * @param updateTriggers the update triggers per node ID, may be null
	 */
	public TCNTemplateTimeModel(Template template, STN<N, E> tcn,
			Collection<NodeMapping<N>> nodeMapping, N creationTimePoint,
			N startTimePoint, N endTimePoint, Map<Integer, List<URI>> updateTriggers) {

		this.template = template;
		this.tcn = tcn;
		this.processCreationNode = creationTimePoint;
		this.processStartNode = startTimePoint;
		this.processEndNode = endTimePoint;
		
		// The map is copied, so later changes to the caller's map are not seen here, but the URI
		// lists are shared. Null becomes an immutable empty map.
		if(updateTriggers!=null)
			this.updateTriggers = new HashMap<>(updateTriggers);
		else
			this.updateTriggers = Collections.emptyMap();

		// Copied so that adding or removing mappings never touches the caller's collection.
		this.nodeMappings = new ArrayList<>(nodeMapping);
		this.startNodeID = template.getStartNode().getID();
		this.iterationChain = new IterationChain(template.getStartNode().getID());
	}

	@Override
	public UUID getTemplateID() {
		return template.getID();
	}

	@Override
	public Template getBaseTemplate() {
		return template;
	}

	/**
	 * Returns the event object representing the creation of the process instance.
	 * 
	 * @return creation event of the process instance
	 */
	public N getProcessCreationTimePoint() {
		return processCreationNode;
	}

	/**
	 * Returns the event object representing the instance start of the process instance.
	 * 
	 * @return start event of the process instance
	 */
	public N getProcessStartTimePoint() {
		return processStartNode;
	}

	/**
	 * Returns the event object representing the instance finish of the process instance.
	 * 
	 * @return finish event of the process instance
	 */
	public N getProcessEndTimePoint() {
		return processEndNode;
	}

	/**
	 * Returns the NodeMapping for the given node in the given iteration.
	 * 
	 * @param nodeId node ID of the node to map
	 * @param iterationChain iteration of the node
	 * @return The node mapping for this node
	 */
	public NodeMapping<N> getNodeMapping(int nodeId, IterationChain iterationChain) {
		// Linear scan where the first match wins. It returns null if nothing matches, and the
		// query methods below use the result directly, so a queried node must be mapped in the
		// current iteration.
		for(NodeMapping<N> nm : getNodeMapping())
			if(nm.getNodeInstance().getNodeID() == nodeId && nm.getNodeInstance().getIteration().equals(iterationChain))
				return nm;
		return null;
	}

	/**
	 * Returns the node mapping which this node belongs to.
	 * 
	 * @param event time point belonging to the mapping to retrieve
	 * @return the node mapping containing the given node
	 */
	public NodeMapping<N> getNodeMapping(N event) {
		// Matches any mapping whose node set contains the event, not only its start or end node.
		for(NodeMapping<N> nm : getNodeMapping())
			if(nm.getNodes().contains(event))
				return nm;
		return null;
	}

	/**
	 * Returns the mapping of the activity instances to the TCN nodes.
	 * 
	 * @return mappings of the activity instances to the TCN nodes
	 */
	public Collection<NodeMapping<N>> getNodeMapping() {
		// Returns the live list. Changes made through it affect all later lookups.
		return this.nodeMappings;
	}

	/**
	 * Sets the bounding time points of the process instance.
	 * 
	 * @param processCreationNode creation time point
	 * @param processStartNode start of the process
	 * @param processEndNode finish time point of the process
	 */
	public void setProcessBounds(N processCreationNode, N processStartNode, N processEndNode) {
		this.processCreationNode = processCreationNode;
		this.processStartNode = processStartNode;
		this.processEndNode = processEndNode;
	}

	/**
	 * Adds the NodeMapping to the time model and updates the TCN.
	 * 
	 * @param nodeMapping the complete node mapping to insert
	 */
	protected void insertNodeMapping(NodeMapping<N> nodeMapping) {
		// The node mapping should have all nodes set
		assert nodeMapping.checkComplete();

		// Insert all nodes into the time model
		for(N n : nodeMapping.getNodes())
			((AbstractTCN) getBaseTimeModel()).insertTimePoint(n);

		// Add the node mapping to the actual mapping
		this.nodeMappings.add(nodeMapping);
	}

	/**
	 * Removes a node mapping from the time model.
	 * 
	 * @param node The node mapping describing the nodes to remove
	 */
	public void removeNode(NodeMapping<N> node) {
		// Unmapping happens first, then each time point is removed from the network. The base
		// model must be an AbstractTCN, or the cast fails.
		this.nodeMappings.remove(node);

		// Remove all nodes
		for(N n : node.getNodes())
			((AbstractTCN) getBaseTimeModel()).removeTimePoint(n);
	}

	/**
	 * Adds a new node mapping to the time model. All nodes of the mapping must
	 * already exist in the TCN; they are then inserted into the time model.
	 *
	 * The node mapping needs to be complete!
	 * 
	 * @param nodeMapping The node mapping to add
	 */
	public void addNodeMapping(NodeMapping<N> nodeMapping) {
		// Check if all nodes exist
		for(N n : nodeMapping.getNodes())
			if(!tcn.contains(n))
				throw new IllegalArgumentException("Node does not exist: " + n);

		// Every node is checked before any insertion, so a missing node leaves the model
		// unchanged.
		insertNodeMapping(nodeMapping);
	}
	
	@Override
	public Interval<TimeDistance> getProcessDuration() {
		Node startNode = template.getStartNode();
		Node endNode = template.getEndNode();

		NodeMapping<N> startNodeMapping = getNodeMapping(startNode.getID(), iterationChain);
		NodeMapping<N> endNodeMapping = getNodeMapping(endNode.getID(), iterationChain);

		// Measured from the end of the start node to the start of the end node, so both nodes' own
		// durations are excluded.
		return getTimeFrame(startNodeMapping.getEndNode(), endNodeMapping.getStartNode());
	}

	/**
	 * Is able to extract the absolute value out of an edge.
	 * 
	 * @param edge the edge to obtain the value based on the underlying data representation
	 * @return the absolute value of the given edge
	 */
	protected TimeDistance getValue(E edge) {
		// A null edge means there is no constraint in that direction, and the bound is reported as
		// null.
		if(edge == null)
			return null;

		Object value = edge.getValue();

		if(value instanceof LabeledValueSet) {
			LabeledValueSet valueSet = (LabeledValueSet) value;
			// Only checked when assertions are enabled. Otherwise the first value returned by the
			// iterator is used.
			assert valueSet.getLabeledValues().size() == 1;
			LabeledValue label = valueSet.getLabeledValues().iterator().next();
			return label.getValue();
		} else if(value instanceof SimpleConstraintValue) {
			return ((SimpleConstraintValue) value).getValue();
		}

		// Any other value type has no defined absolute value.
		throw new IllegalArgumentException();
	}

	@Override
	public Interval<TimePoint> getProcessStartTimeframe() {
		N timeBase = getTimeBaseEvent();

		NodeMapping<N> startNodeMapping = getNodeMapping(startNodeID, iterationChain);

		// Relative to the time base, which is the start event of the same node, so this spans the
		// start node's own duration.
		return getTimePoint(timeBase, startNodeMapping.getEndNode());
	}

	private N getTimeBaseEvent() {
		NodeMapping<N> startNodeMapping = getNodeMapping(startNodeID, iterationChain);

		// The time base is the start event of the template's start node
		return startNodeMapping.getStartNode();
	}

	@Override
	public Interval<TimePoint> getProcessCompletionTimeframe() {
		Node endNode = template.getEndNode();
		N timeBase = getTimeBaseEvent();

		NodeMapping<N> endNodeMapping = getNodeMapping(endNode.getID(), iterationChain);

		// Completion is the start event of the end node, not its end event.
		return getTimePoint(timeBase, endNodeMapping.getStartNode());
	}

	@Override
	public Interval<TimeDistance> getActivityDuration(int nodeID) {
		NodeMapping<N> nodeMapping = getNodeMapping(nodeID, iterationChain);

		return getTimeFrame(nodeMapping.getStartNode(), nodeMapping.getEndNode());
	}

	@Override
	public Interval<TimePoint> getActivityStartTimeframe(int nodeID) {
		N timeBase = getTimeBaseEvent();

		NodeMapping<N> nodeMapping = getNodeMapping(nodeID, iterationChain);

		return getTimePoint(timeBase, nodeMapping.getStartNode());
	}

	@Override
	public Interval<TimePoint> getActivityCompletionTimeframe(int nodeID) {
		N timeBase = getTimeBaseEvent();

		NodeMapping<N> nodeMapping = getNodeMapping(nodeID, iterationChain);

		return getTimePoint(timeBase, nodeMapping.getEndNode());
	}

	@Override
	public Interval<TimeDistance> getTimeLag(int fromNodeID, int toNodeID, TimeModelConstants.RelationType relationType) {
		NodeMapping<N> fromNodeMapping = getNodeMapping(fromNodeID, iterationChain);
		NodeMapping<N> toNodeMapping = getNodeMapping(toNodeID, iterationChain);

		N fromNode, toNode;
		switch(relationType) {
		case END_START:
			fromNode = fromNodeMapping.getEndNode();
			toNode = toNodeMapping.getStartNode();
			break;
		case START_START:
			fromNode = fromNodeMapping.getStartNode();
			toNode = toNodeMapping.getStartNode();
			break;
		case START_END:
			fromNode = fromNodeMapping.getStartNode();
			toNode = toNodeMapping.getEndNode();
			break;
		case END_END:
			fromNode = fromNodeMapping.getEndNode();
			toNode = toNodeMapping.getEndNode();
			break;
		// An unknown relation type falls back to END_START.
		default:
			fromNode = fromNodeMapping.getEndNode();
			toNode = toNodeMapping.getStartNode();
		}

		return getTimeFrame(fromNode, toNode);
	}

	/**
	 * Returns the underlying base STN of this time model.
	 * 
	 * @return The underlying base STN of this time model.
	 */
	public STN<N, E> getBaseSTN() {
		return tcn;
	}

	/**
	 * Converts the given start and end value to a time point interval.
	 * 
	 * @param minValue the minimal start bound
	 * @param maxValue the maximal start bound
	 * @return the resulting time point interval
	 */
	protected Interval<TimePoint> toInterval(TimeDistance minValue, TimeDistance maxValue) {
		// Only enforced with assertions enabled. getTimePoint passes null when an edge is missing.
		assert minValue != null;
		assert maxValue != null;

		TimePoint min = timeModelOperations.convertToTimePoint(minValue);
		TimePoint max = timeModelOperations.convertToTimePoint(maxValue);

		return new DefaultInterval<>(min, max);
	}

	/**
	 * Same bounds as getTimeFrame, converted to time points relative to the time base.
	 */
	protected Interval<TimePoint> getTimePoint(N from, N to) {
		TimeDistance maxValue;
		TimeDistance minValue;

		// Compares identity, not equality. Following the STN convention, the edge from->to holds
		// the maximum of to minus from, and the reverse edge holds the negated minimum. For
		// example, from->to = 10 and to->from = -3 give the interval [3, 10]. Identical points
		// yield [0, 0].
		if(from != to) {
			E maxEdge = tcn.getEdge(from, to);
			E minEdge = tcn.getEdge(to, from);

			maxValue = getValue(maxEdge);
			TimeDistance timeDistance = getValue(minEdge);
			minValue = (timeDistance != null) ? timeDistance.neg() : null;
		} else {
			minValue = maxValue = DefaultTimeDistance.ZERO_TIME_DISTANCE;
		}

		return toInterval(minValue, maxValue);
	}

	/**
	 * Determines the time frame between the given two nodes.
	 * 
	 * @param from first node
	 * @param to second node
	 * @return time interval between the two nodes
	 */
	protected Interval<TimeDistance> getTimeFrame(N from, N to) {
		TimeDistance maxValue = null;
		TimeDistance minValue = null;

		if(from != to) {
			E maxEdge = tcn.getEdge(from, to);
			E minEdge = tcn.getEdge(to, from);

			maxValue = getValue(maxEdge);
			TimeDistance timeDistance = getValue(minEdge);
			minValue = (timeDistance != null) ? timeDistance.neg() : null;
		} else {
			minValue = maxValue = DefaultTimeDistance.ZERO_TIME_DISTANCE;
		}

		// Either bound may be null when the corresponding edge is absent.
		return new DefaultInterval<>(minValue, maxValue);
	}

	/**
	 * Returns the same network object as getBaseSTN.
	 */
	public TCN<N, ?> getBaseTimeModel() {
		return tcn;
	}

	public Map<Integer, List<URI>> getUpdateTriggers() {
		// A read-only view of the map. The lists inside are not wrapped.
		return Collections.unmodifiableMap(updateTriggers);
	}
	
	public List<URI> getUpdateTrigger(int nodeID) {
		List<URI> list = updateTriggers.get(nodeID);
		if(list != null)
			return Collections.unmodifiableList(list);
		// A node without triggers yields an empty list, never null.
		return Collections.emptyList();
	}
}
