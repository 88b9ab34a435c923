package de.bellero.adept2.ui.util.list;

import de.bellero.adept2.util.StringTools;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IMemento;

/**
 * Static helpers that persist a list's hidden columns, column order and sort state, either into an
 * IMemento or into an IPreferenceStore under optionally prefixed keys.
 */
public final class ListStatePersistenceTools
{
	private static final String STATE_HIDDEN_COLUMNS = "HiddenColumns";

	private static final String STATE_COLUMN_ORDER = "ColumnOrder";

	private static final String STATE_SORT_COLUMN = "SortColumn";

	private static final String STATE_SORT_ASCENDING = "SortAscending";

	/**
	 * Saves the layout of the given list as part of the given memento.
	 * 
	 * @param list
	 *        The list, the state of which is saved to the given memento.
	 * @param memento
	 *        The memento to which the state of the given list will be saved.
	 * 
	 * @see #loadState(ListUIComponent, IMemento)
	 */
	public static void saveState(ListUIComponent list, IMemento memento)
	{
		// Column names are joined with ", " and split on ", " when loading, so a name that itself
		// contains ", " comes back as two names.
		memento.putString(STATE_HIDDEN_COLUMNS, StringTools.join(", ", list.getHiddenColumns()));
		memento.putString(STATE_COLUMN_ORDER, StringTools.join(", ", list.getColumnOrder()));

		// With no sort column, both sort keys are written as null. The load side reads the
		// direction only when the column key is non-null.
		if (list.getSortColumn() != null)
		{
			memento.putString(STATE_SORT_COLUMN, list.getSortColumn());
			memento.putString(STATE_SORT_ASCENDING, Boolean.toString(list.getSortAscending()));
		}
		else
		{
			memento.putString(STATE_SORT_COLUMN, null);
			memento.putString(STATE_SORT_ASCENDING, null);
		}
	}

	/**
	 * Loads the layout of the given {@link ListUIComponent} from the given memento.
	 * 
	 * @param list
	 *        The {@link ListUIComponent}, the state of which is to be loaded.
	 * @param memento
	 *        The memento to load the state from.
	 * 
	 * @see #saveState(ListUIComponent, IMemento)
	 */
	public static void loadState(ListUIComponent list, IMemento memento)
	{
		// A missing key leaves the list's current setting untouched instead of resetting it, and
		// the same holds for the column order.
		String[] hiddenColumns = getHiddenColumns(memento);
		if (hiddenColumns != null)
			list.setHiddenColumns(hiddenColumns);

		String[] columnOrder = getColumnOrder(memento);
		if (columnOrder != null)
			list.setColumnOrder(columnOrder);

		// The direction is read only together with a column. A stored direction without a column
		// is ignored.
		String sortColumn = getSortColumn(memento);
		if (sortColumn != null)
		{
			boolean sortAscending = getSortAscending(memento);
			list.setSortColumn(sortColumn, sortAscending);
		}
	}

	/**
	 * Returns the concrete state of the hidden columns saved in behalf of the given memento.
	 * 
	 * @param memento
	 *        The memento of which the hidden columns shall be returned.
	 * @return The hidden columns, if any.
	 */
	public static String[] getHiddenColumns(IMemento memento)
	{
		String columnsString = memento.getString(STATE_HIDDEN_COLUMNS);
		// Only a missing key gives null. An empty stored string splits to a one-element array
		// holding "", unlike the IPreferenceStore variant, which treats "" as not saved.
		if (columnsString == null)
			return null;
		else
			return columnsString.split(", ");
	}

	/**
	 * Returns the concrete state of the column order saved in behalf of the given memento.
	 * 
	 * @param memento
	 *        The memento of which the column order of the given memento shall be returned.
	 * @return The ordered names of the list's columns.
	 */
	public static String[] getColumnOrder(IMemento memento)
	{
		String columnsString = memento.getString(STATE_COLUMN_ORDER);
		if (columnsString == null)
			return null;
		else
			return columnsString.split(", ");
	}

	/**
	 * Returns the name of the column that is marked as sort column in the saved state.
	 * 
	 * @param memento
	 *        The memento of which the name of the sort column shall be returned.
	 * @return The name of the sort column, <code>null</code> if no sort column was marked.
	 */
	public static String getSortColumn(IMemento memento)
	{
		return memento.getString(STATE_SORT_COLUMN);
	}

	/**
	 * Returns whether or not the sort column was set to ascending sorting.
	 * 
	 * @param memento
	 *        The memento of which the sort state shall be returned.
	 * @return Whether or not the sort column was set to ascending sorting.
	 */
	public static boolean getSortAscending(IMemento memento)
	{
		// parseBoolean yields false for null or any text other than "true" (any case), so a
		// missing direction means descending.
		return Boolean.parseBoolean(memento.getString(STATE_SORT_ASCENDING));
	}

	/**
	 * Saves the layout of the given list as part of the given {@link IPreferenceStore}.
	 * 
	 * @param list
	 *        The list, the state of which is saved to the given {@link IPreferenceStore}.
	 * @param prefStore
	 *        The {@link IPreferenceStore} to save the layout.
	 * @param prefix
	 *        The prefix to prepend for storing the layout information. May be <code>null</code>.
	 * @see #getHiddenColumns(IPreferenceStore, String)
	 * @see #getColumnOrder(IPreferenceStore, String)
	 */
	public static void saveState(ListUIComponent list, IPreferenceStore prefStore, String prefix)
	{
		// The prefix is prepended with no separator. For example, prefix "Tasks." gives the key
		// "Tasks.HiddenColumns".
		prefStore.setValue(prefixKey(STATE_HIDDEN_COLUMNS, prefix), StringTools.join(", ", list.getHiddenColumns()));
		prefStore.setValue(prefixKey(STATE_COLUMN_ORDER, prefix), StringTools.join(", ", list.getColumnOrder()));

		if (list.getSortColumn() != null)
		{
			prefStore.setValue(prefixKey(STATE_SORT_COLUMN, prefix), list.getSortColumn());
			// The sort direction is stored as a native boolean here, not as text as in the memento
			// variant.
			prefStore.setValue(prefixKey(STATE_SORT_ASCENDING, prefix), list.getSortAscending());
		}
		else
		{
			// Resetting both keys to their defaults removes the stored sort state.
			prefStore.setToDefault(prefixKey(STATE_SORT_COLUMN, prefix));
			prefStore.setToDefault(prefixKey(STATE_SORT_ASCENDING, prefix));
		}
	}

	/**
	 * Loads the layout of the given {@link ListUIComponent} from the given {@link IPreferenceStore}.
	 * 
	 * @param list
	 *        The {@link ListUIComponent}, the state of which is to be loaded.
	 * @param prefStore
	 *        The {@link IPreferenceStore} to load the layout information from.
	 * @param prefix
	 *        The prefix that is prepended for storing the layout information. May be <code>null</code>.
	 * @see #saveState(ListUIComponent, IPreferenceStore, String)
	 */
	public static void loadState(ListUIComponent list, IPreferenceStore prefStore, String prefix)
	{
		String[] hiddenColumns = getHiddenColumns(prefStore, prefix);
		if (hiddenColumns != null)
			list.setHiddenColumns(hiddenColumns);

		String[] columnOrder = getColumnOrder(prefStore, prefix);
		if (columnOrder != null)
			list.setColumnOrder(columnOrder);

		String sortColumn = getSortColumn(prefStore, prefix);
		if (StringTools.hasValue(sortColumn))
		{
			boolean sortAscending = getSortAscending(prefStore, prefix);
			list.setSortColumn(sortColumn, sortAscending);
		}
	}

	/**
	 * Returns the concrete state of the hidden columns saved in behalf of the given {@link IPreferenceStore}.
	 * 
	 * @param prefStore
	 *        The {@link IPreferenceStore} of which the hidden columns shall be returned.
	 * @param prefix
	 *        The prefix that was prepended for storing the layout information.
	 * @return The hidden columns.
	 * @see #saveState(ListUIComponent, IPreferenceStore, String)
	 */
	public static String[] getHiddenColumns(IPreferenceStore prefStore, String prefix)
	{
		String columnsString = prefStore.getString(prefixKey(STATE_HIDDEN_COLUMNS, prefix));
		// IPreferenceStore returns "" for keys it does not know, so an empty string is treated the
		// same as no saved state.
		if (columnsString == null || columnsString.length() == 0)
			return null;
		else
			return columnsString.split(", ");
	}

	/**
	 * Returns the concrete state of the column order saved in behalf of the given {@link IPreferenceStore}.
	 * 
	 * @param prefStore
	 *        The {@link IPreferenceStore} of which the column order of the given {@link IPreferenceStore} shall be
	 *        returned.
	 * @param prefix
	 *        The prefix that was prepended for storing the layout information.
	 * @return The ordered names of the list's columns.
	 * @see #saveState(ListUIComponent, IPreferenceStore, String)
	 */
	public static String[] getColumnOrder(IPreferenceStore prefStore, String prefix)
	{
		String columnsString = prefStore.getString(prefixKey(STATE_COLUMN_ORDER, prefix));
		if (columnsString == null || columnsString.length() == 0)
			return null;
		else
			return columnsString.split(", ");
	}

	/**
	 * Returns the name of the column that is marked as sort column in the saved state.
	 * 
	 * @param prefStore
	 *        The {@link IPreferenceStore} of which the name of the sort column shall be returned.
	 * @param prefix
	 *        The prefix that was prepended for storing the layout information.
	 * @return The name of the sort column as stored in the given {@link IPreferenceStore}.
	 * @see #saveState(ListUIComponent, IPreferenceStore, String)
	 */
	public static String getSortColumn(IPreferenceStore prefStore, String prefix)
	{
		return prefStore.getString(prefixKey(STATE_SORT_COLUMN, prefix));
	}

	/**
	 * Returns whether or not the sort column was set to ascending sorting.
	 * 
	 * @param prefStore
	 *        The {@link IPreferenceStore} of which the sort state shall be returned.
	 * @param prefix
	 *        The prefix that was prepended for storing the layout information.
	 * @return Whether or not the sort column was set to ascending sorting.
	 * @see #saveState(ListUIComponent, IPreferenceStore, String)
	 */
	public static boolean getSortAscending(IPreferenceStore prefStore, String prefix)
	{
		// Returns false when the key was never set, since that is the store's default for
		// booleans.
		return prefStore.getBoolean(prefixKey(STATE_SORT_ASCENDING, prefix));
	}

	/**
	 * Prepends the given prefix to the given key. Returns <code>key</code> alone if the given prefix is
	 * <code>null</code>.
	 * 
	 * @param key
	 *        The key the prefix shall be prepended.
	 * @param prefix
	 *        The prefix that shall be prepended to the given key.
	 * @return The concatenate of the given prefix key if the given prefix is not <code>null</code>, otherwise, the given
	 *         key alone is returned.
	 */
	private static String prefixKey(String key, String prefix)
	{
		// A null prefix and an empty prefix give the same key.
		if (prefix == null)
			return key;
		else
			return prefix + key;
	}

	/**
	 * Not instantiable; all members are static.
	 */
	private ListStatePersistenceTools()
	{

	}
}
