/*
 * Keeps the ordering of the tools comparator of the same name and adds a helper that sorts any
 * collection of references by it.
 */
package de.bellero.adept2.model.processmodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Sorts template references like {@link de.bellero.adept2.model.processmodel.tools.TemplateReferenceComparator}.
 */
public class TemplateReferenceComparator extends de.bellero.adept2.model.processmodel.tools.TemplateReferenceComparator
{
    private static final long serialVersionUID = 1L;

    /**
     * @param refs the references to sort (not changed)
     * @return a new list holding the references in the order of this comparator
     */
    public static <T extends TemplateReference> List<T> getSortedTemplRefs(Collection<T> refs)
    {
        // Copying first leaves refs untouched; a null collection throws NullPointerException here,
        // and an empty one yields an empty list.
        List<T> ret = new ArrayList<>(refs);
        ret.sort(new TemplateReferenceComparator());
        return ret;
    }
}
