/*
 * Shows, in a two-column SWT layout, every activity parameter across all activity-related access
 * types as one table, with buttons beside it for adding, editing and deleting. Rows are Map.Entry
 * objects keyed by a (name, access type) pair, built by getFlatParameters from the
 * InheritedCollection that ParameterController returns for each access type. Each change goes
 * through a ParameterWizard, is written back into that collection and reported via
 * parametersChanged, after which showData reloads the table and the editor is marked dirty.
 * Selection events re-enable the buttons and relabel them, and the label providers render
 * inherited rows in a lazily created italic font shared by every instance.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import de.bellero.adept2.app.activityrepositoryeditor.Activator;
import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.editors.controllers.ParameterController;
import de.bellero.adept2.app.activityrepositoryeditor.editors.controllers.ParameterTemplateController;
import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;
import de.bellero.adept2.app.activityrepositoryeditor.wizards.ParameterWizard;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityModelParameter;
import de.bellero.adept2.model.activitymodel.InheritedCollection;
import de.bellero.adept2.model.activitymodel.ParameterTemplate;
import de.bellero.adept2.model.common.ModelLocalisation;
import de.bellero.adept2.model.common.tools.CommonTools;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.ui.util.FontTools;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnsort.LabelColumnComparator;
import de.bellero.adept2.ui.util.list.ListUIComponent;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Composite that shows a list of activity model parameters and lets a user add, edit and delete them.
 */
public class ParameterWidget extends Composite implements ISelectionChangedListener, SelectionListener, IDoubleClickListener {

	/**
	 * Column id, used once in registerColumn and again in the initColumns order array, where it is
	 * also passed as a separate argument.
	 */
	private static final String COL_NAME = "colName";

	private static final String COL_DATATYPE = "colDataType";

	private static final String COL_DESCRIPTION = "colDescription";

	private static final String COL_ACCESSTYPE = "colAccessType";

	/**
	 * Null when the editor was read-only at construction; updateButtons and widgetSelected only
	 * compare or touch it after a null check.
	 */
	private final Button btnAdd;
	/**
	 * Null in read-only mode; otherwise its label switches between Delete and Inherit depending on
	 * whether the selected name also exists in the parent collection.
	 */
	private final Button btnDelete;
	/**
	 * Always created, unlike the other buttons; its label is Show in read-only mode and Edit or
	 * Overwrite otherwise.
	 */
	private final Button btnEditShow;

	private final ParameterController controller;
	/**
	 * Its input is the entry set of the flattened parameter map, so every element the viewer hands
	 * out is a Map.Entry keyed by (name, access type).
	 */
	final ListUIComponent list;

	private final RepositoryEditor<?> editor;

	/**
	 * Static, so the italic font derived by the first label provider that needs it is reused by
	 * all columns and all instances of this widget.
	 */
	static Font italicFont;
	private final ParameterTemplateController templateController;
	/**
	 * Null when read-only or when no template controller was given, which also removes one row
	 * from the list's vertical span.
	 */
	private final Button btnAddFromTemplate;

	private final FormToolkit toolkit;

	/**
	 * Localised label for the untyped data type, handed to getTypeAsString when filling the data
	 * type column.
	 */
	protected final String anyType;

	ParameterWidget(final Composite parent, final int style, ParameterTemplateController templateController, ParameterController paramController,
			final RepositoryEditor<?> editor, FormToolkit toolkit) {
		// The style argument is not applied to this composite; it is combined with full selection
		// and border and given to the table instead.
		super(parent, SWT.NONE);

		this.controller = paramController;
		this.templateController = templateController;
		this.editor = editor;
		this.toolkit = toolkit;

		Locale loc = Activator.getDefault().getModellingClientService().getActiveAgent().getLocale();
		// localised name of the "any" data type
		this.anyType = ModelLocalisation.get(loc, 4);

		// Read only once: it decides which buttons exist, while updateButtons asks the editor
		// again every time it sets their enabled state.
		boolean readOnly = editor.isReadOnly();

		// Two columns: the table fills the first and the buttons stack one per row in the second.
		this.setLayout(new GridLayout(2, false));

		this.list = new ListUIComponent(this, style | SWT.FULL_SELECTION | SWT.BORDER);
		((Table) this.list.getColumnControl()).setLinesVisible(true);

		this.list.registerColumn(COL_NAME, "Name", SWT.LEFT, new ColumnData(3.0f), new ParameterLabelProvider() {

			@Override
			protected String getStringForEntry(Entry<Pair<String, AccessType>, ActivityModelParameter> entry) {
				return entry.getKey().getFirst();
			}

		}, null);
		// column register: Data Type
		this.list.registerColumn(COL_DATATYPE, "Data type", SWT.LEFT, new ColumnData(2.0f), new ParameterLabelProvider() {

			@Override
			protected String getStringForEntry(Entry<Pair<String, AccessType>, ActivityModelParameter> entry) {
				ActivityModelParameter p = entry.getValue();
				return CommonTools.getTypeAsString(p.getDataType(), p.getUDTName(), anyType);
			}
		}, null);

		this.list.registerColumn(COL_ACCESSTYPE, "Access type", SWT.LEFT, new ColumnData(2.0f), new ParameterLabelProvider() {

			@Override
			protected String getStringForEntry(Entry<Pair<String, AccessType>, ActivityModelParameter> entry) {
				return entry.getKey().getSecond().toString();
			}
		}, null);
		// column register: Description
		this.list.registerColumn(COL_DESCRIPTION, "Description", SWT.LEFT, new ColumnData(3.0f), new ParameterLabelProvider() {

			@Override
			protected String getStringForEntry(Entry<Pair<String, AccessType>, ActivityModelParameter> entry) {
				return entry.getValue().getDescription();
			}
		}, null);

		this.list.setDefaultColumnComparator(new LabelColumnComparator());
		this.list.initColumns(new String[] { COL_NAME, COL_DATATYPE, COL_ACCESSTYPE, COL_DESCRIPTION }, null, COL_NAME, true);

		// the list spans all button rows
		GridData gd = GridDataFactory.gg();
		// The table spans one row per button: Add, Delete and Edit make 3, plus Add (template)
		// makes 4; in read-only mode only Show exists and the span stays at the factory default.
		if (!readOnly) {
			if (this.templateController != null) {
				gd.verticalSpan = 4;
			} else {
				gd.verticalSpan = 3;
			}
		}
		this.list.getControl().setLayoutData(gd);

		// The widget is its own selection and double-click listener, so the viewer calls
		// selectionChanged and doubleClick on this instance.
		this.list.getColumnViewer().addSelectionChangedListener(this);
		this.list.getColumnViewer().addDoubleClickListener(this);

		if (!readOnly) {
			btnAdd = toolkit.createButton(this, "Add", SWT.PUSH);
			btnAdd.setLayoutData(GridDataFactory.ft());
			btnAdd.addSelectionListener(this);

			if (this.templateController != null) {
				btnAddFromTemplate = toolkit.createButton(this, "Add (template)", SWT.PUSH);
				btnAddFromTemplate.setLayoutData(GridDataFactory.ft());
				btnAddFromTemplate.addSelectionListener(this);
			} else {
				btnAddFromTemplate = null;
			}

			btnDelete = toolkit.createButton(this, "Delete", SWT.PUSH);
			btnDelete.setLayoutData(GridDataFactory.ft());
			btnDelete.addSelectionListener(this);
		} else {
			btnAdd = null;
			btnAddFromTemplate = null;
			btnDelete = null;
		}

		// Read-only editors still open the wizard through this button, but editShowParameterItem
		// stores nothing back.
		btnEditShow = toolkit.createButton(this, readOnly? "Show" : "Edit" , SWT.PUSH);
		btnEditShow.setLayoutData(GridDataFactory.ft());
		btnEditShow.addSelectionListener(this);

		// Must run after every button field is assigned, because showData calls updateButtons,
		// which reads them.
		this.showData();
	}

	/**
	 * Checks whether a parameter is inherited from a parent collection
	 *
	 * @param name
	 *            name of the parameter to check
	 * @param accessType
	 *            access type of the parameter
	 * @return whether that parameter is inherited
	 */
	boolean isParameterInherited(String name, AccessType accessType) {
		// Looks the name up only in the collection of the given access type, so the same name can
		// be inherited in one access type and own in another.
		return this.controller.getParameters(this, accessType).isInherited(name);
	}

	/**
	 * Checks whether a parameter has a parent which could be inherited
	 *
	 * @param name
	 *            name of the parameter
	 * @param accessType
	 *            access type of the parameter
	 * @return whether an inherited parameter with that name exists
	 */
	boolean hasParameterParent(String name, AccessType accessType) {
		// True whenever the parent provides this name, even if an own value currently overrides
		// it; updateButtons uses this to label Delete as Inherit.
		return this.controller.getParameters(this, accessType).getAllInherited().containsKey(name);
	}

	/**
	 * fills the parameter list with data from the model
	 */
	public void showData() {
		// Rebuilds the rows from the controller each time instead of patching the old input, so
		// renames and access type changes appear as new keys.
		this.list.setInput(this.getFlatParameters(null, null).entrySet());
		this.list.getColumnViewer().refresh();
		// Resets the buttons to the no-selection state after reloading the table.
		updateButtons(null, null);
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// Default selection on any of the registered buttons is treated like the Edit/Show button.
		this.editShowParameterItem();
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// clicked on the add button -> new parameter
		if (e.widget == this.btnAdd) {
			this.addParameterItem(null);
		}
		// clicked on the delete button -> delete parameter if not an inherited one
		else if (e.widget == this.btnDelete) {
			this.deleteParameterItem();
		}
		// clicked on the edit/show button -> show/edit details of the parameter
		else if (e.widget == this.btnEditShow) {
			this.editShowParameterItem();
		}

		else if (e.widget == this.btnAddFromTemplate) {
			// This check also guarantees that TemplateSelectionDialog finds at least one template
			// when it picks its initial value.
			if (templateController.getParameterTemplates(null).getAll().size() <= 0) {
				MessageBox box = new MessageBox(this.getShell(), SWT.ICON_ERROR);
				box.setText("Error");
				box.setMessage("No templates available!");
				box.open();
			} else {
				TemplateSelectionDialog dialog = new TemplateSelectionDialog(this.getShell(), templateController);
				dialog.setBlockOnOpen(true);
				dialog.create();
				dialog.open();
				// if the user selects a template, open the wizard with
				// these values
				if (dialog.isOK()) {
					// The chosen template is handed to the add wizard, which is then opened with
					// that template's values.
					this.addParameterItem(dialog.getTemplate());
				}
			}
		}
	}

	/**
	 * Add parameter item to control
	 */
	protected void addParameterItem(ParameterTemplate template) {
		// Collects every name from getAll, both own and inherited, for every access type, and
		// passes them to the wizard as pairs the new parameter must not use.
		Set<Pair<String, AccessType>> disallowedParams = new HashSet<Pair<String, AccessType>>();
		for (AccessType accessType : AccessType.activityRelatedValues()) {
			for (String name : this.controller.getParameters(this, accessType).getAll().keySet()) {
				disallowedParams.add(new Pair<>(name, accessType));
			}
		}
		SessionToken session = this.editor.createSessionToken();
		ActivityModelFactory amf = this.editor.getActivityModelFactory();
		FilterFactory ff = this.editor.getFilterFactory();
		ActivityRepository ar = this.editor.getActivityRepository();
		long branch = this.editor.getBranch();
		ParameterWizard wizard = new ParameterWizard(session, disallowedParams, template, branch, amf, ff, ar, this.toolkit);

		WizardDialog dialog = new WizardDialog(this.getParent().getShell(), wizard);
		// Only an OK result is stored: the parameter goes into the collection of the access type
		// picked in the wizard, then the controller is notified and the table reloaded.
		if (dialog.open() == WizardDialog.OK) {
			ActivityModelParameter parameter = wizard.getParameter();
			InheritedCollection<String, ActivityModelParameter> params = this.controller.getParameters(this, wizard.getAccessType());
			params.set(parameter.getName(), parameter);
			this.controller.parametersChanged(params, wizard.getAccessType());
			this.showData();

			if (this.editor != null) {
				this.editor.setDirty(true);
			}
		}
	}

	/**
	 * Delete parameter item from control, if it is not inherited.
	 */
	protected void deleteParameterItem() {
		// Delete is only enabled with a selection, so the first selected element is taken to be a
		// row entry.
		IStructuredSelection sel = (IStructuredSelection) this.list.getColumnViewer().getSelection();
		Entry<Pair<String, AccessType>, ActivityModelParameter> e = (Entry<Pair<String, AccessType>, ActivityModelParameter>) sel.getFirstElement();

		// Inherited rows are left alone; removing an own value that overrides a parent lets the
		// parent value show again, matching the Inherit label.
		if (!this.isParameterInherited(e.getKey().getFirst(), e.getKey().getSecond())) { // delete own one
			InheritedCollection<String, ActivityModelParameter> params = this.controller.getParameters(this, e.getKey().getSecond());
			params.removeOwnValue(e.getKey().getFirst());
			this.controller.parametersChanged(params, e.getKey().getSecond());
			this.showData();

			if (this.editor != null) {
				this.editor.setDirty(true);
			}
		}
	}

	/**
	 * Open the selected parameter in a wizard
	 */
	protected void editShowParameterItem() {
		// get selected entry
		IStructuredSelection sel = (IStructuredSelection) this.list.getColumnViewer().getSelection();
		// Only the first selected row is edited, even if several are selected.
		Entry<Pair<String, AccessType>, ActivityModelParameter> e = (Entry<Pair<String, AccessType>, ActivityModelParameter>) sel.getFirstElement();

		// edit the entry in a new wizard
		AccessType oldAccessType = e.getKey().getSecond();
		// old parameter name *before* the changes
		String oldParameterName = e.getValue().getName();
		// collection which is changed from the wizard
		InheritedCollection<String, ActivityModelParameter> collection = this.controller.getParameters(this, oldAccessType);
		// if the entry does not exist yet, it will be created here
		ActivityModelParameter parameter = collection.getOrCreateOwn(oldParameterName);
		// Only own names are collected, and the edited pair itself is excluded, so keeping the
		// current name or reusing an inherited name is not rejected. Example: editing own (a, X)
		// with own (b, X) leaves just (b, X) in the set.
		Set<Pair<String, AccessType>> ownParams = new HashSet<Pair<String, AccessType>>();
		for (AccessType accessType : AccessType.activityRelatedValues()) {
			for (String name : this.controller.getParameters(this, accessType).getAllOwn().keySet()) {
				if (!(name.equals(oldParameterName) && oldAccessType.equals(accessType))) {
					ownParams.add(new Pair<>(name, accessType));
				}
			}
		}
		SessionToken session = this.editor.createSessionToken();
		ActivityModelFactory amf = this.editor.getActivityModelFactory();
		FilterFactory ff = this.editor.getFilterFactory();
		ActivityRepository ar = this.editor.getActivityRepository();
		// Nullable, unlike in addParameterItem; the revision keeps the value -1 unless no branch
		// is set.
		Long branch = this.editor.getBranch();
		long revision = -1;
		if (branch == null) { // only use revision if branch isn't set
			revision = this.editor.getRevision();
		}
		// Tells the wizard whether a parent value exists behind this name.
		boolean hasParent = collection.hasParent(oldParameterName);
		ParameterWizard wizard = new ParameterWizard(session, parameter, oldAccessType, ownParams, hasParent, branch, revision, amf, ff, ar, this.toolkit);

		WizardDialog dialog = new WizardDialog(this.getParent().getShell(), wizard);

		// In read-only mode the wizard acts only as a viewer: whatever the result, nothing is
		// written back.
		if (dialog.open() == WizardDialog.OK && !this.editor.isReadOnly()) {

			// access type has changed
			if (oldAccessType != wizard.getAccessType()) {
				InheritedCollection<String, ActivityModelParameter> params = this.controller.getParameters(this, oldAccessType);
				params.removeOwnValue(oldParameterName);
				this.controller.parametersChanged(params, oldAccessType);
			}
			InheritedCollection<String, ActivityModelParameter> params = this.controller.getParameters(this, wizard.getAccessType());

			// add renamed parameter with new name
			params.removeOwnValue(oldParameterName);
			params.set(parameter.getName(), parameter);
			this.controller.parametersChanged(params, wizard.getAccessType());

			this.showData();

			if (this.editor != null) {
				this.editor.setDirty(true);
			}
		}
	}

	/**
	 * Returns a map of all activity model parameters differentiated by the accesstype.
	 *
	 * @param editAccessType
	 *            if editParam is not null: Access type of the param, that is ignored. Pass null if it should not be ignored.
	 * @param editParam
	 *            parameter which should be ignored
	 * @return map of all activity model parameters with name and accesstype
	 */
	private Map<Pair<String, AccessType>, ActivityModelParameter> getFlatParameters(ActivityModelParameter editParam, AccessType editAccessType) {
		// Keys pair the name with the access type, so one name used by two access types yields two
		// separate rows.
		Map<Pair<String, AccessType>, ActivityModelParameter> result = new HashMap<Pair<String, AccessType>, ActivityModelParameter>();
		for (AccessType accessType : AccessType.activityRelatedValues()) {
			for (Entry<String, ActivityModelParameter> e : this.controller.getParameters(this, accessType).getAll().entrySet()) {
				// Identity comparison: only the exact parameter object in the given access type is
				// skipped, not other parameters that are equal or share its name.
				if (!(accessType == editAccessType && e.getValue() == editParam)) {
					result.put(new Pair<>(e.getKey(), accessType), e.getValue());
				}
			}
		}
		return result;
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// Selections that are not structured leave the buttons as they are.
		if (event.getSelection() instanceof StructuredSelection) {
			Object o = ((StructuredSelection) event.getSelection()).getFirstElement();
			// Anything other than a row entry, including an empty selection, is handled as no
			// selection.
			if (o instanceof Entry<?, ?>) {
				@SuppressWarnings("unchecked")
				Entry<Pair<String, AccessType>, ActivityModelParameter> e = (Entry<Pair<String, AccessType>, ActivityModelParameter>) o;
				this.updateButtons(e.getValue(), e.getKey().getSecond());
			} else {
				this.updateButtons(null, null);
			}
		}
	}

	/**
	 * Updates the buttons depending on the current selected ActivityModelParameter
	 *
	 * @param selected
	 *            selected ActivityModelParameter or null
	 * @param accessType
	 *            AccessType of the selection or null
	 */
	private void updateButtons(ActivityModelParameter selected, AccessType accessType) {
		// Reads this composite's own enabled flag, so disabling the widget disables every button
		// regardless of selection.
		boolean enabled = this.getEnabled();
		if (this.btnAdd != null) {
			this.btnAdd.setEnabled(enabled && !this.editor.isReadOnly());
		}
		if (this.btnAddFromTemplate != null) {
			this.btnAddFromTemplate.setEnabled(enabled && !this.editor.isReadOnly());
		}
		this.btnEditShow.setEnabled(enabled && selected != null);
		// In read-only mode btnDelete is null, so the whole block is skipped and the Show label is
		// never replaced by Edit or Overwrite.
		if (this.btnDelete != null) {
			// Labels change only when a row is selected; with no selection they keep whatever they
			// showed last.
			if (selected != null) {
				// An inherited row can only be overwritten, which getOrCreateOwn in
				// editShowParameterItem does by creating an own value.
				if (this.isParameterInherited(selected.getName(), accessType)) {
					this.btnEditShow.setText("Overwrite");
				} else {
					this.btnEditShow.setText("Edit");
				}
				if (this.hasParameterParent(selected.getName(), accessType)) {
					this.btnDelete.setText("Inherit");
				} else {
					this.btnDelete.setText("Delete");
				}
			}
			this.btnDelete.setEnabled(enabled && selected != null);
		}
	}

	@Override
	public void doubleClick(DoubleClickEvent event) {
		// Double-clicks are ignored while the widget is disabled, matching the disabled buttons.
		if (this.getEnabled()) {
			this.editShowParameterItem();
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Called first so that getEnabled inside updateButtons already returns the new state.
		super.setEnabled(enabled);
		// When disabling, the else branch passes no selection, and updateButtons disables every
		// button anyway.
		if (enabled && this.list.getColumnViewer().getSelection() != null && this.list.getColumnViewer().getSelection() instanceof StructuredSelection) {
			StructuredSelection sel = (StructuredSelection) this.list.getColumnViewer().getSelection();
			Entry<Pair<String, AccessType>, ActivityModelParameter> e = (Entry<Pair<String, AccessType>, ActivityModelParameter>) sel.getFirstElement();
			if (e != null) {
				this.updateButtons(e.getValue(), e.getKey().getSecond());
			} else {
				this.updateButtons(null, null);
			}
		} else {
			this.updateButtons(null, null);
		}
	}

	/**
	 * Dialog to choose templates from a list
	 */
	protected class TemplateSelectionDialog extends TitleAreaDialog {

		/**
		 * The controller given by the outer widget, used to load the templates offered in the
		 * drop-down.
		 */
		private final ParameterTemplateController paramTemplatecontroller;
		/**
		 * Stays false on cancel or close, since only okPressed sets it.
		 */
		private boolean ok;
		private ParameterTemplate template;
		private DropDownInheritedWidget<ParameterTemplate> dropDown;

		protected TemplateSelectionDialog(final Shell parentShell, ParameterTemplateController templateController) {
			super(parentShell);
			this.paramTemplatecontroller = templateController;
		}

		@Override
		protected Control createDialogArea(final Composite parent) {
			final Composite container = (Composite) super.createDialogArea(parent);
			container.setLayout(new GridLayout(1, false));
			// Adapts the container to the form toolkit so it takes the same look as the editor.
			toolkit.adapt(container);

			this.setTitle("Select template");
			this.setMessage("Select the template the new parameter should get built from");

			Collection<ParameterTemplate> values = paramTemplatecontroller.getParameterTemplates(null).getAll().values();
			List<Pair<String, ? extends ParameterTemplate>> paramTemplates = new ArrayList<Pair<String, ? extends ParameterTemplate>>(values.size());

			for (ParameterTemplate paramTempl : values) {
				paramTemplates.add(Pair.pair(paramTempl.getTemplateName(), paramTempl));
			}

			// next() needs at least one template; widgetSelected only opens this dialog after
			// checking that the count is above zero.
			ParameterTemplate initTemplate = values.iterator().next();

			this.dropDown = new DropDownInheritedWidget<>(container, SWT.NONE, paramTemplates, initTemplate, false, toolkit);
			this.dropDown.setLayoutData(GridDataFactory.gt());

			return container;
		}

		@Override
		protected void okPressed() {
			// The selection is read before super.okPressed closes the dialog, since its widgets
			// are disposed on close.
			this.template = this.dropDown.getSelectedData();
			this.ok = true;
			super.okPressed();
		}

		/**
		 * @return true if dialog was closed via (OK-) button and false otherwhise
		 */
		public boolean isOK() {
			return this.ok;
		}

		public ParameterTemplate getTemplate() {
			return this.template;
		}
	}

	/**
	 * Shows inherited parameters in italic.
	 */
	protected abstract class ParameterLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			// Every element is a row entry from the input set by showData, so the cast holds for
			// this table.
			return getStringForEntry((Entry<Pair<String, AccessType>, ActivityModelParameter>) element);
		}

		protected abstract String getStringForEntry(Entry<Pair<String, AccessType>, ActivityModelParameter> e);

		@Override
		public Font getFont(Object element) {
			Font ret = null;
			// Derived once from the table's current font and then shared.
			if (ParameterWidget.italicFont == null) {
				ParameterWidget.italicFont = FontTools.deriveFontStyle(list.getColumnControl().getFont(), SWT.ITALIC);
			}
			Entry<Pair<String, AccessType>, ActivityModelParameter> entry = (Entry<Pair<String, AccessType>, ActivityModelParameter>) element;
			// Inherited rows are shown in italics; own values, including ones that override a
			// parent, use the default font.
			if (ParameterWidget.this.isParameterInherited(entry.getKey().getFirst(), entry.getKey().getSecond())) {
				ret = ParameterWidget.italicFont;
			} else {
				ret = super.getFont(element);
			}
			return ret;
		}
	}

}
