/*
 * Asks the user for an activity template UUID and shows every process template in the repository
 * that uses it. Input comes from the nested InputBox, a small modal SWT dialog that runs its own
 * event loop and returns the typed text, or null when it is closed without OK. The text is parsed
 * as a UUID and sent to the process repository's usage search. The returned proxies are then
 * listed in a message box.
 */
package de.bellero.adept2.ui.processrepositorybrowser.actions;

import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processrepository.ProcessRepository;
import de.bellero.adept2.model.processmodel.TemplateProxy;
import de.bellero.adept2.ui.processrepositorybrowser.Activator;

import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FindActivityAction extends AbstractProcessRepositoryViewAction
{
	
	@Override
	public void run(IAction action)
	{
		
		// open() blocks until the dialog is closed. It returns null on Cancel or when the window
		// is closed, and in that case nothing else happens.
		InputBox inBox = new InputBox(view.getSite().getShell(), SWT.ICON_QUESTION);
        inBox.setMessage("Please enter the UUID of the activity template to find.");
        String uuid = inBox.open();
		if (uuid != null)
		{
			AdministrationService service = Activator.getDefault().getAdministrationService();
			UUID uuidToFind;
			try
			{
				// Input that cannot be parsed, including an empty string, shows an error box and
				// ends the action without querying the repository.
				uuidToFind = UUID.fromString(uuid);
			}
			catch (IllegalArgumentException e)
			{
				MessageBox errBox = new MessageBox(view.getSite().getShell(), SWT.ICON_ERROR | SWT.OK);
				errBox.setMessage("\"" + uuid + "\" is not a valid UUID.");
				errBox.open();
				return;
			}
			ProcessRepository procRep = service.getProcessRepository();
			
			// The search uses the current session token from the administration service.
			Set<TemplateProxy> result = procRep.findUsageOfActivityTemplate(service.getSessionToken(), uuidToFind);
			
			StringBuilder out = new StringBuilder();
			out.append("Processes containing activity ")
			   .append(uuidToFind)
			   .append(":\n\n");
			
			// Each proxy adds one line of the form "name: description (id)". An empty result
			// leaves only the header line.
			for (TemplateProxy proxy : result)
			{
				out.append(proxy.getName())
				   .append(": ")
				   .append(proxy.getDescription())
				   .append(" (")
				   .append(proxy.getID())
				   .append(")\n");
			}
			MessageBox msgBox = new MessageBox(view.getSite().getShell());
			msgBox.setMessage(out.toString());
			msgBox.open();
		}
	}
	
	/**
	 * A modal prompt with an icon, a message label, a single-line text field and Cancel/OK
	 * buttons. The shell is built in the constructor and disposed when the dialog closes, so each
	 * instance is meant to be opened once.
	 */
	public static class InputBox extends Dialog
	{
		/**
		 * The shell is owned by this dialog. Disposing it is what ends the loop in open().
		 */
		Shell shell;

        private Label label;
        private String message;
        /**
         * Stays null unless OK is pressed, which is how open() reports a cancel.
         */
        String result;
		public InputBox(Shell parent, int style)
		{
			super(parent, checkStyle(style));
			shell = new Shell(parent, SWT.DIALOG_TRIM | checkStyle(style));
			shell.setText(getText());
            // Two columns: the icon on the left and the message body on the right. The footer
            // spans both columns.
            shell.setLayout(new GridLayout(2, false));
            
            Label image = new Label(shell, SWT.CENTER);
            image.setImage(shell.getDisplay().getSystemImage(checkImageStyle(style)));
            
            Composite body = new Composite(shell, SWT.NONE);
            GridData data0 = new GridData();
            data0.grabExcessHorizontalSpace = true;
            data0.grabExcessVerticalSpace = true;
            data0.horizontalAlignment = GridData.FILL;
            data0.verticalAlignment = GridData.FILL;
            body.setLayoutData(data0);
            GridLayout layout0 = new GridLayout();
            body.setLayout(layout0);
            
            label = new Label(body, SWT.LEFT);
            GridData data1 = new GridData();
            data1.grabExcessHorizontalSpace = true;
            data1.grabExcessVerticalSpace = true;
            data1.horizontalAlignment = GridData.FILL;
            data1.verticalAlignment = GridData.FILL;
            label.setLayoutData(data1);
            
            final Text text = new Text(body, SWT.SINGLE | SWT.BORDER);
            GridData data2 = new GridData();
            data2.grabExcessHorizontalSpace = true;
            data2.horizontalAlignment = GridData.FILL;
            text.setLayoutData(data2);
            
            Composite footer = new Composite(shell, SWT.NONE);
            GridData data3 = new GridData();
            data3.grabExcessHorizontalSpace = true;
            data3.horizontalAlignment = GridData.FILL;
            // The span of 2 places the button row under both the icon and the body.
            data3.horizontalSpan = 2;
            footer.setLayoutData(data3);
            RowLayout layout1 = new RowLayout();
            layout1.justify = true;
            layout1.fill = true;
            footer.setLayout(layout1);
            
            Button cancel = new Button(footer, SWT.PUSH);
            cancel.setText("  Cancel  ");
            cancel.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    // The dialog closes without touching result, so open() returns null.
                    shell.dispose();
                }
            });
            
            final Button ok = new Button(footer, SWT.PUSH);
            ok.setText("    OK    ");
            ok.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    // The text is copied before dispose, because the Text widget cannot be read
                    // after the shell is disposed.
                    result = text.getText();
                    shell.dispose();
                }
            });
            // Pressing Enter in the text field triggers OK.
            shell.setDefaultButton(ok);
        }
		
        /**
         * Reduces a style to exactly one modality flag, checked in the order system, primary,
         * application. For example, PRIMARY_MODAL|ICON_QUESTION gives PRIMARY_MODAL, and
         * ICON_QUESTION alone falls through to APPLICATION_MODAL.
         */
        protected static int checkStyle(int style) {
            if ((style & SWT.SYSTEM_MODAL) == SWT.SYSTEM_MODAL) {
                return SWT.SYSTEM_MODAL;
            }
            if ((style & SWT.PRIMARY_MODAL) == SWT.PRIMARY_MODAL) {
                return SWT.PRIMARY_MODAL;
            }
            if ((style & SWT.APPLICATION_MODAL) == SWT.APPLICATION_MODAL) {
                return SWT.APPLICATION_MODAL;
            }
            return SWT.APPLICATION_MODAL;
        }

        /**
         * Picks the first icon flag present, in the order error, information, question, warning,
         * working, and returns SWT.NONE when none is set. ICON_QUESTION, as used by the callers,
         * yields the question image.
         */
        protected static int checkImageStyle(int style) {
            if ((style & SWT.ICON_ERROR) == SWT.ICON_ERROR) {
                return SWT.ICON_ERROR;
            }
            if ((style & SWT.ICON_INFORMATION) == SWT.ICON_INFORMATION) {
                return SWT.ICON_INFORMATION;
            }
            if ((style & SWT.ICON_QUESTION) == SWT.ICON_QUESTION) {
                return SWT.ICON_QUESTION;
            }
            if ((style & SWT.ICON_WARNING) == SWT.ICON_WARNING) {
                return SWT.ICON_WARNING;
            }
            if ((style & SWT.ICON_WORKING) == SWT.ICON_WORKING) {
                return SWT.ICON_WORKING;
            }
            return SWT.NONE;
        }
		@Override
		public void setText(String string) {
			// Updates both the Dialog's text and the shell title, so they stay the same.
			super.setText(string);
			shell.setText(string);
		}
		public String getMessage() {
            return message;
        }
        public void setMessage(String message) {
            // SWT.error with ERROR_NULL_ARGUMENT throws an IllegalArgumentException, so null never
            // reaches the label.
            if (message == null) SWT.error(SWT.ERROR_NULL_ARGUMENT);
            this.message = message;
            // The label is created in the constructor, so this can be called any time before
            // open().
            label.setText(message);
        }
		
		public String open()
		{
			// Packing sizes the shell to the message set before the call.
			shell.pack();
			shell.open();
			shell.layout();
			// This is a local event loop. It dispatches events until OK, Cancel or closing the
			// window disposes the shell.
			while (!shell.isDisposed())
			{
				if (!shell.getDisplay().readAndDispatch())
				{
					shell.getDisplay().sleep();
				}
			}
			return result;
		}
	}

}
