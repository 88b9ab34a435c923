/*
 * Records the changes a delta layer makes to a base template. It tracks added, deleted, changed
 * and moved nodes, data elements, control edges and data edges. The mutators (addNode, deleteEdge,
 * changeDataEdge and the like) only fill ID sets, lists and maps. The DeltaLayer getters read them
 * back per DeltaScope, mostly as fresh arrays or sets. deleteEdge and deleteDataEdge read the
 * template, so setTemplate must have run before they are called; the no-argument constructor
 * leaves it null.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DeltaScope;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutableBusinessProcessProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DeltaLayer;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory.StructuralNodeData;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultDeltaLayer implements DeltaLayer
{

	private static final long		serialVersionUID		= 5981311903304927975L;

	protected Template				template;

	/**
	 * Node objects by ID for both added and changed nodes; a changed node's entry replaces any
	 * earlier object stored under that ID.
	 */
	protected Map<Integer, Node>	nodes					= new HashMap<>();
	/**
	 * Structural data by node ID, written by addNode and by changeStructuralNodeProperties, with
	 * the later write winning.
	 */
	protected Map<Integer, StructuralNodeData> nodeStructures = new HashMap<>();
	/**
	 * ID sets per change kind; a set keeps each ID once, so recording the same node twice has no
	 * effect.
	 */
	protected Set<Integer>			newNodes				= new HashSet<>();
	protected Set<Integer>			deletedNodes			= new HashSet<>();
	/**
	 * Insertion-ordered, so iterating it follows the order in which nodes were first changed; a
	 * later change to the same node replaces its entry.
	 */
	protected Map<Integer, ChangedNodeProperties>
									changedNodeProperties	= new LinkedHashMap<>();
	protected Set<Integer>			changedNodes			= new HashSet<>();
	protected Set<Integer>			movedNodes				= new HashSet<>();

	/**
	 * Data element objects for added and changed elements; deletions record only the ID in
	 * deletedDataElements.
	 */
	protected Map<Integer, DataElement>
									dataElements			= new HashMap<>();
	protected Set<Integer>			newDataElements			= new HashSet<>();
	protected Set<Integer>			deletedDataElements		= new HashSet<>();
	protected Map<Integer, ChangedDataElementData> changedDataElements = new LinkedHashMap<>();

	/**
	 * Lists, not sets: the same edge can appear more than once, and the pred/succ queries return
	 * one entry per occurrence.
	 */
	protected List<StructuredEdge>	newEdges				= new ArrayList<>();
	protected List<StructuredEdge>	deletedEdges			= new ArrayList<>();
	/**
	 * Keyed by a source/destination/type key built in changeEdge, with the changed edge and its
	 * property list as the value.
	 */
	protected final Map<StructuredEdge, DefaultStructuredChangedEdge>
									changedEdges			= new HashMap<>();

	/**
	 * Data edges follow the same pattern as control edges: lists for new and deleted, a map from
	 * edge to its changed record.
	 */
	protected List<StructuredDataEdge>
									newDataEdges			= new ArrayList<>();
	protected List<StructuredDataEdge>
									deletedDataEdges		= new ArrayList<>();
	protected Map<StructuredDataEdge, ChangedDataEdge>
									changedDataEdges		= new HashMap<>();

	public DefaultDeltaLayer()
	{
	}

	public DefaultDeltaLayer(Template _template)
	{
		setTemplate(_template);
	}

	public void setTemplate(Template _template)
	{
		// Rejects null, so a layer built with this constructor or setter always has a template for
		// the delete methods to query.
		if(_template == null)
			throw new RuntimeException("Template for delta layer cannot be null");
		template = _template;
	}

	public Template getTemplate()
	{
		return template;
	}

	/**
	 * Linear scan using equals on each array element; used to test an edge's type against the
	 * requested types.
	 */
	private boolean arrayContains(Object[] array, Object value)
	{
		for(int i = 0;i < array.length;i++)
		{
			if(array[i].equals(value))
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public int[] getPredByEdgeType(DeltaScope scope, int nodeID, EdgeType... edgeTypes)
	{
		// For example, with new edges 3→5, 4→5 and 5→6, NEW with node 5 and no types gives [3, 4].
		// Any scope other than NEW or DELETED throws a RuntimeException.
		switch(scope)
		{
			case NEW:
				return ProcessModelTools.integerToIntArray(getPredNodeIDs(newEdges, nodeID, edgeTypes));
			case DELETED:
				return ProcessModelTools.integerToIntArray(getPredNodeIDs(deletedEdges, nodeID, edgeTypes));
			default:
				throw new RuntimeException("Edge not found!");
		}
	}

	/**
	 * Collects the source IDs of edges that end at nodeID, in list order; an empty edgeTypes array
	 * accepts every type.
	 */
	private List<Integer> getPredNodeIDs(List<StructuredEdge> edgeList, int nodeID, EdgeType[] edgeTypes)
	{
		List<Integer> pred = new ArrayList<>();

		for(StructuredEdge edge : edgeList)
		{
			if(edge.getDestinationNodeID() == nodeID)
			{
				if(edgeTypes.length == 0 || arrayContains(edgeTypes, edge.getEdgeType()))
				{
					pred.add(edge.getSourceNodeID());
				}
			}
		}

		return pred;
	}

	@Override
	public int[] getSuccByEdgeType(DeltaScope scope, int nodeID, EdgeType... edgeTypes)
	{
		// Mirrors getPredByEdgeType but follows edges outward, so for the example above it returns
		// [6]; unlike the pred query, other scopes yield an empty array.
		switch(scope)
		{
			case NEW:
				return ProcessModelTools.integerToIntArray(getSuccNodeIDs(newEdges, nodeID, edgeTypes));
			case DELETED:
				return ProcessModelTools.integerToIntArray(getSuccNodeIDs(deletedEdges, nodeID, edgeTypes));
			default:
				return new int[0];
		}
	}

	/**
	 * Collects the destination IDs of edges leaving nodeID, again accepting all types when
	 * edgeTypes is empty.
	 */
	private List<Integer> getSuccNodeIDs(List<StructuredEdge> edgeList, int nodeID, EdgeType[] edgeTypes)
	{
		List<Integer> pred = new ArrayList<>();

		for(StructuredEdge edge : edgeList)
		{
			if(edge.getSourceNodeID() == nodeID)
			{
				if(edgeTypes.length == 0 || arrayContains(edgeTypes, edge.getEdgeType()))
				{
					pred.add(edge.getDestinationNodeID());
				}
			}
		}
		return pred;
	}

	@Override
	public int[] getNodes(DeltaScope scope)
	{
		// Returns a fresh int array for each call, so callers cannot alter the tracked sets; MOVED
		// holds only IDs given to moveNode.
		switch(scope)
		{
			case NEW:
				return ProcessModelTools.integerToIntArray(newNodes);
			case DELETED:
				return ProcessModelTools.integerToIntArray(deletedNodes);
			case CHANGED:
				return ProcessModelTools.integerToIntArray(changedNodes);
			case MOVED:
				return ProcessModelTools.integerToIntArray(movedNodes);
			default:
				return new int[0];
		}
	}

	@Override
	public Set<StructuredEdge> getEdges(DeltaScope scope, EdgeType... edgeTypes)
	{
		// With no types a plain mutable HashSet copy is returned; with types the filtered set is
		// wrapped unmodifiable. In both cases duplicate list entries collapse by the edges' set
		// equality.
		switch(scope)
		{
			case NEW:
				if(edgeTypes.length == 0)
				{
					return new HashSet<>(newEdges);
				}
				else
				{
					return Collections.unmodifiableSet(getEdgesOfType(newEdges, edgeTypes));
				}
			case DELETED:
				if(edgeTypes.length == 0)
				{
					return new HashSet<>(deletedEdges);
				}
				else
				{
					return Collections.unmodifiableSet(getEdgesOfType(deletedEdges, edgeTypes));
				}
			case CHANGED:
				if(edgeTypes.length == 0)
				{
					// The map values are the changed-edge records, so callers see the edge with
					// its new data, not the lookup key.
					return new HashSet<StructuredEdge>(changedEdges.values());
				}
				else
				{
					return Collections.unmodifiableSet(getEdgesOfType(changedEdges.values(), edgeTypes));
				}
			default:
				return Collections.emptySet();
		}
	}

	/**
	 * An edge is kept if its type equals any requested type; the inner break stops after the first
	 * match.
	 */
	private Set<StructuredEdge> getEdgesOfType(Collection<? extends StructuredEdge> edges, EdgeType... edgeTypes)
	{
		Set<StructuredEdge> result = new HashSet<>();

		for(StructuredEdge edge : edges)
		{
			for(EdgeType edgeType : edgeTypes)
			{
				if(edgeType.equals(edge.getEdgeType()))
				{
					result.add(edge);
					break;
				}
			}
		}

		return result;
	}

	@Override
	public Set<StructuredDataEdge> getDataEdges(DeltaScope scope)
	{
		// Each branch copies into a new set and wraps it, so callers get a read-only snapshot.
		switch(scope)
		{
			case NEW:
				return Collections.unmodifiableSet(new HashSet<>(newDataEdges));
			case DELETED:
				return Collections.unmodifiableSet(new HashSet<>(deletedDataEdges));
			case CHANGED:
				return Collections.unmodifiableSet(new HashSet<StructuredDataEdge>(changedDataEdges.values()));
			default:
				return Collections.emptySet();
		}
	}

	@Override
	public int[] getDataElements(DeltaScope scope)
	{
		switch(scope)
		{
			case NEW:
				return ProcessModelTools.integerToIntArray(newDataElements);
			case DELETED:
				return ProcessModelTools.integerToIntArray(deletedDataElements);
			case CHANGED:
				// Changed data elements are the map keys, listed in insertion order because the
				// map is a LinkedHashMap.
				return ProcessModelTools.integerToIntArray(changedDataElements.keySet());
			default:
				return new int[0];
		}
	}

	@Override
	public NodeProperty[] getChangedNodeProperties(int nodeID)
	{

		// Expects nodeID to have been passed to changeNodeProperties; the clone keeps the stored
		// array from being changed by callers.
		ChangedNodeProperties changedNode = changedNodeProperties.get(nodeID);

		return changedNode.changedProperties.clone();
	}

	@Override
	public ExecutableBusinessProcessProperty[] getChangedEBPProperties(int nodeID)
	{
		ChangedNodeProperties changedNode = changedNodeProperties.get(nodeID);

		return changedNode.changedEBPProperties.clone();
	}

	@Override
	public EdgeProperty[] getChangedEdgeProperties(int sourceNodeID, int destinationNodeID, EdgeType edgeType)
	{
		// Looked up by a linear scan over the changed-edge records matching source, destination
		// and type.
		DefaultStructuredChangedEdge edge = findEdge(sourceNodeID, destinationNodeID, edgeType, changedEdges);

		assert edge != null;
		return edge.changedProperty.clone();
	}

	/**
	 * Returns the first record whose source, destination and type all match, or null when none
	 * does.
	 */
	protected DefaultStructuredChangedEdge findEdge(int sourceNodeID, int destinationNodeID, EdgeType edgeType, Map<StructuredEdge, DefaultStructuredChangedEdge> edgeList)
	{
		for(DefaultStructuredChangedEdge edge : edgeList.values())
		{

			if(edge.getSourceNodeID() == sourceNodeID && edge.getDestinationNodeID() == destinationNodeID && edge.getEdgeType() == edgeType)
			{
				return edge;
			}
		}
		return null;
	}

	/**
	 * Same search over a plain edge list, such as newEdges or deletedEdges.
	 */
	protected StructuredEdge findEdge(int sourceNodeID, int destinationNodeID, EdgeType edgeType, List<StructuredEdge> edgeList)
	{
		for(StructuredEdge edge : edgeList)
		{

			if(edge.getSourceNodeID() == sourceNodeID && edge.getDestinationNodeID() == destinationNodeID && edge.getEdgeType() == edgeType)
			{
				return edge;
			}
		}
		return null;
	}

	@Override
	public DataEdgeProperty[] getChangedEdgeProperties(int nodeID, int dataElementID, AccessType type)
	{
		// Throws when no changed data edge matches node, data element and access type.
		ChangedDataEdge edge = findDataEdge(nodeID, dataElementID, type, changedDataEdges);

		if(edge == null)
		{
			throw new RuntimeException("Data edge has not been changed!");
		}

		return edge.changedProperty.clone();
	}

	/**
	 * Linear scan returning the first changed data edge matching all three keys, or null.
	 */
	protected ChangedDataEdge findDataEdge(int nodeID, int dataElementID, AccessType edgeType, Map<StructuredDataEdge, ChangedDataEdge> edgeList)
	{
		for(ChangedDataEdge edge : edgeList.values())
		{

			if(edge.getNodeID() == nodeID && edge.getDataElementID() == dataElementID && edge.getDataEdgeType() == edgeType)
			{
				return edge;
			}
		}
		return null;
	}

	/**
	 * List variant of the same search, for newDataEdges or deletedDataEdges.
	 */
	protected StructuredDataEdge findDataEdge(int nodeID, int dataElementID, AccessType edgeType, List<StructuredDataEdge> edgeList)
	{
		for(StructuredDataEdge edge : edgeList)
		{

			if(edge.getNodeID() == nodeID && edge.getDataElementID() == dataElementID && edge.getDataEdgeType() == edgeType)
			{
				return edge;
			}
		}
		return null;
	}

	@Override
	public DataElementProperty[] getChangedDataElementProperties(int dataElementID)
	{
		// Throws unless changeDataElement was called for this ID.
		ChangedDataElementData dataElement = changedDataElements.get(dataElementID);

		if(dataElement == null)
		{
			throw new RuntimeException("Data element has not been changed!");
		}

		return dataElement.changedProperty.clone();
	}

	public void addNode(Node node, NodeType type, int topologicalID, int branchID, int splitNodeID, int correspondingBlockNodeID)
	{
		// Stores the node, its structural data and its ID together, so an added node can be looked
		// up by its ID in both maps.
		nodes.put(node.getID(), node);
		nodeStructures.put(node.getID(), new DefaultStructuralNodeData(node.getID(),
				type, topologicalID, branchID, splitNodeID,
				correspondingBlockNodeID));
		newNodes.add(node.getID());
	}

	public void deleteNode(int nodeID)
	{
		// Only the ID is recorded; an earlier addNode entry in nodes and newNodes stays in place.
		deletedNodes.add(nodeID);
	}

	public void moveNode(int nodeID)
	{
		movedNodes.add(nodeID);
	}

	public void changeNodeProperties(Node node, NodeProperty[] changedProperties, ExecutableBusinessProcessProperty[] changedEBPProperties)
	{
		boolean added = false;

		// The node counts as changed if either property array is non-empty. If both are null or
		// empty it is not added to changedNodes, but its object and property record are still
		// stored.
		if(changedProperties != null && changedProperties.length != 0)
		{
			changedNodes.add(node.getID());
			added = true;
		}

		if(changedEBPProperties != null && changedEBPProperties.length != 0 && !added)
		{
			changedNodes.add(node.getID());
		}

		nodes.put(node.getID(), node);
		// ChangedNodeProperties turns null arrays into empty ones, so the getters can clone them
		// without a null check.
		changedNodeProperties.put(node.getID(), new ChangedNodeProperties(changedProperties, changedEBPProperties));
	}

	/**
	 * Sets the structural data for a node within the delta layer. This overrides any existing structural data (including previously set data).
	 *
	 * @param nodeID                   ID of the node
	 * @param type                     Type of the node
	 * @param topologicalID            Topological ID of the node
	 * @param branchID                 Branch ID of the node
	 * @param splitNodeID              ID of the corresponding split node (if this is a join node in a parallel block)
	 * @param correspondingBlockNodeID Block ID (if this is a begin or end node of a parallel block)
	 */
	@Deprecated
	protected void changeStructuralNodeProperties(int nodeID, NodeType type, int topologicalID, int branchID, int splitNodeID, int correspondingBlockNodeID)
	{
		// Also marks the node as changed, so it shows up in getNodes(CHANGED) even with no
		// property record.
		changedNodes.add(nodeID);
		nodeStructures.put(nodeID, new DefaultStructuralNodeData(nodeID, type, topologicalID, branchID, splitNodeID, correspondingBlockNodeID));
	}

	public void addDataElement(DataElement dataElement)
	{
		dataElements.put(dataElement.getID(), dataElement);
		newDataElements.add(dataElement.getID());
	}

	public void deleteDataElement(int dataElementID)
	{
		deletedDataElements.add(dataElementID);
	}

	public void changeDataElement(DataElement dataElement, DataElementProperty... changedProperties)
	{
		// A repeated call for the same element replaces both its property list and its stored
		// object.
		changedDataElements.put(dataElement.getID(), new ChangedDataElementData(changedProperties));
		dataElements.put(dataElement.getID(), dataElement);
	}

	public void addEdge(Edge edge, int srcID, int destID)
	{
		// Each call appends, so adding the same edge twice gives two entries.
		newEdges.add(new DefaultStructuredEdge(edge, srcID, destID));
	}

	public void deleteEdge(int srcID, int destID, EdgeType edgeType)
	{
		// When the template still has the edge, the deleted record wraps it and keeps its data.
		// Otherwise the record is built from source, destination and type alone.
		Edge edge = template.getEdge(srcID, destID, edgeType);

		StructuredEdge se;

		if(edge != null)
		{
			se = new DefaultStructuredEdge(edge, srcID, destID);
		}
		else
		{
			se = new DefaultStructuredEdge(srcID, destID, edgeType);
		}

		deletedEdges.add(se);
	}

	public void changeEdge(Edge edge, int srcID, int destID, EdgeType type, EdgeProperty... changedProperties)
	{
		// The key carries only source, destination and type; the value wraps the new edge object
		// with a copy of the changed properties.
		changedEdges.put(new DefaultDeletedStructuredEdge(srcID, destID, type), new DefaultStructuredChangedEdge(edge, srcID, destID, changedProperties));
	}

	public void addDataEdge(DataEdge edge, int nodeID, int dataElementID, int connectorID)
	{
		// The constructor takes the connector ID before the data element ID, unlike this method's
		// parameter order.
		newDataEdges.add(new DefaultStructuredDataEdge(edge, nodeID, connectorID, dataElementID));
	}

	public void deleteDataEdge(int nodeID, int dataElementID, int connectorID, AccessType type)
	{
		// As with deleteEdge, the template's data edge is kept if found; otherwise the record
		// holds only the IDs and access type.
		DataEdge dEdge = template.getDataEdge(nodeID, dataElementID, type);

		StructuredDataEdge sde;

		if(dEdge != null)
		{
			sde = new DefaultStructuredDataEdge(dEdge, nodeID, connectorID, dataElementID);
		}
		else
		{
			sde = new DefaultStructuredDataEdge(nodeID, connectorID, dataElementID, type);
		}

		deletedDataEdges.add(sde);
	}

	public void changeDataEdge(DataEdge edge, int nodeID, int dataElementID, int connectorID, DataEdgeProperty... changedProperty)
	{
		// Key and value are both built from the same edge and IDs; the value also carries the
		// changed properties.
		changedDataEdges.put(new DefaultStructuredDataEdge(edge, nodeID, connectorID, dataElementID), new ChangedDataEdge(edge, nodeID, connectorID, dataElementID, changedProperty));
	}

	/**
	 * A structured edge that also carries the list of edge properties that changed.
	 */
	public static final class DefaultStructuredChangedEdge extends DefaultStructuredEdge
	{

		private static final long		serialVersionUID	= -186488247176259495L;
		EdgeProperty[]	changedProperty;

		public DefaultStructuredChangedEdge(Edge edge, int source, int destination, EdgeProperty... changedProperty)
		{
			super(edge, source, destination);
			// Cloned so later changes to the caller's array do not reach the stored record.
			this.changedProperty = changedProperty.clone();
		}
	}

	/**
	 * Holds the changed node and executable-process property lists for one node, each defaulting
	 * to an empty array.
	 */
	public static final class ChangedNodeProperties implements Serializable
	{

		private static final long								serialVersionUID		= -8691240872408067927L;

		NodeProperty[]											changedProperties		= new NodeProperty[0];
		ExecutableBusinessProcessProperty[]						changedEBPProperties	= new ExecutableBusinessProcessProperty[0];

		public ChangedNodeProperties(	NodeProperty[] changedProperties,
										ExecutableBusinessProcessProperty[] changedEBPProperties)
		{
			// A null argument keeps the empty default instead of storing null.
			if(changedProperties != null)
			{
				this.changedProperties = changedProperties.clone();
			}
			if(changedEBPProperties != null)
			{
				this.changedEBPProperties = changedEBPProperties.clone();
			}
		}

	}

	/**
	 * Holds the changed property list for one data element, copied on construction.
	 */
	public static final class ChangedDataElementData implements Serializable
	{
		private static final long		serialVersionUID	= -4122001786062641432L;
		DataElementProperty[]			changedProperty;

		public ChangedDataElementData(DataElementProperty... changedProperty)
		{
			this.changedProperty = changedProperty.clone();
		}
	}

	/**
	 * A structured data edge that also carries the data edge properties that changed.
	 */
	public static final class ChangedDataEdge extends DefaultStructuredDataEdge
	{
		private static final long		serialVersionUID	= -7556667161976039226L;
		DataEdgeProperty[]				changedProperty;

		public ChangedDataEdge(DataEdge edge, int nodeID, int connectorID, int dataElementID, DataEdgeProperty... changedProperty)
		{
			super(edge, nodeID, connectorID, dataElementID);
			this.changedProperty = changedProperty.clone();
		}

	}
}
