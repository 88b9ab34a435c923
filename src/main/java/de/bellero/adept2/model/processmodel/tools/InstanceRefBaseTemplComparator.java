/*
 * Orders instance references first by base template ID, then by their own ID, both compared as
 * unsigned UUIDs. A null reference sorts before any non-null one, and two nulls are equal.
 */
package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.types.SerialisableComparator;

import java.util.UUID;

public class InstanceRefBaseTemplComparator implements SerialisableComparator<InstanceReference>
{
    private static final long serialVersionUID = 1L;
    /**
     * Compares UUIDs as unsigned values, so the order does not depend on the sign of their bit
     * halves.
     */
    protected final SerialisableComparator<UUID>  uuidComparator         = UUIDTools.getUnsignedComparator();

    @Override
    public int compare(InstanceReference ref1, InstanceReference ref2)
    {

        int ret;

        if (ref1 != null && ref2 != null)
        {
            ret = (uuidComparator.compare(ref1.getBaseTemplateId(), ref2.getBaseTemplateId()));

            // Only references of the same base template fall through to comparing their own IDs.
            if (ret == 0)
            {
                ret = uuidComparator.compare(ref1.getID(), ref2.getID());
            }
        }
        else
        {
            // Null handling: null counts as smaller than any reference.
            if (ref1 == null && ref2 != null)
            {
                ret = -1;
            }
            else
            {
                if (ref1 != null && ref2 == null)
                {
                    ret = 1;
                }
                else
                {
                    ret = 0;
                }
            }
        }

        return ret;
    }
}
