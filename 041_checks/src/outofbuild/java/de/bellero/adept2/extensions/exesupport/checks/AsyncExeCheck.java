package de.bellero.adept2.extensions.exesupport.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.util.CheckReport;

import org.apache.commons.configuration2.Configuration;

/**
 * Check for activities of type <code>de.bellero.exe.AsyncExeForm</code>. It applies the same
 * checks as {@link ExeCheck} except for the GUI context: instead of <code>"NullContext"</code> it
 * only allows for the <code>"EclipseAwareSWTContext"</code> or the <code>"SWTContext"</code> GUI
 * context.
 */
public class AsyncExeCheck extends ExeCheck {

    /** The ID of this check. */
    private static final String CHECK_ID = "Async EXE Form Activity Check";

    /** The bundle containing all localised message keys. */
    private static final String BUNDLE = "de.bellero.adept2.extensions.exesupport.checks.ESBundle";

    /**
     * Constructor for creating a new check of type <code>{@value #CHECK_ID}</code>.
     *
     * @param configuration
     *            the configuration extracted from the properties file
     * @param checkProvider
     *            the check provider containing this check and associated with the official
     *            checking mechanism
     */
    public AsyncExeCheck(Configuration configuration, AllExecutableComponentChecks checkProvider) {
        // Reuses every ExeCheck step through the protected constructor, but for the AsyncExeForm
        // type and under this check's own ID; only the GUI context check differs.
        super(configuration, checkProvider, "de.bellero.exe.AsyncExeForm", CHECK_ID);
    }

    /**
     * Delegate constructor for creating a new check of type <code>{@value #CHECK_ID}</code>. (See
     * constructor
     * {@link #AsyncExeCheck(Configuration, AllExecutableComponentChecks)}).
     *
     * @param configuration
     *            the configuration extracted from the properties file
     * @param checkProvider
     *            the check provider containing this check and associated with the official
     *            checking mechanism
     * @param registry
     *            ignored
     */
    public AsyncExeCheck(Configuration configuration, AllExecutableComponentChecks checkProvider,
            Registry registry) {
        // The registry is dropped; this exists so the check can also be built with a registry
        // argument.
        this(configuration, checkProvider);
    }

    /**
     * Checks the GUI context of the given activity. Instead of the standard check (see
     * {@link ExeCheck#checkGUIContext(AbstractActivity)}) this checks that either
     * <code>"EclipseAwareSWTContext"</code> or <code>"SWTContext"</code> has been selected.
     */
    @Override
    protected void checkGUIContext(AbstractActivity activity) {

        String guiContextID = activity.getGUIContextID();
        // Comparison is exact and case-sensitive. Any other ID fails, including "NullContext",
        // which ExeCheck requires.
        if (!guiContextID.equals("EclipseAwareSWTContext") && !guiContextID.equals("SWTContext")) {
            // not an SWT context -> create appropriate failure report
            addReportEntry(CheckReport.ResultType.FAILURE, "ActivityRequiresSWTContext", BUNDLE);
        }
    }

}
