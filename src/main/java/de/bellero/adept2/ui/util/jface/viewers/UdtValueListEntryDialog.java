/*
 * Shows a list of values in an editable single-column table and converts the list to and from one
 * UDTValue. setUdtValue must run before the dialog opens, because it fills the shared values list
 * and sets the element type fields that createDialogArea reads for its message, labels and cell
 * editors. The table's elements are the Integer positions in values, so every button, menu action
 * and editor reads or changes values by index and then refreshes the viewer. Elements that are
 * replaced or removed are closed at once when they are AutoCloseable, and getUdtValue builds the
 * result and then runs the cleanup tasks registered in the constructor.
 */
package de.bellero.adept2.ui.util.jface.viewers;

import de.bellero.adept2.Activator;
import de.bellero.adept2.core.datamanager.tools.DataManagerTools;
import de.bellero.adept2.extensions.datatypes.ListUdt;
import de.bellero.adept2.model.common.tools.CommonTools;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnlayout.TableColumnLayout;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.io.RereadableContent;
import de.bellero.adept2.util.io.RereadableContentBuilder;
import de.bellero.adept2.util.types.Triple;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import nl.GlobalMessagesLoader;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * A dialog for viewing and modifying a list of UDT values.
 */
class UdtValueListEntryDialog extends TitleAreaDialog {

	/** The logger to be used. */
	protected final Logger logger;

	/**
	 * Name of the whole list type, set by setUdtValue; getUdtValue uses it to choose between the
	 * ListUdt path and the serialized-ArrayList path.
	 */
	private String udtName;
	/**
	 * Element type, set from the second part of the triple that SystemDataConstants.getInnerType
	 * returns; it decides the cell editor, the foreground color and which context actions appear.
	 */
	private AdeptDataType elementDataType;
	/**
	 * Element UDT name; the type check in setUdtValue requires it only when the element type is
	 * USERDEFINED.
	 */
	private String elementUdtName;
	/**
	 * The one list instance for the dialog's lifetime, also the viewer input; it is only changed
	 * in place, so the viewer and the cleanup task always see the current contents.
	 */
	private final List<Serializable> values;
	private final boolean readOnly;

	private TableViewer listViewer;

	// i18n
	protected final Messages messages;
	protected final Cleanup<RuntimeException> cleanup;

	public UdtValueListEntryDialog(Shell parentShell, boolean readOnly) {
		this(parentShell, readOnly, LoggerTools.getLogger(UdtValueListEntryDialog.class));
	}

	public UdtValueListEntryDialog(Shell parentShell, boolean readOnly, Logger logger) {
		super(parentShell);
		// Rejects a null logger here instead of failing later in a close or display call.
		this.logger = ArgChecks.notNull(logger, "logger"); //$NON-NLS-1$
		setShellStyle(SWT.RESIZE | getShellStyle());

		values = new ArrayList<>();

		this.readOnly = readOnly;

		// The message bundle follows the active agent's locale, not the JVM default.
		Locale locale = Activator.getDefault().getAdministrationService().getActiveAgent().getLocale();
		messages = GlobalMessagesLoader.forLocale(locale);

		// The cleanup task holds the same values list, so it acts on whatever elements are in the
		// list when cleanup.clean runs.
		cleanup = Cleanup.register(this);
		cleanup.addTask(new Cleanup.CollectionCloseTask("UdtValueListEntryDialogClosing", logger, values));
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(messages.getString("UdtValCEd.ListEditor")); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The parent dialog's area is reused as the parent, so the custom controls sit below the
		// title area.
		parent = (Composite) super.createDialogArea(parent);

		setTitle(messages.getString("UdtValCEd.List")); //$NON-NLS-1$
		String message = messages.getString("UdtValCEd.ListEntry"); //$NON-NLS-1$
		// The localized text is a format pattern whose single placeholder receives the readable
		// element type, for example an element type of USERDEFINED together with its element UDT
		// name.
		message = String.format(message, CommonTools.getTypeAsString(elementDataType, elementUdtName));
		if (readOnly) {
			message += messages.getString("UdtValCEd.ReadOnlyContent"); //$NON-NLS-1$
		}
		setMessage(message, IMessageProvider.INFORMATION);

		Composite area = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().applyTo(area);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(area);

		listViewer = new TableViewer(area, SWT.BORDER | SWT.MULTI);
		// The table takes the first column of the two-column grid and spans eight rows, so the
		// buttons and separators stack in the second column beside it.
		GridDataFactory.fillDefaults().span(1, 8).grab(true, true).hint(400, 200).applyTo(listViewer.getControl());
		// Maps the input list to the positions 0..size-1. Rows therefore stay distinct even when
		// values contains null or equal elements, but any change in the list's size needs a full
		// refresh.
		listViewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				@SuppressWarnings("unchecked")
				List<Serializable> listValues = (List<Serializable>) inputElement;
				List<Integer> listIndexes = new ArrayList<>();
				for( int i = 0; i < listValues.size(); i++ ) {
					listIndexes.add(i);
				}
				return listIndexes.toArray();
			}

			@Override
			public void dispose() {
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
		});
		TableViewerColumn colValue = new TableViewerColumn(listViewer, SWT.LEFT);
		colValue.getColumn().setText(messages.getString("UdtValCEd.Value")); //$NON-NLS-1$
		colValue.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// The element is a position and not a value, so the label always reflects the
				// current content of values at that slot.
				int index = (Integer) element;
				Object value = values.get(index);
				// The display text is shortened to at most MAX_DISPLAYSTRING_LENGTH, so large
				// values stay readable in one cell.
				return DataManagerTools.toDisplayString(value, DataManagerTools.MAX_DISPLAYSTRING_LENGTH, logger);
			}

			@Override
			public Color getForeground(Object element) {
				int index = (Integer) element;
				Object value = values.get(index);
				return ParameterValuesUIComponent.formatValueLabelForeground(elementDataType, value, getShell());
			}
		});
		colValue.setEditingSupport(new EditingSupport(listViewer) {
			private CellEditor cellEditor;

			@Override
			protected boolean canEdit(Object element) {
				// In read-only mode only STRING and USERDEFINED cells can open, and their editors
				// receive the readOnly flag so they can be used to view content. When the dialog
				// is writable every cell is editable.
				if (readOnly) {
					if (AdeptDataType.STRING != elementDataType && AdeptDataType.USERDEFINED != elementDataType) {
						return false;
					}
				}

				return true;
			}

			@Override
			protected Object getValue(Object element) {
				int index = (Integer) element;
				Object value = values.get(index);
				return value;
			}

			@Override
			protected void setValue(Object element, Object value) {
				int index = (Integer) element;
				// Replaces the element in place. The previous element is closed only after it has
				// left the list, so no row still points at a closed value.
				Object prev = values.set(index, (Serializable) value);
				if (prev instanceof AutoCloseable) {
					IoTools.closeLogged(logger, (AutoCloseable) prev);
				}
				getViewer().refresh(index);
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				// Only one editor lives at a time: the editor made for the previous cell is
				// disposed before a new one is built for this element.
				if (cellEditor != null) {
					cellEditor.dispose();
					cellEditor = null;
				}
				Color errorColor = null;
				Table table = listViewer.getTable();
				// The choice depends only on the dialog-wide element type and never on the cell's
				// value. A type without a case leaves cellEditor null.
				switch (elementDataType) {
					case INTEGER:
						cellEditor = new IntegerCellEditor(table, true, errorColor);
						break;
					case FLOAT:
						cellEditor = new FloatCellEditor(table, true, errorColor);
						break;
					case STRING:
						cellEditor = new StringCellEditor(table, readOnly);
						break;
					case BOOLEAN:
						cellEditor = new BooleanCellEditor(table);
						break;
					case DATE:
						cellEditor = new DateCellEditor(table);
						break;
					case URI:
						cellEditor = new UriCellEditor(table, true, errorColor);
						break;
					case USERDEFINED:
						cellEditor = new UdtValueCellEditor(table, elementUdtName, readOnly, logger);
						break;
					default:
						// No cell editor available.
						break;
				}
				return cellEditor;
			}
		});

		TableColumnLayout viewerParamsColumnLayout = new TableColumnLayout();
		listViewer.getTable().setLayout(viewerParamsColumnLayout);
		// Weight 1.0 on the single column lets it fill the table width. Fixing its size keeps the
		// layout in control when the dialog is resized.
		viewerParamsColumnLayout.setColumnData(colValue.getColumn(), new ColumnData(1.0F).setUserResizable(false));

		MenuManager viewerParamContextMenu = new MenuManager();
		// The menu is emptied and rebuilt every time it opens, so the positions captured by the
		// actions always match the current selection.
		viewerParamContextMenu.setRemoveAllWhenShown(true);
		Menu menu = viewerParamContextMenu.createContextMenu(listViewer.getTable());
		listViewer.getTable().setMenu(menu);
		// The intersection cast makes the lambda Serializable as well as an IMenuListener.
		viewerParamContextMenu.addMenuListener((IMenuListener & Serializable) manager -> {
			IStructuredSelection selection = listViewer.getStructuredSelection();
			// Actions are offered only for a single selected row. Which actions appear depends on
			// the runtime class of the value: a UDTValue gets save and, when writable, load; a
			// String or URI gets a plain-text save; other values get only copy.
			if (selection.size() == 1) {
				int index = (Integer) selection.getFirstElement();

				manager.add(new CopyValueAction(elementDataType, index));

				Serializable value = values.get(index);
				if (value instanceof UDTValue) {
					manager.add(new SaveUdtValueToFileAction(index));
					if (!readOnly) {
						manager.add(new LoadUdtValueFromFileAction(index));
					}
				} else if (value instanceof String || value instanceof URI) {
					manager.add(new SaveValueAction(index));
				}
			}
		});

		Button addElementButton = new Button(area, SWT.NONE);
		GridDataFactory.fillDefaults().applyTo(addElementButton);
		addElementButton.setText(messages.getString("UdtValCEd.Add")); //$NON-NLS-1$
		addElementButton.setEnabled(!readOnly);

		Button removeElementButton = new Button(area, SWT.NONE);
		GridDataFactory.fillDefaults().applyTo(removeElementButton);
		removeElementButton.setText(messages.getString("UdtValCEd.Remove")); //$NON-NLS-1$
		removeElementButton.setEnabled(!readOnly);

		Label separator1 = new Label(area, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridDataFactory.fillDefaults().applyTo(separator1);

		Button moveUpButton = new Button(area, SWT.NONE);
		GridDataFactory.fillDefaults().applyTo(moveUpButton);
		moveUpButton.setText(messages.getString("UdtValCEd.MoveUp")); //$NON-NLS-1$
		moveUpButton.setEnabled(false);
		moveUpButton.addSelectionListener(SelectionListenerTools.widgetSelectedAdapter(event -> {
			IStructuredSelection selection = listViewer.getStructuredSelection();
			// Buttons are enabled only for a non-empty selection of consecutive positions, so min
			// and max are defined here and the range min..max holds exactly the selected rows.
			List<Integer> selectedIndexes = selection.toList();
			int minIndex = Collections.min(selectedIndexes);
			if (minIndex == 0) {
				return;
			}
			int maxIndex = Collections.max(selectedIndexes);
			// Example: selection {2,3} gives the range 2..3. The block is cut out and reinserted
			// at position 1, so the element that was at 1 moves to 3 and the selection becomes
			// {1,2}.
			List<Serializable> selectedElementsView = values.subList(minIndex, maxIndex + 1);
			List<Serializable> movedElements = new ArrayList<>(selectedElementsView); // Copy, because .clear() below would also clear movedElements otherwise!
			selectedElementsView.clear();
			values.addAll(minIndex - 1, movedElements);
			listViewer.refresh();
			listViewer.setSelection(new StructuredSelection(
					IntStream.rangeClosed(minIndex - 1,
							maxIndex - 1).boxed().collect(Collectors.toList())));
		}));

		Button moveDownButton = new Button(area, SWT.NONE);
		GridDataFactory.fillDefaults().applyTo(moveDownButton);
		moveDownButton.setText(messages.getString("UdtValCEd.MoveDown")); //$NON-NLS-1$
		moveDownButton.setEnabled(false);
		moveDownButton.addSelectionListener(SelectionListenerTools.widgetSelectedAdapter(event -> {
			IStructuredSelection selection = listViewer.getStructuredSelection();
			List<Integer> selectedIndexes = selection.toList();
			int maxIndex = Collections.max(selectedIndexes);
			// Nothing happens when the block already ends at the last position.
			if (maxIndex >= values.size() - 1) {
				return;
			}
			int minIndex = Collections.min(selectedIndexes);
			// Example with five elements and selection {1,2}: the block is cut out, leaving three
			// elements, and reinserted at position 2. The element that was at 3 moves up to 1, and
			// the selection becomes {2,3}.
			List<Serializable> selectedElementsView = values.subList(minIndex, maxIndex + 1);
			List<Serializable> movedElements = new ArrayList<>(selectedElementsView); // Copy, because .clear() below would also clear movedElements otherwise!
			selectedElementsView.clear();
			values.addAll(minIndex + 1, movedElements);
			listViewer.refresh();
			listViewer.setSelection(new StructuredSelection(
					IntStream.rangeClosed(minIndex + 1,
							maxIndex + 1).boxed().collect(Collectors.toList())));
		}));

		Label separator2 = new Label(area, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridDataFactory.fillDefaults().applyTo(separator2);

		Button unsetValueButton = new Button(area, SWT.NONE);
		GridDataFactory.fillDefaults().applyTo(unsetValueButton);
		unsetValueButton.setText(messages.getString("UdtValCEd.UnsetValue")); //$NON-NLS-1$
		unsetValueButton.setEnabled(false);
		unsetValueButton.addSelectionListener(SelectionListenerTools.widgetSelectedAdapter(event -> {
			List<Integer> selectedIndexes = listViewer.getStructuredSelection().toList();
			// Unsetting keeps the slot and stores null in it, so the list keeps its size and only
			// the affected rows need a refresh.
			for (int index : selectedIndexes) {
				Serializable prev = values.set(index, null);
				if (prev instanceof AutoCloseable) {
					IoTools.closeLogged(logger, (AutoCloseable) prev);
				}
				listViewer.refresh(index);
			}
		}));

		listViewer.addSelectionChangedListener(event -> {
			IStructuredSelection selection = event.getStructuredSelection();
			// Remove and unset need a writable dialog and at least one selected row.
			removeElementButton.setEnabled(!readOnly && !event.getStructuredSelection().isEmpty());
			unsetValueButton.setEnabled(!readOnly && !selection.isEmpty());
			if (!readOnly) {
				moveUpButton.setEnabled(false);
				moveDownButton.setEnabled(false);
				if (!selection.isEmpty()) {
					// Example: {1,2,3} is consecutive and enables both move buttons. {1,2,4} is
					// not, because 3 is missing, so both stay disabled since the move code shifts
					// the whole min..max range.
					boolean consecutive = true;
					List<Integer> selectedIndexes = selection.toList();
					int maxIndex = Collections.max(selectedIndexes);
					int minIndex = Collections.min(selectedIndexes);
					for (int i = minIndex; i <= maxIndex; i++) {
						if (!selectedIndexes.contains(i)) {
							consecutive = false;
							break;
						}
					}
					if (consecutive) {
						moveUpButton.setEnabled(true);
						moveDownButton.setEnabled(true);
					}
				}
			}
		});

		addElementButton.addSelectionListener(SelectionListenerTools.widgetSelectedAdapter(event -> {
			// New entries start as null, the same state that unsetting a value produces, and are
			// filled in through the cell editor.
			values.add(null);
			listViewer.refresh();
		}));

		removeElementButton.addSelectionListener(SelectionListenerTools.widgetSelectedAdapter(event -> {
			IStructuredSelection selection = listViewer.getStructuredSelection();
			if (selection.isEmpty()) {
				return;
			}
			@SuppressWarnings("unchecked")
			List<Integer> indexes = selection.toList();

			// Reverse order!
			Collections.sort(indexes, Comparator.reverseOrder());
			// Removing from the highest position down keeps the lower positions valid. With {1,3}
			// in ascending order, removing 1 would shift the old element 3 to position 2. The int
			// loop variable also makes this call List.remove(int) and not remove(Object).
			for (int index : indexes) {
				Serializable removed = values.remove(index);
				if (removed instanceof AutoCloseable) {
					IoTools.closeLogged(logger, (AutoCloseable) removed);
				}
			}
			listViewer.refresh();
		}));

		// Setting the input last means the content provider runs once the columns, editors and
		// listeners are in place.
		listViewer.setInput(values);

		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// Cancel-Button umbenennen
		getButton(IDialogConstants.CANCEL_ID).setText(messages.getString("Button.Cancel")); //$NON-NLS-1$

		// Default-Button besser gleich disablen
		if (readOnly) {
			// In read-only mode OK is hidden, and the remaining button is relabeled as a close
			// button, so no result is confirmed.
			getButton(IDialogConstants.OK_ID).setVisible(false);
			getButton(IDialogConstants.CANCEL_ID).setText(messages.getString("Button.Close")); //$NON-NLS-1$
		}
	}

	/**
	 * Builds a new UDTValue from the current list, then runs the registered cleanup tasks. Cleanup
	 * runs only when the build succeeds, because an exception leaves the method first.
	 */
	public UDTValue getUdtValue() {
		try {
			UDTValue value;

			try {
				// List UDT names go through ListUdt with the element type. Any other name gets the
				// whole ArrayList written with Java serialization and wrapped under udtName.
				if (SystemDataConstants.isListUdt(udtName)) {
					value = ListUdt.createListUdt(values, elementDataType, elementUdtName);
				} else {
					try (RereadableContentBuilder rcb = new RereadableContentBuilder()) {
						// Objekt serialisieren
						try (OutputStream os = rcb.getOutputStream(); ObjectOutputStream oo = new ObjectOutputStream(os)) {
							// The ObjectOutputStream is closed before build is called, so all
							// written bytes are flushed into the buffer before it is read back.
							oo.writeObject(values);
						}

						try (RereadableContent rc = rcb.build()) {
							value = new ADEPT2UDTValue(rc.getInputStream(), udtName);
						}
					}
				}
			} catch (IOException ex) {
				// An IOException becomes an unchecked exception with a localized message, so
				// callers of this method have no checked exception to declare.
				throw new RuntimeException(messages.getString("UdtValCEd.ListInvalid"), ex); //$NON-NLS-1$
			}

			cleanup.clean();

			return value;
		}
		finally {
		}

	}

	/**
	 * Replaces the list contents and element type from a list type name and an optional value.
	 * Errors are reported through StatusTools and not thrown, so after a failure the caller
	 * continues with an empty list.
	 */
	public void setUdtValue(String udtName, UDTValue udtValue) {
		try {
			// Current elements are closed and removed before the new type is checked. If the check
			// fails, the list stays empty and the type fields keep their earlier values.
			IoTools.closeLogged(logger, values);
			values.clear();

			try {
				Triple<Boolean, ProcessConstants.AdeptDataType, String> triple = SystemDataConstants.getInnerType(udtName, true);
				// The triple holds a flag, the element type and the element UDT name. The name is
				// rejected when the flag is false, when no element type is found, or when the
				// element type is USERDEFINED but no element UDT name is given.
				if (!triple.getFirst() || triple.getSecond() == null || (ProcessConstants.AdeptDataType.USERDEFINED == triple.getSecond() && triple.getThird() == null)) {
					String msg = messages.getFormattedString("UdtValCEd.InvalidType"); //$NON-NLS-1$
					msg = String.format(msg, udtName);
					throw new IllegalArgumentException(msg);
				}

				Collection<Serializable> newValues;
				// A null udtValue is valid and yields an empty list with the element type still
				// set.
				if (udtValue != null) {
					if (SystemDataConstants.isListUdt(udtName)) {
						// The ListUdt is closed once its plain list has been taken out of it.
						try (ListUdt listUdt = new ListUdt(udtValue)) {
							newValues = listUdt.getListPlain();
						}
					} else {
						@SuppressWarnings("unchecked")
						List<Serializable> valueList = (List<Serializable>) StreamTools.fromInputStream(udtValue.getInputStream());
						newValues = valueList;
					}
				} else {
					newValues = null;
				}

				// The fields are assigned only after the value has been read successfully, so a
				// failed read leaves the old type in place.
				this.udtName = udtName;
				elementDataType = triple.getSecond();
				elementUdtName = triple.getThird();
				if (newValues != null) {
					values.addAll(newValues);
				}
			} catch (Exception ex) {
				String msg = "An error occured while processing the list:\n%s: %s"; //$NON-NLS-1$
				msg = String.format(msg, ex.getClass().getSimpleName(), ex.getMessage());
				StatusTools.handleErrorStatus("de.bellero.adept2.ui.util.jface.viewers", msg, ex); //$NON-NLS-1$
			}
		}
		finally {
		}

	}

	/**
	 * Copies the value at a fixed position. The position is captured when the context menu is
	 * built and read from values when the action runs.
	 */
	private class CopyValueAction extends AbstractCopyValueAction {

		private int index;

		public CopyValueAction(AdeptDataType dataType, int index) {
			super(dataType);
			this.index = index;
		}

		@Override
		protected Serializable getValue() {
			return values.get(index);
		}
	}

	private class SaveValueAction extends AbstractSaveValueToFileAction {

		private int index;

		public SaveValueAction(int index) {
			this.index = index;
		}

		@Override
		protected InputStream getValue() throws IOException {
			// Saves the value as UTF-8 text through toString. The menu offers this only for String
			// and URI values, so the element is non-null here.
			return StreamTools.writeUtf8String(values.get(index).toString());
		}
	}

	private class SaveUdtValueToFileAction extends AbstractSaveRawUdtValueToFileAction {

		private int index;

		public SaveUdtValueToFileAction(int index) {
			this.index = index;
			// This call resolves to the inner getUdtValue below and not to the dialog's method.
			// The index is assigned first so the lookup works, and an unset slot disables saving.
			if (getUdtValue() == null) {
				setEnabled(false);
			}
		}

		@Override
		protected UDTValue getUdtValue() {
			return (UDTValue) values.get(index);
		}
	}

	private class LoadUdtValueFromFileAction extends AbstractLoadRawUdtValueFromFileAction {

		private int index;

		public LoadUdtValueFromFileAction(int index) {
			// The element UDT name is passed to the base action, so a loaded value is tied to the
			// list's element type.
			super(UdtValueListEntryDialog.this.elementUdtName);

			this.index = index;
		}

		@Override
		protected void setUdtValue(UDTValue udtValue) {
			// Like the cell editor, a loaded value replaces the slot in place and the displaced
			// value is closed.
			Serializable prev = values.set(index, udtValue);
			if (prev instanceof AutoCloseable) {
				IoTools.closeLogged(UdtValueListEntryDialog.this.logger, (AutoCloseable) prev);
			}
			listViewer.refresh(index);
		}
	}
}
