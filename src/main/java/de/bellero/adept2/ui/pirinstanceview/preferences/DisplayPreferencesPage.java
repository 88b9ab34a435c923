/*
 * Builds a grid of boolean, integer and combo editors for the instance view's display options.
 * Each editor subclass checks the shared uiSettings field on every load and store: while it is
 * null, the standard JFace behaviour against the plug-in preference store applies, and once
 * applyData sets it, values come from and go to the view's settings instead. addField records
 * every editor so that applyData can reload them all when the settings arrive. store is overridden
 * so that a value shown as the default is still written to the settings.
 */
package de.bellero.adept2.ui.pirinstanceview.preferences;

import de.bellero.adept2.ui.pirinstanceview.Activator;
import de.bellero.adept2.ui.pirinstanceview.PIRUISettings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for the display options of the instance view. Until applyData supplies
 * {@link PIRUISettings}, the fields read and write the plug-in preference store; after that they
 * load from and store into those settings, so only the current view changes.
 */
public class DisplayPreferencesPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    public static final String ID = "de.bellero.adept2.ui.pirinstanceview.preferences.DisplayPreferencesPage";

    /**
     * Null until applyData receives settings; every inner editor reads this field at load and
     * store time, so setting it switches all of them at once.
     */
    private PIRUISettings uiSettings;

    /** Every added editor, so applyData can reload them all. */
    protected final List<FieldEditor> fieldEditors = new ArrayList<>();

    public DisplayPreferencesPage() {
        super(FieldEditorPreferencePage.GRID);
        // The plug-in store stays the page's store even after settings arrive; combo defaults are
        // always read from it.
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        setDescription("Default Display Options");
    }

    /** Boolean editor that uses the settings of the current view once they are applied. */
    protected class UIBooleanFieldEditor extends BooleanFieldEditor {
        /**
         * Kept because getChangeControl needs the parent to return the check box.
         */
        private final Composite parent;

        public UIBooleanFieldEditor(String name, String label, Composite parent) {
            super(name, label, parent);
            this.parent = parent;
        }

        @Override
        protected void doLoad() {
            if (uiSettings != null) {
                // Once settings are set, they are the only source; the preference store is not
                // read.
                getChangeControl(parent).setSelection(uiSettings.getBooleanValue(getPreferenceName()));
            } else {
                super.doLoad();
            }
        }

        @Override
        protected void doStore() {
            if (uiSettings != null) {
                uiSettings.setBooleanValue(getPreferenceName(), getBooleanValue());
            } else {
                super.doStore();
            }
        }

        @Override
        public void store() {
            // With settings present, doStore is called directly. The base store() would reset the
            // preference-store entry when the editor shows its default, and the view settings
            // would then never get the value.
            if (uiSettings != null) {
                doStore();
            } else {
                super.store();
            }
        }
    }

    /** Integer editor that uses the settings of the current view once they are applied. */
    protected class UIIntegerFieldEditor extends IntegerFieldEditor {

        public UIIntegerFieldEditor(String name, String labelText, Composite parent) {
            super(name, labelText, parent);
        }

        @Override
        protected void doLoad() {
            if (uiSettings != null) {
                // The int from the settings is shown as text; doStore later parses it back through
                // getIntValue.
                getTextControl().setText(String.valueOf(uiSettings.getIntValue(getPreferenceName())));
            } else {
                super.doLoad();
            }
        }

        @Override
        protected void doStore() {
            if (uiSettings != null) {
                uiSettings.setIntValue(getPreferenceName(), getIntValue());
            } else {
                super.doStore();
            }
        }

        @Override
        public void store() {
            // The same bypass as in the boolean editor, so a shown default also reaches the
            // settings.
            if (uiSettings != null) {
                doStore();
            } else {
                super.store();
            }
        }
    }

    /**
     * Read-only combo editor with labels and values that uses the settings of the current view
     * once they are applied.
     */
    protected class UIComboFieldEditor extends FieldEditor {
        /**
         * Rows of {label, value}: index 0 is shown in the combo and index 1 is stored.
         */
        private final String[][] entries;
        private Combo combo;
        /**
         * The stored value of the selected row, or null when nothing is selected.
         */
        private String value;

        public UIComboFieldEditor(String name, String labelText, String[][] entryNamesAndValues, Composite parent) {
            // Must be assigned before createControl, because createControl calls doFillIntoGrid,
            // which reads the entries.
            this.entries = entryNamesAndValues;
            init(name, labelText);
            createControl(parent);
        }

        /**
         * The label takes one column and the combo spans the rest; this runs when the page grid
         * changes its column count.
         */
        @Override
        protected void adjustForNumColumns(int numColumns) {
            ((GridData) combo.getLayoutData()).horizontalSpan = numColumns - 1;
        }

        @Override
        protected void doFillIntoGrid(Composite parent, int numColumns) {
            getLabelControl(parent).setLayoutData(new GridData());
            combo = new Combo(parent, SWT.READ_ONLY);
            GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
            gd.horizontalSpan = numColumns - 1;
            combo.setLayoutData(gd);
            for (String[] entry : entries) {
                combo.add(entry[0]);
            }
            combo.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    String oldValue = value;
                    int index = combo.getSelectionIndex();
                    // Maps the combo position back to its value; for example, selecting the second
                    // row of the orientation editor yields GRAPH_ORIENTATION_V.
                    value = index < 0 ? null : entries[index][1];
                    // Reports the change under VALUE so that the page can react to it.
                    fireValueChanged(VALUE, oldValue, value);
                }
            });
        }

        private void show(String newValue) {
            value = newValue;
            // Clearing first means that a value not among the entries, or null, leaves the combo
            // empty while the field still holds it.
            combo.deselectAll();
            for (int i = 0; i < entries.length; i++) {
                if (entries[i][1].equals(newValue)) {
                    combo.select(i);
                }
            }
        }

        @Override
        protected void doLoad() {
            // Reads the view settings when present, otherwise the preference store.
            show(uiSettings != null ? uiSettings.getStringValue(getPreferenceName())
                    : getPreferenceStore().getString(getPreferenceName()));
        }

        @Override
        protected void doLoadDefault() {
            // Defaults always come from the preference store, even while view settings are in use.
            show(getPreferenceStore().getDefaultString(getPreferenceName()));
        }

        @Override
        protected void doStore() {
            // An empty selection stores nothing, so the previous value stays.
            if (value == null) {
                return;
            }
            if (uiSettings != null) {
                uiSettings.setStringValue(getPreferenceName(), value);
            } else {
                getPreferenceStore().setValue(getPreferenceName(), value);
            }
        }

        @Override
        public void store() {
            if (uiSettings != null) {
                doStore();
            } else {
                super.store();
            }
        }

        @Override
        public int getNumberOfControls() {
            // One for the label and one for the combo.
            return 2;
        }
    }

    @Override
    public void createFieldEditors() {
        Composite parent = getFieldEditorParent();
        // Each editor is keyed by a PreferenceConstants name, which is also the key used in the
        // view settings; the ampersand marks the mnemonic letter.
        addField(new UIBooleanFieldEditor(PreferenceConstants.P_EDITOR_DATA_EDGES_VISIBLE, "Data E&dges Visible", parent));
        addField(new UIBooleanFieldEditor(PreferenceConstants.P_EDITOR_DATA_ELEMENTS_VISIBLE, "Data E&lements Visible", parent));
        addField(new UIBooleanFieldEditor(PreferenceConstants.P_EDITOR_SYSTEM_DATA_EDGES_VISIBLE, "System Data E&dges Visible",
                parent));
        addField(new UIBooleanFieldEditor(PreferenceConstants.P_EDITOR_SYSTEM_DATA_ELEMENTS_VISIBLE,
                "System Data E&lements Visible", parent));
        addField(new UIBooleanFieldEditor(PreferenceConstants.P_EDITOR_DECISION_DATA_EDGES_VISIBLE,
                "Decision Data E&dges Visible", parent));
        addField(new UIBooleanFieldEditor(PreferenceConstants.P_EDITOR_DECISION_DATA_ELEMENTS_VISIBLE,
                "Decision Data E&lements Visible", parent));
        addField(new UIBooleanFieldEditor(PreferenceConstants.P_EDITOR_SYNC_EDGE_VISIBLE, "&Sync Edges Visible", parent));
        addField(new UIBooleanFieldEditor(PreferenceConstants.P_EDITOR_HIDDEN_NODES_VISIBLE, "&Hidden Nodes Visible", parent));
        addField(new UIBooleanFieldEditor(PreferenceConstants.P_EDITOR_DEPENDENCY_VISIBILITY_MODE, "&Dependency Visibility Mode",
                parent));
        addField(new UIBooleanFieldEditor(PreferenceConstants.P_SCROLL_TO_CHANGES, "Scroll to &Changed Nodes", parent));
        addField(new UIIntegerFieldEditor(PreferenceConstants.P_EDITOR_HORIZONTAL_SPACING, "Horizontal Spacing:", parent));
        addField(new UIIntegerFieldEditor(PreferenceConstants.P_EDITOR_VERTICAL_SPACING, "Vertical Spacing:", parent));
        addField(new UIComboFieldEditor(PreferenceConstants.P_EDITOR_GRAPH_ORIENTATION, "Graph Orientation:",
                new String[][] { { "Horizontal", PIRUISettings.GRAPH_ORIENTATION_H }, { "Vertical", PIRUISettings.GRAPH_ORIENTATION_V } },
                parent));

        // The two lists are paired by index, so names must have at least as many entries as ids;
        // row i becomes {name, id}.
        List<String> ids = GraphFigureProviderTools.getProviderIDs();
        List<String> names = GraphFigureProviderTools.getProviderNames();
        String[][] providers = new String[ids.size()][];
        for (int i = 0; i < ids.size(); i++) {
            providers[i] = new String[] { names.get(i), ids.get(i) };
        }
        addField(new UIComboFieldEditor(PreferenceConstants.P_FIGURE_PROVIDER, "Symbols:", providers, parent));
    }

    @Override
    protected void addField(FieldEditor editor) {
        // Besides the base registration, keeps the editor so that applyData can reload it later.
        super.addField(editor);
        fieldEditors.add(editor);
    }

    @Override
    public void init(IWorkbench workbench) {
    }

    /**
     * Takes the settings of the current view; any other data is ignored. All editors reload from
     * the settings, so the page shows the values of that view.
     */
    @Override
    public void applyData(Object data) {
        // If the editors do not exist yet, the list is empty, but their first load still reads the
        // settings, since doLoad checks uiSettings.
        if (data instanceof PIRUISettings) {
            uiSettings = (PIRUISettings) data;
            setDescription("Display Options for the current View");
            for (FieldEditor f : fieldEditors) {
                f.load();
            }
        }
    }
}
