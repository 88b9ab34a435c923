/*
 * Shows and edits the functional and technical documentation stored in the "NotesAndTasksData"
 * plugin data of whatever the active process editor has selected: a data element, a node, or the
 * template itself. editorUpdated picks the selected container, and setDocumentationInput copies
 * its plugin data into a working map, fills in default entries and hands one entry to each tab's
 * widget. Edits happen in a dialogue. When the dialogue is confirmed, or whenever the input
 * switches, commitChanges writes the working map back to the container inside a template
 * transaction. Update manager listeners reload the input when the shown container or the editor's
 * objects change.
 */
package de.bellero.adept2.ui.notesandtasks.views;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.changeoperations.UpdatePluginDataContainer;
import de.bellero.adept2.core.updatemanager.ChangeListener;
import de.bellero.adept2.core.updatemanager.PropertyChangeEvent;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.plugindata.NotesAndTasksData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.notesandtasks.Activator;
import de.bellero.adept2.ui.notesandtasks.Images;
import de.bellero.adept2.ui.notesandtasks.tools.NotesAndTasksTools;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processediting.views.AbstractTemplateEditorView;
import de.bellero.adept2.ui.processvisualisation.parts.BranchEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.TemplateEditPart;
import de.bellero.adept2.ui.swtgui.SelectedBrowser;
import de.bellero.adept2.ui.util.FontTools;
import de.bellero.adept2.util.LoggerTools;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DocumentationView extends AbstractTemplateEditorView implements ChangeListener {
    public static final String ID = Activator.getDefault().getPluginID() + ".DocumentationView";
    /**
     * Markup of an empty page. A description equal to this counts as empty, both when deciding
     * whether a widget changed and when dropping unused entries.
     */
    protected static final String EMPTY_HTML = "<HTML><HEAD/><BODY/></HTML>";
    protected final Logger logger = LoggerTools.getLogger(this);

    private CTabFolder tabFolder;
    FormToolkit toolkit;

    private DocumentationWidget funcDoc;
    private DocumentationWidget tecDoc;

    Template template;
    private Instance instance;
    /**
     * Container whose documentation is shown, or null when the selection has none.
     * setDocumentationInput always sets and clears currentPD and currentNATD together with it.
     */
    private PluginDataContainer currentPDC;
    /**
     * Working copy of the container's plugin data, over which currentNATD is created. It is what
     * commitChanges stores and what isEditable tests.
     */
    private Map<String, String> currentPD;

    private final UpdateManager updateManager = Activator.getDefault().getFullService()
	    .getUpdateManager();

    private NotesAndTasksData currentNATD;

    @Override
    public void createPartControl(Composite parent) {
	toolkit = new FormToolkit(parent.getDisplay());
	tabFolder = new CTabFolder(parent, SWT.TOP);
	tabFolder.setSimple(false);
	tabFolder.setTabHeight(tabFolder.getTabHeight() + 4);
	FontTools.changeFont(tabFolder, SWT.NONE, SWT.NONE);

	// Each tab holds one DocumentationWidget. Both start disabled and are enabled only once
	// setDocumentationData gives them an entry.
	CTabItem tabItem = new CTabItem(tabFolder, SWT.NONE);
	String docType = "Functional Documentation";
	funcDoc = createDocumentationControl(tabFolder, docType);
	funcDoc.setEnabled(false);
	tabItem.setControl(funcDoc);
	tabItem.setText(" " + docType + " ");

	tabItem = new CTabItem(tabFolder, SWT.NONE);
	docType = "Technical Documentation";
	tecDoc = createDocumentationControl(tabFolder, docType);
	tecDoc.setEnabled(false);
	tabItem.setControl(tecDoc);
	tabItem.setText(" " + docType + " ");

	// Lays out the new tabs and shows the functional tab first.
	tabFolder.layout(true, true);

	tabFolder.setSelection(0);

	super.createPartControl(parent);
    }

    private DocumentationWidget createDocumentationControl(Composite parent, String docType) {
	return new DocumentationWidget(parent, docType);
    }

    /**
     * Switches to a new template and instance. Listeners on the old pair are removed, then the
     * shown container is cleared through setDocumentationInput, which commits pending edits of the
     * previous container, and finally listeners are registered on the new pair. Because the
     * container is always cleared here, a later setDocumentationInput for the same container
     * reloads it instead of hitting the early return.
     */
    private void setInput(Template template, Instance instance) {
	unregisterListeners(this.template, this.instance, null);
	this.template = template;
	this.instance = instance;
	setDocumentationInput(null, null, null);

	if (this.template != null) {
	    this.updateManager.addListener(this.template, this);
	    if (this.instance != null) {
		this.updateManager.addListener(this.instance, this);
	    }
	}
    }

    /**
     * Editing is allowed only for a changeable template opened without an instance. It also
     * requires that the update operation would be accepted for the current container with the
     * working map as new data. Instances and non-changeable templates are always read-only.
     */
    protected boolean isEditable() {
	if (this.template != null && this.instance == null
		&& template instanceof ChangeableTemplate) {
	    PluginData pluginData = new DefaultPluginData("NotesAndTasksData", currentPD);
	    return UpdatePluginDataContainer
		    .isPossible(this.template, currentPDC, "NotesAndTasksData",
			    "NotesAndTasksData", pluginData);
	}
	return false;
    }

    @Override
    public void setFocus() {
	tabFolder.setFocus();
    }

    @Override
    protected void editorUpdated(Editor previousEditor, Editor activeEditor, ISelection selection) {
	if (activeEditor == null) {
	    setInput(null, null);
	} else {
	    Template template = getActiveEditor().getTemplate();
	    setInput(template, getActiveEditor().getInstance());

	    logger.fine("Selection changed: " + selection);
	    PluginDataContainer newPDC;
	    String pdcName;
	    String pdcType;
	    // Only a single-element structured selection can name a container; for example, selecting
	    // two nodes falls through to the empty case.
	    if (selection instanceof StructuredSelection && !selection.isEmpty()
		    && ((StructuredSelection) selection).size() == 1) {
		Object part = ((StructuredSelection) selection).getFirstElement();
		if (part instanceof DataElementEditPart) {
		    newPDC = (PluginDataContainer) ((DataElementEditPart) part).getModel();
		    pdcName = ((DataElement) newPDC).getName();
		    pdcType = "Data Element";
		    logger.fine("Data element found as input.");
		} else if (part instanceof DefaultNodeEditPart) {
		    newPDC = (PluginDataContainer) ((DefaultNodeEditPart) part).getModel();
		    pdcType = "Node";
		    pdcName = ((Node) newPDC).getName();
		} else if (part instanceof TemplateEditPart || part instanceof BranchEditPart
			|| part instanceof Template) {
		    newPDC = template;
		    pdcType = "Template";
		    pdcName = ((Template) newPDC).getName();
		    logger.fine("Template found as input.");

		} else {
		    newPDC = null;
		    pdcType = "";
		    pdcName = "(not applicable)";
		    logger.fine("No input found (II).");
		}

	    } else {
		newPDC = null;
		pdcType = "";
		pdcName = "(not applicable)";
		logger.fine("No input found.");
	    }

	    setDocumentationInput(newPDC, pdcType, pdcName);
	}
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
	if (event.getProperty() == UpdateManager.ProcessProperties.OBJECT_REPLACED
		|| event.getOldValue() == currentPDC) {
	    setInput(getActiveEditor().getTemplate(), getActiveEditor().getInstance());
	}
    }

    /**
     * Each argument may be null and is then skipped. The container is left registered when it is
     * the template, because that listener belongs to setInput and setDocumentationInput never adds
     * a second one for it.
     */
    private void unregisterListeners(Template oldTemplate, Instance oldInstance,
	    PluginDataContainer oldPDC) {
	if (oldTemplate != null) {
	    updateManager.removeListener(oldTemplate, this);
	}
	if (oldInstance != null) {
	    updateManager.removeListener(oldInstance, this);
	}
	if (oldPDC != null && oldPDC != this.template) {
	    updateManager.removeListener(oldPDC, this);
	}

    }

    /**
     * Passing the same container again does nothing. Otherwise the previous container is committed
     * and its widgets are cleared before the new one is loaded, so edits are saved before the
     * switch.
     */
    private void setDocumentationInput(PluginDataContainer pdc, String pdcType, String pdcName) {
	if (pdc == currentPDC) {
	    return;
	}
	if (currentPDC != null) {
	    unregisterListeners(null, null, currentPDC);
	    commitChanges();
	    currentPDC = null;
	    currentPD = null;
	    currentNATD = null;
	    funcDoc.setDocumentationData(null, null, null);
	    tecDoc.setDocumentationData(null, null, null);
	}

	if (pdc != null) {
	    currentPDC = pdc;
	    PluginData oldPluginData = pdc.getPluginData("NotesAndTasksData");
	    Map<String, String> pluginData;
	    if (oldPluginData != null) {
		// Copies the stored map so edits stay in the working copy until commitChanges performs the
		// update operation. With no stored data an empty map is used.
		pluginData = new HashMap<String, String>(oldPluginData.getPluginData());
	    } else {
		pluginData = new HashMap<String, String>();
	    }
	    currentPD = pluginData;

	    NotesAndTasksData natd;
	    natd = ModelViewer.createView(pluginData, NotesAndTasksData.class);
	    currentNATD = natd;
	    // The active agent and a single timestamp are shared by both defaulted entries.
	    QualifiedAgent creationAgent = Activator.getDefault().getFullService()
		    .getActiveAgent().getQualifiedAgent();
	    long creationTime = System.currentTimeMillis();

	    // get functional documentation part
	    NotesAndTasksData.NoteTask funcDocData = natd.getFunctionalDocumentation();
	    // An entry that is missing or has an empty title is treated as new and stamped with the
	    // current agent and time as creator and last modifier. An existing untitled entry keeps
	    // its description and state but has these values overwritten.
	    if (funcDocData == null || funcDocData.getTitle().length() <= 0) {
		if (funcDocData == null) {
		    funcDocData = ModelViewer.createNew(NotesAndTasksData.NoteTask.class);
		}

		funcDocData.setCreationAgent(creationAgent);
		funcDocData.setCreationTime(creationTime);
		funcDocData.setModificationAgent(creationAgent);
		funcDocData.setModificationTime(creationTime);
		funcDocData.setTitle("Functional Documentation");
		natd.setFunctionalDocumentation(funcDocData);
		// Re-read after storing so the widget edits the entry as natd now returns it, not the
		// separately created object.
		funcDocData = natd.getFunctionalDocumentation();
	    }

	    // get technical documentation part
	    NotesAndTasksData.NoteTask tecDocData = natd.getTechnicalDocumentation();
	    if (tecDocData == null || tecDocData.getTitle().length() <= 0) {
		if (tecDocData == null) {
		    tecDocData = ModelViewer.createNew(NotesAndTasksData.NoteTask.class);
		}

		tecDocData.setCreationAgent(creationAgent);
		tecDocData.setCreationTime(creationTime);
		tecDocData.setTitle("Technical Documentation");
		tecDocData.setModificationAgent(creationAgent);
		tecDocData.setModificationTime(creationTime);
		natd.setTechnicalDocumentation(tecDocData);
		tecDocData = natd.getTechnicalDocumentation();
	    }

	    funcDoc.setDocumentationData(funcDocData, pdcType, pdcName);
	    tecDoc.setDocumentationData(tecDocData, pdcType, pdcName);
	    // The template is already registered by setInput. Every other container gets its own
	    // listener so that changes to it reach propertyChange.
	    if (currentPDC != template) {
		updateManager.addListener(currentPDC, this);
	    }
	}

    }

    /**
     * Pushes both widgets' edits into currentNATD and stores the working map on the container.
     * Returns early whenever isEditable is false, so read-only inputs are never written.
     */
    protected void commitChanges() {
	logger.fine("Commit changes... ");
	if (!isEditable()) {
	    logger.fine("... not editable, returning.");
	    return;
	}

	// Both widgets are committed before either result is used, so neither call is skipped by
	// short-circuiting.
	boolean tecDocChanged = tecDoc.commitChanges();
	boolean funcDocChanged = funcDoc.commitChanges();
	NotesAndTasksData.NoteTask current = currentNATD.getFunctionalDocumentation();
	// Entries that are still open and have an empty description, like the defaults made in
	// setDocumentationInput, are removed rather than stored. For example, an untouched technical
	// entry with description "" and state OPEN is set to null.
	if (current != null
		&& (current.getDescription().length() == 0 || EMPTY_HTML.equals(current
			.getDescription()))
		&& NotesAndTasksData.TaskState.OPEN == current.getState()) {
	    currentNATD.setFunctionalDocumentation(null);
	}
	current = currentNATD.getTechnicalDocumentation();
	if (current != null
		&& (current.getDescription().length() == 0 || EMPTY_HTML.equals(current
			.getDescription()))
		&& NotesAndTasksData.TaskState.OPEN == current.getState()) {
	    currentNATD.setTechnicalDocumentation(null);
	}

	// The container is updated only when a widget reported a change; removing empty entries alone
	// triggers no operation. Start, update and end form one transaction named "Documentation
	// Change".
	if (funcDocChanged || tecDocChanged) {
	    PluginData pluginData = new DefaultPluginData("NotesAndTasksData", currentPD);
	    StartTransaction.performOperation((ChangeableTemplate) this.template, updateManager);
	    UpdatePluginDataContainer.performOperation((ChangeableTemplate) this.template,
		    currentPDC, "NotesAndTasksData", "NotesAndTasksData", pluginData,
		    updateManager);
	    EndTransaction.performOperation((ChangeableTemplate) this.template, updateManager,
		    "Documentation Change");
	    logger.fine("... operation performed.");
	}
    }

    /**
     * Content of one tab: a heading naming the container, a toolbar with a state combo and an Edit
     * action, a browser showing the description as HTML, and a footer with modification and
     * creation details. data is the entry shown, and documentation is its current, possibly
     * uncommitted, text.
     */
    protected class DocumentationWidget extends Composite {
	final Browser text;
	private NotesAndTasksData.NoteTask data;
	private Label bottomLabel;
	private final String docType;
	private final Form form;
	Combo stateCombo;
	String documentation;

	private Action editAction;

	protected DocumentationWidget(Composite parent, String docType) {
	    super(parent, SWT.NONE);
	    this.docType = docType;
	    setBackground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
	    setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0).create());
	    toolkit.createLabel(this, "", SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(
		    new GridData(SWT.FILL, SWT.FILL, false, false));

	    form = toolkit.createForm(this);
	    form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	    // Starts with the no-input heading until data is set.
	    form.setText(getFormHeading("", "(not applicable)"));
	    toolkit.decorateFormHeading(form);
	    Composite container = form.getBody();
	    container.setFont(JFaceResources.getDefaultFont());

	    final GridLayout layout = new GridLayout(1, false);
	    layout.horizontalSpacing = 0;
	    layout.marginHeight = 0;
	    layout.marginWidth = 0;
	    layout.verticalSpacing = 0;
	    container.setLayout(layout);

	    IToolBarManager toolBarManager = form.getToolBarManager();

	    // state combo box
	    toolBarManager.add(new ControlContribution("State") {
		@Override
		protected Control createControl(Composite parent) {
		    // Combo items come from getStateLabels, and a selected index is later used as an
		    // ordinal into TaskState.values(). The label order must therefore match the enum
		    // order.
		    stateCombo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		    stateCombo.setBackgroundMode(SWT.INHERIT_FORCE);
		    String[] items = NotesAndTasksData.TaskState.getStateLabels();
		    stateCombo.setItems(items);
		    return stateCombo;
		}
	    });

	    toolBarManager.add(new Separator());

	    Action action;
	    action = new Action("Edit", Images.getDescriptor("/images/editdoc.png")) {
		@Override
		public void run() {
		    // Opens the editor with this widget's current text, including text not yet committed.
		    EditorDialogue editorDialogue = new EditorDialogue(
			    stateCombo.getShell(), DocumentationWidget.this.docType,
			    documentation);
		    editorDialogue.open();

		}

	    };

	    editAction = action;
	    toolBarManager.add(action);

	    toolBarManager.update(true);
	    form.updateToolBar();

	    text = new SelectedBrowser(container).getBrowser();
	    text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

	    toolkit.createLabel(container, "", SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(
		    new GridData(SWT.FILL, SWT.FILL, false, false));
	    bottomLabel = toolkit.createLabel(container, "");
	    FontTools.changeFont(bottomLabel, SWT.NONE, SWT.ITALIC);
	    bottomLabel.setForeground(ColorConstants.darkGray);
	    bottomLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	}

	@Override
	public void dispose() {
	    text.close();
	}

	/**
	 * Copies the edited text and the combo state into data and reports whether anything changed.
	 * Text counts as changed when a non-empty stored description differs from it, or when the
	 * stored one is empty and the new text is non-empty and not EMPTY_HTML. For example, a stored
	 * "" with text EMPTY_HTML gives no change. Only a text change updates the modification agent
	 * and time.
	 */
	public boolean commitChanges() {
	    boolean changed = false;
	    String newText = documentation;
	    String description = data.getDescription();
	    if (description != null && description.length() > 0 && !description.equals(newText)
		    || (description == null || description.length() <= 0)
		    && newText != null && newText.length() > 0
		    && !EMPTY_HTML.equals(newText)) {
		data.setDescription(newText);

		QualifiedAgent modificationAgent = Activator.getDefault().getFullService()
			.getActiveAgent().getQualifiedAgent();
		long modificationTime = System.currentTimeMillis();
		data.setModificationAgent(modificationAgent);
		data.setModificationTime(modificationTime);
		changed = true;
	    }

	    // The combo index and the enum ordinal are compared directly; a different index stores the
	    // TaskState at that position.
	    if (stateCombo.getSelectionIndex() != data.getState().ordinal()) {
		data.setState(NotesAndTasksData.TaskState.values()[stateCombo.getSelectionIndex()]);
		changed = true;
	    }
	    return changed;
	}

	public void setDocumentationData(NotesAndTasksData.NoteTask data, String pdcType, String pdcName) {
	    // Skipped once the widget is disposed, since its controls can no longer be updated.
	    if (isDisposed()) {
		return;
	    }
	    this.data = data;
	    bottomLabel.setText("");
	    // A null entry disables the widget and resets the heading, the browser and the text.
	    if (data == null) {
		setEnabled(false);
		form.setText(getFormHeading("", "(not applicable)"));
		text.setText("");
		documentation = null;
		return;
	    }

	    setEnabled(true);
	    // Editability is applied after enabling, so a read-only input turns the action and combo
	    // off again.
	    setEditable(DocumentationView.this.isEditable());

	    // The footer appears only when there is a description.
	    if (data.getDescription() != null && data.getDescription().length() > 0) {
		String labelText = NotesAndTasksTools.getModificationCreationString(data);
		bottomLabel.setText(labelText);
	    }

	    form.setText(getFormHeading(pdcType, pdcName));
	    stateCombo.select(data.getState().ordinal());

	    documentation = data.getDescription();
	    // The browser receives newlines as <br />, while documentation keeps the raw text that the
	    // dialogue edits and commitChanges stores.
	    text.setText(documentation.replace("\n", "<br />"));
	}

	@Override
	public void setEnabled(boolean enabled) {
	    super.setEnabled(enabled);
	    // The Edit action is not a control, so it is switched explicitly along with the combo.
	    editAction.setEnabled(enabled);
	    stateCombo.setEnabled(enabled);
	}

	public void setEditable(boolean editable) {
	    // Unlike setEnabled, this leaves the composite itself enabled, so the browser stays usable
	    // while editing and state changes are blocked.
	    editAction.setEnabled(editable);
	    stateCombo.setEnabled(editable);
	}

	/**
	 * The heading is the container type followed by its quoted name. For example, type "Node" and
	 * name "Check" give "Node 'Check'", and with no input it reads " '(not applicable)'".
	 */
	private String getFormHeading(String pdcType, String pdcName) {
	    return String.format("%2$s '%3$s'", docType, pdcType, pdcName);
	}

	/**
	 * Resizable dialogue for editing the raw description text, titled with the documentation type.
	 * Cancel discards the edit; only OK writes it back.
	 */
	protected class EditorDialogue extends Dialog implements Listener {

	    private Text htmlWidget;
	    private String title;
	    private final String docContent;

	    protected EditorDialogue(Shell parentShell, String title, String docContent) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.title = title;
		this.docContent = docContent;
	    }

	    @Override
	    protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		if (title != null) {
		    newShell.setText(title);
		}
	    }

	    @Override
	    protected Control createDialogArea(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		area.setLayout(layout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Size hints give the text area an initial size of 650 by 550.
		gridData.widthHint = 650;
		gridData.heightHint = 550;
		area.setLayoutData(gridData);
		htmlWidget = new Text(area, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		htmlWidget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		htmlWidget.setText(docContent);

		new Label(area, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL,
			SWT.FILL, false, false));
		return area;
	    }

	    @Override
	    public void handleEvent(Event event) {

	    }

	    @Override
	    protected void okPressed() {
		// Updates the browser and documentation before committing, so the widget's commitChanges
		// sees the new text. The view then stores it at once instead of waiting for a selection
		// change.
		DocumentationWidget.this.text.setText(htmlWidget.getText().replace("\n", "<br />"));
		DocumentationWidget.this.documentation = htmlWidget.getText();
		DocumentationView.this.commitChanges();
		super.okPressed();
	    }

	}

    }
}
