/*
 * Presents the activity configuration entries stored under the "ScriptConf." prefix as an editable
 * key/value table. loadData strips the prefix from each matching configuration key and adds the
 * NEW_ENTRY sentinel, so a placeholder row is always listed. Rows hold only keys, and the value
 * column looks each value up in the configuration when it renders. Adding, renaming, editing and
 * removing all write straight into the configuration, which is why saveData is empty; a
 * CONFIGURATION_CHANGED notification calls refresh. Keys that match the default secret patterns
 * have their values shown masked and are edited with a password editor.
 */
package de.bellero.adept2.extensions.scripting.ui.wizard;

import de.bellero.adept2.extensions.scripting.common.ScriptingUtils;
import de.bellero.adept2.extensions.scripting.ui.Activator;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.ui.i18n.DialogTextCellEditor;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.FontTools;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnlayout.TableColumnLayout;
import de.bellero.adept2.ui.util.jface.viewers.PasswordCellEditor;
import de.bellero.adept2.util.StringTools;

import java.text.Collator;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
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
import org.eclipse.swt.widgets.Label;

class ScriptConfigurationPage extends ScriptingComponentWizardPage {

	public static final String PAGE_NAME = "de.bellero.tools.Scripting#scriptConfiguration";

	/**
	 * A sentinel row compared by identity only. Its key cell reads "<new entry>", and entering a
	 * key there creates a real entry.
	 */
	static final Object NEW_ENTRY = new Object();

	private TableViewer tblConfiguration;

	public ScriptConfigurationPage(ScriptingComponentWizard ecWizard) {
		super(ecWizard, PAGE_NAME);

		setTitle("Script Configuration");

		setDescription(
				"Script configuration allows to define properties for the script that can be changed even after a process "
						+ "template has been deployed.");
	}

	@Override
	public void createControl(Composite parent) {

		Composite pageArea = new Composite(parent, SWT.NONE);
		GridLayout gl_pageArea = new GridLayout(2, false);
		gl_pageArea.marginWidth = 10;
		pageArea.setLayout(gl_pageArea);

		Label lblScriptConfiguration = new Label(pageArea, SWT.NONE);
		lblScriptConfiguration.setLayoutData(
				new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		FontTools.changeFont(lblScriptConfiguration, SWT.NORMAL, 1);
		lblScriptConfiguration.setText("Script Configuration");

		tblConfiguration = new TableViewer(pageArea, SWT.FULL_SELECTION | SWT.BORDER);
		GridData gd_tblConfiguration = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
		tblConfiguration.getControl().setLayoutData(gd_tblConfiguration);
		tblConfiguration.getTable().setHeaderVisible(true);
		tblConfiguration.getTable().setHeaderVisible(true);
		// The collator orders keys by the page locale's rules rather than by raw character codes.
		final Collator collator = Collator.getInstance(getLocale());
		tblConfiguration.setComparator(new ViewerComparator() {

			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				// The extreme return values put the sentinel before every key. Only the sign
				// matters, and the sentinel is the only element that is not a String, so the casts
				// below are reached with keys only.
				if (e1 == NEW_ENTRY) {
					return Integer.MIN_VALUE;
				}
				if (e2 == NEW_ENTRY) {
					return Integer.MAX_VALUE;
				}
				String key1 = (String) e1;
				String key2 = (String) e2;
				return collator.compare(key1, key2);
			}

		});
		tblConfiguration.setContentProvider(ArrayContentProvider.getInstance());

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
				if (element == NEW_ENTRY) {
					// The shadow colour greys out the placeholder text, while null keeps the
					// default colour for real keys.
					return tblConfiguration.getControl().getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
				}
				return null;
			}

		});
		keyColumn.setEditingSupport(new EditingSupport(tblConfiguration) {

			private TextCellEditor editor;

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				// One text editor is created on first use and shared by every row of the key
				// column.
				if (editor == null) {
					editor = new TextCellEditor((Composite) getViewer().getControl());
				}
				return editor;
			}

			@Override
			protected Object getValue(Object element) {
				// The placeholder starts with empty text so the user types the new key from
				// scratch.
				return element == NEW_ENTRY ? "" : StringTools.nullToEmpty((String) element);
			}

			@Override
			protected void setValue(Object element, Object value) {
				if (element == NEW_ENTRY) {
					final String newKey = (String) value;
					// An empty key on the placeholder is ignored. Otherwise the entry is stored
					// with an empty value and selected, and the value cell (column 1) is opened
					// through asyncExec so it starts after the key edit has finished. For example,
					// typing "timeout" stores "ScriptConf.timeout" = "" and then opens the value
					// editor for "timeout".
					if (newKey.length() > 0) {
						getData().getConfiguration().setString(
								"ScriptConf." + newKey, "");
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
					// A rename reads the old value, removes the old key and writes the value under
					// the new key, so renaming "a" to "b" moves the value of "ScriptConf.a" to
					// "ScriptConf.b". If "b" already exists, its value is overwritten.
					if (!newKey.isEmpty()) {
						String confValue = getData().getConfiguration().getString(
								"ScriptConf." + oldKey);
						getData().getConfiguration().remove("ScriptConf." + oldKey);
						getData().getConfiguration().setString(
								"ScriptConf." + newKey, confValue);
					} else {
						final String msg = "The new configuration key must not be empty.";
						// An empty rename is only reported as an error status, and the old key
						// stays unchanged.
						StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, null);
					}
				}
				getViewer().refresh();
			}

		});

		TableViewerColumn valueColumn = new TableViewerColumn(tblConfiguration, SWT.NONE);
		valueColumn.getColumn().setText("(Default) Value");
		valueColumn.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				if (element == NEW_ENTRY) {
					return "";
				}
				String key = (String) element;
				String value = getData().getConfiguration().getString(
						"ScriptConf." + key);
				// Masking applies only when a value exists and any secret pattern is found
				// anywhere in the key. Only the shown text becomes "***"; the stored value is
				// untouched.
				if (value != null && ScriptingUtils.DEFAULT_SECRET_PATTERNS.stream().anyMatch(p -> p.matcher(key).find())) {
					value = "***";
				}
				return StringTools.nullToEmpty(value);
			}

		});
		valueColumn.setEditingSupport(new EditingSupport(tblConfiguration) {

			private DialogTextCellEditor editor;
			private PasswordCellEditor passwordEditor;

			@Override
			protected boolean canEdit(Object element) {
				// The placeholder has no stored value, so its value cell stays locked until a key
				// is created.
				if (element != NEW_ENTRY) {
					return true;
				}
				return false;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				String key = (String) element;
				// This uses the same pattern test as the label provider, so a masked value is also
				// edited through the password editor. Each kind of editor is created once and
				// reused.
				if (ScriptingUtils.DEFAULT_SECRET_PATTERNS.stream().anyMatch(p -> p.matcher(key).find())) {
					if (passwordEditor == null) {
						passwordEditor = new PasswordCellEditor((Composite) getViewer().getControl());
					}
					return passwordEditor;
				}
				if (editor == null) {
					editor = new DialogTextCellEditor((Composite) getViewer().getControl());
				}
				return editor;
			}

			@Override
			protected Object getValue(Object element) {
				String key = (String) element;
				String value = getData().getConfiguration().getString(
						"ScriptConf." + key);
				return StringTools.nullToEmpty(value);
			}

			@Override
			protected void setValue(Object element, Object value) {
				String key = (String) element;
				// The edited value is written as given, with no empty check, so clearing the cell
				// stores an empty string.
				getData().getConfiguration().setString(
						"ScriptConf." + key, (String) value);
				getViewer().refresh();
			}

		});

		TableColumnLayout tblConfigurationLayout = new TableColumnLayout();
		tblConfiguration.getTable().setLayout(tblConfigurationLayout);
		tblConfigurationLayout.setColumnData(keyColumn.getColumn(), new ColumnData());
		tblConfigurationLayout.setColumnData(valueColumn.getColumn(), new ColumnData(1.0F));

		Button btnAdd = new Button(pageArea, SWT.PUSH);
		btnAdd.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnAdd.setText("Add Entry");
		btnAdd.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Add only opens the key editor on the placeholder row; the entry is created when
				// setValue receives a non-empty key.
				tblConfiguration.editElement(NEW_ENTRY, 0);
			}

		});

		final Button btnRemove = new Button(pageArea, SWT.PUSH);
		btnRemove.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnRemove.setText("Remove Entry");
		// The button starts disabled because no row is selected yet, and the selection listener
		// below enables it only for a real key.
		btnRemove.setEnabled(false);
		btnRemove.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) tblConfiguration.getSelection();
				String key = (String) selection.getFirstElement();
				// The identity check skips the placeholder row, which has no stored entry to
				// remove.
				if (key != null && key != NEW_ENTRY) {
					getData().getConfiguration().remove("ScriptConf." + key);
				}
			}

		});

		tblConfiguration.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				Object key = selection.getFirstElement();
				btnRemove.setEnabled(key != null && key != NEW_ENTRY);
			}

		});

		createDescriptionLabel(pageArea, 2,
				"Use the following syntax in the Runtime.properties file to override script configuration.");
		createSelectableDescriptionLabel(pageArea, 2,
				"ActivityConfiguration.<ConfName>$de.bellero.tools.Scripting#.ScriptConf.<Key> = <Value>");
		createDescriptionLabel(pageArea, 2, "<ConfName> is optional and can be omitted.");

		setControl(pageArea);
		refresh();

		// In read-only mode the table and both buttons are disabled after the controls are built
		// and filled.
		if (isReadOnly()) {
			tblConfiguration.getTable().setEnabled(false);
			btnAdd.setEnabled(false);
			btnRemove.setEnabled(false);
		}
	}

	@Override
	protected void updatePageComplete() {
		// Nothing to do here
	}

	@Override
	protected void loadData() {
		ChangeableActivityConfiguration conf = getData().getConfiguration();
		Set<Object> scriptConfKeys = new HashSet<>();
		for (String actConfKey : conf.getAllEntries()) {
			if (actConfKey.startsWith("ScriptConf.")) {
				// For example, "ScriptConf.timeout" becomes the row key "timeout", and all other
				// configuration entries are skipped. The HashSet has no order, so the viewer
				// comparator supplies it.
				scriptConfKeys.add(actConfKey.substring("ScriptConf.".length()));
			}
		}
		// Used for adding a new entry (see above)
		scriptConfKeys.add(NEW_ENTRY);
		tblConfiguration.setInput(scriptConfKeys);
	}

	@Override
	protected void saveData() {
		// Nothing to do here. The data is written directly when the user interacts.
	}

	@Override
	public void changeNotify(PnPWizardChangeListener.PnPWizardChangeType type, Object affectedObject) {
		if (type == PnPWizardChangeListener.PnPWizardChangeType.CONFIGURATION_CHANGED) {
			refresh();
		}
	}

}
