/*
 * Checks activities of the async EXE form type with ExeCheck's rules, except for the GUI context:
 * ExeCheck's performCheckSpi calls checkGUIContext first, and this override accepts either of two
 * SWT context IDs instead of requiring the null context.
 */
package de.bellero.adept2.extensions.exesupport.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.util.CheckReport.ResultType;

import org.apache.commons.configuration2.Configuration;

public class AsyncExeCheck
extends ExeCheck
{

	private static final String	CHECK_ID	= "Async EXE Form Activity Check";

	public AsyncExeCheck(Configuration globalConf,
						 AllExecutableComponentChecks checkProvider)
	{
		super(globalConf, checkProvider, "de.bellero.exe.AsyncExeForm",
				CHECK_ID);
	}

	public AsyncExeCheck(Configuration globalConf,
						 AllExecutableComponentChecks checkProvider,
						 Registry reg)
	{
		// The registry argument is not used.
		this(globalConf, checkProvider);
	}

	/**
	 * Checks if the given activity has a valid GUI context ID.
	 * 
	 * @param activity
	 *            Activity
	 */
	@Override
	protected void checkGUIContext(AbstractActivity activity)
	{
		String guiContextID = activity.getGUIContextID();
		// A null GUI context ID raises NullPointerException here rather than adding a report
		// entry.
		if (!guiContextID.equals("EclipseAwareSWTContext")
				&& !guiContextID.equals("SWTContext"))
			{
				addReportEntry(ResultType.FAILURE,
						"ActTypeChecks.EXE.ActivityRequiresSWTContext");
			}
	}

}
