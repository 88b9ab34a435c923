package de.bellero.adept2.app.monitor.actions.instancecontrol.jobs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Custom {@link MessageDialog} class that displays the given text in a non-editable text field.
 *
 */
public final class MessageDialogueWithTextField extends MessageDialog
{

  private final String summary;


  /**
   * @param success whether to show an information dialogue instead of a warning dialogue
   */
  public MessageDialogueWithTextField(Shell parentShell, String dialogueTitle, String dialogueMessage, String summary, boolean success)
  {
    // Index 0 makes the only button, OK, the default button.
    super(parentShell, dialogueTitle, null, dialogueMessage, success ? MessageDialog.INFORMATION : MessageDialog.WARNING,
        0, new String[] { IDialogConstants.OK_LABEL });

    this.summary = summary;
  }

  @Override
  protected Control createCustomArea(Composite parent)
  {
    // create a read-only text field at the space reserved for custom content
    Text text = new Text(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.READ_ONLY);
    // SWT rejects a null text, so summary must not be null.
    text.setText(this.summary);

    return text;
  }

}
