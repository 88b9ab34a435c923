/*
 * Builds the General form page of an activity template definition and writes its edits back on
 * save. createFormContent shows UUID, name, revision and state as fixed values. It then adds four
 * multi-line fields: description, developer description, licence information and staff assignment
 * rule. Each of these holds either the entity's own value or an inherited one, and gets both its
 * current and its inherited value in a TextInheritedWidget. doSave turns each widget's state back
 * into a set or a removal on the entity, and the page listens to the rule widget to keep the
 * dialogue button's enabled state in step.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.pages;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.TextInheritedWidget;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogue;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueProvider;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueRegistry;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * General page for activity repository editor of Activity Template Definitions.
 *
 */
public class ATDGeneralPage extends RepositoryPage<ActivityTemplateDefinition> implements SelectionListener {

	private TextInheritedWidget txtDeveloperDescription;

	private TextInheritedWidget txtLicence;

	private TextInheritedWidget txtDescription;

	TextInheritedWidget txtStaffAssignmentRule;

	private Text txtUUID;

	private Text txtName;

	private Button btnSARDialogue;

	/**
	 * Filled from the registry while the form is built; the button handler only ever uses element
	 * 0, so the button has to stay disabled when this array is empty.
	 */
	StaffAssignmentRuleDialogueProvider[] sarProviders;

	private Label lblState;

	private Label lblRevision;

	/**
	 * Creates this page for the given {@link RepositoryEditor}
	 * 
	 * @param editor The containing repository editor
	 */
	public ATDGeneralPage(RepositoryEditor<ActivityTemplateDefinition> editor) {
		super(editor, "atd-general", "General");
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {

		RepositoryEditor<ActivityTemplateDefinition> editor = getEditor();
		ActivityTemplateDefinition atd = editor.getEntity();

		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		Composite parent = form.getBody();
		form.setText("General");
		toolkit.decorateFormHeading(form.getForm());

		TableWrapLayout layout = new TableWrapLayout();
		// Three columns: each label sits in the first one and each value control spans the other
		// two through colspan 2.
		layout.numColumns = 3;

		parent.setLayout(layout);

		Label lbl = toolkit.createLabel(parent, "UUID");
		lbl.setLayoutData(new TableWrapData(TableWrapData.LEFT));

		txtUUID = toolkit.createText(parent, atd.getID().toString());
		RepositoryEditor.setChangeable(txtUUID, false);

		TableWrapData twd = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
		twd.colspan = 2;
		txtUUID.setLayoutData(twd);

		lbl = toolkit.createLabel(parent, "Name");
		lbl.setLayoutData(new TableWrapData(TableWrapData.LEFT));

		txtName = toolkit.createText(parent, atd.getName());
		twd = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
		twd.colspan = 2;
		txtName.setLayoutData(twd);

		RepositoryEditor.setChangeable(txtName, false);

		lbl = toolkit.createLabel(parent, "Revision");
		lbl.setLayoutData(new TableWrapData(TableWrapData.LEFT));

		lblRevision = toolkit.createLabel(parent, Long.toString(atd.getRevision()));
		twd = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
		twd.colspan = 2;
		lblRevision.setLayoutData(twd);

		lbl = toolkit.createLabel(parent, "State");
		lbl.setLayoutData(new TableWrapData(TableWrapData.LEFT));

		lblState = toolkit.createLabel(parent, atd.getState().toString());
		twd = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
		twd.colspan = 2;
		lblState.setLayoutData(twd);

		// Shared style of the four inheritable text fields: multiple lines, word wrap and a
		// vertical scroll bar.
		int multiStyle = SWT.V_SCROLL | SWT.MULTI | SWT.WRAP;

		// txtDescription
		lbl = toolkit.createLabel(parent, "Description");
		lbl.setLayoutData(new TableWrapData(TableWrapData.LEFT));
		{
			// initValue must be read before the own value is removed, or it would be lost. When
			// the entity has its own value, removing it makes the getter return the inherited one,
			// and the setter then puts the own value back. For example, own "A" over inherited "B"
			// gives initValue "A" and inheritedValue "B", and the entity ends up as before. When
			// the value is already inherited, both variables get the same value.
			String initValue = atd.getDescription();
			String inheritedValue;
			if (atd.isDescriptionInherited()) {
				inheritedValue = initValue;
			} else {
				atd.removeOwnDescription();
				inheritedValue = atd.getDescription();
				atd.setDescription(initValue);
			}
			this.txtDescription = new TextInheritedWidget(parent, multiStyle, initValue, inheritedValue,
					atd.isDescriptionInherited(), editor, toolkit);
		}
		twd = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
		twd.colspan = 2;
		twd.heightHint = 60;
		txtDescription.setLayoutData(twd);

		// txtDeveloperDescription
		lbl = toolkit.createLabel(parent, "Developer Description");
		lbl.setLayoutData(new TableWrapData(TableWrapData.LEFT));
		{
			// Same remove, read and restore step as for the description, here for the developer
			// description.
			String initValue = atd.getDeveloperDescription();
			String inheritedValue;
			if (atd.isDeveloperDescriptionInherited()) {
				inheritedValue = initValue;
			} else {
				atd.removeOwnDeveloperDescription();
				inheritedValue = atd.getDeveloperDescription();
				atd.setDeveloperDescription(initValue);
			}
			this.txtDeveloperDescription = new TextInheritedWidget(parent, multiStyle, initValue, inheritedValue,
					atd.isDeveloperDescriptionInherited(), editor, toolkit);
		}
		twd = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
		twd.heightHint = 60;
		twd.colspan = 2;
		this.txtDeveloperDescription.setLayoutData(twd);

		// txtLicence
		lbl = toolkit.createLabel(parent, "Licence Information");
		lbl.setLayoutData(new TableWrapData(TableWrapData.LEFT));
		{
			// Same step for the licence information.
			String initValue = atd.getLicenceInformation();
			String inheritedValue;
			if (atd.isLicenceInformationInherited()) {
				inheritedValue = initValue;
			} else {
				atd.removeOwnLicenceInformation();
				inheritedValue = atd.getLicenceInformation();
				atd.setLicenceInformation(initValue);
			}
			this.txtLicence = new TextInheritedWidget(parent, multiStyle, initValue, inheritedValue,
					atd.isLicenceInformationInherited(), editor, toolkit);
		}
		twd = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
		twd.heightHint = 60;
		twd.colspan = 2;
		this.txtLicence.setLayoutData(twd);

		// txtStaffAssignment
		lbl = toolkit.createLabel(parent, "Staff Assignment Rule");
		twd = new TableWrapData(TableWrapData.LEFT);
		// The label spans two rows, so the button created below falls into the second column of
		// the next row, under the rule text.
		twd.rowspan = 2;
		lbl.setLayoutData(twd);
		{
			// Same step for the staff assignment rule, whose widget feeds both the dialogue and
			// the button state.
			String initValue = atd.getStaffAssignmentRule();
			String inheritedValue;
			if (atd.isStaffAssignmentRuleInherited()) {
				inheritedValue = initValue;
			} else {
				atd.removeOwnStaffAssignmentRule();
				inheritedValue = atd.getStaffAssignmentRule();
				atd.setStaffAssignmentRule(initValue);
			}
			this.txtStaffAssignmentRule = new TextInheritedWidget(parent, multiStyle, initValue, inheritedValue,
					atd.isStaffAssignmentRuleInherited(), editor, toolkit);

		}
		twd = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
		twd.heightHint = 60;
		twd.colspan = 2;
		this.txtStaffAssignmentRule.setLayoutData(twd);
		// Lets widgetSelected react when this widget is switched between an inherited and an own
		// value.
		this.txtStaffAssignmentRule.addSelectionListener(this);

		btnSARDialogue = toolkit.createButton(parent, "Change Staff Assignment Rule", SWT.PUSH);
		sarProviders = StaffAssignmentRuleDialogueRegistry.getProviders();
		if (sarProviders.length == 0) {
			btnSARDialogue.setEnabled(false);
		}
		btnSARDialogue.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Always takes the first registered provider; the dialogue gets the page's shell
				// and the editor's org model manager.
				StaffAssignmentRuleDialogue dialogue = sarProviders[0].createDialogue(parent.getShell(),
						getEditor().getOrgModelManager());
				dialogue.open(txtStaffAssignmentRule.getValue());
				// Only a changed rule updates the widget and marks the editor dirty; the entity
				// itself is written later by doSave.
				if (dialogue.wasStaffAssignmentRuleChanged()) {
					txtStaffAssignmentRule.setValue(dialogue.getStaffAssignmentRule());
					editor.setDirty(true);
				}

			}
		});
		btnSARDialogue.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.TOP));
		// Final enabled state: the editor is editable, the rule has an own value and at least one
		// provider exists. This replaces the result of the earlier length check.
		btnSARDialogue
				.setEnabled(!editor.isReadOnly() && !txtStaffAssignmentRule.isInherited() && sarProviders.length > 0);

		super.createFormContent(managedForm);
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// The widget fields are only assigned in createFormContent, so without initialised they
		// could still be null here.
		if (initialised) {
			// For each field, an inherited widget drops the entity's own value so that the
			// inherited one applies again; otherwise the widget text becomes the own value.
			ActivityTemplateDefinition atd = getEditor().getEntity();

			// Save Description
			if (txtDescription.isInherited()) {
				atd.removeOwnDescription();
			} else {
				atd.setDescription(txtDescription.getValue());
			}

			// Save DeveloperDescription
			if (txtDeveloperDescription.isInherited()) {
				atd.removeOwnDeveloperDescription();
			} else {
				atd.setDeveloperDescription(txtDeveloperDescription.getValue());
			}

			// Save Licence Information
			if (txtLicence.isInherited()) {
				atd.removeOwnLicenceInformation();
			} else {
				atd.setLicenceInformation(txtLicence.getValue());
			}

			// Save Staff Assignment Rule
			if (txtStaffAssignmentRule.isInherited()) {
				atd.removeOwnStaffAssignmentRule();
			} else {
				atd.setStaffAssignmentRule(txtStaffAssignmentRule.getValue());
			}

		}

	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {

	}

	@Override
	public void widgetSelected(SelectionEvent e) {

		if (e.widget == txtStaffAssignmentRule) {
			// Follows the inherit toggle: an own value together with at least one provider enables
			// the button, and an inherited value disables it.
			btnSARDialogue.setEnabled(!txtStaffAssignmentRule.isInherited() && sarProviders.length > 0);
		}
	}
}
