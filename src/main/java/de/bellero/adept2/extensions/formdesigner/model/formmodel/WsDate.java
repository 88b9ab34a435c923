/*
 * Models a date input with date and time formats, a calendar flag and a value. It also gives the
 * data node a visible output parameter plus query and column properties. After the properties
 * exist, the date format is set to the class default.
 */
package de.bellero.adept2.extensions.formdesigner.model.formmodel;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.ModelObjectCount;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants;

/**
 * WsDate is the Adept Worksheet representation for dates
 * 
 *
 */
public class WsDate extends WsControl {

  /**
   * Java runs this field initializer only after super(...) returns. It has no value during
   * WsControl construction, but it is set by the time the constructor reads it below.
   */
  private String dateFormat = "dd.MM.yyyy";

	/**
	 * @param parent
	 */
	public WsDate(AbstractWorksheetNode parent, ModelObjectCount count) {
		super(parent, count, 100, 25);

		// Both format properties are added empty first, because setPropertyValue below can only
		// update properties that already exist.
		addProperty("dateformat", WorksheetPropertyConstants.WorksheetPropertyType.STRING, "");
		addProperty("timeformat", WorksheetPropertyConstants.WorksheetPropertyType.STRING, "");
		addProperty("calendar", WorksheetPropertyConstants.WorksheetPropertyType.BOOLEAN, false);
		addProperty("value", WorksheetPropertyConstants.WorksheetPropertyType.STRING, "");

		DataProperties dataProperties = (DataProperties) getChildOfClass(DataProperties.class);
		dataProperties.getProperty("output parameter").setHidden(false);
		dataProperties.addProperty("databasequery", WorksheetPropertyConstants.WorksheetPropertyType.QUERY_SELECT, null);
		dataProperties.addProperty("databasecolumn", WorksheetPropertyConstants.WorksheetPropertyType.STRING, "");

		// Replaces the empty date format with "dd.MM.yyyy".
		setPropertyValue("dateformat", this.dateFormat);
		// Sets the time format to "", the same value it was added with.
		setPropertyValue("timeformat", "");
	}

	@Override
	protected Class<? extends WsDate> getType() {
		return WsDate.class;
	}
	
	@Override
	protected String getNamePrefix() {
		return "Date";
	}
	
}
