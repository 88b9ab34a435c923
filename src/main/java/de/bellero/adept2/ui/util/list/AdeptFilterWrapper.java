package de.bellero.adept2.ui.util.list;

import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.util.ArgChecks;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Utility wrapper class which allows to use an Adept 2 {@link Filter} with
 * SWT's ViewerFilters.
 * 
 */
public class AdeptFilterWrapper extends ViewerFilter
{
    private Filter filter;

    public AdeptFilterWrapper(Filter filter)
    {
        // A null filter is rejected up front, so select needs no null check.
        ArgChecks.notNull(filter, "filter");
        this.filter = filter;
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element)
    {
        // Only the element is matched; viewer and parent element are ignored.
        return filter.matches(element);
    }

}
