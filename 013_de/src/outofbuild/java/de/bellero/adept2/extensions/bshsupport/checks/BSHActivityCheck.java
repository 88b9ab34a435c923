package de.bellero.adept2.extensions.bshsupport.checks;

import bsh.ParseException;
import bsh.Parser;
import bsh.TokenMgrError;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.extensions.bshsupport.BSHConstants;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.CheckReport;

import java.io.StringReader;

import org.apache.commons.configuration.Configuration;

/**
 * Checks for the correctness of an BSH activity like correct parameters and script syntax.
 */
public class BSHActivityCheck extends AbstractExecutableComponentCheck
{
	private static final String CHECK_ID = "BSHActivityCheck";

	
	/**
	 * Default constructor.
	 * 
	 * @param configuration
	 *            the runtime instance configuration of this service
	 * @param checkProvider
	 *            the configuration gateways for all activity and data context checks
	 */
	public BSHActivityCheck(final Configuration configuration, final AllExecutableComponentChecks checkProvider)
	{
		// The configuration and the check provider are not used.
		super(CHECK_ID, "de.bellero.tools.BSH");
	}


	/**
	 * Extended constructor; the registry is not used.
	 * 
	 * @param configuration
	 *            the runtime instance configuration of this service
	 * @param checkProvider
	 *            the configuration gateways for all activity and data context checks
	 * @param registry
	 *            the service registry
	 */
	public BSHActivityCheck(final Configuration configuration, final AllExecutableComponentChecks checkProvider,
			final Registry registry)
	{
		this(configuration, checkProvider);
	}

	
	@Override
	public void performCheckSpi(AbstractActivity activity)
	{
		ActivityConfiguration conf = activity.getConfiguration();
		String script = conf.getString(BSHConstants.ATC_SCRIPT);
		// A null or empty script is reported as a failure and is not parsed.
		if (script != null && !script.equals(""))
		{
			Parser parser = new Parser(new StringReader(script));
			try
			{
				// parse the whole script until the end of input is reached
				while (!parser.Line())
				{
					parser.popNode();
				}
			} catch (ParseException ex)
			{
				// script is not correct
				String msg = String.format("The script has syntax errors: %s", ex.getMessage());
				this.addReportEntry(CheckReport.ResultType.FAILURE, msg);
			}
			catch (TokenMgrError er)
			{
				// script is not correct
				String msg = String.format("The script leads to an error in the parser: %s", er.getMessage());
				this.addReportEntry(CheckReport.ResultType.FAILURE, msg);
			}
		}
		else
		{
			// no script set
			String msg = String.format("The script parameter must be set");
			this.addReportEntry(CheckReport.ResultType.FAILURE, msg);
		}

		// iterate over all parameters
		for (ActivityConstants.AccessType accessType : ActivityConstants.AccessType.activityRelatedValues())
		{
			for (Parameter parameter : activity.getParameters(accessType))
			{
				ActivityConfiguration patc = parameter.getConfiguration();

				// check the UDT type
				if (parameter.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED)
				{
					// Only user-defined parameters need a UDT type. The comparison below is
					// case-sensitive.
					String udtType = patc.getString(BSHConstants.PATC_UDT_TYPE);
					if (udtType == null || udtType.equals(""))
					{
						String msg = String.format("The UDT type of parameter '%s' must be set", parameter.getName());
						this.addReportEntry(CheckReport.ResultType.FAILURE, msg);
					}
					else
					{
						if (!udtType.equals(BSHConstants.PATC_UDT_TYPE_JAVA_Object)
								&& !udtType.equals(BSHConstants.PATC_UDT_TYPE_STREAM)
								&& !udtType.equals(BSHConstants.PATC_UDT_TYPE_STRING))
						{
							String msg = String.format(
									"The UDT type of parameter '%s' is set to an unknown value ('%s').",
									parameter.getName(), udtType);
							this.addReportEntry(CheckReport.ResultType.FAILURE, msg);
						}
					}
				}
				
				// check for the reserved parameter name containing the return value
				if (parameter.getName().equals(BSHConstants.PARAM_RETURN)
						&& accessType==ActivityConstants.AccessType.READ)
				{
					String msg = String.format("The name '%s' is reserved for the" 
							+ "output parameter for the return value.", BSHConstants.PARAM_RETURN);
					this.addReportEntry(CheckReport.ResultType.FAILURE, msg);
				}
			}

		}

	}


}
