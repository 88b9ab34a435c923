package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.plugindata.MultiLevelEscalationData.LevelData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.escalationcomposites.EscalationTools;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A dialogue for configuring and adding a new escalation level.
 * 
 */
@SuppressWarnings("javadoc")
public class EscalationLevelDialogue  extends Dialog {

  /**
   * Maps human readable names back to action identifiers. If two actions share a name, the later
   * entry overwrites the earlier one.
   */
  Map<String, String>              invertedEscalationActions    = new HashMap<String, String>();
  String[]                        comboBoxValues               = new String[0];
  FormToolkit                     toolkit;
  Shell                           shell;
  LevelData newLevelData                 = null;

  Button                          relativeButton;
  RelativeTimeWidget              relativeTimeWidget;
  Button                          absoluteButton;
  AbsoluteTimeWidget              absoluteTimeWidget;
  private Combo                   actionCombo;
  private final Template                  template;
  Button okButton;

  private final Node node;
  DataElement referencedDataElement;
  String parameterReferenceName;

 
  /**
   * This dialogue allows configuring a new escalation level.
   * 
   * @param parent
   *          The parent shell
   * @param escalationActions
   *          The available escalation actions, mapping identifiers to human readable names
   * @param aToolkit
   *          The toolkit used for creating controls
   * @param template
   *          The process template containing the escalation
   * @param node
   *          The node to which the new escalation level will belong.
   * 
   */
  public EscalationLevelDialogue(final Shell parent,
                                 final Map<String, String> escalationActions,
                                 final FormToolkit aToolkit,
                                 final Template template,
                                 final Node node) {
    super(parent);

    this.template = template;
    this.node = node;

    // Create the list of existing escalation actions and store the map linking the human readable string with the identifier
    int currentPos = 0;
    // Filled in map iteration order. The combo shows this array, so a combo index is also an index
    // into it.
    comboBoxValues = new String[escalationActions.keySet().size()];

    for (Map.Entry<String, String> pairs : escalationActions.entrySet()) {
      String humanReadable = pairs.getValue();
      invertedEscalationActions.put(humanReadable, pairs.getKey());
      comboBoxValues[currentPos] = humanReadable;
      currentPos++;
    }

    this.toolkit = aToolkit;
  }


  /**
   * Open the dialogue and return the new {@link LevelData} object.
   * 
   * @return the new {@link LevelData} object, or <code>null</code> if the dialogue was cancelled.
   */
  public LevelData open() {
    // Blocks in the event loop until the shell is disposed. The result stays null unless OK was
    // pressed, so Cancel or closing the window returns null.
    createControls();
    shell.open();
    Display display = getParent().getDisplay();

    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }

    return newLevelData;

  }


  private void createControls() {
    // Application modal, so the rest of the application is blocked while the dialogue is open.
    shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    shell.setText("Add a new Escalation Level.");
    shell.setLayout(new GridLayout());

    final Composite composite = toolkit.createComposite(shell);
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    composite.setLayoutData(layoutData);
    composite.setLayout(new GridLayout(3, false));

    createThresholdGroupControls(composite);
    createEscalationActionGroupControls(composite);

    // Create the 'OK' and 'Cancel' buttons and their listeners.
    okButton = toolkit.createButton(composite, "OK", SWT.PUSH);
    layoutData = new GridData(SWT.RIGHT, SWT.TOP, true,
                              false);
    layoutData.horizontalSpan = 2;
    okButton.setLayoutData(layoutData);
    // Stays disabled until one of the threshold radio buttons has been selected.
    okButton.setEnabled(false);
    okButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(final SelectionEvent e) {
        createLevelDataObject();
        shell.dispose();
      }
    });

    final Button cancelButton = toolkit.createButton(composite, "Cancel", SWT.PUSH);
    layoutData = new GridData(SWT.LEFT, SWT.TOP, false, false);
    cancelButton.setLayoutData(layoutData);
    cancelButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(final SelectionEvent e) {
        shell.dispose();
      }
    });

    shell.pack();
  }


  /**
   * Creates the new level data from the threshold and escalation action selected in the
   * dialogue.
   */
  protected void createLevelDataObject() {
    // Create an empty level data.
    Map<String, String> attributes = new HashMap<String, String>();
    // The reference entries put into attributes further down are added after the view was created
    // over this map.
    newLevelData = ModelViewer.createView(attributes, LevelData.class);

    // Set the threshold.
    if (relativeButton.getSelection()) {

      int seconds = relativeTimeWidget.getSeconds();
      int minutes = relativeTimeWidget.getMinutes();
      int hours = relativeTimeWidget.getHours();
      int days = relativeTimeWidget.getDays();
      int weeks = relativeTimeWidget.getWeeks();
      // Relative thresholds are stored as negative milliseconds. For example, 1 day 2 hours gives
      // -(86,400,000 + 7,200,000) = -93,600,000. The L factors keep the arithmetic in long,
      // because 4 weeks alone is 2,419,200,000 ms, which exceeds the int range.
      long value = -(seconds * 1000L + minutes * 1000L * 60L + hours * 1000L * 60L * 60L
                     + days * 1000L * 60L * 60L * 24L + weeks * 1000L * 60L * 60L * 24l * 7L);

      String referenceParamName = null;
      // Determine the parameter the threshold is relative to
      switch (relativeTimeWidget.getTypeSelection()) {
        case 1:
          referenceParamName = SystemDataProducer.INSTANCE_CREATION_DATE.getParameterProperties()
                                                                        .getName();
          break;
        case 2:
          referenceParamName = ProcessModelTools.getSysReadParamNameFor(node, getReferencedDataElement(),
                                                                        template);
          break;
      }

      if (referenceParamName != null) {
        // The reference name is also kept so callers can set up the matching data mapping.
        attributes.put("ThresholdReference", "%d:" + referenceParamName + "%");
        parameterReferenceName = referenceParamName;
      }

      newLevelData.setThreshold(value);
    } else {

      // Type 0 is a fixed point in time. Otherwise the threshold is read from a data element and
      // no numeric threshold is set.
      if (absoluteTimeWidget.getTypeSelection() == 0) {
        newLevelData.setThreshold(absoluteTimeWidget.getAbsoluteTime());
      } else {
        String referenceParamName = ProcessModelTools.getSysReadParamNameFor(node, getReferencedDataElement(),
                                                                             template);
        attributes.put("Threshold", "%d:" + referenceParamName + "%");
        parameterReferenceName = referenceParamName;
      }
    }

    // Set the escalation plugin data.
    String humanString = comboBoxValues[actionCombo.getSelectionIndex()];
    // Relies on the combo items being in the same order as comboBoxValues.
    String pluginID = invertedEscalationActions.get(humanString);
    PluginData plugin = EscalationTools.createSimpleEscalationPluginData(pluginID);

    newLevelData.setEscalationPluginData(plugin);

  }


  /**
   * Enable or disable the relative time controls; disabling resets them.
   * 
   * @param enable
   *          Whether to enable the controls or not.
   */
  void enableRelativeControls(final boolean enable) {
    // Enabling starts from type 0. Disabling resets the widget against the template.
    if (enable) {
      relativeTimeWidget.setTypeSelection(0);
    } else {
      relativeTimeWidget.reset(template);
    }

    relativeTimeWidget.enableControls(enable);
  }


  void enableAbsoluteControls(final boolean enable) {
    if (enable) {
      absoluteTimeWidget.setTypeSelection(0);
    } else {
      absoluteTimeWidget.reset(template);
    }

    absoluteTimeWidget.enableControls(enable);
  }


  private void createThresholdGroupControls(final Composite parent) {
    final Group dueGroup = new Group(parent, parent.getStyle());
    toolkit.adapt(dueGroup);
    dueGroup.setText("Escalation after Activation in/at ...");
    final GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    layoutData.horizontalSpan = 3;
    dueGroup.setLayoutData(layoutData);
    dueGroup.setLayout(new GridLayout(2, false));

    relativeButton = toolkit.createButton(dueGroup, "relative to", SWT.RADIO);

    /*
     * This selection listener is registered for both the absolute time widget and the
     * relative time widget in order to keep the referenced data element in sync with the
     * currently selected widget.
     */
    SelectionListener defaultSelectionListener = new SelectionAdapter() {

      @Override
      public void widgetSelected(final SelectionEvent e) {
        if (absoluteButton.getSelection())
          referencedDataElement = absoluteTimeWidget.getReferencedDataElement();
        else if (relativeButton
                               .getSelection())
          referencedDataElement = relativeTimeWidget.getReferencedDataElement();
      }
    };

    // Add the relative time widget
    relativeTimeWidget = new RelativeTimeWidget(dueGroup, 0, toolkit, defaultSelectionListener, template, true);
    toolkit.adapt(relativeTimeWidget);

    absoluteButton = toolkit.createButton(dueGroup, "absolute date ", SWT.RADIO);

    // Add the absolute time widget
    absoluteTimeWidget = new AbsoluteTimeWidget(dueGroup, 0, toolkit,
                                                defaultSelectionListener, template);
    toolkit.adapt(absoluteTimeWidget);

    relativeButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(final SelectionEvent e) {
        // SWT radio buttons also fire on deselection, so switching to the other radio disables and
        // resets these controls.
        if (((Button)e.getSource()).getSelection()) {
          enableRelativeControls(true);
          referencedDataElement = relativeTimeWidget
                                                    .getReferencedDataElement();
          okButton.setEnabled(true);
        } else {
          enableRelativeControls(false);
        }
      }
    });

    absoluteButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(final SelectionEvent e) {
        if (((Button)e.getSource()).getSelection()) {
          enableAbsoluteControls(true);

          referencedDataElement = absoluteTimeWidget
                                                    .getReferencedDataElement();
          okButton.setEnabled(true);
        } else {
          enableAbsoluteControls(false);
        }
      }
    });

  }


  private void createEscalationActionGroupControls(final Composite parent) {
    final Group actionGroup = new Group(parent, parent.getStyle());
    toolkit.adapt(actionGroup);
    actionGroup.setText("Escalation Action");
    final GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    layoutData.horizontalSpan = 3;
    actionGroup.setLayoutData(layoutData);
    final GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 1;
    actionGroup.setLayout(gridLayout);

    // Read-only, so only the listed actions can be chosen.
    actionCombo = new Combo(actionGroup, SWT.READ_ONLY | SWT.BORDER | SWT.FLAT);
    toolkit.adapt(actionCombo, true, false);
    final GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
    actionCombo.setLayoutData(gridData);
    // Set the list of possible actions.
    actionCombo.setItems(comboBoxValues);

    // Select the first one.
    if (comboBoxValues.length != 0)
      actionCombo.select(0);

  }


  private void setAbsoluteDate(final long dueDate) {
    absoluteTimeWidget.setAbsoluteTime(dueDate);

  }


  /**
   * @return the element which belongs to the created level data.
   */
  public DataElement getReferencedDataElement() {
    return referencedDataElement;
  }


  /**
   * @return the name of the reference parameter. Useful to set the correct data mapping.
   */
  public String getParameterReferenceName() {
    return parameterReferenceName;
  }

}
