/*
 * Models a custom control that is named by a class name and sized 100 by 100 by default. Its data
 * node gets a visible output parameter together with query and column properties.
 */
package de.bellero.adept2.extensions.formdesigner.model.formmodel;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.ModelObjectCount;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants;

/**
 * WsCustomControl is the Adept Worksheet representation for custom controls
 * 
 *
 */
public class WsCustomControl extends WsControl {

	/**
	 * @param parent
	 */
	public WsCustomControl(AbstractWorksheetNode parent, ModelObjectCount count) {
		// Default size of 100 wide by 100 tall.
		super(parent, count, 100, 100);

		addProperty("classname", WorksheetPropertyConstants.WorksheetPropertyType.STRING, "");

		// The DataProperties child comes from the WsControl constructor, so the cast and lookup
		// depend on that base set-up having run.
		DataProperties dataProperties = (DataProperties) getChildOfClass(DataProperties.class);
		dataProperties.getProperty("output parameter").setHidden(false);
		// The query property starts as null and the column as an empty string. Both are added to
		// the data node rather than to the control.
		dataProperties.addProperty("databasequery", WorksheetPropertyConstants.WorksheetPropertyType.QUERY_SELECT, null);
		dataProperties.addProperty("databasecolumn", WorksheetPropertyConstants.WorksheetPropertyType.STRING, "");

	}

	@Override
	protected Class<? extends WsCustomControl> getType() {
		return WsCustomControl.class;
	}
	
	@Override
	protected String getNamePrefix() {
		return "CustomControl";
	}
	
	
}
