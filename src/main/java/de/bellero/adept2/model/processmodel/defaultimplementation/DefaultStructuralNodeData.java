/*
 * Carries a node's structural position as plain integers: its type, topological ID, branch ID,
 * split node and corresponding block node. Public getters expose it through StructuralNodeData,
 * while the package-private setters let only classes in this package rewrite the structure in
 * place. The node ID has no setter, so it is the one value fixed at construction.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ProcessModelFactory.StructuralNodeData;

import java.io.Serializable;

/**
 * The structural data of a node: its type and its place in the block structure.
 */
public class DefaultStructuralNodeData implements StructuralNodeData, Serializable
{

	private static final long	serialVersionUID	= -1622503907011385327L;

	/**
	 * Package-private rather than private, so code in this package can also read and write these
	 * fields directly, bypassing the setters.
	 */
	int							nodeID;
	NodeType					nodeType;
	int							topologicalID;
	int							branchID;
	int							splitNodeID;
	int							correspondingBlockNodeID;

	/**
	 * Stores the six values as given, with no range or consistency check between them.
	 */
	public DefaultStructuralNodeData(int nodeID, NodeType nodeType, int topologicalID, int branchID, int splitNodeID,
			int correspondingBlockNodeID)
	{
		this.nodeID = nodeID;
		this.nodeType = nodeType;
		this.topologicalID = topologicalID;
		this.branchID = branchID;
		this.splitNodeID = splitNodeID;
		this.correspondingBlockNodeID = correspondingBlockNodeID;
	}

	@Override
	public int getNodeID()
	{
		return nodeID;
	}

	@Override
	public NodeType getNodeType()
	{
		return nodeType;
	}

	@Override
	public int getTopologicalID()
	{
		return topologicalID;
	}

	@Override
	public int getBranchID()
	{
		return branchID;
	}

	@Override
	public int getSplitNodeID()
	{
		return splitNodeID;
	}

	@Override
	public int getCorrespondingBlockNodeID()
	{
		return correspondingBlockNodeID;
	}

	/**
	 * Only code in this package can change these fields, so other callers see them as read-only.
	 */
	void setNodeType(NodeType nodeType)
	{
		this.nodeType = nodeType;
	}

	void setTopologicalID(int topologicalID)
	{
		this.topologicalID = topologicalID;
	}

	void setBranchID(int branchID)
	{
		this.branchID = branchID;
	}

	void setSplitNodeID(int splitNodeID)
	{
		this.splitNodeID = splitNodeID;
	}

	void setCorrespondingBlockNodeID(int correspondingBlockNodeID)
	{
		this.correspondingBlockNodeID = correspondingBlockNodeID;
	}
}
