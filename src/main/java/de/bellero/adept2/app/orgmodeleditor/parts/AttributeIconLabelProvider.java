/*
 * Supplies the icon column of the attribute table, which shows no text and picks an image from the
 * attribute's mandatory and read-only flags.
 */
package de.bellero.adept2.app.orgmodeleditor.parts;

import de.bellero.adept2.app.orgmodeleditor.Activator;
import de.bellero.adept2.app.orgmodeleditor.Images;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;

class AttributeIconLabelProvider extends ColumnLabelProvider
{
    final EntityTypeView.AttributeListUIComponent component;

    AttributeIconLabelProvider( EntityTypeView.AttributeListUIComponent component )
    {
        super();
        this.component = component;
    }

    public String getText( Object element )
    {
        // Returning null leaves the cell without text, so only the image appears.
        return null;
    }

    @Override
    public Image getImage( Object element )
    {
        AttributeMetaData.MetaDataElement meta = (AttributeMetaData.MetaDataElement) element;
        Image ret = null;

        // Mandatory is checked first, so a mandatory read-only attribute gets the combined icon;
        // e.g. mandatory=true and readOnly=true yields attribute_mandatory-protected.gif.
        if( meta.isMandatory() )
        {
            if( meta.isReadOnly() )
            {
                ret = Activator.getDefault().getImage( Images.class, "/images/attribute_mandatory-protected.gif" );
            }
            else
            {
                ret = Activator.getDefault().getImage( Images.class, "/images/attribute_mandatory.gif" );
            }
        }
        else if( meta.isReadOnly() )
        {
            ret = Activator.getDefault().getImage( Images.class, "/images/attribute_protected.gif" );
        }

        // Null when the attribute is neither mandatory nor read-only, which leaves the cell blank.
        return ret;
    }
};
