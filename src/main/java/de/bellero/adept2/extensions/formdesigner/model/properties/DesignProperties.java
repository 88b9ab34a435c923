/*
 * Groups appearance properties under the context name "Design": two colours held as hexadecimal
 * strings, a font name, a float font size, and three font style flags that all start off.
 */
package de.bellero.adept2.extensions.formdesigner.model.properties;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

@SuppressWarnings("nls")
public class DesignProperties extends AbstractPropertyNode {

    public DesignProperties(AbstractWorksheetNode inParent) {
        super(inParent);
        setNodeContextName("Design");

        // The colour defaults are strings of eight hexadecimal digits, not numbers, because the
        // property type is HEXADECIMAL_INTEGER.
        addProperty("forecolor", WorksheetPropertyConstants.WorksheetPropertyType.HEXADECIMAL_INTEGER, "FF000000");
        addProperty("backcolor", WorksheetPropertyConstants.WorksheetPropertyType.HEXADECIMAL_INTEGER, "FFFFFFFF");
        addProperty("font-name", WorksheetPropertyConstants.WorksheetPropertyType.FONT, "Microsoft Sans Serif");
        // The size is a float literal, so the stored default is a Float, not a Double.
        addProperty("font-size", WorksheetPropertyConstants.WorksheetPropertyType.FLOAT, 10.0f);
        addProperty("font-bold", WorksheetPropertyConstants.WorksheetPropertyType.BOOLEAN, false);
        addProperty("font-italic", WorksheetPropertyConstants.WorksheetPropertyType.BOOLEAN, false);
        addProperty("font-underline", WorksheetPropertyConstants.WorksheetPropertyType.BOOLEAN, false);
    }
}
