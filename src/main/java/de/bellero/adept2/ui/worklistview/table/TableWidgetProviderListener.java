/*
 * Callbacks a table provider sends when its whole item list or a single worklist item changes.
 */
package de.bellero.adept2.ui.worklistview.table;

import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;

public interface TableWidgetProviderListener {

  void itemsChanged(boolean clearSelection);

  void itemChanged(ClientWorklistItem changedItem);
}
