/*
 * Models a hyperlink control: a WsControl built with 50 and 20 that adds a visible text, a hidden
 * localised text, and string "value" and "target" properties. Its text starts as the name prefix,
 * "Link". Only the text differs from the empty defaults after construction.
 */
package de.bellero.adept2.extensions.formdesigner.model.formmodel;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.ModelObjectCount;
import de.bellero.adept2.extensions.formdesigner.model.l10n.LocalisedText;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants;

@SuppressWarnings("nls")
public class WsLink extends WsControl {

    public WsLink(AbstractWorksheetNode inParent, ModelObjectCount modelObjectCount) {
        super(inParent, modelObjectCount, 50, 20);
        
        addProperty("text", WorksheetPropertyConstants.WorksheetPropertyType.STRING, ""); //$NON-NLS-1$ //$NON-NLS-2$
        addProperty("textLocalisation", WorksheetPropertyConstants.WorksheetPropertyType.LOCALISED_TEXT, new LocalisedText()).setHidden(true); //$NON-NLS-1$
        addProperty("value", WorksheetPropertyConstants.WorksheetPropertyType.STRING, ""); //$NON-NLS-1$ //$NON-NLS-2$
        addProperty("target", WorksheetPropertyConstants.WorksheetPropertyType.STRING, ""); //$NON-NLS-1$ //$NON-NLS-2$
        
        // Must follow the addProperty calls above so that "text" exists; it replaces the empty
        // default with "Link".
        setPropertyValue("text", getNamePrefix());
    }

    @Override
    protected Class<? extends WsLink> getType() {
        return WsLink.class;
    }

    @Override
    protected String getNamePrefix() {
        return "Link";
    }
}
