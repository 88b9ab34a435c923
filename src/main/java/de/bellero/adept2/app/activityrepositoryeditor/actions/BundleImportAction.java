/*
 * Imports one or more EC bundle files into the working branch of the RepositoryBrowser view. The
 * action is enabled only while that browser has a working branch. run asks the user for files and
 * imports them one by one under a busy cursor, collecting a text protocol of each step. After a
 * successful import it refreshes the browser on the UI thread. It then shows the protocol in a
 * BundleImportResultDialogue. Failures are shown as an error status instead of the dialogue, and
 * cancellation is dropped silently.
 */
package de.bellero.adept2.app.activityrepositoryeditor.actions;

import de.bellero.adept2.app.activityrepositoryeditor.Activator;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.core.activityrepository.bundle.BundleFormat;
import de.bellero.adept2.core.activityrepository.bundle.BundleImport;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;
import de.bellero.adept2.ui.statushandling.StatusTools;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionDelegate;
import org.eclipse.ui.progress.IProgressService;

public class BundleImportAction extends ActionDelegate implements IViewActionDelegate {

	private IViewPart view;
	private RepositoryBrowser browser;

	@Override
	public void init(IViewPart view) {
		this.view = view;
		if (view instanceof RepositoryBrowser) {
			this.browser = (RepositoryBrowser) view;
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// Checked on each selection change. The selection itself is not used, only whether the
		// browser has a working branch.
		action.setEnabled(this.browser != null && this.browser.getWorkingBranch() != null);
	}

	@Override
	public void run(IAction action) {

		// Guards again because the branch may have been cleared since the last selectionChanged.
		if (this.browser == null || this.browser.getWorkingBranch() == null) {
			return;
		}

		final String extension = "*.acb";
		final String description = String.format("%s (%s)", BundleFormat.ECB_NAME, extension);

		Shell shell = this.view.getSite().getShell();

		FileDialog fileDialog = new FileDialog(shell, SWT.OPEN | SWT.MULTI);
		fileDialog.setText(String.format("Choose the %s(s) to import", BundleFormat.ECB_LONGNAME));
		fileDialog.setFilterExtensions(new String[] { extension });
		fileDialog.setFilterNames(new String[] { description });

		// With SWT.MULTI the returned path is only the first file; the full list comes from
		// getFileNames together with getFilterPath.
		String filePath = fileDialog.open();
		if (filePath == null) {
			return;
		}

		final String[] fileNames = fileDialog.getFileNames();
		final String fileFilterPath = fileDialog.getFilterPath();

		ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
		final SessionToken session = amService.getSessionToken();
		final ActivityRepository ar = amService.getActivityRepository();
		final ActivityModelFactory amf = amService.getActivityModelFactory();
		// Unboxed here on the UI thread, where the null check above has already passed.
		final long targetBranch = this.browser.getWorkingBranch();

		// Filled by the background operation and read only after busyCursorWhile returns, when the
		// operation has finished.
		final List<String> protocol = new ArrayList<String>();

		IRunnableWithProgress operation = new IRunnableWithProgress() {

			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

				// Reserves 100 ticks per file; for 3 files the total is 300, and newChild(100)
				// gives each import its own third.
				SubMonitor progress = SubMonitor.convert(monitor, fileNames.length * 100);

				try {

					boolean first = true;
					for (String fileName : fileNames) {
						// Writes an empty line before every file header except the first, so each
						// file's block is set apart in the protocol.
						if (first) {
							first = false;
						} else {
							protocol.add("");
						}
						protocol.add(String.format("Importing %s file '%s':", "EC Bundle", fileName));
						// Each protocol line from the import is indented by three spaces under its
						// file header.
						BundleImport.importBundle(session, ar, amf, new File(fileFilterPath, fileName), targetBranch, new ProgressMonitorAdapter((progress.newChild(100))) {

							@Override
							public void updateProtocol(String line) {
								protocol.add("   " + line);
							}
						});

						// Cancellation is checked only between files, so a file in progress is
						// finished before the loop stops.
						if (progress.isCanceled()) {
							throw new InterruptedException("user cancelled operation");
						}
					}

					// Sent to the display thread because the operation may run outside the UI
					// thread, and widgets may be touched only there.
					shell.getDisplay().asyncExec(new Runnable() {

						@Override
						public void run() {
							BundleImportAction.this.browser.refreshFromRepository();
						}
					});

				} catch (InterruptedException ex) {
					// Rethrown as is so busyCursorWhile sees a cancellation rather than an error.
					throw ex; // propagate cancellation

				} catch (Exception ex) {
					// Any other failure is wrapped. Its cause is unwrapped again when it is
					// reported below.
					throw new InvocationTargetException(ex);

				} finally {
					progress.done();
				}
			}
		};

		IProgressService ps = this.view.getSite().getWorkbenchWindow().getWorkbench().getProgressService();

		try {

			ps.busyCursorWhile(operation);

			// protocol contains the steps of the import
			BundleImportResultDialogue dialogue = new BundleImportResultDialogue(shell, protocol);
			// Reached only when the operation finished without an exception. Files imported before
			// a failure or cancellation get no protocol dialogue.
			dialogue.open();

		} catch (InvocationTargetException ex) {
			String msg = "An error occurred while importing the %s.";
			msg = String.format(msg, "EC Bundle");
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex.getCause());
		} catch (InterruptedException e) {
			// ignore
		}
	}
}
