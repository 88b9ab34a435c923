/*
 * Asks on a single page whether the suspend request should also suspend the instance's running
 * activities. The combo's modify events mark the page complete only for a real choice, and
 * performFinish copies that choice into the wizard, where callers read it through
 * propagateToRunningActs.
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

/**
 * Wizard asking whether to suspend the running activities of an instance as well.
 */
public class SuspendInstanceWizard extends Wizard
{

  protected class SuspendInstanceWizardPage extends WizardPage implements
                                                              ModifyListener
  {

    Combo cmbPropagate;

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets
     * .Composite)
     */
    public void createControl(Composite parent)
    {
      Composite container = new Composite(parent, SWT.NONE);
      Layout layout = new GridLayout(2, false);
      container.setLayout(layout);

      Label lblPropagate = new Label(container, SWT.NONE);
      GridData gridData = new GridData(SWT.DEFAULT, SWT.CENTER, false, false);
      lblPropagate.setLayoutData(gridData);
      lblPropagate.setText("Propagate suspend request to activities");

      this.cmbPropagate = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
      gridData = new GridData(SWT.DEFAULT, SWT.CENTER, false, false);
      this.cmbPropagate.setLayoutData(gridData);
      // Index 0 is an empty entry meaning no choice; index 1 suspends the activities and index 2
      // leaves them running.
      this.cmbPropagate.setItems(new String[] { "", "Suspend activities", "Leave Activities running" });
      this.cmbPropagate.addModifyListener(this);
      this.cmbPropagate.select(1);

      // Puts keyboard focus on the page's only input.
      this.cmbPropagate.setFocus();

      setControl(container);
    }

    public SuspendInstanceWizardPage(String title, String description)
    {
      super("SuspendInstance");
      setTitle(title);
      setDescription(description);
      // Incomplete until the combo sends its first modify event.
      setPageComplete(false);
    }

    public boolean propagateToRunningActs()
    {
      // True only for index 1; the empty entry, index 2 and no selection all give false.
      if (this.cmbPropagate.getSelectionIndex() == 1)
        return true;
      return false;
    }

    @Override
    public void modifyText(ModifyEvent e)
    {
      boolean b = true;
      // Index 0 (the empty entry) and -1 (nothing selected) keep the page incomplete; index 1 or 2
      // completes it.
      if (this.cmbPropagate.getSelectionIndex() == 0
          || this.cmbPropagate.getSelectionIndex() == -1)
        b = false;
      setPageComplete(b);
    }
  }

  private final SuspendInstanceWizardPage suspendInstanceWizardPage;

  /**
   * False until performFinish copies the page's choice.
   */
  private boolean propagateToRunningActs;

  /**
   * Creates the wizard for suspending the given instance.
   */
  public SuspendInstanceWizard(Instance instance)
  {
    String title = "Suspend instance " + instance.getName();
    String description = String.format("Suspend the instance %s of template %s",
                                       instance.getName(),
                                       instance.getTemplate().getName());
    this.suspendInstanceWizardPage = new SuspendInstanceWizardPage(title,
                                                                   description);
    setWindowTitle(title);
  }

  /**
   * Creates the wizard with the given title and description.
   */
  public SuspendInstanceWizard(String title, String description)
  {
    this.suspendInstanceWizardPage = new SuspendInstanceWizardPage(title,
                                                                   description);
    setWindowTitle(title);
  }

  public void addPages()
  {
    super.addPages();
    addPage(this.suspendInstanceWizardPage);
  }

  public boolean propagateToRunningActs()
  {
    return this.propagateToRunningActs;
  }

  /**
   * Takes over the settings of the page.
   */
  public boolean performFinish()
  {
    // Copied here so the value survives disposal of the page's widgets when the dialog closes.
    this.propagateToRunningActs = this.suspendInstanceWizardPage.propagateToRunningActs();
    return true;
  }

}
