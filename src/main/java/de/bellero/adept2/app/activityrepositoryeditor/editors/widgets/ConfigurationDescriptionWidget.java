/*
 * Shows the entries of an InheritedConfigurationDescription in a five-column table, with Add,
 * Delete, Edit/Overwrite and, optionally, Inherit buttons beside it. Each button click arrives in
 * widgetSelected, which dispatches to one of the four action methods. Each action reads the
 * selected row's "entryName" data, changes configDescription (through a ConfigurationEntryWizard
 * for add and edit), rebuilds the table through setSelection and marks the editor dirty.
 * widgetSelected then notifies the registered change listeners. setSelection always finishes with
 * updateButtons, so button states follow the selected row's state: inherited, deleted, overwritten
 * or own. Fonts created for inherited rows are collected and disposed with the widget.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;
import de.bellero.adept2.app.activityrepositoryeditor.wizards.ConfigurationEntryWizard;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnlayout.TableColumnLayout;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * That class is the graphical component for configuration descriptions (i.e. its
 * modification and visualization).
 *
 */
public class ConfigurationDescriptionWidget extends Composite implements SelectionListener {

    /**
     * Interface for all receivers of events that occur when the configuration
     * description is changed in the {@link ConfigurationDescriptionWidget}.
     *
     */
    public interface ConfigurationDescriptionChangedListener {

        /**
         * Called when a change in the union set of configuration entries occurred.
         *
         * @param widget
         *        the widget that triggered the change
         */
        void configurationDescriptionChanged(ConfigurationDescriptionWidget widget);

    }


    /**
     * Single-selection table whose rows are rebuilt from configDescription on every setSelection
     * call; each row carries its entry name as "entryName" data.
     */
    protected final Table tblConfigFields;
    protected final Button btnAddConfig;
    protected final Button btnDeleteConfig;
    protected final Button btnEditConfig;
    protected final Button btnRestoreConfig;

    /**
     * Editor to mark dirty after each change; may be null, which every action method checks.
     */
    protected final RepositoryEditor<?> editor;
    /**
     * Model shown and edited by this widget; replaced wholesale by setConfigurationDescription.
     */
    protected InheritedConfigurationDescription configDescription;

    private final List<ConfigurationDescriptionChangedListener> changedListeners;
    /**
     * Fonts this widget received from RepositoryEditor.setFontInherited; they are disposed in
     * dispose().
     */
    private final Collection<Font> createdFonts;
    /**
     * When true, no button is ever enabled, because every enable condition in updateButtons starts
     * with !readOnly.
     */
    protected final boolean readOnly;
    /**
     * Passed unchanged to every ConfigurationEntryWizard this widget opens.
     */
    private final ActivityModelFactory amf;

    private final FormToolkit toolkit;

    /**
     * The style argument goes to the table, not to this composite, which is always created with
     * SWT.NONE. If confDescInheritable is false, no Inherit button is created and btnRestoreConfig
     * stays null, so every later use checks it for null.
     */
    ConfigurationDescriptionWidget(Composite parent, int style, InheritedConfigurationDescription confDesc, boolean confDescInheritable,
                                         boolean readOnly, ActivityModelFactory amf, RepositoryEditor<?> editor, FormToolkit toolkit) {
        super(parent, SWT.NONE);

        this.editor = editor;
        this.configDescription = confDesc;

        this.changedListeners = new ArrayList<>();
        this.createdFonts = new HashSet<>();
        this.readOnly = readOnly;
        this.amf = amf;
        this.toolkit = toolkit;

        setLayout(new GridLayout(2, false));

        // column widths: name has no preference, description has the rest,
        // rest is unbound
        tblConfigFields = toolkit.createTable(this, style | SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        tblConfigFields.setHeaderVisible(true);
        tblConfigFields.setLinesVisible(true);
        TableColumnLayout columnLayout = new TableColumnLayout();
        tblConfigFields.setLayout(columnLayout);
        String[] titles = {"Name", "Description", "Datatype", "Inheritance", "Optional"};
        int[] prefWidths = {-1, 50, -1, -1, -1};
        // Only the Description column has a non-zero weight, so it alone takes up extra width; its
        // preferred width is 50.
        float[] weights = {0, 1, 0, 0, 0};
        for (int i = 0; i < titles.length; i++) {
            TableColumn column = new TableColumn(tblConfigFields, SWT.NONE);
            column.setText(titles[i]);
            columnLayout.setColumnData(column, new ColumnData(prefWidths[i], weights[i]));
        }

        GridData gd = GridDataFactory.gt();
        // In the two-column grid the table spans four rows in the first column, while the buttons
        // stack one per row in the second column.
        gd.verticalSpan = 4;
        gd.heightHint = 200;
        gd.widthHint = 200;
        tblConfigFields.setLayoutData(gd);
        tblConfigFields.addSelectionListener(this);

        // add row of buttons
        btnAddConfig = toolkit.createButton(this, "Add", SWT.PUSH);
        btnAddConfig.setLayoutData(GridDataFactory.ft());
        btnAddConfig.setToolTipText("Adds a new own entry");
        btnAddConfig.addSelectionListener(this);
        // This is only an initial state: the setSelection call at the end of the constructor runs
        // updateButtons, which recomputes every button from readOnly and the current row.
        btnAddConfig.setEnabled(!readOnly);

        btnDeleteConfig = toolkit.createButton(this, "Delete", SWT.PUSH);
        btnDeleteConfig.setLayoutData(GridDataFactory.ft());
        btnDeleteConfig.setToolTipText("Deletes an own entry");
        btnDeleteConfig.addSelectionListener(this);
        btnDeleteConfig.setEnabled(!readOnly);

        btnEditConfig = toolkit.createButton(this, "Edit", SWT.PUSH);
        btnEditConfig.setLayoutData(GridDataFactory.ft());
        btnEditConfig.setToolTipText("Overwrites an inherited entry or changes an own entry");
        btnEditConfig.addSelectionListener(this);
        btnEditConfig.setEnabled(!readOnly);

        if (confDescInheritable) {
            btnRestoreConfig = toolkit.createButton(this, "Inherit", SWT.PUSH);
            btnRestoreConfig.setLayoutData(GridDataFactory.ft());
            btnRestoreConfig.setToolTipText("Restores an inherited entry");
            btnRestoreConfig.addSelectionListener(this);
            btnRestoreConfig.setEnabled(!readOnly);
        } else {
            btnRestoreConfig = null;
        }

        // Fills the table from the description and selects the first row, if any, before the
        // buttons are first shown.
        setSelection(0);

        // Queued on the UI thread, so it runs after the constructor has returned and the widget
        // tree is complete.
        getDisplay().asyncExec(new Runnable() {

            @Override
            public void run() {
                // lay out once with the longer label so the edit button is wide enough for both texts
                String editString = btnEditConfig.getText();
                btnEditConfig.setText("Overwrite_");
                layout();
                btnEditConfig.setText(editString);
            }
        });
    }


    /**
     * Adds a listener that will be informed about all changes in the
     * configuration description.
     *
     * @param listener
     *        the listener to add
     */
    public void addChangeListener(ConfigurationDescriptionChangedListener listener) {

        changedListeners.add(listener);
    }


    /**
     * Removes a listener that was added with {@link #addChangeListener}.
     *
     * @param listener
     *        the listener to remove
     */
    public void removeChangeListener(ConfigurationDescriptionChangedListener listener) {

        changedListeners.remove(listener);
    }


    /**
     * Helper method to inform all registered listeners.
     */
    protected void informChangeListeners() {

        // Listeners are called in the order they were added, each receiving this widget.
        for (ConfigurationDescriptionChangedListener listener : changedListeners) {
            listener.configurationDescriptionChanged(this);
        }
    }


    /**
     * Sets the configuration description which is shown in this widget.
     *
     * @param description
     *        the configuration description to show
     */
    public void setConfigurationDescription(InheritedConfigurationDescription description) {

        // Rebuilds the table for the new description and selects its first row, discarding the old
        // selection.
        this.configDescription = description;

        setSelection(0);
    }


    /**
     * Gets the configuration description shown in this widget.
     *
     * @return the shown configuration description
     */
    public InheritedConfigurationDescription getConfigurationDescription() {

        return this.configDescription;
    }


    /**
     * Rebuilds all rows, then selects selectionIndex if it exists; otherwise it falls back to row
     * 0. For example, with 3 rows and index 5, row 0 is selected, and with 0 rows nothing is
     * selected, so updateButtons disables every button. Row order comes from the key set of
     * getEntries().
     */
    protected void setSelection(int selectionIndex) {

        tblConfigFields.removeAll();
        for (String entryName : this.configDescription.getEntries().keySet()) {
            addConfigTableItem(entryName);
        }

        if (tblConfigFields.getItemCount() > selectionIndex) {
            tblConfigFields.setSelection(selectionIndex);
        } else if (tblConfigFields.getItemCount() > 0) {
            tblConfigFields.setSelection(0);
        }

        updateButtons();
    }


    /**
     * Appends one row for entryName. States are tested in a fixed order: inherited first, then a
     * null entry ("deleted"), then overriding ("overwritten"); any other entry is own ("false").
     */
    private void addConfigTableItem(String entryName) {

        TableItem item = new TableItem(tblConfigFields, SWT.NONE);
        ConfigurationEntry entry = this.configDescription.getEntry(entryName);
        boolean isEntryInherited = configDescription.isEntryInherited(entryName);

        String description = "";
        String datatypeName = "";
        String inheritedString;
        String strIsOptional = "";

        if (isEntryInherited) {
            inheritedString = "inherited";
        } else if (configDescription.getEntry(entryName) == null) {
            // is not own entry, inherited entry is removed...
            inheritedString = "deleted";
        } else if (configDescription.isOverridingEntry(entryName)) {
            // is not own entry but overwrites inherited entry
            inheritedString = "overwritten";
        } else {
            inheritedString = "false";
        }
        if (entry != null) {
            description = entry.getDescription();
            datatypeName = entry.getDataType().name();
            strIsOptional = entry.isOptional() ? "true" : "false";
        } else {
            // A deleted row has no entry, so only its name and "deleted" are shown, and it is
            // grayed out.
            item.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
        }

        item.setText(0, entryName);
        item.setText(1, description);
        item.setText(2, datatypeName);
        item.setText(3, inheritedString);
        item.setText(4, strIsOptional);
        // Maps the row back to its entry; updateButtons and every action method read this key.
        item.setData("entryName", entryName);

        if (isEntryInherited) {
            // If the pair's first font is one this widget created earlier, it is disposed here;
            // the second font is recorded so dispose() can release it.
            Pair<Font, Font> p = RepositoryEditor.setFontInherited(item, true);
            if (createdFonts.contains(p.getFirst())) {
                p.getFirst().dispose();
            }
            createdFonts.add(p.getSecond());
        }

    }


    protected void updateButtons() {

        // With SWT.SINGLE the count is at most 1; both checks guard against an empty selection.
        int selCount = tblConfigFields.getSelectionCount();
        int selIndex = tblConfigFields.getSelectionIndex();

        if (selCount > 0 && selIndex >= 0) {
            String entryName = (String) tblConfigFields.getItem(selIndex).getData("entryName");

            final ConfigurationEntry entry = configDescription.getEntry(entryName);

            boolean isEntryInherited = configDescription.isEntryInherited(entryName);
            boolean isEntryRemoved = configDescription.getEntry(entryName) == null;
            boolean isEntryOverwritten = configDescription.isOverridingEntry(entryName);

            // removed entries cannot be deleted, mandatory entries can only
            // be deleted if they are own added entries,
            // optional configuration entries can always be deleted
            btnDeleteConfig.setEnabled(!readOnly && !isEntryRemoved && (entry.isOptional() || (!isEntryInherited && !isEntryOverwritten)));

            // if inherited editing will create an "overwritten" entry
            // if not inherited editing will edit the own added entry
            btnEditConfig.setEnabled(!readOnly && !isEntryRemoved);
            // The label tells the user that editing an inherited entry stores an override rather
            // than changing it in place.
            btnEditConfig.setText(isEntryInherited ? "Overwrite" : "Edit");
            if (btnRestoreConfig != null) {
                // if removed restoring will re-add as inherited entry
                // if not removed but overwritten restoring will remove the
                // overwritten entry
                btnRestoreConfig.setEnabled(!readOnly && (isEntryRemoved || isEntryOverwritten));
            }
        } else {
            btnDeleteConfig.setEnabled(false);
            btnEditConfig.setEnabled(false);
            btnEditConfig.setText("Edit");
            if (btnRestoreConfig != null) {
                btnRestoreConfig.setEnabled(false);
            }
        }
    }


    @Override
    public void widgetDefaultSelected(SelectionEvent e) {

        // Double-click or Enter on a row edits it only when the Edit button would be enabled, so
        // read-only widgets and deleted rows are not opened.
        if (e.widget == tblConfigFields && btnEditConfig.isEnabled()) {
            editConfigurationField();
            informChangeListeners();
        }
    }


    @Override
    public void widgetSelected(SelectionEvent e) {

        if (e.widget == tblConfigFields) {
            updateButtons();

        } else if (e.widget == btnAddConfig) {
            addConfigurationField();

        } else if (e.widget == btnDeleteConfig) {
            deleteConfigurationField();

        } else if (e.widget == btnEditConfig) {
            editConfigurationField();

        } else if (e.widget == btnRestoreConfig) {
            restoreConfigurationField();
        }

        // Runs after every selection event, including a plain row selection and a wizard that was
        // cancelled.
        informChangeListeners();

    }


    /**
     * The names already in use are passed to the wizard. The result is checked again after OK, and
     * a duplicate name only shows a message box. The table is rebuilt and the editor marked dirty
     * after any OK, even a rejected duplicate.
     */
    protected void addConfigurationField() {

        // get list of field names in use
        List<String> namesInUse = new ArrayList<>(configDescription.getEntries().keySet());

        // set up wizard
        ConfigurationEntryWizard wizard = new ConfigurationEntryWizard(namesInUse, amf, toolkit);
        WizardDialog dialog = new WizardDialog(getParent().getShell(), wizard);
        // Page width is half the parent shell's width; height is fixed at 300.
        dialog.setPageSize(getParent().getShell().getSize().x / 2, 300);

        // Open the wizard dialog
        if (dialog.open() != Window.OK) {
            return;
        }

        // validate the result
        String name = wizard.getEntry().getName();
        if (configDescription.getEntries().keySet().contains(name)) {
            MessageBox box = new MessageBox(getShell());
            box.setMessage("There is already an entry with the given name");
            box.open();
        } else {
            configDescription.setEntry(wizard.getEntry());
        }

        setSelection(0);

        if (editor != null) {
            editor.setDirty(true);
        }
    }


    /**
     * Own entries are removed with removeEntry. Inherited and overwritten entries both go through
     * removeInheritedEntry instead, which matches the Delete rule that such entries must be
     * optional.
     */
    protected void deleteConfigurationField() {

        int index = tblConfigFields.getSelectionIndex();
        if (index < 0) {
            return;
        }

        String entryName = (String) tblConfigFields.getItem(index).getData("entryName");

        boolean isEntryInherited = this.configDescription.isEntryInherited(entryName);
        boolean isEntryOverwritten = this.configDescription.isOverridingEntry(entryName);
        if (!isEntryInherited && !isEntryOverwritten) {
            this.configDescription.removeEntry(entryName);
        } else {
            this.configDescription.removeInheritedEntry(entryName);
        }


        setSelection(0);

        if (editor != null) {
            editor.setDirty(true);
        }
    }


    /**
     * Opens the wizard on a copy of the current entry state. Entries that are inherited or already
     * overriding are saved with overrideEntry; own entries are saved with setEntry.
     */
    protected void editConfigurationField() {

        int index = tblConfigFields.getSelectionIndex();
        if (index < 0) {
            return;
        }

        // get the top-level configuration entry
        String entryName = (String) tblConfigFields.getItem(index).getData("entryName");
        // true for both inherited and overwritten rows, so editing an existing override replaces
        // it instead of turning it into an own entry.
        final boolean inherited = this.configDescription.isEntryInherited(entryName) || this.configDescription.isOverridingEntry(entryName);

        ConfigurationEntry entry = this.configDescription.getEntry(entryName);
        if (entry == null) {
            // removed config entries can't be edited
            return;
        }

        // set up wizard
        ConfigurationEntryWizard wizard = new ConfigurationEntryWizard(entry, inherited, amf, toolkit);
        WizardDialog dialog = new WizardDialog(getParent().getShell(), wizard);
        dialog.setPageSize(getParent().getShell().getSize().x / 2, 300);

        // Open the wizard dialog
        if (dialog.open() != Window.OK) {
            return;
        }

        if (inherited) {
            this.configDescription.overrideEntry(wizard.getEntry());
        } else {
            this.configDescription.setEntry(wizard.getEntry());
        }

        // Keeps the same row index after the rebuild, so the edited row stays selected as long as
        // key order is unchanged.
        setSelection(index);

        if (editor != null) {
            editor.setDirty(true);
        }
    }


    /**
     * For a deleted entry (null) or an overriding entry, removeEntry drops the local change,
     * matching the Inherit button's enable rule. For any other row the model is unchanged, but the
     * editor is still marked dirty.
     */
    protected void restoreConfigurationField() {

        int index = tblConfigFields.getSelectionIndex();
        if (index < 0) {
            return;
        }

        String entryName = (String) tblConfigFields.getItem(index).getData("entryName");

        ConfigurationEntry entry = this.configDescription.getEntry(entryName);
        // A null entry here is a deleted row, which is why removal applies even though no own
        // entry is shown.
        if (entry == null || this.configDescription.isOverridingEntry(entryName)) {
            this.configDescription.removeEntry(entryName);
        }

        setSelection(index);

        if (editor != null) {
            editor.setDirty(true);
        }
    }


    @Override
    public void dispose() {

        // The fonts are released only after the composite and its table items are disposed.
        super.dispose();

        for (Font createdFont : createdFonts) {
            createdFont.dispose();
        }
    }


    @Override
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);

        // Recomputes the buttons from readOnly and the current row; the enabled argument itself is
        // not used there.
        updateButtons();
    }
}
