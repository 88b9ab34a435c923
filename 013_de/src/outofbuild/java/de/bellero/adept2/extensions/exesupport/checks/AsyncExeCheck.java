package de.bellero.adept2.extensions.exesupport.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.util.CheckReport;

import org.apache.commons.configuration.Configuration;

/**
 * This check ensures the activity configuration of an asynchronous EXE activity
 * is valid.
 * 
 */
public class AsyncExeCheck extends ExeCheck
{
    private static final String CHECK_ID = "Async EXE Form Activity Check";


    /**
     * Create a new instance of this extension
     * 
     * @param configuration
     *            extension configuration
     * @param checkProvider
     *            Provides access to other check spis
     */
    public AsyncExeCheck(Configuration configuration, AllExecutableComponentChecks checkProvider)
    {
        // Runs the inherited EXE checks for the asynchronous form type under its own check ID.
        super(configuration, checkProvider, "de.bellero.exe.AsyncExeForm", CHECK_ID);
    }


    /**
     * Create a new instance of this extension; the registry is not used.
     */
    public AsyncExeCheck(Configuration configuration, AllExecutableComponentChecks checkProvider, Registry registryRef)
    {
        // Same as the two-argument constructor; the registry is ignored.
        this(configuration, checkProvider);
    }


    /**
     * Replaces the inherited null-context rule: only the two SWT context IDs pass, so a
     * "NullContext" async activity fails.
     */
    @Override
    protected void checkGUIContext(AbstractActivity activity)
    {
        String guiContextID = activity.getGUIContextID();

        if( !guiContextID.equals("EclipseAwareSWTContext") && !guiContextID.equals("SWTContext") )
        {
            String message = String.format("Activity requires an SWT context.");
            addReportEntry(CheckReport.ResultType.FAILURE, message);
        }
    }
}
