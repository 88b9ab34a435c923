/*
 * Models a subtable view: a WsControl built with 360 and 120 that adds a description, an
 * "addremove" flag and a row count. It extends its DataProperties child with a visible output
 * parameter and two selector properties, one for a database query and one for a subtable. It then
 * builds a SubtableViewProperties node under that data node and wires it back as a listener
 * source.
 */
package de.bellero.adept2.extensions.formdesigner.model.formmodel;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.ModelObjectCount;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.SubtableViewProperties;

@SuppressWarnings("nls")
public class WsSubtable extends WsControl {

    public WsSubtable(AbstractWorksheetNode inParent, ModelObjectCount modelObjectCount) {
        super(inParent, modelObjectCount, 360, 120);
        
        addProperty("description", WorksheetPropertyConstants.WorksheetPropertyType.STRING, ""); //$NON-NLS-1$ //$NON-NLS-2$
        addProperty("addremove", WorksheetPropertyConstants.WorksheetPropertyType.BOOLEAN, false); //$NON-NLS-1$
        addProperty("rows", WorksheetPropertyConstants.WorksheetPropertyType.INTEGER, 0); //$NON-NLS-1$

        DataProperties dataProperties = (DataProperties) getChildOfClass(DataProperties.class);
        // Reverses the hidden default set in DataProperties so the subtable's output binding can
        // be edited.
        dataProperties.getProperty("output parameter").setHidden(false);
        // Both selectors start as null, meaning nothing is chosen until the user picks a query or
        // a subtable.
        dataProperties.addProperty("databasequery", WorksheetPropertyConstants.WorksheetPropertyType.QUERY_SELECT, null);
        dataProperties.addProperty("subtable", WorksheetPropertyConstants.WorksheetPropertyType.SUBTABLE_SELECT, null);
        
        // svp is not stored in a field; registering dataProperties as its change listener lets
        // edits to the view properties reach the data node.
        SubtableViewProperties svp = new SubtableViewProperties(dataProperties);
        svp.addChangeListener(dataProperties);
    }

    @Override
    protected Class<? extends WsSubtable> getType() {
        return WsSubtable.class;
    }

    @Override
    protected String getNamePrefix() {
        return "SubtableView";
    }
}
