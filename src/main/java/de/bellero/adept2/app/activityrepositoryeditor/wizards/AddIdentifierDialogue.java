/*
 * A dialog for naming and describing a new parameter identifier. The constructor creates the
 * identifier up front, with a random UUID, the default name, an empty description and development
 * state. The dialog area offers a single-line name field and a multi-line description field. Only
 * OK copies their text into the identifier. getNewIdentifier returns that same object whether or
 * not OK was pressed, so the dialog's return code tells the two cases apart.
 */
package de.bellero.adept2.app.activityrepositoryeditor.wizards;

import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.util.UUIDTools;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A dialogue to create a new parameter {@link Identifier}.
 */
public class AddIdentifierDialogue extends Dialog
{
	private final Identifier identifier;

	private final String defaultName;

	private Text txtName;

	private Text txtDescription;
	
	private final FormToolkit toolkit;

	
	/**
	 * Constructor.
	 * @param parentShell
	 * @param amf
	 * @param defaultName
	 * @param toolkit
	 */
	public AddIdentifierDialogue(Shell parentShell, ActivityModelFactory amf, String defaultName, FormToolkit toolkit)
	{
		super(parentShell);

		// makes the dialogue resizable
		setShellStyle(getShellStyle() | SWT.RESIZE);

		// Because it is built here, getNewIdentifier never returns null; after Cancel it still
		// holds defaultName and an empty description.
		identifier = amf.createIdentifier(UUIDTools.createRandomUUID(), defaultName, "", 0l, State.IN_DEVELOPMENT, null, null);
		this.defaultName = defaultName;
		
		this.toolkit = toolkit;
	}

	/**
	 * @see Dialog#createDialogArea(Composite)
	 */
	protected Control createDialogArea(Composite parent)
	{
		getShell().setText("Add new Parameter Identifier");
		Composite container = toolkit.createComposite(parent, SWT.BORDER); 
		GridLayout containerLayout = new GridLayout(2, false);
		// Leaves 20 pixels of margin around the two-column label/field grid.
		containerLayout.marginWidth = 20;
		containerLayout.marginHeight = 20;
		containerLayout.horizontalSpacing = 10;
		containerLayout.verticalSpacing = 7;
		container.setLayout(containerLayout);
		container.setLayoutData(GridDataFactory.gg());
		
		
		Label nameLabel = toolkit.createLabel(container, "Name");
		nameLabel.setLayoutData(GridDataFactory.lt());
		
		txtName = toolkit.createText(container, defaultName, SWT.SINGLE);
		txtName.setLayoutData(GridDataFactory.gt());

		Label descLabel = toolkit.createLabel(container, "Description");
		descLabel.setLayoutData(GridDataFactory.lt());
		
		txtDescription = toolkit.createText(container, "", SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		// With gt() the box widens with the dialog but never grows taller; the hints set its
		// starting size at 250 by 60 pixels.
		GridData gd = GridDataFactory.gt();
		gd.heightHint = 60;
		gd.widthHint = 250;
		txtDescription.setLayoutData(gd);
		
		toolkit.paintBordersFor(container);

		return container;
	}

	/**
	 * @see Dialog#okPressed()
	 */
	@Override
	protected void okPressed()
	{
		// The texts are read before super.okPressed closes the dialog, since closing disposes the
		// text widgets.
		identifier.setName(txtName.getText());
		identifier.setDescription(txtDescription.getText());

		super.okPressed();
	}

	public Identifier getNewIdentifier()
	{
		return identifier;
	}
}
