package de.bellero.adept2.model.processmodel;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Sorts by ascending ID. Data elements sharing an ID compare as equal.
 */
public class DataElementComparator implements Comparator<DataElement>, Serializable {

  private static final long serialVersionUID = 5833764528297200723L;

  @Override
  public int compare(DataElement o1, DataElement o2) {
    return o1.getID() - o2.getID();
  }

}
