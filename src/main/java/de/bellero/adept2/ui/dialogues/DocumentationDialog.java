package de.bellero.adept2.ui.dialogues;

import de.bellero.adept2.Activator;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.plugindata.NotesAndTasksData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.ui.swtgui.SelectedBrowser;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Locale;
import java.util.UUID;

import nl.GlobalMessagesLoader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This dialogue class can be used to show the title, description and documentation of a
 * worklist item or a template.
 * <p>
 * Line breaks in the description of the documentation are translated into HTML line breaks.
 */
public class DocumentationDialog extends TitleAreaDialog {

    /** Defines the client work list item, if a real work list item is given */
    ClientWorklistItem item;

    /** Defines Browser Visual */
    Browser browser;

    /** Defines text field visual if no browser can be displayed */
    private Text textBrowser;

    /** The messages from globalization files */
    protected final Messages messages;

    /**
     * A title of the documented object, that is the title of the work list item or the name of
     * the template.
     */
    private final String titleOfDocumentedObject;

    /** The template to initialize the dialog with */
    TemplateReference template;

    /**
     * A description of the documented object, that is the description of the work list item or
     * of the template.
     */
    private String descriptionOfDocumentedObject;

    /**
     * @param shell parent
     * @param title to be set on the dialog
     * @param description to be set on the dialog
     */
    protected DocumentationDialog(Shell shell, String title, String description) {
        super(shell);
        // The message locale comes from the active agent, so every text in this dialog is shown in
        // the agent's language.
        Locale agentLocale = Activator.getDefault().getExecutionClientService().getActiveAgent().getLocale();
        this.messages = GlobalMessagesLoader.forLocale(agentLocale);
        this.titleOfDocumentedObject = title;
        this.descriptionOfDocumentedObject = description;

        // RESIZE, MAX and MIN let the user enlarge the dialog to read long documentation.
        this.setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);

        template = null;
    }

    /**
     * Constructor
     * 
     * @param parentShell shell
     * @param item ClientWorklistItem
     */
    public DocumentationDialog(Shell parentShell, ClientWorklistItem item) {
        // item must not be null, because its title and description are read before the field is
        // assigned.
        this(parentShell, item.getTitle(), item.getDescription());
        this.item = item;
        template = null;
    }

    /**
     * @param parentShell shell
     * @param template template
     */
    public DocumentationDialog(Shell parentShell, TemplateReference template) {
        // template must not be null, because its name and description are read before the field is
        // assigned.
        this(parentShell, template.getName(), template.getDescription());
        item = null;
        this.template = template;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Defines only Close button
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    /**
     * Creates the visual components of the dialogue area, that is the description area and the
     * documentation area.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);

        final Composite area_dialogue = new Composite(container, SWT.NONE);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The width is given in dialog units, so it scales with the dialog font.
        layoutData.widthHint = convertHorizontalDLUsToPixels(450);
        area_dialogue.setLayoutData(layoutData);
        area_dialogue.setLayout(new GridLayout(1, false));

        // DESCRIPTION
        Label lblDescription = new Label(area_dialogue, SWT.NONE);
        lblDescription.setText(this.messages.getString("DocumentationDialogue.Desc"));
        // SWT.WRAP, together with horizontal fill, lets a long description break onto several
        // lines instead of widening the dialog.
        Label descriptionLabel = new Label(area_dialogue, SWT.WRAP);
        
        // An empty description is replaced by a localised placeholder text.
        final String description = StringTools.defaultIfEmpty(this.descriptionOfDocumentedObject,
                this.messages.getString("DocumentationDialogue.NoDesc"));
        descriptionLabel.setText(description);

        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.minimumHeight = 50;
        descriptionLabel.setLayoutData(gridData);

        // DOCUMENTATION
        Label lblDocumentation = new Label(area_dialogue, SWT.NONE);
        lblDocumentation.setText(this.messages.getString("DocumentationDialogue.Doc"));

        // Creating a browser throws SWTError when no native browser is available. In that case a
        // text field is used, and browser stays null, which the fetch job checks.
        try {
            browser = new SelectedBrowser(area_dialogue).getBrowser();
            // This placeholder stays until the job replaces it with the fetched documentation.
            browser.setText(this.messages.getString("DocumentationDialogue.Loading"));
            gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
            gridData.minimumHeight = 150;
            browser.setLayoutData(gridData);
        }
        catch (SWTError e) {
            textBrowser = SelectedBrowser.handleBrowserCreationProblem("documentation", e, area_dialogue, null);
        }

        AdministrationService service = Activator.getDefault().getAdministrationService();
        SessionToken session = service.getSessionToken();
        // This stays null for templates and for items whose activity reference is not an
        // ADEPT2EBPReference. The job uses it only under that same reference check.
        ProcessManager processManager = null;

        if (item != null) {
            final Object ref = item.getActivityReference();
            if (ref instanceof ADEPT2EBPReference) {
                final ADEPT2EBPReference eref = (ADEPT2EBPReference) ref;
                final UUID instanceID = eref.getInstanceID();
                processManager = service.getProcessManager(instanceID);
            }
        }

        // Asynchronously fetch the documentation
        Job documentationFetcherJob = new DocumentationFetcherJob(session, processManager);
        // The job is scheduled after browser or textBrowser exists, so its display update has a
        // widget to write to. Fetching runs off the UI thread, so the dialog opens without waiting
        // for the server.
        documentationFetcherJob.schedule();

        String title = this.messages.getFormattedString("DocumentationDialogue.Title", this.titleOfDocumentedObject);
        setMessage(title);
        setTitle(title);
        // The same localised title appears in the title area, the message line and the window
        // title.
        getShell().setText(title);
        return container;
    }

    /**
     * Asynchronously fetches information from the server about an object that is documented
     */
    private final class DocumentationFetcherJob extends Job {
        private final SessionToken session;
        private final ProcessManager processManager;
        private final Display display;

        DocumentationFetcherJob(SessionToken session, ProcessManager processManager) {
            super(DocumentationDialog.this.messages.getString("DocumentationDialogue.JobTitle"));
            this.session = session;
            this.processManager = processManager;
            this.display = getShell().getDisplay();
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // pdc stays null unless there is an item with an ADEPT2EBPReference or a template. In
            // that case the "undocumented" text is shown.
            PluginDataContainer pdc = null;
            // This is the same condition under which createDialogArea obtained processManager.
            if (DocumentationDialog.this.item != null
                    && (DocumentationDialog.this.item.getActivityReference() instanceof ADEPT2EBPReference)) {
                final ADEPT2EBPReference eref = (ADEPT2EBPReference) DocumentationDialog.this.item.getActivityReference();
                final UUID templateID = eref.getBaseTemplateID();
                final Template workflowTemplate = this.processManager.getTemplateManager().getTemplate(this.session, templateID);
                // The documentation of a worklist item is read from the node of the base template.
                pdc = workflowTemplate.getNode(eref.getNodeID());

            } else if (DocumentationDialog.this.template != null) {
                pdc = DocumentationDialog.this.template;
            }

            // Both outputs start as the localised "undocumented" text. They keep it when there is
            // no container, no NotesAndTasksData, or no description.
            String pdcDoc = DocumentationDialog.this.messages.getString("DocumentationDialogue.Undocumented");
            String pdcHtml = pdcDoc;
            if (pdc != null) {
                PluginData pluginData = pdc.getPluginData("NotesAndTasksData");
                if (pluginData != null) {
                    NotesAndTasksData notesAndTasks = ModelViewer.createView(pluginData.getPluginData(), NotesAndTasksData.class);
                    String desc = null;
                    // Functional documentation takes precedence. Technical documentation is
                    // consulted only when no functional documentation object exists.
                    if (notesAndTasks.getFunctionalDocumentation() != null) {
                        desc = notesAndTasks.getFunctionalDocumentation().getDescription();
                    } else if (notesAndTasks.getTechnicalDocumentation() != null) {
                        desc = notesAndTasks.getTechnicalDocumentation().getDescription();
                    }
                    if (desc != null) {
                        // Only the browser variant is escaped, so markup in a description is shown
                        // literally. Both variants turn "\n" into "<br>"; for example "a<b\nc"
                        // becomes "a&lt;b<br>c" for the browser.
                        pdcDoc = desc.replace("\n", "<br>");
                        pdcHtml = escapeHtml(desc).replace("\n", "<br>");
                    } else if (notesAndTasks.getFunctionalDocumentation() != null
                            || notesAndTasks.getTechnicalDocumentation() != null) {
                        pdcDoc = pdcDoc.replace("\n", "<br>");
                    }
                }
            }

            final String documentationHTML = pdcHtml;
            final String documentationText = pdcDoc;
            // Widgets may only be touched on the UI thread, so the update is queued there. The job
            // itself returns without waiting for it.
            if (this.display.isDisposed()) {
                return Status.OK_STATUS;
            }
            this.display.asyncExec(new Runnable() {
                @Override
                public void run() {
                    // browser is null only when its creation failed and textBrowser was created
                    // instead.
                    if (browser != null) {
                        if (!DocumentationDialog.this.browser.isDisposed()) {
                            DocumentationDialog.this.browser.setText(documentationHTML);
                        }
                    } else if (!DocumentationDialog.this.textBrowser.isDisposed()) {
                        DocumentationDialog.this.textBrowser.append(documentationText);
                    }
                }
            });
            return Status.OK_STATUS;
        }

        /**
         * Replaces the five characters that have special meaning in HTML text and attributes. All
         * other characters are copied unchanged.
         */
        private String escapeHtml(String s) {
            StringBuilder sb = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '&': sb.append("&amp;"); break;
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '"': sb.append("&quot;"); break;
                    case '\'': sb.append("&#39;"); break;
                    default: sb.append(c);
                }
            }
            return sb.toString();
        }

    }

    @Override
    public boolean close() {
        return super.close();
    }

}
