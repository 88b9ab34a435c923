/*
 * A worksheet property tied to a database query. Each new value is first stored and reported by
 * the base class, then written into the query field whose name equals this property's name.
 */
package de.bellero.adept2.extensions.formdesigner.model.properties.dataset;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.dataset.dbdataset.DBQuery;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetProperty;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants.WorksheetPropertyType;

public class DBQueryProperty extends WorksheetProperty
{
	private DBQuery query;

	public DBQueryProperty(AbstractWorksheetNode parentNode, String name, WorksheetPropertyType type, Object value, DBQuery query)
	{
		super(parentNode, name, type, value);
		this.query = query;
	}

	@Override
	public void setValue(Object value)
	{
		super.setValue(value);
		query.setFieldByName(this.getName(), value);
	}
}
