package de.bellero.adept2.ui.util.components;

import java.util.EventListener;

/**
 * A search listener can be attached to a {@link SearchUIComponent} in order to receive notification about user-triggered
 * search requests.
 * 
 *
 */
public interface SearchListener extends EventListener
{

	/**
	 * Listeners are notified via this method when a search has been requested.
	 * 
	 * @param event
	 *            search request information
	 */
	void searchTriggered(SearchEvent event);

	/**
	 * Listeners are notified via this method when a search has been cancelled, i.e. the search string is empty.
	 */
	void searchCancelled();
}
