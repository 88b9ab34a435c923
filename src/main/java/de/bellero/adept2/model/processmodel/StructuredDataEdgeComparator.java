/*
 * Orders structured data edges by node ID, then connector ID, then data element ID, then data edge
 * type, and returns sorted copies of collections in that order.
 */
package de.bellero.adept2.model.processmodel;

import java.io.Serializable;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StructuredDataEdgeComparator implements Comparator<StructuredDataEdge>, Serializable {

  private static final long serialVersionUID = 6013735062324985804L;

  @Override
  public int compare(StructuredDataEdge o1, StructuredDataEdge o2) {
    int nodeIDCompare = o1.getNodeID() - o2.getNodeID();
    int connectIDCompare = o1.getConnectorID() - o2.getConnectorID();
    int datElementCompare = o1.getDataElementID() - o2.getDataElementID();
    // The first nonzero difference decides; for example, node 3 with connector 1 against node 3
    // with connector 4 gives 0, then -3, so the first sorts earlier.
    if (nodeIDCompare != 0) {
      return nodeIDCompare;
    }
    if (connectIDCompare != 0) {
      return connectIDCompare;
    }
    if (datElementCompare != 0) {
      return datElementCompare;
    }
    // When all three IDs tie, the declaration order of the edge types decides.
    return o1.getDataEdgeType().ordinal() - o2.getDataEdgeType().ordinal();
  }

  /**
   * @param dataEdges the objects to sort (not changed)
   * @return a new list holding the objects in the order of this comparator
   */
  public static <T extends StructuredDataEdge> List<T> getSortedDataEdges(Collection<T> dataEdges) {
    // Sorting a copy leaves the caller's collection in its order.
    List<T> ret = new ArrayList<>(dataEdges);
    ret.sort(new StructuredDataEdgeComparator());
    return ret;
  }
}
