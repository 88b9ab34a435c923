/*
 * Builds a tree of instance references. Each tree node maps the ID of a starting node to that
 * node's iterations, in ascending order, and each iteration to a subinstance tree. The first of
 * several subinstances started in parallel holds the others both as a list and as a chain of next
 * links. The getters return the internal collections themselves, not copies.
 */
package de.bellero.adept2.model.processmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A node of an instance tree: an instance together with the trees of the subinstances that its
 * nodes started, keyed by node ID and iteration. Subinstances started in parallel by one iteration
 * of a node (variable parallelism) are the siblings of the first of them.
 */
public class InstanceNode implements Serializable
{
	private static final long									serialVersionUID	= 7034617741402271188L;

	private final InstanceReference								instRef;

	/**
	 * The outer key is the node ID and the inner sorted key is the iteration.
	 */
	private final HashMap<Integer, SortedMap<Integer, InstanceNode>>	children	= new HashMap<>();

	/**
	 * Filled only on the first subinstance of a parallel group, through addVarParSibling.
	 */
	private final ArrayList<InstanceNode>						varParSiblings		= new ArrayList<>();

	private InstanceNode										varParSibling;

	public InstanceNode(InstanceReference instRef)
	{
		this.instRef = instRef;
	}

	/**
	 * @return the reference of the instance of this tree node
	 */
	public InstanceReference getInstRef()
	{
		return instRef;
	}

	/**
	 * Adds the tree of a subinstance started by the given iteration of the given node.
	 */
	public void addChild(int nodeID, int iteration, InstanceNode child)
	{
		// A second child for the same node and iteration replaces the first, and the TreeMap keeps
		// iterations in ascending order.
		children.computeIfAbsent(nodeID, k -> new TreeMap<>()).put(iteration, child);
	}

	/**
	 * @return the subinstance trees by the ID of the starting node and by iteration
	 */
	public Map<Integer, SortedMap<Integer, InstanceNode>> getChildren()
	{
		return children;
	}

	/**
	 * Adds a subinstance started in parallel with this one.
	 */
	public void addVarParSibling(InstanceNode sibling)
	{
		// the siblings are also chained, each one to the next, see getVarParSibling()
		(varParSiblings.isEmpty() ? this : varParSiblings.get(varParSiblings.size() - 1)).varParSibling = sibling;
		// Example: on A, adding B sets A's link to B because the list is empty, then adding C sets
		// B's link to C because B is last, so the chain runs A to B to C and A's list is [B, C].
		varParSiblings.add(sibling);
	}

	/**
	 * @return the next sibling of the same variable parallelism, <code>null</code> if this is the last
	 */
	public InstanceNode getVarParSibling()
	{
		return varParSibling;
	}

	/**
	 * @return the subinstances started in parallel with this one
	 */
	public List<InstanceNode> getVarParSiblings()
	{
		return varParSiblings;
	}
}
