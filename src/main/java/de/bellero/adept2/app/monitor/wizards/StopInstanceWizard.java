/*
 * Asks on a single page for a stop reason and whether the stop request should reach the instance's
 * running activities. The page becomes complete only when the reason text is not empty and the
 * combo holds a real choice. performFinish then copies the page values into the wizard together
 * with a fixed error code and error state, which callers read through the getters.
 */
package de.bellero.adept2.app.monitor.wizards;

import de.bellero.adept2.model.processmodel.Instance;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard asking for the reason of stopping an instance and whether to stop its running activities.
 */
public class StopInstanceWizard extends Wizard
{

  /**
   * Registers itself on both the text field and the combo, so every edit in either one
   * re-evaluates completeness in modifyText.
   */
  protected class StopInstanceWizardPage extends WizardPage implements
                                                            ModifyListener
  {

    Text txtErrorMessage;

    Combo cmbPropagate;

    /**
     * Method declared on IDialogPage.
     */
    public void createControl(Composite parent)
    {
      Composite container = new Composite(parent, SWT.NONE);
      Layout layout = new GridLayout(2, false);
      container.setLayout(layout);

      GridData gridData = new GridData(SWT.DEFAULT, SWT.TOP, false, false);

      Label lblErrorMessage = new Label(container, SWT.NONE);
      lblErrorMessage.setToolTipText("Provide a reason, why the instance shall be stopped");
      lblErrorMessage.setLayoutData(gridData);
      lblErrorMessage.setText("Reason (error message)");

      this.txtErrorMessage = new Text(container, SWT.BORDER | SWT.MULTI);
      gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
      this.txtErrorMessage.setLayoutData(gridData);
      this.txtErrorMessage.addModifyListener(this);

      Label lblPropagate = new Label(container, SWT.NONE);
      gridData = new GridData(SWT.DEFAULT, SWT.CENTER, false, false);
      lblPropagate.setLayoutData(gridData);
      lblPropagate.setText("Propagate stop request to activities");

      this.cmbPropagate = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
      gridData = new GridData(SWT.FILL, SWT.DEFAULT, false, false);
      this.cmbPropagate.setLayoutData(gridData);
      // Index 0 is an empty entry meaning no choice; index 1 stops the activities and index 2
      // leaves them running.
      this.cmbPropagate.setItems(new String[] { "", "Stop activities", "Leave Activities running" });
      this.cmbPropagate.addModifyListener(this);
      this.cmbPropagate.select(1);

      setControl(container);
    }

    public StopInstanceWizardPage(String title, String description)
    {
      super("StopInstance");
      setTitle(title);
      setDescription(description);
      // Stays incomplete until the first modify event from the reason field or the combo.
      setPageComplete(false);
    }

    public String getStopInstanceErrorMessage()
    {
      return this.txtErrorMessage.getText();
    }

    public boolean propagateToRunningActs()
    {
      // Only index 1 means propagate; index 2, the empty entry and no selection all give false.
      if (this.cmbPropagate.getSelectionIndex() == 1)
        return true;
      return false;
    }

    @Override
    public void modifyText(ModifyEvent e)
    {
      boolean b = true;
      // For example the reason timeout with index 2 gives a complete page, while an empty reason
      // or index 0 or -1 gives an incomplete one.
      if (this.cmbPropagate.getSelectionIndex() == 0
          || this.cmbPropagate.getSelectionIndex() == -1)
        b = false;
      if (this.txtErrorMessage.getText() == null
          || this.txtErrorMessage.getText().length() <= 0)
        b = false;
      setPageComplete(b);
    }

  }

  private final StopInstanceWizardPage stopInstanceWizardPage;

  /**
   * This field and the three below keep their defaults (false, 0, null) until performFinish runs.
   */
  private boolean propagateToRunningActs;

  private long errorCode;

  private String errorState;

  private String errorMessage;

  /**
   * Creates the wizard for stopping the given instance.
   */
  public StopInstanceWizard(Instance instance)
  {
    String title = "Stop instance " + instance.getName();
    String description = String.format("Stop the instance %s of template %s",
                  instance.getName(), instance.getTemplate().getName());
    this.stopInstanceWizardPage = new StopInstanceWizardPage(title,
                                                             description);
    setWindowTitle(title);
  }

  /**
   * Creates the wizard with the given title and description.
   */
  public StopInstanceWizard(String title, String description)
  {
    this.stopInstanceWizardPage = new StopInstanceWizardPage(title,
                                                             description);
    setWindowTitle(title);
  }

  public void addPages()
  {
    super.addPages();
    addPage(this.stopInstanceWizardPage);
  }

  public boolean propagateToRunningActs()
  {
    return this.propagateToRunningActs;
  }

  public long getErrorCode()
  {
    return this.errorCode;
  }

  public String getErrorState()
  {
    return this.errorState;
  }

  public String getErrorMessage()
  {
    return this.errorMessage;
  }

  /**
   * Takes over the settings of the page.
   */
  public boolean performFinish()
  {
    // Values are copied into fields here so the getters still work after the dialog has closed and
    // disposed its widgets.
    this.propagateToRunningActs = this.stopInstanceWizardPage.propagateToRunningActs();
    // fixed error code for stops requested by the user
    this.errorCode = 123;
    this.errorState = "User Abort";
    this.errorMessage = this.stopInstanceWizardPage.getStopInstanceErrorMessage();
    return true;
  }
}
