package de.bellero.adept2;

import de.bellero.adept2.applications.ConsoleTools;
import de.bellero.adept2.ui.statushandling.WhiteErrorDialogue;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.RequiredJavaVersion;
import de.bellero.adept2.util.types.Pair;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * Base for Eclipse applications. It checks the Java runtime, creates the display and runs the
 * workbench from the advisor that subclasses supply.
 */
public abstract class BelleRoApplication implements IApplication
{
    protected final Logger logger = LoggerTools.getLogger(this);

    @Override
    public Object start(IApplicationContext context) throws Exception
    {
        String productName = Platform.getProduct().getName();
        ConsoleTools.printProductInformation(productName, getClass());

        // Missing arguments, or arguments that are not a String array, give an empty array, so
        // neither flag is set.
        String[] args = Optional.ofNullable(context.getArguments()).map(m -> m.get(IApplicationContext.APPLICATION_ARGS))
                .filter(o -> o instanceof String[]).map(o -> (String[]) o).orElse(new String[0]);

        boolean skipJavaWarning = false;
        boolean forceUnsupportedJava = false;
        // The flags can appear anywhere and in any number. All other arguments are ignored here.
        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i];
            if ("-SJW".equals(arg) || "--skipjavawarning".equals(arg))
            {
                skipJavaWarning = true;
            }
            if ("--forceunsupportedjava".equals(arg))
            {
                forceUnsupportedJava = true;
            }
        }

        // TRUE means the Java is not supported and FALSE means it is unknown. A null flag or a
        // null message shows no dialog.
        Pair<Boolean, String> result = checkJava(productName);
        Boolean fail = result.getFirst();
        String msg = result.getSecond();

        // Created before the checks so the dialogs have a display. The finally block disposes it
        // on every path, early returns included.
        Display display = PlatformUI.createDisplay();
        try
        {
            // hard failure when wrong java is detected and force is disabled
            if (Boolean.TRUE.equals(fail) && !forceUnsupportedJava && msg != null)
            {
                WhiteErrorDialogue.openError(display, getWrongJavaTitle(), msg, null);
                // A refused Java still exits with EXIT_OK, and the workbench never starts.
                return IApplication.EXIT_OK;
            }

            // soft warning when unknown java is detected and skipping warnings is disabled
            if (Boolean.FALSE.equals(fail) && !skipJavaWarning && msg != null)
            {
                // Only a warning: after it is closed the workbench starts as usual.
                WhiteErrorDialogue.openError(display, getUnknownJavaTitle(), msg, null);
            }

            int returnCode = PlatformUI.createAndRunWorkbench(display, getWorkbenchAdvisor());
            // Only RETURN_RESTART requests a restart. Every other return code ends with EXIT_OK.
            if (returnCode == PlatformUI.RETURN_RESTART)
            {
                return IApplication.EXIT_RESTART;
            }
            return IApplication.EXIT_OK;
        }
        catch (AbortWorkbenchStartError e)
        {
            // A cancel without a cause ends silently with EXIT_OK.
            if (e.getCause() != null)
            {
                logger.log(Level.WARNING, "Startup cancelled due to an exception.", e.getCause());
            }
            return IApplication.EXIT_OK;
        }
        finally
        {
            display.dispose();
        }
    }

    // do nothing by default
    @Override
    public void stop()
    {}

    /**
     * Checks the Java actually in use, by calling {@link RequiredJavaVersion#checkJavaProduct(String)}.
     * 
     * @param productName
     *            The name of the actual product in use. See {@link Platform#getProduct()}.
     * @return See {@link RequiredJavaVersion#checkJavaProduct(String)}.
     */
    protected Pair<Boolean, String> checkJava(String productName)
    {
        return RequiredJavaVersion.checkJavaProduct(productName);
    }

    /**
     * Returns the title for the error-box shown, if the detected Java is not supported.
     * 
     * @return The title for that error-box.
     */
    protected String getWrongJavaTitle()
    {
        return "Wrong Java Version detected";
    }

    /**
     * Returns the title for the warning-box shown, if the detected Java is unknown.
     * 
     * @return The title for that warning-box.
     */
    protected String getUnknownJavaTitle()
    {
        return "Unknown Java Version detected";
    }

    /**
     * @return the workbench advisor for this application
     */
    protected abstract WorkbenchAdvisor getWorkbenchAdvisor();

    /**
     * Cancels the workbench startup. The method can only be called while the workbench is starting.
     * 
     * @param cause
     *            The cause of why the startup is cancelled.
     * @exception IllegalStateException
     *                when called while the workbench is not starting.
     */
    public static void cancelStartup(Throwable cause)
    {
        // PlatformUI.getWorkbench() itself fails when no workbench has been created yet.
        if (!PlatformUI.getWorkbench().isStarting())
        {
            throw new IllegalStateException("The startup can only be cancelled while the workbench is starting");
        }
        // Never returns normally. Being an Error, it passes through handlers that catch Exception
        // until start catches it.
        throw cause != null ? new AbortWorkbenchStartError(cause) : new AbortWorkbenchStartError();
    }

    /**
     * Error thrown by {@link BelleRoApplication#cancelStartup(Throwable)}.
     */
    private static class AbortWorkbenchStartError extends Error
    {
        private static final long serialVersionUID = 1L;

        /**
         * Creates a new instance of AbortWorkbenchStartError
         */
        public AbortWorkbenchStartError()
        {
            super();
        }

        /**
         * Creates a new instance of AbortWorkbenchStartError
         * 
         * @param cause
         *            The cause for that error.
         */
        public AbortWorkbenchStartError(Throwable cause)
        {
            super(cause);
        }
    }
}
