/*
 * Lets the user edit a process template's overall duration: flexible minimum and maximum, guard
 * minimum and maximum, contingency and expected duration, shown as spinners and in a graphical
 * widget. setInput loads the template's ProcessDuration, or a new one, into the widgets. Each
 * spinner edit passes through validate, which clamps it against the other bounds, writes it into
 * that ProcessDuration and redraws. The derive button runs template checks, then a background job
 * solves the template's temporal network and offers the computed bounds on the display thread.
 * commit cancels a running job and stores the ProcessDuration, while processDurationThread marks a
 * derivation in progress.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.sections;

import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheckRunner;
import de.bellero.adept2.core.timemanager.TimeManager;
import de.bellero.adept2.core.timemanager.TimeModellingService;
import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemporalTemplate;
import de.bellero.adept2.model.processmodel.timemodel.ProcessDuration;
import de.bellero.adept2.model.processmodel.timemodel.TemplateTemporalInformation;
import de.bellero.adept2.model.processmodel.timemodel.TimeModelTools;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.timemodel.GuardedInterval;
import de.bellero.adept2.model.timemodel.InconsistencyException;
import de.bellero.adept2.model.timemodel.TemplateTimeModel;
import de.bellero.adept2.model.timemodel.TimeModelFactory;
import de.bellero.adept2.model.timemodel.TimeModelOperations;
import de.bellero.adept2.model.timemodel.tcn.ChangeableTCN;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.TCNSolver;
import de.bellero.adept2.model.timemodel.tcn.TCNTemplateTimeModel;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.TCNAlgorithms;
import de.bellero.adept2.ui.dialogues.CheckReportDialogue;
import de.bellero.adept2.ui.processvisualisation.preferences.LocalTimeModellingService;
import de.bellero.adept2.ui.processvisualisation.preferences.TimeModelPreferences;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.AbstractTemplatePropertySection;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.TemplateTimeConstraintsSection;
import de.bellero.adept2.ui.processvisualisation.timeconstraints.Activator;
import de.bellero.adept2.ui.processvisualisation.widgets.GraphicalDurationWidget;
import de.bellero.adept2.ui.processvisualisation.widgets.TimePointWidget;
import de.bellero.adept2.util.CheckReport;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The toolkit, template and modified members used below are inherited, not declared here.
 */
public class TemplateDurationPropertySection extends AbstractTemplatePropertySection {

	/**
	 * The spinners are package-visible and are told apart by reference in validate and
	 * validateDurations, so each field must keep the widget created for it.
	 */
	TimePointWidget flexibleMinSpinner;
	TimePointWidget guardMinSpinner;
	TimePointWidget guardMaxSpinner;
	TimePointWidget flexibleMaxSpinner;
	TimePointWidget expectedSpinner;
	private GraphicalDurationWidget graphicalWidget;
	/**
	 * Model object that validate edits in place and commit hands to the template's temporal
	 * information; it is null only after setInput received a null template.
	 */
	private ProcessDuration processDuration;

	Section section;

	/**
	 * Non-null from scheduling until the job's run method exits, and calculateProcessDuration
	 * refuses a second start while it is set. It is written by the job thread and read on the UI
	 * thread.
	 */
	private Job processDurationThread;

	/**
	 * Filled and stored like the other spinners, but no bound check applies to it and its value is
	 * not passed to the graphical widget.
	 */
	private TimePointWidget contingencySpinner;

	public TemplateDurationPropertySection(TemplateTimeConstraintsSection propertySection) {
		super(propertySection);
	}

	@Override
	protected void commit(TemplateTemporalInformation templateTemporalInformation) {
		// Cancelling only sets the job's monitor, and the job checks it between its steps. A
		// result already posted to the display thread still shows its question dialog afterwards.
		abortCalculation();
		templateTemporalInformation.setProcessDuration(processDuration);
		// The model now holds the edited object, so the section counts as clean until the next
		// validate call marks it modified again.
		modified = false;
	}

	/**
	 * Leaves processDurationThread unchanged; the job clears it itself when run ends.
	 */
	private void abortCalculation() {
		if (processDurationThread != null) {
			processDurationThread.cancel();
		}
	}

	@Override
	public void createControls(Composite parent) {
		section = createSection(parent, "Process Duration",
				"In this Section you can specify the duration of the process");
		setComposite(section);

		Composite processDurationClient = toolkit.createComposite(section);
		section.setClient(processDurationClient);
		// Two columns: the formal spinner group on the left and the graphical view, which takes
		// the extra width, on the right.
		processDurationClient.setLayout(new GridLayout(2, false));

		createProcessDurationWidgets(processDurationClient);
		createGraphicalRepresentation(processDurationClient);
	}

	private void createProcessDurationWidgets(Composite composite) {
		Group activityDurationGroup = toolkit.createGroup(composite, "Formal View");
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		activityDurationGroup.setLayoutData(gridData);
		GridLayout layout = new GridLayout(1, false);
		activityDurationGroup.setLayout(layout);

		// One listener serves all six spinners and passes the edited widget on, so validate can
		// tell which value changed.
		TimePointWidget.TimePointModifyListener activityDurationSelectionListener = new TimePointWidget.TimePointModifyListener() {

			@Override
			public void modifyTimePoint(TimePointWidget source, TimePoint newTimePoint) {
				validate(source);
			}
		};
		// Each spinner gets its own GridData from the factory. setVisibility later casts and
		// changes that object, so the instances must not be shared.
		GridDataFactory gridDataFactory = GridDataFactory.createFrom(new GridData(SWT.FILL, SWT.CENTER, true, false));
		flexibleMinSpinner = new TimePointWidget(activityDurationGroup, SWT.NONE, "Minimum", toolkit);
		flexibleMinSpinner.setLayoutData(gridDataFactory.create());
		flexibleMinSpinner.addModifyListener(activityDurationSelectionListener);

		guardMinSpinner = new TimePointWidget(activityDurationGroup, SWT.NONE, "Guard Minimum", toolkit);
		guardMinSpinner.setLayoutData(gridDataFactory.create());
		guardMinSpinner.addModifyListener(activityDurationSelectionListener);

		guardMaxSpinner = new TimePointWidget(activityDurationGroup, SWT.NONE, "Guard Maximum", toolkit);
		guardMaxSpinner.setLayoutData(gridDataFactory.create());
		guardMaxSpinner.addModifyListener(activityDurationSelectionListener);

		flexibleMaxSpinner = new TimePointWidget(activityDurationGroup, SWT.NONE, "Maximum", toolkit);
		flexibleMaxSpinner.setLayoutData(gridDataFactory.create());
		flexibleMaxSpinner.addModifyListener(activityDurationSelectionListener);

		contingencySpinner = new TimePointWidget(activityDurationGroup, SWT.NONE, "Contingency", toolkit);
		contingencySpinner.setLayoutData(gridDataFactory.create());
		contingencySpinner.addModifyListener(activityDurationSelectionListener);

		Button updateButton = toolkit.createButton(activityDurationGroup, "Derive Duration from Template", SWT.PUSH);
		updateButton.setLayoutData(
				new GridData(SWT.END, SWT.CENTER, false, false, layout.numColumns - 1, 1));
		// Starts calculateProcessDuration; a default selection, such as pressing Enter on the
		// button, takes the same path through widgetDefaultSelected.
		updateButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				calculateProcessDuration();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		Label separator = toolkit.createSeparator(activityDurationGroup, SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, layout.numColumns, 1));

		// Kept apart from the bounds by the separator. validate clamps it into the flexible range,
		// or below the guard maximum when no flexible maximum is set.
		expectedSpinner = new TimePointWidget(activityDurationGroup, SWT.NONE, "Expected Duration", toolkit);
		expectedSpinner.addModifyListener(activityDurationSelectionListener);
		expectedSpinner.setLayoutData(gridDataFactory.create());
	}

	protected void calculateProcessDuration() {
		// check if we already run the calculation
		if (processDurationThread != null) {
			return;
		}

		// Runs the consistency, structure and basic modelling checks on the template before any
		// time model is built. The report is identified by the template's identifier with the host
		// name localhost.
		ProcessCheckService processChecks = Activator.getModellingClientService().getProcessChecks();
		ProcessTemplateCheckRunner testClientChecks = new ProcessTemplateCheckRunner(
				new ProcessTemplateCheck[] { processChecks.getConsistencyChecks(), processChecks.getStructureChecks(),
						processChecks.getBasicModellingChecks() });

		CheckReport checkReport = new CheckReport(ProcessElementIdentifierTools.getTemplateIdentifier(template, "localhost"));
		boolean result = testClientChecks.performCheck(template, new NodeRelations(template), checkReport);

		if (!result) {
			Shell shell = this.getComposite().getShell();
			String message = "Template does not fulfil basic checks, aborting!";

			CheckReportDialogue dialog = new CheckReportDialogue(shell, checkReport, message, 1,
					CheckReport.ResultType.WARNING);

			dialog.open();

			// Enum compareTo follows declaration order. After the dialog the job still starts when
			// the overall result is WARNING or a constant declared before it; any constant
			// declared after WARNING ends here.
			if (checkReport.getCheckResult().compareTo(CheckReport.ResultType.WARNING) > 0) {
				return;
			}
		}

		// The field is set before scheduling, so further clicks are ignored until the job's
		// finally block clears it.
		processDurationThread = new ProcessDurationJob("Calculating process duration");
		processDurationThread.schedule();
	}

	private void createGraphicalRepresentation(Composite composite) {
		Group graphicalDurationGroup = toolkit.createGroup(composite, "Graphical View");
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		graphicalDurationGroup.setLayoutData(gridData);
		graphicalDurationGroup.setLayout(new GridLayout(1, false));

		// Receives the same bound values as the spinners in setDataToWidgets and validate, and is
		// redrawn after each change.
		graphicalWidget = new GraphicalDurationWidget(graphicalDurationGroup, SWT.NONE, true, toolkit);
		GridData graphGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		graphicalWidget.setLayoutData(graphGridData);
	}

	protected void validate(TimePointWidget spinner) {
		// Without a template there is no ProcessDuration to write to, so the edit is dropped.
		if (getTemplate() == null) {
			return;
		}

		TimePoint flexibleMin = flexibleMinSpinner.getTimePoint();
		TimePoint guardedMin = guardMinSpinner.getTimePoint();
		TimePoint guardedMax = guardMaxSpinner.getTimePoint();
		TimePoint flexibleMax = flexibleMaxSpinner.getTimePoint();
		TimePoint expected = expectedSpinner.getTimePoint();
		// Only the edited widget's value is checked; the others are read just to serve as its
		// bounds.
		TimePoint newDuration = spinner.getTimePoint();

		TimePoint correctedDuration = validateDurations(spinner, flexibleMin, guardedMin, guardedMax, flexibleMax,
				expected, newDuration);

		// A non-null result is the edited value moved to the bound it broke, while null means the
		// value is kept as entered.
		if (correctedDuration != null) {
			spinner.setTimePoint(correctedDuration);
			newDuration = correctedDuration;
		}

		if (spinner == expectedSpinner) {
			processDuration.setExpectedDuration(newDuration);
			graphicalWidget.setExpectedValue(newDuration);
		} else if (spinner == flexibleMinSpinner) {
			processDuration.setFlexibleMinimumDuration(newDuration);
			graphicalWidget.setFlexibleMinimumValue(newDuration);
		} else if (spinner == guardMinSpinner) {
			processDuration.setGuardMinimumDuration(newDuration);
			graphicalWidget.setGuardMinimumValue(newDuration);
		} else if (spinner == guardMaxSpinner) {
			processDuration.setGuardMaximumDuration(newDuration);
			graphicalWidget.setGuardMaximumValue(newDuration);
		} else if (spinner == flexibleMaxSpinner) {
			processDuration.setFlexibleMaximumDuration(newDuration);
			graphicalWidget.setFlexibleMaximumValue(newDuration);
		}

		// Contingency goes into the model only and is not passed to the graphical widget.
		if (spinner == contingencySpinner) {
			processDuration.setContingency(newDuration);
		}

		// Marks the section dirty so the edit counts as unsaved.
		setModified();

		graphicalWidget.redraw();
	}

	/**
	 * Converts a TimePoint to milliseconds for comparing bounds. Null gives Long.MIN_VALUE, so an
	 * absent bound lies below every value. A unit holding Long.MIN_VALUE counts as zero, a month
	 * counts as 30 days and seconds are not part of the sum.
	 */
	private long toTimeStamp(TimePoint timePoint) {
		if (timePoint == null) {
			return Long.MIN_VALUE;
		}

		long minutes = 0;
		long hours = 0;
		long days = 0;
		long months = 0;

		if (timePoint.getMinutes() != Long.MIN_VALUE) {
			minutes = timePoint.getMinutes();
		}
		if (timePoint.getHours() != Long.MIN_VALUE) {
			hours = timePoint.getHours();
		}
		if (timePoint.getDays() != Long.MIN_VALUE) {
			days = timePoint.getDays();
		}
		if (timePoint.getMonths() != Long.MIN_VALUE) {
			months = timePoint.getMonths();
		}

		// Example: 1 month, 2 days, 3 hours and 4 minutes give 32 days, 771 hours, 46264 minutes
		// and so 2775840000 ms.
		return (minutes + (hours + (days + months * 30) * 24) * 60) * 60 * 1000;
	}

	/**
	 * Finds the bound the edited value breaks and moves the value to it. Since toTimeStamp maps
	 * null to Long.MIN_VALUE, a missing lower bound never triggers, while upper bounds are
	 * null-checked explicitly. The guard minimum and contingency spinners have no branch, so they
	 * always get null.
	 */
	private TimePoint validateDurations(TimePointWidget spinner, TimePoint flexibleMin, TimePoint guardedMin,
			TimePoint guardedMax, TimePoint flexibleMax, TimePoint expected, TimePoint newDuration) {

		long newDurationL = toTimeStamp(newDuration);
		long flexibleMinL = toTimeStamp(flexibleMin);
		long flexibleMaxL = toTimeStamp(flexibleMax);
		long guardedMaxL = toTimeStamp(guardedMax);

		TimePoint newValue = null;

		// Expected duration is raised when below the flexible minimum. It is lowered when above
		// the flexible maximum, or above the guard maximum when no flexible maximum exists. The
		// upper checks run last and win if both apply.
		if (spinner == expectedSpinner) {
			if (newDurationL < flexibleMinL) {
				newValue = flexibleMin;
			}

			if (flexibleMax != null && newDurationL > flexibleMaxL) {
				newValue = flexibleMax;
			}

			if (flexibleMax == null && guardedMax != null && newDurationL > guardedMaxL) {
				newValue = guardedMax;
			}
		} else if (spinner == flexibleMinSpinner) {
			if (guardedMax != null && newDurationL > guardedMaxL) {
				newValue = guardedMax;
			} else if (guardedMax == null && flexibleMax != null && newDurationL > flexibleMaxL) {
				newValue = flexibleMax;
			}
		} else if (spinner == guardMaxSpinner) {
			if (flexibleMax != null && newDurationL > flexibleMaxL) {
				newValue = flexibleMax;
			}

			if (flexibleMin != null && newDurationL < flexibleMinL) {
				newValue = flexibleMin;
			}
		} else if (spinner == flexibleMaxSpinner) {
			if (newDurationL < guardedMaxL) {
				newValue = guardedMax;
			}

			if (guardedMax == null && flexibleMin != null && newDurationL < flexibleMinL) {
				newValue = flexibleMin;
			}
		}

		// An exceeded upper bound is taken over unit by unit. For a lower bound, units are compared
		// from months down to seconds, and only the first unit in which the bound is larger is
		// raised. The other units of newDuration stay as they were.
		if (newValue != null && newDuration != null) {
			// newDuration is changed in place and returned. Example for a lower bound of 1 day
			// with 20 hours entered: months match and the bound's day count is larger, so only
			// days change, giving 1 day and 20 hours.
			if (newDurationL > toTimeStamp(newValue)) {
				newDuration.setMonths(newValue.getMonths());
				newDuration.setDays(newValue.getDays());
				newDuration.setHours(newValue.getHours());
				newDuration.setMinutes(newValue.getMinutes());
				newDuration.setSeconds(newValue.getSeconds());
			} else if (newValue.getMonths() > newDuration.getMonths()) {
				newDuration.setMonths(newValue.getMonths());
			} else if (newValue.getDays() > newDuration.getDays()) {
				newDuration.setDays(newValue.getDays());
			} else if (newValue.getHours() > newDuration.getHours()) {
				newDuration.setHours(newValue.getHours());
			} else if (newValue.getMinutes() > newDuration.getMinutes()) {
				newDuration.setMinutes(newValue.getMinutes());
			} else if (newValue.getSeconds() > newDuration.getSeconds()) {
				newDuration.setSeconds(newValue.getSeconds());
			}
		} else {
			// Also reached when no bound was broken or the edited widget holds no value.
			newDuration = null;
		}

		return newDuration;
	}

	@Override
	public void setInput(Template template) {
		// A derivation started for the previous template is cancelled first, so it stops at its
		// next check.
		abortCalculation();

		super.setInput(template);
		if (template != null) {
			// A template without a stored duration gets a new instance from ModelViewer.createNew,
			// which only commit hands to the template's temporal information.
			processDuration = TimeModelTools.getProcessDuration(template);
			if (processDuration == null) {
				processDuration = ModelViewer.createNew(ProcessDuration.class);
			}
		} else {
			processDuration = null;
		}

		setDataToWidgets();
		// Cleared after the widgets are filled, so a freshly loaded template starts unmodified.
		modified = false;
	}

	/**
	 * Copies processDuration into the spinners and graph, or clears them all when there is none.
	 * It then shows or hides the guard and contingency spinners by the preferred time model type.
	 */
	private void setDataToWidgets() {
		TimeModelPreferences preferences = TimeModelPreferences.getInstance();

		if (processDuration != null) {
			expectedSpinner.setTimePoint(processDuration.getExpectedDuration());
			graphicalWidget.setExpectedValue(processDuration.getExpectedDuration());
			flexibleMinSpinner.setTimePoint(processDuration.getMinimumDuration());
			graphicalWidget.setFlexibleMinimumValue(processDuration.getMinimumDuration());
			guardMinSpinner.setTimePoint(processDuration.getGuardMinimumDuration());
			graphicalWidget.setGuardMinimumValue(processDuration.getGuardMinimumDuration());
			guardMaxSpinner.setTimePoint(processDuration.getGuardMaximumDuration());
			graphicalWidget.setGuardMaximumValue(processDuration.getGuardMaximumDuration());
			flexibleMaxSpinner.setTimePoint(processDuration.getMaximumDuration());
			graphicalWidget.setFlexibleMaximumValue(processDuration.getMaximumDuration());
			contingencySpinner.setTimePoint(processDuration.getContingency());
		} else {
			expectedSpinner.setTimePoint(null);
			flexibleMinSpinner.setTimePoint(null);
			guardMinSpinner.setTimePoint(null);
			guardMaxSpinner.setTimePoint(null);
			flexibleMaxSpinner.setTimePoint(null);
			contingencySpinner.setTimePoint(null);
			graphicalWidget.setExpectedValue(null);
			graphicalWidget.setFlexibleMinimumValue(null);
			graphicalWidget.setGuardMinimumValue(null);
			graphicalWidget.setGuardMaximumValue(null);
			graphicalWidget.setFlexibleMaximumValue(null);
		}

		// Contingency and guard minimum stay hidden for every model type. The guard maximum is
		// shown only for CSTNU_EXTENDED, whose case falls through to default.
		boolean hasContingency = false;
		boolean hasMinGuard = false;
		boolean hasMaxGuard = false;

		switch (preferences.getTimeModelType()) {
		case CSTNU_EXTENDED:
			hasMaxGuard = true;
		default:
			break;
		}

		setVisibility(contingencySpinner, hasContingency);
		setVisibility(guardMinSpinner, hasMinGuard);
		setVisibility(guardMaxSpinner, hasMaxGuard);

		graphicalWidget.redraw();
	}

	/**
	 * Setting exclude as well makes the hidden widget take no space in the GridLayout. This
	 * requires GridData layout data, which createProcessDurationWidgets gives every spinner.
	 */
	private void setVisibility(TimePointWidget widget, boolean visible) {
		widget.setVisible(visible);
		((GridData) widget.getLayoutData()).exclude = !visible;
	}

	@Override
	public void dispose() {
		super.dispose();

		if (processDurationThread != null) {
			abortCalculation();
		}
	}

	/**
	 * Runs the derivation off the UI thread; setUser(true) marks it as user-initiated, so the
	 * workbench shows its progress.
	 */
	private final class ProcessDurationJob extends Job {

		private ProcessDurationJob(String name) {
			super(name);
			this.setUser(true);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {

			TimeModelPreferences preferences = TimeModelPreferences.getInstance();

			TimeManager timeManager = Activator.getTimeManager();
			// A local time modelling service, built from the time manager and the current
			// preferences, supplies the factory for the temporal template, its time model and the
			// operations on it.
			TimeModellingService timeModellingService = new LocalTimeModellingService(timeManager, preferences);
			TimeModelFactory factory = timeModellingService.getTimeModelFactory();
			try {
				TemporalTemplate temporalTemplate = factory.createTemporalTemplate(template);
				TemplateTimeModel timeModel = factory.createTimeModelForTemplate(temporalTemplate);
				TimeModelOperations timeModelOperations = factory.getTimeModelOperations();

				// Cancellation is checked between the expensive steps because cancel only sets the
				// monitor. A returned CANCEL_STATUS still passes through the finally block.
				if (Thread.currentThread().isInterrupted() || monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}

				try {
					// The cast expects a TCN-based model from the factory; any other model ends in
					// the generic error status below through its ClassCastException.
					TCNTemplateTimeModel tcnTemplateTimeModel = (TCNTemplateTimeModel) timeModel;
					TCN<LabeledTimePoint, LabeledEdge> cstnu = tcnTemplateTimeModel.getBaseTimeModel();
					// Throws InconsistencyException when the network cannot be solved, which is
					// reported as the process not being controllable.
					doCheckConsistency(monitor, cstnu);

					if (Thread.currentThread().isInterrupted() || monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}

					// Yields the flexible and guarded minimum and maximum plus the contingency
					// that the dialog offers.
					GuardedInterval<TimeDistance> restrictableDuration = timeModelOperations
							.getRestrictableProcessDuration(timeModel);

					if (Thread.currentThread().isInterrupted() || monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}

					// Widgets may only be touched on the display thread, so the question and the
					// widget updates are queued there.
					Display.getDefault().asyncExec(new Runnable() {

						@Override
						public void run() {
							StringBuilder stringBuilder = new StringBuilder();
							stringBuilder.append("The duration of the process has been determined as:\n");
							stringBuilder.append("Overall Duration:\t");
							stringBuilder.append("[[").append(restrictableDuration.getFlexibleMinimum()).append(", ")
									.append(restrictableDuration.getGuardedMinimum()).append("] [")
									.append(restrictableDuration.getGuardedMaximum()).append(", ")
									.append(restrictableDuration.getFlexibleMaximum()).append("]]");
							stringBuilder.append("\n").append("Contingency:\t  ")
									.append(restrictableDuration.getContingency());
							stringBuilder.append("\n\nDo you want to use these value?");

							// The values are taken over only when the user answers yes; the
							// expected duration is left untouched.
							if (MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), "Process Duration",
									stringBuilder.toString())) {

								TimePoint flexibleMinDuration = timeModelOperations
										.convertToTimePoint(restrictableDuration.getFlexibleMinimum());
								TimePoint guardMinDuration = timeModelOperations
										.convertToTimePoint(restrictableDuration.getGuardedMinimum());
								TimePoint guardMaxDuration = timeModelOperations
										.convertToTimePoint(restrictableDuration.getGuardedMaximum());
								TimePoint flexibleMaxDuration = timeModelOperations
										.convertToTimePoint(restrictableDuration.getFlexibleMaximum());

								flexibleMinSpinner.setTimePoint(flexibleMinDuration);
								guardMinSpinner.setTimePoint(guardMinDuration);
								guardMaxSpinner.setTimePoint(guardMaxDuration);
								flexibleMaxSpinner.setTimePoint(flexibleMaxDuration);

								contingencySpinner
										.setTimePoint(timeModelOperations
												.convertToTimePoint(restrictableDuration.getContingency()));

								// All five spinners are filled before any validate call, so each
								// value is checked against the new bounds and then written to
								// processDuration and the graph.
								TemplateDurationPropertySection.this.validate(flexibleMinSpinner);
								TemplateDurationPropertySection.this.validate(guardMinSpinner);
								TemplateDurationPropertySection.this.validate(guardMaxSpinner);
								TemplateDurationPropertySection.this.validate(flexibleMaxSpinner);
								TemplateDurationPropertySection.this.validate(contingencySpinner);
							}
						}
					});
				} catch (InconsistencyException e) {
					String errorMessage = "The process duration could not be calculated because the process is not controllable!";
					return new Status(IStatus.ERROR, "de.bellero.adept2.ui.processvisualisation.timeconstraints",
							errorMessage, e);
				}
			} catch (Exception e) {
				return new Status(IStatus.ERROR, "de.bellero.adept2.ui.processvisualisation.timeconstraints",
						"Some unexpected error occurred!", e);
			} finally {
				// Runs on every exit, including the cancel returns, so a new derivation can be
				// started afterwards.
				processDurationThread = null;
			}

			return Status.OK_STATUS;
		}

		/**
		 * Runs the TCN solver on the network, which must be a ChangeableTCN. Progress is reported
		 * as 1 unit before solving and 10 after, even when solve throws.
		 */
		protected void doCheckConsistency(IProgressMonitor monitor, TCN<LabeledTimePoint, LabeledEdge> cstnu)
				throws InterruptedException, InconsistencyException {
			TCNSolver<LabeledTimePoint, LabeledValueSet, LabeledEdge> solver = TCNAlgorithms.getSolver(cstnu);
			try {
				ChangeableTCN<LabeledTimePoint, LabeledEdge> result = (ChangeableTCN<LabeledTimePoint, LabeledEdge>) cstnu;
				monitor.worked(1);
				try {
					solver.solve(result);
				} finally {
					monitor.worked(10);
				}
			} catch (InconsistencyException e) {
				throw e;
			} catch (InterruptedException e) {
				throw e;
			}
		}
	}
}
