/*
 * Supplies the text of the attribute table's data type column by casting each row element to an
 * attribute metadata element and showing its data type's display name.
 */
package de.bellero.adept2.app.orgmodeleditor.parts;

import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;

import org.eclipse.jface.viewers.ColumnLabelProvider;

class AttributeDataTypeLabelProvider extends ColumnLabelProvider
{
    final EntityTypeView.AttributeListUIComponent component;

    AttributeDataTypeLabelProvider( EntityTypeView.AttributeListUIComponent component )
    {
        super();
        this.component = component;
    }

    public String getText( Object element )
    {
        // A row of any other type throws ClassCastException here.
        AttributeMetaData.MetaDataElement meta = (AttributeMetaData.MetaDataElement) element;
        return meta.getDataType().displayName();
    }
};
