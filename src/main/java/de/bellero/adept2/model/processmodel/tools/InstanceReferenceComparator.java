/*
 * Orders instance references by creation time, then by ID, with null references sorting first.
 */
package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.types.SerialisableComparator;

import java.util.UUID;

/**
 * Sorts instance references by creation time, then ID. <code>null</code> sorts first.
 */
public class InstanceReferenceComparator implements SerialisableComparator<InstanceReference>
{
    private static final long serialVersionUID = 1L;
    /**
     * UUIDTools supplies this comparator as its unsigned comparator; it is used only to break ties
     * between equal creation times.
     */
    protected final SerialisableComparator<UUID>  uuidComparator         = UUIDTools.getUnsignedComparator();

    @Override
    public int compare(InstanceReference ref1, InstanceReference ref2)
    {
        if (ref1 == null || ref2 == null)
        {
            // Both null gives 0; only the first null gives -1; only the second null gives 1.
            return (ref1 == null) ? ((ref2 == null) ? 0 : -1) : 1;
        }
        // Long.compare cannot overflow the way subtracting two times could; a creation time of 100
        // sorts before 200.
        int ret = Long.compare(ref1.getCreationTime(), ref2.getCreationTime());
        return (ret != 0) ? ret : uuidComparator.compare(ref1.getID(), ref2.getID());
    }
}
