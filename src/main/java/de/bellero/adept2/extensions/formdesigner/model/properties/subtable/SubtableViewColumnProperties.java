/*
 * Builds the property tree that every subtable column shares. It holds flat string, boolean and
 * integer properties and creates four child nodes for geometry, design, data and scripts, with
 * this node as their parent and as their change listener. Subclasses run this constructor first
 * and then adjust the children it made, which they look up by class. The hidden "number" property
 * holds the column's position, and the owning subtable view assigns it.
 */
package de.bellero.adept2.extensions.formdesigner.model.properties.subtable;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.AbstractPropertyNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.DesignProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.GeometryProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.ScriptsProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants.WorksheetPropertyType;

/**
 * Abstract class for columns in a subtable view. All column properties has to
 * inherited from this class.
 */
public abstract class SubtableViewColumnProperties extends AbstractPropertyNode
{

	public SubtableViewColumnProperties(AbstractWorksheetNode parent)
	{
		super(parent);
		
		setNodeContextName("SubtableColumn"); //$NON-NLS-1$
		
		addProperty("name", WorksheetPropertyType.STRING, ""); //$NON-NLS-1$ //$NON-NLS-2$
		addProperty("type", WorksheetPropertyType.STRING, ""); //$NON-NLS-1$ //$NON-NLS-2$
		addProperty("caption", WorksheetPropertyType.STRING, ""); //$NON-NLS-1$ //$NON-NLS-2$
		addProperty("type", WorksheetPropertyType.STRING, ""); //$NON-NLS-1$ //$NON-NLS-2$
		addProperty("value", WorksheetPropertyType.STRING, ""); //$NON-NLS-1$ //$NON-NLS-2$
		addProperty("disabled", WorksheetPropertyType.BOOLEAN, false); //$NON-NLS-1$
		addProperty("readonly", WorksheetPropertyType.BOOLEAN, false); //$NON-NLS-1$
		addProperty("number", WorksheetPropertyType.INTEGER, 0); //$NON-NLS-1$
		// Hidden from editing because SubtableViewProperties sets and updates the number when
		// columns are added, removed or moved.
		getProperty("number").setHidden(true); //$NON-NLS-1$
		
		AbstractWorksheetNode geometryProperties = new GeometryProperties(this);
		geometryProperties.addChangeListener(this);
		// Columns are sized by width only. The height of 20 is set but hidden, and left, top and
		// zorder are removed, because a column's place comes from its number rather than from
		// coordinates.
		geometryProperties.setPropertyValue("width", 100); //$NON-NLS-1$
		geometryProperties.setPropertyValue("height", 20); //$NON-NLS-1$
		geometryProperties.getProperty("height").setHidden(true); //$NON-NLS-1$
		geometryProperties.removeProperty("left"); //$NON-NLS-1$
		geometryProperties.removeProperty("top"); //$NON-NLS-1$
		geometryProperties.removeProperty("zorder"); //$NON-NLS-1$
		
		AbstractWorksheetNode designeProperties = new DesignProperties(this);
		designeProperties.addChangeListener(this);
		
		AbstractWorksheetNode dataProperties = new DataProperties(this);
		// Adds a selector for the bound subtable column to the data child. It starts as null, so
		// no column is selected.
		dataProperties.addProperty("subtablecolumn", WorksheetPropertyType.SUBTABLE_COLUMN_SELECT, null); //$NON-NLS-1$
		dataProperties.addChangeListener(this);
		
		AbstractWorksheetNode scriptsProperties = new ScriptsProperties(this);
		scriptsProperties.addChangeListener(this);
	}

	@Override
	public String toString()
	{
		// Shows the column by its name property, which is an empty string until a name is set.
		return getProperty("name").getStringValue(); //$NON-NLS-1$
	}
}
