package de.bellero.adept2.extensions.testexecutionenvironment;

import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.ui.swtgui.EclipseEditorSWTContext;

import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Extension of {@link EclipseEditorSWTContext} to be used with the BelleRo test execution
 * environment if the form is to be shown in main DE SWT targets.
 */
public class TestEESWTContext extends EclipseEditorSWTContext {

    /**
     * Stays null until setForm is called; closeRequested does nothing before then.
     */
    private FormGenerator form;

    /**
     * Creates a new {@code TestEESWTContext}.
     *
     * @param caption
     *            The caption to display for the form. Can be empty.
     */
    public TestEESWTContext(String caption) {
        // Needs a running workbench to get its display, which createSWTContext checks first. The
        // thread creating the context is handed to the superclass.
        super(null, null, PlatformUI.getWorkbench().getDisplay(), Thread.currentThread(), caption,
                new ExecutionControlProperties(false, false, false),
                ProcessConstants.ExecutionMode.PRODUCTION, null, null);
    }

    @Override
    public void closeRequested() {
        if (form != null) {
            form.close();
        }
    }

    /** Sets the associated form for this context. */
    public void setForm(FormGenerator form) {
        this.form = form;
    }

    /**
     * Creates an SWT context for testing.
     *
     * @param caption
     *            The caption for the new SWT context. Can be {@code null}.
     * @return The new SWT context.
     */
    protected static TestEESWTContext createSWTContext(String caption) {
        IWorkbench workbench = PlatformUI.getWorkbench();
        // Polls once a second with no time limit while the workbench is starting, and stops early
        // once it is no longer running.
        while (workbench.isStarting()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                String msg = "Interrupted while waiting until the workbench is started.";
                // Interruption aborts creation with an ApplicationEnvironmentException carrying
                // the cause.
                throw new ApplicationEnvironmentException(msg, 0, ie);
            }
            if (!PlatformUI.isWorkbenchRunning()) {
                break;
            }
        }

        if (!PlatformUI.isWorkbenchRunning()) {
            String msg = "The workbench is not running, creating the SWT context not possible.";
            throw new ApplicationEnvironmentException(msg, 0);
        }

        // Check if the SWT editor is registered.
        IEditorDescriptor swtEditorDesc = workbench.getEditorRegistry().findEditor(
                "de.bellero.adept2.ui.swtgui.SWTEditor");
        // Fails before constructing if the SWT editor is not registered.
        if (swtEditorDesc == null) {
            String msg = "Editor for EclipseEditorSWTContext could not be found!"
                    + " Editor ID used: '%s' (Wrong Editor ID?)";
            msg = String.format(msg, "de.bellero.adept2.ui.swtgui.SWTEditor");
            throw new ApplicationEnvironmentException(msg, 0);
        }

        return new TestEESWTContext(caption);
    }

}
