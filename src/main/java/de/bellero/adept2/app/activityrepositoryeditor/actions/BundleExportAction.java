/*
 * Exports the selected repository entry to an EC bundle file. Each selectionChanged collects the
 * names of the selected ECDReference objects and enables the action only when there is at least
 * one. setActivePart records the part, and the browser when the part is a RepositoryBrowser. run
 * asks for a target file, then runs the export inside the progress service's busy cursor. If the
 * browser has a working branch, the latest version on that branch is exported; otherwise its
 * working revision is.
 */
package de.bellero.adept2.app.activityrepositoryeditor.actions;

import de.bellero.adept2.app.activityrepositoryeditor.Activator;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.activityrepository.bundle.BundleExport;
import de.bellero.adept2.core.activityrepository.bundle.BundleFormat;
import de.bellero.adept2.core.activityrepository.bundle.ProgressCallback;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;
import de.bellero.adept2.ui.statushandling.StatusTools;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionDelegate;
import org.eclipse.ui.progress.IProgressService;

public class BundleExportAction extends ActionDelegate implements IObjectActionDelegate {

	private IWorkbenchPart targetPart;

	private RepositoryBrowser browser;

	/**
	 * Static, so the folder last chosen is shared by all instances and preselected in the next
	 * save dialog.
	 */
	private static String lastFolder;

	/**
	 * Rebuilt on every selectionChanged. run uses only its first element.
	 */
	private List<String> selectedECDs = new ArrayList<String>();

	@Override
	public void run(IAction action) {

		// Returns when no RepositoryBrowser part is active or no ECD is selected.
		if (this.browser == null || this.selectedECDs.size() == 0){
			return;
		}
		
		final String extension = "*.acb";
		final String description = String.format("%s (%s)", BundleFormat.ECB_NAME, extension);
		// Only the first selected name is exported, and it also serves as the suggested file name.
		final String ecName = this.selectedECDs.get(0);

		File tempTargetFile = null;
		// Repeats until the user picks a file that does not exist yet or agrees to replace an
		// existing one. Cancelling the dialog leaves run without exporting.
		while (tempTargetFile == null || tempTargetFile.exists()) {

			FileDialog fileDialog = new FileDialog(this.targetPart.getSite().getShell(), SWT.SAVE);
			fileDialog.setText(String.format("Choose the destination file for the %s", BundleFormat.ECB_LONGNAME));
			fileDialog.setFilterExtensions(new String[] { extension });
			fileDialog.setFilterNames(new String[] { description });
			if (lastFolder != null) {
				fileDialog.setFilterPath(lastFolder);
			}
			fileDialog.setFileName(ecName + ".acb");

			String filePath = fileDialog.open();
			if (filePath == null) {
				return;
			}
			// Appends the extension when it is missing, so "foo" becomes "foo.acb" before the
			// existence check.
			if (!filePath.endsWith(".acb")) {
				filePath += ".acb";
			}

			tempTargetFile = new File(filePath);
			if (tempTargetFile.exists()) {

				MessageBox msg = new MessageBox(this.targetPart.getSite().getShell(), SWT.YES | SWT.NO | SWT.ICON_QUESTION);
				msg.setText("The file already exists");
				msg.setMessage(String.format("The file '%s' already exists. Do you want to replace the existing file?", tempTargetFile.getPath()));
				int answer = msg.open();

				// if the existing file should be overwritten, exit the loop
				if (answer == SWT.YES)
					break;
			}

			// Reached for a new file, and after the user declines to overwrite. In the decline
			// case the dialog reopens in that same folder.
			lastFolder = tempTargetFile.getParent();
		}

		final File targetFile = tempTargetFile;
		// Read on the UI thread before the background operation starts, so the operation works
		// from these captured values.
		final Long branch = this.browser.getWorkingBranch();
		final Long revision = this.browser.getWorkingRevision();

		IRunnableWithProgress operation = new IRunnableWithProgress() {

			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

				// Passes the export's progress reports on to the Eclipse progress monitor.
				ProgressCallback progress = new ProgressMonitorAdapter(monitor);

				try {

					ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
					SessionToken session = amService.getSessionToken();
					ActivityRepository ar = amService.getActivityRepository();

					if (branch != null) {
						// Export the latest ECD from the branch
						BundleExport.exportBundleBranch(session, ar, ecName, branch, targetFile, progress);
					} else {
						// Export the revision selected
						BundleExport.exportBundleRevision(session, ar, ecName, revision, targetFile, progress);
					}

				} catch (Exception ex) {
					String msg = "An error occurred while exporting to the %s.";
					msg = String.format(msg, "EC Bundle");
					// Errors are reported from inside the operation itself, so they do not escape
					// busyCursorWhile as an InvocationTargetException.
					StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
				}
			}
		};

		IProgressService ps = this.targetPart.getSite().getWorkbenchWindow().getWorkbench().getProgressService();
		try {
			ps.busyCursorWhile(operation);
		} catch (InvocationTargetException ex) {
			String msg = "An error occurred while importing the %s.";
			msg = String.format(msg, "EC Bundle");
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
		} catch (InterruptedException e) {
			// ignore
		}
	}

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// The part is always stored for its shell and progress service. The browser is replaced
		// only when the new part is a RepositoryBrowser.
		this.targetPart = targetPart;
		if (targetPart instanceof RepositoryBrowser) {
			this.browser = (RepositoryBrowser) targetPart;
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {

		this.selectedECDs.clear();

		// For a selection that is not structured, the list stays empty and the action is disabled.
		if (!(selection instanceof IStructuredSelection)) {
			action.setEnabled(false);
			return;
		}

		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		Iterator<?> it = structuredSelection.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof ECDReference) {
				this.selectedECDs.add(((ECDReference) obj).getName());
			}
		}

		// Enabled only when at least one ECDReference was in the selection; other selected objects
		// are skipped.
		if (this.selectedECDs.size() > 0) {
			action.setEnabled(true);
		} else {
			action.setEnabled(false);
		}
	}
}
