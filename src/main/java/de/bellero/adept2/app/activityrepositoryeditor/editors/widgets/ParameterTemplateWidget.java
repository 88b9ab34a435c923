/*
 * Shows the parameter templates of one repository element in a sortable table and lets the user
 * add, delete and edit or view them through wizards. The templates come from an
 * InheritedCollection held by the controller, and each table row is one of its Map entries.
 * Inherited rows are drawn in italics and cannot be deleted. Every change follows the same path:
 * fetch the collection from the controller, change it, hand it back through
 * parameterTemplatesChanged, reload the table with showData and mark the editor dirty. Button
 * states follow the table selection and the widget's enabled state.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import de.bellero.adept2.app.activityrepositoryeditor.Activator;
import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.editors.controllers.ParameterTemplateController;
import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;
import de.bellero.adept2.app.activityrepositoryeditor.wizards.ParameterTemplateWizard;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.InheritedCollection;
import de.bellero.adept2.model.activitymodel.ParameterTemplate;
import de.bellero.adept2.model.common.ModelLocalisation;
import de.bellero.adept2.model.common.tools.CommonTools;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.ui.util.FontTools;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnsort.LabelColumnComparator;
import de.bellero.adept2.ui.util.list.ListUIComponent;

import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ParameterTemplateWidget extends Composite implements ISelectionChangedListener, SelectionListener, IDoubleClickListener
{
	/**
	 * Column ids passed to registerColumn and initColumns; the header text is given separately at
	 * registration.
	 */
	private static final String COL_TEMPLATENAME        = "colTemplateName";
	
	private static final String COL_NAME                = "colName";
	private static final String COL_DATATYPE            = "colDataType";
	private static final String COL_TEMPLATEDESCRIPTION = "colTemplateDescription";
	private static final String COL_ACCESSTYPE          = "colAccessType";
	
	/**
	 * Null when the editor is read-only, so every use checks for null first.
	 */
	private final Button btnAdd;
	private final Button btnDelete;
	/**
	 * Labelled "Show" in read-only mode and "Edit" otherwise; both labels run the same method.
	 */
	private final Button btnEditShow;
	
	private final ParameterTemplateController controller;
	
	final ListUIComponent list;
	
	private final boolean inheritable;
	private final RepositoryEditor<?> editor;
	
	/**
	 * Shared by every instance. It is derived once, from the table font of the first widget that
	 * paints a row.
	 */
	static Font italicFont;
	private final FormToolkit toolkit;
	/**
	 * Localized text for the active agent's locale, passed as the third argument to
	 * CommonTools.getTypeAsString in the data-type column.
	 */
	protected final String anyType;
	
	ParameterTemplateWidget(Composite parent, int style, ParameterTemplateController paramController,
	      boolean inheritable, RepositoryEditor<?> editor, FormToolkit toolkit)
	{
		// The given style goes to the table below, not to this composite.
		super(parent, SWT.NONE);
		
		controller = paramController;
		this.inheritable = inheritable;
		this.editor = editor;
		this.toolkit = toolkit;
		
		Locale loc = Activator.getDefault().getModellingClientService().getActiveAgent().getLocale();
		anyType = ModelLocalisation.get(loc, 4);
		
		boolean readOnly = editor.isReadOnly();
		
		setLayout(new GridLayout(2, false));
		
		// Full-row selection plus a border is added to the caller's style.
		list = new ListUIComponent(this, style | SWT.FULL_SELECTION | SWT.BORDER);
		((Table) list.getColumnControl()).setLinesVisible(true);
		
		// Template name and description may be null; their columns show an empty string instead.
		list.registerColumn(COL_TEMPLATENAME, "Template Name", SWT.LEFT, new ColumnData(3.0F), new ParameterTemplateLabelProvider() {
			protected String getStringForEntry(Entry<String, ParameterTemplate> entry) {
				return entry.getValue().getTemplateName() == null ? "" : entry.getValue().getTemplateName();
			}
		}, null);
		list.registerColumn(COL_TEMPLATEDESCRIPTION, "Template Description", SWT.LEFT, new ColumnData(3.0F),
		      new ParameterTemplateLabelProvider() {
			      protected String getStringForEntry(Entry<String, ParameterTemplate> entry) {
				      return entry.getValue().getTemplateDescription() == null ? "" : entry.getValue()
				            .getTemplateDescription();
			      }
		      }, null);
		list.registerColumn(COL_NAME, "Name", SWT.LEFT, new ColumnData(3.0F), new ParameterTemplateLabelProvider() {
			protected String getStringForEntry(Entry<String, ParameterTemplate> entry) {
				return entry.getValue().getName();
			}
		}, null);
		list.registerColumn(COL_DATATYPE, "Data type", SWT.LEFT, new ColumnData(2.0F), new ParameterTemplateLabelProvider() {
			protected String getStringForEntry(Entry<String, ParameterTemplate> entry) {
				ParameterTemplate pt = entry.getValue();
				return CommonTools.getTypeAsString(pt.getDataType(), pt.getUDTName(), anyType);
			}
		}, null);
		list.registerColumn(COL_ACCESSTYPE, "Access type", SWT.LEFT, new ColumnData(2.0F), new ParameterTemplateLabelProvider() {
			protected String getStringForEntry(Entry<String, ParameterTemplate> entry) {
				return entry.getValue().getAccessType() == null ? "" : entry.getValue().getAccessType().toString();
			}
		}, null);
		
		list.setDefaultColumnComparator(new LabelColumnComparator());
		// Sets the display order, which differs from the order of registration, and names the
		// template-name column to the list helper.
		list.initColumns(new String[] { COL_TEMPLATENAME, COL_NAME, COL_DATATYPE, COL_ACCESSTYPE,
		      COL_TEMPLATEDESCRIPTION }, null, COL_TEMPLATENAME, true);
		
		GridData gd = GridDataFactory.gg();
		if (!readOnly)
		{
			// In the two-column grid the buttons stack in the second column, so the table spans
			// the rows of all three buttons. In read-only mode only one button exists and the span
			// stays at 1.
			gd.verticalSpan = 3;
		}
		list.getControl().setLayoutData(gd);
		list.getColumnViewer().addSelectionChangedListener(this);
		list.getColumnViewer().addDoubleClickListener(this);
		
		if (!readOnly)
		{
			btnAdd = toolkit.createButton(this, "Add", SWT.PUSH);
			btnAdd.setLayoutData(GridDataFactory.ft());
			btnAdd.addSelectionListener(this);
			
			btnDelete = toolkit.createButton(this, "Delete", SWT.PUSH);
			btnDelete.setLayoutData(GridDataFactory.ft());
			btnDelete.addSelectionListener(this);
		}
		else
		{
			btnAdd = null;
			btnDelete = null;
		}
		
		btnEditShow = toolkit.createButton(this, readOnly ? "Show" : "Edit", SWT.PUSH);
		btnEditShow.setLayoutData(GridDataFactory.ft());
		
		btnEditShow.addSelectionListener(this);
		
		// Loads the rows and leaves Edit/Show and Delete disabled, since nothing is selected yet.
		showData();
	}
	
	/**
	 * Checks only the own entries, so a name missing from the collection altogether also counts as
	 * inherited.
	 */
	boolean isParameterTemplateInherited(String name) {
		return !controller.getParameterTemplates(this).getAllOwn().containsKey(name);
	}
	
	public void showData() {
		// The input is the entry set of all entries, own and inherited, so each row element is a
		// Map.Entry keyed by template name.
		list.setInput(controller.getParameterTemplates(this).getAll().entrySet());
		list.getColumnViewer().refresh();
		updateButtons(null);
	}
	
	/**
	 * Default selection on any of the buttons opens the edit/show wizard.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		editShowParameterTemplate();
	}
	
	public void widgetSelected(SelectionEvent e) {
		if (e.widget == btnAdd)
		{
			addParameterTemplate();
		}
		else if (e.widget == btnDelete)
		{
			deleteParameterTemplate();
		}
		else if (e.widget == btnEditShow)
		{
			editShowParameterTemplate();
		}
	}
	
	/** Starts a wizard to add a {@link ParameterTemplate} */
	protected void addParameterTemplate()
	{
		// Own and inherited names are both passed to the wizard as disallowed names.
		Set<String> disallowedNames = controller.getParameterTemplates(this).getAll().keySet();
		
		SessionToken session = editor.createSessionToken();
		ActivityModelFactory amf = editor.getActivityModelFactory();
		FilterFactory ff = editor.getFilterFactory();
		ActivityRepository ar = editor.getActivityRepository();
		long branch = editor.getBranch();
		
		ParameterTemplateWizard wizard = new ParameterTemplateWizard(session, disallowedNames, inheritable, branch, amf, ff,
		      ar, toolkit);
		WizardDialog dialog = new WizardDialog(this.getParent().getShell(), wizard);
		// The wizard page is half the shell's width and 300 pixels high.
		dialog.setPageSize(getParent().getShell().getSize().x / 2, 300);
		
		if (dialog.open() == Window.OK)
		{
			ParameterTemplate parameterTemplate = wizard.getParameterTemplate();
			
			// Fetched again after the dialog closes, so the change is made on the collection the
			// controller returns now.
			InheritedCollection<String, ParameterTemplate> params = controller.getParameterTemplates(this);
			// add a new parameter
			params.set(parameterTemplate.getTemplateName(), parameterTemplate);
			controller.parameterTemplatesChanged(params);
			// update UI part
			showData();
			if (editor != null)
			{
				editor.setDirty(true);
			}
		}
	}
	
	/** Deletes the selected {@link ParameterTemplate} unless it is inherited */
	protected void deleteParameterTemplate()
	{
		// delete the selected Template from activity
		IStructuredSelection sel = (IStructuredSelection) list.getColumnViewer().getSelection();
		// Only the first selected row is used. The Delete button is enabled only when a row is
		// selected.
		Map.Entry<String, ParameterTemplate> e = (Map.Entry<String, ParameterTemplate>) sel.getFirstElement();
		
		// For inherited rows nothing happens, so the collection and the dirty flag stay unchanged.
		if (!isParameterTemplateInherited(e.getKey()))
		{
			InheritedCollection<String, ParameterTemplate> params = controller.getParameterTemplates(this);
			
			// remove the parameter
			params.removeOwnValue(e.getKey());
			controller.parameterTemplatesChanged(params);
			
			// update UI part
			showData();
			if (editor != null)
			{
				editor.setDirty(true);
			}
		}
	}
	
	/** Edit or shows a {@link ParameterTemplate} in a wizard */
	protected void editShowParameterTemplate()
	{
		IStructuredSelection sel = (IStructuredSelection) list.getColumnViewer().getSelection();
		Map.Entry<String, ParameterTemplate> e = (Map.Entry<String, ParameterTemplate>) sel.getFirstElement();
		
		// The lookup uses the template's own name, which matches the entry key because add and
		// edit both store under getTemplateName.
		String oldParameterTemplateName = e.getValue().getTemplateName();
		InheritedCollection<String, ParameterTemplate> collection = controller.getParameterTemplates(this);
		
		ParameterTemplate parameterTemplate = collection.get(oldParameterTemplateName);
		
		ActivityModelFactory amf = editor.getActivityModelFactory();
		// An inherited entry is replaced by a copy carrying the same template name. The wizard
		// then edits the copy, and the inherited original is left unchanged.
		if (controller.getParameterTemplates(this).isInherited(oldParameterTemplateName))
		{
			// for wizard editing purposes the inherited template is cloned in
			// order to provide an entity that can be edited
			parameterTemplate = amf.createParameterTemplate(parameterTemplate, parameterTemplate.getTemplateName(), null, null,
			      null, null, null, null, null, null, null, null, null, null, null, null, null);
		}
		
		SessionToken session = editor.createSessionToken();
		FilterFactory ff = editor.getFilterFactory();
		ActivityRepository ar = editor.getActivityRepository();
		// Kept boxed so a null branch can be detected. In that case the editor's revision is
		// passed to the wizard; otherwise revision stays -1.
		Long branch = editor.getBranch();
		long revision = -1;
		if (branch == null)
		{
			revision = editor.getRevision();
		}
		
		// Only the own names are passed here, unlike the add path, which also passes inherited
		// names.
		ParameterTemplateWizard wizard = new ParameterTemplateWizard(session, parameterTemplate, controller
		      .getParameterTemplates(this).getAllOwn().keySet(), inheritable, branch, revision, amf, ff, ar, toolkit);
		WizardDialog dialog = new WizardDialog(getParent().getShell(), wizard);
		dialog.setPageSize(getParent().getShell().getSize().x / 2, 300);
		// Nothing is written back in read-only mode, so "Show" never changes the data even when
		// the dialog ends with OK.
		if (dialog.open() == Window.OK && !editor.isReadOnly())
		{
			InheritedCollection<String, ParameterTemplate> params = controller.getParameterTemplates(this);
			// Handles renames. Example: if "A" is edited to "B", the own entry "A" is removed and
			// the template is stored under "B". If the name is unchanged, the entry is replaced in
			// place.
			params.removeOwnValue(oldParameterTemplateName);
			params.set(parameterTemplate.getTemplateName(), parameterTemplate);
			controller.parameterTemplatesChanged(params);
			
			showData();
			
			if (editor != null)
			{
				editor.setDirty(true);
			}
		}
	}
	
	/**
	 * An inner class, so that its getFont can reach the table and the inheritance check of the
	 * enclosing widget.
	 */
	protected abstract class ParameterTemplateLabelProvider extends ColumnLabelProvider
	{
		public String getText(Object element) {
			// Each row element is a Map.Entry set by showData; subclasses only pick the text to
			// show for one column.
			return getStringForEntry(((Entry<String, ParameterTemplate>) element));
		}
		
		protected abstract String getStringForEntry(Entry<String, ParameterTemplate> entry);
		
		public Font getFont(Object element) {
			if (italicFont == null)
			{
				// Derived on first use from the current table font, with only the style changed to
				// italic.
				italicFont = FontTools.deriveFontStyle(list.getColumnControl().getFont(), SWT.ITALIC);
			}
			
			Map.Entry<String, ParameterTemplate> entry = (Entry<String, ParameterTemplate>) element;
			
			Font ret;
			
			// Inherited rows are marked by the italic font; own rows keep the provider's default
			// font.
			if (isParameterTemplateInherited(entry.getKey()))
			{
				ret = italicFont;
			}
			else
			{
				ret = super.getFont(element);
			}
			
			return ret;
		}
	}
	
	/**
	 * checks which object has been selected and enables/disables the buttons accordingly
	 * */
	public void selectionChanged(SelectionChangedEvent event) {
		// Only a structured selection updates the buttons. An empty selection disables the
		// selection-dependent buttons.
		if (event.getSelection() instanceof StructuredSelection)
		{
			// Only the first element decides the button state, even if the viewer allows multiple
			// selection.
			Object o = ((StructuredSelection) event.getSelection()).getFirstElement();
			if (o instanceof Entry<?, ?>)
			{
				ParameterTemplate template = ((Entry<String, ParameterTemplate>) o).getValue();
				updateButtons(template);
			}
			else
			{
				updateButtons(null);
			}
		}
	}
	
	private void updateButtons(ParameterTemplate selectedObject) {
		// A disabled widget disables every button, whatever the selection.
		boolean enabled = this.getEnabled();
		if (btnAdd != null)
		{
			btnAdd.setEnabled(enabled && !editor.isReadOnly());
		}
		btnEditShow.setEnabled(enabled && selectedObject != null);
		if (btnDelete != null)
		{
			// Evaluated left to right, so the inheritance lookup runs only when a template is
			// selected.
			btnDelete.setEnabled(enabled && selectedObject != null && !isParameterTemplateInherited(selectedObject.getTemplateName()));
		}
	}
	
	@Override
	public void doubleClick(DoubleClickEvent event) {
		// The check is needed because a double click reaches the viewer's listener even while the
		// widget is disabled.
		if (getEnabled())
			editShowParameterTemplate();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// After enabling, the buttons are recalculated from the current selection. After
		// disabling, updateButtons(null) runs and, because getEnabled is now false, turns every
		// button off.
		super.setEnabled(enabled);
		if (enabled && list.getColumnViewer().getSelection() != null && list.getColumnViewer().getSelection() instanceof StructuredSelection)
		{
			StructuredSelection sel = (StructuredSelection) list.getColumnViewer().getSelection();
			// The first element is null for an empty selection, which is mapped to a null
			// template.
			Map.Entry<String, ParameterTemplate> e = (Map.Entry<String, ParameterTemplate>) sel.getFirstElement();
			updateButtons(e == null ? null : e.getValue());
		}
		else
		{
			updateButtons(null);
		}
	}
}
