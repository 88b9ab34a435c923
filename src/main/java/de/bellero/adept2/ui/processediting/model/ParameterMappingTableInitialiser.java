package de.bellero.adept2.ui.processediting.model;

import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.ui.images.Misc;
import de.bellero.adept2.ui.processediting.Activator;

import java.util.Arrays;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * This class is responsible for the initialisation of the data mapping editor.
 */
public class ParameterMappingTableInitialiser {

    /**
     * The type of parameters shown inside this table.
     */
    private final ActivityConstants.AccessType type;

    /**
     * The created table.
     */
    private Table table;

    /**
     * The viewer used for displaying the I/O parameters.
     */
    private TableViewer tableViewer;

    /**
     * The minimal width every column of the activity mapping parameters table needs to have.
     */
    private static final int MINIMAL_COL_WIDTH = 150;

    /**
     * This constructor initialises an instance of {@link ParameterMappingTableInitialiser}
     * 
     * @param parent the parent composite.
     * @param style the style, which should be applied to the created table.
     * @param type the type of I/O parameters shown inside the created table.
     */
    public ParameterMappingTableInitialiser(Composite parent, int style, ActivityConstants.AccessType type) {
        this.table = new Table(parent, style);
        // Make sure that we initialise this class only for activity related parameters
        if (!ActivityConstants.AccessType.isActivityRelatedValue(type)) {
            throw new IllegalArgumentException("Only activity related access types" + "are supported.");
        }
        // The type must be assigned before init(), which switches on it for the header and the
        // column properties.
        this.type = type;

        init();
    }

    /**
     * This method is reponsible for initialising the table.
     */
    private void init() {
        this.table.setLinesVisible(true);
        this.table.setHeaderVisible(true);

        // Create columns
        final TableColumn parameterCol = new TableColumn(this.table, SWT.LEFT);
        final TableColumn dataElementCol = new TableColumn(this.table, SWT.LEFT);
        final TableColumn iconCol = new TableColumn(this.table, SWT.CENTER);

        // Set the header text of the parameter column
        switch (this.type) {
            case READ:
                parameterCol.setText("Input-Parameter");
                break;
            case WRITE:
                parameterCol.setText("Output-Parameter");
                break;
            case SYSTEM_READ:
            case SYSTEM_WRITE:
                // Only READ and WRITE are expected here; with assertions off the header stays
                // empty.
                assert (false);
                break;
            default:
                throw new AssertionError("An unknown access type was found!");
        }

        // Alignment is done in reactOnResizeEvent()
        parameterCol.setWidth(ParameterMappingTableInitialiser.MINIMAL_COL_WIDTH);
        dataElementCol.setWidth(ParameterMappingTableInitialiser.MINIMAL_COL_WIDTH);
        dataElementCol.setText("Data Elements");
        iconCol.setText("Status");
        // The status column is sized to its header once, and that width stays fixed through later
        // resizes.
        iconCol.pack();

        // Only index 1 gets an editor; the parameter and status columns stay null. getValue()
        // relies on this when it casts the editor at the data element index to ComboBoxCellEditor.
        final CellEditor[] editors = new CellEditor[3];

        editors[1] = createAndConfigureCellEditor();

        // Create and configure the table viewer
        CellEditor[] cellEditors = editors;
        // The viewer is built with the editors, so createAndConfigureCellEditor() has to run
        // first.
        this.tableViewer = createAndConfigureTableViewer(cellEditors);

        // Resize after creation of columns.
        this.table.getParent().addControlListener(new ControlAdapter() {

            /**
             * {@inheritDoc}
             * 
             * This method adjusts the column widths of the given columns.
             */
            @Override
            public void controlResized(ControlEvent e) {
                // The order matters: reactOnResizeEvent() treats index 2 as the fixed-width status
                // column and shares the rest between indices 0 and 1.
                final TableColumn[] inColumns = new TableColumn[] { parameterCol, dataElementCol, iconCol };
                reactOnResizeEvent(inColumns);
            }
        });

    }

    /**
     * This method is reponsible for the initialisation of the cell editor used inside the table.
     * 
     * @return The newly created and initialised ComboBoxCellEditor.
     */
    private ComboBoxCellEditor createAndConfigureCellEditor() {
        ComboBoxCellEditor dataElementCellEditor = new ComboBoxCellEditor();
        // The style must be set before create(), because it is applied when the combo control is
        // built. Read-only means the user can only pick one of the listed items, never type a
        // name.
        dataElementCellEditor.setStyle(SWT.READ_ONLY);
        dataElementCellEditor.create(this.table);
        return dataElementCellEditor;
    }

    /**
     * This method is responsible for creation and initialising the table viewer.
     * 
     * @param editors the array of available cell editors.
     * @return The newly created table viewer.
     */
    private TableViewer createAndConfigureTableViewer(CellEditor[] editors) {
        // The order of these properties must match the column order. canModify() treats index 1 as
        // the only editable one, and getValue()/modify() switch on the index found here.
        final String[] columnNames = new String[3];

        switch (this.type) {
            case READ:
                columnNames[0] = "IN_PARAMETER";
                break;
            case WRITE:
                columnNames[0] = "OUT_PARAMETER";
                break;
            case SYSTEM_READ:
            case SYSTEM_WRITE:
                assert false;
                break;
            default:
                throw new AssertionError("An unknown access type was found!");
        }

        columnNames[1] = "DATA_ELEMENT";
        columnNames[2] = "STATUS";
        final TableViewer tableViewer = new TableViewer(this.table);

        // Hash lookup makes add, update and remove find rows by the element's equals and hashCode.
        // These must therefore stay stable while a MappingData is shown.
        tableViewer.setUseHashlookup(true);
        tableViewer.setColumnProperties(columnNames);
        tableViewer.setCellEditors(editors);
        // The modifier reads the column properties and cell editors back from this viewer, so both
        // are set just before it.
        tableViewer.setCellModifier(new MappingDataCellModifier(tableViewer));
        tableViewer.setContentProvider(new MappingDataContentProvider());
        tableViewer.setLabelProvider(new MappingDataLabelProvider());

        // Default sorting of the table entries by parameter name
        tableViewer.setComparator(new ViewerComparator() {

            public int compare(Viewer viewer, Object e1, Object e2) {
                MappingData md1 = (MappingData) e1;
                MappingData md2 = (MappingData) e2;
                // Sorting is by parameter name, case-sensitive and ascending. Rows added later
                // through modelChanged are placed by this comparator too.
                return md1.getParameter().getName().compareTo(md2.getParameter().getName());
            }
        });

        return tableViewer;
    }

    /**
     * The label provider for I/O parameter mappings.
     */
    static class MappingDataLabelProvider extends LabelProvider implements ITableLabelProvider {

        /**
         * Constructor for I/O parameter mapping label provider.
         */
        public MappingDataLabelProvider() {
        }

        /**
         * This method returns the image corresponding to the specified imageFile.
         * 
         * @param imageFile the file to use to retrieve the image
         * @return the image corresponding to the given file.
         */
        private Image getImage(String imageFile) {
            Image ret = null;

            if (imageFile != null) {
                ret = Activator.getDefault().getImage(Misc.class, imageFile);
            }

            return ret;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getColumnText(Object element, int columnIndex) {
            // Columns other than 0 and 1 get an empty text, so the status column shows only its
            // icon.
            String result = "";
            final MappingData mData = (MappingData) element;

            switch (columnIndex) {
                case 0:
                    result = mData.getParameterName();
                    break;
                case 1:
                    result = mData.getDataElementName();
                    break;
            }

            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            // The status string names an image file; a null status shows no icon.
            return (columnIndex == 2) ? getImage(((MappingData) element).getStatus()) : null;
        }
    }

    /**
     * The ContentProvider for Elements of the Mappingdata.
     */
    class MappingDataContentProvider implements IStructuredContentProvider, MappingDataListChangeListener {

        /**
         * This method is called if the viewer is initialised or if it is refreshed with another
         * model.
         * 
         * @param v Is the viewer that is refreshed or initialised.
         * @param oldInput is the old model.
         * @param newInput is the new model.
         */
        public void inputChanged(Viewer v, Object oldInput, Object newInput) {
            // Listen to the new model and stop listening to the old one

            if (newInput != null) {
                ((MappingDataList) newInput).addChangeListener(this);
            }
            if (oldInput != null) {
                ((MappingDataList) oldInput).removeChangeListener(this);
            }
        }

        /**
         * This is called if the viewer wants updated content from the model.
         * 
         * @param parent is the {@link MappingDataList}.
         * @return all {@link MappingData} of the given list.
         */
        public Object[] getElements(Object parent) {
            return ((MappingDataList) parent).getMappingDataList().toArray();
        }

        /**
         * This listener implementation will reflect any changes from an input object to the displayed and underlying 
         * data model. The {@link MappingData} must be added modified or removed from the
         * table.
         */
        @Override
        public void modelChanged(MappingDataListChangedEvent mappingDataListChangedEvent) {

            switch (mappingDataListChangedEvent.getChangeType()) {

                case ADDED:
                    // The event source is passed to the viewer as the row element, so it has to be
                    // the MappingData itself. A null property list on update relabels every
                    // column.
                    getTableViewer().add(mappingDataListChangedEvent.getSource());
                    break;

                case MODIFIED:
                    getTableViewer().update(mappingDataListChangedEvent.getSource(), null);
                    break;

                case REMOVED:
                    getTableViewer().remove(mappingDataListChangedEvent.getSource());
                    break;
            }
        }

        /**
         * Needs to do nothing.
         */
        public void dispose() {
        }
    }

    /**
     * This is the cell modifier used inside the parameter mapping table.
     */
    static class MappingDataCellModifier implements ICellModifier {

        /**
         * The viewer used for displaying the I/O parameter mappings.
         */
        TableViewer tableViewer = null;

        public MappingDataCellModifier(TableViewer tableViewer) {
            this.tableViewer = tableViewer;
        }

        /**
         * {@inheritDoc}
         */
        public boolean canModify(Object element, String property) {
            boolean modifiable = false;

            // Only the data element column is editable, so the parameter branches in getValue()
            // and modify() are not reached through the viewer.
            if (this.tableViewer.getColumnProperties()[1].equals(property)) {
                modifiable = true;
            }
            return modifiable;
        }

        /**
         * {@inheritDoc}
         */
        public Object getValue(Object element, String property) {
            // indexOf gives -1 for an unknown property, which falls through to the default branch
            // and returns "".
            final int columnIndex = Arrays.asList(this.tableViewer.getColumnProperties()).indexOf(property);
            Object result = null;
            final MappingData mData = (MappingData) element;

            switch (columnIndex) {
                case 0:
                    System.out.println("Can't be changed");
                    break;
                case 1:
                    // The ComboBoxCellEditor works with the index of the selected item,
                    // so the name of the data element is converted to its index
                    // within the available choices (-1 if there is no name).
                    final String stringValue = mData.getDataElementName();
                    ((ComboBoxCellEditor) this.tableViewer.getCellEditors()[columnIndex])
                            .setItems(mData.getDataElementNames());
                    final String[] choices = mData.getDataElementNames();
                    // The search runs from the last choice down and stops at index 0, so a name
                    // that is not among the choices selects the first choice rather than -1. For
                    // choices {"a", "b", "c"}, "b" gives 1 and "x" gives 0.
                    int i = choices.length - 1;
                    if (stringValue != null) {
                        while (!stringValue.equals(choices[i])) {
                            if (i > 0) {
                                i--;
                            } else {
                                break;
                            }
                        }
                    } else {
                        i = -1;
                    }
                    result = Integer.valueOf(i);
                    break;
                default:
                    result = "";
                    break;
            }
            return result;
        }

        /**
         * {@inheritDoc}
         */
        public void modify(Object element, String property, Object value) {
            final int columnIndex = Arrays.asList(this.tableViewer.getColumnProperties()).indexOf(property);
            MappingData mData;

            // Work out which element has changed and get its data
            if (element instanceof TableItem) {
                // JFace may pass the SWT item of the edited row instead of the element itself, so
                // both forms are unwrapped to the MappingData.
                mData = (MappingData) ((TableItem) element).getData();
            } else if (element instanceof MappingData) {
                mData = (MappingData) element;
            } else {
                throw new IllegalArgumentException("Don't know how to handle element!");
            }

            MappingDataList mDataList = null;

            // Ensure that the viewer provides the model
            if (!(this.tableViewer.getInput() instanceof MappingDataList)) {
                throw new IllegalArgumentException("Viewer does not have the right model");
            } else {
                mDataList = (MappingDataList) this.tableViewer.getInput();
            }

            switch (columnIndex) {
                case 0:
                    System.out.println("Can't be changed");
                    break;
                case 1:
                    // see comment in getValue() - String <-> Integer
                    // here we convert the integer value from the
                    // ComboBoxCellEditor which indicates a choice of one of the
                    // items to our internal String value.
                    // The items are passed to the ComboBoxCellEditor in getValue().
                    final String stringValue;
                    // The combo editor reports the selected index as an Integer. Anything outside
                    // 0 to length-1, such as the -1 from getValue() for a missing name, maps to
                    // "<CONNECT LATER>".
                    if (value != null && value instanceof Integer && ((Integer) value).intValue() >= 0
                            && ((Integer) value).intValue() < mData.getDataElementNames().length) {
                        stringValue = mData.getDataElementNames()[((Integer) value).intValue()];
                    } else {
                        // No valid choice, e.g. the default value -1
                        stringValue = "<CONNECT LATER>";
                    }

                    // Check if it is really changed new Value versus old Value
                    if (!mData.getDataElementName().equals(stringValue)) {
                        // The bracketed choice strings are matched by exact text before any lookup
                        // by name. A data element whose name equals one of them is therefore
                        // treated as that special mapping type.
                        if (stringValue.equals("<CONNECT LATER>")) {

                            // Calculating the status must be done before all the other changes are done.
                            final String status =
                                    mDataList.calculateStatus(mData, null,
                                            ProcessConstants.DataMappingType.CONNECT_LATER);

                            // In this case the mapping data should have no dataelement connected at all.
                            mData.setDataElement(null);
                            mData.setDataMappingType(ProcessConstants.DataMappingType.CONNECT_LATER);
                            mData.setChangeStatus(true);

                            // This is the status calculated by the calculateStatus method
                            mData.setStatus(status);

                        } else if (stringValue.equals("<DISABLE>")) {

                            // Calculating the status must be done before all the other changes are done.
                            final String status =
                                    mDataList.calculateStatus(mData, null, ProcessConstants.DataMappingType.DISABLE);

                            // In this case the mapping data should have no dataelement connected at all.
                            mData.setDataElement(null);
                            mData.setDataMappingType(ProcessConstants.DataMappingType.DISABLE);
                            mData.setChangeStatus(true);

                            // This is the status calculated by the calculateStatus method
                            mData.setStatus(status);
                        } else if (stringValue.equals("<NEW DATAELEMENT>")) {

                            // Calculating the status must be done before all the other changes are done.
                            final String status =
                                    mDataList.calculateStatus(mData, null,
                                            ProcessConstants.DataMappingType.NEW_DATAELEMENT);

                            // In this case the mapping data should have no dataelement connected at all.
                            mData.setDataElement(null);
                            mData.setDataMappingType(ProcessConstants.DataMappingType.NEW_DATAELEMENT);
                            mData.setChangeStatus(true);

                            // This is the status calculated by the calculateStatus method
                            mData.setStatus(status);
                        } else {

                            // get the dataelement to the new name
                            final DataElement dataElement = mData.getDataElementForName(stringValue);

                            // Calculating the status must be done before all the other changes are done.
                            final String status =
                                    mDataList.calculateStatus(mData, dataElement,
                                            ProcessConstants.DataMappingType.DATAELEMENT);

                            mData.setDataElement(dataElement);
                            mData.setDataMappingType(ProcessConstants.DataMappingType.DATAELEMENT);
                            mData.setChangeStatus(true);

                            // This is the status calculated by the calculateStatus method
                            mData.setStatus(status);
                        }
                    }
                    break;
            }

            // This notification is sent whenever modify() is called, even if the name was
            // unchanged and no setter ran.
            mDataList.mappingDataChanged(mData, MappingDataProperty.DATA_ELEMENT,
                    MappingDataProperty.DATA_MAPPING_TYPE, MappingDataProperty.STATUS);
        }
    }

    /**
     * Returns the table viewer.
     * 
     * @return the table viewer
     */
    protected TableViewer getTableViewer() {
        // Until init() has finished this is null; the content provider uses it to add, update and
        // remove rows.
        return this.tableViewer;
    }

    /**
     * This method is responsible for retrieving the created table, which is an instance of SWT.table.
     * 
     * @return the created table.
     */
    public Table getTable() {
        return this.table;
    }

    /**
     * This method decorates the table viewer with the given MappingDataList instance.
     * 
     * @param data the instance of MappingDataList with the data, which should be displayed using the I/O mapping table.
     */
    public void setInputData(MappingDataList data) {
        // Setting the input calls inputChanged(), which registers the content provider as listener
        // on the list.
        this.tableViewer.setInput(data);
    }

    /**
     * Returns the selection from the table viewer.
     * 
     * @return the selection from the table viewer.
     */
    public ISelection getTableSelection() {
        return this.tableViewer.getSelection();
    }

    /**
     * Set table columns width to the (i) minimum table width or (ii) composite space width.
     * 
     * @param tableColumns the columns of the table.
     */
    protected void reactOnResizeEvent(TableColumn[] tableColumns) {

        final Composite parent = this.table.getParent();
        final Rectangle area = parent.getClientArea();
        final Point inPreferredSize = this.table.computeSize(SWT.DEFAULT, SWT.DEFAULT);

        // The parent must use a FillLayout, or the cast throws ClassCastException. For example, a
        // client width of 600 with a border of 1 and a margin of 5 gives 600 - 2 - 10 = 588.
        int width =
                area.width - 2 * this.table.getBorderWidth() 
                - 2 * ((FillLayout)parent.getLayout()).marginWidth;

        // If the table's preferred height is at least the visible height, the vertical scroll bar
        // will show. Its width is then taken from the space shared by the columns.
        if (inPreferredSize.y >=
        // is the preferred height larger than the parents displayed
        // drawing area
            area.height + this.table.getHeaderHeight() - 
            2 * ((FillLayout)parent.getLayout()).marginHeight) {
            final Point vBarSize = this.table.getVerticalBar().getSize();
            width -= vBarSize.x;
        }

        final Point oldSize = this.table.getSize();

        // oldSize.x is the current table width
        if (oldSize.x > area.width) {
            // here the table exceeds the parent container
            // do the column width calculation first so
            // as not to cause overlapping of first column
            // with vertical scroll bar
            if ((width - tableColumns[2].getWidth()) / 2 >
                // is the width of the columns above the minimum threshold?
                ParameterMappingTableInitialiser.MINIMAL_COL_WIDTH) {
                tableColumns[0].setWidth((width - tableColumns[2].getWidth()) / 2);
                tableColumns[1].setWidth((width - tableColumns[2].getWidth()) / 2);
            } else {
                tableColumns[0].setWidth(ParameterMappingTableInitialiser.MINIMAL_COL_WIDTH);
                tableColumns[1].setWidth(ParameterMappingTableInitialiser.MINIMAL_COL_WIDTH);
            }
            // Both branches end with the table filling the parent's client area.
            this.table.setSize(area.width, area.height);
        } else {
            this.table.setSize(area.width, area.height);
            // do the column width calculation last so
            // as not to cause overlapping of first column
            // with vertical scroll bar
            if ((width - tableColumns[2].getWidth()) / 2 >
            // is the available width above the minimum threshold?
                ParameterMappingTableInitialiser.MINIMAL_COL_WIDTH) {
                tableColumns[0].setWidth((width - tableColumns[2].getWidth()) / 2);
                tableColumns[1].setWidth((width - tableColumns[2].getWidth()) / 2);
            } else {
                tableColumns[0].setWidth(ParameterMappingTableInitialiser.MINIMAL_COL_WIDTH);
                tableColumns[1].setWidth(ParameterMappingTableInitialiser.MINIMAL_COL_WIDTH);
            }
        }
    }
}
