/*
 * Builds the only page of the default schedule wizard: a text field for the schedule expression, a
 * button opening the custom calendars dialog, and an evaluation group with a date range and a
 * read-only output area. Each edit to the schedule reruns validation, which parses the text and
 * evaluates it at the current instant. That result decides both page completion and whether
 * Evaluate is enabled. Evaluate parses the text again and lists the resulting intervals for the
 * chosen range, while getSchedule is what the wizard reads on finish.
 */
package de.bellero.adept2.ui.processvisualisation.wizards.scheduleRestricted.defaultimplementation;

import de.bellero.adept2.core.timemanager.ScheduleEvaluation;
import de.bellero.adept2.core.timemanager.ScheduleManager;
import de.bellero.adept2.core.timemanager.ScheduleResolutionException;
import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultCalendarElement;
import de.bellero.adept2.model.processmodel.timemodel.ScheduleRestrictedElement;
import de.bellero.adept2.model.timemodel.Schedule;
import de.bellero.adept2.model.timemodel.ScheduleInterval;
import de.bellero.adept2.model.timemodel.ScheduleIntervalSet;
import de.bellero.adept2.ui.processvisualisation.preferences.CustomCalendarsDialog;
import de.bellero.adept2.ui.processvisualisation.timeconstraints.Activator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Wizard page for editing the schedule of a schedule restricted element and
 * evaluating it over a date range.
 *
 *
 */
public class ScheduleRestrictedWizardSchedulePage extends WizardPage {

	private ScheduleRestrictedWizard parentWizard;
	private Text schedule;
	private Text scheduleEvaluation;
	private Button btnEvaluate;
	private DateTime untilDate;
	private DateTime fromDate;

	public ScheduleRestrictedWizardSchedulePage(ScheduleRestrictedWizard parentWizard) {
		super("ScheduleRestrictedWizardSchedulePage");
		setTitle("Schedule Restricted Element");
		setDescription("Please configure the schedule-based restriction for the activity.");

		this.parentWizard = parentWizard;
		// Turning help on gives the wizard dialog a help button; pressing it ends in performHelp
		// below.
		parentWizard.setHelpAvailable(true);
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, true);
		composite.setLayout(gl);

		Text description = new Text(composite, SWT.LEFT_TO_RIGHT | SWT.READ_ONLY);
		description.setText("Type in a restriction");
		description.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		schedule = new Text(composite, SWT.LEFT_TO_RIGHT | SWT.BORDER | SWT.WRAP | SWT.MULTI);
		GridData gridDataSchedule = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridDataSchedule.horizontalSpan = 4;
		gridDataSchedule.heightHint = 100;
		schedule.setLayoutData(gridDataSchedule);
		schedule.setEditable(true);
		// Every change to the text revalidates by parsing and evaluating the whole schedule, so
		// the page's error message follows the current text.
		schedule.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				setPageComplete(validatePageComplete());
			}
		});

		Button btnCustomCalendars = new Button(composite, SWT.NONE);
		btnCustomCalendars.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				CustomCalendarsDialog dialog = new CustomCalendarsDialog(getShell());
				// The dialog gets the schedule manager from the Activator's time modelling
				// service, and getScheduleManager is protected so a subclass can supply another
				// one.
				dialog.init(getScheduleManager());
				dialog.open();
			}
		});
		btnCustomCalendars.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		btnCustomCalendars.setText("Custom Calendars");

		Group grpEvaluate = new Group(composite, SWT.NONE);
		grpEvaluate.setLayout(new GridLayout(6, false));
		grpEvaluate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpEvaluate.setText("Evaluate");

		btnEvaluate = new Button(grpEvaluate, SWT.NONE);
		btnEvaluate.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				evaluate();
			}
		});
		// Stays disabled until validation succeeds; the setPageComplete override keeps it in step
		// with page completion.
		btnEvaluate.setEnabled(false);
		btnEvaluate.setText("Evaluate");

		Label lblRange = new Label(grpEvaluate, SWT.NONE);
		GridData gd_lblRange = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		gd_lblRange.minimumWidth = 60;
		lblRange.setLayoutData(gd_lblRange);
		lblRange.setText("Range:");

		Label lblFrom = new Label(grpEvaluate, SWT.NONE);
		lblFrom.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblFrom.setText("From");

		fromDate = new DateTime(grpEvaluate, SWT.BORDER | SWT.DROP_DOWN);
		fromDate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

		Label lblUntil = new Label(grpEvaluate, SWT.NONE);
		lblUntil.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblUntil.setText("Until");

		untilDate = new DateTime(grpEvaluate, SWT.BORDER | SWT.DROP_DOWN);
		untilDate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

		scheduleEvaluation = new Text(grpEvaluate, SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY | SWT.MULTI);
		GridData gd_scheduleEvaluation = new GridData(SWT.FILL, SWT.CENTER, true, true, 6, 1);
		gd_scheduleEvaluation.heightHint = 80;
		scheduleEvaluation.setLayoutData(gd_scheduleEvaluation);

		setControl(composite);
		// Registers a help context on the page control; performHelp fires SWT.Help on this control
		// to show it.
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(getControl(), "de.bellero.adept2.ui.processvisualisation.timeconstraints.ScheduleRestrictedElement");

		// Must run last, because it sets the schedule text and calls setPageComplete, which
		// touches btnEvaluate, so every widget must already exist.
		init();
	}

	protected ScheduleManager getScheduleManager() {
		return Activator.getTimeManager().getTimeModellingService().getScheduleManager();
	}

	private void init() {
		// Initialize components with existing values if available
		if (parentWizard.getScheduleRestrictedElement() != null) {
			ScheduleRestrictedElement scheduleRestrictedElement = parentWizard.getScheduleRestrictedElement();

			String scheduleString = scheduleRestrictedElement.getSchedule();
			if (scheduleString != null)
				schedule.setText(scheduleString);
			else
				schedule.setText("");
		}
		// Needed even without an existing element, because setText is then never called and the
		// modify listener never fires. An empty or null schedule leaves the page incomplete with
		// an error.
		setPageComplete(validatePageComplete());
	}

	@Override
	public void setPageComplete(boolean complete) {
		// Overridden so each completion change, whether from init or the modify listener, also
		// enables or disables Evaluate. Calling it before createControl has built btnEvaluate
		// would throw NullPointerException.
		super.setPageComplete(complete);
		btnEvaluate.setEnabled(complete);
	}

	public String getSchedule() {
		return schedule.getText();
	}

	private boolean validatePageComplete() {
		// Blank or whitespace-only text is rejected before any parsing.
		if (schedule.getText().trim().equals("")) {
			setErrorMessage("Please provide a valid schedule");
			return false;
		}
		ScheduleEvaluation scheduleEvaluation = 
				Activator.getTimeManager().getTimeModellingService().getScheduleEvaluation();
		try {
			// Evaluating over the zero-length range now..now checks that the parsed schedule also
			// resolves at evaluation time, not only that it parses; the result is discarded.
			Schedule schedule = scheduleEvaluation.parseSchedule(getSchedule());
			CalendarElement now = getCalendarElement(Calendar.getInstance());
			scheduleEvaluation.evaluateSchedule(schedule, now, now);
		} catch (ScheduleResolutionException e) {
			setErrorMessage("Invalid Schedule: " + e.getMessage());
			return false;
		}
		// Clearing the message on success removes any earlier error shown by the wizard dialog.
		setErrorMessage(null);
		return true;
	}

	protected void evaluate() {
		ScheduleEvaluation scheduleEvaluation = Activator.getTimeManager().getTimeModellingService().getScheduleEvaluation();
		Schedule schedule;
		try {
			schedule = scheduleEvaluation.parseSchedule(getSchedule());
			// The parsed schedule's text is shown first, but it is overwritten below by either the
			// interval list or the evaluation error.
			this.scheduleEvaluation.setText(schedule.toString());
		} catch (ScheduleResolutionException e) {
			this.scheduleEvaluation.setText(e.getMessage());
			return;
		}
		ScheduleIntervalSet evaluatedSchedule;
		try {
			// The range comes from the From and Until pickers; an evaluation error replaces the
			// output and stops here.
			evaluatedSchedule = scheduleEvaluation.evaluateSchedule(schedule, getCalendarElement(fromDate),
					getCalendarElement(untilDate));
		} catch (ScheduleResolutionException e) {
			this.scheduleEvaluation.setText(e.getMessage());
			return;
		}
		StringBuilder builder = new StringBuilder();
		// Each interval becomes one line in the form [dd.MM.yy HH:mm:ss, dd.MM.yy HH:mm:ss], so
		// three intervals give three lines and an empty set leaves the output blank.
		for (int i = 0; i < evaluatedSchedule.getSize(); i++) {
			ScheduleInterval interval = evaluatedSchedule.getInterval(i);
			builder.append("[" + toString(interval.getFrom()) + ", " + toString(interval.getTo()) + "]");
			builder.append("\n");
		}
		this.scheduleEvaluation.setText(builder.toString());
	}

	/**
	 * The pattern uses a two-digit year and a 24-hour clock, and every toString call on this page
	 * shares it.
	 */
	DateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm:ss");

	private String toString(CalendarElement cal) {
		Calendar calendar = Calendar.getInstance();
		// Converting through a Calendar in the default time zone makes the output show local time.
		calendar.setTimeInMillis(cal.getTimeInMillis());
		return format.format(calendar.getTime());
	}

	private CalendarElement getCalendarElement(DateTime datePicker) {
		Calendar calendar = getCalendar(datePicker);
		return getCalendarElement(calendar);
	}

	private DefaultCalendarElement getCalendarElement(Calendar calendar) {
		return new DefaultCalendarElement(calendar.getTimeInMillis());
	}

	private Calendar getCalendar(DateTime datePicker) {
		// Starts from the current instant and overwrites the date and time fields from the picker.
		// DateTime months are zero-based like Calendar.MONTH, so no shift is needed. MILLISECOND
		// is not set and keeps the current millisecond.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, datePicker.getYear());
		cal.set(Calendar.MONTH, datePicker.getMonth());
		cal.set(Calendar.DAY_OF_MONTH, datePicker.getDay());
		cal.set(Calendar.HOUR_OF_DAY, datePicker.getHours());
		cal.set(Calendar.MINUTE, datePicker.getMinutes());
		cal.set(Calendar.SECOND, datePicker.getSeconds());
		return cal;
	}

	public void performHelp() {
		// Fires SWT.Help on the page control, where the help system listener registered in
		// createControl opens the page's context help.
		getControl().notifyListeners(SWT.Help, new Event());
	}

}
