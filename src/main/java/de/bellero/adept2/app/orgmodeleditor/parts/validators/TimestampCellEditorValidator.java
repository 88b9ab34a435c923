/*
 * Checks that a cell editor's text is a complete timestamp in the display format, which is built
 * once at construction for the default time zone; null means valid.
 */
package de.bellero.adept2.app.orgmodeleditor.parts.validators;

import de.bellero.adept2.model.orgmodel.OrgModelTools;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.TimeZone;

import org.eclipse.jface.viewers.ICellEditorValidator;

public class TimestampCellEditorValidator implements ICellEditorValidator {

    private DateFormat timestampFormat;

    public TimestampCellEditorValidator() {
        this.timestampFormat = OrgModelTools.createDisplayTimestampFormat(TimeZone.getDefault());
    }

    public String isValid(Object value) {
        try {
            String strValue = (String) value;

            ParsePosition pos = new ParsePosition(0);
            timestampFormat.parse(strValue, pos);

            // Parsing stops at the first character it cannot use, so a valid timestamp followed by
            // extra text leaves the index short of the length and is rejected.
            if (pos.getErrorIndex() != -1 || (pos.getIndex() != strValue.length())) {
                return "The value is no valid Timestamp!";
            }

            return null;
        } catch (ClassCastException ex) {
            ex.printStackTrace();
            return "The value is no valid Timestamp!";
        }
    }

}
