/*
 * Models a radio button: a WsControl built with 100 and 25 that adds text, hidden localised text,
 * "value" and a boolean "checked" flag. It also reaches into the DataProperties child node and
 * makes its output parameter visible. The control thus exposes both an input and an output
 * binding.
 */
package de.bellero.adept2.extensions.formdesigner.model.formmodel;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.ModelObjectCount;
import de.bellero.adept2.extensions.formdesigner.model.l10n.LocalisedText;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants;

@SuppressWarnings("nls") 
public class WsRadioButton extends WsControl {

    public WsRadioButton(AbstractWorksheetNode inParent, ModelObjectCount modelObjectCount) {
        super(inParent, modelObjectCount, 100, 25);

        // Unlike the label and link, the default itself is the name prefix, so "text" starts as
        // "RadioButton" with no later setPropertyValue call.
        addProperty("text", WorksheetPropertyConstants.WorksheetPropertyType.STRING, getNamePrefix());
        addProperty("textLocalisation", WorksheetPropertyConstants.WorksheetPropertyType.LOCALISED_TEXT, new LocalisedText()).setHidden(true);
        addProperty("value", WorksheetPropertyConstants.WorksheetPropertyType.STRING, "");
        addProperty("checked", WorksheetPropertyConstants.WorksheetPropertyType.BOOLEAN, false);
        
        // Depends on a DataProperties child already being attached by the time the WsControl
        // constructor returns; the cast assumes the lookup yields that type.
        DataProperties dataProperties = (DataProperties) getChildOfClass(DataProperties.class);
        // DataProperties hides "output parameter" by default, and a radio button needs it
        // editable, so the flag is cleared here.
        dataProperties.getProperty("output parameter").setHidden(false);
        
        setPropertyValue("checked", false);
    }

    @Override
    protected Class<? extends WsRadioButton> getType() {
        return WsRadioButton.class;
    }

    @Override
    protected String getNamePrefix() {
        return "RadioButton";
    }
}
