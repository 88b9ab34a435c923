/*
 * A worksheet property tied to a database data set. Each new value is first stored and reported by
 * the base class, then written into the data set field whose name equals this property's name.
 */
package de.bellero.adept2.extensions.formdesigner.model.properties.dataset;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.dataset.dbdataset.DBDataSet;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetProperty;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants.WorksheetPropertyType;

public class DBDataSetProperty extends WorksheetProperty
{
	private DBDataSet dataSet;

	public DBDataSetProperty(AbstractWorksheetNode parentNode, String name, WorksheetPropertyType type, Object value, DBDataSet dataSet)
	{
		super(parentNode, name, type, value);
		this.dataSet = dataSet;
	}

	@Override
	public void setValue(Object value)
	{
		super.setValue(value);
		dataSet.setFieldByName(this.getName(), value);
	}
}
