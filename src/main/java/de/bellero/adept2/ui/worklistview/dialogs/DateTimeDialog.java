/*
 * Lets the user choose no date, a date relative to now, or a fixed date and time, each by a radio
 * button with its own input area. activateArea records the chosen radio in currentArea and enables
 * only that area's widgets, while modifyText and isDeltaTextValid gate the OK button on the delta
 * amount parsing as an integer. On OK, okPressed writes the result into the shared calendar,
 * either now plus the amount in the chosen unit or the fixed date and time fields, and
 * getResultDate then returns that time unless no date was chosen. The FormToolkit is created in
 * configureShell, which JFace runs before createDialogArea and createButtonBar, both of which use
 * it.
 */
package de.bellero.adept2.ui.worklistview.dialogs;

import de.bellero.adept2.ui.util.UIConstants;
import de.bellero.adept2.ui.worklistview.Activator;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import nl.WorklistViewMessagesLoader;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Dialog which allows to enter a date and time
 */
public class DateTimeDialog extends Dialog implements SelectionListener, ModifyListener
{

    /**
     * These values identify the radio choices and are stored in currentArea; its default of 0
     * means no date until an area is activated.
     */
    public static final int BUTTON_NO_DATE = 0;
    public static final int BUTTON_DELTA_TIME = 1;
    public static final int BUTTON_FIXED_TIME = 2;


    private final Messages messages;
    /**
     * Shared result holder: starts at the current time, is moved to the given date by
     * createFixedTimeArea, is overwritten by okPressed, and is read by getResultDate.
     */
    private Calendar calendar;

    Text deltaTimeText;
    private final String[] resubmitInUnits;
    FormToolkit toolkit;
    Button btnNoTime;
    Button btnDeltaTime;
    Button btnFixedTime;
    Combo cmbUnit;
    ComboViewer unitViewer;
    DateTime fixedDateText;
    DateTime fixedTimeText;
    DateTime dateChooser;
    Composite deltaTimeArea;
    Composite fixedTimeArea;
    /**
     * Clone of the caller's date, or null, which makes the dialog open with the no-date choice
     * selected.
     */
    Date date;
    String title;
    String noTimeAreaText;
    String deltaTimeAreaText;
    String fixedTimeAreText;
    int currentArea;

    public DateTimeDialog(Shell parentShell, Date date, String title, String noTimeAreaText, String deltaTimeAreaText, String fixedTimeAreaText)
    {
        super(parentShell);
        Locale locale = Activator.getDefault().getFullService().getActiveAgent().getLocale();
        this.messages = WorklistViewMessagesLoader.forLocale(locale);
        this.calendar = Calendar.getInstance();
        if (date != null)
        {
            // Cloned so that later changes to the caller's Date object don't alter what the dialog
            // shows.
            this.date = (Date) date.clone();
        }
        this.title = title;
        this.noTimeAreaText = noTimeAreaText;
        this.deltaTimeAreaText = deltaTimeAreaText;
        this.fixedTimeAreText = fixedTimeAreaText;
        // The order matters: index 1 (hours) is the default unit, and okPressed identifies the
        // chosen unit by comparing it with these same message strings.
        this.resubmitInUnits = new String[] {
                messages.getString("ResUnitMinutes"),
                messages.getString("ResUnitHours"),
                messages.getString("ResUnitDays"),
                messages.getString("ResUnitMonths"),
                messages.getString("ResUnitYears")
        };
    }

    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);

        shell.setText(messages.getString("DTDTitle"));
        // Created here because createDialogArea and createButtonBar, which JFace calls later,
        // build their widgets with it.
        toolkit = new FormToolkit(shell.getDisplay());
        toolkit.adapt(shell);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        toolkit.adapt(parent);
        Composite client = toolkit.createComposite(parent);
        client.setLayoutData(new GridData(GridData.FILL_BOTH));
        client.setLayout(new GridLayout(1, false));
        applyDialogFont(client);

        final Form form = toolkit.createForm(client);
        form.setText(title);
        form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        toolkit.decorateFormHeading(form);
        UIConstants.setColors(form.getHead());

        final Composite body = form.getBody();
        body.setFont(JFaceResources.getDefaultFont());
        body.setLayout(new GridLayout(1, false));

        btnNoTime = toolkit.createButton(body, noTimeAreaText, SWT.RADIO);
        btnNoTime.addSelectionListener(this);

        btnDeltaTime = toolkit.createButton(body, deltaTimeAreaText, SWT.RADIO);
        btnDeltaTime.addSelectionListener(this);
        deltaTimeArea = createDeltaTimeArea(body);

        btnFixedTime = toolkit.createButton(body, fixedTimeAreText, SWT.RADIO);
        btnFixedTime.addSelectionListener(this);
        fixedTimeArea = createFixedTimeArea(body);

        // The initial choice follows the input: no date gives the no-date radio; a given date
        // opens the fixed area showing that date.
        if (date == null)
        {
            btnNoTime.setSelection(true);
            activateArea(BUTTON_NO_DATE);
        }
        else
        {
            btnFixedTime.setSelection(true);
            activateArea(BUTTON_FIXED_TIME);
        }

        return client;
    }

    private Composite createDeltaTimeArea(Composite parent)
    {
        Composite area = toolkit.createComposite(parent);
        area.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 20;
        layout.marginHeight = 5;
        area.setLayout(layout);

        GridData layoutData = new GridData();
        layoutData.widthHint = 60;

        // Default amount of 2; selectAll makes typing replace it.
        deltaTimeText = toolkit.createText(area, "2", SWT.BORDER); //$NON-NLS-1$
        deltaTimeText.setToolTipText(messages.getString("DTDTooltipRelativeTime"));
        deltaTimeText.selectAll();
        deltaTimeText.setEnabled(false);
        deltaTimeText.addModifyListener(this);
        deltaTimeText.setLayoutData(layoutData);

        // Read-only, so the unit is always one of the listed strings and okPressed always finds a
        // match.
        cmbUnit = new Combo(area, SWT.FLAT | SWT.SINGLE | SWT.READ_ONLY);
        cmbUnit.setEnabled(false);
        unitViewer = new ComboViewer(cmbUnit);
        unitViewer.setContentProvider(new ArrayContentProvider());
        unitViewer.setInput(resubmitInUnits);
        // Hours is preselected, so the default relative choice is two hours from now.
        unitViewer.setSelection(new StructuredSelection(resubmitInUnits[1]));

        return area;
    }

    private Composite createFixedTimeArea(Composite parent)
    {
        Composite area = toolkit.createComposite(parent);
        GridLayout layout = new GridLayout(3, false);
        layout.marginWidth = 20;
        layout.marginHeight = 5;
        area.setLayout(layout);

        GridData layoutData = new GridData(SWT.TOP, SWT.FILL, false, false);
        area.setLayoutData(layoutData);

        // Without a given date, the fields show the time at which the dialog was constructed.
        if (date != null)
        {
            calendar.setTimeInMillis(date.getTime());
        }

        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, as DateTime.setDate expects, so no conversion is needed.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);

        Label dateLbl = toolkit.createLabel(area, messages.getString("ResDateLbl"));
        layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        dateLbl.setLayoutData(layoutData);

        fixedDateText = new DateTime(area, SWT.BORDER | SWT.DATE);
        layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
        fixedDateText.setLayoutData(layoutData);
        fixedDateText.setDate(year, month, day);
        fixedDateText.setEnabled(false);
        // Both date widgets listen, so widgetSelected can copy a change in one to the other.
        fixedDateText.addSelectionListener(this);

        dateChooser = new DateTime(area, SWT.BORDER | SWT.CALENDAR);
        layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        // Spanning four rows lets the calendar fill the third column beside the date and time
        // rows.
        layoutData.verticalSpan = 4;
        dateChooser.setLayoutData(layoutData);
        dateChooser.setDate(year, month, day);
        dateChooser.setEnabled(false);
        dateChooser.addSelectionListener(this);

        Label timeLbl = toolkit.createLabel(area, messages.getString("ResTimeLbl"));
        layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        timeLbl.setLayoutData(layoutData);

        fixedTimeText = new DateTime(area, SWT.TIME | SWT.SHORT | SWT.BORDER);
        layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
        fixedTimeText.setLayoutData(layoutData);
        fixedTimeText.setHours(hours);
        fixedTimeText.setMinutes(minutes);
        // The time widget has no listener; its value is only read in okPressed.
        fixedTimeText.setEnabled(false);

        return area;
    }

    @Override
    protected Control createButtonBar(Composite parent)
    {
        toolkit.adapt(parent);
        Control control = super.createButtonBar(parent);
        toolkit.adapt(control, true, true);

        getButton(IDialogConstants.OK_ID).setText(messages.getString("ResOKBtn"));
        getButton(IDialogConstants.CANCEL_ID).setText(messages.getString("ResCancelBtn"));

        return control;
    }

    @Override
    protected void okPressed()
    {
        if (currentArea == BUTTON_DELTA_TIME)
        {
            // Relies on modifyText and activateArea having disabled OK for text that does not
            // parse as an integer.
            int amount = Integer.parseInt(deltaTimeText.getText());
            String unit = (String) ((StructuredSelection) unitViewer.getSelection()).getFirstElement();

            // The relative date counts from the moment OK is pressed; example: 2 hours at 10:15
            // gives 12:15, and 90 minutes at 23:00 gives 00:30 the next day, since Calendar.add
            // carries over into larger fields. A negative amount gives a time in the past.
            calendar.setTime(new Date());
            if (unit.equals(messages.getString("ResUnitMinutes")))
            {
                calendar.add(Calendar.MINUTE, amount);
            }
            else if (unit.equals(messages.getString("ResUnitHours")))
            {
                calendar.add(Calendar.HOUR_OF_DAY, amount);
            }
            else if (unit.equals(messages.getString("ResUnitDays")))
            {
                calendar.add(Calendar.DATE, amount);
            }
            else if (unit.equals(messages.getString("ResUnitMonths")))
            {
                calendar.add(Calendar.MONTH, amount);
            }
            else if (unit.equals(messages.getString("ResUnitYears")))
            {
                calendar.add(Calendar.YEAR, amount);
            }
        }
        else if (currentArea == BUTTON_FIXED_TIME)
        {
            int year = fixedDateText.getYear();
            int month = fixedDateText.getMonth();
            int day = fixedDateText.getDay();
            int hourOfDay = fixedTimeText.getHours();
            int minute = fixedTimeText.getMinutes();

            // Seconds and milliseconds are not set here, so they keep whatever the calendar held
            // before.
            calendar.set(year, month, day, hourOfDay, minute);
        }
        // The result must be computed before this call, because it sets the OK return code and
        // closes the dialog, disposing the widgets read above.
        super.okPressed();
    }

    /**
     * Return the date selected by the user. <code>null</code> is returned if
     * the user didn't select this option
     */
    public Date getResultDate()
    {
        Date result = null;
        // Reads the calendar as last set; after a cancel it still holds the value from
        // construction or from createFixedTimeArea.
        if (currentArea != BUTTON_NO_DATE)
        {
            result = calendar.getTime();
        }
        return result;
    }

    /**
     * Return the selected button
     */
    public int getCurrentArea()
    {
        return currentArea;
    }

    protected void activateArea(int btn)
    {
        currentArea = btn;
        // Only the active area's widgets are enabled, so input in an inactive area can't be
        // changed.
        deltaTimeArea.setEnabled(btn == BUTTON_DELTA_TIME);
        deltaTimeText.setEnabled(btn == BUTTON_DELTA_TIME);
        cmbUnit.setEnabled(btn == BUTTON_DELTA_TIME);

        fixedTimeArea.setEnabled(btn == BUTTON_FIXED_TIME);
        fixedTimeText.setEnabled(btn == BUTTON_FIXED_TIME);
        fixedDateText.setEnabled(btn == BUTTON_FIXED_TIME);
        dateChooser.setEnabled(btn == BUTTON_FIXED_TIME);

        // Null when called from createDialogArea, since the button bar is built afterwards.
        Button okButton = getButton(IDialogConstants.OK_ID);
        if (okButton != null)
        {
            // OK is always allowed for the no-date and fixed choices; for the relative choice only
            // while the amount is a valid integer.
            okButton.setEnabled(btn != BUTTON_DELTA_TIME || isDeltaTextValid());
        }
    }

    private boolean isDeltaTextValid()
    {
        try
        {
            // Integer.MIN_VALUE is the sentinel used by modifyText, so a text that parses to
            // exactly that value counts as invalid here too.
            return Integer.parseInt(deltaTimeText.getText()) != Integer.MIN_VALUE;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e)
    {
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        // One listener serves the three radios and both date widgets, so the event source decides
        // the action.
        if (e.getSource() == btnNoTime)
        {
            activateArea(BUTTON_NO_DATE);
        }
        else if (e.getSource() == btnDeltaTime)
        {
            activateArea(BUTTON_DELTA_TIME);
        }
        else if (e.getSource() == btnFixedTime)
        {
            activateArea(BUTTON_FIXED_TIME);
        }
        else if (e.getSource() == fixedDateText)
        {
            DateTime actualDate = (DateTime) e.getSource();
            // Keeps the calendar widget showing the same day as the date field.
            dateChooser.setDate(actualDate.getYear(), actualDate.getMonth(), actualDate.getDay());
        }
        else if (e.getSource() == dateChooser)
        {
            DateTime actualDate = (DateTime) e.getSource();
            fixedDateText.setDate(actualDate.getYear(), actualDate.getMonth(), actualDate.getDay());
        }
    }

    @Override
    public void modifyText(ModifyEvent e)
    {
        if (e.getSource() == deltaTimeText)
        {
            // Sentinel for a failed parse; a text that parses to exactly this value matches
            // neither branch and leaves the colour and OK state unchanged.
            int i = Integer.MIN_VALUE;
            try
            {
                i = Integer.parseInt(deltaTimeText.getText());
            }
            catch (NumberFormatException e1)
            {
                // Red background and disabled OK mark non-numeric text, for example "2h" or an
                // empty field.
                deltaTimeText.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
                getButton(IDialogConstants.OK_ID).setEnabled(false);
            }
            if (i != Integer.MIN_VALUE)
            {
                deltaTimeText.setBackground(getShell().getDisplay().getSystemColor(SWT.COLOR_WHITE));
                getButton(IDialogConstants.OK_ID).setEnabled(true);
            }
        }
    }

}
