/*
 * Validates the database connection settings of an activity's configuration and reports each
 * missing one as a failure. A set data source name is checked first; failing that, a set JDBC data
 * source service; failing both, the driver, connection URL, user name and password. Subclasses
 * call performCheckSpi first and then add checks for their own operations. They report their own
 * missing fields through reportMissingConfEntry.
 */
package de.bellero.adept2.extensions.sqlsupport.checks;

import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;

import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.StringTools;

public class AbstractDatabaseComponentCheck extends AbstractExecutableComponentCheck
{
	
	protected AbstractDatabaseComponentCheck(AllExecutableComponentChecks checkProvider, 
	                                         String activityTypeID, String checkID)
	{
		super(activityTypeID, checkID, checkProvider);
	}
	
	@Override
	protected void performCheckSpi(AbstractActivity activity)
	{
		ActivityConfiguration conf = activity.getConfiguration();
		
		// When the data source name entry is set, it takes precedence, and neither the service nor
		// the explicit driver settings are inspected.
		if (isConfEntrySet(conf, "DB.DataSourceName")) {
			String s = conf.getString("DB.DataSourceName");
			if (!StringTools.hasValue(s)) {
				reportMissingConfEntry("DB.DataSourceName");
			}
		}
		else if (isConfEntrySet(conf, "DB.JDBCDataSourceService")) {
			String s = conf.getString("DB.JDBCDataSourceService");
			if (!StringTools.hasValue(s)) {
				reportMissingConfEntry("DB.JDBCDataSourceService");
			}
		}
		else {
			// Without either entry, the driver, URL and user name must each have a value. Each one
			// missing adds its own failure, so up to four failures can result here.
			String s = conf.getString("DB.Driver");
			if (!StringTools.hasValue(s)) {
				reportMissingConfEntry("DB.Driver");
			}
			s = conf.getString("DB.ConnectionURL");
			if (!StringTools.hasValue(s)) {
				reportMissingConfEntry("DB.ConnectionURL");
			}
			s = conf.getString("DB.UserName");
			if (!StringTools.hasValue(s)) {
				reportMissingConfEntry("DB.UserName");
			}
			s = conf.getString("DB.Password");
			// NOTE: We only fail if the value is absent but not if it has no value.
			if (s == null) {
				reportMissingConfEntry("DB.Password");
			}
		}
	}
	
	
	/**
	 * Adds a FAILURE entry that names the configuration field as a non-localised argument.
	 * Subclasses also use it for their own fields.
	 */
	protected void reportMissingConfEntry(String fieldName)
	{
		addReportEntry(CheckReport.ResultType.FAILURE,
		               "ActTypeChecks.SQL.EntryIsMissingOrHasNoValue",
		               nonLoc(fieldName));
	}
	
}
