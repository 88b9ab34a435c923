package de.bellero.adept2.app.activityrepositoryeditor.wizards;

import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.AdeptValueWidget;
import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;
import de.bellero.adept2.model.activitymodel.InheritedActivityConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.StringTools;

import java.net.URI;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Wizard to add or edit the value of a configuration entry.
 * 
 * @param <T>
 *          type of data object for the configuration
 */
public class ConfigurationValueWizard<T extends InheritedConfiguration> extends Wizard {

  /** the configuration description */
  protected final InheritedConfigurationDescription configurationDescription;

  /** the data object */
  protected final T configuration;

  /** the name of the configuration entry */
  protected String configurationEntryName;

  /** the selected value type for the configuration entry */
  protected ValueType valueType;

  /** the input parameter name, if the type is from input parameter */
  protected String inputParameterName;

  /** the process configuration entry name, if the type is from proc. config entry */
  protected String processConfigName;

  /** if the value is set fixed for the children */
  protected boolean isSetFixed;

  /** the general page */
  protected ConfigurationValueWizard<T>.GeneralPage generalPage;

  /** flag is this is a new value */
  protected final boolean isNew;

  /** if the value is allowed to be an activity configuration */
  protected final boolean isActivityConfigAllowed;

  /** if the value is allowed to be fixed */
  protected final boolean isFixedAllowed;

  /** FormToolkit for SWT Controls */
  private final FormToolkit toolkit;

  /**
   * The constructor for a new value.
   * 
   * @param configuration
   *          data object for configuration to get a value
   * @param configurationDescription
   *          configuration description
   * @param isFixedAllowed
   *          flag if 'fixed flag' is allowed or not
   * @param toolkit
   *          FormToolkit for SWT Controls
   * @throws IllegalArgumentException
   *           if no values are possible, because all possible have yet been set
   */
  public ConfigurationValueWizard(T configuration, InheritedConfigurationDescription configurationDescription, boolean isFixedAllowed,
      FormToolkit toolkit) throws IllegalArgumentException {
    this.configuration = configuration;
    this.configurationDescription = configurationDescription;
    this.configurationEntryName = "";
    this.valueType = ValueType.DIRECT_VALUE;
    this.inputParameterName = "";
    this.processConfigName = "";
    this.isSetFixed = false;
    this.generalPage = null;
    this.isNew = true;
    // The link options need an InheritedActivityConfiguration, because performFinish casts to it
    // for those value types.
    this.isActivityConfigAllowed = configuration instanceof InheritedActivityConfiguration;
    this.isFixedAllowed = isFixedAllowed;
    this.toolkit = toolkit;

    // check if possible entries are left
    Set<String> possibleEntries = new HashSet<>(configurationDescription.getEntries().keySet());
    // The entries still free to add are the described entries minus those the configuration
    // already has. For example, if the description has a, b and c and the configuration has a and
    // c, only b is left. An empty result makes the constructor throw, so a new-value wizard is
    // never built with nothing to add. Fixed entries are dropped here as well, as in
    // createControl.
    possibleEntries.removeAll(configuration.getAllEntries());
    possibleEntries.removeIf(this::isFixed);
    if (possibleEntries.size() == 0)
      throw new IllegalArgumentException("No Configuration Description Entries left for adding a configuration value!");
  }

  /**
   * The constructor for an existing value.
   * 
   * @param configurationEntry
   *          name of the configuration entry
   * @param configuration
   *          data object for configuration to get a value
   * @param configurationDescription
   *          configuration description
   * @param isFixedAllowed
   *          flag if 'fixed flag' is allowed or not
   * @param toolkit
   *          FormToolkit for SWT Controls
   */
  public ConfigurationValueWizard(String configurationEntry, T configuration, InheritedConfigurationDescription configurationDescription,
      boolean isFixedAllowed, FormToolkit toolkit) {
    this.configuration = configuration;
    this.configurationDescription = configurationDescription;
    this.configurationEntryName = configurationEntry;
    this.inputParameterName = "";
    this.processConfigName = "";
    // The input-parameter link is checked before the process-configuration link, so it wins if
    // both are present. Non-activity configurations always end up as DIRECT_VALUE.
    if (isFromInputParameter(configurationEntry)) {
      inputParameterName = ((InheritedActivityConfiguration) configuration).fromInputParameter(configurationEntry);
      processConfigName = "";
      valueType = ValueType.FROM_INPUT_PARAMETER;
    }
    else if (isFromProcessConfiguration(configurationEntry)) {
      inputParameterName = "";
      processConfigName = ((InheritedActivityConfiguration) configuration).fromProcessConfiguration(configurationEntry);
      valueType = ValueType.FROM_PROCESS_CONFIG;
    }
    else {
      valueType = ValueType.DIRECT_VALUE;
    }
    // The checkbox starts from the entry's current fixed-for-children flag.
    this.isSetFixed = isFixedForChildren(configurationEntryName);
    this.generalPage = null;
    this.isNew = false;
    this.isActivityConfigAllowed = configuration instanceof InheritedActivityConfiguration;
    this.isFixedAllowed = isFixedAllowed;
    this.toolkit = toolkit;
  }

  /**
   * @return the configuration
   */
  public T getConfiguration() {
    return configuration;
  }

  /**
   * @return the configurationEntryName
   */
  public String getEntryName() {
    return configurationEntryName;
  }

  @Override
  public void addPages() {
    generalPage = new GeneralPage();
    addPage(generalPage);
  }

  @Override
  public void createPageControls(Composite pageContainer) {
    Color bgColor = toolkit.getColors().getBackground();
    pageContainer.getParent().setBackground(bgColor);

    String title = "Configuration Value wizard - ";
    // The title distinguishes three cases: a new value, an entry without its own value that is
    // being overwritten, and an entry whose own value is being edited.
    if (isNew)
      title += "new value";
    else if (!hasOwnValue(configurationEntryName))
      title += "overwrite entry";
    else
      title += "edit entry";
    setWindowTitle(title);
  }

  @Override
  public boolean canFinish() {
    // The radio buttons are read here instead of valueType; widgetSelected keeps the two in step.
    // If no radio is selected, finishing is not allowed.
    if (generalPage.optionDirectValue.getSelection()) {
      ConfigurationEntry entry = configurationDescription.getEntry(getEntryName());
      AdeptValueWidget valueWidget = generalPage.valueWidget;
      String value = valueWidget.getValue();

      // Finishing with a direct value needs three things: the widget's datatype must equal the
      // entry's datatype, the widget must be valid, and a STRING entry must have a value according
      // to StringTools.hasValue. So an empty string blocks finishing even when the widget reports
      // it as valid.
      if (super.canFinish() && entry.getDataType() == valueWidget.getDatatype() && valueWidget.isValid() && !((AdeptDataType.STRING == entry.getDataType()) && !StringTools.hasValue(value))) {
              return true;
          }
      return false;
    }
    else if (generalPage.optionInputParameter.getSelection()) {
      if (super.canFinish() && generalPage.txtInputParameter.getText().length() > 0) {
              return true;
          }
      return false;
    }
    else if (generalPage.optionProcessConfig.getSelection()) {
      if (super.canFinish() && generalPage.txtProcessConfig.getText().length() > 0) {
              return true;
          }
      return false;
    }
    return false;
  }

  @Override
  public boolean performFinish() {
    // fixed for children
    if (isSetFixed && isFixedAllowed) {
      configuration.setFixedForChildren(configurationEntryName);
    }
    else {
      configuration.removeFixedForChildren(configurationEntryName);
    }

    // set the value
    if (ValueType.DIRECT_VALUE == valueType) {
      AdeptValueWidget widget = generalPage.valueWidget;
      String value = widget.getValue();

      // An inherited widget value removes the own entry instead of writing one, so the parent's
      // value applies again.
      if (widget.isInherited()) {
        // remove entry
        configuration.remove(configurationEntryName);
      }
      else {
        // set value
        switch (widget.getDatatype()) {
          case INTEGER:
            configuration.setInteger(configurationEntryName, ConfigurationTools.parseInteger(value));
            break;

          case FLOAT:
            configuration.setFloat(configurationEntryName, ConfigurationTools.parseFloat(value));
            break;

          case STRING:
            configuration.setString(configurationEntryName, value);
            break;

          case BOOLEAN:
            configuration.setBoolean(configurationEntryName, ConfigurationTools.parseBoolean(value));
            break;

          case DATE:
            configuration.setDate(configurationEntryName, ConfigurationTools.parseDate(value));
            break;

          case URI:
            configuration.setURI(configurationEntryName, ConfigurationTools.parseURI(value));
            break;

          case USERDEFINED:
            configuration.setUDT(configurationEntryName, ConfigurationTools.parseUDT(value));
            break;

          default:
            break;
        }
      }
    }
    else if (valueType == ValueType.FROM_INPUT_PARAMETER) {
      ((InheritedActivityConfiguration) configuration).setFromInputParameter(configurationEntryName, inputParameterName);
    }
    else if (valueType == ValueType.FROM_PROCESS_CONFIG) {
      ((InheritedActivityConfiguration) configuration).setFromProcessConfiguration(configurationEntryName, processConfigName);
    }

    return true;
  }

  @Override
  public boolean performCancel() {
    return super.performCancel();
  }

  /**
   * Checks if the entry is fixed.
   * 
   * @param configurationEntry
   *          the configuration entry to check
   * @return true if the entry is fixed
   */
  protected boolean isFixed(String configurationEntry) {
    // A fixed entry counts as fixed only where fixing is allowed. Otherwise every entry counts as
    // not fixed and is offered in the entry list.
    if (configuration.isFixed(configurationEntry) && isFixedAllowed)
      return true;

    return false;
  }

  /**
   * Checks if the entry is fixed for the children.
   * 
   * @param configurationEntry
   *          the configuration entry to check
   * @return true if the entry is fixed for the children
   */
  protected boolean isFixedForChildren(String configurationEntry) {
    return configuration.isFixedForChildren(configurationEntry);
  }

  /**
   * Checks if the entry has a specific own value.
   * 
   * @param configurationEntry
   *          the configuration entry to check
   * @return true if the entry has an own value
   */
  protected boolean hasOwnValue(String configurationEntry) {
    boolean ret = configuration.hasOwnValue(configurationEntry);

    if (configuration instanceof InheritedActivityConfiguration) {
      InheritedActivityConfiguration iac = (InheritedActivityConfiguration) configuration;
      ret = ret && iac.hasOwnFromInputParameter(configurationEntry) && iac.hasOwnFromInputParameter(configurationEntry);
    }

    return ret;
  }

  /**
   * Checks if the activity configuration entry gets its value from an input parameter.
   * 
   * @param configurationEntry
   *          the configuration entry to check
   * @return true if the entry gets its value from an input parameter
   */
  protected boolean isFromInputParameter(String configurationEntry) {
    if (configuration instanceof InheritedActivityConfiguration) {
      // A non-null linked parameter name means the entry takes its value from an input parameter.
      if (((InheritedActivityConfiguration) configuration).fromInputParameter(configurationEntry) != null)
        return true;
      else
        return false;
    }
    else
      return false;
  }

  /**
   * Checks if the activity configuration entry gets its value from a process configuration entry.
   * 
   * @param configurationEntry
   *          the configuration entry to check
   * @return true if the entry gets its value from a process configuration entry
   */
  protected boolean isFromProcessConfiguration(String configurationEntry) {
    if (configuration instanceof InheritedActivityConfiguration) {
      if (((InheritedActivityConfiguration) configuration).fromProcessConfiguration(configurationEntry) != null)
        return true;
      else
        return false;
    }
    else
      return false;
  }

  /**
   * Get the datatype for the configuration entry
   * 
   * @param configurationEntry
   *          the configuration entry to check
   * @return the datatype
   */
  protected AdeptDataType getDatatype(String configurationEntry) {
    return configurationDescription.getEntry(configurationEntry).getDataType();
  }

  /**
   * Wizard page for the general information
   */
  private class GeneralPage extends WizardPage implements SelectionListener, ModifyListener {
    /** the entry table */
    Table tblEntryTable;

    /** the fixed button */
    Button btnFixed;

    /** the value includes a value and widget to enter the value */
    AdeptValueWidget valueWidget;

    /** the value is a direct value */
    Button optionDirectValue;

    /** the value is from a process config */
    Button optionProcessConfig;

    /** the value is from an input parameter */
    Button optionInputParameter;

    /** the text widget */
    Text txtProcessConfig, txtInputParameter;

    /**
     * Constructor
     */
    public GeneralPage() {
      super("general");
      setTitle("General Information");
      setDescription("Enter the general information for the configuration.");
    }

    @Override
    public boolean canFlipToNextPage() {
      return checkValid();
    }

    @Override
    public boolean isPageComplete() {
      // Wizard.canFinish uses this, so an invalid page also blocks finishing.
      if (super.isPageComplete() && checkValid())
        return true;
      return false;
    }

    @Override
    public void createControl(Composite parent) {
      // This local toolkit shadows the wizard's toolkit field, which only supplies the background
      // colour in createPageControls.
      FormToolkit toolkit = new FormToolkit(parent.getDisplay());
      toolkit.adapt(parent);

      Composite container = toolkit.createComposite(parent);
      GridLayout layout = new GridLayout(2, false);
      container.setLayout(layout);

      // Entry: list of entries
      Label label = toolkit.createLabel(container, "possible entries");
      GridData gd = GridDataFactory.lt();
      gd.horizontalSpan = 2;
      label.setLayoutData(gd);

      tblEntryTable = toolkit.createTable(container, SWT.FULL_SELECTION | SWT.SINGLE);
      gd = GridDataFactory.gt();
      gd.horizontalSpan = 2;
      gd.heightHint = 60;
      tblEntryTable.setLayoutData(gd);
      tblEntryTable.addSelectionListener(this);

      if (isNew) {
        // Create a list and select possible entries
        Set<String> possibleEntries = new HashSet<>(configurationDescription.getEntries().keySet());
        // This is the same set difference as in the constructor. Entries that are fixed or have no
        // description entry are skipped as well. HashSet order is unspecified, so which entry ends
        // up in the first row is arbitrary.
        possibleEntries.removeAll(configuration.getAllEntries());

        for (String entryName : possibleEntries) {
          ConfigurationEntry entry = configurationDescription.getEntry(entryName);
          if (!isFixed(entryName)) {
            if (entry != null) {
              TableItem item = new TableItem(tblEntryTable, SWT.NONE);
              item.setText(entryName + " : " + entry.getDataType().toString());
              item.setData("entry", entry);
            }
          }
        }
        // The first row becomes the current entry, matching setSelection(0) below. If no row
        // qualifies, the entry name stays empty.
        if (tblEntryTable.getItemCount() > 0)
          configurationEntryName = ((ConfigurationEntry) tblEntryTable.getItem(0).getData("entry")).getName();
      }
      else {
        // Select and block the shown entry
        ConfigurationEntry entry = configurationDescription.getEntry(configurationEntryName);

        TableItem item = new TableItem(tblEntryTable, SWT.NONE);
        item.setText(configurationEntryName + " : " + entry.getDataType().toString());
        item.setData("entry", entry);

        // An existing value shows exactly its own entry, and the table is disabled so the entry
        // cannot be changed.
        tblEntryTable.setEnabled(false);
      }

      // Entry: set the value fixed
      btnFixed = toolkit.createButton(container, "is fixed for children", SWT.CHECK);
      btnFixed.setEnabled(isFixedAllowed);
      btnFixed.setSelection(isSetFixed);
      btnFixed.setLayoutData(GridDataFactory.lt());
      btnFixed.addSelectionListener(this);

      // Entry: type of value - enter value
      optionDirectValue = toolkit.createButton(container, "enter direct value", SWT.RADIO);
      optionDirectValue.setSelection(ValueType.DIRECT_VALUE == valueType);
      gd = GridDataFactory.lt();
      gd.horizontalSpan = 2;
      optionDirectValue.setLayoutData(gd);
      optionDirectValue.addSelectionListener(this);

      // Entry: value
      label = toolkit.createLabel(container, "Value");
      label.setLayoutData(GridDataFactory.lt());

      // The widget starts with the configuration's current value for the entry, converted to text.
      // A missing value is not passed to ConfigurationTools.toString.
      AdeptDataType dataType = getDatatype(configurationEntryName);
      String v;
      switch (dataType) {
        case DATE:
          Date date = configuration.getDate(configurationEntryName);
          v = ObjectTools.transformNullSafe(date, ConfigurationTools::toString);
          break;

        case BOOLEAN:
          Boolean b = configuration.getBoolean(configurationEntryName);
          v = ObjectTools.transformNullSafe(b, ConfigurationTools::toString);
          break;

        case INTEGER:
          Long i = configuration.getInteger(configurationEntryName);
          v = ObjectTools.transformNullSafe(i, ConfigurationTools::toString);
          break;

        case FLOAT:
          Double f = configuration.getFloat(configurationEntryName);
          v = ObjectTools.transformNullSafe(f, ConfigurationTools::toString);
          break;

        case STRING:
          v = configuration.getString(configurationEntryName);
          break;

        case URI:
          URI uri = configuration.getURI(configurationEntryName);
          v = ObjectTools.transformNullSafe(uri, ConfigurationTools::toString);
          break;

        case USERDEFINED:
          byte[] udt = configuration.getUDT(configurationEntryName);
          v = ObjectTools.transformNullSafe(udt, ConfigurationTools::toString);
          break;

        default:
          // Every AdeptDataType is expected to be handled above; a new constant ends up here.
          throw new AssertionError();
      }
      valueWidget = new AdeptValueWidget(container, SWT.NONE, dataType, v, false, toolkit);
      valueWidget.setLayoutData(GridDataFactory.ft());
      valueWidget.addModifyListener(this);

      // Entry: type of value - input parameter
      optionInputParameter = toolkit.createButton(container, "link value with input parameter", SWT.RADIO);
      optionInputParameter.setSelection(ValueType.FROM_INPUT_PARAMETER == valueType);
      gd = GridDataFactory.lt();
      gd.horizontalSpan = 2;
      optionInputParameter.setLayoutData(gd);
      optionInputParameter.addSelectionListener(this);
      // The link options are enabled only for activity configurations, which keeps the casts in
      // performFinish valid.
      optionInputParameter.setEnabled(isActivityConfigAllowed);

      // Entry: input parameter
      label = toolkit.createLabel(container, "Parameter name:");
      label.setLayoutData(GridDataFactory.lt());

      txtInputParameter = toolkit.createText(container, inputParameterName);
      txtInputParameter.setLayoutData(GridDataFactory.ft());
      txtInputParameter.addModifyListener(this);

      // Entry: type of value - process configuration
      optionProcessConfig = toolkit.createButton(container, "link value with process configuration", SWT.RADIO);
      optionProcessConfig.setSelection(ValueType.FROM_PROCESS_CONFIG == valueType);
      gd = GridDataFactory.lt();
      gd.horizontalSpan = 2;
      optionProcessConfig.setLayoutData(gd);
      optionProcessConfig.addSelectionListener(this);
      optionProcessConfig.setEnabled(isActivityConfigAllowed);

      // Entry: process configuration name
      label = toolkit.createLabel(container, "Configuration entry name:");
      label.setLayoutData(GridDataFactory.lt());

      txtProcessConfig = toolkit.createText(container, processConfigName);
      txtProcessConfig.setLayoutData(GridDataFactory.ft());
      txtProcessConfig.addModifyListener(this);

      toolkit.paintBordersFor(container);
      // Selecting row 0 gives checkValid and updateButtons a selection to work with. With an empty
      // table nothing is selected and the page stays incomplete.
      tblEntryTable.setSelection(0);
      updateButtons();
      setControl(container);
    }

    /**
     * Update the buttons of the wizard page
     */
    protected void updateButtons() {
      getWizard().getContainer().updateButtons();

      // Inputs are enabled only while an entry is selected, and only the input that matches the
      // current valueType.
      boolean enable = tblEntryTable.getSelectionIndex() >= 0;
      btnFixed.setEnabled(isFixedAllowed);
      valueWidget.setEnabled(enable && valueType == ValueType.DIRECT_VALUE);
      txtInputParameter.setEnabled(enable && valueType == ValueType.FROM_INPUT_PARAMETER);
      txtProcessConfig.setEnabled(enable && valueType == ValueType.FROM_PROCESS_CONFIG);
    }

    /**
     * Check if all values are set valid.
     * 
     * @return true if valid
     */
    protected boolean checkValid() {
      // No selected entry makes the page invalid without an error message. A failing check sets a
      // message, and a passing check clears it.
      boolean ret = tblEntryTable.getSelectionIndex() >= 0;

      if (ret) {
        switch (valueType) {
          case DIRECT_VALUE:
            ret = valueWidget.isValid();
            if (!ret)
              setErrorMessage("The default value is not valid for the selected data type!");
            break;

          case FROM_INPUT_PARAMETER:
            // Only a non-empty name is required; it is not checked against the activity's
            // parameters.
            ret = inputParameterName.length() > 0;
            if (!ret)
              setErrorMessage("Enter a valid input parameter name.");
            break;

          case FROM_PROCESS_CONFIG:
            ret = processConfigName.length() > 0;
            if (!ret)
              setErrorMessage("Enter a valid process configuration entry name.");
            break;

          default:
            break;
        }
      }

      if (ret)
        setErrorMessage(null);

      return ret;
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {}

    @Override
    public void widgetSelected(SelectionEvent e) {
      if (e.widget == tblEntryTable) {
        // SWT.SINGLE allows at most one selected row, and a selection event implies one is
        // selected. Switching the entry also switches the widget's datatype, which is what
        // canFinish compares.
        ConfigurationEntry entry = (ConfigurationEntry) tblEntryTable.getSelection()[0].getData("entry");
        configurationEntryName = entry.getName();
        valueWidget.setDatatype(entry.getDataType());
      }
      else if (e.widget == btnFixed) {
        isSetFixed = btnFixed.getSelection();
      }
      else if (e.widget == optionDirectValue) {
        valueType = ValueType.DIRECT_VALUE;
      }
      else if (e.widget == optionInputParameter) {
        valueType = ValueType.FROM_INPUT_PARAMETER;
      }
      else if (e.widget == optionProcessConfig) {
        valueType = ValueType.FROM_PROCESS_CONFIG;
      }
      // Every selection change makes the wizard re-evaluate its buttons.
      updateButtons();
    }

    @Override
    public void modifyText(ModifyEvent e) {
      if (e.widget == txtInputParameter) {
        // The text fields are copied into the wizard fields that checkValid and performFinish
        // read.
        inputParameterName = txtInputParameter.getText();
      }
      else if (e.widget == txtProcessConfig) {
        processConfigName = txtProcessConfig.getText();
      }
      updateButtons();
    }
  }

  /**
   * The type of value for a configuration entry.
   */
  protected enum ValueType {
    /** entry set with a direct value */
    DIRECT_VALUE,

    /** entry gets value from an input parameter */
    FROM_INPUT_PARAMETER,

    /** entry gets value from a process configuration entry */
    FROM_PROCESS_CONFIG
  }
}
