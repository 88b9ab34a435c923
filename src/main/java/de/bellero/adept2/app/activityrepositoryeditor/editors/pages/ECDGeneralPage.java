package de.bellero.adept2.app.activityrepositoryeditor.editors.pages;

import de.bellero.adept2.app.activityrepositoryeditor.editors.ExecutableComponentDescriptionEditor;
import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.TextInheritedWidget;
import de.bellero.adept2.model.activitymodel.ExecutableComponentDescription;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * This page of the Activity Repository Editor for Executable 
 * Component Descriptions displays the general information about the 
 * {@link ExecutableComponentDescription}, handled by its superclass.
 */
public class ECDGeneralPage extends RepositoryPage<ExecutableComponentDescription> {

	/** Text field showing the name of the ECD */
	protected Text txtName;
	/** Text field showing/changing the developer description */
	protected TextInheritedWidget txtDeveloperDescription;
	/** Label showing the current revision number of the ECD*/
	protected Label lblRevision;
	/** Label showing the current life cycle state of the ECD*/
	protected Label lblState;

	/** Text field showing/changing the license information */
	private TextInheritedWidget txtLicence;

	/**
	 * Creates a new "General" page of the activity
	 * repository editor for the given {@link ExecutableComponentDescription}.
	 * @param editor The parent editor of the page
	 * @param pageTitle The title (id) of the created page
	 */
	public ECDGeneralPage(ExecutableComponentDescriptionEditor editor,
			String pageTitle) {
		// The lower-cased title becomes the page id, so the title "General" gives the id
		// "general". A null title throws here.
		super(editor, pageTitle.toLowerCase(), pageTitle);
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		RepositoryEditor<ExecutableComponentDescription> editor = getEditor();

		ExecutableComponentDescription ecd = editor.getEntity();

		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		Composite parent = form.getBody();

		form.setText("General");
		toolkit.decorateFormHeading(form.getForm());

		TableWrapLayout layout = new TableWrapLayout();

		// There are three columns. Each label takes the first one and each field spans the other
		// two through colspan 2, so every row holds exactly one label and one field.
		layout.numColumns = 3;
		parent.setLayout(layout);

		// This style is shared by both multi-line fields: the text wraps and gets a vertical
		// scroll bar.
		final int styleMulti = SWT.WRAP | SWT.MULTI | SWT.V_SCROLL;

		// Create name label and (read only) text field
		Label label = toolkit.createLabel(parent, "Name");
		label.setLayoutData(new TableWrapData(TableWrapData.LEFT));
		// create new name field
		txtName = toolkit.createText(parent, ecd.getName());
		TableWrapData twd = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
		twd.colspan = 2;
		txtName.setLayoutData(twd);
		// The name is shown but cannot be edited here, and doSave never writes it back.
		RepositoryEditor.setChangeable(txtName, false);

		// Create revision number label and (read only) text field
		label = toolkit.createLabel(parent, "Revision");
		label.setLayoutData(new TableWrapData(TableWrapData.LEFT));
		lblRevision = toolkit.createLabel(parent,
				Long.toString(ecd.getRevision()));

		twd = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
		twd.colspan = 2;
		lblRevision.setLayoutData(twd);

		// Create life cycle state label and (read only) text field
		label = toolkit.createLabel(parent, "State");
		label.setLayoutData(new TableWrapData(TableWrapData.LEFT));
		lblState = toolkit.createLabel(parent,
				ecd.getState().toString());

		twd = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
		twd.colspan = 2;
		lblState.setLayoutData(twd);

		// Create developer description label and (multi line editable) text field
		Label lblDeveloperDescription = toolkit.createLabel(parent,
				"Developer Description");
		lblDeveloperDescription.setLayoutData(new TableWrapData(
				TableWrapData.LEFT));

		// Developer description and licence are the only values on this page that doSave copies
		// back into the entity.
		txtDeveloperDescription = new TextInheritedWidget(parent, styleMulti, ecd.getDeveloperDescription(),
											editor, toolkit);

		twd = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
		twd.heightHint = 60;
		twd.colspan = 2;
		txtDeveloperDescription.setLayoutData(twd);

		// Create licence information label and (multi line editable) text field
		Label lblLicense = toolkit.createLabel(parent, "Licence Information");
		lblLicense.setLayoutData(new TableWrapData(TableWrapData.LEFT));

		txtLicence = 	new TextInheritedWidget(parent, styleMulti, ecd.getLicenceInformation(),
				editor, toolkit);

		twd = new TableWrapData(TableWrapData.FILL, TableWrapData.MIDDLE);
		twd.heightHint = 60;
		twd.colspan = 2;
		txtLicence.setLayoutData(twd);

		// This runs after every widget field has been assigned, so the superclass step sees a
		// fully built page.
		super.createFormContent(managedForm);
	}

	@Override
	public void doSave(final IProgressMonitor monitor) {
		// Until the form content is created the widget fields are still null, so this guard keeps
		// saving an unopened page from throwing.
		if (initialised) {
			ExecutableComponentDescription ecd = getEditor()
					.getEntity();

			ecd.setDeveloperDescription(txtDeveloperDescription.getValue());
			ecd.setLicenceInformation(txtLicence.getValue());
		}
	}
}
