/*
 * Collects restart settings in a JFace wizard: whether to use the latest template version, which
 * status to give the existing instance, and, when a single instance is given, the input values for
 * the new one. The pages write their choices straight into the wizard's fields through widget
 * listeners, and performFinish only confirms, so callers read useLatestVersion, getExecStatus and
 * getInputValues once the wizard has finished. The input page is added only for a single instance.
 * On entering, it asks RestartInstancesJob for the target template, lists that template's input
 * parameters and prefills each one whose name and type match a non-null value of the existing
 * instance.
 */
package de.bellero.adept2.app.monitor.wizards;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.actions.instancecontrol.jobs.RestartInstancesJob;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.defaultimplementation.CloseIgnoringWrapper;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.ui.util.FontTools;
import de.bellero.adept2.ui.util.jface.viewers.ParameterValuesUIComponent;
import de.bellero.adept2.ui.util.wizard.ExtendedWizardPage;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Wizard with settings for the restart of one or multiple instances.
 */
public class RestartInstanceWizard
extends Wizard
{
  /**
   * Parallel to STATUS_SELECTION_IES: the combo's selection index picks the entry at the same
   * index there, so both arrays must keep the same length and order, and index 0 is the default
   * choice.
   */
  protected final String[] STATUS_SELECTION_TEXT = { "Abort", "Abort Softly", "Suspend", "Suspend Softly", "Continue" };
  // "Continue" maps to null, i.e. the status of the existing instance is not changed
  protected final InstanceExecutionStatus[] STATUS_SELECTION_IES = { InstanceExecutionStatus.IE_ABORTED, InstanceExecutionStatus.IE_SOFTLY_ABORTED, InstanceExecutionStatus.IE_SUSPENDED, InstanceExecutionStatus.IE_SOFTLY_SUSPENDED, null };

  /**
   * Replaced in the single-instance constructor, so addPages adds whichever page the last
   * constructor run left here.
   */
  private GeneralOptionsPage generalPage;
  /**
   * Stays null unless an instance reference is given, and addPages then leaves the input page out.
   */
  private InputValuesPage inputValuesPage;

  /**
   * Written by the checkbox listener on the general page and read by the input page when it is
   * entered, to choose the template.
   */
  private boolean useLatestVersion;

  /**
   * Null until the general page's control is built, which sets it to the first combo entry;
   * afterwards it follows the combo selection.
   */
  private InstanceExecutionStatus status;

  /**
   * Defines the generic window properties.
   */
  public RestartInstanceWizard()
  {
    super();

    setWindowTitle("Restart process instances");

    this.useLatestVersion = false;

    this.status = null;
    this.generalPage = new GeneralOptionsPage();
  }

  /**
   * If an instance is handed over, its input values can be verified and updated.
   * 
   * @param instanceRef Instance to restart.
   */
  public RestartInstanceWizard(InstanceReference instanceRef)
  {
    // Runs the default constructor first for the window title and defaults, then swaps in a
    // general page bound to the instance.
    this();

    this.generalPage = new GeneralOptionsPage(instanceRef);
    this.inputValuesPage = new InputValuesPage(instanceRef);
  }

  @Override
  public void addPages()
  {
    super.addPages();
    addPage(this.generalPage);
    if (this.inputValuesPage != null)
      addPage(this.inputValuesPage);
  }

  /**
   * The GUI component lets the user decide if the latest process type version should be used.
   * 
   * @return Whether to restart using the latest version of the template.
   */
  public boolean useLatestVersion()
  {
    return this.useLatestVersion;
  }

  /**
   * Reads the values live from the input page's parameter component, so it returns data only when
   * the wizard was built for one instance and that page's control has been created.
   */
  public Map<String, Serializable> getInputValues()
  {
    return this.inputValuesPage.paramsComponent.getValues();
  }

  /**
   * @return Status to set for the existing process instance or <code>null</code> to leave it running.
   */
  public InstanceExecutionStatus getExecStatus()
  {
    return this.status;
  }

  @Override
  public boolean performFinish()
  {
    // Nothing is left to collect here, because the listeners have already written each choice into
    // the wizard's fields.
    return true;
  }

  /**
   * Basic options for restarting a process instance.
   */
  protected class GeneralOptionsPage
  extends WizardPage
  {
    static final String PAGE_NAME = "GeneralOptions";
    private InstanceReference instRef;

    public GeneralOptionsPage()
    {
      super(PAGE_NAME);
      setTitle("General Options");
      setDescription("Select options for restarting the selected instances.");
      this.instRef = null;
    }

    /**
     * Creates the page for restarting the given instance.
     * 
     * @param instanceRef Instance to restart. Can be <code>null</code>.
     */
    public GeneralOptionsPage(InstanceReference instanceRef)
    {
      // Delegates page name, title and description to the no-argument constructor.
      this();
      this.instRef = instanceRef;
    }

    @Override
    public void createControl(Composite parent)
    {
      Composite area = new Composite(parent, SWT.NONE);
      setControl(area);

      Label l = new Label(area, SWT.WRAP);
      l.setText("Restarting a process instance starts a new instance of the same template or the latest version of the corresponding process type using the input data of the existing (restarted) process instance.\n"
                + "You need the permission to start the corresponding template (be a member of the starter rule) and the template has to be instantiable for top-level usage (template status). This (especially top-level instantiable) also applies when restarting a subprocess instance.\n"
                + "\n"
                + "Subprocess instances can only be restarted in case the corresponding parent instance node cannot be reset. The restarted (subprocess) instance will have no relation to the parent of the existing instance. Prefer resetting the corresponding parent instance node since this will create a new subprocess instance with appropriate relation."
                + "\n\n"
                + "Restarting a modified instance will start an instance on the original (base) template, i.e. without modifications.");

      // VERSION
      // ======================
      l = new Label(area, SWT.NONE);
      // The empty label created just before this one adds a blank row above the heading; the same
      // pattern comes before the status heading.
      l = new Label(area, SWT.NONE);
      l.setFont(FontTools.deriveFontStyle(l.getFont(), SWT.BOLD));
      l.setText("Template Version");

      l = new Label(area, SWT.WRAP);
      l.setText("You can either restart using the very same template or the latest version of the template.");

      final Button useLatestVersionB = new Button(area, SWT.CHECK);
      useLatestVersionB.setText("Restart using latest template version");
      // Each toggle copies the checkbox state into the wizard's useLatestVersion field.
      useLatestVersionB.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> RestartInstanceWizard.this.useLatestVersion = useLatestVersionB.getSelection()));
      // With an instance, the box is enabled only if that instance's template has a process type;
      // without one (several instances) it stays enabled.
      if (this.instRef != null)
        useLatestVersionB.setEnabled(StringTools.hasValue(this.instRef.getTemplate().getProcessType()));

      l = new Label(area, SWT.WRAP);
      l.setText("If the template does not have a process type or a version, restarting the latest version will fail.");

      // STATUS
      // =========================
      l = new Label(area, SWT.NONE);
      l = new Label(area, SWT.NONE);
      l.setFont(FontTools.deriveFontStyle(l.getFont(), SWT.BOLD));
      l.setText("Status of Existing Instance After Restart");

      l = new Label(area, SWT.WRAP);
      l.setText("The existing instance can be aborted, suspended or continue to run. "
                + "To prevent problems with side-effects, e. g. the instance changes data in external systems, you usually want to abort the existing instance. "
                + "If you do otherwise, be sure this is okay for all selected instances.");

      Combo statusC = new Combo(area, SWT.DROP_DOWN | SWT.READ_ONLY);
      statusC.setItems(RestartInstanceWizard.this.STATUS_SELECTION_TEXT);
      // The combo and the wizard's status both start at index 0, Abort, so the existing instance
      // is aborted unless the user picks otherwise; building the control again also resets any
      // earlier choice.
      statusC.select(0);
      RestartInstanceWizard.this.status = RestartInstanceWizard.this.STATUS_SELECTION_IES[0];
      // Maps the chosen index to the status at the same index, so picking Continue yields null.
      statusC.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> RestartInstanceWizard.this.status = RestartInstanceWizard.this.STATUS_SELECTION_IES[statusC.getSelectionIndex()]));
      GridDataFactory.defaultsFor(statusC).align(SWT.BEGINNING, SWT.CENTER).applyTo(statusC);

      l = new Label(area, SWT.WRAP);
      l.setText("If an instance is already in the desired status it will not be changed.\n"
                + "If the status cannot be changed the way you want, no restart will take place.");

      // generateLayout assigns layout data to the children that exist at this point, so it has to
      // stay the last step after every widget is created.
      GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins()).generateLayout(area);
    }
  }

  /**
   * Lets the user verify or update the input values, prefilled from the existing instance where possible.
   */
  protected class InputValuesPage
  extends ExtendedWizardPage
  {
    static final String PAGE_NAME = "InputValues";

    /**
     * Created in createControl and shared by the value listener, pageEnter and the wizard's
     * getInputValues.
     */
    private ParameterValuesUIComponent paramsComponent;
    private InstanceReference instanceRef;

    /**
     * @param instanceRef Instance to restart.
     */
    public InputValuesPage(InstanceReference instanceRef)
    {
      super(PAGE_NAME);
      setTitle("Input Values");
      setDescription("Verify or update the input values for the restarted instance.");
      this.instanceRef = instanceRef;
    }

    @Override
    public void createControl(Composite parent)
    {
      this.paramsComponent = new ParameterValuesUIComponent(parent, Locale.getDefault(), false);

      // Each value edit recomputes completeness from whether the component reports all its values
      // as complete.
      this.paramsComponent.addValueUpdateListener(() -> setPageComplete(this.paramsComponent.isComplete()));
      // Starts incomplete until pageEnter has checked the target template.
      setPageComplete(false);
      setControl(this.paramsComponent.getControl());
    }

    @Override
    protected void loadData()
    {
    }

    @Override
    protected void saveData()
    {
    }

    @Override
    protected void pageEnter(boolean forward)
    {
      SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();
      TemplateReference oldTemplate = this.instanceRef.getTemplate();
      // The first element is the template the restart would use (the latest version when the
      // checkbox is ticked); the second holds an error message, or null when that template can be
      // used.
      Pair<TemplateReference, String> newTemplateResult = RestartInstancesJob.determineTemplateForRestart(this.instanceRef, RestartInstanceWizard.this.useLatestVersion(), session, null);

      // verify template
      if (newTemplateResult.getSecond() != null)
      {
        setMessage(newTemplateResult.getSecond(), IMessageProvider.ERROR);
        setPageComplete(false);
      }
      else
      {
        // Clearing the message removes an error left from an earlier visit, for example after
        // going back and toggling the version checkbox.
        setMessage(null, IMessageProvider.ERROR);
        setPageComplete(true);
      }

      TemplateReference newTemplate = newTemplateResult.getFirst();

      // The try-with-resources block closes the existing instance's data container after copying,
      // also when a retrieval throws.
      try (DataContainer oldDc = RestartInstancesJob.getInstanceDataContainer(this.instanceRef, session))
      {
        // Parameters are set before any value, so the values copied below go to parameters the
        // component already knows.
        this.paramsComponent.setParameters(newTemplate.getInputParameters());

        // copy the values of matching input parameters if possible
        Map<String, ProcessModelParameter> oldInputParams = new HashMap<>();
        // Old parameters are indexed by name for lookup against the new template; a later
        // duplicate name replaces an earlier one.
        for (ProcessModelParameter inParam : oldTemplate.getInputParameters())
          oldInputParams.put(inParam.getName(), inParam);
        for (ProcessModelParameter inParam : newTemplate.getInputParameters())
        {
          String pName = inParam.getName();
          ProcessModelParameter oldInParam = oldInputParams.get(pName);
          // A value is carried over only when the old template has a parameter of the same name
          // with the same data type, for user-defined types also the same UDT name, and the old
          // value is not null; for example old INTEGER amount against new FLOAT amount is skipped
          // and left for the user.
          if (oldInParam == null || oldInParam.getDataType() != inParam.getDataType() || (ProcessConstants.AdeptDataType.USERDEFINED == inParam.getDataType() && !oldInParam.getUDTName().equals(inParam.getUDTName()))
              || oldDc.isNull(session, pName))
            continue;

          // Each case reads the value with the typed retrieval that matches the parameter's data
          // type; any other type leaves the parameter empty.
          switch (inParam.getDataType())
          {
          case BOOLEAN:
            this.paramsComponent.setValue(pName, oldDc.retrieveBoolean(session, pName));
            break;
          case DATE:
            this.paramsComponent.setValue(pName, oldDc.retrieveDate(session, pName));
            break;
          case FLOAT:
            this.paramsComponent.setValue(pName, oldDc.retrieveFloat(session, pName));
            break;
          case INTEGER:
            this.paramsComponent.setValue(pName, oldDc.retrieveInteger(session, pName));
            break;
          case STRING:
            this.paramsComponent.setValue(pName, oldDc.retrieveString(session, pName));
            break;
          case URI:
            this.paramsComponent.setValue(pName, oldDc.retrieveURI(session, pName));
            break;
          case USERDEFINED:
            UDTValue udtValue = oldDc.retrieveUDT(session, pName);
            // A UDT value without a user-defined type is not copied; otherwise it goes through
            // CloseIgnoringWrapper.wrap before being set.
            if (udtValue.getUserDefinedType() != null)
              this.paramsComponent.setValue(pName, (Serializable) CloseIgnoringWrapper.wrap(udtValue));
            break;
          default:
            break;
          }
        }
      }
      catch (IOException | NoSuchParameterException | InvalidDataTypeException e)
      {
        // Any failure while reading the old data surfaces as an unchecked exception with a fixed
        // message, and the original exception is not attached.
        throw new IllegalArgumentException("An error occured while copying data for the new process instance.");
      }
    }

    @Override
    protected void pageLeave(boolean forward)
    {
      // Going back marks the page incomplete, so a completion state based on earlier general
      // options is not kept until the page is entered again.
      if (!forward)
        setPageComplete(false);
    }
  }
}
