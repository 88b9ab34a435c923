package de.bellero.adept2.app.activityrepositoryeditor.editors.pages;

import de.bellero.adept2.app.activityrepositoryeditor.editors.IdentifierEditor;
import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.model.activitymodel.Identifier;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * This page of the Activity Repository Editor for Identifiers displays the
 * general information about the {@link Identifier}, handled by its superclass.
 */
public class IdentifierGeneralPage extends RepositoryPage<Identifier> implements ModifyListener {

	/** Text field showing the name of the identifier */
	private Text txtName;
	/** Text field showing the description of the identifier */
	private Text txtDescription;
	/** Label showing the global ID of the identifier */
	private Label lblID;
	/** Label showing the current revision number of the identifier*/
	private Label lblRevision;
	/** Label showing the current life cycle state of the identifier*/
	private Label lblState;

	/**
	 * Creates a new "General" page of the activity
	 * repository editor for the given {@link Identifier}.
	 * @param editor The parent editor of the page
	 */
	public IdentifierGeneralPage(IdentifierEditor editor) {
		// The id "general" and the title "General" are fixed rather than taken from a parameter.
		super(editor, "general", "General");
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		RepositoryEditor<Identifier> editor = getEditor();

		Identifier id = getEditor().getEntity();

		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		Composite parent = form.getBody();

		form.setText("General");
		toolkit.decorateFormHeading(form.getForm());

		TableWrapLayout layout = new TableWrapLayout();		
		// There are two columns, one label and one field per row, so no colspan is needed.
		layout.numColumns = 2;
		parent.setLayout(layout);

		final int styleMulti = SWT.WRAP | SWT.MULTI | SWT.V_SCROLL;

		TableWrapData twd = null;

		// create ID
		Label label = toolkit.createLabel(parent, "ID");
		label.setLayoutData(new TableWrapData(TableWrapData.LEFT));
		// getID() must not return null, since its string form is what this label shows.
		lblID = toolkit.createLabel(parent, id.getID().toString());

		lblID.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE));

		// create revision number
		label = toolkit.createLabel(parent, "Revision");
		label.setLayoutData(new TableWrapData(TableWrapData.LEFT));
		lblRevision = toolkit.createLabel(parent, Long.toString(id
				.getRevision()));
		lblRevision.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE));

		// create life cycle state
		label = toolkit.createLabel(parent, "State");
		label.setLayoutData(new TableWrapData(TableWrapData.LEFT));
		lblState = toolkit.createLabel(parent, id.getState().toString());

		lblState.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE));
		
		// Create name label and text field, which is enabled if the input is
		// given editable
		label = toolkit.createLabel(parent, "Name");
		label.setLayoutData(new TableWrapData(TableWrapData.LEFT));
		txtName = toolkit.createText(parent, id.getName(), SWT.SINGLE);
		twd = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
		txtName.setLayoutData(twd);
		// The listener is added after the field has been filled with the entity's name, so the
		// initial text does not mark the editor dirty.
		txtName.addModifyListener(this);
		// In a read-only editor the field is disabled, so the listener receives no user edits.
		txtName.setEnabled(!editor.isReadOnly());

		// create description text field (multi line editable)
		label = toolkit.createLabel(parent, "Description");
		label.setLayoutData(new TableWrapData(TableWrapData.LEFT));
		txtDescription = toolkit.createText(parent, id.getDescription(),
				styleMulti);

		twd = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
		twd.heightHint = 60;
		txtDescription.setLayoutData(twd);
		txtDescription.addModifyListener(this);
		txtDescription.setEnabled(!editor.isReadOnly());

		toolkit.paintBordersFor(parent);
		super.createFormContent(managedForm);
	}

	@Override
	public void modifyText(ModifyEvent e) {
		// Any change in either text field marks the editor dirty. Only a name change is also
		// passed to the editor at once.
		getEditor().setDirty(true);
		if (e.widget == txtName)
			((IdentifierEditor) getEditor()).setName(txtName.getText());
	}
	
	@Override
	public void doSave(final IProgressMonitor monitor) {
		// Until the form content is created the text fields are still null, so saving an unopened
		// page does nothing.
		if (initialised) {
			Identifier id = getEditor().getEntity();

			id.setName(txtName.getText());
			id.setDescription(txtDescription.getText());
		}
	}
}
