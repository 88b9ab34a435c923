/*
 * Preference page for editor display options that works in two modes. Opened from the workbench,
 * it edits the plugin's preference store. Once applyData hands it a UISettings object, its
 * UI-aware field editors load from and store into those settings instead, for the current editor.
 * Each data-element checkbox has this page as listener, so toggling it enables or disables the
 * matching data-edge checkbox; the same dependency is applied when a field loads. All editors are
 * kept in a list so they can be reloaded and found by preference name.
 */
package de.bellero.adept2.ui.processvisualisation.preferences;

import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.util.LoggerTools;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class EditorPreferencesPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    public static final String ID = "de.bellero.adept2.ui.processvisualisation.preferences.EditorPreferencesPage";
    /**
     * Null until applyData receives settings; each UI-aware editor checks it to choose between the
     * settings and the preference store.
     */
    private UISettings uiSettings;

    protected final Logger logger;
    /**
     * Every editor added through addField, kept so applyData can reload them and getFieldEditor
     * can find them.
     */
    protected List<FieldEditor> fieldEditors = new ArrayList<>();

    public EditorPreferencesPage() {
        super(FieldEditorPreferencePage.GRID);
        // The default loads and stores of the field editors go through this store.
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        setDescription("Default Editor Display Options");
        logger = LoggerTools.getLogger(this);
    }

    /**
     * UI-aware BooleanFieldEditor to support UISettings.
     */
    protected class UIBooleanFieldEditor extends BooleanFieldEditor {
        /**
         * Kept because getChangeControl and setEnabled need the parent the editor was created in.
         */
        private Composite parent;

        public UIBooleanFieldEditor(String name, String label, Composite parent) {
            super(name, label, parent);
            this.parent = parent;
        }

        @Override
        protected void doLoad() {
            // Settings mode sets the checkbox straight from the settings. It then fires a
            // Selection event on the box so that its selection listeners run as they would for a
            // click.
            if (getUISettings() != null) {
                Button checkBox = getChangeControl(parent);
                if (checkBox != null) {
                    checkBox.setSelection(getUISettings().getBooleanValue(getPreferenceName()));
                    checkBox.notifyListeners(SWT.Selection, new Event());
                }

                // Each edges box is disabled when its element setting is off; this method only
                // ever disables, so a box disabled earlier stays disabled here.
                if (getPreferenceName().equals("EditorDataEdgesVisiblePreference")
                        && !getUISettings().isDataElementsVisible()) {
                    setEnabled(false, parent);
                }
                else if (getPreferenceName().equals("EditorSystemDataEdgesVisiblePreference")
                        && !getUISettings().isSystemDataElementVisible()) {
                    setEnabled(false, parent);
                }
                else if (getPreferenceName().equals("EditorDecisionDataEdgesVisiblePreference")
                        && !getUISettings().isDecisionDataElementVisible()) {
                    setEnabled(false, parent);
                }

            }
            else {
                // Store mode runs the normal load, then applies the same dependency check against
                // the element values in the store.
                super.doLoad();
                if (getPreferenceName().equals("EditorDataEdgesVisiblePreference")
                        && !getPreferenceStore().getBoolean("EditorDataElementsVisiblePreference")) {
                    setEnabled(false, parent);
                }
                else if (getPreferenceName().equals("EditorSystemDataEdgesVisiblePreference")
                        && !getPreferenceStore().getBoolean("EditorSystemDataElementsVisiblePreference")) {
                    setEnabled(false, parent);
                }
                else if (getPreferenceName().equals("EditorDecisionDataEdgesVisiblePreference")
                        && !getPreferenceStore().getBoolean("EditorDecisionDataElementVisiblePreference")) {
                    setEnabled(false, parent);
                }
            }
        }

        @Override
        protected void doLoadDefault() {
            // Settings mode reads the value from the preference store into the checkbox and fires
            // a Selection event, leaving the settings to be written on store.
            if (getUISettings() != null) {
                Button checkBox = getChangeControl(parent);
                if (checkBox != null) {
                    boolean value = getPreferenceStore().getBoolean(getPreferenceName());
                    checkBox.setSelection(value);
                    checkBox.notifyListeners(SWT.Selection, new Event());
                }
            }
            else {
                Button checkBox = getChangeControl(parent);
                if (checkBox != null) {
                    // Store mode re-enables the editor before the normal default load, undoing any
                    // disabling done during load.
                    setEnabled(true, parent);
                }
                super.doLoadDefault();
            }
        }

        @Override
        protected void doStore() {
            // Settings mode writes the checkbox value into UISettings and leaves the preference
            // store untouched.
            if (getUISettings() != null) {
                getUISettings().setBooleanValue(getPreferenceName(), getBooleanValue());
            }
            else {
                super.doStore();
            }
        }
    }

    /**
     * UI-aware IntegerFieldEditor to support UISettings.
     */
    protected class UIIntegerFieldEditor extends IntegerFieldEditor {

        public UIIntegerFieldEditor(String name, String labelText, Composite parent) {
            super(name, labelText, parent);
        }

        @Override
        protected void doLoad() {
            // Settings mode writes the integer into the text control as its decimal string;
            // otherwise the normal load from the store runs.
            if (getUISettings() != null) {
                Text text = getTextControl();
                if (text != null) {
                    text.setText("" + getUISettings().getIntValue(getPreferenceName()));
                }
            }
            else {
                super.doLoad();
            }
        }

        @Override
        protected void doStore() {
            // Settings mode stores the integer parsed from the text into UISettings instead of the
            // store.
            if (getUISettings() != null) {
                getUISettings().setIntValue(getPreferenceName(), getIntValue());
            }
            else {
                super.doStore();
            }
        }
    }

    /**
     * Each of the three element boxes gets this page as listener and pairs with the edges box of
     * the same kind. The preference names here must match, exactly as written, those tested in
     * UIBooleanFieldEditor and propertyChange.
     */
    @Override
    public void createFieldEditors() {
        addField(new UIBooleanFieldEditor("EditorDataEdgesVisiblePreference", "Data E&dges Visible",
                getFieldEditorParent()));

        FieldEditor dataElements = new UIBooleanFieldEditor("EditorDataElementsVisiblePreference",
                "Data E&lements Visible", getFieldEditorParent());
        dataElements.setPropertyChangeListener(this);
        addField(dataElements);

        addField(new UIBooleanFieldEditor("EditorSystemDataEdgesVisiblePreference",
                "System Data E&dges Visible", getFieldEditorParent()));

        FieldEditor systemDataElements = new UIBooleanFieldEditor(
                "EditorSystemDataElementsVisiblePreference", "System Data E&lements Visible",
                getFieldEditorParent());
        systemDataElements.setPropertyChangeListener(this);
        addField(systemDataElements);

        addField(new UIBooleanFieldEditor("EditorDecisionDataEdgesVisiblePreference",
                "Decision Data E&dges Visible", getFieldEditorParent()));

        FieldEditor decisionDataElements = new UIBooleanFieldEditor(
                "EditorDecisionDataElementVisiblePreference", "Decision Data E&lements Visible",
                getFieldEditorParent());
        decisionDataElements.setPropertyChangeListener(this);
        addField(decisionDataElements);

        addField(new UIBooleanFieldEditor("EdiorSyncEdgeVisiblePreference", "&Sync Edges Visible",
                getFieldEditorParent()));

        addField(new UIBooleanFieldEditor("EditorDependencyVisibilityModePreference",
                "&Dependency Visibility Mode", getFieldEditorParent()));

        addField(new UIBooleanFieldEditor("EditorScrollToChanges", "Scroll to &Changed Nodes",
                getFieldEditorParent()));

        addField(new UIIntegerFieldEditor("EditorHorizontalSpacingPreference",
                "Horizontal Spacing:", getFieldEditorParent()));

        addField(new UIIntegerFieldEditor("EditorVerticalSpacingPreference",
                "Vertical Spacing:", getFieldEditorParent()));

        // Each row pairs a shown label with its stored value. The combo is a plain
        // ComboFieldEditor, so it loads and stores through the preference store even in settings
        // mode.
        String[][] values = new String[][] { { "Default", "default" }, { "Enabled", "true" },
                { "Disabled", "false" } };
        addField(new ComboFieldEditor("AntiAliasing", "Use Advanced Graphics (requires restart)",
                values, getFieldEditorParent()));

    }

    @Override
    protected void addField(FieldEditor editor) {
        // Also records the editor, so applyData and getFieldEditor can reach it.
        super.addField(editor);
        fieldEditors.add(editor);
    }

    /**
     * Nothing to set up from the workbench, since the store is set in the constructor.
     */
    @Override
    public void init(IWorkbench workbench) {
    }

    protected UISettings getUISettings() {
        return uiSettings;
    }

    @Override
    public void applyData(Object data) {
        // Any data other than UISettings is ignored. Once settings arrive, the description changes
        // and every editor is reloaded, so the UI-aware ones switch to showing the settings'
        // values.
        if (data instanceof UISettings) {
            uiSettings = (UISettings) data;

            setDescription("Editor Display Options for current Editor");
            for (FieldEditor f : fieldEditors) {
                f.load();
            }

        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // The superclass handling runs first, keeping the page's own validity handling.
        super.propertyChange(event);

        // Only VALUE changes from one of the three element boxes matter. The new value is cast to
        // Boolean and enables or disables the matching edges box.
        if (event.getProperty().equals(FieldEditor.VALUE) && event.getSource() instanceof UIBooleanFieldEditor
                && ((UIBooleanFieldEditor) event.getSource()).getPreferenceName()
                        .equals("EditorDataElementsVisiblePreference")) {
            FieldEditor editor = getFieldEditor("EditorDataEdgesVisiblePreference");
            if (editor != null) {
                if ((Boolean) event.getNewValue()) {
                    editor.setEnabled(true, getFieldEditorParent());
                }
                else {
                    ((UIBooleanFieldEditor) editor).setEnabled(false, getFieldEditorParent());
                }
            }
        }
        else if (event.getProperty().equals(FieldEditor.VALUE) && event.getSource() instanceof UIBooleanFieldEditor
                && ((UIBooleanFieldEditor) event.getSource()).getPreferenceName()
                        .equals("EditorSystemDataElementsVisiblePreference")) {
            FieldEditor editor = getFieldEditor("EditorSystemDataEdgesVisiblePreference");
            if (editor != null) {
                if ((Boolean) event.getNewValue()) {
                    editor.setEnabled(true, getFieldEditorParent());
                }
                else {
                    ((UIBooleanFieldEditor) editor).setEnabled(false, getFieldEditorParent());
                }
            }
        }
        else if (event.getProperty().equals(FieldEditor.VALUE) && event.getSource() instanceof UIBooleanFieldEditor
                && ((UIBooleanFieldEditor) event.getSource()).getPreferenceName()
                        .equals("EditorDecisionDataElementVisiblePreference")) {
            FieldEditor editor = getFieldEditor("EditorDecisionDataEdgesVisiblePreference");
            if (editor != null) {
                if ((Boolean) event.getNewValue()) {
                    editor.setEnabled(true, getFieldEditorParent());
                }
                else {
                    ((UIBooleanFieldEditor) editor).setEnabled(false, getFieldEditorParent());
                }
            }
        }
    }

    /**
     * Linear search that keeps the last match, so with duplicate names the later-added editor
     * wins; returns null when none matches.
     */
    public FieldEditor getFieldEditor(String preferenceName) {
        FieldEditor searchedEditor = null;
        for (FieldEditor editor : fieldEditors) {
            if (editor.getPreferenceName().equals(preferenceName)) {
                searchedEditor = editor;
            }
        }

        return searchedEditor;
    }
}
