/*
 * Shows a map of record ID to identifier in a resizable two-column table sorted by ID, with a
 * single Close button. The map is passed in the constructor and shown as its entry set, so each
 * row is one Map.Entry. Because of that, both label providers and the comparator cast their
 * elements to Entry<Long, String>.
 */
package de.bellero.adept2.extensions.filero.pnpwizard;

import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class SearchResultDialog extends Dialog {

	/**
	 * Kept by reference and read only when the dialog area is created.
	 */
	private Map<Long, String> searchResult;
	private Table table;

	public SearchResultDialog(Shell parentShell, Map<Long, String> searchResult) {
		super(parentShell);
		// Adds RESIZE to the inherited style so the user can enlarge the window.
		setShellStyle(SWT.RESIZE | getShellStyle());
		this.searchResult = searchResult;
	}

	/**
	 * Configure the shell.
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Search Results");
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		Label lblNewLabel = new Label(container, SWT.NONE);
		lblNewLabel.setText("Results of the Search Expression:");

		TableViewer tableViewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION);

		table = tableViewer.getTable();
		table.setHeaderVisible(true);
		// Fills and grabs space in both directions so the table grows with the resized shell.
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		TableViewerColumn fidViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn fidColumn = fidViewerColumn.getColumn();
		fidColumn.setWidth(100);
		fidColumn.setText("FID");
		fidViewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				@SuppressWarnings("unchecked")
				Entry<Long, String> entry = (Entry<Long, String>) element;
				// Unboxes the key, so a null key would throw here.
				return Long.toString(entry.getKey());
			}
		});

		TableViewerColumn identifierViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn identifierColumn = identifierViewerColumn.getColumn();
		identifierColumn.setWidth(310);
		identifierColumn.setText("Identifier");
		identifierViewerColumn.setLabelProvider(new ColumnLabelProvider() {
			@SuppressWarnings("unchecked")
			@Override
			public String getText(Object element) {
				Entry<Long, String> entry = (Entry<Long, String>) element;
				// Entries past the first 50 that the wizard's search returns carry an empty
				// identifier, so those cells show blank.
				return entry.getValue();
			}
		});

		tableViewer.setComparator(new ViewerComparator() {
			@SuppressWarnings("unchecked")
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				Entry<Long, String> entry1 = (Entry<Long, String>) e1;
				Entry<Long, String> entry2 = (Entry<Long, String>) e2;
				// Sorts rows by ascending ID, since the entry set supplies them in no fixed order.
				return entry1.getKey().compareTo(entry2.getKey());
			}
		});

		Label lblNewLabel_1 = new Label(container, SWT.NONE);
		// States the same 50-entry cap that the search helper applies.
		lblNewLabel_1.setText("The identifier is only retrieved for the first 50 result entries.");

		// ArrayContentProvider accepts the entry-set collection and makes each entry a row; the
		// columns and comparator are already in place when the input is set.
		tableViewer.setContentProvider(new ArrayContentProvider());
		tableViewer.setInput(searchResult.entrySet());

		return container;
	}

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button uses OK_ID with the Close label, so closing through it returns the OK
		// code.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// The width of 450 leaves room for both columns (100 + 310 = 410) plus borders.
		return new Point(450, 300);
	}

}
