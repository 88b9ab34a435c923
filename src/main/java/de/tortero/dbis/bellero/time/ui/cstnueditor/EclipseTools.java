package de.tortero.dbis.bellero.time.ui.cstnueditor;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Support class that provides access to Eclipse foundation
 */
public class EclipseTools {

    /**
     * Returns the currently active <code>IWorkbenchPage</code>.
     * 
     * The method tries to obtain the current workbench page progressively from the active workbench
     * window and the first workbench window.
     * 
     * @return the active page, or <code>null</code> if no page could be determined
     */
    public static IWorkbenchPage getWorkbenchPage() {
        // Null when no window is found, and also when the window has no active page.
        IWorkbenchWindow workbenchWindow = getWorkbenchWindow();
        if (workbenchWindow != null) {
            // determine the active page
            IWorkbenchPage page = workbenchWindow.getActivePage();
            return page;
        }
        return null;
    }

    /**
     * Returns the currently active <code>IWorkbenchWindow</code>.
     * 
     * The method tries to obtain the workbench window progressively from the active workbench
     * window and the first workbench window.
     * 
     * @return the workbench window, or <code>null</code> if no window could be determined
     */
    public static IWorkbenchWindow getWorkbenchWindow() {
        // Falls back to the first open window when none is active. The result is null only when no
        // workbench window is open at all.
        IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (workbenchWindow == null) {
            if (PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
                workbenchWindow = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
            }
        }
        return workbenchWindow;
    }

    /**
     * Opens a new editor with the given id and input in the currently active page. In case of a
     * {@link PartInitException} the method shows an error dialog
     * 
     * @param editorId
     *            the editor id
     * @param input
     *            the editor input object
     * @return the opened editor, or null if none
     */
    public static IEditorPart openEditor(String editorId, IEditorInput input) {
        // open corresponding editor
        IWorkbenchPage page = getWorkbenchPage();
        if (page != null) {
            try {
                // The input comes first and the editor id second.
                return page.openEditor(input, editorId);
            } catch (PartInitException e) {
                // Display.getCurrent() is null off the UI thread, so this path expects to run on
                // it. The status is built with CANCEL severity and the same CANCEL mask so the
                // dialog shows it.
                ErrorDialog errorDialog = new ErrorDialog(
                        Display.getCurrent().getActiveShell(),
                        "Error opening editor",
                        e.getMessage(),
                        new Status(Status.CANCEL, CSTNUEditorActivator.PLUGIN_ID, e.getMessage(), e),
                        Status.CANCEL);
                errorDialog.open();
            }
        }

        // Reached both when there is no page and after the error dialog, so callers cannot tell
        // the two apart.
        return null;
    }
}
