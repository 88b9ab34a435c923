/*
 * Builds a wizard page that edits two parts of the scripting configuration: the "Extensions" list
 * and the "ExtConf."-prefixed key/value entries. A checkbox table of the loader's extensions and a
 * free-text field both feed the "Extensions" list. Checking a box rewrites the field, calls commit
 * and refreshes the configuration table. That table's rows are rebuilt on every refresh from the
 * stored "ExtConf." entries and from the keys declared by the extensions the configuration
 * selects, plus a sentinel row for adding keys. tmpConfKeys carries each declared key's
 * description from the content provider to the label providers. loadData and saveData move the
 * list between the configuration and the text field.
 */
package de.bellero.adept2.extensions.scripting.ui.wizard;

import de.bellero.adept2.extensions.scripting.common.ScriptEnvironmentException;
import de.bellero.adept2.extensions.scripting.common.ScriptingExtension;
import de.bellero.adept2.extensions.scripting.ext.ExtensionLoader;
import de.bellero.adept2.extensions.scripting.ui.Activator;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnlayout.TableColumnLayout;
import de.bellero.adept2.ui.util.jface.viewers.PasswordCellEditor;
import de.bellero.adept2.util.StringTools;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page to configure extensions and configuration options in scripting component configuration.
 *
 */
class ExtensionsPage extends ScriptingComponentWizardPage {

    /**
     * Name of this wizard page.
     */
    public static final String PAGE_NAME = "de.bellero.tools.Scripting#extensions";

    /**
     * Sentinel row object for the "<new entry>" line, always compared by identity. The content
     * provider appends it on every refresh, the comparator moves it to the top, and only its key
     * cell can be edited.
     */
    private static final Object NEW_ENTRY = new Object();

    private Text txtExtensions;
    private CheckboxTableViewer extensionsViewer;
    private TableViewer tblConfiguration;
    /**
     * Maps full keys such as "Mail.host" to the description the extension declares for them. Only
     * getElements fills it, and it clears the map after the extension lookup succeeds, so a failed
     * lookup leaves the previous descriptions in place.
     */
    private Map<String, String> tmpConfKeys = new HashMap<>();


    /**
     * Create a new extensions page.
     *
     * @param ecWizard
     *            the parent scripting component wizard.
     */
    public ExtensionsPage(ScriptingComponentWizard ecWizard) {
        super(ecWizard, PAGE_NAME);
        setTitle("Extensions");
        setDescription("The extensions to the script's environment available during execution.");
    }

    @Override
    public void createControl(Composite parent) {
        // Single-column grid for the whole page. tblConfiguration and txtExtensions are assigned
        // later than the check-state listener that uses them, which works because the listener
        // only runs on later user clicks.
        Composite pageArea = new Composite(parent, SWT.NONE);
        GridLayout gl_pageArea = new GridLayout(1, false);
        gl_pageArea.marginWidth = 10;
        pageArea.setLayout(gl_pageArea);

        createCaptionLabel(pageArea, "Extensions", true);

        // Scripting Extensions
        extensionsViewer = CheckboxTableViewer.newCheckList(pageArea, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(extensionsViewer.getControl());
        // Header row is shown so the Name and Description column titles are visible.
        extensionsViewer.getTable().setHeaderVisible(true);

        TableViewerColumn colName = new TableViewerColumn(extensionsViewer, SWT.LEFT);
        colName.getColumn().setText("Name");
        colName.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                ScriptingExtension ext = (ScriptingExtension) element;
                return ext.getName();
            }

        });

        TableViewerColumn colDescription = new TableViewerColumn(extensionsViewer, SWT.LEFT);
        colDescription.getColumn().setText("Description");
        colDescription.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                ScriptingExtension ext = (ScriptingExtension) element;
                return ext.getDescription();
            }

        });

        TableColumnLayout extensionsViewerColumnLayout = new TableColumnLayout();
        extensionsViewer.getTable().setLayout(extensionsViewerColumnLayout);
        extensionsViewerColumnLayout.setColumnData(colName.getColumn(), new ColumnData(150));
        extensionsViewerColumnLayout.setColumnData(colDescription.getColumn(), new ColumnData(2.0F));

        extensionsViewer.setContentProvider(ArrayContentProvider.getInstance());
        // Sorts extensions by name with plain String.compareTo, which is case-sensitive and
        // ordinal, so "Zeta" sorts before "alpha". This differs from the locale collator used by
        // the configuration table.
        extensionsViewer.setComparator(new ViewerComparator() {

            @Override
            public int compare(final Viewer viewer, final Object e1, final Object e2) {
                ScriptingExtension ext1 = (ScriptingExtension) e1;
                ScriptingExtension ext2 = (ScriptingExtension) e2;
                return ext1.getName().compareTo(ext2.getName());
            }
        });

        // The table lists every extension the loader knows. Which rows are checked is decided
        // later by loadData.
        extensionsViewer.setInput(getECWizard().getExtensionLoader().getExtensions().values().toArray());
        extensionsViewer.addCheckStateListener(event -> {
            // Ids that are already stored are read from the configuration, not from the text
            // field, so typed text is only taken into account once it has been committed.
            String extensionIdsString = getData().getConfiguration().getString("Extensions");
            if (extensionIdsString == null)
                extensionIdsString = "";
            // The regex splits on commas together with the whitespace around them. For example, "
            // Mail , Custom " is trimmed and then splits into [Mail, Custom]. An empty or absent
            // list yields [""], which the next line removes. The LinkedHashSet keeps the stored
            // order and drops duplicates.
            Set<String> unknownExtensionIds = new LinkedHashSet<>(
                    Arrays.asList(extensionIdsString.trim().split("\\s*,\\s*")));
            unknownExtensionIds.remove("");
            // Removes every name shown in the table. What remains are ids that no loaded extension
            // has, and these are kept after the checked names. Example: stored "Mail, Custom" with
            // Http and Mail checked gives the checked names followed by Custom.
            getECWizard().getExtensionLoader().getExtensions().values().stream().map(ScriptingExtension::getName)
            .forEach(unknownExtensionIds::remove);

            List<String> extensionIds = new ArrayList<>();
            Stream.of(extensionsViewer.getCheckedElements()).map(ScriptingExtension.class::cast)
            .map(ScriptingExtension::getName).forEach(extensionIds::add);
            extensionIds.addAll(unknownExtensionIds);
            txtExtensions.setText(extensionIds.stream().collect(Collectors.joining(", ")));
            // Commits before refreshing, because getElements reads the configuration and so lists
            // the declared keys of the new selection.
            commit();
            // update configuration table
            tblConfiguration.refresh();
        });

        txtExtensions = new Text(pageArea, SWT.BORDER);
        GridData gd_txtExtensions = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_txtExtensions.widthHint = 100;
        txtExtensions.setLayoutData(gd_txtExtensions);
        // Typed changes are committed only when the field loses focus. The configuration table is
        // then refreshed for the same reason as in the check listener.
        txtExtensions.addListener(SWT.FocusOut, new Listener() {

            @Override
            public void handleEvent(Event event) {
                commit();
                // update configuration table
                tblConfiguration.refresh();
            }
        });

        Label lblExtensionsDescription = new Label(pageArea, SWT.NONE);
        GridData gd_lblExtensionsDescription = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        lblExtensionsDescription.setLayoutData(gd_lblExtensionsDescription);
        lblExtensionsDescription.setText("Comma-separated list of extensions available in the script.");

        createCaptionLabel(pageArea, "Extension Configuration");

        Composite extensionConfComposite = new Composite(pageArea, SWT.NONE);
        extensionConfComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout gl_extensionConfComposite = new GridLayout(2, false);
        gl_extensionConfComposite.marginHeight = 0;
        gl_extensionConfComposite.marginWidth = 0;
        extensionConfComposite.setLayout(gl_extensionConfComposite);

        // A vertical span of 2 in the two-column grid lets the Add and Remove buttons stack in the
        // right column beside the table.
        tblConfiguration = new TableViewer(extensionConfComposite, SWT.BORDER | SWT.FULL_SELECTION);
        GridData gd_tblConfiguration = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
        tblConfiguration.getControl().setLayoutData(gd_tblConfiguration);
        tblConfiguration.getTable().setHeaderVisible(true);
        tblConfiguration.getTable().setHeaderVisible(true);

        ColumnViewerToolTipSupport.enableFor(tblConfiguration);

        // Keys are ordered with a Collator for the page locale, so the order follows language
        // rules rather than raw character codes.
        final Collator collator = Collator.getInstance(getLocale());
        // The sentinel always sorts first, whichever side of the comparison it is on. All other
        // rows are String keys compared by the collator.
        tblConfiguration.setComparator(new ViewerComparator() {

            @Override
            public int compare(final Viewer viewer, final Object e1, final Object e2) {
                if (e1 == NEW_ENTRY) {
                    return Integer.MIN_VALUE;
                } else if (e2 == NEW_ENTRY) {
                    return Integer.MAX_VALUE;
                }
                String key1 = (String) e1;
                String key2 = (String) e2;
                return collator.compare(key1, key2);
            }
        });

        // This provider ignores its input and keeps no state of its own. Each refresh rebuilds the
        // rows from the current configuration.
        tblConfiguration.setContentProvider(new IStructuredContentProvider() {

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }

            @Override
            public void dispose() {
            }

            @Override
            public Object[] getElements(Object inputElement) {
                ChangeableActivityConfiguration conf = getData().getConfiguration();
                // A set is used so that a key that is both stored and declared by an extension
                // appears only once.
                Set<Object> scriptConfKeys = new HashSet<>();

                // global extensions configuration
                for (String actConfKey : conf.getAllEntries()) {
                    // A stored entry such as "ExtConf.Mail.host" becomes the row "Mail.host",
                    // which is the same form built from declared keys below.
                    if (actConfKey.startsWith("ExtConf.")) {
                        scriptConfKeys.add(actConfKey.substring("ExtConf.".length()));
                    }
                }

                try {
                    // extensions' own configuration
                    Map<String, ScriptingExtension> extensions = ExtensionLoader.getScriptingExtensions(
                            getECWizard().getExtensionLoader(), getData().getConfiguration(), true);

                    // Cleared only after the extension lookup returned, so stale descriptions are
                    // dropped just when fresh ones are about to be collected.
                    tmpConfKeys.clear();

                    for (Entry<String, ScriptingExtension> extension : extensions.entrySet()) {
                        // Entries whose value is null are skipped, so they contribute no keys and
                        // no descriptions.
                        if (extension.getValue() == null) {
                            continue;
                        }
                        Map<String, String> confKeys = extension.getValue().getConfigurationKeys();

                        if (confKeys != null) {
                            for (Entry<String, String> confKey : confKeys.entrySet()) {
                                // Example: an extension entry with key "Mail" that declares "host"
                                // produces the row "Mail.host", with its description recorded for
                                // the tooltip and description columns.
                                String fullKey = extension.getKey() + "." + confKey.getKey();
                                scriptConfKeys.add(fullKey);
                                tmpConfKeys.put(fullKey, confKey.getValue());
                            }
                        }
                    }
                } catch (ScriptEnvironmentException ex) {
                    final String msg = "Could not retrieve scripting extensions.";
                    getLogger().log(Level.WARNING, msg, ex);
                }

                // Added last here. The comparator is what places it at the top.
                scriptConfKeys.add(NEW_ENTRY);
                return scriptConfKeys.toArray();
            }
        });
        // A dummy input is needed because a viewer only asks its content provider for elements
        // once an input has been set.
        tblConfiguration.setInput(new Object());

        TableViewerColumn keyColumn = new TableViewerColumn(tblConfiguration, SWT.NONE);
        keyColumn.getColumn().setText("Key");
        keyColumn.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                if (element == NEW_ENTRY) {
                    return "<new entry>";
                }

                return (String) element;
            }

            @Override
            public Color getForeground(Object element) {
                // Grey marks the sentinel and any declared key that has no stored "ExtConf." entry
                // yet. Null means the default color.
                if (element == NEW_ENTRY) {
                    return tblConfiguration.getControl().getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
                } else {
                    String key = (String) element;
                    // if not set: grey
                    if (getData().getConfiguration().getString("ExtConf." + key) == null)
                        return tblConfiguration.getControl().getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
                }
                return null;
            };

            @Override
            public String getToolTipText(Object element) {
                // Shows the full declared description. Keys that are only stored, and the
                // sentinel, have none.
                return tmpConfKeys.get(element);
            }
        });
        keyColumn.setEditingSupport(new EditingSupport(tblConfiguration) {

            private TextCellEditor editor;

            @Override
            protected boolean canEdit(Object element) {
                // Only keys with a stored entry can be renamed. Declared but unset keys must first
                // get a value in the Value column. The sentinel is editable so a new key name can
                // be typed.
                if (element != NEW_ENTRY) {
                    String key = (String) element;
                    String value = getData().getConfiguration().getString("ExtConf." + key);
                    if (value != null) {
                        return true;
                    }
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            protected CellEditor getCellEditor(Object element) {
                // One text editor is created lazily and shared by every row of this column.
                if (editor == null) {
                    editor = new TextCellEditor((Composite) getViewer().getControl());
                }
                return editor;
            }

            @Override
            protected Object getValue(Object element) {
                if (element == NEW_ENTRY) {
                    return "";
                }

                String key = (String) element;
                return StringTools.nullToEmpty(key);
            }

            @Override
            protected void setValue(Object element, Object value) {
                if (element == NEW_ENTRY) {
                    final String newKey = (String) value;
                    // An empty name on the sentinel is ignored without an error. An existing key
                    // keeps its value, because an empty value is written only when the entry is
                    // absent.
                    if (newKey.length() > 0) {
                        if (getData().getConfiguration().getString("ExtConf." + newKey) == null)
                            getData().getConfiguration().setString("ExtConf." + newKey, "");
                        // Selects the new row and, after the current edit has finished, opens its
                        // column 1 (Value) editor so a value can be entered straight away.
                        tblConfiguration.setSelection(new StructuredSelection(newKey));
                        getShell().getDisplay().asyncExec(new Runnable() {

                            @Override
                            public void run() {
                                tblConfiguration.editElement(newKey, 1);
                            }
                        });
                    }
                } else {
                    final String oldKey = (String) element;
                    final String newKey = (String) value;
                    // A rename copies the old value to the new key and then removes the old one.
                    // Renaming to the same key writes back the same value. Renaming onto another
                    // stored key overwrites that key's value.
                    if (!newKey.isEmpty()) {
                        String confValue = getData().getConfiguration()
                                .getString("ExtConf." + oldKey);
                        getData().getConfiguration().remove("ExtConf." + oldKey);
                        getData().getConfiguration().setString("ExtConf." + newKey,
                                confValue);
                    } else {
                        // An empty new name is reported as an error status and the configuration
                        // is left unchanged.
                        final String msg = "The new configuration key must not be empty.";
                        StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, null);
                    }
                }
                // Refreshes so that renamed or added keys are re-sorted and recolored.
                getViewer().refresh();
            }
        });

        TableViewerColumn valueColumn = new TableViewerColumn(tblConfiguration, SWT.NONE);
        valueColumn.getColumn().setText("Value");
        valueColumn.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                if (element == NEW_ENTRY) {
                    return "";
                }

                String key = (String) element;
                String value = getData().getConfiguration().getString("ExtConf." + key);
                // A case-insensitive "password" test on the key masks the value with the same
                // number of asterisks, so "Mail.smtpPassword" = "abc" shows "***". Locale.ENGLISH
                // keeps the lower-casing independent of the user's locale.
                if (value != null && key.toLowerCase(Locale.ENGLISH).contains("password")) {
                    value = StringTools.repeat("*", value.length());
                }
                return StringTools.nullToEmpty(value);
            }

            @Override
            public String getToolTipText(Object element) {
                return tmpConfKeys.get(element);
            }
        });
        valueColumn.setEditingSupport(new EditingSupport(tblConfiguration) {

            private TextCellEditor editor;
            private PasswordCellEditor passwordEditor;

            @Override
            protected boolean canEdit(Object element) {
                // Every real row is editable, including declared keys that are not set yet, so
                // entering a value for such a key creates its entry.
                if (element == NEW_ENTRY) {
                    return false;
                }
                return true;
            }

            @Override
            protected CellEditor getCellEditor(Object element) {
                String key = (String) element;
                // Uses the same "password" rule as the label provider. Password keys get a
                // PasswordCellEditor, other keys get a plain text editor. Each editor is created
                // once and then reused.
                boolean password = key.toLowerCase(Locale.ENGLISH).contains("password");
                if (password) {
                    if (passwordEditor == null) {
                        passwordEditor = new PasswordCellEditor((Composite) getViewer().getControl());
                    }
                    return passwordEditor;
                } else {
                    if (editor == null) {
                        editor = new TextCellEditor((Composite) getViewer().getControl());
                    }
                    return editor;
                }
            }

            @Override
            protected Object getValue(Object element) {
                String key = (String) element;
                String value = getData().getConfiguration().getString("ExtConf." + key);
                return StringTools.nullToEmpty(value);
            }

            @Override
            protected void setValue(Object element, Object value) {
                String key = (String) element;
                // Committing an empty value on an unset key returns without storing anything, so
                // opening and closing the editor on a grey row creates no entry. An empty value on
                // a stored key is saved as "" rather than removed.
                if ("".equals(value)) {
                    String oldValue = getData().getConfiguration()
                            .getString("ExtConf." + key);
                    if (oldValue == null) {
                        return;
                    }
                }
                getData().getConfiguration().setString("ExtConf." + key, (String) value);
                getViewer().refresh();
            }
        });

        TableViewerColumn descriptionColumn = new TableViewerColumn(tblConfiguration, SWT.NONE);
        descriptionColumn.getColumn().setText("Description");
        descriptionColumn.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                // Shows only the text before the first newline, so "Host name\nDefaults to
                // localhost" displays "Host name". The tooltip carries the full text.
                String text = tmpConfKeys.get(element);
                if (text != null) {
                    int i = text.indexOf("\n");
                    if (i > -1)
                        text = text.substring(0, i);
                }
                return text;
            }

            @Override
            public String getToolTipText(Object element) {
                return tmpConfKeys.get(element);
            }
        });

        TableColumnLayout tblConfigurationLayout = new TableColumnLayout();
        tblConfiguration.getTable().setLayout(tblConfigurationLayout);
        tblConfigurationLayout.setColumnData(keyColumn.getColumn(), new ColumnData());
        tblConfigurationLayout.setColumnData(valueColumn.getColumn(), new ColumnData(100, 1.0F));
        tblConfigurationLayout.setColumnData(descriptionColumn.getColumn(), new ColumnData(100, 2.0F));

        // buttons
        Button btnAdd = new Button(extensionConfComposite, SWT.PUSH);
        btnAdd.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
        btnAdd.setText("Add Entry");
        btnAdd.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Starts editing the sentinel's key cell, just as if the user had clicked the
                // "<new entry>" row.
                tblConfiguration.editElement(NEW_ENTRY, 0);
            }
        });

        final Button btnRemove = new Button(extensionConfComposite, SWT.PUSH);
        btnRemove.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
        btnRemove.setText("Remove Entry");
        btnRemove.setEnabled(false);
        btnRemove.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                IStructuredSelection selection = (IStructuredSelection) tblConfiguration.getSelection();

                String key = (String) selection.getFirstElement();
                // Nothing happens when the selection is empty or is the sentinel.
                if (key == null || key == NEW_ENTRY) {
                    return;
                }

                // Only the stored entry is removed. A key that an extension declares stays listed
                // as an unset grey row once the table is refreshed.
                getData().getConfiguration().remove("ExtConf." + key);
            }
        });

        tblConfiguration.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(final SelectionChangedEvent event) {
                IStructuredSelection selection = (IStructuredSelection) event.getSelection();
                Object key = selection.getFirstElement();
                boolean keyIsSet = getData().getConfiguration().getAllEntries()
                        .contains("ExtConf." + key);
                // Remove is enabled only for real, stored keys, the same condition under which a
                // key can be renamed.
                btnRemove.setEnabled(key != null && key != NEW_ENTRY && keyIsSet);
            }
        });

        // Explains how the Runtime.properties file can override these entries. The middle label
        // can be selected so the pattern can be copied.
        createDescriptionLabel(pageArea, 2,
                "Use the following syntax in the Runtime.properties file to override extension configuration.");
        createSelectableDescriptionLabel(pageArea, 2,
                "ActivityConfiguration.<ConfName>$de.bellero.tools.Scripting#.ExtConf.<ExtensionName>.<Key> = <Value>");
        createDescriptionLabel(pageArea, 2, "<ConfName> is optional and can be omitted.");
        setControl(pageArea);
        // Runs after setControl so the controls exist when they are filled.
        refresh();

        // In read-only mode every input is disabled after the contents have been loaded, so
        // existing values stay visible.
        if (isReadOnly()) {
            txtExtensions.setEditable(false);
            extensionsViewer.getTable().setEnabled(false);
            tblConfiguration.getTable().setEnabled(false);
            btnAdd.setEnabled(false);
            btnRemove.setEnabled(false);
        }
    }

    /**
     * Left empty: this page does not change the wizard's completion state on its own.
     */
    @Override
    protected void updatePageComplete() {
        // do nothing
    }

    @Override
    protected void loadData() {
        ChangeableActivityConfiguration conf = getData().getConfiguration();
        String extensionIdsString = conf.getString("Extensions");
        // A missing "Extensions" value is shown as an empty field.
        extensionIdsString = StringTools.nullToEmpty(extensionIdsString);
        txtExtensions.setText(extensionIdsString);
        Map<String, ScriptingExtension> extensions = getECWizard().getExtensionLoader().getExtensions();
        // Keeps only the entries whose map key appears in the split list, e.g. "Mail, Http" keeps
        // Mail and Http, and checks just those rows.
        extensions.keySet().retainAll(Arrays.asList(extensionIdsString.trim().split("\\s*,\\s*")));
        extensionsViewer.setCheckedElements(extensions.values().toArray());

        // Refreshes the configuration table so its rows match the loaded selection.
        tblConfiguration.refresh();
    }

    @Override
    protected void saveData() {
        ChangeableActivityConfiguration conf = getData().getConfiguration();

        String extensions = txtExtensions.getText();

        // An empty field removes the "Extensions" entry instead of storing "". The text is saved
        // exactly as typed, without trimming.
        if (!extensions.isEmpty()) {
            conf.setString("Extensions", extensions);
        } else {
            conf.remove("Extensions");
        }
    }

    @Override
    public void changeNotify(PnPWizardChangeListener.PnPWizardChangeType type, Object affectedObject) {
        // Only CONFIGURATION_CHANGED notifications reload the page. All other change types are
        // ignored.
        if (type == PnPWizardChangeListener.PnPWizardChangeType.CONFIGURATION_CHANGED) {
            refresh();
        }
    }

}
