/*
 * Computes cycle-equivalence classes for the edges of an undirected graph in three passes. First,
 * a DFS from the source numbers the nodes, records tree edges (children and parent) and backedges,
 * and queues nodes in finishing order. Next, each node is processed in that order, so every child
 * comes before its parent; this derives its hi node and bracket list (blist) and assigns a class
 * to its parent edge. Finally, a second DFS groups the edges by class. All state lives in mutable
 * NodeStruct and EdgeStruct fields, so nodes must still have number -1 when transform starts.
 */
package de.bellero.adept2.model.processmodel.algorithms.sesedecomposition;

import de.bellero.adept2.model.timemodel.tools.AbstractGraphVisitor;
import de.bellero.adept2.model.timemodel.tools.DepthFirstSearch;
import de.bellero.adept2.model.timemodel.tools.UndirectedGraph;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Try and use a scale of edge classes, which allow non-interfering fragment detection, i. e. edges which are element
 * of the same cycle. The sequence of edges along a particular cycle is formed as convex, SESE-block-like equivalent blocks.
 * 
 *
 */
public class CycleEquivalence
{

	/**
	 * Split every structure into edge-class-equivalence-classes.
	 * 
	 * @return Map from CQ-class to structs belonging to this class.
	 */
	public Map<CQClass, List<EdgeStruct>> transform(UndirectedGraph<NodeStruct, EdgeStruct> graph, NodeStruct sourceNode)
	{
		Queue<NodeStruct> reverseDepthFirst = constructDepthFirstSpanningTree(graph, sourceNode);

		// Finishing order guarantees that every child's hi and blist are ready when its parent is
		// processed.
		for (NodeStruct n : reverseDepthFirst)
		{
			computeCycleEquivalency(graph, n);
		}
		
		Map<CQClass, List<EdgeStruct>> equivalencyClasses = createEquivalencyClasses(graph, sourceNode);
		return equivalencyClasses;
	}
	
	private Map<CQClass, List<EdgeStruct>> createEquivalencyClasses(UndirectedGraph<NodeStruct, EdgeStruct> graph, NodeStruct sourceNode)
	{
		final Map<CQClass, List<EdgeStruct>> equiv = new HashMap<>();
		DepthFirstSearch<NodeStruct, EdgeStruct> depthFirst = new DepthFirstSearch<>(graph);
		// An undirected edge can be discovered from both ends, so the contains check keeps each
		// edge in its class list once. Lists keep discovery order, which NestedSESE relies on to
		// pair consecutive edges into regions.
		depthFirst.performDepthFirstSearch(new AbstractGraphVisitor<NodeStruct, EdgeStruct>()
		{

			@Override
			public void discoverEdge(NodeStruct startVertex, NodeStruct endVertex, EdgeStruct edge)
			{
				// just about ANY edge discovered.
				CQClass cq = edge.CQclass;
				List<EdgeStruct> l = equiv.get(cq);
				if (l == null)
				{
					l = new LinkedList<>();
					equiv.put(cq, l);
				}
				if (!l.contains(edge)) 
				{
					l.add(edge);
				}
			}
		} , sourceNode);
		
		return equiv;
	}

	private void computeCycleEquivalency(UndirectedGraph<NodeStruct, EdgeStruct> graph, NodeStruct n)
	{
		NodeStruct hi0 = null;
		// hi0 is the lowest-numbered node that one of n's own backedges reaches.
		for (EdgeStruct e : n.backedges)
		{
			NodeStruct t = otherEnd(e, n);
			if (hi0 == null || t.number < hi0.number)
			{
				hi0 = t;
			}
		}
		NodeStruct hi1 = null;
		NodeStruct hi2 = null;
		// hi1 and hi2 are the smallest and second-smallest hi among the children. For child hi
		// numbers 3, 1, 2: hi1=3; then hi2=3 and hi1=1; then hi2=2.
		for (EdgeStruct e : n.children)
		{
			NodeStruct t = otherEnd(e, n);
			if (hi1 == null || t.hi.number < hi1.number)
			{
				if (hi1 != null && (hi2 == null || hi1.number < hi2.number))
				{
					hi2 = hi1;
				}
				hi1 = t.hi;
			}
			else if (hi2 == null || t.hi.number < hi2.number)
			{
				hi2 = t.hi;
			}
		}
		n.hi = hi0 == null ? hi1 : hi1 == null ? hi0 : (hi0.number < hi1.number ? hi0 : hi1);
		
		// The bracket list is the concatenation of the children's lists.
		n.blist = new LinkedList<>();
		for (EdgeStruct e : n.children)
		{
			NodeStruct t = otherEnd(e, n);
			List<EdgeStruct> blist = t.blist;
			if (blist != null) {
				n.blist.addAll(blist);
			}
		}
		// These are capping edges that descendants created toward n; their span ends here.
		for (EdgeStruct e : n.capping)
		{
			n.blist.remove(e);
		}
		// A backedge to a higher-numbered node comes from a descendant and closes at n. It is
		// dropped from the list and gets its own class if it has none yet.
		for (EdgeStruct e : n.backedges)
		{
			if (otherEnd(e, n).number > n.number)
			{
				n.blist.remove(e);
				if (e.CQclass == null)
				{
					e.CQclass = new CQClass(e, n.number);
				}
			}
		}
		// Backedges to ancestors open at n. Resetting recentSize makes the next class lookup
		// create a fresh class.
		for (EdgeStruct e : n.backedges)
		{
			if (otherEnd(e, n).number <= n.number)
			{
				n.blist.push(e);
				e.recentSize = -1;
			}
		}
		
		// If a second child reaches higher than n's own backedges, a capping edge to hi2 is added.
		// hi2 registers it so it is removed there.
		if (hi2 != null && (hi0 == null || hi0.number > hi2.number))
		{
			assert n.children.size() > 1;
			EdgeStruct d = new EdgeStruct(n, hi2);
			hi2.capping.add(d);
			n.blist.push(d);
		}
		else
		{
			// FIXME a leaf (?) has neither children nor backedges, wouldn't it?
			assert n.children.size() <= 1 : hi0.number + ">" + hi2.number;
		}
		
		// The parent tree edge's class is keyed on the top bracket and the list size: tree edges
		// with the same top bracket and the same size share a class. If the size is 1, that
		// bracket joins the class.
		EdgeStruct e = n.parent;
		if (e != null)
		{
			EdgeStruct b = n.blist.get(0);
			if (b.recentSize != n.blist.size())
			{
				b.recentSize = n.blist.size();
				b.recentClass = new CQClass(b, n.blist.size());
			}
			
			e.CQclass = b.recentClass;
			
			if (b.recentSize == 1)
			{
				b.CQclass = e.CQclass;
			}
		}
	}

	private NodeStruct otherEnd(EdgeStruct e, NodeStruct n)
	{
		return e.n1 == n ? e.n2 : e.n1;
	}

	private Queue<NodeStruct> constructDepthFirstSpanningTree(UndirectedGraph<NodeStruct, EdgeStruct> graph, NodeStruct sourceNode)
	{
		DepthFirstSearch<NodeStruct, EdgeStruct> depthFirst = new DepthFirstSearch<>(graph);
		// put an array of length N here instead of a linked list
		final Queue<NodeStruct> reverseDepthFirst = new LinkedList<>();
		
		depthFirst.performDepthFirstSearch(new AbstractGraphVisitor<NodeStruct, EdgeStruct>()
		{
			int	dfsnum	= 0;
			
			@Override
			public void discoverVertex(NodeStruct vertex)
			{
				vertex.number = dfsnum++;
			}

			@Override
			public void finishVertex(NodeStruct vertex)
			{
				reverseDepthFirst.offer(vertex);
			}

			@Override
			public void discoverEdge(NodeStruct startVertex, NodeStruct endVertex, EdgeStruct edge)
			{
				// An unnumbered end means an unvisited node, so this is a tree edge. Any other
				// non-parent edge is a backedge, recorded at whichever end discovered it.
				if (endVertex.number < 0)
				{
					startVertex.children.add(edge);
					endVertex.parent = edge;
				}
				else if (edge != startVertex.parent)
				{
					startVertex.backedges.add(edge);
				}
			}
		} , sourceNode);
		return reverseDepthFirst;
	}

}
