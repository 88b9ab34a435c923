package de.bellero.adept2.model.processmodel.algorithms.sesedecomposition;

import de.bellero.adept2.model.processmodel.TemporalTemplate;
import de.bellero.adept2.model.timemodel.tools.DefaultUndirectedGraph;
import de.bellero.adept2.model.timemodel.tools.UndirectedGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the linear algorithm for finding the nested SESE-regions of the program structure tree.
 * 
 *
 */
public class NestedSESE {
	
	/**
	 * Transform a {@link TemporalTemplate} into a nested tree of {@link SESERegion}s.
	 * @param template
	 * @return 
	 */
	public SESERegion transform(TemporalTemplate template)
	{
		// The factory makes the graph transformation produce NodeStruct/EdgeStruct, passing the
		// representative flag through unchanged.
		UndirectedGraphTransformation<NodeStruct, EdgeStruct> graphTrafo = new UndirectedGraphTransformation<>(new UndirectedGraphTransformation.UndirectedGraphFactory<NodeStruct, EdgeStruct>()
		{

			@Override
			public NodeStruct createVertex(Object vertex, boolean representative)
			{
				return new NodeStruct(vertex, representative);
			}

			@Override
			public EdgeStruct createEdge(NodeStruct v1, NodeStruct v2, Object edge)
			{
				return new EdgeStruct(v1, v2);
			}

			@Override
			public UndirectedGraph<NodeStruct, EdgeStruct> createGraph(List<NodeStruct> vertices)
			{
				return new DefaultUndirectedGraph<>(vertices);
			}
		});
		UndirectedGraph<NodeStruct, EdgeStruct> g = graphTrafo.transform(template);
		
		NodeStruct sourceNode = graphTrafo.sourceNode;
		NodeStruct sinkNode = graphTrafo.sinkNode;
		
		NestedSESE sese = new NestedSESE();
		RegionStruct rootRegion = sese.transform(g, sourceNode, sinkNode);
		
		// Adjacent top-level regions are merged before conversion to SESERegions. Nested levels
		// are not merged.
		rootRegion = sese.canonicalize(rootRegion);
		
		SESERegion regions = graphTrafo.transform(rootRegion);
		
		return regions;
		
	}
	

	/**
	 * Transform an {@link UndirectedGraph} containing source and sink node into a tree of {@link RegionStruct}s.
	 * @param graph
	 * @param sinkNode 
	 * @param sourceNode 
	 * @return top-level region, whose children are all nodes in the top-level.
	 */
	public RegionStruct transform(UndirectedGraph<NodeStruct, EdgeStruct> graph, NodeStruct sourceNode, NodeStruct sinkNode)
	{ 
		CycleEquivalence ceq = new CycleEquivalence();
		Map<CQClass, List<EdgeStruct>> cdClasses = ceq.transform(graph, sourceNode);
		
		Map<EdgeStruct, RegionStruct> entryRegion = new HashMap<>();
		Map<EdgeStruct, RegionStruct> exitRegion = new HashMap<>();

		// aggregate info about regions
		System.out.println(cdClasses);
		// Consecutive edges of one class form a region. For example, a class [a, b, c] yields
		// regions (a,b) and (b,c). Each edge may be the entry of at most one region and the exit
		// of at most one region.
		for(List<EdgeStruct> l : cdClasses.values())
		{
			EdgeStruct prev = null;
			for(EdgeStruct o : l)
			{
				if(prev != null)
				{
					RegionStruct r = new RegionStruct(prev, o);
					// these checks just protect me from another iteration ;-)
					if(entryRegion.put(prev, r) != null)
					{
						assert false;
					}
					if(exitRegion.put(o, r) != null)
					{
						assert false;
					}
				}
				prev = o;
			}
		}
		
		// visited holds both nodes and edges. nodeS and regionS are parallel stacks, so every
		// pushed item carries the region it was reached in.
		Set<Object> visited = new HashSet<>();
		visited.add(sourceNode);
		
		// TODO optimize nodes visited multiple times - are they sorted by nodes < source < edges?
		// i win if it's >source && < edges
		Deque<Object> nodeS = new LinkedList<>();
		nodeS.push(sourceNode);
		
		// The top-level region has null entry and exit, so it never matches an edge lookup.
		RegionStruct  topLevel = new RegionStruct(null, null);
		Deque<RegionStruct> regionS = new LinkedList<>();
		regionS.push(topLevel);
		
		Map<NodeStruct, RegionStruct> smallestSESE = new HashMap<>();
		
		while(!nodeS.isEmpty())
		{
			assert nodeS.size() == regionS.size();
			Object o = nodeS.pop();
			
			RegionStruct cR = regionS.pop();
			if(o instanceof NodeStruct)
			{
				smallestSESE.put((NodeStruct) o, cR);
				cR.nodes.add((NodeStruct) o);
			}
			else
			{

				RegionStruct r1 = entryRegion.get(o);
				RegionStruct r2 = exitRegion.get(o);
				// RegionStruct does not override equals, so this is identity. Crossing a boundary
				// edge of the current region leaves it for its parent.
				if(cR.equals(r1))
				{
					cR = cR.parent;
					r1 = null;
				}
				if(cR.equals(r2))
				{
					cR = cR.parent;
					r2 = null;
				}
				
				// entry regions preferred over exit regions, because PstRegion equivalent to
				// nodes in the same (parent) region
				if(r1 != null)
				{
					if(!isParentOf(r1,cR))
					{
						RegionStruct.link(cR, r1);
					}
					cR = r1;
				}
				else if(r2 != null)
				{
					if(!isParentOf(r2,cR))
					{
						RegionStruct.link(cR, r2);
					}
					cR = r2;
				}
				else 
				{
					// An edge in no region, such as the only edge of its class, leaves the current
					// region unchanged.
					System.out.println("empty region: " + o);
				}
				
			}
			if(o instanceof NodeStruct)
			{
				// The graph is undirected, so this yields every incident edge. Already visited
				// edges are not pushed again.
				List<EdgeStruct> succ = getOutgoingEdges(graph, (NodeStruct) o);
				for(EdgeStruct edge : succ)
				{
					if(!visited.contains(edge))
					{
						nodeS.push(edge);
						regionS.push(cR);
						visited.add(edge);
					}
				}
			}
			else if(o instanceof EdgeStruct)
			{
				// Only n2 is pushed, so an edge leads from its n1 end to its n2 end.
				NodeStruct node = ((EdgeStruct) o).n2;
				if(!visited.contains(node))
				{
					nodeS.push(node);
					regionS.push(cR);
					visited.add(node);
				}
			}
		}
		assert nodeS.isEmpty() && regionS.isEmpty();
		
		return topLevel;
	}

	
	/**
	 * This is a strict ancestor test: the region itself does not count.
	 */
	private boolean isParentOf(RegionStruct potentialParent, RegionStruct region)
	{
		RegionStruct p = region;
		while(p.parent != null)
		{
			if(p.parent == potentialParent)
			{
				return true;
			}
			p = p.parent;
		}
		return false;
	}


	/**
	 * Every vertex is probed with getEdge, so each call costs O(V) and the traversal O(V²).
	 */
	private List<EdgeStruct> getOutgoingEdges(UndirectedGraph<NodeStruct, EdgeStruct> graph, NodeStruct node)
	{
		Collection<NodeStruct> vertices = graph.getVertices();
		List<EdgeStruct> edges = new ArrayList<>(vertices.size());
		
		for(NodeStruct v : vertices)
		{
			EdgeStruct edge = graph.getEdge(node, v);
			if(edge != null)
			{
				edges.add(edge);
			}
		}
		
		return edges;
	}

	/**
	 * Merges sese-regions of adjacent code fragments.
	 * 
	 * Method is like transform, but uses a different approach: for every node select the smallest SESE block. If two SESE blocks adjacent, then merge them.
	 * 
	 * @param smallestSESE Map with for every node the smallest SESE block containing this node.
	 * @return Map with nodes as key and SESE blocks as values.
	 */
	public Map<NodeStruct, RegionStruct> canonicalize(Map<NodeStruct, RegionStruct> smallestSESE)
	{
		// This works on a copy, so the caller's map stays unchanged. Merged regions replace map
		// values but are not added to the parent's children.
		Map<NodeStruct, RegionStruct> seseBlocks = new HashMap<>(smallestSESE);

		for(Map.Entry<NodeStruct, RegionStruct> entry : seseBlocks.entrySet())
		{
			RegionStruct region = entry.getValue(); 
			if(region.parent != null)
			{
				boolean change = true;
				while(change)
				{
					change = false;
					for(RegionStruct region2 : region.parent.children)
					{
						if(region.exit == region2.entry)
						{
							region = RegionStruct.merge(region, region2);
							entry.setValue(region);
							change = true;
						} 
						else if(region2.exit == region.entry)
						{
							region = RegionStruct.merge(region2, region);
							entry.setValue(region);
							change = true;
						}
					}
				}
			}
		}
		return seseBlocks;
	}		
		
	
	/**
	 * This repeats until no two top-level children share a boundary edge. The surviving region
	 * absorbs the other's nodes, children and matching boundary edge.
	 */
	public RegionStruct canonicalize(RegionStruct topLevel)
	{
		boolean change = true;
		while(change)
		{
			change = false;
			Iterator<RegionStruct> iterator = topLevel.children.iterator();
			while(iterator.hasNext())
			{
				RegionStruct region1 = iterator.next();
				for(RegionStruct region2 : topLevel.children)
				{
					if(region1 == region2)
					{
						continue;
					}
					if(region1.exit == region2.entry)
					{
						System.out.print("Merging " + region1 + " and " + region2 + " to ");
						iterator.remove();
						region2.children.addAll(region1.children);
						region2.nodes.addAll(region1.nodes);
						region2.entry = region1.entry;
						System.out.println(region2);
						change = true;
						// The break is required. Continuing the inner for-each after
						// iterator.remove() would throw ConcurrentModificationException.
						break;
					} 
					else if(region2.exit == region1.entry)
					{
						iterator.remove();
						region2.children.addAll(region1.children);
						region2.nodes.addAll(region1.nodes);
						region2.exit = region1.exit;
						change = true;
						break;						
					}
				}
			}
		}
		
		return topLevel;
	}

}
