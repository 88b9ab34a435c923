/*
 * Builds the mapped-to column text by joining each of an attribute's mappings as key:value pairs
 * separated by commas, in the map's iteration order.
 */
package de.bellero.adept2.app.orgmodeleditor.parts;

import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;

import java.util.Map;

import org.eclipse.jface.viewers.ColumnLabelProvider;

class AttributeMappedToLabelProvider extends ColumnLabelProvider
{
    final EntityTypeView.AttributeListUIComponent component;

    AttributeMappedToLabelProvider( EntityTypeView.AttributeListUIComponent component )
    {
        super();
        this.component = component;
    }

    public String getText( Object element )
    {
        StringBuilder ret = new StringBuilder();
        AttributeMetaData.MetaDataElement meta = (AttributeMetaData.MetaDataElement) element;
        for( Map.Entry<String, String> attrMap : meta.getAttrMappings().entrySet() )
        {
            ret.append( attrMap.getKey() ).append( ":" ).append( attrMap.getValue() ).append( ", " );
        }
        // Cuts the trailing ", " after the last pair, e.g. "a:b, c:d, " becomes "a:b, c:d"; an
        // empty map skips this and yields an empty string.
        if( ret.length() > 0 )
        {
            ret.delete( ret.length() - 2, ret.length() );
        }

        return ret.toString();
    }
};
