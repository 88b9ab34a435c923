/*
 * Checks that a cell editor's text parses as a double, returning null when it does and an error
 * message otherwise.
 */
package de.bellero.adept2.app.orgmodeleditor.parts.validators;

import org.eclipse.jface.viewers.ICellEditorValidator;

public class FloatCellEditorValidator implements ICellEditorValidator {

    public String isValid(Object value) {
        try {
            String strValue = (String) value;
            // Only success matters; the parsed value is discarded.
            Double.parseDouble(strValue);
            return null;
        } catch (ClassCastException ex) {
            ex.printStackTrace();
            return "The value is no valid float!";
        } catch (NumberFormatException ex) {
            return ex.getMessage();
        }
    }

}
