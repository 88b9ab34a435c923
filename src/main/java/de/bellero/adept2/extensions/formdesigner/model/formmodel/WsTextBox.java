/*
 * Models a text input: a WsControl built with 100 and 25 that adds a value, hidden localised text,
 * an integer alignment, a multiline flag and an integer max length. Its DataProperties child gets
 * a visible output parameter plus query, column and fill-mode properties. Together these bind the
 * box's content to a database column or to a static value.
 */
package de.bellero.adept2.extensions.formdesigner.model.formmodel;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.ModelObjectCount;
import de.bellero.adept2.extensions.formdesigner.model.l10n.LocalisedText;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants;

@SuppressWarnings("nls")
public class WsTextBox extends WsControl {
    
    public WsTextBox(AbstractWorksheetNode inParent, ModelObjectCount modelObjectCount) {
        super(inParent, modelObjectCount, 100, 25);
        
        addProperty("value", WorksheetPropertyConstants.WorksheetPropertyType.STRING, ""); //$NON-NLS-1$ //$NON-NLS-2$
        addProperty("textLocalisation", WorksheetPropertyConstants.WorksheetPropertyType.LOCALISED_TEXT, new LocalisedText()).setHidden(true); //$NON-NLS-1$
        addProperty("alignment", WorksheetPropertyConstants.WorksheetPropertyType.INTEGER, 0); //$NON-NLS-1$
        addProperty("multiline", WorksheetPropertyConstants.WorksheetPropertyType.BOOLEAN, false); //$NON-NLS-1$
        addProperty("maxlength", WorksheetPropertyConstants.WorksheetPropertyType.INTEGER, 0); //$NON-NLS-1$
        
        // The cast assumes the base constructor has already attached a DataProperties child.
        DataProperties dataProperties = (DataProperties) getChildOfClass(DataProperties.class);
        // Makes the output parameter visible, which DataProperties hides by default.
        dataProperties.getProperty("output parameter").setHidden(false);
        // The query starts as null and the column as an empty string, so no database binding
        // exists until both are chosen.
        dataProperties.addProperty("databasequery", WorksheetPropertyConstants.WorksheetPropertyType.QUERY_SELECT, null);
        dataProperties.addProperty("databasecolumn", WorksheetPropertyConstants.WorksheetPropertyType.STRING, ""); //$NON-NLS-1$ //$NON-NLS-2$
        // Fill mode starts as "Static", matching the unbound query and column above.
        dataProperties.addProperty("fillmode", WorksheetPropertyConstants.WorksheetPropertyType.FILL_MODE, "Static");
        
        // Writes the empty value through setPropertyValue after the property and data setup are
        // complete.
        setPropertyValue("value", "");
    }

    @Override
    protected Class<? extends WsTextBox> getType() {
        return WsTextBox.class;
    }

    @Override
    protected String getNamePrefix() {
        return "TextBox";
    }
}
