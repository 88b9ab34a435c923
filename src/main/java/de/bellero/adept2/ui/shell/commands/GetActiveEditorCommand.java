/*
 * Shell command named activeEditor that returns the editor reference from the first workbench
 * window's active page.
 */
package de.bellero.adept2.ui.shell.commands;

import de.bellero.adept2.util.shell.defaultimplementation.AbstractCommand;

import java.util.Map;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class GetActiveEditorCommand extends AbstractCommand
{

    public GetActiveEditorCommand()
    {
        super("activeEditor", "Returns a reference to the currently active editor.");
    }

    @Override
    public Object runCommand(Map<Character, Object> options, Object[] parameters)
    {
        IWorkbench workbench = PlatformUI.getWorkbench();
        // Takes index 0 of the window array, not the active window, so an empty array throws
        // ArrayIndexOutOfBoundsException.
        IWorkbenchWindow activeWorkbenchWindow = workbench.getWorkbenchWindows()[0];
        IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();
        // Gives null when the page has no active editor.
        return activePage.getActiveEditor();
    }

}
