/*
 * Orders template proxies first by internal version and then by the reference ordering of the
 * tools comparator.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.processmodel.tools.TemplateReferenceComparator;
import de.bellero.adept2.util.types.SerialisableComparator;

import java.util.Comparator;

/**
 * Sorts template proxies by their internal version within the derivation tree, then like template references.
 */
public class TemplateProxyComparator implements SerialisableComparator<TemplateProxy>
{
    private static final long serialVersionUID = 1L;
    protected final TemplateReferenceComparator refComparator = new TemplateReferenceComparator();

    @Override
    public int compare(TemplateProxy proxy1, TemplateProxy proxy2)
    {
        // If either proxy is null the version step is skipped, and the tools
        // TemplateReferenceComparator alone decides, including where null sorts.
        if (proxy1 == null || proxy2 == null)
        {
            return refComparator.compare(proxy1, proxy2);
        }
        // Versions compare by String natural order with null first. A null version sorts before
        // "1.0.0", and "1.2.0" sorts before "1.3.0". On a tie, including two null versions, the
        // reference comparison decides.
        int ret = Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(proxy1.getInternalVersion(), proxy2.getInternalVersion());
        return (ret != 0) ? ret : refComparator.compare(proxy1, proxy2);
    }
}
