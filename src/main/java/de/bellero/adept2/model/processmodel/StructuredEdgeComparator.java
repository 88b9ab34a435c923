package de.bellero.adept2.model.processmodel;

import java.io.Serializable;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StructuredEdgeComparator implements Comparator<StructuredEdge>, Serializable {

  private static final long serialVersionUID = -7485621732619807680L;

  @Override
  public int compare(StructuredEdge o1, StructuredEdge o2) {
    int destCompare = o1.getDestinationNodeID() - o2.getDestinationNodeID();
    int srcCompare = o1.getSourceNodeID() - o2.getSourceNodeID();
    // Destination ID is the first key, so edges into the same node sort together. Then source ID
    // decides, then the edge type's enum declaration order.
    if (destCompare != 0) {
      return destCompare;
    }
    if (srcCompare != 0) {
      return srcCompare;
    }
    return o1.getEdgeType().ordinal() - o2.getEdgeType().ordinal();
  }

  /**
   * @param edges the objects to sort (not changed)
   * @return a new list holding the objects in the order of this comparator
   */
  public static <T extends StructuredEdge> List<T> getSortedEdges(Collection<T> edges) {
    List<T> ret = new ArrayList<>(edges);
    ret.sort(new StructuredEdgeComparator());
    return ret;
  }
}
