/*
 * Shows a sortable, editable table of process parameters and keeps one value for each, keyed by
 * parameter name. Callers set the parameter list first and then read or write values. Each change
 * to parameters or values notifies the registered listeners and refreshes the table. The value
 * column picks a cell editor by the parameter's data type. A per-row context menu offers unset,
 * copy, save and, for user-defined types, raw load and save actions, and all of these go through
 * the same value map. Held values are closed when they are replaced, removed or cleared, and when
 * the component is disposed.
 */
package de.bellero.adept2.ui.util.jface.viewers;

import de.bellero.adept2.core.datamanager.tools.DataManagerTools;
import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.extensions.datatypes.ListUdt;
import de.bellero.adept2.model.common.defaultimplementation.CloseIgnoringWrapper;
import de.bellero.adept2.model.common.tools.CommonTools;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.util.UIComponent;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnlayout.TableColumnLayout;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.io.MediaTypes;
import de.bellero.adept2.util.io.RereadableContent;
import de.bellero.adept2.util.io.RereadableContentBuilder;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.URI;
import java.text.Collator;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;

/**
 * The uicomponent leaves borders, sizes etc up to the caller.
 * 
 */
public class ParameterValuesUIComponent extends UIComponent {
    /**
     * Passed to display formatting, cell editors and the close helpers, so failures there are
     * logged under this component.
     */
    protected final Logger logger = LoggerTools.getLogger(this);

    // Sorts the parameters by name.
    private final Collator collator;

    /**
     * Presents all parameters.
     */
    private final TableViewer paramsViewer;

    /** Used to hold all parameters. The array is connected to the {@link #paramsViewer}. */
    private final List<ProcessModelParameter> params;

    /** Holds the parameter values by parameter name. */
    private final Map<String, Serializable> values;

    /**
     * Notified synchronously through fireValueUpdated after every parameter or value change.
     */
    private final ListenerList<ValueUpdateListener> valueUpdateListeners;

    /**
     * Used for localization.
     */
    public final Messages messages;

    /**
     * Registered for this component in the constructor. Its task closes the values still held at
     * clean time, and dispose runs it before the widget itself is disposed.
     */
    protected final Cleanup<RuntimeException> cleanup;

    /**
     * @param parent the Composite parent to use.
     * @param locale to use for displaying values and messages.
     * @param deactivateEditing deactivate editing.
     */
    public ParameterValuesUIComponent(Composite parent, Locale locale, boolean deactivateEditing) {
        // Locale-aware comparison, so the name sort follows the display locale's ordering rules
        // rather than raw character codes.
        collator = Collator.getInstance(locale);
        messages = GlobalMessagesLoader.forLocale(locale);

        // Set up the parameter viewer.
        paramsViewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.BORDER);
        paramsViewer.getTable().setHeaderVisible(true);
        paramsViewer.setContentProvider(ArrayContentProvider.getInstance());

        // Sort by name.
        ViewerComparator comparator = new ViewerComparator() {
            // Casts both elements without a check, so the viewer input must hold only
            // ProcessModelParameter objects. Equal names compare as 0.
            @Override
            public int compare(Viewer viewer, Object e1, Object e2) {
                ProcessModelParameter p1 = (ProcessModelParameter) e1;
                ProcessModelParameter p2 = (ProcessModelParameter) e2;
                return collator.compare(p1.getName(), p2.getName());
            }
        };
        paramsViewer.setComparator(comparator);
        // Lets the label providers of this viewer supply cell tooltips.
        ColumnViewerToolTipSupport.enableFor(paramsViewer);

        // Name (100 px)
        TableViewerColumn colName = new TableViewerColumn(paramsViewer, SWT.LEFT);
        colName.getColumn().setText(messages.getString("PV.Name"));
        colName.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                ProcessModelParameter param = (ProcessModelParameter) element;
                return param.getName();
            }
        });

        // Type (varying sizes)
        TableViewerColumn colDataType = new TableViewerColumn(paramsViewer, SWT.LEFT);
        colDataType.getColumn().setText(messages.getString("PV.Type"));
        colDataType.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                ProcessModelParameter param = (ProcessModelParameter) element;
                return CommonTools.getTypeAsString(param.getDataType(), param.getUDTName());
            }
        });

        // Optional
        TableViewerColumn colOptional = new TableViewerColumn(paramsViewer, SWT.CENTER);
        colOptional.getColumn().setText(messages.getString("PV.Opt"));
        colOptional.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                ProcessModelParameter param = (ProcessModelParameter) element;
                // Optional parameters show an empty cell. Only mandatory ones are marked, with the
                // localized "no" text.
                return param.isOptional() ? "" : messages.getString("PV.No");
            }

            @Override
            public Color getForeground(Object element) {
                ProcessModelParameter param = (ProcessModelParameter) element;
                // A mandatory parameter with no value is drawn in the error colour, the same
                // condition isComplete checks. Otherwise null keeps the default colour.
                if (!param.isOptional() && getValue(param.getName()) == null) {
                    return JFaceResources.getColorRegistry().get("ERROR_COLOR");
                }
                return null;
            }
        });

        // Value (remaining)
        TableViewerColumn colValue = new TableViewerColumn(paramsViewer, SWT.LEFT);
        colValue.getColumn().setText(messages.getString("PV.Value"));
        colValue.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                ProcessModelParameter param = (ProcessModelParameter) element;
                Object value = values.get(param.getName());

                // Long values are shortened to the shared maximum display length before they are
                // shown.
                return DataManagerTools.toDisplayString(value, DataManagerTools.MAX_DISPLAYSTRING_LENGTH.intValue(), logger);
            }

            @Override
            public Color getForeground(Object element) {
                ProcessModelParameter param = (ProcessModelParameter) element;
                Object value = values.get(param.getName());

                // If mandatory param and no value has been set, show error color.
                if (!param.isOptional() && getValue(param.getName()) == null) {
                    return JFaceResources.getColorRegistry().get("ERROR_COLOR");
                }

                // For a set value of a non-UDT type this yields null (the default colour). A set
                // UDT value is always greyed, as formatValueLabelForeground shows.
                return formatValueLabelForeground(param.getDataType(), value, getControl());
            }
        });

        colValue.setEditingSupport(new EditingSupport(paramsViewer) {
            // Only one editor exists at a time, because getCellEditor disposes the previous one
            // before it creates the next.
            private CellEditor cellEditor;

            @Override
            protected boolean canEdit(Object element) {
                ProcessModelParameter param = (ProcessModelParameter) element;
                // With editing enabled, every row is editable. With editing disabled, only STRING
                // and USERDEFINED rows open an editor, and those editors receive the deactivate
                // flag themselves.
                return (!deactivateEditing || ProcessConstants.AdeptDataType.STRING == param.getDataType() ||
                        ProcessConstants.AdeptDataType.USERDEFINED == param.getDataType());
            }

            @Override
            protected Object getValue(Object element) {
                ProcessModelParameter param = (ProcessModelParameter) element;
                return values.get(param.getName());
            }

            @Override
            protected void setValue(Object element, Object value) {
                ProcessModelParameter param = (ProcessModelParameter) element;
                // Delegates to the component's setValue, so edits made in a cell get the same
                // identity check, UDT cloning, closing of the old value and listener notification
                // as programmatic updates.
                ParameterValuesUIComponent.this.setValue(param, (Serializable) value);
            }

            @Override
            protected CellEditor getCellEditor(Object element) {
                ProcessModelParameter param = (ProcessModelParameter) element;
                // Disposes the editor from the previous edit, so editor widgets do not pile up on
                // the table.
                if (cellEditor != null) {
                    cellEditor.dispose();
                    cellEditor = null;
                }

                Color errorColor = null;
                Table table = paramsViewer.getTable();
                switch (param.getDataType()) {
                    case INTEGER:
                        cellEditor = new IntegerCellEditor(table, param.isOptional(), errorColor);
                        break;
                    case FLOAT:
                        cellEditor = new FloatCellEditor(table, param.isOptional(), errorColor);
                        break;
                    case STRING:
                        cellEditor = new StringCellEditor(table, deactivateEditing);
                        break;
                    case BOOLEAN:
                        cellEditor = new BooleanCellEditor(table);
                        break;
                    case DATE:
                        cellEditor = new DateCellEditor(table);
                        break;
                    case URI:
                        cellEditor = new UriCellEditor(table, param.isOptional(), errorColor);
                        break;
                    case USERDEFINED:
                        cellEditor = new UdtValueCellEditor(table, param.getUDTName(), deactivateEditing, logger);
                        break;
                    // Any other data type leaves the editor null, so no editor opens for that row.
                    default:
                        break;
                }
                return cellEditor;
            }
        });

        // The layout fixes all four column sizes. The name column gets the 100-pixel setting, the
        // type and optional columns get default data, and the value column gets weight 1.0 so it
        // takes the remaining width. None of the columns can be resized by the user.
        TableColumnLayout viewerParamsColumnLayout = new TableColumnLayout();
        paramsViewer.getTable().setLayout(viewerParamsColumnLayout);
        viewerParamsColumnLayout.setColumnData(colName.getColumn(), new ColumnData(100, -1, Integer.MAX_VALUE).setUserResizable(false));
        viewerParamsColumnLayout.setColumnData(colDataType.getColumn(), new ColumnData().setUserResizable(false));
        viewerParamsColumnLayout.setColumnData(colOptional.getColumn(), new ColumnData().setUserResizable(false));
        viewerParamsColumnLayout.setColumnData(colValue.getColumn(), new ColumnData(1.0f).setUserResizable(false));

        // Handle context menus for inputs
        MenuManager viewerParamContextMenu = new MenuManager();
        // The menu is emptied before each showing and rebuilt in menuAboutToShow, so its actions
        // always refer to the row selected at that moment.
        viewerParamContextMenu.setRemoveAllWhenShown(true);
        Menu menu = viewerParamContextMenu.createContextMenu(paramsViewer.getTable());
        paramsViewer.getTable().setMenu(menu);
        viewerParamContextMenu.addMenuListener(new IMenuListener() {
            @Override
            public void menuAboutToShow(IMenuManager manager) {
                IStructuredSelection selection = paramsViewer.getStructuredSelection();
                // With no selection, or with several rows selected, the menu stays empty.
                if (selection.size() != 1) {
                    return;
                }
                ProcessModelParameter param = (ProcessModelParameter) selection.getFirstElement();
                // Unset is offered only while editing is enabled, and copy is always offered.
                // STRING and URI rows also get a text save. USERDEFINED rows get raw UDT save and
                // load after a separator.
                if (!deactivateEditing) {
                    manager.add(new UnsetValueAction(param));
                }
                manager.add(new CopyValueAction(param));
                if (ProcessConstants.AdeptDataType.STRING == param.getDataType() || ProcessConstants.AdeptDataType.URI == param.getDataType()) {
                    manager.add(new SaveValueAction(param));
                } else if (ProcessConstants.AdeptDataType.USERDEFINED == param.getDataType()) {
                    manager.add(new Separator());
                    manager.add(new SaveUdtValueToFileAction(param));
                    manager.add(new LoadUdtValueFromFileAction(param));
                }
            }

        });

        // setInput runs while the list is still empty, so no label provider reads the values map
        // before that map is assigned below. The viewer keeps this same list, and later add and
        // remove calls change it in place and then refresh.
        params = new ArrayList<>();
        paramsViewer.setInput(params);

        initControl(paramsViewer.getControl());
        values = new HashMap<>();
        valueUpdateListeners = new ListenerList<>();

        cleanup = Cleanup.register(this);
        // The task receives the live values() view, so at clean time it closes whatever values are
        // held then, unwrapping each one through unwrapAc first.
        cleanup.addTask(new Cleanup.CollectionCloseTask("ParameterValuesUiClosing", logger, values.values(), CloseIgnoringWrapper::unwrapAc));
    }

    /**
     * The finally block makes super.dispose run even when closing a value throws.
     */
    @Override
    public void dispose() {
        try {
            cleanup.clean();
        } finally {
            super.dispose();
        }
    }

    public void addValueUpdateListener(ValueUpdateListener listener) {
        valueUpdateListeners.add(listener);
    }

    public void removeValueUpdateListener(ValueUpdateListener listener) {
        valueUpdateListeners.remove(listener);
    }

    /**
     * Sets the parameters.
     * 
     * @param parameters to display.
     */
    public void setParameters(Collection<ProcessModelParameter> parameters) {
        // Closes every held value before the map is cleared, because none of them can be reached
        // afterwards. Each parameter is added through addParameter, so listeners fire once per
        // parameter and once more at the end. With an empty collection they fire once and the
        // table ends up empty.
        IoTools.closeLogged(logger, values.values().stream().map(CloseIgnoringWrapper::unwrapAc).toArray(AutoCloseable[]::new));
        values.clear();
        this.params.clear();
        parameters.forEach(this::addParameter);
        paramsViewer.setInput(params);
        fireValueUpdated();

        paramsViewer.getTable().layout();
    }

    /**
     * Does not check for duplicates. Two parameters with the same name share one map entry, and
     * setValue(String) picks the first of them.
     */
    public void addParameter(ProcessModelParameter parameter) {
        params.add(parameter);
        fireValueUpdated();

        this.paramsViewer.refresh();
        this.paramsViewer.getTable().layout();
    }

    /**
     * Removes the list entry by equals, then removes and closes the value held under the
     * parameter's name.
     */
    public void removeParameter(ProcessModelParameter parameter) {
        params.remove(parameter);
        IoTools.closeLogged(logger, CloseIgnoringWrapper.unwrapAc(values.remove(parameter.getName())));
        fireValueUpdated();

        this.paramsViewer.refresh();
        this.paramsViewer.getTable().layout();
    }

    /**
     * Returns the current parameter defs.
     * 
     * @return The Process Parameter Definitions that are displayed.
     */
    public List<ProcessModelParameter> getParameters() {
        // Returns a new list, so changing it leaves the table untouched.
        return new ArrayList<ProcessModelParameter>(params);
    }

    /**
     * Gets a given value.
     * 
     * @param parameterName of the value to retrieve.
     * @return The value, or null if it doesn't exist.
     */
    public Serializable getValue(String parameterName) {
        // Returns null both for a parameter whose value is unset and for a name that is not a
        // parameter at all.
        return values.get(parameterName);
    }

    /**
     * Sets a value.
     * 
     * @param parameterName to set a value for. Needs to match the Name of a param set in the input array.
     * @param value to set.
     */
    public void setValue(String parameterName, Serializable value) {
        // Finds the parameter by a linear scan on exact name and uses the first match. An unknown
        // name throws with the localized message followed by that name.
        ProcessModelParameter param = params.stream().filter(p -> p.getName().equals(parameterName)).findFirst().orElse(null);
        if (param == null) {
            throw new IllegalArgumentException(messages.getString("PV.ParamNotExist") + parameterName);
        }
        setValue(param, value);
    }

    /**
     * Compares by reference. An equal but distinct object still replaces the old value, while
     * setting the same instance again, or null over null, does nothing and fires no event. Passing
     * null unsets the value: the old value is closed and the name maps to null, so getValue and
     * isComplete treat it as missing.
     */
    private void setValue(ProcessModelParameter parameter, Serializable value) {
        String paramName = parameter.getName();

        // Signal reference change
        Serializable oldValue = getValue(paramName);
        if (oldValue != value) {
            if (value instanceof UDTValue) {
                // A UDT value is not stored as passed in: the component keeps the result of
                // cloneUnchecked wrapped by CloseIgnoringWrapper, and the previous value is closed
                // through unwrapAc afterwards.
                value = CloseIgnoringWrapper.wrap(ADEPT2UDTValue.cloneUnchecked((UDTValue) value, false));
            }
            // The old value is closed only after the new one has been prepared, so a clone that
            // throws leaves the old value in place.
            IoTools.closeLogged(logger, CloseIgnoringWrapper.unwrapAc(oldValue));

            this.values.put(paramName, value);

            if (value instanceof UDTValue) {
                IoTools.closeLogged(logger, (UDTValue) value);
            }

            fireValueUpdated();

            // Refreshes only this parameter's row.
            this.paramsViewer.refresh(parameter);
        }
    }

    /**
     * Returns a copy of the map of values.
     * 
     * @return A Map of the values.
     */
    public Map<String, Serializable> getValues() {
        // Shallow copy: the map is new, but its values are the same objects the component holds
        // and closes when they are replaced.
        return new HashMap<String, Serializable>(values);
    }

    /**
     * Closes every value and empties the map but keeps the parameters. Afterwards mandatory
     * parameters show the error colour, and isComplete returns false if any parameter is
     * mandatory.
     */
    public void clearValues() {
        IoTools.closeLogged(logger, values.values().stream().map(CloseIgnoringWrapper::unwrapAc).toArray(AutoCloseable[]::new));
        values.clear();
        fireValueUpdated();
        paramsViewer.refresh();
    }

    /**
     * Listeners run synchronously on the caller's thread, before the table refresh that follows
     * each call.
     */
    private void fireValueUpdated() {
        for (ValueUpdateListener listener : valueUpdateListeners) {
            listener.valuesUpdated();
        }
    }

    /**
     * Checks only mandatory parameters. An empty list, or one holding only optional parameters,
     * counts as complete. A mandatory value that was unset to null counts as missing.
     */
    public boolean isComplete() {
        for (ProcessModelParameter param : params) {
            if (param.isOptional()) {
                continue;
            }

            if (getValue(param.getName()) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null (the default colour) only for a non-null value of a non-UDT type. Any null
     * value and any UDT value get the system's normal-shadow colour. For example, an INTEGER with
     * value 5 gets null, and the same parameter with no value gets the shadow colour.
     */
    public static Color formatValueLabelForeground(ProcessConstants.AdeptDataType dataType, Object value, Control control) {
        if (value != null && dataType != ProcessConstants.AdeptDataType.USERDEFINED) {
            return null;
        }

        return control.getShell().getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
    }

    /**
     * Builds a placeholder only when the parameter is mandatory or requireValue is true, and
     * otherwise returns null. For example, an optional INTEGER gives null when requireValue is
     * false and 0L when it is true. An IOException raised while building UDT content is rethrown
     * as UncheckedIOException.
     */
    @Deprecated(forRemoval = true, since = "15.0.0")
    public static Serializable getInputDefaultValue(ProcessConstants.AdeptDataType dataType, String udtName, boolean isOptional, boolean requireValue) {
        try {
            Serializable defaultValue = null;
            if (!isOptional || requireValue) {
                switch (dataType) {
                    case INTEGER -> defaultValue = 0L;
                    case FLOAT -> defaultValue = 0d;
                    case STRING -> defaultValue = "";
                    case BOOLEAN -> defaultValue = false;
                    case DATE -> defaultValue = new Date();
                    case URI -> defaultValue = URI.create("");
                    case USERDEFINED -> {
                        if (SystemDataConstants.isSerialisedList(udtName)) {
                            // Serialise an empty list and use it as UDT content.
                            try (RereadableContentBuilder rcb = new RereadableContentBuilder()) {
                                try (OutputStream os = rcb.getOutputStream(); ObjectOutputStream oo = new ObjectOutputStream(os)) {
                                    oo.writeObject(new ArrayList<Serializable>(0));
                                }
                                try (RereadableContent rc = rcb.build()) {
                                    defaultValue = new ADEPT2UDTValue(rc.getInputStream(), udtName);
                                }
                            }

                        } else if (SystemDataConstants.isListUdt(udtName)) {
                            List<Serializable> list = new ArrayList<Serializable>(0);
                            Pair<ProcessConstants.AdeptDataType, String> innerType = SystemDataConstants.getInnerType(udtName);
                            // The list UDT is typed by the inner UDT name when one exists, and
                            // otherwise by the inner basic type.
                            try (ListUdt listUdt = (innerType.getSecond() != null) ? new ListUdt(list, innerType.getSecond()) : new ListUdt(list, innerType.getFirst())) {
                                defaultValue = listUdt.saveToUdtValue();
                            }

                        } else if ("File".equals(udtName) || "FileUDT".equals(udtName)) {
                            // The names File and FileUDT both get an empty UTF-8 plain-text file
                            // as their content.
                            try (FileUDT fu = new FileUDT("dummy.txt", "UTF-8", MediaTypes.TEXT_PLAIN_UTF8, new byte[0])) {
                                defaultValue = fu.toUdtValue();
                            }

                        } else {
                            // Any other UDT gets empty byte content under its own name.
                            defaultValue = new ADEPT2UDTValue(new byte[0], udtName);

                        }
                    }
                    default -> throw new RuntimeException("unexpected data type: " + dataType);
                }
            }

            return defaultValue;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /******************************* Handle Context Menus *******************************/

    public interface ValueUpdateListener {
        /**
         * Called with no arguments after each change, so listeners must read the new state back
         * from the component.
         */
        public void valuesUpdated();
    }

    /**
     * Sets its parameter's value to null. It is built disabled for mandatory parameters, so only
     * optional values can be unset from the menu.
     */
    private class UnsetValueAction extends Action {
        private ProcessModelParameter param;

        public UnsetValueAction(ProcessModelParameter param) {
            super("Unset Value");
            this.param = param;

            if (!param.isOptional()) {
                setEnabled(false);
            }
        }

        @Override
        public void run() {
            setValue(param, null);
        }
    }

    /**
     * Writes the value's toString() as UTF-8 text. It is disabled when the parameter has no value,
     * which keeps getValue from calling toString on null.
     */
    private class SaveValueAction extends AbstractSaveValueToFileAction {
        private ProcessModelParameter param;

        public SaveValueAction(ProcessModelParameter param) {
            this.param = param;

            if (values.get(param.getName()) == null) {
                setEnabled(false);
            }
        }

        @Override
        protected InputStream getValue() throws IOException {
            return StreamTools.writeUtf8String(values.get(param.getName()).toString());
        }

        @Override
        protected String getFileName() {
            // The file name is the parameter name, then the local time as 14 digits from year to
            // second, then ".txt". For example, a parameter "note" gives "note", 14 digits and
            // ".txt".
            return param.getName() + DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(Instant.now().atZone(ZoneId.systemDefault())) + ".txt";
        }
    }

    /**
     * Hands the stored UDT value to the base raw-save action, and is disabled when no value is
     * set. The stored value is the wrapped clone made in setValue.
     */
    private class SaveUdtValueToFileAction extends AbstractSaveRawUdtValueToFileAction {
        private ProcessModelParameter param;

        public SaveUdtValueToFileAction(ProcessModelParameter param) {
            this.param = param;

            if (getUdtValue() == null) {
                setEnabled(false);
            }
        }

        @Override
        protected UDTValue getUdtValue() {
            // The cast relies on USERDEFINED parameters holding UDTValue instances, and the menu
            // offers this action only for USERDEFINED rows.
            return (UDTValue) values.get(param.getName());
        }
    }

    /**
     * Loads a raw value for the parameter's UDT name and stores it through setValue, so it is
     * cloned and the previous value is closed like any other update.
     */
    private class LoadUdtValueFromFileAction extends AbstractLoadRawUdtValueFromFileAction {
        private ProcessModelParameter param;

        public LoadUdtValueFromFileAction(ProcessModelParameter param) {
            super(param.getUDTName());
            this.param = param;
        }

        @Override
        protected void setUdtValue(UDTValue udtValue) {
            setValue(param, udtValue);
        }
    }

    /**
     * Copies the current value and passes the parameter's data type to the base action. The menu
     * offers this action for every data type.
     */
    private class CopyValueAction extends AbstractCopyValueAction {
        private ProcessModelParameter param;

        public CopyValueAction(ProcessModelParameter param) {
            super(param.getDataType());
            this.param = param;
        }

        @Override
        protected Serializable getValue() {
            return values.get(param.getName());
        }
    }
}
