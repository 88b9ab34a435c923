/*
 * Builds an undirected graph from either a generic directed graph or a temporal template, and
 * converts region decomposition results back into SESERegion trees. Every source node is split
 * into a triple of vertices, in, representative and out, joined by two edges. Each directed edge
 * then links the source's out vertex to the target's in vertex. Both graph transforms record the
 * chosen source and sink vertices in public fields, so callers must read those fields right after
 * the transform call, before another transform overwrites them. The vertices and edges themselves
 * come from the supplied factory.
 */
package de.bellero.adept2.model.processmodel.algorithms.sesedecomposition;

import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.StructuredConstraintEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemporalTemplate;
import de.bellero.adept2.model.timemodel.tools.DefaultUndirectedGraph;
import de.bellero.adept2.model.timemodel.tools.DepthFirstSearch;
import de.bellero.adept2.model.timemodel.tools.DirectedGraph;
import de.bellero.adept2.model.timemodel.tools.Graph;
import de.bellero.adept2.model.timemodel.tools.GraphVisitor;
import de.bellero.adept2.model.timemodel.tools.UndirectedGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Used to transform processes in their temporal template model as well as their
 * structure graph into an undirected graph that shows their control flow based
 * depending edges between their nodes.
 * 
 *
 * @param <V>
 * 			Template vertex type of the undirected graph.
 * @param <E>
 * 			Template edge type of the undirected graph.
 */
public class UndirectedGraphTransformation<V, E> {

	/**
	 * A factory for creating the vertices, edges and graphs of the undirected graph.
	 *
	 * @param <V>
	 * 			Template vertex type of the undirected graph.
	 * @param <E>
	 * 			Template edge type of the undirected graph.
	 */
	public interface UndirectedGraphFactory<V, E> {
		public V createVertex(Object data, boolean representative);
		public E createEdge(V source, V target, Object data);
		public UndirectedGraph<V, E> createGraph(List<V> vertices);
	}
	
	/**
	 * Every vertex and edge this class creates comes from this factory, so its representative flag
	 * and data argument are the only ways the caller can tell split vertices apart.
	 */
	private UndirectedGraphFactory<V, E> factory;
	/**
	 * Both fields are overwritten by each graph transform and are null until the first one runs.
	 */
	public V sourceNode;
	public V sinkNode;
	
	
	/**
	 * Creates a transformation that uses the given factory.
	 * 
	 * @param factory Factory to be used on subsequent transformations conducted by an instance of this class.
	 */
	public UndirectedGraphTransformation(UndirectedGraphFactory<V, E> factory) {
		this.factory = factory;
	}

	/**
	 * Transforms the nodes and the edges of a given graph into vertices and edges 
	 * of an undirected graph with the help of the given factory.
	 * 
	 * @param directedGraph the owner's control flow graph to be transformed into an undirected graph.
	 * @param startNode vertex to be used as the starting point of the depth-first search on the directed graph
	 * @return the undirected equivalent of the process model's directed graph representation.
	 */
	public <N, C> UndirectedGraph<V, E> transform(DirectedGraph<N, C> directedGraph, N startNode){
		// The depth-first search only discovers vertices reachable from startNode, so a directed
		// edge that touches an unreached vertex would find no entry in representatives.
		final DepthFirstSearch<N, C> depthFirstSearch = new DepthFirstSearch<N, C>(directedGraph);
		final List<V> vertices = new ArrayList<V>();
		// Maps each source vertex to its triple {in, representative, out}, stored as an Object
		// array because an array of the generic type V cannot be created.
		final Map<N, Object[]> representatives = new HashMap<N, Object[]>();
		// Uses a one-element array so the anonymous visitor can assign the value, since a captured
		// local variable must be effectively final.
		final Object[] turnaroundpoint = new Object[1];
		
		depthFirstSearch.performDepthFirstSearch(new GraphVisitor<N,C>() {
				@Override public void discoverGraph(Graph<N, C> graph) {}
				@Override public void finishGraph(Graph<N, C> graph) {}
				@Override
				public void discoverVertex(N vertex) {
					// each node is split into an in-vertex, a representative vertex and an out-vertex
					V ni = factory.createVertex(vertex, false);
					V v = factory.createVertex(vertex, true);
					V no = factory.createVertex(vertex, false);
					vertices.add(ni);
					vertices.add(v);
					vertices.add(no);
					representatives.put(vertex, new Object[]{ni, v, no});
				}
				@Override
				public void finishVertex(N vertex) {
					// the out-vertex of the first finished node becomes the sink
					if(turnaroundpoint[0] == null)
						turnaroundpoint[0] = representatives.get(vertex)[2];
				}
				@Override public void discoverEdge(N startVertex, N endVertex, C edge) {}
				@Override public void finishEdge(N startVertex, N endVertex, C edge) {}
		}, startNode );
		
		// Adds the two internal edges in-representative and representative-out for each triple, so
		// every original vertex becomes a path of length two.
		DefaultUndirectedGraph<V, E> undirectedGraph = new DefaultUndirectedGraph<V, E>(vertices);
		for(Object[] rep : representatives.values()) {
			V ni = (V)rep[0], v = (V)rep[1], no = (V)rep[2];
			undirectedGraph.addEdge(ni, v, factory.createEdge(ni, v, null));
			undirectedGraph.addEdge(v, no, factory.createEdge(v, no, null));
		}
		
		// Checks every ordered vertex pair, which takes time quadratic in the number of vertices;
		// for an edge A to B, it links A's out vertex to B's in vertex and passes the original
		// edge as the edge data.
		for(N sourceNode : directedGraph.getVertices()) {
			for(N destNode : directedGraph.getVertices()) {
				C edge = directedGraph.getEdge(sourceNode, destNode);
				if(edge != null) {
					Object[] sourceRep = representatives.get(sourceNode);
					Object[] destRep = representatives.get(destNode);
					V source = (V)sourceRep[2], dest = (V)destRep[0];
					undirectedGraph.addEdge(source, dest, factory.createEdge(source, dest, edge));
				}
			}
		}
		
		vertices.get(0);
		N turnaroundNode = (N)turnaroundpoint[0];
		// The source vertex is the start node's in vertex, and the sink is the out vertex of the
		// first vertex the search finished.
		Object[] source = representatives.get(startNode);
		this.sourceNode = (V)source[0];
		this.sinkNode = (V)turnaroundpoint[0];
		return undirectedGraph;
	}
	
	
	/**
	 * Transforms the nodes and the edges of a given template into vertices and edges 
	 * of an undirected graph with the help of the given factory.
	 * 
	 * @param template the owner's control flow graph to be transformed into an undirected graph.
	 * @return the undirected equivalent of the process model's directed graph representation.
	 */
	public UndirectedGraph<V, E> transform(TemporalTemplate template){
		
		// Uses about three vertices per node, which matches the triple created for each node in
		// the visitor below.
		Set<Node> nodes = template.getNodes();
		final List<V> vertices = new ArrayList<V>(nodes.size() * 3);
		// Keyed by node ID, because template edges refer to their endpoints only by ID.
		final Map<Integer, Object[]> representatives = new HashMap<Integer, Object[]>(nodes.size() * 2);
		traverseTopological(template, new TopoVisitor() {
			@Override
			public void visit(Node node) {
				// each node is split into an in-vertex, a representative vertex and an out-vertex
				V ni = factory.createVertex(node, false);
				V v = factory.createVertex(node, true);
				V no = factory.createVertex(node, false);
				vertices.add(ni);
				vertices.add(v);
				vertices.add(no);
				representatives.put(Integer.valueOf(node.getID()), new Object[]{ni, v, no});
			}
		});
		
		DefaultUndirectedGraph<V, E> graph = new DefaultUndirectedGraph<V, E>(vertices);
		for(Object[] rep : representatives.values()) {
			V ni = (V)rep[0], v = (V)rep[1], no = (V)rep[2];
			graph.addEdge(ni, v, factory.createEdge(ni, v, null));
			graph.addEdge(v, no, factory.createEdge(v, no, null));
		}
		
		// Control, loop and sync edges each become an out-to-in link with null data. Unlike the
		// constraint edges below, they keep no reference to the template edge.
		Set<StructuredEdge> edgeStructure = template.getEdgeStructure(new EdgeType[]{EdgeType.ET_CONTROL, EdgeType.ET_LOOP, EdgeType.ET_SYNC});
		for(StructuredEdge edge : edgeStructure) {
			int sourceNodeID = edge.getSourceNodeID();
			int destinationNodeID = edge.getDestinationNodeID();
			Object[] sourceRep = representatives.get(Integer.valueOf(sourceNodeID));
			Object[] destRep = representatives.get(Integer.valueOf(destinationNodeID));
			V source = (V)sourceRep[2], dest = (V)destRep[0];
			graph.addEdge(source, dest, factory.createEdge(source, dest, null));
		}
		
		// Constraint edges are added the same way, out vertex to in vertex, but they carry the
		// constraint edge as their data.
		Set<StructuredConstraintEdge> constraints = template.getConstraintEdgeStructure();
		for(StructuredConstraintEdge edge : constraints) {
			int sourceNodeID = edge.getSourceNodeID();
			int destinationNodeID = edge.getDestinationNodeID();
			Object[] sourceRep = representatives.get(Integer.valueOf(sourceNodeID));
			Object[] destRep = representatives.get(Integer.valueOf(destinationNodeID));
			V source = (V)sourceRep[2], dest = (V)destRep[0];
			graph.addEdge(source, dest, factory.createEdge(source, dest, edge));
		}
		
		// Joins start-out to end-in and start-in to end-out, so the start and end triples are
		// linked directly in both of these combinations; for example, start S and end E add the
		// edges So–Ei and Si–Eo.
		int startNodeID = template.getStartNode().getID();
		int endNodeID = template.getEndNode().getID();
		Object[] sourceRep = representatives.get(Integer.valueOf(startNodeID));
		Object[] destRep = representatives.get(Integer.valueOf(endNodeID));
		V source = (V)sourceRep[2], dest = (V)destRep[0];
		graph.addEdge(source, dest, factory.createEdge(source, dest, null));
		V entryVertex = (V)sourceRep[0], exitVertex = (V)destRep[2];
		graph.addEdge(entryVertex, exitVertex, factory.createEdge(entryVertex, exitVertex, null));
		
		// The source is the start node's in vertex and the sink is the end node's out vertex,
		// which are the same two vertices joined by the second extra edge above.
		sourceRep = representatives.get(Integer.valueOf(template.getStartNode().getID()));
		this.sourceNode = (V)sourceRep[0];
		destRep = representatives.get(Integer.valueOf(template.getEndNode().getID()));
		this.sinkNode = (V)destRep[2];
		return graph;
	}

	/**
	 * Visits the nodes in topological order over control and sync edges only, starting at the
	 * template's start node. When a node is polled before all its predecessors are done, it goes
	 * back to the tail of the queue. For example, a join J with predecessors P1 and P2 that is
	 * polled after only P1 is re-queued and visited once P2 is processed.
	 */
	public void traverseTopological(Template template, TopoVisitor visitor) {
		Queue<Integer> queue = new LinkedList<Integer>();
		queue.offer(Integer.valueOf(template.getStartNode().getID()));
		Set<Integer> processed = new HashSet<Integer>();
		while(queue.isEmpty() == false) {
			int node = queue.poll().intValue();
			// Loop edges are left out of this order, while the template transform still turns them
			// into graph edges afterwards.
			int[] pred = template.getPredByEdgeType(node, new EdgeType[]{EdgeType.ET_CONTROL, EdgeType.ET_SYNC});
			boolean complete = true;
			for(int p : pred) {
				if(processed.contains(Integer.valueOf(p)) == false) {
					complete = false;
					break;
				}
			}
			if(complete) {
				visitor.visit(template.getNode(node));
				processed.add(Integer.valueOf(node));
				int[] succs = template.getSuccByEdgeType(node, new EdgeType[]{EdgeType.ET_CONTROL, EdgeType.ET_SYNC});
				for(int s : succs) {
					Integer succ = Integer.valueOf(s);
					// Skips a successor that is already waiting in the queue, so a node reached
					// from several predecessors is queued only once at a time.
					if(queue.contains(succ) == false)
						queue.offer(succ);
				}
			} else
				// not all predecessors visited yet, retry later
				queue.offer(Integer.valueOf(node));
		}
	}
	
	/**
	 * Builds a region for each representative vertex in the mapping and ignores the in and out
	 * vertices. The region's entry node is the target of its entry edge and its exit node is the
	 * source of its exit edge. The regions returned here have no nodes besides those two and no
	 * children.
	 */
	public Map<Node, SESERegion> transform(Map<NodeStruct, RegionStruct> regionMapping) {
		Map<Node, SESERegion> result = new HashMap<Node, SESERegion>();
		for(Map.Entry<NodeStruct, RegionStruct> entry : regionMapping.entrySet()) {
			if(entry.getKey().representative) {
				RegionStruct regionStruct = entry.getValue();
				EdgeStruct entryEdge = regionStruct.entry;
				EdgeStruct exitEdge = regionStruct.exit;
				Node startNode = (Node)entryEdge.n2.node;
				Node endNode = (Node)exitEdge.n1.node;
				SESERegion region = new SESERegion(startNode, endNode);
				result.put((Node)entry.getKey().node, region);
			}
		}
		return result;
	}
	
	/**
	 * Recursively converts a region structure into a SESERegion tree. A missing entry or exit edge
	 * leaves that endpoint null, which happens when the region has no edge at its boundary.
	 */
	public SESERegion transform(RegionStruct regionStruct) {
		EdgeStruct entryEdge = regionStruct.entry;
		EdgeStruct exitEdge = regionStruct.exit;
		Node startNode = null, endNode = null;
		if(entryEdge != null)
			startNode = (Node)entryEdge.n2.node;
		if(exitEdge != null)
			endNode = (Node)exitEdge.n1.node;
		
		SESERegion region = new SESERegion(startNode, endNode);
	
		// Only representative vertices count as nodes, so a region holding only in and out
		// vertices stays empty unless a child adds content.
		boolean hasNodes = false;
		for(NodeStruct node : regionStruct.nodes) {
			if(node.representative) {
				region.addNode((Node)node.node);
				hasNodes = true;
			}
		}
		
		for(RegionStruct child : regionStruct.children) {
			// Children that convert to null are dropped, and a region counts as non-empty when it
			// has at least one representative node or one surviving child.
			SESERegion subRegion = transform(child);
			if(subRegion != null) {
				region.addChildRegion(subRegion);
				hasNodes = true;
			}
		}
		
		// Returns null for an empty region, so at every level the tree never contains a region
		// without nodes or children.
		return (hasNodes == false) ? null : region;
	}
	
	/**
	 * Called once for each template node, in the order produced by traverseTopological.
	 */
	public interface TopoVisitor {
		public void visit(Node node);
	}
}
