/*
 * Opens an instance watch editor for an instance ID that the user types in. The inner dialogue
 * offers two linked ways to enter the ID: a UUID string, or its high and low 64-bit halves as
 * decimal numbers. Every valid entry in one form rewrites the other form and stores the parsed
 * value in the shared uuid field. Every invalid entry clears that field and disables the Open
 * button. After the dialogue returns OK, run swaps the entered ID for the instance's logical ID if
 * the instance manager knows one. It then opens the watch editor on that ID and reports any editor
 * failure through StatusTools.
 */
package de.bellero.adept2.app.monitor.actions;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.editors.InstanceWatchEditor;
import de.bellero.adept2.app.monitor.editors.InstanceWatchInput;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.ui.statushandling.StatusTools;

import java.util.UUID;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;

/**
 * Action that allows to open a dialogue for entering an instance ID and then opening a watch editor for that instance.
 * 
 */
public class OpenInstanceByIDAction implements IWorkbenchWindowActionDelegate
{
	/**
	 * Non-static inner class, so it writes the outer uuid field directly; run reads that field
	 * once the dialogue closes.
	 */
	private final class UUIDDialogue extends TitleAreaDialog {
		private Text txtString;
		private Text txtIDHigh;
		private Text txtIDLow;
		private Button btnLongs;
		private Button btnString;

		private UUIDDialogue( Shell parentShell ) {
			super( parentShell );
			// nothing special to be done here
		}


		@Override
		protected void createButtonsForButtonBar( Composite parent ) {
			// Open starts disabled and is enabled only by setErrorMessage(null), which runs only
			// after a valid ID has been parsed.
			createButton( parent, IDialogConstants.OK_ID, IDialogConstants.OPEN_LABEL, true ).setEnabled( false );
			createButton( parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false );
		}


		/**
		 * Creates the dialogue area returned from the dialogue
		 * 
		 * @param parent
		 *            the parent composite of the dialogue
		 * @return the computed dialogue area of this dialogue as control
		 */
		@Override
		protected Control createDialogArea( Composite parent ) {
			getShell().setText( "Enter the ID of the Instance to be opened..." );

			// create composite
			Composite composite = new Composite( parent, SWT.NONE );
			GridData gridData = new GridData( SWT.FILL, SWT.FILL, true, true );
			composite.setLayoutData( gridData );
			// Three columns: each radio button takes one cell, and the string field spans the
			// other two, matching the high and low fields in the row below.
			composite.setLayout( new GridLayout( 3, false ) );

			// UUID-String - Field
			btnString = new Button( composite, SWT.RADIO );
			btnString.setText( "UUID-String" );
			txtString = new Text( composite, SWT.BORDER );
			gridData = new GridData( SWT.FILL, SWT.FILL, true, false );
			gridData.horizontalSpan = 2;
			gridData.grabExcessHorizontalSpace = true;
			txtString.setLayoutData( gridData );
			txtString.addModifyListener( new ModifyListener() {
				@Override
				public void modifyText( ModifyEvent ev ) {
					validate( true );
				}
			} );
			txtString.addFocusListener( new FocusAdapter() {
				// Focusing the string field selects its radio button, which tells validate which
				// group is the one being edited.
				public void focusGained( FocusEvent e ) {
					btnString.setSelection( true );
					btnLongs.setSelection( false );
				}
			} );

			// High and Low
			btnLongs = new Button( composite, SWT.RADIO );
			btnLongs.setText( "High / Low IDs" );
			txtIDHigh = new Text( composite, SWT.BORDER );
			gridData = new GridData( SWT.FILL, SWT.FILL, true, false );
			txtIDHigh.setLayoutData( gridData );
			txtIDHigh.addModifyListener( new ModifyListener() {
				public void modifyText( ModifyEvent e ) {
					validate( false );
				}
			} );
			// One listener is shared by both number fields, since focusing either one means the
			// high / low form is being edited.
			FocusListener idFocusListener = new FocusAdapter() {
				public void focusGained( FocusEvent e ) {
					btnLongs.setSelection( true );
					btnString.setSelection( false );
				}
			};
			txtIDHigh.addFocusListener( idFocusListener );
			txtIDLow = new Text( composite, SWT.BORDER );
			gridData = new GridData( SWT.FILL, SWT.FILL, true, false );
			txtIDLow.setLayoutData( gridData );
			txtIDLow.addModifyListener( new ModifyListener() {
				public void modifyText( ModifyEvent e ) {
					validate( false );
				}
			} );
			txtIDLow.addFocusListener( idFocusListener );

			txtString.setFocus();
			btnLongs.traverse(SWT.TRAVERSE_NONE);
			btnString.traverse(SWT.TRAVERSE_NONE);

			return composite;
		}


		/**
		 * Validates the entry in the given text field
		 * 
		 * @param stringUUID
		 *            whether the UUID string field or the high / low fields have been modified
		 */
		private void validate( boolean stringUUID ) {
			// Only the group whose radio button is selected is parsed. The setText calls below
			// fire the other group's modify listeners, and that group's radio button is not
			// selected, so the update does not echo back and loop. For example, the string
			// 00000000-0000-0001-0000-000000000002 fills in high 1 and low 2.
			if ( stringUUID ) {
				if ( btnString.getSelection() ) {
					try {
						uuid = UUID.fromString( txtString.getText() );
						txtIDHigh.setText( Long.toString( uuid.getMostSignificantBits() ) );
						txtIDLow.setText( Long.toString( uuid.getLeastSignificantBits() ) );
						setErrorMessage( null );
					}
					catch( IllegalArgumentException e ) {
						setErrorMessage( "Please enter a valid UUID (format xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx)" );
					}
				}
			}
			else {
				if ( btnLongs.getSelection() ) {
					try {
						// Both fields must parse as signed decimal longs; an empty or non-numeric
						// field raises NumberFormatException and shows the error.
						long idHigh = Long.parseLong( txtIDHigh.getText() );
						long idLow = Long.parseLong( txtIDLow.getText() );
						uuid = new UUID( idHigh, idLow );
						txtString.setText( uuid.toString() );
						setErrorMessage( null );
					}
					catch( NumberFormatException e ) {
						setErrorMessage( "Please the two numbers building the UUID." );
					}
				}
			}
		}


		@Override
		public void setErrorMessage( String newErrorMessage ) {
			super.setErrorMessage( newErrorMessage );
			if ( newErrorMessage != null ) {
				uuid = null;
			}
			getButton( IDialogConstants.OK_ID ).setEnabled( newErrorMessage == null );
		}
	}


	private IWorkbenchWindow window;

	/**
	 * Written by the dialogue while the user types, and then replaced in run by the logical
	 * instance ID when one exists.
	 */
	private UUID uuid;


	/**
	 * @see IWorkbenchWindowActionDelegate#dispose()
	 */
	@Override
	public void dispose() {
		// nothing done here
	}


	/**
	 * @see IWorkbenchWindowActionDelegate#init(IWorkbenchWindow)
	 */
	@Override
	public void init( IWorkbenchWindow window ) {
		this.window = window;
	}


	/**
	 * @see IActionDelegate#run(IAction)
	 */
	@Override
	public void run( IAction action ) {

		// Display a dialogue and ask the user for the instance ID to be opened
		Dialog d = new UUIDDialogue( window.getShell() );
		// Cancel ends the action; OK can only be pressed while the uuid field holds a parsed
		// value.
		if ( d.open() != Window.OK ) {
			return;
		}

		// Get the logical instance ID if there is one and open a watch editor
		AdministrationService service = Activator.getDefault().getAdministrationService();
		UUID logicalUUID = service.getProcessManager().getInstanceManager()
				.getLogicalInstanceID( service.getSessionToken(), uuid );
		// When the instance manager returns no logical ID, the ID the user typed is used
		// unchanged.
		uuid = (logicalUUID != null ? logicalUUID : uuid);

		InstanceWatchInput input = new InstanceWatchInput( uuid );
		try {
			window.getActivePage().openEditor( input, InstanceWatchEditor.ID );
		}
		catch( PartInitException e ) {
			String msg = "The editor for the instance with ID '%s' could not be opened.";
			String message = String.format( msg, uuid );
			StatusTools.handleErrorStatus( Activator.getDefault().getPluginID(), message, e );
		}
	}


	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	@Override
	public void selectionChanged( IAction action, ISelection selection ) {
		// nothing done here
	}

}
