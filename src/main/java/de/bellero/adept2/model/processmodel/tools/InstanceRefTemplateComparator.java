/*
 * Orders instance references by template first, using a TemplateReferenceComparator. Ties fall
 * back to the parent's order by creation time and ID.
 */
package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.model.processmodel.InstanceReference;

/**
 * Sorts instance references by their template (like {@link TemplateReferenceComparator}), then like
 * {@link InstanceReferenceComparator}. <code>null</code> sorts first.
 */
public class InstanceRefTemplateComparator extends InstanceReferenceComparator
{
    private static final long serialVersionUID = 1L;
    protected final TemplateReferenceComparator templComparator = new TemplateReferenceComparator();

    @Override
    public int compare(InstanceReference ref1, InstanceReference ref2)
    {
        // Null references go to the parent, so they sort first before any template is looked at.
        if (ref1 == null || ref2 == null)
        {
            return super.compare(ref1, ref2);
        }
        int ret = templComparator.compare(ref1.getTemplate(), ref2.getTemplate());
        // Two instances of the same template fall through to the parent, so the earlier creation
        // time comes first.
        return (ret != 0) ? ret : super.compare(ref1, ref2);
    }
}
