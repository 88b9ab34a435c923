/*
 * Supplies table-item actions, either all of them or the visible, default or full set for one
 * plugin ID.
 */
package de.bellero.adept2.ui.worklistview.table;

import java.util.List;

public interface ActionProvider {

	List<AbstractTableItemAction> getVisibleActions(final String pluginID);

	List<AbstractTableItemAction> getDefaultActions(final String pluginID);

	List<AbstractTableItemAction> getActions(final String pluginID);

	List<AbstractTableItemAction> getActions();

}
