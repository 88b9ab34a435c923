package de.bellero.adept2.ui.processvisualisation.dialogs;

import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ReferencedProcess;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog asking if an Executable Business Process is to be inserted at a node.
 */
@Deprecated
public class EBPDropDialog extends Dialog {

  private ExecutableBusinessProcess ebp;
  private Node node;

  /**
   * Starts false and is changed only by the OK and Cancel listeners; open() returns it once the
   * shell is disposed.
   */
  boolean answer;

  /**
   * Dialog constructor.
   */
  public EBPDropDialog() {
    // Without a parent, a new top-level Shell is created to act as the parent.
    this(new Shell());
  }

  /**
   * Init Dialog as an application modal dialog with a dialog trim.
   * 
   * @param parent parent, shell.
   */
  public EBPDropDialog(Shell parent) {
    this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
  }

  /**
   * Constructor for plugin dialogs.
   * 
   * @param parent the dialogs parent shell
   * @param style the style bits
   */
  public EBPDropDialog(Shell parent, int style) {
    super(parent, style);
  }

  /**
   * Returns the EBP in which this dialog operates
   * 
   * @return the EBP in which this dialog operates
   */
  public ExecutableBusinessProcess getExecutableBusinessProcess() {
    return ebp;
  }

  /**
   * Sets the EBP in which this dialog operates.
   * 
   * @param ebp the EBP in which this dialog is to operate
   */
  public void setExecutableBusinessProcess(Object ebp) {
    // Any argument that is not an ExecutableBusinessProcess fails here with a ClassCastException.
    this.ebp = (ExecutableBusinessProcess) ebp;
  }

  public Node getNode() {
    return node;
  }

  public void setNode(Node node) {
    this.node = node;
  }

  /**
   * Returns the title.
   * 
   * @return title
   */
  public String getTitle() {
    // Requires setNode to have been called first. An empty node name is replaced by the node ID.
    String title = "";
    String name = node.getName();
    if (node.getName().equals("")) {
      name = Integer.toString(node.getID());
    }
    if (ebp instanceof Activity) {
      title = "Plug-In the designated activity at node: '" + name + "'";
    } else {
      title = "Assign the designated process as a subprocess to node '" + name + "'";
    }
    return title;
  }

  /**
   * Open new shell.
   * 
   * @return whether the user confirmed the dialog.
   */
  public boolean open() {
    // Blocks in the event loop until the shell is disposed. Both buttons close the shell, and so
    // does the window trim.
    Shell shell = new Shell(getParent(), getStyle());
    shell.setText(getTitle());
    createContents(shell);
    shell.pack();
    shell.open();
    Display display = getParent().getDisplay();
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    return answer;
  }

  /**
   * Init content and layout of the dialog shell.
   * 
   * @param shell the dialog shell to init
   */
  private void createContents(final Shell shell) {
    shell.setLayout(new GridLayout(3, true));

    Label label = new Label (shell, SWT.NONE);
    String name = node.getName();
    if (node.getName().equals("")) {
      // Unlike the title, the label puts "#" in front of the ID.
      name = "#" + Integer.toString(node.getID());
    }
    // A referenced process shows its template ID and an embedded one shows its template name. Any
    // other type gets the activity text.
    if (ebp instanceof ReferencedProcess) {
      label.setText("Set process '" + ((ReferencedProcess)ebp).getTemplateID() + "' as subprocess at node '" + name + "'");
    } else if (ebp instanceof EmbeddedProcess) {
      label.setText("Set process '" + ((EmbeddedProcess)ebp).getTemplate().getName() + "' as subprocess at node '" + name + "'");
    } else {
      label.setText("Plug-In the designated activity at node: '" + name + "'");
    }

    GridData data = new GridData ();
    // The label spans all three equal columns, so it sits alone on the first row and the buttons
    // share the row below.
    data.horizontalSpan = 3;
    label.setLayoutData(data);

    Button ok = new Button (shell, SWT.PUSH);
    ok.setText ("OK");

    data = new GridData (GridData.FILL_HORIZONTAL);
    ok.setLayoutData (data);
    ok.addSelectionListener (new SelectionAdapter () {
      public void widgetSelected(SelectionEvent event) {
        answer = true;
        shell.close ();
      }
    });

    Button cancel = new Button (shell, SWT.PUSH);
    cancel.setText ("Cancel");
    data = new GridData (GridData.FILL_HORIZONTAL);
    cancel.setLayoutData (data);
    cancel.addSelectionListener (new SelectionAdapter () {
      public void widgetSelected(SelectionEvent event) {
        answer = false;
        shell.close ();
      }
    });

    // Pressing Enter selects OK.
    shell.setDefaultButton (ok);
  }
}
