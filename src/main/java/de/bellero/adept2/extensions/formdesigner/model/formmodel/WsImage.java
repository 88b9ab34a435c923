/*
 * Models an image control: a WsControl built with the fixed numbers 180 and 180, carrying two
 * string properties, "value" and "alt", that both start empty, and reporting "Image" as its name
 * prefix.
 */
package de.bellero.adept2.extensions.formdesigner.model.formmodel;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.ModelObjectCount;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants;

@SuppressWarnings("nls")
public class WsImage extends WsControl {

    public WsImage(AbstractWorksheetNode inParent, ModelObjectCount modelObjectCount) {
        // Both numbers go to WsControl before any image property is added, so the base control's
        // own setup is complete first.
        super(inParent, modelObjectCount, 180, 180);
        
        addProperty("value", WorksheetPropertyConstants.WorksheetPropertyType.STRING, ""); //$NON-NLS-1$ //$NON-NLS-2$
        addProperty("alt", WorksheetPropertyConstants.WorksheetPropertyType.STRING, ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    protected Class<? extends WsImage> getType() {
        return WsImage.class;
    }

    @Override
    protected String getNamePrefix() {
        return "Image";
    }
}
