/*
 * Orders template references by process type, then name, then ID. Each key is consulted only when
 * all earlier keys tie, and null references sort first.
 */
package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.types.SerialisableComparator;

import java.util.Comparator;
import java.util.UUID;

/**
 * Sorts template references by process type, then name, then ID. <code>null</code> sorts first.
 */
public class TemplateReferenceComparator implements SerialisableComparator<TemplateReference>
{
    private static final long serialVersionUID = 1L;
    protected final SerialisableComparator<UUID>  uuidComparator         = UUIDTools.getUnsignedComparator();

    @Override
    public int compare(TemplateReference ref1, TemplateReference ref2)
    {
        if (ref1 == null || ref2 == null)
        {
            // Both null gives 0; only the first null gives -1; only the second null gives 1.
            return (ref1 == null) ? ((ref2 == null) ? 0 : -1) : 1;
        }
        // Null process types and names sort before all others. Natural String order is case
        // sensitive, so "Zeta" sorts before "alpha".
        Comparator<String> strings = Comparator.nullsFirst(Comparator.<String>naturalOrder());
        int ret = strings.compare(ref1.getProcessType(), ref2.getProcessType());
        if (ret == 0)
        {
            ret = strings.compare(ref1.getName(), ref2.getName());
        }
        if (ret == 0)
        {
            // The ID is the last tie-breaker, so two templates with equal type and name compare as
            // 0 only if their IDs are equal too.
            ret = uuidComparator.compare(ref1.getID(), ref2.getID());
        }
        return ret;
    }
}
