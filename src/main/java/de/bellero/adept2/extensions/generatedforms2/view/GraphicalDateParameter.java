package de.bellero.adept2.extensions.generatedforms2.view;

import de.bellero.adept2.extensions.generatedforms2.Activator;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.images.Misc;
import de.bellero.adept2.ui.util.CalendarToolTip;
import de.bellero.adept2.util.time.CalendarTools;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.databinding.swt.ISWTObservableValue;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;

/**
 * GraphicalParameter for Long values representing
 * a point in time in milliseconds.
 * Implemented using SWT {@link DateTime}s arranged
 * in a {@link Composite} with a {@link RowLayout},
 * where date and time appear next to each other. Also
 * adds a tool-tip showing a simple calendar.
 */
public class GraphicalDateParameter extends GraphicalParameter<Long>
{

    // ----------------------------------- INSTANCE MEMBERS -----------------------------------

    /** The Date and Time controls for value entry. */
    protected DateTime date, time;

    /** Image and the tool-tip for the calendar. */
    protected Label calendarImgLbl;

    /** Reference to the calendar tool-tip. */
    protected CalendarToolTip toolTip;


    // ----------------------------------- INNER CLASSES -----------------------------------

    /**
     * Simple observable to observe the values of the
     * Date and Time SWT widgets. Used to display exactly
     * one date and time value by observing both standard
     * widget date-value and it's time-attributes. Uses the
     * SWT widgets as its outputs.
     */
    protected class DateTimeObservableValue extends WritableValue implements ISWTObservableValue
    {

        /** The date element that this observable is observing. */
        protected final DateTime observed;


        /**
         * Constructor allowing a new observable to be
         * instantiated directly from swt widgets.
         *
         * @param date DateTime element for taking date values
         *            into display.
         * @param time DateTime element for taking time values
         *            into display.
         */
        protected DateTimeObservableValue(DateTime date, DateTime time)
        {
            // The initial value is read from the widgets, so setDateTime must have filled them
            // before this observable is built.
            super(GraphicalDateParameter.this.getDateTime(), Long.class);
            this.observed = date;

            // Focus loss propagates as well as selection, so an edit typed without a selection
            // event is still taken over.
            this.observed.addSelectionListener(new SelectionListener()
            {

                @Override
                public void widgetSelected(SelectionEvent se)
                {
                    DateTimeObservableValue.this.propagateValue();
                }

                @Override
                public void widgetDefaultSelected(SelectionEvent se)
                {
                    // nothing needs to be done here
                }
            });

            this.observed.addFocusListener(new FocusListener()
            {

                @Override
                public void focusLost(FocusEvent e)
                {
                    DateTimeObservableValue.this.propagateValue();
                }

                @Override
                public void focusGained(FocusEvent e)
                {
                    // nothing needs to be done here
                }
            });

            time.addSelectionListener(new SelectionListener()
            {

                @Override
                public void widgetSelected(SelectionEvent se)
                {
                    // getDateTime reads the time of day from the date widget only. The time
                    // widget's fields are therefore copied there first, or time edits would never
                    // reach the value.
                    DateTimeObservableValue.this.observed.setHours(time.getHours());
                    DateTimeObservableValue.this.observed.setMinutes(time.getMinutes());
                    DateTimeObservableValue.this.observed.setSeconds(time.getSeconds());
                    DateTimeObservableValue.this.propagateValue();
                }

                @Override
                public void widgetDefaultSelected(SelectionEvent se)
                {
                    // nothing needs to be done here
                }
            });

            time.addFocusListener(new FocusListener()
            {

                @Override
                public void focusLost(FocusEvent e)
                {
                    DateTimeObservableValue.this.observed.setHours(time.getHours());
                    DateTimeObservableValue.this.observed.setMinutes(time.getMinutes());
                    DateTimeObservableValue.this.observed.setSeconds(time.getSeconds());
                    DateTimeObservableValue.this.propagateValue();
                }

                @Override
                public void focusGained(FocusEvent e)
                {
                    // nothing needs to be done here
                }
            });
        }

        /**
         * Sets the value currently shown by the controls
         * to this observable if it has changed.
         */
        protected void propagateValue()
        {
            // An unchanged widget value causes no setValue and no change event. doGetValue is
            // never null here because doSetValue replaces null.
            final long newDate = GraphicalDateParameter.this.getDateTime();

            if (newDate != ((Long) this.doGetValue()).longValue())
            {
                // The value is set inside the realm, as observable changes must happen on its
                // thread.
                this.getRealm().exec(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        DateTimeObservableValue.this.setValue(newDate);
                    }
                });
            }
        }


        @Override
        public void doSetValue(Object value)
        {
            // Null is replaced with the current time, so the widgets and the stored value never
            // hold null.
            if (value == null)
                value = Long.valueOf(System.currentTimeMillis());

            // The widgets are updated before the stored value. A later propagateValue then finds
            // both equal and does not fire again.
            GraphicalDateParameter.this.setDateTime(((Long) value).longValue());
            super.doSetValue(value);
        }


        @Override
        public Widget getWidget()
        {
            return this.observed;
        }
    }

    /**
     * Special implementation of a {@link DateTimeObservableValue}
     * that is able to react to tool-tip show- and hide-events.
     */
    protected class CalendarToolTipObservableValue extends DateTimeObservableValue
    {

        /** Simple constructor passing on its arguments to it's super class. */
        protected CalendarToolTipObservableValue(DateTime date, DateTime time, CalendarToolTip toolTip)
        {
            super(date, time);
            toolTip.addToolTipListener(new CalendarToolTip.ToolTipListener()
            {

                @Override
                public void toolTipHidden(boolean changed)
                {
                    // Only a hide that reports a change re-reads the widgets. Merely opening and
                    // closing the calendar leaves the value alone.
                    if (changed)
                        CalendarToolTipObservableValue.this.propagateValue();
                }

                @Override
                public void toolTipCreated()
                {
                    // nothing to be done here.
                }
            });
        }
    }



    // ----------------------------------- INSTANCE METHODS -----------------------------------

    /**
     * Constructor taking the initial value of the parameter.
     *
     * @param initialValue The initial value of this parameter's
     *            calendar widget.
     */
    public GraphicalDateParameter(long initialValue)
    {
        super(initialValue);
    }



    @Override
    public void createUIElements(ProcessModelParameter parameter, Long initialValue, boolean isNull, boolean editable, Composite parent)
    {
        super.createUIElements(parameter, initialValue, isNull, editable, parent);

        // date
        this.date = new DateTime((Composite) this.valueControl, SWT.DATE | SWT.MEDIUM | SWT.BORDER);
        this.date.setEnabled(editable);

        this.calendarImgLbl = new Label((Composite) this.valueControl, SWT.NONE);
        this.calendarImgLbl.setImage(Activator.getDefault().getImage(Misc.class, "/images/misc/calendar.png"));
        this.calendarImgLbl.setEnabled(editable);

        // time
        this.time = new DateTime((Composite) this.valueControl, SWT.TIME | SWT.MEDIUM | SWT.BORDER);
        this.time.setEnabled(editable);

        // tool tip
        this.setDateTime(initialValue.longValue());
        // The calendar tool-tip opens from the icon label and works on the date widget.
        this.toolTip = new CalendarToolTip(this.calendarImgLbl, this.date);
    }


    @Override
    protected Composite createValueControl(Composite parent)
    {
        Composite ret = new Composite(parent, SWT.NONE);

        // Zero margins and no wrapping keep date, icon and time on one line at the composite's
        // edge.
        RowLayout row = new RowLayout();
        row.marginBottom = 0;
        row.marginLeft = 0;
        row.marginTop = 0;
        row.marginRight = 0;
        row.wrap = false;
        row.fill = true;
        ret.setLayout(row);

        return ret;
    }


    @Override
    protected void enableValueControl(boolean enabled)
    {
        this.date.setEnabled(enabled);
        this.calendarImgLbl.setEnabled(enabled);
        this.time.setEnabled(enabled);
    }


    @Override
    public ISWTObservableValue createValueObservable()
    {
        final ISWTObservableValue[] returnValue = new ISWTObservableValue[1];

        // Built on the display thread because the observable's constructor reads the widgets and
        // registers listeners on them.
        this.date.getDisplay().syncExec(new Runnable() {

            @Override
            public void run()
            {
                returnValue[0] = new CalendarToolTipObservableValue(GraphicalDateParameter.this.date, GraphicalDateParameter.this.time,
                        GraphicalDateParameter.this.toolTip);
            }
        });

        return returnValue[0];
    }


    @Override
    public Collection<ConsistencyControl<?>> getConsistencyObservables()
    {
        // This builds its own set instead of extending the inherited one: the type label's
        // background plus a tool-tip per DateTime widget.
        Set<ConsistencyControl<?>> ret = new HashSet<>(2);
        ret.add(new BackgroundObservable(this.type));
        ret.add(new ToolTipObservable(this.date));
        ret.add(new ToolTipObservable(this.time));

        return Collections.unmodifiableCollection(ret);
    }



    // ----------------------------------- HELPER METHODS -----------------------------------

    /**
     * Helper method that is used to display a new date.
     *
     * @param dateTime The point in time in milliseconds to display.
     */
    protected void setDateTime(long dateTime)
    {
        // The default time zone is used, so the widgets show local time. Calendar.MONTH is
        // zero-based (January is 0), as DateTime.setMonth expects.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateTime);

        this.date.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // The date widget also receives the time, because getDateTime reads hours, minutes and
        // seconds from it.
        this.date.setHours(cal.get(Calendar.HOUR_OF_DAY));
        this.date.setMinutes(cal.get(Calendar.MINUTE));
        this.date.setSeconds(cal.get(Calendar.SECOND));

        this.time.setHours(cal.get(Calendar.HOUR_OF_DAY));
        this.time.setMinutes(cal.get(Calendar.MINUTE));
        this.time.setSeconds(cal.get(Calendar.SECOND));
    }

    /**
     * Helper method that retrieves the current value
     * of the date and time controls.
     *
     * @return This parameter's GUI-defined millisecond
     *         value.
     */
    protected long getDateTime()
    {
        // The result is built from the date widget alone. Its time fields are kept in step with
        // the time widget by setDateTime and the time listeners.
        long ret = 0L;
        ret = CalendarTools.setDateInMillis(ret, this.date.getYear(), this.date.getMonth(), this.date.getDay());
        ret = CalendarTools.setTimeInMillis(ret, this.date.getHours(), this.date.getMinutes(), this.date.getSeconds());
        return ret;
    }

}
