/*
 * Groups a control's data-binding properties under the context name "Data": an input parameter,
 * and an output parameter that controls reveal when they need it.
 */
package de.bellero.adept2.extensions.formdesigner.model.properties;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

@SuppressWarnings("nls")
public class DataProperties extends AbstractPropertyNode {

    public DataProperties(AbstractWorksheetNode inParent) {
        super(inParent);
        setNodeContextName("Data");
        
        addProperty("input parameter", WorksheetPropertyConstants.WorksheetPropertyType.STRING, "");
        // Hidden by default; the radio button, subtable and text box constructors clear the flag.
        addProperty("output parameter", WorksheetPropertyConstants.WorksheetPropertyType.STRING, "").setHidden(true);
    }
}
