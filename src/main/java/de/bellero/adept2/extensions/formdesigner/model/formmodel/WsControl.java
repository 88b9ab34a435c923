/*
 * Base for all worksheet controls. The constructor sets up the common properties, builds a
 * generated name from the subclass prefix and a per-type counter, and creates four child nodes:
 * geometry, design, data and scripts. Each child node reports changes back to the control.
 * Subclass constructors run after this and commonly look these children up to adjust them.
 * getGeneratedIndex parses the counter value back out of the current name.
 */
package de.bellero.adept2.extensions.formdesigner.model.formmodel;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.ModelObjectCount;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.DesignProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.GeometryProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.ScriptsProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants;

import java.util.regex.Pattern;

/**
 * Base class of the Adept Worksheet representations for controls
 * 
 *
 */
public abstract class WsControl extends AbstractWorksheetNode {

	/**
	 * Default size handed in by the subclass. It is final and is copied into the geometry node
	 * when the control is constructed.
	 */
	protected final int default_height_px;
	protected final int default_width_px;
	
	public WsControl(AbstractWorksheetNode parent, ModelObjectCount count, int defaultWidth, int defaultHeight) {
		super(parent);
		// getNamePrefix is called while the subclass is still under construction. Its overrides
		// must therefore return constants and must not read subclass fields, which are not yet
		// initialised here.
		setNodeContextName(getNamePrefix());
		
		default_width_px = defaultWidth;
		default_height_px = defaultHeight;
		       
		// Properties
		// add all widget properties
		String name = this.getNamePrefix() + count.incrementAndGetIndex(this.getType());
		addProperty("name", WorksheetPropertyConstants.WorksheetPropertyType.STRING, name);
		addProperty("type", WorksheetPropertyConstants.WorksheetPropertyType.STRING, getNamePrefix());
		addProperty("readonly", WorksheetPropertyConstants.WorksheetPropertyType.BOOLEAN, false);
		addProperty("hidden", WorksheetPropertyConstants.WorksheetPropertyType.BOOLEAN, false);
		addProperty("disabled", WorksheetPropertyConstants.WorksheetPropertyType.BOOLEAN, false);
		addProperty("optional", WorksheetPropertyConstants.WorksheetPropertyType.BOOLEAN, false);
		addProperty("groupbox", WorksheetPropertyConstants.WorksheetPropertyType.STRING, "");
		// Post-increment: this control takes the current value of the inherited tabIndex counter,
		// and the counter then moves up by one.
		addProperty("tabindex", WorksheetPropertyConstants.WorksheetPropertyType.INTEGER, tabIndex++);

		// Geometry Node
		AbstractWorksheetNode geometryProperties = new GeometryProperties(this);
		geometryProperties.setPropertyValue("width", default_width_px);
		geometryProperties.setPropertyValue("height", default_height_px);
		// Registering the control as a listener on each child node lets geometry, design, data and
		// scripts edits reach the control.
		geometryProperties.addChangeListener(this);

		// Design Node
		AbstractWorksheetNode designeProperties = new DesignProperties(this);
		designeProperties.addChangeListener(this);

		// Data Node
		AbstractWorksheetNode dataProperties = new DataProperties(this);
		dataProperties.addChangeListener(this);

		// Scripts Node
		AbstractWorksheetNode scriptsProperties = new ScriptsProperties(this);
		scriptsProperties.addChangeListener(this);
		
	}

	
	
	/**
	 * The class returned here is the key passed to ModelObjectCount, so each control type is
	 * numbered separately.
	 */
	protected abstract Class <? extends WsControl> getType();
	
	protected abstract String getNamePrefix();
	
	/**
	 * Returns the number only when the whole name is the prefix followed by digits. "Button12"
	 * gives 12, while "MyButton" or "Button" gives null. The prefix is inserted into the regex as
	 * it stands.
	 */
	public Integer getGeneratedIndex() {
		Integer index = null;
		String name = getProperty("name").getStringValue();
		if (Pattern.matches(this.getNamePrefix() + "\\d+", name)) {
			String indexString = name.substring(getNamePrefix().length());
			try {
				// A digit run that passes the pattern can still overflow int. For example,
				// "Button99999999999" throws here and leaves the index null.
				index = Integer.parseInt(indexString);
			} catch(NumberFormatException e) {
				// index too large, no generated index
			}
		}
		
		return index;
		
	}
}
