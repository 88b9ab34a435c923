/*
 * Shows a string-to-string map as a modal two-column Name/Value table, where the user can add
 * rows, delete rows and edit values only when the template is a ChangeableTemplate. Subclasses
 * supply the map through getEntryMap and apply each change through addEntry, removeEntry or
 * updateEntry, and the table changes only when those return true. open builds the widgets, runs
 * its own event loop until Close disposes the shell, then reads getEntryMap again as its result.
 * startChangeTransaction and endChangeTransaction wrap changes on the instance when there is one,
 * otherwise on the template. When starting a transaction replaces the instance's template, the
 * editor, selection manager and subclass model are pointed at the new one.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.ui.processvisualisation.ProcessVisualiser;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionGroupDefinition;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionManager;

import java.util.Map;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

/**
 * T is an arbitrary model stored by setValue and read back by subclasses through getModel; nothing
 * in this class inspects it.
 */
public abstract class StringMapDialogue<T> extends Dialog {
	public static final String NAME_PROPERTY = "Name";
	public static final String VALUE_PROPERTY = "Value";
	/**
	 * These strings must stay equal to NAME_PROPERTY and VALUE_PROPERTY, because the cell modifier
	 * compares the property names the viewer passes it against those constants.
	 */
	private static final String[] COLUMN_PROPERTIES = { "Name", "Value" };

	/**
	 * template is set by both constructors; instance is non-null only when built from an Instance,
	 * and that choice decides which object the transactions act on.
	 */
	protected Template template;
	protected Instance instance;	
	
	protected TableViewer tableViewer;
	
	private T model;
	private Button closeButton;
	protected Shell shell;
	/**
	 * Created lazily by the first addEntry and reused for later adds; its open resets name, value
	 * and result each time.
	 */
	protected NewEntryDialog dialog;

	public Map<String,String> open() {
		Shell parent = getParent();
		
		shell = new Shell(parent, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		shell.setText(getTitle());
		shell.setLayout(new GridLayout());
		
		Composite composite = new Composite(shell, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gridData);
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 4;
		composite.setLayout(layout);
		
		// Any exception while building the table or buttons is only printed, and open carries on
		// with whatever widgets exist.
		try {
			createContent(composite);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The Close listener is attached here rather than in createButtons; onClose runs before
		// dispose, so subclass code can still reach the table.
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onClose();
				shell.dispose();
			}
		});
		
		shell.pack();
		shell.open();

		Display display = parent.getDisplay();
		// This nested event loop is what makes open block until the shell is disposed by the Close
		// button.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		
		// getEntryMap is asked again rather than returning the earlier input, so the caller sees
		// every change the subclass applied.
		return getEntryMap();
	}
	
	private void createContent(Composite composite) {
		Table table = createTable(composite);
		// The viewer must exist before createButtons, because the Delete button's enablement
		// listener is registered on tableViewer.
		createTableViewer(table);
		tableViewer.setContentProvider(new ContentProvider());
		tableViewer.setLabelProvider(new EntryLabelProvider());
		// The map is the input; ContentProvider turns it into fresh String[2] rows, and those
		// arrays are the element identities later passed to remove and update.
		tableViewer.setInput(getEntryMap());

		createButtons(composite);
	}
	
	private Table createTable(Composite composite) {
		Table table = new Table(composite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		// Spanning all three grid columns puts the table above the row of three buttons created
		// afterwards.
		gridData.horizontalSpan = 3;
		gridData.minimumHeight = 300;
		table.setLayoutData(gridData);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		TableColumn column;

		column = new TableColumn(table, SWT.LEFT, 0);
		column.setWidth(200);
		column.setText("Name");

		column = new TableColumn(table, SWT.LEFT, 1);
		column.setWidth(200);
		column.setText("Value");

		return table;
	}

	private void createTableViewer(Table table) {
		tableViewer = new TableViewer(table);
		tableViewer.setColumnProperties(COLUMN_PROPERTIES);
		// The array has one slot per column (two); slot 0 stays null so names are never edited in
		// place, and slot 1 gets a text editor only for a changeable template.
		CellEditor[] editors = new CellEditor[table.getColumnCount()];
		if (isChangeable()) {
			editors[1] = new TextCellEditor(table);
		}
		tableViewer.setCellEditors(editors);
		tableViewer.setCellModifier(new EntryCellModifier());	
	}
	
	protected boolean isChangeable() {
		// Depends only on the runtime type of template; in the Instance constructor that is the
		// instance's template as it was at construction.
		return template instanceof ChangeableTemplate;
	}
	
	protected ChangeableTemplate getChangeableTemplate() {
		return (isChangeable()) ? (ChangeableTemplate) template : null;
	}
	
	private void createButtons(Composite composite) {
		Button add = new Button(composite, SWT.CENTER | SWT.PUSH);
		add.setText("Add");
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        gridData.widthHint = 80;
        add.setLayoutData(gridData);
		add.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addEntry();
			}
		});
		// Add is enabled once, at creation, from isChangeable.
		add.setEnabled(isChangeable());
		
		final Button delete = new Button(composite, SWT.CENTER | SWT.PUSH);
		delete.setText("Delete");
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        gridData.widthHint = 80;
		delete.setLayoutData(gridData);
		delete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The table is SWT.SINGLE, so the first element is the only selected row.
				String[] entry = (String[])((IStructuredSelection)tableViewer.getSelection()).getFirstElement();				
				if (entry != null) {
					removeTableEntry(entry);
				}
			}
		});
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Delete is enabled only when the template is changeable and a row is selected.
				if ((!isChangeable()) || (tableViewer.getSelection() == null) || (tableViewer.getSelection().isEmpty())) {
					delete.setEnabled(false);
				} else {
					delete.setEnabled(true);
				}
			}
		});
		// Starts disabled because nothing is selected yet.
		delete.setEnabled(false);
		
		
		// No listener here; open attaches the Close behaviour after createContent returns.
		closeButton = new Button(composite, SWT.CENTER | SWT.PUSH);
		closeButton.setText("Close");
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
        gridData.widthHint = 80;
		closeButton.setLayoutData(gridData);
	}

		
	public void setValue(T model) {
		this.model = model;
	}
	
	public StringMapDialogue(Shell parent, Template template) {
		super(parent);
		this.template = template;
	}
	
	/**
	 * template is taken from the instance once, here.
	 */
	public StringMapDialogue(Shell parent, Instance instance) {
		super(parent);
		this.instance = instance;
		this.template = instance.getTemplate();
	}

	protected void addEntry() {
		if (isChangeable()) {
			if (dialog == null) {
				dialog = new NewEntryDialog(shell);
			}
			if (dialog.open()) {
				String name = dialog.getName();
				String value = dialog.getValue();
				String[] entry = { name, value };
				// A name already in the map is not added as a second row; the user is instead
				// asked whether to overwrite the existing value.
				if (!getEntryMap().containsKey(name)) {
					addTableEntry(entry);
				} 
				else {
					// The warning box is parented to a new Shell, not to this dialogue's shell.
					MessageBox mb = new MessageBox(new Shell(), SWT.ICON_WARNING | SWT.YES | SWT.NO);
					mb.setMessage(warningMessageBoxString());
					if (mb.open() == SWT.YES) {
						// TableItem.getText returns column 0, so this finds the row whose name
						// matches. For example, with "a"->"1" in the map and new input "a","2",
						// answering Yes finds the row {"a","1"} and updates it to {"a","2"}. If no
						// row matches, entry stays the new array.
						for (TableItem item : tableViewer.getTable().getItems()) {
							if (item.getText().equals(name)) {
								entry = (String[]) item.getData();
								break;
							}
						}
						updateTableEntry(entry, VALUE_PROPERTY, value);
					}
				}				
			}
		}
	}
	
	protected void addTableEntry(String[] entry) {
		// The table is touched only when the subclass reports success, keeping view and map in
		// step.
		if (addEntry(entry)) {
			tableViewer.add(new String[][] { entry });
		}
	}
	
	protected void removeTableEntry(String[] entry) {
		if (removeEntry(entry)) {
			// The viewer matches elements with equals, which for arrays is identity, so entry must
			// be the same array the viewer holds, as the selection provides.
			tableViewer.remove(new String[][] { entry });
		}
	}
	
	protected void updateTableEntry(String[] entry, String property, String newValue) {
		if (updateEntry(entry, property, newValue)) {
			// Only index 1 is overwritten whatever property is passed, then only the Value column
			// is refreshed; the row array is mutated in place.
			entry[1] = newValue;
			tableViewer.update(new String[][] { entry }, new String[] { VALUE_PROPERTY });	
		}
	}	

	/**
	 * Subclasses return true when the change was applied; false leaves the table unchanged.
	 */
	protected abstract boolean addEntry(String[] entry);
	
	protected abstract boolean removeEntry(String[] entry);

	protected abstract boolean updateEntry(String[] entry, String property, String newValue);

	protected abstract String getTitle();
	
	/**
	 * Called when filling the table, for the duplicate-name check in addEntry, and for open's
	 * return value.
	 */
	protected abstract Map<String, String> getEntryMap();

	protected T getModel() {
		return model;
	}

	protected abstract String warningMessageBoxString();

	static class ContentProvider implements IStructuredContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			@SuppressWarnings("unchecked")
			Map<String, String> model = (Map<String, String>)inputElement;
			// One row per map entry in entrySet iteration order; an empty map yields zero rows.
			String[][] elements = new String[model.size()][2];
			int i = 0;
			for (Map.Entry<String, String> attrib: model.entrySet()) {
				elements[i][0] = attrib.getKey();
				elements[i][1] = attrib.getValue();
				i++;
			}
			return elements;
		}
		@Override
		public void dispose() {
		}
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	public static class EntryLabelProvider extends LabelProvider implements ITableLabelProvider {
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
		@Override
		public String getColumnText(Object element, int columnIndex) {
			String[] entry = (String[])element;
			switch (columnIndex) {
				case 0:	return entry[0];
				case 1:	return entry[1];
				default: 
			}
			return null;
		}
	}

	public class EntryCellModifier implements ICellModifier {
		@Override
		public boolean canModify(Object element, String property) {
			// Uses endsWith where getValue uses equals; any property ending in "Name" is refused,
			// and that column also has no cell editor.
			if (property.endsWith(NAME_PROPERTY)) { // don't allow modification of key part
				return false;
			}
			else if (isChangeable()) {
				return true;
			}
			else {
				return false;
			}
		}

		@Override
		public Object getValue(Object element, String property) {
			String[] entry = (String[]) element;

			if (property.equals(NAME_PROPERTY)) { // key part
				return entry[0];
			}
			else if (property.equals(VALUE_PROPERTY)) { // value part
				return entry[1];
			}

			return null;
		}

		@Override
		public void modify(Object element, String property, Object value) {
			try {
				String[] entry;
				// JFace may hand over the TableItem rather than the element; its data is the row
				// array.
				if (element instanceof TableItem) {
					entry = (String[]) ((TableItem) element).getData();
				} else {
					entry = (String[]) element;
				}
				String newValue = (String) value;
				// The property is passed through unchanged, but updateTableEntry always writes the
				// value slot.
				updateTableEntry(entry, property, newValue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks for one name/value pair; open returns true only when OK was pressed.
	 */
	static class NewEntryDialog extends Dialog {
		protected String name, value;
		protected boolean result;
		public NewEntryDialog(Shell parent) {
			super(parent);
		}
		public String getName() {
			return name;
		}
		public String getValue() {
			return value;
		}
		public boolean open() {
			// Resetting here keeps a reused dialog from returning a previous entry after Cancel.
			name = null;
			value = null;
			result = false;
			Shell parent = getParent();
			Shell shell = new Shell(parent, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
			shell.setText("New Entry");
			GridLayout layout = new GridLayout(2, false);
			layout.marginHeight = 10;
			layout.marginWidth = 10;
			layout.horizontalSpacing = 10;
			layout.verticalSpacing = 10;
			shell.setLayout(layout);			
			createContent(shell);
			shell.pack();
			shell.open();
			Display display = parent.getDisplay();
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
	
			return result;
		}
		
		private void createContent(final Shell shell) {
			Label label = new Label(shell, SWT.NONE);
			label.setText("Name:");
			final Text nameText = new Text(shell, SWT.SINGLE | SWT.BORDER);
			GridData gridData = new GridData();
			gridData.widthHint = 160;
			nameText.setLayoutData(gridData);
			label = new Label(shell, SWT.NONE);
			label.setText("Value:");
			final Text valueText = new Text(shell, SWT.SINGLE | SWT.BORDER);
			gridData = new GridData();
			gridData.widthHint = 160;
			valueText.setLayoutData(gridData);
			Button buttonOK = new Button(shell, SWT.PUSH);
			buttonOK.setText("OK");
			gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
	        gridData.widthHint = 80;
			buttonOK.setLayoutData(gridData);
			Button buttonCancel = new Button(shell, SWT.PUSH);
			buttonCancel.setText("Cancel");
			gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
	        gridData.widthHint = 80;
			buttonCancel.setLayoutData(gridData);
			
			// A final copy so the Modify listener can reach the OK button.
			final Button buttonOK_ = buttonOK;
			nameText.addListener(SWT.Modify, new Listener() {
				@Override
				public void handleEvent(Event event) {
					// OK is enabled only while the trimmed name is non-empty; the stored name at
					// OK is the untrimmed text.
					if (nameText.getText().trim().length() > 0) {
						buttonOK_.setEnabled(true);
					} else {
						buttonOK_.setEnabled(false);
					}
				}
			});
			buttonOK.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					result = true;
					name = nameText.getText();
					value = valueText.getText();
					shell.dispose();
				}
			});
			buttonCancel.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					result = false;
					shell.dispose();
				}
			});
			shell.addListener(SWT.Traverse, new Listener() {
				@Override
				public void handleEvent(Event event) {
					// Escape is swallowed, so the dialog closes only through OK or Cancel.
					if (event.detail == SWT.TRAVERSE_ESCAPE)
						event.doit = false;
				}
			});
			
			// setText fires SWT.Modify, so the listener above runs now and disables OK until a
			// name is typed.
			nameText.setText("");
			valueText.setText("");
		}
	}
	
	/**
	 * Hook for subclasses; runs while the widgets still exist.
	 */
	protected void onClose() {
		// place some code here that should be run on dialogue close
	}
	
	protected void startChangeTransaction() {
		ADEPT2ClientService service = Activator.getDefault().getFullService();
		if (instance != null) {
			// The instance path assumes the instance is a ChangeableInstance.
			ChangeableInstance changeInstance = (ChangeableInstance) instance;
			Template oldTemplate = instance.getTemplate();
			StartTransaction.performOperation(changeInstance, service.getUpdateManager());
			Template newTemplate = instance.getTemplate();
			// Compared by reference: if starting the transaction gave the instance a different
			// template, the viewer contents, selection references and subclass model are moved to
			// it. The template field itself is not reassigned here.
			if (oldTemplate != newTemplate) {
				getViewer().setContents(newTemplate);
				updateSelectionManager(newTemplate);
				refreshModel(newTemplate);
			}
		} else {
			// Without an instance the transaction runs on getChangeableTemplate, which is null
			// when the template is not changeable.
			StartTransaction.performOperation(getChangeableTemplate(), service.getUpdateManager());
		}
	}

	private void updateSelectionManager(Template newTemplate) {
		// Only an active ProcessVisualiser editor is updated; any other editor leaves the
		// selection manager untouched.
		IEditorPart pv = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		SelectionManager manager = null;
		if (pv instanceof ProcessVisualiser) {
			manager = ((ProcessVisualiser) pv).getSelectionManager();
			SelectionGroupDefinition definition = manager.getActiveGroup().getDefinition();
			// The references of the active selection group are rebound to the new template.
			manager.updateSelectionReferencesForGroup(newTemplate, definition);
		}
	}

	/**
	 * Lets subclasses rebind their own model when startChangeTransaction switches to a new
	 * template.
	 */
	protected abstract void refreshModel(Template newTemplate);

	protected void endChangeTransaction() {
		String transactionLabel = "User attribute / activity change";
		ADEPT2ClientService service = Activator.getDefault().getFullService();
		// Ends the transaction on the same target choice as startChangeTransaction, under a fixed
		// label.
		if (instance != null) {
			EndTransaction.performOperation((ChangeableInstance) instance, service.getUpdateManager(), transactionLabel);
		} else {
			EndTransaction.performOperation(getChangeableTemplate(), service.getUpdateManager(), transactionLabel);
		}
	}

	/**
	 * @return the {@link GraphicalViewer} of the active editor
	 */
	protected GraphicalViewer getViewer() {
		GraphicalViewer viewer = null;
		IEditorPart pv = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		// The viewer stays null when the active editor is not a ProcessVisualiser.
		if (pv instanceof ProcessVisualiser) {
			viewer = ((ProcessVisualiser) pv).getGraphicalViewer();
		}
		return viewer;
	}
}
