/*
 * Holds a directed graph over arbitrary objects as a map from each object to an entry with its
 * out-edge set, in-degree and scratch flags. sort() runs a queue-based topological sort into the
 * shared result list and uses up the stored in-degrees while doing so. It therefore marks them
 * stale, and getInDegree and definesTotalOrdering rebuild them with fixInDegrees before use.
 * getCycleNodes builds on a sort pass, and existsPath and definesTotalOrdering share the visited
 * flags through depth-first walks.
 */
package de.bellero.adept2.extensions.xorsupport.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class Graph<T> {
	
	/**
	 * One entry per node. inDegree is kept by addEdge and counted down by sort, outDegree is only
	 * a scratch counter for getCycleNodes, and visited is reset by each walk that uses it.
	 */
	private static class AdjListElement<T> {
		public T object;
		public int inDegree;
		public int outDegree;
		public Set<T> outEdges;
		public boolean visited;
		
		public AdjListElement(T o) {
			object = o;
			inDegree = 0;
			outEdges = new HashSet<T>();
			visited = false;
		}
	}
	
	// bit flags, may be combined
	public static final int TOTAL_ORDER_CHECK_OK = 0;
	public static final int TOTAL_ORDER_CHECK_MULTIPLE_STARTNODES = 1;
	public static final int TOTAL_ORDER_CHECK_MULTIPLE_ENDNODES = 2;
	public static final int TOTAL_ORDER_CHECK_CYCLE = 4;
	public static final int TOTAL_ORDER_CHECK_PARALLEL_PATHS = 8;

	
	/**
	 * Both ends of an edge must be added here, through the constructor or addNode, before addEdge
	 * is called, because addEdge dereferences the looked-up entry of both ends.
	 */
	protected Map<T, AdjListElement<T>> adjList;
	/**
	 * Replaced by each call to sort or definesTotalOrdering; getResult hands out this same list
	 * object.
	 */
	protected List<T> result;
	/**
	 * False after sort has counted in-degrees down, until fixInDegrees recounts them.
	 */
	protected boolean inDegreesOK = true;
	protected int visitCounter;
	
	public Graph(Collection<T> initialObjects) {
		result = new ArrayList<T>();
		adjList = new HashMap<T, AdjListElement<T>>();
		if(initialObjects != null) {
			for(T t : initialObjects) {
				adjList.put(t, new AdjListElement<T>(t));
			}
		}
	}
	
	public Graph() {
		this(null);
	}

	public void addNode(T node) {
		if(!adjList.containsKey(node)) {
			adjList.put(node, new AdjListElement<T>(node));
		}
	}
	
	public void addEdge(T from, T to) {
		AdjListElement<T> fromItem = adjList.get(from);
		// A repeated edge is ignored, so each distinct predecessor adds only one to the in-degree.
		if(!fromItem.outEdges.contains(to)) {
			fromItem.outEdges.add(to);
			adjList.get(to).inDegree++;
		}
	}
	
	public List<T> getResult() {
		return result;
	}
	
	public List<T> getCycleNodes() {
		
		Collection<AdjListElement<T>> values = adjList.values();
		
		// Sorting zeroes the in-degree of every node it can order, so only nodes on a cycle or
		// behind one keep a non-zero in-degree. If the degrees are already stale, the counts left
		// by the earlier sort are used.
		if(inDegreesOK) {
			sort();
		}
		
		Queue<AdjListElement<T>> nullQueue = new LinkedList<AdjListElement<T>>();
		
		for(AdjListElement<T> el : values) {
			el.outDegree = el.outEdges.size();
			if(el.outDegree == 0) {
				nullQueue.add(el);
			}
		}
		
		// Peels nodes backwards from the sinks, as any node whose successors were all peeled
		// reaches out-degree zero. Each dequeued node rescans all entries.
		while(!nullQueue.isEmpty()) {
			AdjListElement<T> toNode = nullQueue.poll();
			for(AdjListElement<T> el : values) {
				if(el.outEdges.contains(toNode.object)) {
					el.outDegree--;
					if(el.outDegree == 0) {
						nullQueue.add(el);
					}
				}
			}
		}
		
		List<T> rv = new ArrayList<T>();
				
		for(AdjListElement<T> el : adjList.values()) {
			// Example: for a->b, b->c, c->b, c->d, sort leaves b and c at in-degree 1 and d at 1.
			// Peeling clears only d, so b and c are returned.
			if(el.inDegree != 0 && el.outDegree != 0) {
				rv.add(el.object);
			}
		}
		
		return rv;
	}
	
	
	public boolean existsPath(T from, T to) {
		for(AdjListElement<T> el : adjList.values()) {
			el.visited = false;
		}
		
		// The flags are cleared first so marks from an earlier walk do not cut this search short.
		return internalExistsPath(from, to);
	}
	
	private boolean internalExistsPath(T from, T to) {
		
		// Compares by reference, not equals, and a node counts as reaching itself even without
		// edges.
		if(from == to) {
			return true;
		}
		
		AdjListElement<T> fromEntry = adjList.get(from);
		
		if(fromEntry.visited) {
			return false;
		}
		
		fromEntry.visited = true;
		
		for(T succ : fromEntry.outEdges) {
			if(internalExistsPath(succ, to)) {
				return true;
			}
		}
		
		return false;
	}
	
	public int getOutDegree(T node) {
		AdjListElement<T> adjEl = adjList.get(node);
		if(adjEl != null) {
			return adjEl.outEdges.size();
		}
		
		// -1 marks a node that is not in the graph.
		return -1;
	}
	
	public int getInDegree(T node) {
		
		if(!inDegreesOK) {
			// recalculate inDegrees
			fixInDegrees();
		}
		
		AdjListElement<T> adjEl = adjList.get(node);
		if(adjEl != null) {
			return adjEl.inDegree;
		}
		
		return -1;
	}
	
	public int definesTotalOrdering() {
	
		// Zero or one node is trivially ordered.
		if(adjList.size() <= 1) {
			result.clear();
			result.addAll(adjList.keySet());
			return TOTAL_ORDER_CHECK_OK;
		}
		
		if(!inDegreesOK) {
			// recalculate inDegrees
			fixInDegrees();
		}
		
		Collection<AdjListElement<T>> values = adjList.values();
		
		AdjListElement<T> startElement = null;
		boolean hadNoSuccessor = false;
		int returnValue = TOTAL_ORDER_CHECK_OK;
		result.clear();
		
		for(AdjListElement<T> el : values) {
			if(el.inDegree == 0) {
				if(startElement == null) {
					startElement = el;
				} else {
					// multiple start nodes
					returnValue |= TOTAL_ORDER_CHECK_MULTIPLE_STARTNODES;
				}
				
				// On failure the result holds these start and end nodes. A node with no edges at
				// all is added once, as a start.
				result.add(el.object);
			}
			
			if(el.outEdges.size() == 0) {
				if(hadNoSuccessor) {
					// multiple nodes without successor
					returnValue |= TOTAL_ORDER_CHECK_MULTIPLE_ENDNODES;
				} else {
					hadNoSuccessor = true;
				}

				if(el.inDegree != 0) {
					result.add(el.object);
				}
			}
			
			el.visited = false;
		}
		
		// In a finite graph, having no start or no end node means some node lies on a cycle.
		if(startElement == null || !hadNoSuccessor) {
			returnValue |= TOTAL_ORDER_CHECK_CYCLE;
		}
		
		if(returnValue != TOTAL_ORDER_CHECK_OK) {
			// graph is not partially or totally ordered.
			return returnValue;
		}
		
		result.clear();
		visitCounter = 0;
		
		// The walk fails on reaching any visited node. For example, a->b->c plus a->c reaches c
		// twice and gives PARALLEL_PATHS, while a->b->c visits 3 of 3 nodes and leaves [a, b, c]
		// in result.
		if(internalTotalOrderCheck(startElement)) {
			// Nodes not reached from the single start can only sit on a cycle or behind one.
			if(visitCounter < values.size()) {
				// there was a cycle
				return TOTAL_ORDER_CHECK_CYCLE;
			}else {
				return TOTAL_ORDER_CHECK_OK;
			}
		} else {
			// there were parallel paths
			return TOTAL_ORDER_CHECK_PARALLEL_PATHS;
		}
	}
	
	private boolean internalTotalOrderCheck(AdjListElement<T> startNode) {
		
		if(startNode.visited) {
			return false;
		}
		result.add(startNode.object);
		startNode.visited = true;
		visitCounter++;
		
		for(T edge : startNode.outEdges) {
			if(!internalTotalOrderCheck(adjList.get(edge))) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Recounts every in-degree from the out-edge sets, undoing what sort counted down.
	 */
	protected void fixInDegrees() {
		Collection<AdjListElement<T>> values = adjList.values();

		for(AdjListElement<T> el : values) {
			el.inDegree = 0;
		}
		
		for(AdjListElement<T> el : values) {
			for(T edge : el.outEdges) {
				adjList.get(edge).inDegree++;
			}
		}
		
		inDegreesOK = true;
	}
	
	public boolean sort() {
		
		if(adjList.size() <= 1) {
			result.clear();
			result.addAll(adjList.keySet());
			return true;
		}
		Queue<AdjListElement<T>> nullQueue = new LinkedList<AdjListElement<T>>();
		Collection<AdjListElement<T>> values = adjList.values();
		
		result.clear();
		

		if(!inDegreesOK) {
			// recalculate inDegrees
			fixInDegrees();
		}
		//does change the inDegrees, so have to recalculate them when needed
		inDegreesOK = false;
		
		for(AdjListElement<T> el : values) {
			if(el.inDegree == 0) {
				nullQueue.add(el);
			}
		}
		
		while(!nullQueue.isEmpty()) {
			AdjListElement<T> fromNode = nullQueue.poll();
			result.add(fromNode.object);
			for(T edge : fromNode.outEdges) {
				AdjListElement<T> toNode = adjList.get(edge);
				toNode.inDegree--;
				if(toNode.inDegree == 0) {
					nullQueue.add(toNode);
				}
			}
		}
		
		// A cycle keeps its nodes' in-degree above zero, so they never enter the queue and the
		// result holds only the ordered part.
		if(result.size() == values.size()) {
			return true;
		} else {
			return false;
		}
	}
}
