package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.scheduling.DataElementSelectionMessageDialogue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Widget to enter a relative time. The relative time is entered in the following format
 * Relative To [ValueOfReference] [Amount] weeks [Amount] days [Amount] hours [Amount] minutes
 */
public class RelativeTimeWidget extends Composite {

    /**
     * The order is relied on: index 1 triggers the instance creation date lookup, and index 2
     * triggers data element selection. setReferencedDataElement also rewrites item 2 directly. The
     * text of item 2 changes at runtime.
     */
    static final String[] RELATIVE_TIME_OPTION_ITEMS = { "Activation", "Instance Start",
            "Value from Data Element..." };

    /**
     * Key under which the combo holds the referenced DataElement; getReferencedDataElement reads
     * it.
     */
    private static final String RELATIVE_TIME_COMBO_DATA_ELEMENT = "RelativeTimeDataElement";

    private final Spinner weekSpinner;

    private final Spinner daySpinner;

    private final Spinner hourSpinner;

    private final Spinner minuteSpinner;

    private final Spinner secondSpinner;

    final Combo typeCombo;

    Template template;

    /**
     * Entry for Relative time entry, first the combo describing the base time is
     * expected, then information on weeks, days and hours.
     * 
     * @param parent The parent composite.
     * @param style Style for the creation of the composite.
     * @param toolkit Toolkit for the creation of the widget.
     * @param defaultSelectionListener The default selection listener for the widgets.
     * @param template Template
     * @param showSeconds Whether or not the seconds spinner should be placed.
     */
    public RelativeTimeWidget(Composite parent, int style, FormToolkit toolkit,
            SelectionListener defaultSelectionListener, Template template, boolean showSeconds) {
        super(parent, style);
        this.template = template;

        // The combo plus four spinner/label pairs make 9 columns; the seconds pair adds 2, making
        // 11.
        int columns = showSeconds ? 11 : 9;
        this.setLayout(new GridLayout(columns, false));

        this.typeCombo = new Combo(this, SWT.READ_ONLY);
        this.typeCombo.setItems(RELATIVE_TIME_OPTION_ITEMS);
        this.typeCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                int selectionIndex = RelativeTimeWidget.this.typeCombo.getSelectionIndex();
                // If the template has no instance creation date element, any previously stored
                // data element is kept.
                if (selectionIndex == 1) { //item 1: Instance Start
                    //set instance creation date
                    DataElement instanceCreationDE = null;
                    for (DataElement dataElement : RelativeTimeWidget.this.template.getDataElements()) {
                        if (dataElement.getIdentifierID().equals(
                                SystemDataProducer.INSTANCE_CREATION_DATE.getParameterProperties()
                                        .getIdentifierID())) {
                            instanceCreationDE = dataElement;
                            break;
                        }
                    }
                    if (instanceCreationDE != null) {
                        RelativeTimeWidget.this.typeCombo.setData(RELATIVE_TIME_COMBO_DATA_ELEMENT, instanceCreationDE);
                    }
                }
                // Only the DATE typed data elements of the current template are offered.
                if (selectionIndex >= 2) {//item selected that requires data element selection
                    //if another date data element is selected open dialog to select new one
                    List<DataElement> dataElements = new ArrayList<DataElement>();
                    for (DataElement de : RelativeTimeWidget.this.template.getDataElements()) {
                        if (de.getDataType() == ProcessConstants.AdeptDataType.DATE) {
                            dataElements.add(de);
                        }
                    }
                    DataElementSelectionMessageDialogue dialogue = new DataElementSelectionMessageDialogue(
                            RelativeTimeWidget.this.typeCombo.getShell(), dataElements);
                    int res = dialogue.open();
                    if (res == Window.OK) {//OK
                        DataElement dataElement = dialogue.getSelectedDataElement();
                        RelativeTimeWidget.this.typeCombo.setData(RELATIVE_TIME_COMBO_DATA_ELEMENT,
                                dataElement);
                        // The item text is replaced by the element's name, then the item is
                        // selected again so the combo keeps showing it.
                        RelativeTimeWidget.this.typeCombo.setItem(selectionIndex,
                                "Value from Data Element: " + dataElement.getName());
                        RelativeTimeWidget.this.typeCombo.select(selectionIndex);
                    } else if (RelativeTimeWidget.this.typeCombo
                            .getData(RELATIVE_TIME_COMBO_DATA_ELEMENT) == null) {
                        //reset data element selection - only if it wasn't set before
                        RelativeTimeWidget.this.typeCombo.setItem(selectionIndex,
                                "Value from Data Element...");
                        RelativeTimeWidget.this.typeCombo.select(0);
                    }
                }
            }
        });
        // SWT notifies listeners in the order they were registered, so the default listener runs
        // after the referenced data element has been updated.
        this.typeCombo.addSelectionListener(defaultSelectionListener);

        this.weekSpinner = new Spinner(this, SWT.BORDER);
        this.weekSpinner.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        toolkit.adapt(this.weekSpinner);
        // Each unit is capped below its carry into the next: 6 days, 23 hours, 59 minutes. This
        // matches the decomposition in setRelativeTime. Weeks go up to 208, which is above
        // Spinner's default maximum of 100.
        this.weekSpinner.setMaximum(208);
        Label label = toolkit.createLabel(this, "weeks");
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        this.weekSpinner.addSelectionListener(defaultSelectionListener);

        this.daySpinner = new Spinner(this, SWT.BORDER);
        this.daySpinner.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        toolkit.adapt(this.daySpinner);
        this.daySpinner.setMaximum(6);
        label = toolkit.createLabel(this, "days");
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        this.daySpinner.addSelectionListener(defaultSelectionListener);

        this.hourSpinner = new Spinner(this, SWT.BORDER);
        this.hourSpinner.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        toolkit.adapt(this.hourSpinner);
        this.hourSpinner.setMaximum(23);
        label = toolkit.createLabel(this, "hours");
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        this.hourSpinner.addSelectionListener(defaultSelectionListener);

        this.minuteSpinner = new Spinner(this, SWT.BORDER);
        this.minuteSpinner.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        toolkit.adapt(this.minuteSpinner);
        this.minuteSpinner.setMaximum(59);
        label = toolkit.createLabel(this, "minutes");
        label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        this.minuteSpinner.addSelectionListener(defaultSelectionListener);

        if (showSeconds) {
            this.secondSpinner = new Spinner(this, SWT.BORDER);
            this.secondSpinner.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
            toolkit.adapt(this.secondSpinner);
            this.secondSpinner.setMaximum(59);
            label = toolkit.createLabel(this, "seconds");
            label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
            this.secondSpinner.addSelectionListener(defaultSelectionListener);
        } else {
            // The final field needs a value on both paths. null means there are no seconds, and
            // every use checks for it.
            this.secondSpinner = null;
        }

        //Disable the controls for now
        enableControls(false);
    }

    /**
     * Returns the date data element whose value is the base for the relative time entered.
     * <p>
     * May return <code>null</code> if no data element is referenced.
     * </p>
     * 
     * @return the date data element whose value is the base for the relative time entered
     */
    public DataElement getReferencedDataElement() {
        // Returns null before any element has been set and after reset.
        return (DataElement) this.typeCombo.getData(RELATIVE_TIME_COMBO_DATA_ELEMENT);
    }

    /**
     * Sets the date data element whose value should be the base for the relative time entered and
     * updates the description text of the options item combo accordingly.
     * 
     * @param dataElement the date data element whose value should be the base for the relative time
     *            entered
     * @param updateItem if <code>true</code>, the description of the options item combo will be
     *            updated according to the selected data element
     */
    public void setReferencedDataElement(DataElement dataElement, boolean updateItem) {
        // With updateItem true, dataElement must not be null, because its name is read.
        this.typeCombo.setData(RELATIVE_TIME_COMBO_DATA_ELEMENT, dataElement);
        if (updateItem) {
            // The current selection is restored after item 2 is rewritten. A previous index of -1
            // is ignored by select, so nothing gets selected.
            int selectedIndex = this.typeCombo.getSelectionIndex();
            this.typeCombo.setItem(2, "Value from Data Element: " + dataElement.getName());
            this.typeCombo.select(selectedIndex);
        }
    }

    /**
     * Resets the widget to default values and sets it to the given template.
     * 
     * @param template the template whose data elements are offered from now on
     */
    public void reset(Template template) {
        // Only the template, the combo selection and the referenced element are cleared. Spinner
        // values and the text of item 2 are kept.
        this.template = template;
        this.typeCombo.deselectAll();
        this.typeCombo.setData(RELATIVE_TIME_COMBO_DATA_ELEMENT, null);
    }

    /**
     * Sets the values of the spinners to the values required to build the relative time
     * represented by the due date passed to the method.
     * 
     * @param dueDate The time that shall be represented
     */
    public void setRelativeTime(long dueDate) {
        // dueDate is in milliseconds, and anything below one second is dropped. For example,
        // 1,000,000,000 ms gives 1 week 4 days 13 hours 46 minutes 40 seconds. Spinners clamp
        // out-of-range values, so more than 208 weeks show as 208. Seconds are dropped when no
        // seconds spinner exists.
        int seconds = (int) ((dueDate / 1000) % 60);
        int minutes = (int) ((dueDate / 1000) / 60 % 60);
        int hours = (int) ((dueDate / 1000) / 60 / 60 % 24);
        int days = (int) ((dueDate / 1000) / 60 / 60 / 24 % 7);
        int weeks = (int) ((dueDate / 1000) / 60 / 60 / 24 / 7);

        if (this.secondSpinner != null) {
            this.secondSpinner.setSelection(seconds);
        }
        this.minuteSpinner.setSelection(minutes);
        this.hourSpinner.setSelection(hours);
        this.daySpinner.setSelection(days);
        this.weekSpinner.setSelection(weeks);
    }

    /**
     * Enables or disables all of the controls in this Composite.
     * 
     * @param enable Whether all Controls in this Composite should be enables or not.
     */
    public void enableControls(boolean enable) {
        this.weekSpinner.setEnabled(enable);
        this.daySpinner.setEnabled(enable);
        this.hourSpinner.setEnabled(enable);
        this.minuteSpinner.setEnabled(enable);
        if (this.secondSpinner != null) {
            this.secondSpinner.setEnabled(enable);
        }
        this.typeCombo.setEnabled(enable);
    }

    /**
     * Returns the set amount of weeks for the relative time.
     * 
     * @return The set amount of weeks for the relative time.
     */
    public int getWeeks() {
        return this.weekSpinner.getSelection();
    }

    /**
     * Returns the set amount of days for the relative time.
     * 
     * @return The set amount of days for the relative time.
     */
    public int getDays() {
        return this.daySpinner.getSelection();
    }

    /**
     * Returns the set amount of hours for the relative time.
     * 
     * @return The set amount of hours for the relative time.
     */
    public int getHours() {
        return this.hourSpinner.getSelection();
    }

    /**
     * Returns the set amount of minutes for the relative time.
     * 
     * @return The set amount of minutes for the relative time.
     */
    public int getMinutes() {
        return this.minuteSpinner.getSelection();
    }

    /**
     * Returns the set amount of seconds for the relative time or <code>0</code>, if this relative
     * time widget doesn't offer seconds.
     * 
     * @return The set amount of seconds for the relative time.
     */
    public int getSeconds() {
        return this.secondSpinner != null ? this.secondSpinner.getSelection() : 0;
    }

    /**
     * Returns the set index of the relative time options.
     * <p>
     * The index is 0 to 2 inclusive and corresponds to an item of {@link #RELATIVE_TIME_OPTION_ITEMS},
     * or -1 if no option is selected.
     * </p>
     * 
     * @return the set index of the relative time options
     */
    public int getTypeSelection() {
        // -1 after reset or before any selection. setTypeSelection cannot restore -1.
        return this.typeCombo.getSelectionIndex();
    }

    /**
     * Sets the index of the relative time options.
     * 
     * @param index The index to set.
     * @throws IllegalArgumentException if the index is not within {@link #RELATIVE_TIME_OPTION_ITEMS}
     */
    public void setTypeSelection(int index) {
        // Only 0 to 2 is accepted; use reset to clear the selection.
        if (index >= 0 && index < RELATIVE_TIME_OPTION_ITEMS.length) {
            this.typeCombo.select(index);
        } else {
            throw new IllegalArgumentException("Index not within time options.");
        }
    }

}
