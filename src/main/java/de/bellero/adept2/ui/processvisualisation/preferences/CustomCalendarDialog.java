/*
 * Dialog for entering or editing a named custom calendar defined by a textual schedule rule.
 * open(id, schedule) stores the values before the widgets exist. createContents then builds the UI
 * and calls init, which copies those values into the fields and validates. Every edit of the rule
 * re-parses it and test-evaluates it to enable or disable OK and Evaluate. Evaluate lists the
 * schedule's intervals between the two picked dates. On OK the name and the re-parsed schedule are
 * stored for getID and getSchedule.
 */
package de.bellero.adept2.ui.processvisualisation.preferences;

import de.bellero.adept2.core.timemanager.ScheduleEvaluation;
import de.bellero.adept2.core.timemanager.ScheduleResolutionException;
import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultCalendarElement;
import de.bellero.adept2.model.timemodel.Schedule;
import de.bellero.adept2.model.timemodel.ScheduleInterval;
import de.bellero.adept2.model.timemodel.ScheduleIntervalSet;
import de.bellero.adept2.ui.processvisualisation.timeconstraints.Activator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CustomCalendarDialog extends TitleAreaDialog {

    private Text          calendarName;
    private Text          scheduleText;
    private Text          scheduleEvaluation;
    private Button        btnEvaluate;

    protected CustomCalendarDialog(Shell parentShell) {
        super(parentShell);

    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Custom Calendar");
    }

    /**
     * Returns the name given to open or, after OK, the name typed into the dialog.
     */
    public String getID() {
        return id;
    }

    private String getRule() {
        return this.scheduleText.getText();
    }

    /**
     * Returns null and shows the parser's message when the rule does not parse, so getSchedule can
     * be null after OK.
     */
    private Schedule internalGetSchedule() {
        ScheduleEvaluation scheduleEvaluation = getScheduleEvaluation();
        Schedule schedule = null;
        try {
            schedule = scheduleEvaluation.parseSchedule(getRule());
        } catch (ScheduleResolutionException e) {
            setErrorMessage(e.getMessage());
        }

        return schedule;
    }

    /**
     * After OK this holds the schedule parsed from the rule text, not the one passed to open.
     */
    public Schedule getSchedule() {
        return schedule;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Custom Calender");
        Composite dialogArea = (Composite) super.createDialogArea(parent);
        Composite composite = new Composite(dialogArea, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        composite.setLayout(new GridLayout(2, false));

        Label lblCalendarName = new Label(composite, SWT.NONE);
        lblCalendarName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblCalendarName.setText("Calendar Name");

        calendarName = new Text(composite, SWT.BORDER);
        // only letters and digits are allowed in the calendar name
        calendarName.addVerifyListener(new VerifyListener() {

            @Override
            public void verifyText(VerifyEvent e) {
                // Text with more than one character, such as a paste, is filtered down to its
                // letters and digits, so pasting "a-b 1" inserts "ab1".
                if (e.text != null && e.text.length() > 1) {

                    StringBuilder s = new StringBuilder();
                    for (char c : e.text.toCharArray()) {
                        if (Character.isLetter(c) || Character.isDigit(c)) {
                            s.append(c);
                        }
                    }
                    e.text = s.toString();

                } else {
                    // A single typed character is rejected unless it is a letter or digit. Empty
                    // text, as sent for deletions, is still allowed.
                    e.doit = e.text != null && (e.text.isEmpty() || Character.isLetter(e.text.charAt(0)) || Character.isDigit(e.text.charAt(0)));
                }
            }
        });
        calendarName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblRule = new Label(composite, SWT.NONE);
        lblRule.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
        lblRule.setText("Rule");

        scheduleText = new Text(composite, SWT.BORDER | SWT.WRAP | SWT.MULTI);
        scheduleText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                // Each edit of the rule re-validates it and toggles the OK and Evaluate buttons
                // together.
                setPageComplete(validatePageComplete());
            }
        });
        GridData gd_text_1 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_text_1.heightHint = 75;
        scheduleText.setLayoutData(gd_text_1);

        Group group = new Group(composite, SWT.NONE);
        group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 2));
        group.setText("Evaluate");
        group.setLayout(new GridLayout(6, false));

        btnEvaluate = new Button(group, SWT.NONE);
        btnEvaluate.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                evaluate();
            }
        });
        btnEvaluate.setText("Evaluate");
        // Starts disabled; init enables it once a valid rule is present.
        btnEvaluate.setEnabled(false);

        Label label = new Label(group, SWT.NONE);
        GridData gd_label = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
        gd_label.minimumWidth = 60;
        label.setLayoutData(gd_label);
        label.setText("Range:");

        Label label_1 = new Label(group, SWT.NONE);
        label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        label_1.setText("From");

        fromDate = new DateTime(group, SWT.DROP_DOWN | SWT.BORDER);
        fromDate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

        Label label_2 = new Label(group, SWT.NONE);
        label_2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        label_2.setText("Until");

        untilDate = new DateTime(group, SWT.DROP_DOWN | SWT.BORDER);
        untilDate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

        scheduleEvaluation = new Text(group, SWT.BORDER | SWT.READ_ONLY | SWT.V_SCROLL | SWT.MULTI);
        GridData gd_text_2 = new GridData(SWT.FILL, SWT.CENTER, true, true, 6, 1);
        gd_text_2.heightHint = 80;
        scheduleEvaluation.setLayoutData(gd_text_2);

        return composite;
    }

    /**
     * First shows the parsed schedule's toString, then replaces it with the interval list. On a
     * parse or evaluation error the message is shown instead and evaluation stops. Each interval
     * is written on its own line as "[from, to]".
     */
    protected void evaluate() {
        ScheduleEvaluation scheduleEvaluation = Activator.getTimeManager().getTimeModellingService().getScheduleEvaluation();
        Schedule schedule;
        try {
            schedule = scheduleEvaluation.parseSchedule(getRule());
            this.scheduleEvaluation.setText(schedule.toString());
        } catch (ScheduleResolutionException e) {
            this.scheduleEvaluation.setText(e.getMessage());
            return;
        }

        ScheduleIntervalSet evaluatedSchedule;
        try {
            evaluatedSchedule = scheduleEvaluation.evaluateSchedule(schedule, getCalendarElement(fromDate), getCalendarElement(untilDate));
        } catch (ScheduleResolutionException e) {
            this.scheduleEvaluation.setText(e.getMessage());
            return;
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < evaluatedSchedule.getSize(); i++) {
            ScheduleInterval interval = evaluatedSchedule.getInterval(i);
            builder.append("[" + toString(interval.getFrom()) + ", " + toString(interval.getTo()) + "]");
            builder.append("\n");
        }
        this.scheduleEvaluation.setText(builder.toString());
    }

    DateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm:ss");

    private DateTime   untilDate;
    private DateTime   fromDate;
    private String     id;
    private Schedule   schedule;

    /**
     * Converts through a Calendar in the default time zone, then formats with the day.month.year
     * pattern above.
     */
    private String toString(CalendarElement cal) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(cal.getTimeInMillis());
        return format.format(calendar.getTime());
    }

    /**
     * getButton(OK) exists only after the button bar is created, which is why init runs from
     * createContents and not from createDialogArea.
     */
    public void setPageComplete(boolean complete) {
        getButton(OK).setEnabled(complete);
        btnEvaluate.setEnabled(complete);
    }

    /**
     * A blank rule is rejected outright. Otherwise the rule counts as valid only if it both parses
     * and evaluates over the single instant "now", which catches rules that parse but cannot be
     * resolved.
     */
    protected boolean validatePageComplete() {
        if (scheduleText.getText().trim().equals("")) {
            setErrorMessage("Please provide a valid schedule");
            return false;
        } else {
            ScheduleEvaluation scheduleEvaluation = getScheduleEvaluation();
            try {
                Schedule schedule = scheduleEvaluation.parseSchedule(getRule());
                CalendarElement now = getCalendarElement(Calendar.getInstance());
                scheduleEvaluation.evaluateSchedule(schedule, now, now);
            } catch (ScheduleResolutionException e) {
                setErrorMessage("Invalid Schedule: " + e.getMessage());
                return false;
            }
        }
        setErrorMessage(null);
        return true;
    }

    private ScheduleEvaluation getScheduleEvaluation() {
        ScheduleEvaluation scheduleEvaluation = Activator.getTimeManager().getTimeModellingService().getScheduleEvaluation();
        return scheduleEvaluation;
    }

    private CalendarElement getCalendarElement(Calendar calendar) {
        return new DefaultCalendarElement(calendar.getTimeInMillis());
    }

    private CalendarElement getCalendarElement(DateTime datePicker) {
        Calendar calendar = getCalendar(datePicker);
        return getCalendarElement(calendar);
    }

    /**
     * DateTime months are zero-based like Calendar.MONTH, so they carry over directly;
     * milliseconds are not set and keep the value from Calendar.getInstance().
     */
    private Calendar getCalendar(DateTime datePicker) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, datePicker.getYear());
        cal.set(Calendar.MONTH, datePicker.getMonth());
        cal.set(Calendar.DAY_OF_MONTH, datePicker.getDay());
        cal.set(Calendar.HOUR_OF_DAY, datePicker.getHours());
        cal.set(Calendar.MINUTE, datePicker.getMinutes());
        cal.set(Calendar.SECOND, datePicker.getSeconds());
        return cal;
    }

    @Override
    protected void okPressed() {
        // Runs before super.okPressed, which closes the dialog and disposes the widgets.
        id = calendarName.getText();
        schedule = internalGetSchedule();
        super.okPressed();
    }

    /**
     * Values stored here are applied by init once createContents has built the widgets.
     */
    public int open(String id, Schedule schedule) {
        this.id = id;
        this.schedule = schedule;
        return super.open();
    }

    @Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);
        init();
        return contents;
    }

    private void init() {
        // An existing calendar keeps its name: the field is filled and locked.
        if (id != null) {
            calendarName.setText(id);
            calendarName.setEnabled(false);
        }

        if (schedule != null) {
            scheduleText.setText(schedule.getRule());
        }

        setPageComplete(validatePageComplete());
        // Clears any error set while validating, so the dialog does not open showing an error; the
        // button states from validation are kept.
        setErrorMessage(null);
    }

}
