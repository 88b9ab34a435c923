/*
 * Renders a repeating table in which each column is a dependent control drawn once per row, plus a
 * hidden template row that client script copies to insert new rows. draw first settles the row
 * count. On the initial action it comes from a mapped query's result or the rows attribute.
 * Otherwise it comes from the posted hidden count field that draw itself writes at the end, so the
 * count makes a round trip through the page. drawTableContent then writes the header, an optional
 * add/remove footer, template row 0 and data rows 1 up to the count. For each cell it calls
 * drawTableCell, which renames and redraws the same shared control instance for every row.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import de.bellero.adept2.extensions.webforms.environments.xmlelements.DBConnection;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DataManager;

import java.util.HashMap;
import java.util.Map;

/**
 * This class implements a {@code Subtableview} with dependent controls. The created {@code HTML} tables have the
 * following format:
 * <p>
 * For {@code Subtableview} elements placed ONLY in {@code ExecutionEnvironment}:
 * <pre>
 * {@code
 * <div id='Subtableview_1' class="control subtable" style='...'>
 *  <table class='table' border='1' cellspacing='0'>
 *   <thead>
 *    <tr>
 *     <th align='center' style='...'>Some text ...</th>
 *    </tr>
 *   </thead>
 *   <tbody>
 *    <tr id='row_Subtableview_1_0' style='display:none'>
 *     <td class="subtableCell" align='left' cname='Textfield_2' style='...'>
 *      <input type='text' id='Subtableview_1:Textfield_2:0' name='Subtableview_1:Textfield_2:0' style='...' tabindex='0' value='' />
 *     </td>
 *    </tr>
 *   </tbody>
 *  </table>
 * </div>
 * <input type='hidden' class='ignore' name='Subtableview_1_count' id='Subtableview_1_count' value='0' />
 * }
 * </pre>
 *
 */
public class Subtableview extends Control {

    // Contains the dependent controls
    private Map<Integer, Control> dependentControls = new HashMap<>();

    // Number of rows
    private int rowCount = 0;

    /**
     * Default constructor.
     */
    public Subtableview() {
        super();
    }

    /**
     * Adds a dependent control.
     *
     * @param control The control to add.
     */
    public void addDependentControl(Control control) {
        // Controls are keyed by their number attribute, which must parse as an integer, and a
        // repeated number replaces the earlier control. The drawing loops look up keys 0 to size
        // minus one, so the numbers are expected to run from 0 without gaps.
        this.dependentControls.put(Integer.parseInt(control.getAttribute("number")), control);
    }

    /**
     * Sets the number of this controls rows.
     *
     * @param rowCount The number of rows.
     */
    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    /**
     * Returns the number of this controls rows.
     *
     * @return The number of rows.
     */
    public int getRowCount() {
        return this.rowCount;
    }

    /**
     * Draws this control.
     *
     * @param sb The page, to which this control is added.
     */
    @Override
    public void draw(StringBuilder sb) {
        DataManager dm = getRuntimeContext().getDataManager();
        // action 1: initial execution, the row count is not taken from posted values
        if (getRuntimeContext().getAction() == 1) {
            // A query mapped to this control decides the row count outright. For example, a result
            // with 4 rows draws data rows 1 to 4.
            DBConnection.Query query = dm.getQueryMappedToControl(getName());
            if (query != null) {
                setRowCount(query.getQueryResult().getRowCount());
            } else {
                // The rows attribute applies only when no count was set before and the attribute
                // is non-empty, so a count already set through setRowCount is kept.
                if ((getRowCount() == 0) && (!getAttribute("rows").equals(""))) {
                    setRowCount(Integer.parseInt(getAttribute("rows")));
                }
            }
        } else {
            String rowElement = getName() + "_count";
            // The value written into the <name>_count hidden field comes back here. A missing or
            // empty value resets the table to zero rows, and a non-numeric value fails in
            // parseInt.
            String rowCount = dm.getPostedValue(rowElement);
            if ((rowCount != null) && (rowCount.length() != 0)) {
                setRowCount(Integer.parseInt(rowCount));
            } else {
                setRowCount(0);
            }
        }

        sb.append("<div id='").append(getName()).append("'");
        sb.append(" class=\"control subtable");

        // The read-only and disabled tokens on the wrapper's class let style rules mark the whole
        // table at once.
        if (isReadOnly()) {
            sb.append(" subReadOnly");
        }
        if (isDisabled()) {
            sb.append(" subDisabled");
        }
        sb.append("\"");

        sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
        sb.append(" style='").append(getStyle()).append("'");
        // The configured rowadd and rowdelete scripts are exposed as onrowadd and onrowremove
        // attributes on the wrapper div.
        sb.append(" onrowadd='").append(getScript("rowadd")).append("'");
        sb.append(" onrowremove='").append(getScript("rowdelete")).append("'");
        sb.append(">");
        sb.append("<table class='table' border=\"1\" cellspacing=\"0\">");
        drawTableContent(sb);
        sb.append("</table></div>");
        // Written after the table so the count is posted with the form and feeds the else branch
        // above on the next request. For example, three rows give value='3'.
        sb.append("<input type='hidden' class='ignore' name='").append(getName()).append("_count' id='").append(getName()).append("_count' value='").append(getRowCount()).append("' />");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Map<String, String> getStyleMap() {
        // Builds a fresh map instead of extending the inherited one. The wrapper is positioned
        // absolutely from its own attributes, and overflow auto makes a table larger than the
        // width and height scroll inside the box.
        Map<String, String> styleMap = new HashMap<>();
        styleMap.put("position", "absolute");
        styleMap.put("width", getAttribute("width") + "px");
        styleMap.put("height", getAttribute("height") + "px");
        styleMap.put("top", getAttribute("top") + "px");
        styleMap.put("left", getAttribute("left") + "px");
        styleMap.put("z-index", getAttribute("zorder"));
        styleMap.put("visibility", getAttribute("hidden"));
        styleMap.put("font-family", getAttribute("fontFamily"));
        styleMap.put("font-size", getAttribute("fontSize") + "px");
        styleMap.put("overflow", "auto");
        return styleMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Map<String, String> getSVStyleMap() {
        // we always throw an exception, nested subtable views are not supported
        throw new RuntimeException("SubtableView cannot be placed within another SubtableView.");
    }

    // draws the table content
    private void drawTableContent(StringBuilder tableContent) {
        // Any value other than true, ignoring case, leaves out the add and remove buttons and
        // their column.
        boolean addRemove = Boolean.parseBoolean(getAttribute("addremove"));
        boolean readOnly = this.isReadOnly();

        // draw the column headers
        tableContent.append("<thead><tr>");
        for (int i = 0; i < this.dependentControls.size(); i++) {
            tableContent.append(drawTableHeaderCell(this.dependentControls.get(i)));
        }

        // The extra header cell stays in the markup but is hidden when the table is read-only or
        // disabled, so the header keeps the same number of cells as the body rows.
        if (addRemove) {
            tableContent.append("<th style=\"text-align: center;");
            if (this.isReadOnly() || this.isDisabled()) {
                tableContent.append(" display: none;");
            }
            tableContent.append("\">");
            drawAddButton(tableContent);
            tableContent.append("</th>");
        }

        tableContent.append("</tr>");
        tableContent.append("</thead>");

        if (addRemove) {
            if (this.isReadOnly() || this.isDisabled()) {
                tableContent.append("<tfoot style=\"display: none\">");
            } else {
                tableContent.append("<tfoot>");
            }
            // The colspan equals the number of data columns, so the new-row input spans them and
            // the add button lands in the remove-button column.
            tableContent.append("<tr><td colspan='");
            tableContent.append(dependentControls.size());
            tableContent.append("' align='right' style='font-size:12px'>");
            tableContent.append("Number of new Rows: <input type='text' size='2' ");
            tableContent.append("id='number_of_new_entries' name='number_of_new_entries' value=''/></td>");
            tableContent.append("<td cname='rowCounter' style=\"text-align: center; width: 0px;\">");
            drawAddButton(tableContent);
            tableContent.append("</td></tr>");
            tableContent.append("</tfoot>");
        }

        tableContent.append("<tbody>");
        // draw a row template that will be used for javascript-driven insertion of new subtable rows
        tableContent.append("<tr id='row_").append(getName()).append("_0' style='display:none'>");
        for (int j = 0; j < this.dependentControls.size(); j++) {
            tableContent.append(drawTableCell(this.dependentControls.get(j), 0, readOnly));
        }
        if (addRemove) {
            tableContent.append("<td cname='rowCounter' style=\"text-align: center; width: 0px;");
            if (this.isReadOnly() || this.isDisabled()) {
                tableContent.append(" display: none;");
            }
            tableContent.append("\">");
            drawRemoveButton(tableContent, 0);
            tableContent.append("</td>");
        }
        tableContent.append("</tr>");

        // Draw rows
        int rowCount = this.getRowCount();
        // Example: with a row count of 2, rows row_Subtableview_1_1 and row_Subtableview_1_2
        // follow the template, and each of their cells is named after the subtable, column and row
        // number.
        for (int i = 1; i <= rowCount; i++) {
            tableContent.append("<tr id='row_").append(getName()).append("_").append(i).append("'>");
            for (int j = 0; j < this.dependentControls.size(); j++) {
                tableContent.append(drawTableCell(this.dependentControls.get(j), i, readOnly));
            }
            if (addRemove) {
                tableContent.append("<td cname='rowCounter' style=\"text-align: center;");
                if (this.isReadOnly() || this.isDisabled()) {
                    tableContent.append(" display: none;");
                }
                tableContent.append("\">");
                drawRemoveButton(tableContent, i);
                tableContent.append("</td>");
            }
            tableContent.append("</tr>");
        }
        tableContent.append("</tbody>");
    }

    // draw the add button for new rows
    private void drawAddButton(StringBuilder sb) {
        sb.append("<button type=\"button\" class=\"subtableResizeButton\"");
        // The add button carries no row number. The client function receives only the subtable
        // name.
        sb.append(" onclick='__addSubtableRow(\"").append(getName());
        sb.append("\"); return false;'");
        sb.append("><img src=\"").append(getRuntimeContext().getResourceLink("img/plus.png", false)).append("\"></button>");
    }

    // draw the remove button for an existing row
    private void drawRemoveButton(StringBuilder sb, int index) {
        sb.append("<button type=\"button\" class=\"subtableResizeButton\"");
        // The row index is stored on the button and read back through this.getAttribute in
        // onclick, so the script receives the number of the row the button was drawn for.
        sb.append(" row=\"").append(index).append("\"");
        sb.append(" id=\"").append(getName()).append("_rowCounter_").append(index).append("\"");
        sb.append(" onclick='__removeSubtableRow(\"").append(getName());
        sb.append("\",parseInt(this.getAttribute(\"row\"))); return false;'");
        sb.append("><img src=\"").append(getRuntimeContext().getResourceLink("img/minus.png", false)).append("\"></button>");
    }

    // draws a single table header cell
    private String drawTableHeaderCell(Control control) {
        // The width attribute must parse as an integer. Zero hides the column while keeping its
        // header cell in place.
        int colWidth = Integer.parseInt(control.getAttribute("width"));
        StringBuilder sb = new StringBuilder();
        sb.append("<th align='center' style='color:").append(control.getAttribute("foreColor")).append(";");
        sb.append(" font-family: ").append(control.getAttribute("fontFamily")).append(";");
        sb.append(" font-size: ").append(control.getAttribute("fontSize")).append("px;");
        if (colWidth == 0) {
            sb.append(" display: none;");
        }
        sb.append(" width: ").append(colWidth).append("px;");
        sb.append("'>");
        String caption = control.getAttribute("caption");
        // An empty caption becomes a non-breaking space so the header cell is never empty.
        caption = (caption.length() > 0) ? caption : "&nbsp;";
        sb.append(caption);
        sb.append("</th>");
        return sb.toString();
    }

    // draws a single table cell
    private String drawTableCell(Control control, int row, boolean readOnly) {
        // Get the width of this cell
        int colWidth = Integer.parseInt(control.getAttribute("width"));

        // Names of the control within this subtable view, with and without the row suffix
        String nameWithRow = getName() + ":" + control.getAttribute("originalName") + ":" + row;
        String nameWithoutRow = getName() + ":" + control.getAttribute("originalName");

        // Set the row-specific name, the access state and the current row number of the control.
        control.setAttribute("name", nameWithRow);
        if (this.isReadOnly()) {
            control.setAttribute("readonly", "true");
        }
        if (this.isDisabled()) {
            control.setAttribute("disabled", "true");
        }
        control.setRow(row);

        DataManager dm = getRuntimeContext().getDataManager();

        if (getRuntimeContext().getAction() == 1) {
            // We need to simulate the case that postedValues would contain a value for every row and not only for the
            // filled ones.
            if (!dm.getInitialInputValues().containsKey(nameWithRow) && dm.getInitialInputValues().containsKey(nameWithoutRow)) {
                // A value stored under the row-less name acts as a preselection. It is copied to
                // every row, including template row 0, unless that row already has its own value.
                String preselectionValue = dm.getInitialInputValue(nameWithoutRow);
                dm.addInitialInputValue(nameWithRow, preselectionValue);
            }
        }

        // Begin cell
        StringBuilder sb = new StringBuilder(800);
        sb.append("<td class=\"subtableCell\" align='left' cname='").append(control.getAttribute("originalName")).append("' style='width: ").append(colWidth);

        // Fix width for 'File' controls
        if (control instanceof File) {
            // Writes the parsed integer back as the File control's width attribute before the
            // control draws itself in this cell.
            control.setAttribute("width", Integer.toString(colWidth));
        }

        // A zero width hides the cell, matching the hidden header cell of the same column.
        if (colWidth == 0) {
            sb.append("; display: none");
        }
        // The vertical alignment is supplied by the control itself.
        sb.append("; vertical-align: ").append(control.getSubtableValign()).append("'>");

        // Is it a read-only combo box? In this case, we try to create a div with the label for the selected value
        if (readOnly && (control instanceof Combobox)) {
            String value = control.getValue();
            String label = ((Combobox) control).getLabelForValue(value);

            // show '-' for empty values or values without a label
            if ("".equals(value) || (label == null)) {
                label = "-";
            }

            sb.append("<div class='svCombobox readOnly' style='visibility:");
            sb.append(control.getAttribute("hidden"));
            sb.append(";color:#").append(control.getAttribute("foreColor"));
            sb.append(";background-color:#").append(control.getAttribute("backColor"));
            sb.append(";font-family:").append(control.getAttribute("fontFamily"));
            sb.append(";font-size:").append(control.getAttribute("fontSize")).append("px");
            sb.append(";font-weight:").append(control.getAttribute("fontWeight"));
            sb.append(";text-align:left;' groupbox='").append(control.getAttribute("groupbox")).append("'>").append(label).append("</div>");
            // the actual value is stored in a hidden input field
            sb.append("<input type='hidden'");
            // The hidden input takes the row-specific name set above, so the value still posts
            // under the same key an editable control would use.
            sb.append(" name='").append(control.getName());
            sb.append("' id='").append(control.getName());
            sb.append("' value='").append(escape(value));
            sb.append("' />");
        } else {
            // Normal control
            control.draw(sb);
        }

        // End cell
        sb.append("</td>");
        return sb.toString();
    }
}
