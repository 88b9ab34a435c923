/*
 * Serves a reload request for one form control. It takes the control name from the reply map and,
 * for a subtable control, splits out the column name and row. It runs the query mapped to that
 * field, then returns either the textbox result or rendered combobox options as a string.
 */
package de.bellero.adept2.extensions.webforms.environments.reload;

import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;
import de.bellero.adept2.extensions.webforms.environments.controls.Combobox;

import java.util.Map;

public class ReloadManager {

  public static String reloadDataElement(Map<String, String> reply, RuntimeContext rc) {
    String fieldName = reply.get("elementName");
    String subtableView = rc.getControlManager().getSubtableViewForControl(fieldName);
    int row = 0;
    if (subtableView != null) {
      // Skips the view name plus one separator character, e.g. "items_price:2" with view "items"
      // gives "price:2", then row 2 and field "price".
      String elementName = fieldName.substring(subtableView.length() + 1);
      int rowOffset = elementName.lastIndexOf(":");
      row = Integer.parseInt(elementName.substring(rowOffset + 1));
      fieldName = elementName.substring(0, rowOffset);
    }
    rc.getLogger().info("Reload: Subtable=" + subtableView + ", fieldName=" + fieldName + ", row=" + row);

    // evaluate query String using form data and execute it
    rc.getDataManager().getQueryMappedToControl(fieldName).execute(reply, subtableView, row);

    // update DOM Element
    String elementType = reply.get("elementType");
    String returnValue = "";
    // Unknown element types, and null results, yield an empty string.
    if (elementType.equals("textbox")) {
      returnValue = rc.getDataManager().getQueryResultForTextbox(fieldName, subtableView, row);
    } else if (elementType.equals("combobox")) {
      Combobox.Entries comboBoxContent = rc.getDataManager().getComboBoxEntries(fieldName, subtableView, row);

      StringBuilder sb = new StringBuilder();
      Combobox.drawOptions(sb, "", comboBoxContent);
      returnValue = sb.toString();
    }
    if (returnValue == null) {
      returnValue = "";
    }
    return returnValue;
  }
}
