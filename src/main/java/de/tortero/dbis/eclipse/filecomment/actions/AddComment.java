/*
 * Attaches a user-typed comment to a selected workspace file as an info-severity resource marker.
 * The workbench reports each selection change through selectionChanged. When the action runs, it
 * treats the first selected element as the file and asks for text in a multi-line dialog that
 * rejects blank input. It then stores that text as the message of a new marker, and shows an error
 * dialog if marker creation fails.
 */
package de.tortero.dbis.eclipse.filecomment.actions;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class AddComment implements IObjectActionDelegate {
	/**
	 * Latest selection from selectionChanged; run casts it to a structured selection whose first
	 * element must be an IFile.
	 */
	ISelection selection = null;
	public static final String ID = "de.tortero.dbis.eclipse.filecomment.actions.AddComment";

	private static final String MARKER_ID = "de.tortero.dbis.eclipse.filecomment.comment"; //$NON-NLS-1$

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	@Override
	public void run(IAction action) {

		IStructuredSelection selection = (IStructuredSelection) this.selection;
		final IFile file = (IFile) selection.getFirstElement();

		InputDialog dialog = new MultiLineInputDialog(Display.getDefault()
				.getActiveShell(), "Add Comment", String.format(
				"Add a comment to file '%s'", file.getName()), "",
				new IInputValidator() {
					@Override
					public String isValid(String newText) {
						// Trimming makes whitespace-only text invalid; returning null marks the
						// input valid.
						if (newText.trim().length() == 0)
							return "Please enter a comment!";
						else
							return null;
					}
				});

		if (dialog.open() == InputDialog.OK) {

			String comment = dialog.getValue();

			try {
				// The comment text becomes the marker's message, shown at info severity.
				IMarker marker = file.createMarker(MARKER_ID);
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
				marker.setAttribute(IMarker.MESSAGE, comment);

			} catch (CoreException e) {
				MessageDialog.openError(Display.getDefault().getActiveShell(),
						"An error occurred!", e.getMessage());
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// Keep reference to selection
		this.selection = selection;
	}

}
