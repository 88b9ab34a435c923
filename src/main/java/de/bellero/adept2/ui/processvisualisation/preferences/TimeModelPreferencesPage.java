/*
 * Preference page where the user either keeps the default time-model settings or picks a time
 * model and time-lag and duration values, each saved in the plug-in's preference store under the
 * key given to its editor. The useDefault checkbox drives setUserDefined, which enables or
 * disables the other editors. setUserDefined is called after the editors are built, in initialize
 * once stored values are loaded, on each checkbox click through widgetSelected, on a useDefault
 * property change and after performDefaults. It needs the editors created by createFieldEditors,
 * so it must not run before that.
 */
package de.bellero.adept2.ui.processvisualisation.preferences;

import de.bellero.adept2.model.timemodel.tcn.TCNTransformation;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.AbstractTemplateTransformation;
import de.bellero.adept2.ui.processvisualisation.timeconstraints.Activator;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that is contributed to the Preferences dialog. By subclassing <samp>FieldEditorPreferencePage</samp>, we can use the field support built into JFace that allows us to create a page that is small and knows how to save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the preference store that belongs to the main plug-in class. That way, preferences can be accessed directly via the preference store.
 */
public class TimeModelPreferencesPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage, SelectionListener {
    /**
     * the used timeModel
     */
    private ComboFieldEditor timeModelEditor;

    private LabelFieldEditor labelFieldEditor_1;

    private TimeDistanceFieldEditor controlFlowMin;

    private TimeDistanceFieldEditor controlFlowMax;

    private LabelFieldEditor labelFieldEditor;

    private TimeDistanceFieldEditor structureNodeMinTimeLag;

    private TimeDistanceFieldEditor structureNodeMaxTimeLag;

    private TimeDistanceFieldEditor structureNodeMinDuration;

    private TimeDistanceFieldEditor structureNodeMaxDuration;

    /**
     * Checkbox stored under the key useDefault; its state decides whether the editors below it can
     * be edited.
     */
    private BooleanFieldEditor useDefault;

    private TimeDistanceFieldEditor xorSplitMaxDuration;

    public TimeModelPreferencesPage() {
        // GRID lays each editor out in columns so that labels and inputs line up.
        super(GRID);
        setTitle("Time Model");
        // Every editor's key is read from and written to this store.
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        setDescription("Change the settings of the Time Model created for templates or instances.");
    }

    /**
     * Handles a property change event. A change of <code>useDefault</code> enables or disables the user-defined fields.
     *
     * @param event the event object describing the change
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);
        // Only a change of the useDefault property toggles the other editors; a new value of true
        // disables them.
        if (event.getProperty().equals("useDefault")) {
            Boolean bool = (Boolean) event.getNewValue();
            setUserDefined(!bool);
        }
    }

    /**
     * Creates the field editors.
     *
     * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
     */
    @Override
    public void createFieldEditors() {
        // default
        useDefault = new BooleanFieldEditor("useDefault", "Use Default", SWT.NONE, getFieldEditorParent()) {
            @Override
            protected void doFillIntoGrid(Composite parent, int numColumns) {
                super.doFillIntoGrid(parent, numColumns);
                Button changeControl = getChangeControl(parent);
                // Listening on the checkbox button itself makes the other editors toggle at the
                // moment of the click, before the page is applied and the store changes.
                changeControl.addSelectionListener(TimeModelPreferencesPage.this);
            }
        };
        addField(useDefault);
        // Label with empty text used as a spacer; setUserDefined never toggles it.
        addField(new LabelFieldEditor("", getFieldEditorParent()));

        // Each pair is a shown label and the value stored under timeModel; for example, choosing
        // CSTN stores cstn.
        timeModelEditor = new ComboFieldEditor("timeModel", "&Time Model",
                new String[][]{{"CSTNU (extended)", "cstnuCoopis"},
                        {"CSTNU", "cstnu"},
                        {"CSTN", "cstn"}}, getFieldEditorParent());
        addField(timeModelEditor);

        labelFieldEditor_1 = new LabelFieldEditor("Control-flow", getFieldEditorParent());
        addField(labelFieldEditor_1);
        // Each time editor is given its store key, its label and a default constant taken from the
        // transformation classes.
        controlFlowMin = new TimeDistanceFieldEditor("controlFlowMin", "Min time lag:", getFieldEditorParent(), TCNTransformation.DEFAULT_CONTROL_FLOW_MIN_TIME_LAG);
        addField(controlFlowMin);
        controlFlowMax = new TimeDistanceFieldEditor("controlFlowMax", "Max time lag:", getFieldEditorParent(), TCNTransformation.DEFAULT_CONTROL_FLOW_MAX_TIME_LAG);
        addField(controlFlowMax);

        labelFieldEditor = new LabelFieldEditor("Structure Nodes", getFieldEditorParent());
        addField(labelFieldEditor);
        structureNodeMinTimeLag = new TimeDistanceFieldEditor("structureFlowMin", "Min time lag:", getFieldEditorParent(),
                TCNTransformation.DEFAULT_STRUCTURE_NODE_MIN_TIME_LAG);
        addField(structureNodeMinTimeLag);
        structureNodeMaxTimeLag = new TimeDistanceFieldEditor("structureFlowMax", "Max time lag:", getFieldEditorParent(),
                TCNTransformation.DEFAULT_STRUCTURE_NODE_MAX_TIME_LAG);
        addField(structureNodeMaxTimeLag);
        structureNodeMinDuration = new TimeDistanceFieldEditor("structureNodeMin", "Min Duration:", getFieldEditorParent(),
                TCNTransformation.DEFAULT_STRUCTURE_NODE_MIN_DURATION);
        addField(structureNodeMinDuration);
        structureNodeMaxDuration = new TimeDistanceFieldEditor("structureNodeMax", "Max Duration:", getFieldEditorParent(),
                TCNTransformation.DEFAULT_STRUCTURE_NODE_MAX_DURATION);
        addField(structureNodeMaxDuration);
        xorSplitMaxDuration = new TimeDistanceFieldEditor("xorSplitMax", "XOR Max Duration:", getFieldEditorParent(), AbstractTemplateTransformation.DEFAULT_XORSPLIT_MAX_DURATION);
        addField(xorSplitMaxDuration);

        // Starts disabled; initialize, which JFace calls after createFieldEditors, then matches
        // the state to the stored useDefault value.
        setUserDefined(false);
    }

    /**
     * Nothing is taken from the workbench; the store is already set in the constructor.
     */
    @Override
    public void init(IWorkbench workbench) {
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Runs after super has loaded stored values, so a stored true disables the editors and a
        // stored false enables them.
        setUserDefined(!useDefault.getBooleanValue());
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        Button b = (Button) e.getSource();
        // A checked box means the defaults are used, so the editors are disabled; unchecked
        // enables them.
        setUserDefined(!b.getSelection());
    }

    /**
     * Toggles every editor except useDefault and the spacer label; the fields are null before
     * createFieldEditors runs, so an earlier call throws a NullPointerException.
     */
    private void setUserDefined(boolean userDefined) {
        timeModelEditor.setEnabled(userDefined, getFieldEditorParent());
        labelFieldEditor_1.setEnabled(userDefined, getFieldEditorParent());
        controlFlowMin.setEnabled(userDefined, getFieldEditorParent());
        controlFlowMax.setEnabled(userDefined, getFieldEditorParent());
        labelFieldEditor.setEnabled(userDefined, getFieldEditorParent());
        structureNodeMinTimeLag.setEnabled(userDefined, getFieldEditorParent());
        structureNodeMaxTimeLag.setEnabled(userDefined, getFieldEditorParent());
        structureNodeMinDuration.setEnabled(userDefined, getFieldEditorParent());
        structureNodeMaxDuration.setEnabled(userDefined, getFieldEditorParent());
        xorSplitMaxDuration.setEnabled(userDefined, getFieldEditorParent());
    }

    // Restoring the defaults also disables the user-defined fields
    @Override
    protected void performDefaults() {
        // super first resets every editor to the store's default values; the editors are then
        // disabled whatever default useDefault received.
        super.performDefaults();
        setUserDefined(false);
    }

    /**
     * A default selection of the checkbox needs no separate handling.
     */
    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
    }
}
