package de.bellero.adept2.model.processmodel;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Sorts by ascending node ID. Nodes sharing an ID compare as equal.
 */
public class NodeComparator implements Comparator<Node>, Serializable {

  private static final long serialVersionUID = 8432406804878686385L;

  @Override
  public int compare(Node o1, Node o2) {
    return o1.getID() - o2.getID();
  }

}
