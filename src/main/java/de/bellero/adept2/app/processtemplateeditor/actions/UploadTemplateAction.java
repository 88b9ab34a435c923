/*
 * Uploads selected workspace files with the extension "template" to the process manager as new
 * templates. selectionChanged only stores the selection; run walks it, parses each file as XML
 * into a template plus an optional status, uses a default status when none is present, stores both
 * through the template manager and shows the resulting check report in a dialog. The dialog's
 * message and icon depend on whether the template was stored and on the report entries of the
 * storage check. Files with another extension get an error box and are skipped, while read, parse
 * and storage failures are logged or reported and rethrown as runtime exceptions, which ends
 * processing of the remaining files.
 */
package de.bellero.adept2.app.processtemplateeditor.actions;

import de.bellero.adept2.app.processtemplateeditor.Activator;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.ProcessManagerTools;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.ui.dialogues.CheckReportDialogue;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.w3c.dom.Document;

/**
 * Upload some templates
 * 
 *
 */
public class UploadTemplateAction implements IObjectActionDelegate {

	/**
	 * current selection
	 */
	ISelection selection = null;

	/**
	 * current check id
	 */
	public static final String CHECK_REPORT_ID = "Template Storage Checks";

	/**
	 * Logger
	 */
	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * ID of this action
	 */
	public static final String ID = Activator.getDefault().getPluginID() + ".UploadTemplateAction";

	/**
	 * current part
	 */
	private IWorkbenchPart activePart;

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// The stored part supplies the parent shell for the result dialogs in run.
		activePart = targetPart;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		// The selection is expected to be structured and to hold IFile elements, as each element
		// is cast below.
		IStructuredSelection structSelection = (IStructuredSelection) selection;
		Iterator<?> it = structSelection.iterator();
		while (it.hasNext()) {
			InputStream inputStream;
			try {
				IFile file = (IFile) it.next();

				/* Checks if the user selected a template */
				if (!"template".equals(file.getFileExtension())) {
					// The error box uses a new shell; continue then skips only this file and the
					// next selected file is processed.
					MessageBox mb = new MessageBox(new Shell(), SWT.ICON_ERROR);
					mb.setMessage("Only templates can be uploaded to the server.");
					mb.open();
					continue;
				}

				// A CoreException while opening the contents is logged and rethrown unchecked,
				// aborting the whole run.
				inputStream = file.getContents();

			}
			catch (CoreException e) {
				logger.log(Level.SEVERE, "Error while trying to convert the selection into an input stream.", e);
				throw new RuntimeException(e);
			}

			AdministrationService admService = Activator.getDefault().getAdministrationService();

			ProcessModelFactory pmf = admService.getProcessModelFactory();
			// A new importer is built for each file around the shared process model factory.
			ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(pmf);

			/*
			 * Reads the selected XML file as a XML Document
			 */
			Document templateDoc;
			Template template;
			try {
				// Parsing and template extraction share one try, so a malformed file or a read
				// error ends the run after logging.
				templateDoc = XMLHelperTools.getDocumentFromStream(inputStream);
				template = xmlImport.getTemplateFromDocument(templateDoc);
			}
			catch (XMLFormatException e) {
				logger.log(Level.SEVERE, "The format of the xml file is not correct.", e);
				throw new RuntimeException(e);
			}
			catch (IOException e) {
				String msg = "Error while trying to read the template from the input stream.";
				logger.log(Level.SEVERE, msg, e);
				throw new RuntimeException(e);
			}

			/* Extract TemplateStatus from XML. If no TemplateStatus is in the XML,
			 * just a default one is created.
			 */
			TemplateStatus templateStatus = xmlImport.getTemplateStatusFromDocument(templateDoc);

			// Without a status in the XML, a default status is created for the template's own ID;
			// the auto-start adjustment below applies only to an imported status.
			if (templateStatus == null) {
				templateStatus = pmf.createDefaultTemplateStatus(template.getID());
			}
			else {
				// check if the second node of the template is automatically started;
				// if it is, the subprocess usage of the received status is changed
				Node startNode = template.getStartNode();
				// The successors are the node IDs reached from the start node over control edges;
				// the first one is taken as the second node, so the template needs at least one
				// such successor.
				int[] successors = template.getSuccByEdgeType(startNode.getID(),
						new ProcessConstants.EdgeType[]{ProcessConstants.EdgeType.ET_CONTROL});
				Node secondNode = template.getNode(successors[0]);
				if (secondNode.isAutoStartEnabled()) {
					// When the node after the start is auto-started, the imported status is forced
					// to the NO_SUBPROCESS usage.
					templateStatus.setSubprocessUsage(ProcessConstants.TemplateUsage.NO_SUBPROCESS);
				}
			}

			// Store the new template to the ProcessManager
			SessionToken session = admService.getSessionToken();

			try {
				ProcessManager pm = admService.getProcessManager();
				TemplateManager templateManager = pm.getTemplateManager();
				// No locales are passed, and the returned check report carries the results of
				// storing.
				CheckReport checkReport = templateManager.storeNewTemplate(session, template, templateStatus, new Locale[0]);

				// Open a new Dialog with the result of the upload
				Shell parentShell = activePart.getSite().getShell();
				CheckReport.ResultType result = checkReport.getCheckResult();
				String message = null;

				// Success is judged by templatesStored from the report and process manager;
				// otherwise the report is shown with a warning icon and the error message.
				if (ProcessManagerTools.templatesStored(checkReport, pm)) {
					message = "The template was uploaded successfully!";

					// Only entries of the storage check are considered; with none, the success
					// message is shown with an information icon.
					List<? extends CheckReport.ReportEntry> entries = checkReport.getEntriesForCheckID(CHECK_REPORT_ID);
					if (entries.isEmpty()) {
						new CheckReportDialogue(parentShell, checkReport, message, SWT.ICON_INFORMATION, result).open();
					}
					else {
						// The first entry of type INFO or OK decides the dialog: INFO shows that
						// entry's own message with a warning icon, OK shows the success message;
						// if no entry has either type, no dialog is opened.
						for (CheckReport.ReportEntry entry : entries) {
							if ((entry.getCheckID().equals(CHECK_REPORT_ID)) && (entry.getReportEntryType().equals(CheckReport.ResultType.INFO))) {
								new CheckReportDialogue(parentShell, checkReport, entry.getMessage(), SWT.ICON_WARNING,
										result).open();
								break;
							}
							else if ((entry.getCheckID().equals(CHECK_REPORT_ID)) && (entry.getReportEntryType().equals(CheckReport.ResultType.OK))) {
								new CheckReportDialogue(parentShell, checkReport, message, SWT.ICON_INFORMATION, result).open();
								break;
							}
						}
					}
				}
				else {
					message = "The template could not be uploaded, because it contains errors:";

					new CheckReportDialogue(parentShell, checkReport, message, SWT.ICON_WARNING, result).open();
				}

			}
			catch (RuntimeException e) {
				String msg = "An exception ocurred while trying to add the template!";
				// The exception is reported to the user and then rethrown, so the files after this
				// one are not processed.
				StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e);
				throw e;
			}

		}

	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {

		// The selection is only stored; run reads it, and the action's enablement is not changed
		// here.
		this.selection = selection;

	}

}
