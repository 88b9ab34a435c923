package de.bellero.adept2.ui.util.list;

import org.eclipse.jface.viewers.ViewerFilter;

/**
 * This interface can be implemented by filters to support the quick search
 */
public interface QuickSearchFilterProvider {
	/**
	 * Returns the filter to apply for the given quick search text.
	 */
	ViewerFilter getQuickSearchFilter(String filterText);
}
