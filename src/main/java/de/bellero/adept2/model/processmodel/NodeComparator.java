package de.bellero.adept2.model.processmodel;

import java.io.Serializable;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Sorts by ascending node ID. Nodes sharing an ID compare as equal.
 */
public class NodeComparator implements Comparator<Node>, Serializable {

  private static final long serialVersionUID = 8432406804878686385L;

  @Override
  public int compare(Node o1, Node o2) {
    return o1.getID() - o2.getID();
  }

  /**
   * @param nodes the objects to sort (not changed)
   * @return a new list holding the objects in the order of this comparator
   */
  public static <T extends Node> List<T> getSortedNodes(Collection<T> nodes) {
    List<T> ret = new ArrayList<>(nodes);
    ret.sort(new NodeComparator());
    return ret;
  }
}
