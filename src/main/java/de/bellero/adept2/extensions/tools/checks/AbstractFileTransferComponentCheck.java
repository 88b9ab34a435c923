package de.bellero.adept2.extensions.tools.checks;

import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.CheckReport;

/**
 * Base check for file transfer activities. It range-checks Attempts and RemotePort and requires
 * host, port, user name, password, local file and remote file entries.
 */
public abstract class AbstractFileTransferComponentCheck extends AbstractExecutableComponentCheck
{

	protected AbstractFileTransferComponentCheck(AllExecutableComponentChecks checkProvider,
			String activityTypeID, String checkID)
	{
		super(activityTypeID, checkID, checkProvider);
	}

	@Override
	protected void performCheckSpi(AbstractActivity activity)
	{
		ActivityConfiguration conf = activity.getConfiguration();

		// attempts must be positive!
		if (checkConfValueAvailable(conf, "Attempts", ProcessConstants.AdeptDataType.INTEGER))
		{
			long attempts = conf.getInteger("Attempts");
			// Zero and negative values fail. Attempts is optional, because it is checked only when
			// an integer value is available.
			if (attempts < 1)
			{
				String msg = "The number of attempts must be positive!";
				addReportEntry(CheckReport.ResultType.FAILURE, msg);
			}
		}

		// port number must be a number between 1 and 65535
		if (checkConfEntrySet(conf, "RemotePort") && checkConfValueAvailable(conf, "RemotePort",
				ProcessConstants.AdeptDataType.INTEGER))
		{
			long remotePort = conf.getInteger("RemotePort");
			// Both bounds are inclusive, so 1 and 65535 pass while 0 and 65536 fail. A missing
			// port is reported by the entry check below, not here.
			if (remotePort < 1 || remotePort > 65535)
			{
				String msg = "The port must be a number between 1 and 65535!";
				addReportEntry(CheckReport.ResultType.FAILURE, msg);
			}
		}

		// remote host must be set!
		checkConfEntrySet(conf, "RemoteHost");

		// remote port must be set!
		checkConfEntrySet(conf, "RemotePort");

		// user name must be set!
		checkConfEntrySet(conf, "UserName");

		// password must be set!
		checkConfEntrySet(conf, "Password");

		// local file path must be set!
		checkConfEntrySet(conf, "LocalFile");

		// remote file path must be set!
		checkConfEntrySet(conf, "RemoteFile");
	}
}
