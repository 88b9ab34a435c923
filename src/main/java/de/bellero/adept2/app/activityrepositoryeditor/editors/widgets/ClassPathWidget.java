/*
 * Shows an editable class path list in a table: the element's own entries come first and can be
 * added, deleted, edited and reordered, while inherited entries follow them and are shown through
 * RepositoryEditor.setFontInherited. The table and all seven buttons report to the single
 * widgetSelected dispatcher. Each changing action updates ownClassPathList, calls modifyEvent to
 * mark the editor dirty and notify listeners, and calls setSelection, which rebuilds the whole
 * table from both lists. Add and edit go through the nested modal ClassPathDialog. Fonts recorded
 * for inherited rows are disposed together with the widget.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.widgets;

import de.bellero.adept2.app.activityrepositoryeditor.editors.RepositoryEditor;
import de.bellero.adept2.app.activityrepositoryeditor.tools.GridDataFactory;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnlayout.TableColumnLayout;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ClassPathWidget extends Composite implements SelectionListener {

	/**
	 * Modal single-line editor for one class path. aborted starts as true, so closing the window
	 * through its title bar instead of a button counts as a cancel.
	 */
	public class ClassPathDialog {
		protected String path;
		protected boolean aborted;

		public ClassPathDialog(String classPath) {
			// A null start value becomes an empty string, so the text field is never given null.
			path = classPath != null ? classPath : new String();
			aborted = true;
		}

		public String getClassPath() {
			return path;
		}

		/**
		 * Blocks in a nested event loop until the dialog is disposed and returns true only if OK
		 * was pressed. In that case getClassPath returns the text field content; otherwise it
		 * returns the value passed to the constructor.
		 */
		public boolean openDialog(Shell shell) {
			// create and initialize the dialog shell
			final Shell dialog = new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.CENTER);
			dialog.setText("Class path dialog");
			FormLayout formLayout = new FormLayout();
			formLayout.marginWidth = 10;
			formLayout.marginHeight = 10;
			formLayout.spacing = 10;
			dialog.setLayout(formLayout);

			// class path label
			Label label = new Label(dialog, SWT.NONE);
			label.setText("Class path");
			FormData data = new FormData();
			label.setLayoutData(data);

			// cancel button
			final Button cancel = new Button(dialog, SWT.PUSH);
			cancel.setText("Cancel");
			data = new FormData();
			data.width = 60;
			data.right = new FormAttachment(100, 0);
			data.bottom = new FormAttachment(100, 0);
			cancel.setLayoutData(data);
			cancel.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					aborted = true;
					dialog.close();
				}
			});

			// class path text field
			final Text text = new Text(dialog, SWT.BORDER);
			data = new FormData();
			data.width = 470;
			// The text field starts at the label's right edge, is centred on the label vertically
			// and ends just above the Cancel button.
			data.left = new FormAttachment(label, 0, SWT.DEFAULT);
			data.right = new FormAttachment(100, 0);
			data.top = new FormAttachment(label, 0, SWT.CENTER);
			data.bottom = new FormAttachment(cancel, 0, SWT.DEFAULT);
			text.setLayoutData(data);
			text.setText(path);
			text.setFocus();

			// ok button
			Button ok = new Button(dialog, SWT.PUSH);
			ok.setText("OK");
			data = new FormData();
			data.width = 60;
			// OK sits directly to the left of Cancel, and both are pinned to the bottom edge.
			data.right = new FormAttachment(cancel, 0, SWT.DEFAULT);
			data.bottom = new FormAttachment(100, 0);
			ok.setLayoutData(data);
			ok.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent event) {
					path = text.getText();
					aborted = false;
					dialog.close();
				}
			});

			// Pressing Enter in the text field triggers OK.
			dialog.setDefaultButton(ok);

			// open dialog
			dialog.pack();
			dialog.open();

			// Dispatches events on the parent shell's display until one of the buttons closes the
			// dialog, so the caller gets its answer synchronously.
			while (!dialog.isDisposed()) {
				if (!shell.getDisplay().readAndDispatch())
					shell.getDisplay().sleep();
			}

			return !aborted;
		}

	}

	protected final Table tblClassPaths;
	protected final Button btnAddClassPath;
	protected final Button btnDeleteClassPath;
	protected final Button btnEditClassPath;
	protected final Button btnMoveTop;
	protected final Button btnMoveUp;
	protected final Button btnMoveDown;
	protected final Button btnMoveBottom;
	/**
	 * Copy of the element's own entries. Table row i with i < ownClassPathList.size() is exactly
	 * ownClassPathList.get(i), and every row index checked in this class relies on this.
	 */
	protected final List<String> ownClassPathList;
	/**
	 * Null means there are no inherited entries. When present, these rows come after the own rows
	 * and are never changed by this widget.
	 */
	protected final List<String> inheritedClassPathList;

	protected final RepositoryEditor<?> editor;
	private final List<ModifyListener> modifyListeners;
	/**
	 * Fonts returned by setFontInherited for inherited rows, kept so dispose can release them.
	 */
	private final Collection<Font> createdFonts;
	protected final boolean readOnly;

	/**
	 * Both lists are copied, so the caller's lists are not changed by editing. readOnly is read
	 * from the editor at construction time.
	 */
	ClassPathWidget(Composite parent, int style, List<String> ownClassPathList, List<String> inheritedClassPath,
			RepositoryEditor<?> editor, FormToolkit toolkit) {

		super(parent, SWT.NONE);
		this.ownClassPathList = new ArrayList<>(ownClassPathList);
		this.inheritedClassPathList = inheritedClassPath == null ? null : new ArrayList<>(inheritedClassPath);
		this.editor = editor;
		this.modifyListeners = new ArrayList<>();
		this.createdFonts = new HashSet<>();
		this.readOnly = editor.isReadOnly();
		// Two columns: the table on the left and the seven buttons stacked on the right.
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		setLayout(layout);

		tblClassPaths = toolkit.createTable(this, style | SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		tblClassPaths.setHeaderVisible(false);
		tblClassPaths.setLinesVisible(false);
		TableColumnLayout columnlayout = new TableColumnLayout();
		tblClassPaths.setLayout(columnlayout);
		String[] titles = { "Classpath" };
		TableColumn column = new TableColumn(tblClassPaths, SWT.NONE);
		columnlayout.setColumnData(column, new ColumnData(1.0F));
		column.setText(titles[0]);
		GridData gd = GridDataFactory.gt();
		// Spans seven rows, one for each button in the right column.
		gd.verticalSpan = 7;
		gd.heightHint = 212;
		tblClassPaths.setLayoutData(gd);
		// In read-only mode no listener is registered and every button is disabled, so nothing can
		// change the lists.
		if (!readOnly) {
			tblClassPaths.addSelectionListener(this);
		}

		btnAddClassPath = toolkit.createButton(this, "Add", SWT.PUSH);
		btnAddClassPath.setLayoutData(GridDataFactory.ft());
		if (!readOnly) {
			btnAddClassPath.addSelectionListener(this);
		}
		btnAddClassPath.setEnabled(!readOnly);

		btnDeleteClassPath = toolkit.createButton(this, "Delete", SWT.PUSH);
		btnDeleteClassPath.setLayoutData(GridDataFactory.ft());
		if (!readOnly) {
			btnDeleteClassPath.addSelectionListener(this);
		}
		btnDeleteClassPath.setEnabled(!readOnly);

		btnEditClassPath = toolkit.createButton(this, "Edit", SWT.PUSH);
		btnEditClassPath.setLayoutData(GridDataFactory.ft());
		if (!readOnly) {
			btnEditClassPath.addSelectionListener(this);
		}
		btnEditClassPath.setEnabled(!readOnly);

		btnMoveTop = toolkit.createButton(this, "Top", SWT.PUSH);
		btnMoveTop.setLayoutData(GridDataFactory.ft());
		if (!readOnly) {
			btnMoveTop.addSelectionListener(this);
		}
		btnMoveTop.setEnabled(!readOnly);

		btnMoveUp = toolkit.createButton(this, "Up", SWT.PUSH);
		btnMoveUp.setLayoutData(GridDataFactory.ft());
		if (!readOnly) {
			btnMoveUp.addSelectionListener(this);
		}
		btnMoveUp.setEnabled(!readOnly);

		btnMoveDown = toolkit.createButton(this, "Down", SWT.PUSH);
		btnMoveDown.setLayoutData(GridDataFactory.ft());
		if (!readOnly) {
			btnMoveDown.addSelectionListener(this);
		}
		btnMoveDown.setEnabled(!readOnly);

		btnMoveBottom = toolkit.createButton(this, "Bottom", SWT.PUSH);
		btnMoveBottom.setLayoutData(GridDataFactory.ft());
		if (!readOnly) {
			btnMoveBottom.addSelectionListener(this);
		}
		btnMoveBottom.setEnabled(!readOnly);

		// Fills the table for the first time and selects the first own entry, if there is one.
		setSelection(0);
	}

	/**
	 * Returns a new list with own entries first, then inherited ones; for example, own [a, b] and
	 * inherited [c] give [a, b, c].
	 */
	public List<String> getCompleteClassPathList() {
		int size = ownClassPathList.size();
		if (inheritedClassPathList != null) {
			size += inheritedClassPathList.size();
		}
		List<String> ret = new ArrayList<>(size);
		ret.addAll(ownClassPathList);
		if (inheritedClassPathList != null) {
			ret.addAll(inheritedClassPathList);
		}
		return ret;
	}

	/**
	 * Rebuilds every table row from the two lists, then selects a row and refreshes the buttons.
	 */
	protected void setSelection(int selectionIndex) {
		tblClassPaths.removeAll();
		for (String classPath : ownClassPathList) {
			TableItem item = new TableItem(tblClassPaths, SWT.NONE);
			item.setText(0, classPath);
		}
		if (inheritedClassPathList != null) {
			for (String inheritedClassPath : inheritedClassPathList) {
				TableItem item = new TableItem(tblClassPaths, SWT.NONE);
				item.setText(0, inheritedClassPath);
				// The first font of the returned pair is disposed only if this widget recorded it
				// earlier; the second is recorded for disposal later.
				Pair<Font, Font> p = RepositoryEditor.setFontInherited(item, true);

				if (createdFonts.contains(p.getFirst())) {
					p.getFirst().dispose();
				}
				createdFonts.add(p.getSecond());
			}
		}
		// Clamps the selection to the own rows. With three own entries and index 3 (after the last
		// one was deleted), row 2 is selected. An empty own list leaves nothing selected, and
		// inherited rows are never selected here.
		if (ownClassPathList.size() <= selectionIndex) {
			if (!ownClassPathList.isEmpty()) {
				tblClassPaths.setSelection(ownClassPathList.size() - 1);
			}
		} else {
			tblClassPaths.setSelection(selectionIndex);
		}
		updateButtons();
	}

	/**
	 * A default selection on the table, such as a double-click, opens the edit dialog. This
	 * listener is only registered when the widget is not read-only.
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		editClassPathItem();
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (e.widget == tblClassPaths) {
			updateButtons();
		} else if (e.widget == btnAddClassPath) {
			addClassPath();
		} else if (e.widget == btnDeleteClassPath) {
			deleteClassPath();
		} else if (e.widget == btnEditClassPath) {
			editClassPathItem();
		} else if (e.widget == btnMoveTop) {
			moveSelectedEntryToTop();
		} else if (e.widget == btnMoveUp) {
			moveSelectedEntryUp();
		} else if (e.widget == btnMoveDown) {
			moveSelectedEntryDown();
		} else if (e.widget == btnMoveBottom) {
			moveSelectedEntryToBottom();
		}
	}

	/**
	 * Inserts the confirmed text right after the selected own entry, or appends it to the own list
	 * when an inherited row or no row is selected. With own [a, b, c] and row 1 selected, the new
	 * entry goes to index 2 and is selected. The text is added as entered, including an empty
	 * string.
	 */
	protected void addClassPath() {
		ClassPathDialog dialog = new ClassPathDialog("");
		if (dialog.openDialog(getShell())) {
			int index = tblClassPaths.getSelectionIndex();
			int showIndex = 0;
			if ((index >= 0) && (index < ownClassPathList.size())) {
				ownClassPathList.add(index + 1, dialog.getClassPath());
				showIndex = index + 1;
			} else {
				ownClassPathList.add(dialog.getClassPath());
				showIndex = ownClassPathList.size() - 1;
			}

			modifyEvent();
			setSelection(showIndex);
		}
	}

	/**
	 * Removes the selected own entry. setSelection(index) then selects the entry that moved up
	 * into its place, or the new last own entry.
	 */
	protected void deleteClassPath() {
		// Inherited items must not be deleted
		if (tblClassPaths.getSelectionIndex() >= ownClassPathList.size()) {
			return;
		}

		int index = tblClassPaths.getSelectionIndex();
		ownClassPathList.remove(index);
		modifyEvent();
		setSelection(index);
	}

	/**
	 * Replaces the selected own entry with the dialog's text. Cancelling leaves the list and the
	 * dirty state unchanged.
	 */
	protected void editClassPathItem() {
		// Inherited items must not be edited
		if (tblClassPaths.getSelectionIndex() >= ownClassPathList.size()) {
			return;
		}

		int index = tblClassPaths.getSelectionIndex();
		ClassPathDialog dialog = new ClassPathDialog(ownClassPathList.get(index));
		if (dialog.openDialog(getShell())) {
			ownClassPathList.set(index, dialog.getClassPath());
			modifyEvent();
			setSelection(index);
		}
	}

	/**
	 * Moves the selected own entry to index 0; for example, [a, b, c] with row 2 selected becomes
	 * [c, a, b]. Row 0 fails the index >= 1 check, so nothing happens and no modify event is sent.
	 */
	protected void moveSelectedEntryToTop() {
		// Inherited items must not be moved
		if (tblClassPaths.getSelectionIndex() >= ownClassPathList.size()) {
			return;
		}

		int index = tblClassPaths.getSelectionIndex();
		String entry = ownClassPathList.get(index);
		if (index >= 1 && index < ownClassPathList.size()) {
			ownClassPathList.remove(index);
			ownClassPathList.add(0, entry);
			setSelection(0);
			modifyEvent();
		}
	}

	/**
	 * Swaps the selected own entry with the one above it; for example, [a, b, c] with row 2
	 * selected becomes [a, c, b] and row 1 is selected.
	 */
	protected void moveSelectedEntryUp() {
		// Inherited items must not be moved
		if (tblClassPaths.getSelectionIndex() >= ownClassPathList.size()) {
			return;
		}

		int index = tblClassPaths.getSelectionIndex();
		String entry = ownClassPathList.get(index);
		if (index >= 1 && index < ownClassPathList.size()) {
			ownClassPathList.remove(index);
			ownClassPathList.add(index - 1, entry);
			setSelection(index - 1);
			modifyEvent();
		}
	}

	/**
	 * Swaps the selected own entry with the one below it. The last own entry fails index < size -
	 * 1, so it never moves into the inherited rows.
	 */
	protected void moveSelectedEntryDown() {
		// Inherited items must not be moved
		if (tblClassPaths.getSelectionIndex() >= ownClassPathList.size()) {
			return;
		}

		int index = tblClassPaths.getSelectionIndex();
		String entry = ownClassPathList.get(index);
		if (index >= 0 && index < ownClassPathList.size() - 1) {
			ownClassPathList.remove(index);
			ownClassPathList.add(index + 1, entry);
			setSelection(index + 1);
			modifyEvent();
		}
	}

	/**
	 * Moves the selected own entry to the end of the own list; for example, [a, b, c] with row 0
	 * selected becomes [b, c, a] and row 2 is selected.
	 */
	protected void moveSelectedEntryToBottom() {
		// Inherited items must not be moved
		if (tblClassPaths.getSelectionIndex() >= ownClassPathList.size()) {
			return;
		}

		int index = tblClassPaths.getSelectionIndex();
		String entry = ownClassPathList.get(index);
		if (index >= 0 && index < ownClassPathList.size() - 1) {
			ownClassPathList.remove(index);
			ownClassPathList.add(entry);
			setSelection(ownClassPathList.size() - 1);
			modifyEvent();
		}
	}

	/**
	 * Enables the buttons under the same index checks the move methods apply. With three own
	 * entries and row 0 selected, Top and Up are off while Down and Bottom are on. The Add button
	 * is never changed here.
	 */
	protected void updateButtons() {
		if (!readOnly) {
			int selCount = tblClassPaths.getSelectionCount();
			int selIndex = tblClassPaths.getSelectionIndex();
			if (selCount > 0) {
				int ownSize = ownClassPathList.size();
				boolean isInherited = (selIndex >= ownSize);
				btnDeleteClassPath.setEnabled(!isInherited);
				btnEditClassPath.setEnabled(!isInherited);
				btnMoveTop.setEnabled(!isInherited && selIndex > 0 && selIndex <= ownSize - 1);
				btnMoveUp.setEnabled(!isInherited && selIndex > 0 && selIndex <= ownSize - 1);
				btnMoveDown.setEnabled(!isInherited && selIndex >= 0 && selIndex < ownSize - 1);
				btnMoveBottom.setEnabled(!isInherited && selIndex >= 0 && selIndex < ownSize - 1);
			} else {
				btnEditClassPath.setEnabled(false);
				btnDeleteClassPath.setEnabled(false);
				btnMoveTop.setEnabled(false);
				btnMoveUp.setEnabled(false);
				btnMoveDown.setEnabled(false);
				btnMoveBottom.setEnabled(false);
			}
		}
	}

	public void addModifyListener(ModifyListener listener) {
		modifyListeners.add(listener);
	}

	public void removeModifyListener(ModifyListener listener) {
		modifyListeners.remove(listener);
	}

	/**
	 * Marks the editor dirty when there is one, then passes each listener a new ModifyEvent whose
	 * widget is this composite.
	 */
	private void modifyEvent() {
		if (editor != null) {
			editor.setDirty(true);
		}
		for (ModifyListener listener : modifyListeners) {
			Event e = new Event();
			e.widget = this;
			listener.modifyText(new ModifyEvent(e));
		}
	}

	/**
	 * The recorded fonts are disposed only after super.dispose has disposed the table that used
	 * them.
	 */
	@Override
	public void dispose() {
		super.dispose();
		for (Font createdFont : createdFonts) {
			createdFont.dispose();
		}
	}

	/**
	 * Delete and Edit need a selected row as well as enabled; the move buttons keep their current
	 * state.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		btnAddClassPath.setEnabled(enabled);
		btnDeleteClassPath.setEnabled(enabled && tblClassPaths.getSelectionCount() > 0);
		btnEditClassPath.setEnabled(enabled && tblClassPaths.getSelectionCount() > 0);
		super.setEnabled(enabled);
	}
}
