package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.processmodel.DataElement;

import java.io.Serializable;
import java.util.Comparator;

/**
 * This comparator sorts data elements by their ID.
 *
 */
public class DefaultDataElementComparator implements Comparator<DataElement>, Serializable {

    /**
     * the serial version UID
     */
    private static final long serialVersionUID = 5833764528297200723L;
    

    @Override
    public int compare(DataElement o1, DataElement o2) {
        // Ascending by ID, following the sign of the difference. IDs 3 and 7 give -4, so 3 sorts
        // first.
        return o1.getID() - o2.getID();
    }

}
