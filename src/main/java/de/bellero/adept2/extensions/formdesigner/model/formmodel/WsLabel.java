/*
 * Models a text label: a WsControl built with 50 and 20 that adds a visible "text" property and a
 * hidden localised-text property. Its "text" starts out as the label's name prefix.
 */
package de.bellero.adept2.extensions.formdesigner.model.formmodel;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.ModelObjectCount;
import de.bellero.adept2.extensions.formdesigner.model.l10n.LocalisedText;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants;

@SuppressWarnings("nls")
public class WsLabel extends WsControl {

    public WsLabel(AbstractWorksheetNode inParent, ModelObjectCount modelObjectCount) {
        super(inParent, modelObjectCount, 50, 20);
        
        addProperty("text", WorksheetPropertyConstants.WorksheetPropertyType.STRING, ""); //$NON-NLS-1$ //$NON-NLS-2$
        addProperty("textLocalisation", WorksheetPropertyConstants.WorksheetPropertyType.LOCALISED_TEXT, new LocalisedText()).setHidden(true); //$NON-NLS-1$
        
        // Runs after addProperty on the "text" line, so the property it writes already exists; a
        // new label therefore shows "Label" instead of an empty string.
        setPropertyValue("text", getNamePrefix());
    }

    @Override
    protected Class<? extends WsLabel> getType() {
        return WsLabel.class;
    }

    @Override
    protected String getNamePrefix() {
        return "Label";
    }
}
