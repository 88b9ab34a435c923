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

/**
 * @param <T>
 *          The type of the nodes
 */
public class Graph<T> {

  /**
   * Per-node record. outEdges is a set, so each edge is stored once. outDegree is scratch space
   * that only getCycleNodes uses.
   */
  private static class AdjListElement<T> {
    public AdjListElement(T t) {
      object = t;
      inDegree = 0;
      outEdges = new HashSet<T>();
      visited = false;
    }

    public T		 object;
    public int		 inDegree;
    public int		 outDegree;

    public Set<T>  outEdges;

    public boolean visited;
  }

  // return values for definesTotalOrdering
  public static final int	TOTAL_ORDER_CHECK_OK				          = 0;
  /**
   * These are bit flags that callers OR together, e.g. two start nodes plus two end nodes give 1 |
   * 2 = 3.
   */
  public static final int	TOTAL_ORDER_CHECK_MULTIPLE_STARTNODES	= 1;
  public static final int	TOTAL_ORDER_CHECK_MULTIPLE_ENDNODES	  = 2;
  public static final int	TOTAL_ORDER_CHECK_CYCLE			          = 4;
  public static final int	TOTAL_ORDER_CHECK_PARALLEL_PATHS	    = 8;

  protected Map<T, AdjListElement<T>>	adjList;
  protected List<T>				result;
  /**
   * This is false after sort(), which consumes the in degrees; readers must call fixInDegrees()
   * first.
   */
  protected boolean				inDegreesOK	= true;
  protected int					visitCounter;

  public void addNode(T t) {
    if (!adjList.containsKey(t)) {
      adjList.put(t, new AdjListElement<T>(t));
    }
  }

  /**
   * Both nodes must already be added, otherwise the lookup yields null and this throws
   * NullPointerException. A repeated edge is ignored, so in degrees count it once.
   */
  public void addEdge(T from, T to) {
    AdjListElement<T> item = adjList.get(from);

    if (!item.outEdges.contains(to)) {
      item.outEdges.add(to);
      ++adjList.get(to).inDegree;
    }
  }

  /**
   * @return The result of the last call to one of the sort functions.
   */
  public List<T> getResult() {
    return result;
  }

  /**
   * Detects nodes which are part of any cycle (but it does no get all cycles).
   * Uses a modified Petri-Net agglomeration algorithm.
   * 
   * @return List of cycle nodes.
   */
  public List<T> getCycleNodes() {
    Collection<AdjListElement<T>> elements = adjList.values();

    // Only sort() clears inDegreesOK, so when it is false the in degrees are already in their
    // post-sort state.
    if (inDegreesOK)
      sort(); // Leaves a non-zero in degree only for nodes on or behind a cycle

    // This second pass peels nodes from the end. A node is returned only if it keeps both a live
    // predecessor and a live successor. Example: with A->B, B->C, C->B, C->D, sort leaves in
    // degrees B=1, C=1, D=1; peeling removes only D, so B and C are returned.
    Queue<AdjListElement<T>> nullQueue = new LinkedList<AdjListElement<T>>();

    // Filter endNodes
    for (AdjListElement<T> el : elements) {
      el.outDegree = el.outEdges.size();
      if (el.outDegree == 0)
        nullQueue.add(el);
    }

    while (!nullQueue.isEmpty()) {
      AdjListElement<T> toNode = nullQueue.poll();

      // Agglomerate all out edges into this node (up-down removal)
      for (AdjListElement<T> el : elements) {
        // Each node is queued at most once, since its out degree reaches zero only once. Every
        // dequeue scans all nodes, so this pass is quadratic in the node count.
        if (el.outEdges.contains(toNode.object)) {
          el.outDegree--;
          if (el.outDegree == 0)
            nullQueue.add(el);
        }
      }
    }

    List<T> rv = new ArrayList<T>();

    for (AdjListElement<T> el : adjList.values()) {
      if ((el.inDegree != 0) && (el.outDegree != 0)) {
        rv.add(el.object);
      }
    }

    return rv;
  }

  /**
   * The visited flags are reset so that an earlier search cannot block this one. from must be a
   * node of the graph.
   */
  public boolean existsPath(T from, T to) {
    for (AdjListElement<T> el : adjList.values()) {
      el.visited = false;
    }

    return internalExistsPath(from, to);
  }

  private boolean internalExistsPath(T from, T to) {
    // This compares by identity (==), not equals(). Recursion depth can reach the node count.
    if (from == to)
      return true;

    AdjListElement<T> fromEntry = adjList.get(from);
    if (fromEntry.visited)
      return false;
    else
      fromEntry.visited = true;

    for (T succ : fromEntry.outEdges) {
      if (internalExistsPath(succ, to))
        return true;
    }

    return false;
  }

  public int getOutDegree(T t) {
    AdjListElement<T> adjEl = adjList.get(t);

    // -1 marks a node that is not in the graph.
    if (adjEl != null)
      return adjEl.outEdges.size();
    else
      return -1;
  }

  public int getInDegree(T t) {
    if (!inDegreesOK)
      fixInDegrees();

    AdjListElement<T> adjEl = adjList.get(t);

    if (adjEl != null)
      return adjEl.inDegree;
    else
      return -1;
  }

  /**
   * Checks if this graph defines a totally ordered execution graph.
   * This means: It has exactly one startnode and exactly one endnode and there
   * exists exactly one path from each node to each other node.
   * 
   * @return TOTAL_ORDER_CHECK_OK, TOTAL_ORDER_CHECK_MULTIPLE_STARTNODES,
   *         TOTAL_ORDER_CHECK_MULTIPLE_ENDNODES, TOTAL_ORDER_CHECK_CYCLE,
   *         or TOTAL_ORDER_CHECK_PARALLEL_PATHS or'ed
   */
  public int definesTotalOrdering() {

    if (adjList.size() <= 1) {
      // This is a 0 or 1 node graph, therefore the ordering
      // will be total
      result.clear();
      result.addAll(adjList.keySet());
      return TOTAL_ORDER_CHECK_OK;
    }

    if (!inDegreesOK)
      fixInDegrees();

    Collection<AdjListElement<T>> elements = adjList.values();
    AdjListElement<T> startElement = null;
    boolean hadNoSuccessor = false;
    int returnValue = TOTAL_ORDER_CHECK_OK;

    result.clear();

    // The following loop
    // * determines the start node
    // * ensures that there is only one
    // * finds all nodes which have an in degree of 0 -> result contains these
    // nodes on error
    for (AdjListElement<T> el : elements) {
      if (el.inDegree == 0) {
        if (startElement == null)
          startElement = el;
        else
          returnValue |= TOTAL_ORDER_CHECK_MULTIPLE_STARTNODES;
        // On failure, result lists every start node and every end node that has predecessors.
        result.add(el.object);
      }

      if (el.outEdges.size() == 0) {
        if (hadNoSuccessor)
          returnValue |= TOTAL_ORDER_CHECK_MULTIPLE_ENDNODES;
        else
          hadNoSuccessor = true;
        if (el.inDegree != 0)
          result.add(el.object);
      }

      el.visited = false;
    }

    // Must have no predecessor (-> no cycle) and one single successor (end
    // node)
    if ((startElement == null) || (!hadNoSuccessor)) {
      // With no start node every node has a predecessor, and with no end node every node has a
      // successor; in a finite graph either case forces a cycle.
      returnValue |= TOTAL_ORDER_CHECK_CYCLE;
    }

    if (returnValue != TOTAL_ORDER_CHECK_OK)
      return returnValue;

    result.clear();
    visitCounter = 0;

    // Depth-first walk from the single start node; on success result holds the visiting order. Any
    // revisit, through a join or through a cycle reachable from the start, yields PARALLEL_PATHS.
    if (internalTotalOrderCheck(startElement)) {
      // Nodes not reachable from the start node indicate a cycle
      if (visitCounter < elements.size())
        return TOTAL_ORDER_CHECK_CYCLE;
      return TOTAL_ORDER_CHECK_OK;
    }

    return TOTAL_ORDER_CHECK_PARALLEL_PATHS;
  }

  private boolean internalTotalOrderCheck(AdjListElement<T> startNode) {

    if (startNode.visited)
      return false;

    result.add(startNode.object);
    startNode.visited = true;
    ++visitCounter;

    for (T edge : startNode.outEdges) {
      if (!internalTotalOrderCheck(adjList.get(edge))) {
        return false;
      }
    }

    return true;
  }

  /**
   * Zeroing first is required because the second loop only increments.
   */
  protected void fixInDegrees() {
    Collection<AdjListElement<T>> elements = adjList.values();

    // Set all in degrees to 0
    for (AdjListElement<T> el : elements) {
      el.inDegree = 0;
    }

    // Recalculate in degrees
    for (AdjListElement<T> el : elements) {
      for (T edge : el.outEdges) {
        ++adjList.get(edge).inDegree;
      }
    }

    inDegreesOK = true;
  }

  /**
   * Performs a topological sort on the graph.
   * The result can be retrieved through {@link #getResult()}.
   * 
   * @return true if a topological sort was found, false otherwise
   *         (false: the graph contains a cycle)
   */
  public boolean sort() {
    // Sort nodes in topological sequence using Kahn's algo
    // Result will contain nodes in topological order on successful return
    if (adjList.size() <= 1) {
      result.clear();
      result.addAll(adjList.keySet());
      return true;
    }

    Queue<AdjListElement<T>> nullQueue = new LinkedList<AdjListElement<T>>();
    Collection<AdjListElement<T>> elements = adjList.values();

    result.clear();

    if (!inDegreesOK)
      fixInDegrees();

    // Cleared before the loop because the loop decrements the stored in degrees.
    inDegreesOK = false; // Algo will destroy in degrees

    // Find all nodes which have no incoming edge
    for (AdjListElement<T> el : elements) {
      if (el.inDegree == 0) {
        // For each such node: insert into queue
        nullQueue.add(el);
        // NOTE:
        // Kahn's algo marks the nodes as visited. But all visited nodes are
        // removed
        // from the graph in any case. As there are no visited nodes left
        // when this function ends, the flag is unnecessary here.
      }
    }

    while (!nullQueue.isEmpty()) {
      // Get node without in degree (== node with all incoming edges
      // removed)
      AdjListElement<T> fromNode = nullQueue.poll();

      // Remove node from graph and append to output list
      // (the edges are not explicitely removed from the in lists
      // for performance reasons)
      result.add(fromNode.object);

      // Remove all outgoing edges and insert all not-visted successors which no
      // longer
      // have in edges into the queue
      for (T edge : fromNode.outEdges) {
        AdjListElement<T> toNode = adjList.get(edge);

        // Each node reaches zero exactly once, so no node is queued twice.
        if (--toNode.inDegree == 0) {
          nullQueue.add(toNode);
        }
      }
    }

    // With a cycle, result holds only the nodes that come before it.
    return (result.size() == elements.size());
  }

  public Graph() {
    this(null);
  }

  /**
   * A null collection gives an empty graph, and duplicates collapse into one node.
   */
  public Graph(Collection<T> initialObjects) {
    result = new ArrayList<T>();
    adjList = new HashMap<T, AdjListElement<T>>();

    if (initialObjects != null) {
      for (T t : initialObjects) {
        adjList.put(t, new AdjListElement<T>(t));
      }
    }
  }
}
