package de.bellero.adept2.app.activityrepositoryeditor.editors.pages;

import de.bellero.adept2.app.activityrepositoryeditor.editors.OperationEditor;
import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.TextInheritedWidget;
import de.bellero.adept2.model.activitymodel.Operation;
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
 * This page of the Activity Repository Editor for Operation displays the general
 * information about the {@link Operation}, handled by its superclass.
 */
public class OperationGeneralPage extends RepositoryPage<Operation> {

	/** Text field showing/changing the operation description */
	private TextInheritedWidget txtDescription;
	/** Text field showing/changing the staff assignment rule */
	TextInheritedWidget txtStaffAssignmentRule;
	/** Text field showing the name of the operation */
	private Text txtName;
	/** Text field showing/changing the developer description */
	private TextInheritedWidget txtDeveloperDescription;
	/** Text field showing/changing the license information */
	private TextInheritedWidget txtLicence;
	
	
	/** Label showing the current life cycle state of the operation*/
	private Label lblState;
	/** Label showing the current revision number of the operation*/
	private Label lblRevision;	

	/**
	 * Creates a new "General" page of the activity
	 * repository editor for {@link Operation}.
	 * 
	 * @param editor
	 *            the editor to which this page belongs
	 */
	public OperationGeneralPage(OperationEditor editor) {
		// The id "general" and the title "General" are fixed rather than taken from a parameter.
		super(editor, "general", "General");
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		RepositoryEditor<Operation> editor = getEditor();

		Operation op = editor.getEntity();

		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		Composite parent = form.getBody();

		form.setText("General");
		toolkit.decorateFormHeading(form.getForm());

		TableWrapLayout layout = new TableWrapLayout();

		// There are three columns. Labels take the first and fields span the other two. The staff
		// assignment rule label spans two rows so its button can sit beside it.
		layout.numColumns = 3;
		parent.setLayout(layout);

		final int styleMulti = SWT.WRAP | SWT.MULTI | SWT.V_SCROLL;

		// create name label and text field
		Label label = toolkit.createLabel(parent, "Name");
		label.setLayoutData(new TableWrapData(TableWrapData.LEFT));
		txtName = toolkit.createText(parent, op.getName());
		TableWrapData twd = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
		twd.colspan = 2;
		txtName.setLayoutData(twd);
		// The name is shown but cannot be edited here, and doSave never writes it back.
		RepositoryEditor.setChangeable(txtName, false);

		// create revision number and text field
		label = toolkit.createLabel(parent, "Revision");
		label.setLayoutData(new TableWrapData(TableWrapData.LEFT));
		lblRevision = toolkit.createLabel(parent, Long.toString(op.getRevision()));

		twd = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
		twd.colspan = 2;
		lblRevision.setLayoutData(twd);

		// create life cycle state label and text field
		label = toolkit.createLabel(parent, "State");
		label.setLayoutData(new TableWrapData(TableWrapData.LEFT));
		lblState = toolkit.createLabel(parent, op.getState().toString());

		twd = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
		twd.colspan = 2;
		lblState.setLayoutData(twd);

		// create description field, which is enabled if the input is given
		// editable
		Label lblDescription = toolkit.createLabel(parent, "Description");
		lblDescription.setLayoutData(new TableWrapData(TableWrapData.LEFT));

		txtDescription = new TextInheritedWidget(parent, styleMulti, op.getDescription(),
							editor, toolkit);

		twd = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
		twd.heightHint = 60;
		twd.colspan = 2;
		txtDescription.setLayoutData(twd);

		// create dev description field, which is enabled if the input is given
		// editable
		Label lblDeveloperDescription = toolkit.createLabel(parent,
				"Developer Description");
		lblDeveloperDescription.setLayoutData(new TableWrapData(
				TableWrapData.LEFT));

		// determine the own and the inherited developer description for the inheriting widget
		String initDevDesc = op.getDeveloperDescription();
		// on reading, indicator is returned if the value is inherited
		boolean devDescInherited = op.isDeveloperDescriptionInherited(); // what we get
		// Gets the inherited developer description the widget can fall back to. If the value is
		// already inherited, the getter has returned it, and it serves as both the current and the
		// inherited text.
		String inheritedDevDesc;
		// An own value hides the inherited one. The inherited text is reached only by removing the
		// own value, reading, and restoring it. The entity is changed between these calls, so all
		// three must stay together and come before the widget is built.
		if (devDescInherited) {
			inheritedDevDesc = initDevDesc;
		} else {
			// temporarily remove own developer description in order to ask for inherited dev desc
			op.removeOwnDeveloperDescription(); 
			inheritedDevDesc = op.getDeveloperDescription();
			// set it back to correct value
			op.setDeveloperDescription(initDevDesc);
		}		

		// The widget receives the current text, the inherited fallback and whether the current
		// text is inherited.
		txtDeveloperDescription = new TextInheritedWidget(parent, styleMulti, initDevDesc,
				inheritedDevDesc, devDescInherited, editor, toolkit);

		twd = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
		twd.heightHint = 60;
		twd.colspan = 2;
		txtDeveloperDescription.setLayoutData(twd);

		// create license field, which is enabled if the input is given
		// editable
		Label lblLicense = toolkit.createLabel(parent, "Licence Information");
		lblLicense.setLayoutData(new TableWrapData(TableWrapData.LEFT));

		// see developer description
		String initLic = op.getLicenceInformation();
		boolean licInherited = op.isLicenceInformationInherited(); // what we get
		// Same remove, read and restore sequence as for the developer description. Restoring sets
		// the own licence value again, so the entity ends in the state it was in.
		String inheritedLic;
		if (licInherited) {
			inheritedLic = initLic;
		} else {
			op.removeOwnLicenceInformation(); 
			inheritedLic = op.getLicenceInformation();
			op.setLicenceInformation(initLic);
		}		
		
		txtLicence = new TextInheritedWidget(parent, styleMulti, initLic,
				inheritedLic, licInherited, editor, toolkit);

		twd = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
		twd.heightHint = 60;
		twd.colspan = 2;
		txtLicence.setLayoutData(twd);

		// create staff assignment rule field
		Label lblStaffAssignemtnRule = toolkit.createLabel(parent,
				"Staff Assignment Rule");

		twd = new TableWrapData(TableWrapData.LEFT);
		twd.rowspan = 2;
		// The label spans the rule field's row and the row below. The button therefore lands in
		// the second column under the field instead of in the first column.
		lblStaffAssignemtnRule.setLayoutData(twd);

		String initSar = op.getStaffAssignmentRule();
		txtStaffAssignmentRule = new TextInheritedWidget(parent, styleMulti, initSar,
				editor, toolkit);

		twd = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
		twd.heightHint = 60;
		twd.colspan = 2;
		txtStaffAssignmentRule.setLayoutData(twd);

		final Button btnSARDialogue = toolkit.createButton(parent,
				"Change Staff Assignment Rule", SWT.PUSH);

		// Get SAR-dialogue provider to handle staff assignment rule dialogue.
		final StaffAssignmentRuleDialogueProvider[] providers = StaffAssignmentRuleDialogueRegistry.getProviders();
		// If there is no dialogue for the chosen implementation, do not enable the button to
		// prevent the user from choosing a staff assignment that will lead to errors.
		if (providers.length <= 0) {
			btnSARDialogue.setEnabled(false);
		}
		
		btnSARDialogue.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only the first registered provider is used. The index is always present because
				// the button is enabled only when at least one provider exists.
				StaffAssignmentRuleDialogue dialogue = providers[0].createDialogue(
						parent.getShell(),
						getEditor().getOrgModelManager());
				dialogue.open(txtStaffAssignmentRule.getValue());
				// The field is updated and the editor marked dirty only if the dialogue reports a
				// change. Closing it unchanged leaves both as they are.
				if (dialogue.wasStaffAssignmentRuleChanged()) {
					txtStaffAssignmentRule.setValue(dialogue.getStaffAssignmentRule());
					editor.setDirty(true);
				}
			}
		});
		
		twd = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL);
		btnSARDialogue.setLayoutData(twd);
		// This sets the button's final enabled state, replacing the earlier disabling. It needs
		// both an editable editor and at least one provider.
		btnSARDialogue.setEnabled(!editor.isReadOnly() && providers.length > 0);

		
		super.createFormContent(managedForm);
	}

	@Override
	public void doSave(final IProgressMonitor monitor) {
		// Until the form content is created the widget fields are still null, so saving an
		// unopened page does nothing.
		if (initialised) {
			Operation operation = getEditor().getEntity();

    		// Description and staff assignment rule are always stored as the operation's own
    		// values. Only developer description and licence can revert to inherited.
    		operation.setDescription(txtDescription.getValue());
    		operation.setStaffAssignmentRule(txtStaffAssignmentRule.getValue());
	    	// An inherited field removes the operation's own value instead of storing the
	    	// displayed text, so the operation goes on using the inherited value.
	    	if (txtDeveloperDescription.isInherited()) {
	    		operation.removeOwnDeveloperDescription(); //set to inherited
	    	} else {
	    		operation.setDeveloperDescription(txtDeveloperDescription.getValue());
	    	}
	    	if (txtLicence.isInherited()) {
	    		operation.removeOwnLicenceInformation(); //set to inherited
	    	} else {
	    		operation.setLicenceInformation(txtLicence.getValue());
	    	}
		}
	}
}
