package de.bellero.adept2.model.processmodel.algorithms.sesedecomposition;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Wraps a node to avoid messing around with collections.
 * 
 * 
 */
class NodeStruct implements Comparable<NodeStruct>
{
	/**
	 * Wrapped node.
	 */
	public Object node;
	
	/**
	 * true, if this node is an edge if the graph translated to a graph without edges.
	 */
	public boolean representative;
	
	/**
	 * depth-first-search number
	 */
	public int number = -1;
	
	/**
	 * LinkedList of a backedge.
	 */
	public LinkedList<EdgeStruct> blist;
	
	/**
	 * High reachability point for algorithm.
	 */
	public NodeStruct hi;

	/**
	 * True iff this node was already a node in a region.
	 */
	public boolean mark = false;
	
	/**
	 * Backedges that were put onto the blist while this node was visited.
	 */
	public List<EdgeStruct> capping = new ArrayList<EdgeStruct>();
	
	/**
	 * Child nodes discovered during DFS.
	 */
	public List<EdgeStruct> children = new ArrayList<EdgeStruct>();
	
	/**
	 * Back-children nodes - incoming edges with lower DFS-number.
	 * This set must not contain the parent!
	 * No TreeSet/SortedSet, because it's supposed to be relatively small and for the algorithm it really doesn't matter. 
	 */
	protected List<EdgeStruct> backedges = new ArrayList<EdgeStruct>();
	
	/**
	 * Edge discovered this node. Should only be <code>null</code> if this node is source node, i.e. its <code>number</code> is 0.
	 */
	protected EdgeStruct parent;
	
	/**
	 * Just a unique identifier, used for debugging.
	 */
	private int id = ID++;
	
	/**
	 * Next identifier (unique id).
	 */
	private static int ID = 0;


	/**
	 * number starts at -1, which CycleEquivalence reads as unvisited. The id comes from a static
	 * counter and appears in toString only.
	 */
	public NodeStruct(Object nodeRep, boolean representative)
	{
		this.node = nodeRep;
		this.representative = representative;
	}
	
	@Override
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(String.valueOf(number));
		stringBuilder.append('@');
		stringBuilder.append('(');
		stringBuilder.append(id);
		stringBuilder.append(": ");
		// Non-representative nodes print "x". For example, number 3, id 7 and a representative
		// node A give "3@(7: A)".
		if(representative)
		{
			stringBuilder.append(String.valueOf(node));
		}
		else
		{
			stringBuilder.append("x");
		}
		stringBuilder.append(')');
		return stringBuilder.toString();
	}

	/**
	 * Ordering is by DFS number and only makes sense after numbering. Values range from -1 to the
	 * vertex count, so the subtraction cannot overflow.
	 */
	@Override
	public int compareTo(NodeStruct o)
	{
		return this.number - o.number;
	}
	
}
