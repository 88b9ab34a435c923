/*
 * Deletes the template references in the workbench selection once the user confirms a dialog that
 * lists each one by name and ID. The confirmed references go to a background job. The job archives
 * them one at a time through the execution manager and sorts each failure by exception type into
 * one of three text buffers. After the loop it switches to the UI thread to refresh the template
 * search view and close instance search editors affected by the deletions. It then returns OK if
 * no archive call failed, or an error status listing the failures grouped by cause.
 */
package de.bellero.adept2.app.monitor.handlers;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.editors.InstanceSearchEditor;
import de.bellero.adept2.app.monitor.editors.InstanceSearchInput;
import de.bellero.adept2.app.monitor.views.TemplateSearchView;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.progress.IProgressConstants;

public class DeleteTemplateHandler extends AbstractHandler
{
	@Override
	public Object execute(ExecutionEvent evt) throws ExecutionException
	{
		// If the selection is not an IStructuredSelection, the command does nothing and returns
		// null.
		ISelection selection = HandlerUtil.getCurrentSelection(evt);

		if (selection instanceof IStructuredSelection)
		{
			IStructuredSelection structSelect = (IStructuredSelection) selection;
			Shell shell = HandlerUtil.getActiveWorkbenchWindow(evt).getShell();

			// Each template adds a line of the form 'name' (id) to the prompt. Non-template
			// elements are skipped, so they are neither listed nor deleted.
			StringBuilder sb = new StringBuilder("Do you really want to delete the following templates?\n\n");
			Collection<TemplateReference> templs = new ArrayList<TemplateReference>();
			for (@SuppressWarnings("rawtypes") Iterator it = structSelect.iterator(); it.hasNext();)
			{
				Object o = it.next();
				if (o instanceof TemplateReference)
				{
					TemplateReference templ = (TemplateReference) o;
					templs.add(templ);

					sb.append('\'').append(templ.getName()).append("' (").append(templ.getID()).append(")\n");
				}
			}

			// openConfirm blocks until the user answers, and a cancel schedules nothing. If the
			// selection held no templates, the prompt shows only its header, and confirming
			// schedules a job with an empty collection.
			if (MessageDialog.openConfirm(shell, "Delete Template(s)", sb.toString()))
			{
				// The archiving runs off the UI thread. The Display is passed in so the job can
				// return to it for workbench updates.
				Job job = new DeleteTemplateJob(templs, shell.getDisplay());
				job.schedule();
			}

		}
		return null;
	}

	/**
	 * Archives the given templates, then updates the views and editors. It keeps the collection
	 * reference it was given.
	 */
	protected static class DeleteTemplateJob extends Job
	{
		protected final Collection<TemplateReference> templs;
		protected final Display display;

		public DeleteTemplateJob(Collection<TemplateReference> templs, Display display)
		{
			super("Deleting templates.");
			this.templs = templs;
			this.display = display;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor)
		{
			StringBuilder templState = new StringBuilder();
			StringBuilder instState = new StringBuilder();
			StringBuilder consistency = new StringBuilder();

			// The job counts one unit per template plus one for the UI update step, so three
			// templates give four units.
			monitor.beginTask(getName(), templs.size() + 1);

			AdministrationService as = Activator.getDefault().getAdministrationService();
			ExecutionManager em = as.getExecutionManager();
			SessionToken session = as.getSessionToken();

			// Holds only the IDs whose archive call succeeded. These decide which editors are
			// closed later.
			final Collection<UUID> deleted = new HashSet<UUID>(templs.size());
			for (TemplateReference templ : templs)
			{
				UUID templId = templ.getID();
				try
				{
					// Each template is tried on its own, so one failure is recorded and the loop
					// moves on to the next.
					em.archiveTemplate(session, templId);
					deleted.add(templId);
				}
				catch (InvalidTemplateStateException itse)
				{
					// Each failure line reads id: message. Lines are grouped by exception type so
					// the final text can explain each group.
					templState.append(templId).append(": ").append(itse.getMessage()).append('\n');
				}
				catch (InvalidInstanceStateException iise)
				{
					instState.append(templId).append(": ").append(iise.getMessage()).append('\n');
				}
				catch (DataConsistencyException dce)
				{
					consistency.append(templId).append(": ").append(dce.getMessage()).append('\n');
				}

				monitor.worked(1);
			}

			// syncExec blocks the job until the runnable finishes on the UI thread, so the last
			// monitor step and the status come after the refresh.
			display.syncExec(new Runnable()
			{
				public void run()
				{
					IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
					IWorkbenchPage activePage = window.getActivePage();

					// Collects every open instance search editor by editor ID, whatever its input.
					IEditorReference[] editors = activePage.findEditors(null, InstanceSearchEditor.ID, IWorkbenchPage.MATCH_ID);

					IViewPart tsView = activePage.findView(TemplateSearchView.ID);
					if (tsView != null)
					{
						((TemplateSearchView) tsView).refresh();
					}

					for (IEditorReference editor : editors)
					{
						// getPart(false) does not restore an editor that has not been created yet.
						// Such a reference yields null and is skipped.
						IWorkbenchPart part = editor.getPart(false);
						if (part instanceof InstanceSearchEditor)
						{
							InstanceSearchInput input = ((InstanceSearchEditor) part).getEditorInput();
							for (UUID delId : deleted)
							{
								// lastTemplateDeleted is asked about each archived ID. When it
								// answers true, the editor is closed without a save prompt.
								if (input.lastTemplateDeleted(delId))
								{
									activePage.closeEditor(editor.getEditor(false), false);
								}
							}
						}

					}

				}
			});

			monitor.worked(1);

			IStatus ret;
			// All three buffers are empty only when every archive call succeeded or there was
			// nothing to archive. The keep property is set only on this path.
			if (templState.length() <= 0 && instState.length() <= 0 && consistency.length() <= 0)
			{
				ret = Status.OK_STATUS;
				setProperty(IProgressConstants.KEEP_PROPERTY, Boolean.TRUE);
			}
			else
			{
				// Only non-empty groups are appended, each under a heading that names its cause.
				StringBuilder res = new StringBuilder("Could not delete the following template(s):\n");

				if (templState.length() > 0)
				{
					res.append("\nDue to the wrong template status:\n").append(templState);
				}

				if (instState.length() > 0)
				{
					res.append("\nDue to left instances that are not IE_ABORTED or IE_FINISHED:\n");
					res.append(instState);
				}

				if (consistency.length() > 0)
				{
					res.append("\nDue to problems with the data consistency:\n").append(consistency);
				}

				// The error status carries this plugin's ID and the assembled text, so the job's
				// result holds every failure.
				ret = new Status(IStatus.ERROR, Activator.getDefault().getPluginID(), res.toString());
			}

			monitor.done();
			return ret;
		}
	}
}
