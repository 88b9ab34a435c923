package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.images.Misc;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.scheduling.DataElementSelectionMessageDialogue;
import de.bellero.adept2.ui.util.CalendarToolTip;
import de.bellero.adept2.util.time.CalendarTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Composite to select an absolute time.
 *
 */
public class AbsoluteTimeWidget extends Composite
{

	/**
	 * Item 0 is the static time and item 1 the data element reference. The selection listener,
	 * enableControls and setTypeSelection all rely on this order. Item 1's text is replaced at
	 * runtime by the name of the chosen data element.
	 */
	static final String[] ABSOLUTE_TIME_OPTION_ITEMS = {"Static", "Value from Data Element..."};
	private static final String ABSOLUTE_TIME_COMBO_DATA_ELEMENT = "AbsoluteTimeDataElement";

	protected Combo typeCombo;
	protected DateTime timeWidget;
	protected DateTime dateWidget;
	protected Label calendarImgLbl;
	private CalendarToolTip calendarToolTip;

	Template template;


	/**
	 * Initializes a new instance.
	 *
	 * @param style	The widget style.
	 *
	 * @param parent				The parent composite.
	 * @param toolkit				The Form Toolkit for drawing.
	 * @param defaultSelectionListener	A default selection listener, that is called when a selection
	 *									in the date/time widgets and an item in the absolute type
	 *									combo is made.
	 * @param template				The template currently being edited.
	 */
	public AbsoluteTimeWidget(Composite parent, int style, FormToolkit toolkit, final SelectionListener defaultSelectionListener, Template template)
	{
		super(parent, style);
		this.template = template;

		//width matters...
		setLayout(new GridLayout(7, false));

		//absolute Time: combo for static value and Data Element value
		typeCombo = new Combo(this, SWT.READ_ONLY);
		typeCombo.setItems(ABSOLUTE_TIME_OPTION_ITEMS);
		typeCombo.addSelectionListener(new SelectionAdapter()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				//if data element is selected
				int selectionIndex = typeCombo.getSelectionIndex();
				if (selectionIndex == 1)
				{
					//display message dialogue to select
					List<DataElement> dataElements = new ArrayList<>();
					// Only elements of type DATE are offered, since the value is used as an
					// absolute time.
					for (DataElement dataElement : template.getDataElements())
					{
						if (dataElement.getDataType() == ProcessConstants.AdeptDataType.DATE)
						{
							dataElements.add(dataElement);
						}
					}
					DataElementSelectionMessageDialogue dialogue = new DataElementSelectionMessageDialogue(typeCombo.getShell(), dataElements);
					int res = dialogue.open();
					// A result of 0 is taken as a confirmed choice. Any other result counts as
					// cancelled.
					if (res == 0)
					{
						//store while abusing data of the combo
						DataElement dataElement = dialogue.getSelectedDataElement();
						// The chosen element is kept as keyed data on the combo.
						// getReferencedDataElement reads it and reset clears it.
						typeCombo.setData(ABSOLUTE_TIME_COMBO_DATA_ELEMENT, dataElement);
						typeCombo.setItem(selectionIndex, "Value from Data Element: " + dataElement.getName());
						typeCombo.select(selectionIndex);
					}
					else if (typeCombo.getData(ABSOLUTE_TIME_COMBO_DATA_ELEMENT) == null)
					{
						typeCombo.setItem(selectionIndex, ABSOLUTE_TIME_OPTION_ITEMS[1]);
						typeCombo.select(0);
					}

					enableAbsoluteStaticDateWidgets(typeCombo.getSelectionIndex() == 0);
				}
				else if (selectionIndex == 0)
				{
					enableAbsoluteStaticDateWidgets(true);
				}
			}

		});
		// Registered after the internal listener, so it runs second and sees the combo state and
		// stored data element that the dialog left behind.
		typeCombo.addSelectionListener(defaultSelectionListener);

		//time widget
		timeWidget = new DateTime(this, SWT.TIME | SWT.SHORT | SWT.BORDER);
		toolkit.adapt(timeWidget);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
		layoutData.horizontalSpan = 2;
		timeWidget.setLayoutData(layoutData);
		timeWidget.addSelectionListener(defaultSelectionListener);

		//date widget
		dateWidget = new DateTime(this, SWT.DATE | SWT.BORDER);
		toolkit.adapt(dateWidget);
		layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
		layoutData.horizontalSpan = 2;
		dateWidget.setLayoutData(layoutData);
		dateWidget.addSelectionListener(defaultSelectionListener);

		//calendar icon
		calendarImgLbl = toolkit.createLabel(this, "", SWT.NONE);
		Image image = Activator.getDefault().getImage(Misc.class, "/images/misc/calendar.png");
		calendarImgLbl.setImage(image);

		//calendar tool tip for label
		calendarToolTip = new CalendarToolTip(calendarImgLbl, dateWidget);
		calendarToolTip.setShift(new Point(-5, -5));
		// Keeps the tool tip open when the mouse is pressed, so clicks inside the calendar do not
		// close it.
		calendarToolTip.setHideOnMouseDown(false);
		calendarToolTip.addToolTipListener(new CalendarToolTip.ToolTipListener()
		{

			@Override
			public void toolTipCreated()
			{
			}

			@Override
			public void toolTipHidden(boolean changed)
			{
				if (changed)
				{
					// A change made in the calendar tool tip is reported through the default
					// listener with a null event, so that listener must not dereference the event.
					defaultSelectionListener.widgetSelected(null);
				}
			}

		});
		// The widget starts disabled and is only usable after enableControls(true).
		enableControls(false);
	}


	/**
	 * Resets the entire widget.
	 *
	 * @param template	The new template to be edited.
	 */
	public void reset(Template template)
	{
		// Only the selection and the stored element are cleared. Afterwards
		// getReferencedDataElement returns null and a cancelled dialog falls back to Static.
		this.template = template;

		//clear type selection and referenced data element
		typeCombo.deselectAll();
		typeCombo.setData(ABSOLUTE_TIME_COMBO_DATA_ELEMENT, null);
	}


	/**
	 * Sets the currently selected type.
	 *
	 * @param index	The index of the entry to choose.
	 */
	public void setTypeSelection(int index)
	{
		if (index < 0 || index >= ABSOLUTE_TIME_OPTION_ITEMS.length)
		{
			throw new IllegalArgumentException("Index not within time options.");
		}
		typeCombo.select(index);
	}


	/**
	 * Updates the label for the data element combo item.
	 *
	 * @param dataElement	The data element whose name will be displayed.
	 */
	public void setReferencedDataElement(DataElement dataElement)
	{
		// The selection is saved and re-selected in case replacing the text of item 1 changes it.
		// A null element fails on getName after the data has already been stored.
		int selectedIndex = typeCombo.getSelectionIndex();
		typeCombo.setData(ABSOLUTE_TIME_COMBO_DATA_ELEMENT, dataElement);
		typeCombo.setItem(1, "Value from Data Element: " + dataElement.getName());
		typeCombo.select(selectedIndex);
	}


	/**
	 * Sets a new static absolute time.
	 *
	 * @param dueDate	The date and time.
	 */
	public void setAbsoluteTime(long dueDate)
	{
		// The millisecond value is split into fields in the default time zone and locale.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dueDate);

		//set values in widgets and direct links
		timeWidget.setHours(calendar.get(Calendar.HOUR_OF_DAY));
		timeWidget.setMinutes(calendar.get(Calendar.MINUTE));

		dateWidget.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}


	/**
	 * Enables or disables the controls.
	 *
	 * @param enable	True to enable, false to disable.
	 */
	public void enableControls(boolean enable)
	{
		typeCombo.setEnabled(enable);
		//if enable is true then check whether also the absolute time controls must be enabled as well
		if (!enable || typeCombo.getSelectionIndex() == 0)
		{
			enableAbsoluteStaticDateWidgets(enable);
		}
	}


	/**
	 * Enables or disables the controls for the absolute static date and time.
	 *
	 * @param enabled	True to enable, false otherwise.
	 */
	public void enableAbsoluteStaticDateWidgets(boolean enabled)
	{
		dateWidget.setEnabled(enabled);
		timeWidget.setEnabled(enabled);
		calendarImgLbl.setEnabled(enabled);
		if (enabled)
		{
			calendarToolTip.activate();
		}
		else
		{
			calendarToolTip.deactivate();
		}
	}


	/**
	 * Returns the absolute time as set in the widget. The time is not set on the data class.
	 *
	 * @return The absolute time.
	 */
	public long getAbsoluteTime()
	{
		// Only hours and minutes are read from the time widget. A time given to setAbsoluteTime as
		// 10:30:45 therefore comes back without its seconds.
		long dueDate = CalendarTools.setDateInMillis(0, dateWidget.getYear(), dateWidget.getMonth(), dateWidget.getDay());
		dueDate = CalendarTools.setTimeInMillis(dueDate, timeWidget.getHours(), timeWidget.getMinutes(), 0);

		return dueDate;
	}


	/**
	 * Returns the index of the currently selected item.
	 *
	 * @return The index.
	 */
	public int getTypeSelection()
	{
		return typeCombo.getSelectionIndex();
	}


	/**
	 * Returns the data element currently selected, if any.
	 *
	 * @return The data element or <code>null</code> if none selected.
	 */
	public DataElement getReferencedDataElement()
	{
		return (DataElement) typeCombo.getData(ABSOLUTE_TIME_COMBO_DATA_ELEMENT);
	}

}
