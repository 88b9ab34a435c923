package de.bellero.adept2.model.processmodel;

import java.io.Serializable;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Sorts by ascending ID. Data elements sharing an ID compare as equal.
 */
public class DataElementComparator implements Comparator<DataElement>, Serializable {

  private static final long serialVersionUID = 5833764528297200723L;

  @Override
  public int compare(DataElement o1, DataElement o2) {
    return o1.getID() - o2.getID();
  }

  /**
   * @param dataElements the objects to sort (not changed)
   * @return a new list holding the objects in the order of this comparator
   */
  public static <T extends DataElement> List<T> getSortedDataElements(Collection<T> dataElements) {
    List<T> ret = new ArrayList<>(dataElements);
    ret.sort(new DataElementComparator());
    return ret;
  }
}
