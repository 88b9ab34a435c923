/*
 * Checks the configuration of a scripting activity and records findings through the inherited
 * addReportEntry. performCheckSpi requires the ScriptEngine and Script entries as strings, warns
 * when the script is blank, then looks for deprecated JDBC URL and driver values. requireConf
 * sorts each entry into one of three outcomes: info when the value is mapped from an input
 * parameter or the process configuration, failure when it is missing or unreadable as the
 * requested type, and success otherwise.
 */
package de.bellero.adept2.extensions.scripting.checks;

import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport.ResultType;

import org.apache.commons.configuration2.Configuration;

public class ScriptingComponentCheck extends AbstractExecutableComponentCheck
{
	/**
	 * Only the component identifiers and the check provider reach the superclass; the
	 * configuration and registry arguments are not used.
	 */
	public ScriptingComponentCheck(Configuration configuration, AllExecutableComponentChecks checkProvider, Registry registry)
	{
		super("de.bellero.tools.Scripting", "de.bellero.tools.Scripting#Check", checkProvider);
	}

	@Override
	protected void performCheckSpi(AbstractActivity activity)
	{
		ActivityConfiguration conf = activity.getConfiguration();
		
		requireConf(conf, "ScriptEngine", AdeptDataType.STRING);

		// The blank test runs only when requireConf returns true, so a missing or mapped Script
		// gets no extra warning, and isBlank is never called on a null value.
		if(requireConf(conf, "Script", AdeptDataType.STRING) && conf.getString("Script").isBlank())
			addReportEntry(ResultType.WARNING, "ActTypeChecks.Scripting.NullScript", nonLoc("Script"));
		
		// This scan runs whatever the earlier entries reported.
		checkForDeprecatedCacheUsage(conf);
	}

	/**
	 * Returns true only for a statically set value that reads as the given type; a mapped entry
	 * returns false with an INFO entry only.
	 */
	protected boolean requireConf(ActivityConfiguration conf, String entryName, AdeptDataType dataType)
	{
		ArgChecks.notNull(entryName, "entryName");
		ArgChecks.notNull(dataType, "dataType");
		
		boolean result = false;
		
		Object value = null;

		// A value supplied by an input parameter or the process configuration is not known when
		// the check runs, so it is reported as info rather than validated.
		if(conf.fromInputParameter(entryName) != null || conf.fromProcessConfiguration(entryName) != null)
		{
			addReportEntry(ResultType.INFO, "ActTypeChecks.Scripting.ConfValueNoData", nonLoc(entryName));
		}
		else if(conf.getString(entryName) == null)
		{
			addReportEntry(ResultType.FAILURE, "ActTypeChecks.Scripting.ConfEntryMissing", nonLoc(entryName));
		}
		else
		{
			if(dataType != null)
			{
				// Each type is read through its matching typed getter, and a null result is
				// treated as a value that cannot be read as that type.
				switch(dataType)
				{
					case BOOLEAN:
						value = conf.getBoolean(entryName);
						break;
					case INTEGER:
						value = conf.getInteger(entryName);
						break;
					case FLOAT:
						value = conf.getFloat(entryName);
						break;
					case STRING:
						value = conf.getString(entryName);
						break;
					case DATE:
						value = conf.getDate(entryName);
						break;
					case URI:
						value = conf.getURI(entryName);
						break;
					case USERDEFINED:
						value = conf.getUDT(entryName);
						break;
					default:
						throw new RuntimeException("support not yet implemented for " + dataType);
				}

				// The failure entry names both the entry and the expected type.
				if(value == null)
					addReportEntry(ResultType.FAILURE, "ActTypeChecks.Scripting.ConfEntryErr", nonLoc(entryName), nonLoc(dataType));
				else
					result = true;
			}
			else
			{
				result = true;
			}
		}
		
		return result;
	}
	
	protected void checkForDeprecatedCacheUsage(ActivityConfiguration conf)
	{
		// URL
		String confString = conf.getString("ExtConf.jdbc.url");
		// Absent entries come back as null, hence the null test; contains matches anywhere in the
		// string, so any URL holding "jdbc:Cache" is flagged.
		if(null != confString && confString.contains("jdbc:Cache"))
			addReportEntry(ResultType.WARNING, "ActTypeChecks.Scripting.DeprecatedURL");
		
		// Driver
		confString = conf.getString("ExtConf.jdbc.driver");
		if(null != confString && confString.contains("com.intersys.jdbc.CacheDriver"))
			addReportEntry(ResultType.WARNING, "ActTypeChecks.Scripting.DeprecatedDriver");
	}

}
