/*
 * Modal dialog that adds an attribute to an entity type or, after setEditMode, shows an existing
 * one. It collects a name, data type, size hint and read-only flag and, for each org model
 * extension, a mapping target, a priority and a write-back flag. setEditMode must run before the
 * dialog opens, because configureShell and createDialogArea read the fields it sets. The mapping
 * table's editors change omeOrder, mappedTo and writeBackToOmExts directly, and valuesChanged
 * re-checks the input after each edit. okPressed copies the widget values into fields and reorders
 * the mappings, and the getters return those values once it has run.
 */
package de.bellero.adept2.app.orgmodeleditor.parts;

import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.OmeAttributes;
import de.bellero.adept2.model.orgmodel.OrgModelTools;
import de.bellero.adept2.util.StringTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class EntityTypeViewAttributeDialog extends TitleAreaDialog
{
    private Text text_name;
    private ComboViewer comboViewer_dataType;
    private Button button_readOnly;
    private Spinner spinner_sizeHint;
    private TableViewer mappingsTable;
    private Button moveUpButton;
    private Button moveDownButton;

    private final EntityType entityType;
    /**
     * Extension names offered as rows in the mapping table; names that occur only in existing
     * mappings are drawn in the error color.
     */
    private final Collection<String> allKnownOmes;

    private boolean editMode;
    private String attributeName;
    private DataType dataType;
    /**
     * Stays -1 unless the attribute is of type STRING, because only then is the spinner read back
     * in okPressed.
     */
    private int sizeHint = -1;
    private boolean readOnly;
    /**
     * True when the entity type marks this attribute read-only; existing mappings are then not
     * loaded, the read-only box is locked and OK is never enabled.
     */
    private boolean typeReadOnly;
    /**
     * Row order of the mapping table; a row's position plus one is the priority shown and the
     * order of the map returned after OK.
     */
    private List<String> omeOrder;
    /**
     * Extension name to target attribute name; entries are removed when a target is cleared.
     */
    private Map<String, String> mappedTo;
    private Collection<String> writeBackToOmExts;

    public EntityTypeViewAttributeDialog(Shell parentShell, EntityType entityType, Collection<String> allKnownOmes)
    {
        super(parentShell);
        this.entityType = entityType;
        this.allKnownOmes = allKnownOmes;
        this.omeOrder = new ArrayList<>();
        this.mappedTo = new HashMap<>();
        this.writeBackToOmExts = new HashSet<>();
    }

    public String getAttributeName()
    {
        return attributeName;
    }

    public DataType getDataType()
    {
        return dataType;
    }

    public int getSizeHint()
    {
        return sizeHint;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public Map<String, String> getMappedTo()
    {
        return mappedTo;
    }

    public Collection<String> getWriteBackToOmExts()
    {
        return writeBackToOmExts;
    }

    /**
     * Loads an existing attribute and switches the dialog to edit mode, in which name, type and
     * size hint cannot be changed.
     */
    public void setEditMode(AttributeMetaData.MetaDataElement meta)
    {
        editMode = true;
        attributeName = meta.getName();
        dataType = meta.getDataType();
        sizeHint = meta.getSizeHint();
        readOnly = meta.isReadOnly();
        typeReadOnly = meta.getEntityType().hasReadOnlyAttribute(attributeName);

        Map<String, String> am = meta.getAttrMappings();
        if (am != null && !am.isEmpty()
            && !typeReadOnly)
        {
            // The mapping's key order becomes the initial priority order, ahead of the other known
            // extensions appended in createDialogArea.
            omeOrder.addAll(am.keySet());
            mappedTo.putAll(am);
            am.keySet().forEach(omeName -> {
                if (meta.writeBackTo(omeName))
                {
                    writeBackToOmExts.add(omeName);
                }
            });
        }
    }

    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);

        if (editMode)
            shell.setText("Modify Attribute");
        else
            shell.setText("Add Attribute");
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        // Appends known extensions that are not already ordered, so mapped ones keep the first
        // places; with mapping keys [B] and known [A, B] the order becomes [B, A]. The contains
        // check stops duplicates.
        for (String knownOme : allKnownOmes)
        {
            if (!omeOrder.contains(knownOme))
                omeOrder.add(knownOme);
        }

        setTitle("Please enter the attribute's name, data type and other properties");

        Composite dialogArea = new Composite((Composite) super.createDialogArea(parent), SWT.NONE);
        dialogArea.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label label_name = new Label(dialogArea, SWT.NONE);
        label_name.setText("Attribute Name:");

        text_name = new Text(dialogArea, SWT.SINGLE | SWT.BORDER);
        // Spans the remaining four cells of the five-column grid set up at the end of this method.
        GridDataFactory.fillDefaults().span(4, 1).grab(true, false).applyTo(text_name);
        text_name.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e)
            {
                valuesChanged();
            }
        });

        if (editMode)
        {
            // The name is fixed in edit mode; okPressed and valuesChanged also skip name
            // validation then.
            text_name.setEditable(false);
        }

        Label label_dataType = new Label(dialogArea, SWT.NONE);
        label_dataType.setText("Data Type:");

        comboViewer_dataType = new ComboViewer(dialogArea, SWT.READ_ONLY | SWT.DROP_DOWN);
        comboViewer_dataType.setContentProvider(new IStructuredContentProvider() {
            @Override
            public Object[] getElements(Object inputElement)
            {
                // The input is the object array passed to setInput below.
                return (Object[]) inputElement;
            }

            @Override
            public void dispose()
            {
                // do nothing
            }

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
            {
                // do nothing
            }
        });
        comboViewer_dataType.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element)
            {
                return ((DataType) element).displayName();
            }
        });

        // Offers every enabled type except NULL, in declaration order; the first entry becomes the
        // default selection.
        List<DataType> dataTypes = new ArrayList<>();
        for (DataType dt : DataType.values())
            if (dt != DataType.NULL && dt.isEnabled())
                dataTypes.add(dt);

        comboViewer_dataType.setInput(dataTypes.toArray());
        // Shows all types at once without a scrollbar.
        comboViewer_dataType.getCombo().setVisibleItemCount(dataTypes.size());

        if (editMode)
            comboViewer_dataType.getCombo().setEnabled(false);

        Label label_sizeHint = new Label(dialogArea, SWT.NONE);
        label_sizeHint.setText("Size Hint:");
        GridDataFactory.defaultsFor(label_sizeHint).indent(10, 0).applyTo(label_sizeHint);

        spinner_sizeHint = new Spinner(dialogArea, SWT.BORDER);
        spinner_sizeHint.setMaximum(65536);

        if (editMode)
            spinner_sizeHint.setEnabled(false);

        // Only STRING uses a size hint. In add mode it enables the spinner with a default of 128
        // and a minimum of 1; any other type resets the spinner to 0 and disables it. In edit mode
        // a STRING selection leaves the spinner as it is, disabled.
        comboViewer_dataType.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event)
            {
                DataType dt = (DataType) ((StructuredSelection) event.getSelection()).getFirstElement();
                if (dt == DataType.STRING)
                {
                    if (!editMode)
                    {
                        spinner_sizeHint.setMinimum(1);
                        spinner_sizeHint.setSelection(128);
                        label_sizeHint.setEnabled(true);
                        spinner_sizeHint.setEnabled(true);
                    }
                }
                else
                {
                    spinner_sizeHint.setMinimum(0);
                    spinner_sizeHint.setSelection(0);
                    label_sizeHint.setEnabled(false);
                    spinner_sizeHint.setEnabled(false);
                }
            }
        });

        // Selecting the default here fires only the listener above. The listener that calls
        // valuesChanged is added afterwards because valuesChanged needs the OK button, which the
        // dialog creates only after this method returns.
        comboViewer_dataType.setSelection(new StructuredSelection(dataTypes.get(0)));

        comboViewer_dataType.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event)
            {
                valuesChanged();
            }
        });

        button_readOnly = new Button(dialogArea, SWT.CHECK);
        GridDataFactory.defaultsFor(button_readOnly).indent(10, 0).applyTo(button_readOnly);
        button_readOnly.setText("Read-only");
        // In add mode readOnly is still false, so the box starts unchecked.
        button_readOnly.setSelection(readOnly);

        if (typeReadOnly)
            button_readOnly.setEnabled(false);

        /* Create Mapping section here. */
        createMappingSection(dialogArea);

        // Five columns: name label and a four-cell text field in the first row, then type label,
        // combo, size label, spinner and read-only box.
        GridLayoutFactory.fillDefaults().margins(15, 10).numColumns(5).generateLayout(dialogArea);

        // Deferred so that the button bar exists before these setters fire the modify and
        // selection listeners, which call valuesChanged. In add mode no field is set, so nothing
        // runs here and OK stays disabled until the user types a name.
        getShell().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run()
            {
                if (attributeName != null)
                {
                    text_name.setText(attributeName);
                }

                if (dataType != null)
                {
                    comboViewer_dataType.setSelection(new StructuredSelection(dataType));
                }

                if (dataType == DataType.STRING)
                {
                    // This must follow the type selection, which otherwise would leave the spinner
                    // at the listener's value; for example, an edited STRING attribute with size
                    // hint 64 shows 64.
                    spinner_sizeHint.setSelection(sizeHint);
                }
            }
        });

        return dialogArea;
    }

    private void createMappingSection(Composite dialogArea)
    {
        // No table is built when there are no extensions at all, or when an existing attribute has
        // no mappings and its type does not allow mapping it; mappingsTable then stays null.
        if (omeOrder.isEmpty()
            || (mappedTo.isEmpty() && attributeName != null
                && !OmeAttributes.isAttributeMappable(entityType, attributeName)))
            /* Mapping not possible. */
            return;

        /* Delimiter */
        Label separator = new Label(dialogArea, SWT.HORIZONTAL | SWT.SEPARATOR);
        GridDataFactory.fillDefaults().span(5, 1).hint(SWT.DEFAULT, 20).grab(true, false).applyTo(separator);

        Composite mappingComposite = new Composite(dialogArea, SWT.NONE);
        GridDataFactory.fillDefaults().span(5, 1).applyTo(mappingComposite);

        mappingsTable = new TableViewer(mappingComposite, SWT.FULL_SELECTION | SWT.BORDER);
        // The table takes two grid rows in the first column, beside the move up and move down
        // buttons stacked in the second.
        GridDataFactory.fillDefaults().span(1, 2).grab(true, false).hint(SWT.DEFAULT, 100)
                .applyTo(mappingsTable.getControl());
        mappingsTable.getTable().setHeaderVisible(true);

        TableLayout mappingsTableLayout = new TableLayout();
        mappingsTable.getTable().setLayout(mappingsTableLayout);

        TableViewerColumn extensionColumn = new TableViewerColumn(mappingsTable, SWT.NONE);
        extensionColumn.getColumn().setText("Org Model Extension");
        mappingsTableLayout.addColumnData(new ColumnWeightData(1, 50, true));

        extensionColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element)
            {
                String omeName = (String) element;
                return omeName;
            }

            @Override
            public Color getForeground(Object element)
            {
                String omeName = (String) element;
                // A null color keeps the default; extensions missing from allKnownOmes are marked
                // with the error text color.
                return allKnownOmes.contains(omeName) ? null
                        : JFaceColors.getErrorText(mappingsTable.getTable().getDisplay());
            }
        });

        TableViewerColumn priorityColumn = new TableViewerColumn(mappingsTable, SWT.CENTER);
        priorityColumn.getColumn().setText("Priority");
        mappingsTableLayout.addColumnData(new ColumnWeightData(1, 50, true));

        priorityColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element)
            {
                String omeName = (String) element;
                // Priority is the one-based position in omeOrder, so the first row shows "1"; the
                // move buttons change it by reordering that list.
                return Integer.toString(omeOrder.indexOf(omeName) + 1);
            }
        });

        TableViewerColumn targetColumn = new TableViewerColumn(mappingsTable, SWT.NONE);
        targetColumn.getColumn().setText("Mapping Target");
        mappingsTableLayout.addColumnData(new ColumnWeightData(1, 50, true));

        targetColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element)
            {
                String omeName = (String) element;
                String target = mappedTo.get(omeName);
                return target == null ? "<not mapped>" : target;
            }

            @Override
            public Color getForeground(Object element)
            {
                String omeName = (String) element;
                String target = mappedTo.get(omeName);
                if (target == null)
                {
                    // Gray marks rows shown as "<not mapped>".
                    return mappingsTable.getTable().getDisplay().getSystemColor(SWT.COLOR_GRAY);
                }
                return null;
            }
        });
        targetColumn.setEditingSupport(new EditingSupport(mappingsTable) {
            @Override
            protected boolean canEdit(Object element)
            {
                return true;
            }

            @Override
            protected CellEditor getCellEditor(Object element)
            {
                return new TextCellEditor((Composite) getViewer().getControl());
            }

            @Override
            protected Object getValue(Object element)
            {
                String omeName = (String) element;
                // The text editor gets an empty string instead of null for unmapped rows.
                return StringTools.nullToEmpty(mappedTo.get(omeName));
            }

            @Override
            protected void setValue(Object element, Object value)
            {
                String omeName = (String) element;
                String attrName = (String) value;
                // Clearing a target or entering only whitespace removes the mapping; for example,
                // "  " turns the row back into "<not mapped>".
                if (attrName == null || attrName.isBlank())
                {
                    mappedTo.remove(omeName);
                }
                else
                {
                    mappedTo.put(omeName, attrName);
                }
                // Refreshing the row redraws its target label and gray color; valuesChanged then
                // re-evaluates the OK button.
                mappingsTable.refresh(omeName);
                valuesChanged();
            }
        });

        TableViewerColumn writeBackColumn = new TableViewerColumn(mappingsTable, SWT.CENTER);
        writeBackColumn.getColumn().setText("Write Back");
        mappingsTableLayout.addColumnData(new ColumnWeightData(1, 50, true));

        writeBackColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element)
            {
                String omeName = (String) element;
                return writeBackToOmExts.contains(omeName) ? "yes" : "no";
            }
        });
        writeBackColumn.setEditingSupport(new EditingSupport(mappingsTable) {
            @Override
            protected boolean canEdit(Object element)
            {
                return true;
            }

            @Override
            protected CellEditor getCellEditor(Object element)
            {
                return new CheckboxCellEditor((Composite) getViewer().getControl());
            }

            @Override
            protected Object getValue(Object element)
            {
                String omeName = (String) element;
                // The checkbox editor works with Boolean values; write-back can be ticked even for
                // unmapped rows, and okPressed drops those entries.
                return writeBackToOmExts.contains(omeName);
            }

            @Override
            protected void setValue(Object element, Object value)
            {
                String omeName = (String) element;
                // Any value other than Boolean.TRUE, including null, clears the flag.
                if (Boolean.TRUE.equals(value))
                {
                    writeBackToOmExts.add(omeName);
                }
                else
                {
                    writeBackToOmExts.remove(omeName);
                }
                mappingsTable.refresh(omeName);
                valuesChanged();
            }
        });

        mappingsTable.setContentProvider(ArrayContentProvider.getInstance());
        // The input is the live omeOrder list, so after the move buttons change it, a refresh
        // shows the new row order.
        mappingsTable.setInput(omeOrder);

        /* Add move up / move down buttons. */
        moveUpButton = new Button(mappingComposite, SWT.NONE);
        moveUpButton.setText("Move up");
        moveUpButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> moveOmeMappingUp()));

        moveDownButton = new Button(mappingComposite, SWT.NONE);
        moveDownButton.setText("Move down");
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(moveDownButton);
        moveDownButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> moveOmeMappingDown()));

        GridLayoutFactory.fillDefaults().numColumns(2).generateLayout(mappingComposite);
    }

    private void moveOmeMappingUp()
    {
        IStructuredSelection selection = (IStructuredSelection) mappingsTable.getSelection();
        if (selection.isEmpty())
            return;

        String omeName = (String) selection.getFirstElement();
        int index = omeOrder.indexOf(omeName);
        // The first row cannot move up. For example, with [A, B, C] and C selected at index 2, C
        // is removed and reinserted at index 1, giving [A, C, B].
        if (index > 0)
        {
            omeOrder.remove(index);
            omeOrder.add(index - 1, omeName);
            mappingsTable.refresh();
        }
    }

    private void moveOmeMappingDown()
    {
        IStructuredSelection selection = (IStructuredSelection) mappingsTable.getSelection();
        if (selection.isEmpty())
            return;

        String omeName = (String) selection.getFirstElement();
        int index = omeOrder.indexOf(omeName);
        // The last row cannot move down; otherwise the row swaps with its successor, as in
        // moveOmeMappingUp.
        if (index < omeOrder.size() - 1)
        {
            omeOrder.remove(index);
            omeOrder.add(index + 1, omeName);
            mappingsTable.refresh();
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        super.createButtonsForButtonBar(parent);
        // OK starts disabled and is only enabled by valuesChanged once the input passes its
        // checks.
        getButton(IDialogConstants.OK_ID).setEnabled(false);
    }

    @Override
    protected void okPressed()
    {
        // In add mode an invalid name keeps the dialog open and leaves all fields unchanged.
        if (!editMode && !isEnteredAttributeNameValid())
            return;

        attributeName = text_name.getText();
        dataType = (DataType) ((IStructuredSelection) comboViewer_dataType.getSelection()).getFirstElement();

        // The size hint is taken only for STRING; for other types the previous value, -1 in add
        // mode, is kept.
        if (dataType == DataType.STRING)
            sizeHint = spinner_sizeHint.getSelection();

        readOnly = button_readOnly.getSelection();

        // Drops any entries whose target is null, so every remaining key has a real target.
        mappedTo.values().removeAll(Collections.singleton(null));

        // Delete write back info for OMEs that have no target anymore.
        writeBackToOmExts.retainAll(mappedTo.keySet());

        // Rebuilds the mapping as an insertion-ordered map in priority order, skipping unmapped
        // rows. For example, order [B, A, C] with targets {A: x, B: y} gives {B: y, A: x}.
        Map<String, String> reorderedMappedTo = new LinkedHashMap<>();
        for (String omeName : omeOrder)
        {
            String target = mappedTo.get(omeName);
            if (target == null)
                continue;
            reorderedMappedTo.put(omeName, target);
        }
        this.mappedTo = reorderedMappedTo;

        // The parent sets the OK return code and closes the dialog, after which the getters hold
        // the confirmed values.
        super.okPressed();
    }

    /**
     * Runs after each edit: OK is first disabled, then enabled only if the name is valid (or edit
     * mode is active) and the attribute is not read-only on its type.
     */
    void valuesChanged()
    {
        DataType selectedDataType = (DataType) ((IStructuredSelection) comboViewer_dataType.getSelection())
                .getFirstElement();

        getButton(IDialogConstants.OK_ID).setEnabled(false);
        if (!editMode && !isEnteredAttributeNameValid())
            setErrorMessage(
                    "Valid attribute names start with a letter (a-z). The following characters can also be digits (0-9).");
        else
        {
            getButton(IDialogConstants.OK_ID).setEnabled(!typeReadOnly);
            setErrorMessage(null);
        }

        // The mapping section exists only when createMappingSection built it. Its table and move
        // buttons are usable only for INTEGER and STRING; mappings entered earlier are kept when
        // another type is chosen.
        if (mappingsTable != null)
        {
            boolean mappingEnabled = selectedDataType == DataType.INTEGER || selectedDataType == DataType.STRING;
            moveUpButton.setEnabled(mappingEnabled);
            moveDownButton.setEnabled(mappingEnabled);
            mappingsTable.getTable().setEnabled(mappingEnabled);
        }
    }

    boolean isEnteredAttributeNameValid()
    {
        String attrName = text_name.getText();
        // Besides OrgModelTools' check, underscores are rejected, so a name like "cost_center"
        // fails.
        if (!OrgModelTools.isValidAttributeName(attrName) || attrName.contains("_"))
            return false;
        return true;
    }

}
