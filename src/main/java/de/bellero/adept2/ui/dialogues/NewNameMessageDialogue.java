package de.bellero.adept2.ui.dialogues;

import de.bellero.adept2.util.i18n.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialogue which requests a new name from the user.
 * The Ok button is only enabled if the input differs from the old name.
 */
public class NewNameMessageDialogue extends MessageDialog {
	
	/** A name chosen by the user*/
	String name;
	
	/** The old name for which a new name is requested*/
	String oldName;
	
	
	/**
	 * Constructor
	 * 
	 * @param parentShell the parent Shell, or null to create a top-level shell
	 * @param oldName 	  an old name for which a new name is requested
	 */
	public NewNameMessageDialogue(Shell parentShell, String oldName) {
		// Title, message and button labels are fixed English texts here. The constructor taking
		// Messages localises them.
		super(parentShell, "Name Conflict", null, String.format("Enter a new name for '%s':", oldName), 0, 0,
				IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL);
		this.oldName = oldName;
		// name starts as the old name, so getName returns the old name when the text is never
		// edited.
		this.name = this.oldName;
	}
	
	
	/**
	 * Constructor
	 * 
	 * @param parentShell the parent Shell, or null to create a top-level shell
	 * @param oldName 	  an old name for which a new name is requested
	 * @param messages	  a reference to an instance of {@link Messages}
	 */
	public NewNameMessageDialogue(Shell parentShell, String oldName, Messages messages) {
		super(parentShell, messages.getString("Dia.Title"), null, messages.getString("Dia.Lbl", oldName), 0, 0,
				messages.getString("Button.OK"), messages.getString("Button.Cancel"));
		this.oldName = oldName;
		this.name = this.oldName;
	}
	
	
	/**
	 * Creates an Ok button disabled by default.
	 * An identifier of the button is {@link IDialogConstants}.OK_ID.
	 * 
	 * @param parent is the composite to which a button is added
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// be sure to call superclass
		super.createButtonsForButtonBar(parent);
		
		// disables a default Ok button
		Button bt_ok = getButton(IDialogConstants.OK_ID);
		// OK stays disabled until the entered text differs from the old name.
		bt_ok.setEnabled(false);
	}
	

	
	/**
	 * Creates a custom area for this dialogue.
	 * This area contains a Text field where an input can be made.
	 * 
	 * @param parent is the composite, inside which the custom area is drawn (set)
	 */
	protected Control createCustomArea(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;				// no special margin around the text field
		comp.setLayout(layout);
		
		// set the parent layout data as the comp one
		Object data = parent.getLayoutData();
		// The parent's layout data is widened to fill horizontally, and the same object is then
		// assigned to comp.
		if (data instanceof GridData) {
			((GridData)data).grabExcessHorizontalSpace = true;
			((GridData)data).horizontalAlignment = GridData.FILL;
			
		}
		comp.setLayoutData(data);
		
		// text field
		final Text text = new Text(comp, SWT.BORDER);
		// Lets the text field take the full width of comp.
		data = new GridData();
		((GridData)data).grabExcessHorizontalSpace = true;
		((GridData)data).horizontalAlignment = GridData.FILL;
		text.setLayoutData(data);
		
		// set text value to the old name by default
		text.setText(oldName);
		
		// a method to catch text changes in the text field
		text.addModifyListener(new ModifyListener() {
			/**
			 * Takes the value entered in the field and sets it as a name.
			 * Enables Ok button if the name is not equal to the old one.
			 * 
			 * @param e is an event caught by the method (modification of the text)
			 */
			@Override
			public void modifyText(ModifyEvent e) {
				// set the value
				name = text.getText();
				
				// get the Ok button again to swap its state
				Button bt_ok = getButton(IDialogConstants.OK_ID);
				// The comparison is exact and case-sensitive. An empty input or a change in
				// whitespace alone also enables OK. The initial setText runs before this listener
				// is added, so it does not trigger this check.
				bt_ok.setEnabled(!name.equals(oldName));
			}
		});
		
		// some space
		new Label(comp, SWT.NONE);
		// Two empty labels add vertical space below the text field.
		new Label(comp, SWT.NONE);
		
		return comp;
	}
	
	
	/**
	 * Retrieves the name set by the user in the field of the dialogue area
	 * @return the new name for the target object, or the old name if no input has been made
	 */
	public String getName() {
		// This returns the last typed text whether or not the dialog was confirmed.
		return name;
	}
}
