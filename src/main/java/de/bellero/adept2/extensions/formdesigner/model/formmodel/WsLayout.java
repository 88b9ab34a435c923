/*
 * Models one form page under a parent node. It adds a name, a hidden localised text and a tab
 * number, then derives the name and tab from how many nodes of the same class the parent holds.
 */
package de.bellero.adept2.extensions.formdesigner.model.formmodel;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.l10n.LocalisedText;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants;

@SuppressWarnings("nls")
public class WsLayout extends AbstractWorksheetNode {

    public WsLayout(AbstractWorksheetNode inParent) {
        super(inParent);
        setNodeContextName("Form");
        
        addProperty("name", WorksheetPropertyConstants.WorksheetPropertyType.STRING, ""); //$NON-NLS-1$ //$NON-NLS-2$
        addProperty("textLocalisation", WorksheetPropertyConstants.WorksheetPropertyType.LOCALISED_TEXT, new LocalisedText()).setHidden(true); //$NON-NLS-1$
        addProperty("tab", WorksheetPropertyConstants.WorksheetPropertyType.INTEGER, 0); //$NON-NLS-1$
        
        // inParent is dereferenced here, so it must not be null. If the recursive lookup returns 3
        // nodes, nextIndex is 2, giving the name "Form2" and tab 2.
        int nextIndex = inParent.getChildsOfClassRecursivly(this.getClass()).size() - 1;
        setPropertyValue("name", "Form" + nextIndex);
        setPropertyValue("tab", nextIndex);
    }
}
