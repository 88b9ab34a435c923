/*
 * Compares worklist items for scheduling: higher priority first, then earlier due date, then the
 * hash code of the ID, so that items with equal priority and due date still get an order.
 */
package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders by priority descending, then due date ascending, then the hash code of the ID.
 */
public final class WorklistItemPriorityComparator implements Comparator<WorklistItem>, Serializable {

    private static final long serialVersionUID = 1816069862952962183L;

    /**
     * Example: priorities 5 and 3 give 3 - 5 = -2, so the item with priority 5 sorts first.
     */
    @Override
    public int compare(WorklistItem item1, WorklistItem item2) {
        int ret;
        // priority descending
        ret = item2.getPriority() - item1.getPriority();
        if (ret == 0) {
            // due date ascending
            long diff = item1.getDueDate() - item2.getDueDate();
            // Clamping keeps the sign when the long difference does not fit an int. A difference
            // of 3,000,000,000 would turn negative if it were simply cast.
            if (diff < Integer.MIN_VALUE) {
                ret = Integer.MIN_VALUE;
            }
            else if (diff > Integer.MAX_VALUE) {
                ret = Integer.MAX_VALUE;
            }
            else {
                ret = (int) diff;
            }
            // identical priority and due date: order by the hash code of the ID
            if (ret == 0) {
                // Different IDs whose hash codes are equal still compare as 0 here.
                ret = Integer.compare(item1.getID().hashCode(), item2.getID().hashCode());
            }
        }
        return ret;
    }

}
