/*
 * Lets the user switch variable parallelism on or off for a subprocess and choose which read
 * parameters take their value from a list entry. createControl builds a check button and a
 * checkable two-column table of the read parameters from the shared VarParWizardData. Its
 * listeners move parameters in that data between their recorded originals and their list forms. It
 * then restores the widgets from the data and records the originals by name. udtNames holds the
 * list type name chosen for each parameter and is shared by the checkbox handler, the cell editor
 * and the label provider. Whether an info message is set decides both page completion and the Next
 * button.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp;

import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.VarParWizardData;
import de.bellero.adept2.ui.util.wizard.ExtendedWizardPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Wizard page whose widgets exist only after createControl, because the listeners and the
 * original-parameter maps are set up there.
 */
public class VarParallelismWizardPage extends WizardPage {

    /**
     * Page name handed to the WizardPage constructor.
     */
    public static final String PAGE_NAME = "varpar";

    /**
     * The only message this page ever sets. Its presence both marks the page incomplete and blocks
     * canFlipToNextPage.
     */
    private static final String INFO = "At least one input parameter must be selected";

    /** Minimal width for table columns */
    private static final int MINIMAL_COL_WIDTH = 150;

    /**
     * Wizard model shared with the out-parameter page. Every handler on this page reads and
     * changes it.
     */
    protected VarParWizardData data;
    /**
     * Checkable table whose item check states decide, by identity match, what the label provider
     * shows and whether a row can be edited.
     */
    Table table;

    /**
     * Output parameters keyed by name, as data returned them when storeOriginalParams ran. A
     * lookup for an unknown name yields null.
     */
    Map<String, ProcessModelParameter> paramNameToOriginalOutputParam = new HashMap<String, ProcessModelParameter>();
    /**
     * Input parameters keyed by name, used to swap back when variable parallelism is turned off or
     * a row is unchecked.
     */
    Map<String, ProcessModelParameter> paramNameToOriginalInputParam = new HashMap<String, ProcessModelParameter>();

    /**
     * Parameter name to chosen list UDT name. Unchecking a row does not remove its entry, so
     * checking it again restores the earlier choice, including one picked in the combo editor.
     */
    protected final Map<String, String> udtNames;

    /**
     * Enabled and disabled in step with the check button, both on toggle and on restore.
     */
    final ExtendedWizardPage outParamPage;

    /**
     * The udtNames map starts empty and is filled only by checks, edits or the restore step in
     * createControl.
     */
    public VarParallelismWizardPage(final VarParWizardData data, final ExtendedWizardPage outParamPage) {
        super(PAGE_NAME, "Variable Parallelism", null);
        setDescription("Define if the subprocess should be started multiple times using the data contained in a list (variable parallelism)");
        this.data = data;
        this.udtNames = new HashMap<String, String>();
        this.outParamPage = outParamPage;
    }

    @Override
    public void createControl(Composite parent) {

        FormToolkit toolkit = new FormToolkit(parent.getDisplay());
        Composite container = toolkit.createComposite(parent, SWT.BORDER);

        // A single-column grid. reactOnResizeEvent casts the table's parent layout to GridLayout
        // and reads these left and right margins, so this container must keep a GridLayout.
        GridLayout containerLayout = new GridLayout(1, false);
        containerLayout.marginRight = 20;
        containerLayout.marginLeft = 20;
        container.setLayout(containerLayout);

        final Button varParButton = toolkit.createButton(container, "Enable variable parallelism", SWT.CHECK);
        GridData layoutData = new GridData(SWT.NONE, SWT.TOP, false, false);
        varParButton.setLayoutData(layoutData);

        Label separator = toolkit.createSeparator(container, SWT.HORIZONTAL);
        layoutData = new GridData(GridData.FILL, GridData.FILL, true, false);
        separator.setLayoutData(layoutData);

        final Label varParLabel = toolkit
                .createLabel(
                             container,
                             "Choose the input parameters which should get their value from a list entry of the top-level process.",
                             SWT.WRAP);
        layoutData = new GridData(SWT.NONE, SWT.TOP, false, false);
        varParLabel.setLayoutData(layoutData);

        // SWT.CHECK gives each row a checkbox whose toggles are handled by the Selection listener
        // below.
        table = toolkit.createTable(container, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION);
        layoutData = new GridData(GridData.FILL, GridData.FILL, true, true);
        table.setLayoutData(layoutData);

        final TableViewer viewer = new TableViewer(table);

        final List<TableColumn> columns = new ArrayList<TableColumn>();

        // Both columns go into a list so the resize handler can split the available width between
        // them.
        TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setText("Name");
        column.getColumn().setWidth(MINIMAL_COL_WIDTH);
        columns.add(column.getColumn());

        column = new TableViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setText("Data Type");
        column.getColumn().setWidth(MINIMAL_COL_WIDTH);
        columns.add(column.getColumn());

        // Only the Data Type column gets editing support, so only the chosen list type can be
        // edited in place.
        setEditingSupport(viewer, column);

        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        viewer.setContentProvider(new ArrayContentProvider());
        // The provider shares this table and the udtNames map, so the Data Type text follows each
        // row's check state and choice.
        viewer.setLabelProvider(new InputParamLabelProvider(table, udtNames));

        // Rows are the read-parameter objects themselves, so item.getData() returns them and later
        // code matches rows by identity.
        viewer.setInput(data.getParameters(ActivityConstants.AccessType.READ));

        varParButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean selection = ((Button) e.getSource()).getSelection();
                varParLabel.setEnabled(selection);
                table.setEnabled(selection);
                outParamPage.setEnabled(selection);

                // Set to true before either branch. The off branch sets it back to false before
                // restoring, so its changeParameter calls run with the flag false.
                data.setVariableParallelism(true);

                if (selection) {
                    // The argument order of changeParameter here is the reverse of the off branch.
                    // Enabling and disabling therefore swap between each recorded original and its
                    // current parameter in opposite directions.
                    for (ProcessModelParameter param : data.getIndexedInputParameters()) {
                        data.changeParameter(paramNameToOriginalInputParam.get(param.getName()),
                                             param,
                                             ActivityConstants.AccessType.READ);
                    }
                    for (ProcessModelParameter param : data.getOutputParameters()) {
                        data.changeParameter(paramNameToOriginalOutputParam.get(param.getName()),
                                             param,
                                             ActivityConstants.AccessType.WRITE);
                    }

                    // Enabling with nothing indexed shows INFO and blocks completion until a row
                    // is checked.
                    if (data.getIndexedInputParameters().isEmpty()) {
                        setMessage(INFO, WizardPage.INFORMATION);
                        setPageComplete(false);
                    }

                }
                else {
                    // With variable parallelism off no selection is required, so the message is
                    // cleared and the page is complete.
                    setMessage(null);
                    setPageComplete(true);

                    data.setVariableParallelism(false);

                    for (ProcessModelParameter param : data.getOutputParameters()) {
                        data.changeParameter(param,
                                             paramNameToOriginalOutputParam.get(param.getName()),
                                             ActivityConstants.AccessType.WRITE);
                    }
                    for (ProcessModelParameter param : data.getIndexedInputParameters()) {
                        data.changeParameter(param,
                                             paramNameToOriginalInputParam.get(param.getName()),
                                             ActivityConstants.AccessType.READ);
                    }
                }
            }
        });

        // Widths are recomputed from the parent's client area whenever the parent is resized.
        table.getParent().addControlListener(new ControlAdapter() {

            @Override
            public void controlResized(ControlEvent e) {
                reactOnResizeEvent(columns.toArray(new TableColumn[0]));
            }
        });

        table.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event event) {
                // Selection events also fire when a row is merely selected. Only detail CHECK
                // means the checkbox was toggled.
                if (event.detail == SWT.CHECK) {
                    TableItem item = (TableItem) event.item;

                    ProcessModelParameter param = (ProcessModelParameter) item.getData();
                    String paramName = param.getName();

                    if (item.getChecked()) {
                        // Check if the item was checked before and a UDT name is already set
                        String udtName;
                        // On the first check the list type is derived from the parameter. A simple
                        // type gets the list UDT of that type, and a UDT gets the list UDT of that
                        // UDT. This is the same value as items[0] in the combo editor.
                        if (udtNames.containsKey(paramName) == false) {
                            udtName = param.getUDTName();
                            if (udtName == null) {
                                udtName = SystemDataConstants.getUdtNameListUdtOfSimpleType(param.getDataType());
                            }
                            else {
                                udtName = SystemDataConstants.getUdtNameListUdtOfUdt(udtName);
                            }
                            udtNames.put(paramName, udtName);
                        }
                        else {
                            udtName = udtNames.get(paramName);
                        }

                        // The data switches the parameter to its indexed form with the chosen list
                        // type.
                        data.changeToIndexed(paramName, udtName);

                        // Any message present here can only be INFO, so one checked row is enough
                        // to clear it and complete the page.
                        if (getMessage() != null) {
                            setMessage(null);
                            setPageComplete(true);
                        }
                    }
                    else {
                        // The recorded original is passed back. This is null if the name was not
                        // among the read parameters when storeOriginalParams ran.
                        data.changeToNonIndexed(paramNameToOriginalInputParam.get(paramName));

                        // INFO is set only when it is not already shown and no indexed input is
                        // left, for example when the last of two checked rows is unchecked.
                        if (getMessage() == null && data.getIndexedInputParameters().isEmpty()) {
                            setMessage(INFO, WizardPage.INFORMATION);
                            setPageComplete(false);
                        }
                    }

                    // The row is refreshed so its Data Type text switches between the list UDT
                    // name and the plain data type.
                    viewer.refresh(param);
                }
            }
        });

        // The widgets are restored from the data, so reopening the page shows the earlier state.
        boolean varPar = data.isVariableParallelism();
        varParButton.setSelection(varPar);
        varParLabel.setEnabled(varPar);
        table.setEnabled(varPar);
        outParamPage.setEnabled(varPar);

        if (varPar) {
            // A row is checked when an indexed input of the same name exists. Its stored UDT name
            // is copied into udtNames so the label and editor show it.
            for (TableItem item : table.getItems()) {
                String paramName = ((ProcessModelParameter) item.getData()).getName();

                for (ProcessModelParameter param : data.getIndexedInputParameters()) {
                    if (param.getName().equals(paramName)) {
                        item.setChecked(true);
                        udtNames.put(paramName, data.getUdtNameOfIndexedInputParameter(paramName));
                        break;
                    }
                }
            }
            // A full refresh runs after all checks are set, because the label text depends on the
            // check state.
            viewer.refresh();

            // Reopening with variable parallelism on but nothing indexed leaves the page
            // incomplete, just as enabling it does.
            if (getMessage() == null && data.getIndexedInputParameters().isEmpty()) {
                setMessage(INFO, WizardPage.INFORMATION);
                setPageComplete(false);
            }
        }
        else {
            initVarParParameters();
        }

        // Runs after initVarParParameters, so the maps hold the parameters as the data returns
        // them after that step. The handlers that read the maps fire only after this method
        // returns.
        storeOriginalParams();
        setControl(container);
    }

    private void setEditingSupport(final TableViewer viewer, TableViewerColumn column) {

        // Caches one combo editor per element, so its items are built only on the first edit of
        // each row.
        final Map<Object, CellEditor> ceMap = new HashMap<Object, CellEditor>();

        column.setEditingSupport(new EditingSupport(viewer) {

            @Override
            protected void setValue(Object element, Object value) {
                String paramName = ((ProcessModelParameter) element).getName();
                // The value is cast to String, so the editor must deliver the chosen item text. It
                // is stored both locally for display and in the data.
                udtNames.put(paramName, (String) value);
                data.setUdtNameOfInputParameter(paramName, (String) value);
                viewer.refresh(element);
            }

            @Override
            protected Object getValue(Object element) {
                return udtNames.get(((ProcessModelParameter) element).getName());
            }

            @Override
            protected CellEditor getCellEditor(Object element) {
                CellEditor ret = ceMap.get(element);
                if (ret == null) {
                    // Two choices are offered. Index 0 is the list UDT of the type, and index 1 is
                    // the list of the type. Simple types and UDTs use different lookups.
                    String[] items = new String[2];
                    ProcessModelParameter param = (ProcessModelParameter) element;
                    String udtName = param.getUDTName();
                    if (udtName == null) {
                        items[0] = SystemDataConstants.getUdtNameListUdtOfSimpleType(param.getDataType());
                        items[1] = SystemDataConstants.getUdtNameListOfSimpleType(param.getDataType());
                    }
                    else {
                        items[0] = SystemDataConstants.getUdtNameListUdtOfUdt(udtName);
                        items[1] = SystemDataConstants.getUdtNameListOfUdt(udtName);
                    }

                    ret = new StringBasedComboBoxCellEditor((Composite) viewer.getControl(), items, 8388616);
                    ceMap.put(element, ret);
                }

                return ret;
            }

            @Override
            protected boolean canEdit(Object element) {
                // Rows are matched by identity. Only a checked row can be edited, and an element
                // with no row cannot be edited.
                for (TableItem item : table.getItems()) {
                    if (element == item.getData()) {
                        return item.getChecked();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Initialises the input parameters from the template and converts the output parameters to list parameters.
     */
    private void initVarParParameters() {

        // Input parameters are reset from the template's read parameters, copied into a new set.
        data.setInputParameters(new HashSet<ProcessModelParameter>(data.getTemplate().getParameters(ActivityConstants.AccessType.READ)));

        Set<ProcessModelParameter> outputParameterLists = new HashSet<ProcessModelParameter>();

        // convert the output parameters to list parameters
        ProcessModelFactory pmf = Activator.getDefault().getModellingClientService().getProcessModelFactory();
        // Each write parameter is rebuilt as a USERDEFINED parameter whose UDT name is the list
        // UDT of its simple type or UDT. Every other attribute is copied, and the old parameter is
        // passed along as an argument.
        for (ProcessModelParameter param : data.getParameters(ActivityConstants.AccessType.WRITE)) {

            String udtName = param.getUDTName();

            if (udtName == null) {
                udtName = SystemDataConstants.getUdtNameListUdtOfSimpleType(param.getDataType());
            }
            else {
                udtName = SystemDataConstants.getUdtNameListUdtOfUdt(udtName);
            }

            outputParameterLists.add(pmf.createProcessModelParameter(param.getName(),
                                                                     param.getDescription(),
                                                                     ProcessConstants.AdeptDataType.USERDEFINED,
                                                                     udtName,
                                                                     param.getIdentifierID(),
                                                                     param.isOptional(),
                                                                     param.isVirtual(),
                                                                     param.isFailure(),
                                                                     param.getDefaultValue(),
                                                                     param.getConfiguration(),
                                                                     param,
                                                                     param.getUserAttributes()));
        }

        // The data's output parameters are replaced as a whole with the rebuilt set.
        data.setOutputParameters(outputParameterLists);

    }

    /**
     * Maps each parameter by name. If two parameters share a name, the later one in set iteration
     * order overwrites the earlier.
     */
    private void storeOriginalParams() {
        Set<ProcessModelParameter> params = data.getParameters(ActivityConstants.AccessType.READ);
        for (ProcessModelParameter param : params) {
            paramNameToOriginalInputParam.put(param.getName(), param);
        }

        params = data.getParameters(ActivityConstants.AccessType.WRITE);
        for (ProcessModelParameter param : params) {
            paramNameToOriginalOutputParam.put(param.getName(), param);
        }
    }

    /**
     * INFO blocks Next even when the superclass would allow it.
     */
    @Override
    public boolean canFlipToNextPage() {
        if (this.getMessage() != null) {
            return false;
        }
        return super.canFlipToNextPage();
    }

    /**
     * LabelProvider for the list of the input parameters.
     */
    static class InputParamLabelProvider extends LabelProvider implements ITableLabelProvider {

        /**
         * Searched for each cell to find the check state of the row that shows the element.
         */
        private final Table table;
        private final Map<String, String> udtNames;

        public InputParamLabelProvider(final Table table, final Map<String, String> udtNames) {
            this.table = table;
            this.udtNames = udtNames;
        }

        @Override
        public String getColumnText(Object element, int columnIndex) {
            // The switch covers the two table columns. Any other index throws.
            String text = "";
            ProcessModelParameter param = (ProcessModelParameter) element;

            switch (columnIndex) {
                case 0:
                    text = param.getName();
                    break;
                case 1:
                    boolean checked = false;
                    // The item holding this very element, matched by identity, is searched.
                    for (TableItem item : table.getItems()) {
                        if (element == item.getData()) {
                            checked = item.getChecked();
                            break;
                        }
                    }

                    // A checked row shows the chosen list UDT name from udtNames. An unchecked row
                    // shows the parameter's own data type.
                    if (checked) {
                        text = udtNames.get(param.getName());
                    }
                    else {
                        text = param.getDataType().toString();
                    }
                    break;
                default:
                    throw new IllegalArgumentException("columnIndex " + columnIndex + " not handled.");
            }

            return text;
        }

        /**
         * Neither column has an image.
         */
        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        /**
         * No image is shown for the element as a whole.
         */
        @Override
        public Image getImage(Object element) {
            return null;
        }

    }

    /**
     * Adjusts the width of the given tableColumns according to the size of the table.
     * 
     * @param tableColumns
     *        The columns which should be adjusted
     */
    protected void reactOnResizeEvent(TableColumn[] tableColumns) {

        // The parent is the container built in createControl, whose GridLayout supplies the
        // margins used below.
        Composite parent = table.getParent();

        // The actual size of the area in which the table can be placed
        Rectangle area = parent.getClientArea();

        // The preferred size of the table without scrolling
        Point inPreferredSize = table.computeSize(SWT.DEFAULT, SWT.DEFAULT);

        // The width available for the columns
        int width = area.width - 2 * table.getBorderWidth() - (((GridLayout) parent.getLayout()).marginLeft
                                                               + ((GridLayout) parent.getLayout()).marginRight + (2 * ((GridLayout) parent
                                                                       .getLayout()).marginWidth));

        // If the table's preferred height reaches the visible height, a vertical scroll bar is
        // expected, and its width is taken from the width available to the columns.
        if (inPreferredSize.y >= area.height + table.getHeaderHeight()
                                   - 2 * ((GridLayout) parent.getLayout()).marginHeight) {
            Point vBarSize = table.getVerticalBar().getSize();
            width -= vBarSize.x;
        }
        Point oldSize = table.getSize();

        // Both branches set the same sizes and differ only in order. When the old table is wider
        // than the area, the columns are narrowed before the table is sized. Otherwise the table
        // is sized first and then the columns are widened.
        if (oldSize.x > area.width) {
            // Each column gets half the width with a floor of 150. For example, area width 600,
            // border 1 and GridLayout's default marginWidth of 5 give 600 - 2 - (20 + 20 + 10) =
            // 548, so 274 each. An area width of 300 gives 248, and 124 is below the floor, so 150
            // each.
            if (width / 2 > MINIMAL_COL_WIDTH) {
                tableColumns[0].setWidth(width / 2);
                tableColumns[1].setWidth(width / 2);
            }
            else {
                tableColumns[0].setWidth(MINIMAL_COL_WIDTH);
                tableColumns[1].setWidth(MINIMAL_COL_WIDTH);
            }
            table.setSize(area.width, area.height);
        }
        else {
            table.setSize(area.width, area.height);
            if (width / 2 > MINIMAL_COL_WIDTH) {
                tableColumns[0].setWidth(width / 2);
                tableColumns[1].setWidth(width / 2);
            }
            else {
                tableColumns[0].setWidth(MINIMAL_COL_WIDTH);
                tableColumns[1].setWidth(MINIMAL_COL_WIDTH);
            }
        }
    }

}
