/*
 * Base for the tabbed property sections that show and edit notes or tasks stored as the
 * "NotesAndTasksData" plugin data of a process element. setInput picks the selected edit part, or
 * for a branch the template's edit part, and keeps its plugin data container. refresh reads the
 * stored attributes into noteList and hands that list to the table. The add and delete toolbar
 * actions change noteList and call commitChanges, which writes the whole list back in one
 * transaction on the instance or the template. Subclasses choose the list and supply the images,
 * heading and table component; createControls must run before refresh, which uses what it creates.
 */
package de.bellero.adept2.ui.notesandtasks.sections;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.changeoperations.UpdatePluginDataContainer;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.plugindata.NotesAndTasksData;
import de.bellero.adept2.model.common.plugindata.NotesAndTasksData.NoteTask;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.ui.notesandtasks.Activator;
import de.bellero.adept2.ui.processvisualisation.parts.BranchEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.TemplateEditPart;
import de.bellero.adept2.ui.processvisualisation.propertysources.AbstractPropertySource;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Assert;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * This class provides functionality to view and edit user notes and tasks.
 */
public abstract class AbstractNotesAndTasksSection extends AbstractPropertySection implements NotesAndTaskChangeListener {

    
    /** the local logger for debugging */
    protected final Logger logger = LoggerTools.getLogger(this);
    
    /**
     * Edit part whose model is pdc, or null when the selection holds no plugin data; getInstance
     * and getTemplate read it to decide where changes are committed.
     */
    private EditPart part;
    
	protected Form form;
	protected NotesAndTasksUIComponent table;

	/**
	 * Looked up in the form's toolbar by setVisible, so the item is added or removed only once.
	 */
	protected final String ADD_ID = "Add";
	protected IContributionItem addAction;

	protected final String DELETE_ID = "Delete";
	protected IContributionItem deleteAction;
	
	/**
	 * Rows shown in the table; the actions change it in place, and commitChanges writes it back as
	 * a whole.
	 */
	protected List<NoteTask> noteList;
	
	/**
	 * Container of the "NotesAndTasksData" plugin data, taken from part's model in setInput.
	 */
	private PluginDataContainer pdc;

	@Override
    public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
	    super.createControls(parent, aTabbedPropertySheetPage);
		this.addAction = new ActionContributionItem(new Action("Add", getAddImage()) {

			@Override
			public String getId() {
				return ADD_ID;
			}

			@Override
			public void run() {
				// Creation and modification get the same active agent and the same timestamp, so
				// both pairs of fields start out equal.
				NoteTask newNT = ModelViewer.createNew(NoteTask.class);
				QualifiedAgent agent = Activator.getDefault().getFullService().getActiveAgent()
						.getQualifiedAgent();
				long time = System.currentTimeMillis();
				newNT.setModificationAgent(agent);
				newNT.setCreationAgent(agent);
				newNT.setModificationTime(time);
				newNT.setCreationTime(time);

				// The row is committed at once, while still empty, so it is stored even if the
				// user never edits it.
				noteList.add(newNT);
				table.getColumnViewer().refresh();
				parent.layout();
				table.getColumnViewer().setSelection(new StructuredSelection(newNT));
				
				commitChanges();
			}
		});
		this.deleteAction = new ActionContributionItem(new Action("Delete", getDeleteImage()) {

			@Override
			public String getId() {
				return DELETE_ID;
			}

			@Override
			public void run() {
				// All selected rows are removed first, then committed together in one transaction.
				for (Object data : ((IStructuredSelection) table.getColumnViewer().getSelection()).toList()) {
					noteList.remove(data);
				}
				table.getColumnViewer().refresh();
				commitChanges();
			}
		});

		// widthHint gives the section a preferred width of 500 pixels while it still grabs any
		// extra space.
		GridData parentData = new GridData(SWT.FILL, SWT.FILL, true, true);
		parentData.widthHint = 500;
		parent.setLayoutData(parentData);
		parent.setLayout(new FillLayout());

		form = getWidgetFactory().createForm(parent);
		form.setText(getFormText());
		getWidgetFactory().decorateFormHeading(form);
		Composite body = form.getBody();
		body.setFont(JFaceResources.getDefaultFont());
		body.setLayout(new FillLayout());

		// Requested last, once the form and its body are set up.
		table = getUIComponent();
	}

	@Override
    public void setInput(IWorkbenchPart part, ISelection selection) {
		// The tabbed page has to pass a structured selection whose first element is an EditPart;
		// otherwise these assertions fail.
		Assert.isTrue(selection instanceof IStructuredSelection);
		Object input = ((IStructuredSelection) selection).getFirstElement();
		Assert.isTrue(input instanceof EditPart);

		// A part whose model holds plugin data is used directly.
		if(isValidEditPart((EditPart) input)) {
			this.part = (EditPart) input;
			Assert.isTrue(this.part.getModel() instanceof PluginDataContainer);
			pdc = (PluginDataContainer) this.part.getModel();
		} else if (input instanceof BranchEditPart) {
			BranchEditPart branchEditPart = (BranchEditPart) input;
			Template template = ((AbstractPropertySource) branchEditPart.getAdapter(IPropertySource.class))
					.getTemplate();
			this.part = (TemplateEditPart) branchEditPart.getViewer().getEditPartRegistry().get(template);
			Assert.isTrue(this.part.getModel() instanceof PluginDataContainer);
			pdc = (PluginDataContainer) this.part.getModel();
		} else {
			// Clearing both makes refresh hide the table and the toolbar items.
			this.part = null;
			this.pdc = null;
		}

		super.setInput(part, selection);
	}

	@Override
    public void refresh() {
		// Taken whenever part is null or its model holds no plugin data, as after setInput cleared
		// it.
		if(!isValidEditPart(this.part)) {
			form.setText(getFormText() + " not available for this element.");
			setVisible(false);
			return;
		}
		
		form.setText(getFormText());
		setVisible(true);
		
		PluginData pd = pdc.getPluginData("NotesAndTasksData");

		NotesAndTasksData natd;
		// if there is no data, create a default-filled object
		if (pd != null) {
			// A copy of the stored map is passed, so building the view never touches the map held
			// by pd.
			natd = ModelViewer.createView(new HashMap<String, String>(pd.getPluginData()),
					NotesAndTasksData.class);
		} else {
			natd = ModelViewer.createView(new HashMap<String, String>(), NotesAndTasksData.class);
		}
		// The subclass picks which list of natd the table shows.
		this.noteList = getNoteList(natd);

		table.setInput(noteList);
		table.getColumnViewer().refresh(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.bellero.adept2.ui.notesandtasks.sections.NotesAndTaskChangeListener#commitChanges()
	 */
	@Override
    public void commitChanges() {
		ADEPT2ClientService service = Activator.getDefault().getFullService();
		UpdateManager updateManager = service.getUpdateManager();

		// the plugin data to set
		PluginData oldPD = pdc.getPluginData("NotesAndTasksData");

		// retrieve the values for the different attributes
		Map<String, String> attributes;
		// Starting from a copy of the stored attributes keeps every key that setNoteList does not
		// write.
		if (oldPD != null) {
			attributes = new HashMap<String, String>(oldPD.getPluginData());
		} else {
			attributes = new HashMap<String, String>();
		}

		NotesAndTasksData natd = ModelViewer.createView(attributes, NotesAndTasksData.class);
		// attributes is the map given to createView and then stored as the new plugin data, so
		// what setNoteList writes has to land in it.
		setNoteList(natd);

		LocalisationFactory locFac = service.getLocalisationFactory();
		LocalisedCheckReport checkReport;
		PluginData pluginData = new DefaultPluginData("NotesAndTasksData", attributes);
		String transactionLabel = "Changed Notes and Tasks";

		// An instance takes precedence; the template is used only when the part has no changeable
		// instance.
		if (getInstance() != null) {
			URI base = ProcessElementIdentifierTools.getInstanceIdentifier("localhost", getInstance());
			checkReport = new LocalisedCheckReport(base, locFac, new Locale[] { Locale.ROOT });

			// EndTransaction follows on both branches of the check, so the transaction started
			// here is closed even when the update is refused.
			StartTransaction.performOperation(this.getInstance(), updateManager);
			// The check fills checkReport, whose summary is logged when the update is refused.
			if (UpdatePluginDataContainer.isPossible(this.getInstance(), pdc, "NotesAndTasksData",
					"NotesAndTasksData", pluginData, checkReport)) {
				UpdatePluginDataContainer.performOperation(this.getInstance(), pdc, "NotesAndTasksData",
						"NotesAndTasksData", pluginData, updateManager);
			} else {
				this.logger.severe("Unable to perform all changes:\n" + checkReport.getReportSummary(Locale.ROOT));
			}
			EndTransaction.performOperation(this.getInstance(), updateManager, transactionLabel);
		} else if (getTemplate() != null) {
			// Same sequence as for the instance, built on the template's identifier instead.
			URI base = ProcessElementIdentifierTools.getTemplateIdentifier(getTemplate(), "localhost");
			checkReport = new LocalisedCheckReport(base, locFac, new Locale[] { Locale.ROOT });

			StartTransaction.performOperation(this.getTemplate(), updateManager);
			if (UpdatePluginDataContainer.isPossible(this.getTemplate(), pdc, "NotesAndTasksData",
					"NotesAndTasksData", pluginData, checkReport)) {
				UpdatePluginDataContainer.performOperation(this.getTemplate(), pdc, "NotesAndTasksData",
						"NotesAndTasksData", pluginData, updateManager);
			} else {
				this.logger.severe("Unable to perform all changes:\n" + checkReport.getReportSummary(Locale.ROOT));
			}
			EndTransaction.performOperation(this.getTemplate(), updateManager, transactionLabel);
		} else {
		    logger.info("Neither a changeable instance nor a changeable template are availible, ignoring commit.");
		}
		
	}

	/**
	 * Only node and template edit parts carry a template; any other part, or a template that
	 * cannot be changed, yields null.
	 */
	protected ChangeableTemplate getTemplate() {
		Template template = null;
		if (part instanceof DefaultNodeEditPart) {
			template = ((DefaultNodeEditPart) part).getTemplate();
		} else if (part instanceof TemplateEditPart) {
			template = ((TemplateEditPart) part).getTemplate();
		}
		if (template instanceof ChangeableTemplate) {
			return (ChangeableTemplate) template;
		} else {
			return null;
		}
	}

	/**
	 * Same rule as getTemplate: any other part, or an instance that cannot be changed, yields
	 * null.
	 */
	protected ChangeableInstance getInstance() {
		Instance instance = null;
		if (part instanceof DefaultNodeEditPart) {
			instance = ((DefaultNodeEditPart) part).getInstance();
		} else if (part instanceof TemplateEditPart) {
			instance = ((TemplateEditPart) part).getInstance();
		}
		if (instance instanceof ChangeableInstance) {
			return (ChangeableInstance) instance;
		} else {
			return null;
		}
	}

	/**
	 * Checking by id keeps an item from being added twice or removed when absent; update(true)
	 * redraws the toolbar, and the table follows the same visibility.
	 */
	private void setVisible(boolean visible) {
		IToolBarManager tbm = form.getToolBarManager();
		if (visible) {
			if (tbm.find(ADD_ID) == null) {
				tbm.add(this.addAction);
			}
			if (tbm.find(DELETE_ID) == null) {
				tbm.add(this.deleteAction);
			}
		} else {
			if (tbm.find(ADD_ID) != null) {
				tbm.remove(this.addAction);
			}
			if (tbm.find(DELETE_ID) != null) {
				tbm.remove(this.deleteAction);
			}
		}
		tbm.update(true);
		table.getControl().setVisible(visible);
	}

	protected boolean isValidEditPart(EditPart editPart) {
		if (editPart == null || !(editPart.getModel() instanceof PluginDataContainer)) {
			return false;
		} else {
			return true;
		}
	}

	@Override
    public boolean isReadOnly() {
		// Probes with an empty DefaultPluginData whether the container may be updated at all; the
		// instance is checked before the template as in commitChanges, and a part with neither is
		// read-only.
		if (getInstance() != null) {
			if (UpdatePluginDataContainer.isPossible(getInstance(), pdc, "NotesAndTasksData", "NotesAndTasksData",
					new DefaultPluginData("NotesAndTasksData"))) {
				return false;
			}
		} else if (getTemplate() != null) {
			if (UpdatePluginDataContainer.isPossible(getTemplate(), pdc, "NotesAndTasksData", "NotesAndTasksData",
					new DefaultPluginData("NotesAndTasksData"))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Icons for the add and delete toolbar actions, requested once in createControls.
	 */
	protected abstract ImageDescriptor getAddImage();

	protected abstract ImageDescriptor getDeleteImage();

	/**
	 * Called once at the end of createControls; the result becomes table.
	 */
	protected abstract NotesAndTasksUIComponent getUIComponent();

	protected abstract String getFormText();

	/**
	 * Chooses the list shown from the data read in refresh; setNoteList is its counterpart and
	 * must store noteList back into natd for commitChanges.
	 */
	protected abstract List<NoteTask> getNoteList(NotesAndTasksData natd);

	protected abstract void setNoteList(NotesAndTasksData natd);
}
