package de.bellero.adept2.extensions.sqlsupport.checks;

import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;

import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.StringTools;

/**
 * Checks the connection configuration shared by database components. Exactly one source is
 * checked: a data source name wins over a data source service, which wins over the explicit
 * Driver/ConnectionURL/UserName/Password entries.
 */
public class AbstractDatabaseComponentCheck extends AbstractExecutableComponentCheck {

	private static final String BUNDLE = "de.bellero.adept2.extensions.sqlsupport.checks.SQLSCBundle";

	protected AbstractDatabaseComponentCheck(AllExecutableComponentChecks checkProvider, String activityTypeID, String checkID) {
		super(activityTypeID, checkID, checkProvider);
	}

	@Override
	protected void performCheckSpi(AbstractActivity activity) {
		ActivityConfiguration conf = activity.getConfiguration();
		// If a data source name or a data source service is configured, the other DB configuration entries
		// ("Driver", "ConnectionURL", "UserName", and "Password") are not checked.
		if (isConfEntrySet(conf, "DB.DataSourceName")) {
			String s = conf.getString("DB.DataSourceName");
			// An entry that is present but has no value fails here; the service entry and the
			// explicit entries are then not used as a fallback.
			if (!StringTools.hasValue(s)) {
				reportMissingConfEntry("DB.DataSourceName");
			}
		} else if (isConfEntrySet(conf, "DB.JDBCDataSourceService")) {
			String s = conf.getString("DB.JDBCDataSourceService");
			if (!StringTools.hasValue(s)) {
				reportMissingConfEntry("DB.JDBCDataSourceService");
			}
		} else {
			// If no data source was found, the connection details must be present.
			// The password may be an empty string, but not null.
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
			// Only null fails, so an empty password passes.
			if (null == s) {
				reportMissingConfEntry("DB.Password");
			}
		}
	}

	/**
	 * Reports a FAILURE naming the entry; subclasses use it for their own required entries too.
	 */
	protected void reportMissingConfEntry(String fieldName) {
		addReportEntry(ResultType.FAILURE, "EntryIsMissingOrHasNoValue", BUNDLE, nonLoc(fieldName));
	}
}
