/*
 * Checks that a cell editor's text parses as a long, returning null when it does and an error
 * message otherwise.
 */
package de.bellero.adept2.app.orgmodeleditor.parts.validators;

import org.eclipse.jface.viewers.ICellEditorValidator;

public class IntegerCellEditorValidator implements ICellEditorValidator {

    public String isValid(Object value) {
        try {
            String strValue = (String) value;
            // Long accepts values past the int range, such as 3000000000, while text such as 1.5
            // fails.
            Long.parseLong(strValue);
            return null;
        } catch (ClassCastException ex) {
            ex.printStackTrace();
            return "The value is no valid integer!";
        } catch (NumberFormatException ex) {
            return ex.getMessage();
        }
    }

}
