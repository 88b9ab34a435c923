/*
 * Supplies the size hint column text of the attribute table from an attribute metadata element's
 * size hint.
 */
package de.bellero.adept2.app.orgmodeleditor.parts;

import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;

import org.eclipse.jface.viewers.ColumnLabelProvider;

class AttributeSizeHintLabelProvider extends ColumnLabelProvider
{
    final EntityTypeView.AttributeListUIComponent component;

    AttributeSizeHintLabelProvider( EntityTypeView.AttributeListUIComponent component )
    {
        super();
        this.component = component;
    }

    public String getText( Object element )
    {
        AttributeMetaData.MetaDataElement meta = (AttributeMetaData.MetaDataElement) element;
        String ret = null;
        // Only positive hints are shown: 40 gives "40", while 0 or a negative value returns null
        // and leaves the cell empty.
        if( meta.getSizeHint() > 0 )
        {
            ret = Integer.toString( meta.getSizeHint() );
        }
        return ret;
    }
};
