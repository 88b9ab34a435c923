/*
 * Builds a filterable table of data element keys for the selection dialog, with three columns:
 * name (second element), numeric id (first element) and subinstance list (third element). The
 * columns are registered with localized headers and sorted with a locale-aware label comparator.
 * DataElementQuickSearchProvider narrows the rows to keys whose name contains the search text,
 * ignoring case.
 */
package de.bellero.adept2.ui.dataelementselection;

import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnsort.LabelColumnComparator;
import de.bellero.adept2.ui.util.list.FilterProvider;
import de.bellero.adept2.ui.util.list.FilteredListUIComponent;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.types.Triple;

import java.util.List;
import java.util.Locale;

import nl.DESMessagesLoader;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class DataElementsListUIComponent extends FilteredListUIComponent {
  private Messages messages;

  public DataElementsListUIComponent(Composite parent, int style) {
    // Make this control tool-tip enabled
    super(parent, style | 0x10000, new DataElementQuickSearchProvider());
    initDefaultToolTipSupport();
  }

  @Override
  protected void registerColumns() {
    // locale
    final AdministrationService admService = de.bellero.adept2.Activator.getDefault().getAdministrationService();
    Locale locale = admService.getActiveAgent().getLocale();
    // Headers follow the active agent's locale; the same locale drives the comparator below.
    messages = DESMessagesLoader.forLocale(locale);
    String columnKey = "DataElement";
    String columnName = messages.getString(columnKey);
    registerColumn(columnKey, columnName, SWT.LEFT, new ColumnData(1.0f), new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        Triple<Integer, String, List<Integer>> dEKey = (Triple<Integer, String, List<Integer>>) element;
        // The name column shows the key's second element as it is.
        return dEKey.getSecond();
      }
    }, null);
    registerColumn("DEId", "Id", SWT.LEFT, new ColumnData(1.0f), new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        Triple<Integer, String, List<Integer>> dEKey = (Triple<Integer, String, List<Integer>>) element;
        // Shows the first element as a decimal string. Sorting uses a label comparator, so ids are
        // likely to order as text, for example "10" before "9".
        return Integer.toString(dEKey.getFirst());
      }
    }, null);
    registerColumn("subinst", messages.getString("DESColSubinstance"), SWT.LEFT, new ColumnData(1.0f), new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        Triple<Integer, String, List<Integer>> dEKey = (Triple<Integer, String, List<Integer>>) element;
        // A key with no subinstance indices shows a blank cell; otherwise the list's toString is
        // shown, for example [1, 2].
        if (dEKey.getThird().isEmpty()) {
          return "";
        } else {
          return dEKey.getThird().toString();
        }
      }
    }, null);
    setDefaultColumnComparator(new LabelColumnComparator(locale));

    initColumns(null, new String[] {"DEId"}, "DataElement", true);
  }

  protected static class DataElementQuickSearchProvider implements FilterProvider {
    @Override
    public ViewerFilter getFilter(final String searchString, String searchKey) {
      return new ViewerFilter() {
        // Lowercased once per filter with a fixed locale so the match does not depend on the
        // user's locale rules.
        private String _searchString = searchString.toLowerCase(Locale.ENGLISH);

        @Override
        public boolean select(Viewer viewer, Object parentElement, Object element) {
          Triple<Integer, String, List<Integer>> dEKey = (Triple<Integer, String, List<Integer>>) element;
          // Case-insensitive substring match on the name only; the id and subinstance columns are
          // not searched.
          if (dEKey.getSecond().toLowerCase(Locale.ENGLISH).contains(_searchString)) {
            return true;
          } else {
            return false;
          }

        }
      };
    }
  }

}
