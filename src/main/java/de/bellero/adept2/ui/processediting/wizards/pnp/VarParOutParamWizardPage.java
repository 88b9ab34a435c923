/*
 * Builds a wizard page with a two-column table of a variable-parallelism activity's output
 * parameters: each parameter's name, and a data type that can be changed through a combo box. Rows
 * come from VarParWizardData. Both the displayed type and every edit go through that data object
 * by parameter name, so the table stores no types itself. A resize listener on the container keeps
 * both columns at half the usable width, never below the minimal width. loadData reloads the rows
 * from the data.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.VarParWizardData;
import de.bellero.adept2.ui.util.wizard.ExtendedWizardPage;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * This pages allows to change the list type of the output parameter of a varpar activity. The output parameters are
 * provided by the {@link VarParWizardData}.
 *
 */
public class VarParOutParamWizardPage extends ExtendedWizardPage {

	/** The identifier of this page */
	public static final String PAGE_NAME = "varparOutput";

	// the minimal column width
	private static final int MINIMAL_COL_WIDTH = 150;

	/**
	 * Shared wizard state. It supplies the output parameters and holds the chosen UDT name for
	 * each parameter name.
	 */
	protected VarParWizardData data;

	/**
	 * Set in createControl. loadData and the resize handler both use it, so neither may run before
	 * the controls exist.
	 */
	protected TableViewer viewer;

	public VarParOutParamWizardPage(VarParWizardData data) {
		super(PAGE_NAME, "VarPar Output Parameters", null);
		setDescription("Change the list type of the output parameter of variable parallelism");
		this.data = data;
	}

	@Override
	public void createControl(Composite parent) {
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		Composite container = toolkit.createComposite(parent, SWT.BORDER);
		GridLayout containerLayout = new GridLayout(1, false);
		containerLayout.marginRight = 20;
		containerLayout.marginLeft = 20;
		container.setLayout(containerLayout);

		// the text line

		Label varParLabel = toolkit.createLabel(container, "Choose the data type of the output parameters.", SWT.WRAP);
		GridData layoutData = new GridData(SWT.NONE, SWT.TOP, false, false);
		varParLabel.setLayoutData(layoutData);

		// the output parameters

		Table table = toolkit.createTable(container, SWT.FULL_SELECTION | SWT.BORDER);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		table.setLayoutData(layoutData);

		viewer = new TableViewer(table);
		// Keeps the TableColumn objects in order, name first, so the resize handler can address
		// them as index 0 and 1.
		final List<TableColumn> columns = new ArrayList<>();

		TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
		column.getColumn().setText("Name");
		column.getColumn().setWidth(MINIMAL_COL_WIDTH);
		columns.add(column.getColumn());

		column = new TableViewerColumn(viewer, SWT.LEFT);
		column.getColumn().setText("Data Type");
		column.getColumn().setWidth(MINIMAL_COL_WIDTH);
		columns.add(column.getColumn());

		// Only the second column, the data type, gets editing support, so names stay read-only.
		setEditingSupport(viewer, column);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new OutputParamLabelProvider());
		viewer.setInput(data.getOutputParameters());

		// The listener sits on the container rather than the table, because the widths are
		// computed from the container's client area.
		table.getParent().addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {
				reactOnResizeEvent(columns.toArray(new TableColumn[0]));
			}
		});

		setControl(container);
	}

	/**
	 * Cell editors are created lazily, one per row element, and cached in ceMap. The combo items
	 * for a parameter are therefore computed once, and the same editor is reused on later clicks.
	 */
	private void setEditingSupport(TableViewer viewer, TableViewerColumn column) {
		final Map<Object, CellEditor> ceMap = new HashMap<>();

		column.setEditingSupport(new EditingSupport(viewer) {

			@Override
			protected CellEditor getCellEditor(Object element) {
				CellEditor ret = ceMap.get(element);
				if (ret == null) {
					// Exactly two choices are offered, both derived from the inner type of the
					// parameter's current UDT name. Which pair of SystemDataConstants helpers
					// builds them depends on whether getInnerType returns a name as its second
					// part.
					String[] items = new String[2];

					ProcessModelParameter param = (ProcessModelParameter) element;
					String udtName = param.getUDTName();
					Pair<ProcessConstants.AdeptDataType, String> pair = SystemDataConstants.getInnerType(udtName);
					udtName = pair.getSecond();
					if (udtName == null) {
						// Inner type is a simple type
						items[0] = SystemDataConstants.getUdtNameListOfSimpleType(pair.getFirst());
						items[1] = SystemDataConstants.getUdtNameListUdtOfSimpleType(pair.getFirst());
					} else {
						// Inner type is a user defined data type 
						items[0] = SystemDataConstants.getUdtNameListOfUdt(udtName);
						items[1] = SystemDataConstants.getUdtNameListUdtOfUdt(udtName);
					}
					ret = new StringBasedComboBoxCellEditor((Composite) viewer.getControl(), items, SWT.FLAT | SWT.READ_ONLY);
					ceMap.put(element, ret);
				}
				return ret;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected Object getValue(Object element) {
				// Reads the type from data rather than from the parameter, so the editor opens on
				// the latest choice made on this page.
				return data.getUdtNameOfOutputParameter(((ProcessModelParameter) element).getName());
			}

			@Override
			protected void setValue(Object element, Object value) {
				String paramName = ((ProcessModelParameter) element).getName();
				data.setUdtNameOfOutputParameter(paramName, (String) value);
				// Refreshing the row makes the label provider read the new type from data and
				// display it.
				viewer.refresh(element);
			}
		});
	}

	/**
	 * Column 0 shows the parameter name, and column 1 shows the UDT name that data currently holds
	 * for that name. Any other index throws, which matches the two columns built in createControl.
	 */
	class OutputParamLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public String getColumnText(Object element, int columnIndex) {
			String text = "";

			ProcessModelParameter param = (ProcessModelParameter) element;
			switch (columnIndex) {
			case 0:
				text = param.getName();
				break;
			case 1:
				text = data.getUdtNameOfOutputParameter(param.getName());
				break;
			default:
				throw new IllegalArgumentException("columnIndex " + columnIndex + " not handled.");
			}

			return text;
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public Image getImage(Object element) {
			// This method is not used for column labels
			return null;
		}

	}

	/**
	 * Is called when the composite is resized, the table and all columns are resized to sensible sizes.
	 * 
	 * @param tableColumns - the table columns to be resized
	 */
	protected void reactOnResizeEvent(TableColumn[] tableColumns) {
		final Table table = viewer.getTable();
		Composite parent = table.getParent();
		Rectangle area = parent.getClientArea();
		Point inPreferredSize = table.computeSize(-1, -1);
		// Usable width is the client width minus both table borders, the left and right margins,
		// and twice marginWidth. For example, a client width of 500, border 1, margins of 20 and
		// 20, and marginWidth 5 (GridLayout's default) give 500 - 2 - 50 = 448, so each column
		// gets 224. At a client width of 300 the half would be 124, which is below 150, so both
		// columns stay at 150.
		int width = area.width - 2 * table.getBorderWidth() - (((GridLayout) parent.getLayout()).marginLeft
				+ ((GridLayout) parent.getLayout()).marginRight + 2 * ((GridLayout) parent.getLayout()).marginWidth);
		// If the table's preferred height does not fit the available height, a vertical scrollbar
		// is assumed and its width is subtracted. With a 17-pixel bar, the 448 above becomes 431
		// and each column 215, the odd pixel lost to integer division.
		if (inPreferredSize.y >= area.height + table.getHeaderHeight() - 2 * ((GridLayout) parent.getLayout()).marginHeight) {
			Point vBarSize = table.getVerticalBar().getSize();
			width -= vBarSize.x;
		}
		Point oldSize = table.getSize();
		// The order depends on direction: when shrinking, the columns are narrowed before the
		// table; when growing, the table is widened before the columns. Both branches end with the
		// same table size and column widths.
		if (oldSize.x > area.width) {
			// table is getting smaller so make the columns
			// smaller first and then resize the table to
			// match the client area width
			if (width / 2 > MINIMAL_COL_WIDTH) {
				tableColumns[0].setWidth(width / 2);
				tableColumns[1].setWidth(width / 2);
			} else {
				tableColumns[0].setWidth(MINIMAL_COL_WIDTH);
				tableColumns[1].setWidth(MINIMAL_COL_WIDTH);
			}
			table.setSize(area.width, area.height);
		} else {
			// table is getting bigger so make the table
			// bigger first and then make the columns wider
			// to match the client area width
			table.setSize(area.width, area.height);
			if (width / 2 > MINIMAL_COL_WIDTH) {
				tableColumns[0].setWidth(width / 2);
				tableColumns[1].setWidth(width / 2);
			} else {
				tableColumns[0].setWidth(MINIMAL_COL_WIDTH);
				tableColumns[1].setWidth(MINIMAL_COL_WIDTH);
			}
		}
	}

	@Override
	protected void loadData() {
		// Replaces the input with the current list, so changes to the output parameters in data
		// show up when the page loads.
		viewer.setInput(data.getOutputParameters());
	}

	/**
	 * Nothing is left to write back, because setValue already stores each edit in data.
	 */
	@Override
	protected void saveData() {
	}
}
