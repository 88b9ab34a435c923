package de.bellero.adept2.ui.util.components;

import de.bellero.adept2.util.ArgChecks;

import java.util.EventObject;

/**
 * Holds information regarding an executed search.<br>
 * 
 */
public class SearchEvent extends EventObject
{

	private static final long serialVersionUID = -8546245634779026898L;

	private String searchString;

	private String searchKey;

	/**
	 * Creates a SearchEvent.
	 * 
	 * 
	 * @param source
	 *            component that triggered the event
	 * @param searchString
	 *            search string
	 * @param searchKey
	 *            search key
	 */
	public SearchEvent(SearchUIComponent source, String searchString, String searchKey)
	{

		super(source);
		// The search key may be null, but the search string must not be.
		ArgChecks.notNull(searchString, "searchString");
		this.searchString = searchString;
		this.searchKey = searchKey;
	}

	@Override
	public SearchUIComponent getSource()
	{
		// The cast holds because the constructor accepts only a SearchUIComponent as source.
		return (SearchUIComponent) super.getSource();
	}

	/**
	 * Returns the search string.
	 * 
	 * @return search string, not <code>null</code>, possibly empty
	 */
	public String getSearchString()
	{
		return searchString;
	}

	/**
	 * Returns the search key, or <code>null</code> if no search key was defined.
	 * 
	 * @return search key
	 */
	public String getSearchKey()
	{
		return searchKey;
	}
}
