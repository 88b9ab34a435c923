package de.bellero.adept2.ui.util.list;

import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Provides the quick search filter of a {@link FilteredListUIComponent}.
 */
public interface FilterProvider {

	/**
	 * Returns the filter for the given search text.
	 *
	 * @param searchString
	 *            the text entered in the quick search field, not empty
	 * @param searchKey
	 *            the key of the search option chosen in the quick search field, may be null
	 */
	ViewerFilter getFilter(String searchString, String searchKey);
}
