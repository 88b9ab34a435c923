package de.bellero.adept2.ui.worklistview.table;

import de.bellero.adept2.ui.util.columnsort.ColumnComparator;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

/**
 * Supplies the columns, rows, cell texts, images, fonts, colours and sorting of a table widget. It
 * also receives the user's changes to columns and sorting.
 */
public interface TableWidgetProvider {

  /**
   * Called when the widget using this provider is disposed.
   */
  void widgetDisposed();

  List<String> getColumnNames();

  int getColumnWidth(String columnName);

  boolean isColumnVisible(String columnName);

  List<? extends Object> getElements();

  /**
   * Text of the given element in the given column.
   */
  String getText(Object element, String columnName);

  /**
   * Listeners are told when the items change.
   */
  void addListener(TableWidgetProviderListener listener);

  void removeListener(TableWidgetProviderListener listener);

  ImageDescriptor getImage(Object element);

  ColumnComparator getComparator(String columnName);

  /**
   * Called after the user changes a column.
   */
  void columnWidthChanged(String columnName, int newWidth);

  void visibilityChanged(String columnName, boolean userMayView);

  /**
   * Maps each column name to its new position.
   */
  void orderChanged(Map<String, Integer> newColumnOrder);

  /**
   * Called after the user changes the sort column or direction.
   */
  void sortingChanged(String columnName, int newDirection);

  String getSortingColumn();

  int getSortingDirection();
  
  
  /**
   * Gets the font of an item.
   * 
   * @param element
   *          the element for which to provide the font
   * @param columnName
   *          the name of the column for which to provide the font
   * @return the font to use or <code>null</code> if the default font should be used
   */
  public Font getFont(Object element, String columnName);

  /**
   * Returns the foreground color to display in the given column of the given
   * element.
   * 
   * @param element
   *          the element for which to provide the color
   * @param columnName
   *          the name of the column for which to provide the color
   * @return the color or <code>null</code> if the default color should be used
   */

  public Color getForeground(Object element, String columnName);

  /**
   * Returns the background color to display in the given column of the given
   * element.
   * 
   * @param element
   *          the element for which to provide the color
   * @param columnName
   *          the name of the column for which to provide the color
   * @return the color or <code>null</code> if the default color should be used
   */

  public Color getBackground(Object element, String columnName);
}
