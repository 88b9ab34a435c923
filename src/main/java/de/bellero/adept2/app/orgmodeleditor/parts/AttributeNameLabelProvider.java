/*
 * Supplies the attribute name column of the attribute table by casting each row element to an
 * attribute metadata element and returning its name.
 */
package de.bellero.adept2.app.orgmodeleditor.parts;

import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;

import org.eclipse.jface.viewers.ColumnLabelProvider;

class AttributeNameLabelProvider extends ColumnLabelProvider
{
    final EntityTypeView.AttributeListUIComponent component;

    AttributeNameLabelProvider( EntityTypeView.AttributeListUIComponent component )
    {
        super();
        this.component = component;
    }

    public String getText( Object element )
    {
        AttributeMetaData.MetaDataElement meta = (AttributeMetaData.MetaDataElement) element;
        return meta.getName();
    }
};
