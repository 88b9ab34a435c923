/*
 * Lists the templates held by the template manager and lets the user work with them. updateInput
 * fills the inherited templates list, filtered by usability and outdatedness unless showOutdated
 * is set, and hands it to the viewer. createPartControl adds a subprocess filter, makes rows
 * draggable as template IDs, and accepts dropped workspace files, which it parses into templates,
 * stores, reports on, and then refreshes the list. Double-clicking a single row opens the template
 * status editor for that template.
 */
package de.bellero.adept2.ui.templatemanagerview;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.ProcessManagerTools;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.ui.dialogues.CheckReportDialogue;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.TemplateStatusEditor;
import de.bellero.adept2.ui.processediting.TemplateStatusProcessManagerInput;
import de.bellero.adept2.ui.processediting.dnd.PmUuidTransfer;
import de.bellero.adept2.ui.processlistview.TemplateListView;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.list.AdeptFilterWrapper;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import nl.ProcessEditingMessagesLoader;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.w3c.dom.Document;

/**
 * View to manage the templates currently stored in BelleRo
 */
@SuppressWarnings("nls")
public final class TemplateManagerView extends TemplateListView {

	/**
	 * Unique ID for the view
	 */
	public static final String ID = Activator.getDefault().getPluginID() + ".views.TemplateManagerView";

	/**
	 * Check ID of the template storage checks
	 */
	public final static String CHECK_REPORT_ID = "Template Storage Checks";

	/**
	 * Integer to represent copy operation in drag&drop. Package internal access.
	 */
	protected static final int dragOperations = DND.DROP_COPY;

	/**
	 * The drag transfer types that this View supports
	 */
	protected final Transfer[] dragTransferTypes = new Transfer[] { PmUuidTransfer.getInstance() };

	/**
	 * The drop transfer types that this View supports
	 */
	protected final Transfer[] dropTransferTypes = new Transfer[] { LocalSelectionTransfer.getTransfer() };

	/**
	 * Whether to show nearly outdated versions for awareness's sake
	 */
	protected boolean showOutdated = false;

	/**
	 * Process manager
	 */
	protected final ProcessManager processManager = Activator.getDefault().getModellingClientService().getProcessManager();

	/**
	 * Template manager
	 */
	protected final TemplateManager templateManager = processManager.getTemplateManager();

	/**
	 * Ignores every message passed in, so nothing is shown for it.
	 */
	@Override
	public void setMessage(String message) {
	}

	@Override
	public void updateInput() {
		// Without a template manager the list is left exactly as it was.
		if (templateManager == null)
			return;
		SessionToken session = Activator.getDefault().getModellingClientService().getSessionToken();
		// The shared list is cleared and rebuilt from scratch on every call, so repeated calls
		// never pile up duplicates.
		templates.clear();
		for (TemplateReference templateRef : templateManager.getAllTemplateReferences(session)) {
			// With showOutdated set, every reference is kept. Otherwise a reference stays only if
			// it is usable as a subprocess and not outdated under isOutdated(true), or usable at
			// top level and not outdated under isOutdated(false). For example, a template whose
			// usage is NO_SUBPROCESS and which is not top-level usable is hidden.
			if (showOutdated) {
				templates.add(templateRef);
			} else if ((!templateRef.getUsageAsSubprocess().equals(ProcessConstants.TemplateUsage.NO_SUBPROCESS) && !templateRef.isOutdated(true))
					|| (templateRef.isTopLevelUsable() && !templateRef.isOutdated(false))) {
				templates.add(templateRef);
			}
		}
		// Make sure the following code is executed in the UI thread.
		viewer.getControl().getDisplay().syncExec(() -> viewer.setInput(templates));
	}

	@Override
	public void createPartControl(Composite parent) {
		// The inherited setup runs first, because everything below works on the inherited viewer.
		super.createPartControl(parent);

		final ModellingClientService mcService = Activator.getDefault().getModellingClientService();
		final FilterFactory filterFac = mcService.getFilterFactory();
		AttributeFactory afTempl = filterFac.createAttributeFactory(TemplateReference.class);
		// Matches references whose getUsageAsSubprocess is not NO_SUBPROCESS, and registers that
		// under the key "subprocess" so the viewer can offer it as a toggle.
		Filter subprocessFilter = filterFac.createNotFilter(
				filterFac.createComparisonFilter(afTempl.selectAttribute("getUsageAsSubprocess"), ComparisonOperator.EQUALS, ProcessConstants.TemplateUsage.NO_SUBPROCESS));
		viewer.registerFilter("subprocess", "Subprocess Usable", new AdeptFilterWrapper(subprocessFilter));

		// messages
		Locale locale = mcService.getActiveAgent().getLocale();
		// The messages are resolved once, from the agent's locale at creation time, and reused by
		// every dialog the drop listener opens later.
		Messages messages = ProcessEditingMessagesLoader.forLocale(locale);

		// Drag&Drop
		DragSource ds = new DragSource(viewer.getColumnViewer().getControl(), dragOperations);
		ds.setTransfer(dragTransferTypes);
		// Only a copy can be dragged out. The payload is the ID of the first selected reference,
		// so a multi-row selection still carries a single template.
		ds.addDragListener(new DragSourceAdapter() {
			public void dragSetData(DragSourceEvent event) {
				TemplateReference entry = (TemplateReference) getSelection().getFirstElement();
				event.data = entry.getID();
			}
		});
		// Takes drops of local selections, such as files dragged from a workspace navigator.
		DropTarget dt = new DropTarget(viewer.getColumnViewer().getControl(), dragOperations);
		dt.setTransfer(dropTransferTypes);
		dt.addDropListener(new DropTargetAdapter() {
			@Override
			public void dragOver(DropTargetEvent event) {
				// Forces copy, so the dropped files are never moved out of their source.
				event.detail = DND.DROP_COPY;
			}

			@SuppressWarnings("unchecked")
			@Override
			public void drop(DropTargetEvent event) {
				// Anything other than a structured selection is silently ignored.
				if (!(event.data instanceof IStructuredSelection)) {
					return;
				}
				IStructuredSelection selection = ((IStructuredSelection) event.data);
				for (final Iterator<?> it = selection.iterator(); it.hasNext();) {
					InputStream inputStream;
					try {
						// check whether the file is a Process Template
						// and extract input stream
						IFile file = (IFile) it.next();
						// Only files with the exact extension "template" are imported. Any other
						// file gets an error box and is skipped, while the rest of the selection
						// is still processed.
						if (!"template".equals(file.getFileExtension())) {
							MessageBox mb = new MessageBox(new Shell(), SWT.ICON_ERROR);
							mb.setMessage(messages.getString("TMV.Msg.OnlyTemplateUpload"));
							mb.open();
							// skip files that are not templates
							continue;
						}
						inputStream = file.getContents();
					} catch (CoreException e) {
						logger.log(Level.SEVERE, "Error while trying to convert the selection into an input stream.", e);
						// The rethrow ends the whole drop, so the elements after this one are not
						// imported.
						throw new RuntimeException(e);
					}
					/*
					 * TODO Comprehensibly handle ProcessModelXMLImport exceptions. There can be a couple of errors from importing
					 * the file / String into a Template and finally storing it. Present them in a CheckReport.
					 */
					final ProcessModelFactory pmf = mcService.getProcessModelFactory();
					final ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(pmf);
					// obtain Template and its status
					Document templateDoc;
					Template template;
					try {
						// The stream is closed in the finally block, whether parsing succeeds or
						// fails. Any parse or read error is logged and rethrown, which also ends
						// the loop.
						templateDoc = XMLHelperTools.getDocumentFromStream(inputStream);
						template = xmlImport.getTemplateFromDocument(templateDoc);
					} catch (XMLFormatException e) {
						logger.log(Level.SEVERE, "The format of the xml file is not correct.", e);
						throw new RuntimeException(e);
					} catch (IOException e) {
						logger.log(Level.SEVERE, "Error while trying to read the template from the input stream.", e);
						throw new RuntimeException(e);
					} finally {
						try {
							inputStream.close();
						} catch (IOException e) {
							logger.log(Level.SEVERE, "Error while trying to close the input stream.", e);
							throw new RuntimeException(e);
						}
					}
					TemplateStatus templateStatus = null;
					try {
						// A status in the file is optional. When it is absent, the importer
						// signals this with IllegalArgumentException, which leaves templateStatus
						// null.
						templateStatus = xmlImport.getTemplateStatusFromDocument(templateDoc);
					} catch (IllegalArgumentException e) {
						// ignore - TemplateStatusFromDocument will throw an IllegalArgumentException
						// if there was no TemplateStatus found, as this is optional
					}
					// A default status is built only when the file carries none, so a status read
					// from the file is kept as it is.
					if (templateStatus == null) {
						// only execute if no template status was present
						// in file - otherwise template status information
						// would be lost
						templateStatus = pmf.createDefaultTemplateStatus(template.getID());
					} else {
						Node startNode = template.getStartNode();
						// This assumes the start node has at least one control-flow successor and
						// uses the first one as the second node. If that node starts
						// automatically, the stored status is forced to NO_SUBPROCESS.
						int[] successors = template.getSuccByEdgeType(startNode.getID(), new ProcessConstants.EdgeType[] { ProcessConstants.EdgeType.ET_CONTROL });
						Node secondNode = template.getNode(successors[0]);
						// auto-start on the second node disables the subprocess usage
						if (secondNode.isAutoStartEnabled())
							templateStatus.setSubprocessUsage(ProcessConstants.TemplateUsage.NO_SUBPROCESS);
					}
					SessionToken session = mcService.getSessionToken();
					Locale locale = mcService.getActiveAgent().getLocale();
					// try to store Template
					try {
						// The template is stored with the agent's current locale as its only
						// locale. The returned report decides which dialog is shown.
						CheckReport checkReport = templateManager.storeNewTemplate(session, template, templateStatus, new Locale[] { locale });
						final CheckReport.ResultType result = checkReport.getCheckResult();
						if (ProcessManagerTools.templatesStored(checkReport, processManager)) {
							// Only entries of the storage check are looked at. The first INFO
							// entry shows its own message as a warning, and the first OK entry
							// shows the success message. Entries of any other type are passed
							// over, so if none is INFO or OK, no dialog appears.
							List<? extends CheckReport.ReportEntry> entries = checkReport.getEntriesForCheckID(CHECK_REPORT_ID);
							if (!entries.isEmpty()) {
								for (CheckReport.ReportEntry entry : entries) {
									if (entry.getCheckID().equals(CHECK_REPORT_ID) && entry.getReportEntryType().equals(CheckReport.ResultType.INFO)) {
										new CheckReportDialogue(parent.getShell(), checkReport, entry.getMessage(), SWT.ICON_WARNING, result).open();
										break;
									} else if (entry.getCheckID().equals(CHECK_REPORT_ID) && entry.getReportEntryType().equals(CheckReport.ResultType.OK)) {
										new CheckReportDialogue(parent.getShell(), checkReport, messages.getString("TMV.Msg.UploadSuccess"), SWT.ICON_INFORMATION, result)
												.open();
										break;
									}
								}
							} else {
								// A stored template with no storage-check entries counts as a
								// plain success.
								new CheckReportDialogue(parent.getShell(), checkReport, messages.getString("TMV.Msg.UploadSuccess"), SWT.ICON_INFORMATION, result).open();
							}
						} else {
							// When the process manager tools report that nothing was stored, the
							// whole report is shown as a warning.
							new CheckReportDialogue(parent.getShell(), checkReport, messages.getString("TMV.Msg.ErrorsInTemplate"), SWT.ICON_WARNING, result).open();
						}
					} catch (RuntimeException e) {
						String message = messages.getString("TMV.Msg.Exception");
						StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
						// The error is reported to the user and then rethrown. This skips the
						// refresh and any files still left in the selection.
						throw e;
					}
					// The list is refreshed after each imported file, so new templates show up at
					// once.
					updateInput();
				}
			}
		});

		// Double Click Listener
		viewer.getColumnViewer().addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				final ISelection selection = viewer.getColumnViewer().getSelection();
				// Empty, non-structured or multi-element selections do nothing. The editor opens
				// only for exactly one row.
				if (selection.isEmpty() || !(selection instanceof IStructuredSelection) || ((IStructuredSelection) selection).size() > 1) {
					// only if exactly one element is selected
					return;
				}
				TemplateReference templateEntry = (TemplateReference) ((IStructuredSelection) selection).getFirstElement();
				UUID templateID = templateEntry.getID();
				String templateName = templateEntry.getName();
				String procType = templateEntry.getProcessType();
				// prepare data to open the TemplateStatusEditor on that instance
				IEditorInput input = new TemplateStatusProcessManagerInput(processManager, templateID, templateName, procType);
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				try {
					page.openEditor(input, TemplateStatusEditor.ID);
				} catch (PartInitException e) {
					String message = "Could not instantiate editor for the template status.";
					StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), message, e);
				}
			}
		});

	}

	/**
	 * @return whether to show nearly outdated versions for awareness's sake
	 */
	public boolean showOutdated() {
		return showOutdated;
	}

	/**
	 * Sets whether to show nearly outdated versions for awareness's sake and updates the input.
	 *
	 * @param showOutdated
	 */
	public void setShowOutdated(boolean showOutdated) {
		// The flag is set before the refresh because updateInput reads it to decide which
		// references to keep.
		this.showOutdated = showOutdated;
		updateInput();
	}

	@Override
	protected FormToolkit initToolkit(Composite parent) {
		// The toolkit is bound to the display of the given parent composite.
		return new FormToolkit(parent.getDisplay());
	}

	@Override
	public String getID() {
		return ID;
	}
}
