package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.model.common.State;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * The Class ECDGeneralSection.
 */
public class ECDGeneralSection extends Composite
	implements
	ModifyListener
{

	/**
	 * The title and description are kept here but are only read in the constructor, where they are
	 * passed to the inner section.
	 */
	protected String			sectionTitle;
	protected String			sectionDescription;
	protected FormToolkit		toolkit;
	protected RepositoryEditor	editor;
	protected Text				txtName;

	protected Text				txtDescription;
	protected Label				lblRevision;
	protected Label				lblState;
	/**
	 * This flag only decides whether the description and licence fields are editable. The name
	 * field is read-only in every case.
	 */
	protected boolean			isReadOnly;

	private Text				txtLicence;


	/**
	 * Instantiates a new ECD general section.
	 * 
	 * @param parent
	 *            the parent
	 * @param style
	 *            the style
	 * @param sectionTitle
	 *            the section title
	 * @param sectionDescription
	 *            the section description
	 * @param editor
	 *            the editor
	 * @param readonly
	 *            the readonly
	 * @param name
	 *            the name
	 * @param description
	 *            the description
	 * @param licenceInformation
	 *            the licence information
	 * @param revision
	 *            the revision
	 * @param state
	 *            the state
	 * @param toolkit
	 *            the toolkit
	 * @param collapseable
	 *            the collapseable
	 */
	public ECDGeneralSection(Composite parent, int style, String sectionTitle,
		String sectionDescription, RepositoryEditor editor, boolean readonly, String name,
		String description,
		String licenceInformation, long revision,
		State state, FormToolkit toolkit, boolean collapseable)
	{
		// The caller's style is not applied to this composite. It is merged into the section style
		// below instead.
		super(parent, SWT.NONE);
		this.sectionTitle = sectionTitle;
		this.sectionDescription = sectionDescription;
		this.editor = editor;
		this.isReadOnly = readonly;

		// Fields start as null until their widgets exist. The getters and setters check for null
		// and then return an empty string or do nothing.
		this.txtDescription = null;
		this.txtName = null;
		this.lblRevision = null;
		this.lblState = null;

		// Title bar and description are always shown. The twistie is added only when collapseable
		// is true, which lets the user fold the section.
		int usedStyle = style | Section.TITLE_BAR | Section.DESCRIPTION;
		if (collapseable)
			usedStyle |= Section.TWISTIE;

		// This outer layout has one column and no margins, so the section fills the composite
		// without extra inset.
		TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = 1;
		layout.bottomMargin = 0;
		layout.topMargin = 0;
		layout.leftMargin = 0;
		layout.rightMargin = 0;
		this.setLayout(layout);

		Section section = toolkit.createSection(this, usedStyle);
		section.setText(sectionTitle);
		section.setDescription(sectionDescription);
		section.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));

		// The client uses two columns, with a label on the left and its value on the right. Each
		// pair of widgets created below forms one row, in creation order.
		Composite client = toolkit.createComposite(section);
		layout = new TableWrapLayout();
		layout.numColumns = 2;
		layout.bottomMargin = 0;
		layout.topMargin = 0;
		layout.leftMargin = 0;
		layout.rightMargin = 0;
		client.setLayout(layout);

		Label label = toolkit.createLabel(client, "Name:");
		label.setLayoutData(new TableWrapData(TableWrapData.LEFT, TableWrapData.MIDDLE));
		this.txtName = toolkit.createText(client, name);
		this.txtName.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.MIDDLE));
		// The name can never be typed into, whatever readonly is. Only setName changes it.
		this.txtName.setEditable(false);

		label = toolkit.createLabel(client, "Revision:");
		label.setLayoutData(new TableWrapData(TableWrapData.LEFT, TableWrapData.MIDDLE));
		this.lblRevision = toolkit.createLabel(client, Long.toString(revision));
		this.lblRevision.setLayoutData(new TableWrapData(TableWrapData.LEFT, TableWrapData.MIDDLE));

		label = toolkit.createLabel(client, "Current State:");
		label.setLayoutData(new TableWrapData(TableWrapData.LEFT, TableWrapData.MIDDLE));
		// state must not be null, since its toString() is shown as the label text.
		this.lblState = toolkit.createLabel(client, state.toString());
		this.lblState.setLayoutData(new TableWrapData(TableWrapData.LEFT, TableWrapData.MIDDLE));

		label = toolkit.createLabel(client, "Developer Description:");
		// The label is top-aligned so it lines up with the first line of the 90-pixel multi-line
		// field next to it.
		label.setLayoutData(new TableWrapData(TableWrapData.LEFT, TableWrapData.TOP));
		this.txtDescription = toolkit.createText(client, description, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		TableWrapData twd = new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.MIDDLE);
		twd.heightHint = 90;
		this.txtDescription.setLayoutData(twd);
		this.txtDescription.setEditable(!this.isReadOnly);
		// Any change to this field marks the editor dirty through modifyText.
		this.txtDescription.addModifyListener(this);

		label = toolkit.createLabel(client, "Licence Information:");
		label.setLayoutData(new TableWrapData(TableWrapData.LEFT, TableWrapData.TOP));
		this.txtLicence = toolkit.createText(client, licenceInformation, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		twd = new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.MIDDLE);
		twd.heightHint = 90;
		this.txtLicence.setLayoutData(twd);
		this.txtLicence.setEditable(!this.isReadOnly);
		this.txtLicence.addModifyListener(this);

		// The client has to be handed to the section, which places it below the title and hides it
		// while a twistie section is collapsed.
		section.setClient(client);

	}

	/**
	 * Gets the developer description.
	 * 
	 * @return the developer description
	 */
	public String getDeveloperDescription()
	{
		if (this.txtDescription != null)
			return this.txtDescription.getText();
		else
			return "";
	}


	/**
	 * Sets the developer description.
	 * 
	 * @param description
	 *            the new developer description
	 */
	public void setDeveloperDescription(String description)
	{
		// SWT fires a modify event on setText, so calling this also marks the editor dirty.
		if (this.txtDescription != null)
			this.txtDescription.setText(description);
	}


	/**
	 * Sets the licence information.
	 * 
	 * @param licence
	 *            the new licence information
	 */
	public void setLicenceInformation(String licence)
	{
		if (this.txtLicence != null)
			this.txtLicence.setText(licence);
	}


	/**
	 * Gets the licence information.
	 * 
	 * @return the licence information
	 */
	public String getLicenceInformation()
	{
		if (this.txtLicence != null)
			return this.txtLicence.getText();
		else
			return "";
	}


	/**
	 * Sets the name.
	 * 
	 * @param name
	 *            the new name
	 */
	public void setName(String name)
	{
		if (this.txtName != null)
			this.txtName.setText(name);
	}


	/**
	 * Sets the revision.
	 * 
	 * @param revision
	 *            the new revision
	 */
	public void setRevision(long revision)
	{
		if (this.lblRevision != null)
			this.lblRevision.setText(Long.toString(revision));
	}


	/**
	 * Sets the state.
	 * 
	 * @param state
	 *            the new state
	 */
	public void setState(State state)
	{
		// state must not be null.
		if (this.lblState != null)
			this.lblState.setText(state.toString());

	}

	@Override
	public void modifyText(ModifyEvent e)
	{
		// Only the two editable fields mark the editor dirty, so name, revision and state updates
		// do not. With no editor, nothing is recorded.
		if ((e.widget == this.txtDescription || e.widget == txtLicence) && this.editor != null)
			this.editor.setDirty(true);
	}
}
