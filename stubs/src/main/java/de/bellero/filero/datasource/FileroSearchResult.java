// Stand-in for the FILERO document-management data source, which is not available: works on a local folder.
package de.bellero.filero.datasource;

import java.util.Collections;
import java.util.List;

/**
 * The result of a search: the number of hits and the hit records.
 */
public class FileroSearchResult
{
	private final List<Item> items;

	FileroSearchResult(List<Item> items)
	{
		this.items = Collections.unmodifiableList(items);
	}

	/** @return The number of records found. */
	public int getHits()
	{
		return items.size();
	}

	public List<Item> getItems()
	{
		return items;
	}

	/**
	 * A record found by a search.
	 */
	public static class Item
	{
		private final long id;
		private final String fileroClassName;

		Item(long id, String fileroClassName)
		{
			this.id = id;
			this.fileroClassName = fileroClassName;
		}

		public long getId()
		{
			return id;
		}

		public String getFileroClassName()
		{
			return fileroClassName;
		}
	}
}
