package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.sections;

import de.bellero.adept2.core.timemanager.TimeManager;
import de.bellero.adept2.core.timemanager.TimeModellingService;
import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.ActivityDuration;
import de.bellero.adept2.model.processmodel.timemodel.NodeTemporalInformation;
import de.bellero.adept2.model.processmodel.timemodel.TimeModelTools;
import de.bellero.adept2.model.timemodel.TimeModelFactory;
import de.bellero.adept2.model.timemodel.TimeModelOperations;
import de.bellero.adept2.ui.processvisualisation.preferences.LocalTimeModellingService;
import de.bellero.adept2.ui.processvisualisation.preferences.TimeModelPreferences;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.AbstractNodePropertySection;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.NodeTimeConstraintsSection;
import de.bellero.adept2.ui.processvisualisation.timeconstraints.Activator;
import de.bellero.adept2.ui.processvisualisation.widgets.GraphicalDurationWidget;
import de.bellero.adept2.ui.processvisualisation.widgets.TimePointWidget;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.Section;

public class ActivityDurationPropertySection extends AbstractNodePropertySection {
	private ActivityDuration activityDuration;
	private TimePointWidget flexibleMinSpinner;
	private TimePointWidget guardMinSpinner;
	private TimePointWidget guardMaxSpinner;
	private TimePointWidget flexibleMaxSpinner;
	private TimePointWidget expectedSpinner;
	private GraphicalDurationWidget graphicalWidget;
	private TimePointWidget contingencySpinner;
	private TimeModelOperations timeModelOperations;

	/**
	 * Instantiates a new activity duration section.
	 *
	 * @param propertySection
	 *            the property section
	 */
	public ActivityDurationPropertySection(NodeTimeConstraintsSection propertySection) {
		super(propertySection);
	}

	@Override
	protected void commit(NodeTemporalInformation nodeTemporalInformation) {
		// The edited object itself is handed over, and the section counts as unmodified
		// afterwards.
		nodeTemporalInformation.setActivityDuration(activityDuration);
		modified = false;
	}

	/**
	 * Handle the legacy data structure for further use in the {@link NodeTemporalInformation}.
	 *
	 * @param nodeTemporalInformation
	 *            the {@link NodeTemporalInformation} to enhance
	 */
	@Deprecated
	private void handleLegacyDataStructure(NodeTemporalInformation nodeTemporalInformation) {
		if (TimeModelTools.getStartFixedDate(getNode()) != null) {
			nodeTemporalInformation.setStartFixedDate(TimeModelTools.getStartFixedDate(getNode()));
		}
		if (TimeModelTools.getCompletionFixedDate(getNode()) != null) {
			nodeTemporalInformation.setCompletionFixedDate(TimeModelTools.getCompletionFixedDate(getNode()));
		}
		if (TimeModelTools.getStartSchedule(getNode()) != null) {
			nodeTemporalInformation.setStartSchedule(TimeModelTools.getStartSchedule(getNode()));
		}
		if (TimeModelTools.getCompletionSchedule(getNode()) != null) {
			nodeTemporalInformation.setCompletionSchedule(TimeModelTools.getCompletionSchedule(getNode()));
		}

		if (TimeModelTools.getStartValidityPeriod(getNode()) != null) {
			nodeTemporalInformation.setStartValidityPeriod(TimeModelTools.getStartValidityPeriod(getNode()));
		}
		if (TimeModelTools.getCompletionValidityPeriod(getNode()) != null) {
			nodeTemporalInformation.setCompletionValidityPeriod(TimeModelTools.getCompletionValidityPeriod(getNode()));
		}
	}

	@Override
	public void createControls(Composite parent) {
		// Create section
		Section section = createSection(parent, "Activity Duration",
				"Specify the allowed duration range of the activity. It is also possible to specify an expected duration.");

		// use the section as this part's composite
		setComposite(section);

		// Inner section "activity duration"
		Composite activityDurationClient = toolkit.createComposite(section);
		section.setClient(activityDurationClient);
		// Two columns: the spinner group on the left, the graphical view on the right.
		activityDurationClient.setLayout(new GridLayout(2, false));

		// Building inner elements for "activity duration"
		createActivityDurationWidgets(activityDurationClient);
		createGraphicalRepresentation(activityDurationClient);
	}

	private void createActivityDurationWidgets(Composite composite) {

		Composite activityDurationGroup = toolkit.createComposite(composite);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		activityDurationGroup.setLayoutData(gridData);
		GridLayout layout = new GridLayout(1, false);
		activityDurationGroup.setLayout(layout);

		// Validate every modified time point
		TimePointWidget.TimePointModifyListener activityDurationSelectionListener = new TimePointWidget.TimePointModifyListener() {
			@Override
			public void modifyTimePoint(TimePointWidget source, TimePoint newTimePoint) {
				validate(source);
			}
		};
		// create() returns a new GridData per widget; setVisibility changes exclude on each one,
		// so they must not be shared.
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

		Label separator = toolkit.createSeparator(activityDurationGroup, SWT.HORIZONTAL);

		// Spans all columns of the group layout, currently one.
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, layout.numColumns, 1));

		expectedSpinner = new TimePointWidget(activityDurationGroup, SWT.NONE, "Expected Duration", toolkit);
		expectedSpinner.setLayoutData(gridDataFactory.create());
		expectedSpinner.addModifyListener(activityDurationSelectionListener);
	}

	private void createGraphicalRepresentation(Composite parent) {
		// Add group
		Composite graphicalDurationGroup = toolkit.createGroup(parent, "Duration");
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		graphicalDurationGroup.setLayoutData(gridData);
		graphicalDurationGroup.setLayout(new GridLayout(1, false));

		// GraphicalDurationWidget for graphical view
		graphicalWidget = new GraphicalDurationWidget(graphicalDurationGroup, SWT.NONE, true, toolkit);
		// The graph takes up the remaining space, while the spinner group keeps its preferred
		// width.
		GridData graphGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		graphicalWidget.setLayoutData(graphGridData);
	}

	/**
	 * Validate the duration, consider relationships between duration values. and restrict their maximum/minimum possible value.
	 *
	 * @param spinner
	 *            the spinner which needs to be verified.
	 */
	protected void validate(TimePointWidget spinner) {
		// With no node shown there is no duration to edit, so edits are dropped and nothing is
		// marked modified.
		if (activityDuration == null) {
			return;
		}

		TimePoint minDuration = flexibleMinSpinner.getTimePoint();
		TimePoint guardMin = guardMinSpinner.getTimePoint();
		TimePoint guardMax = guardMaxSpinner.getTimePoint();
		TimePoint maxDuration = flexibleMaxSpinner.getTimePoint();
		TimePoint contingency = contingencySpinner.getTimePoint();

		// Only the edited value is clamped against the others; the other fields keep their values
		// even if they now conflict.
		TimePoint newDuration = spinner.getTimePoint();


		// Check expected
		if (spinner == expectedSpinner) {

			// check if new value is smaller than min
			if (minDuration != null && toTimeStamp(newDuration) < toTimeStamp(minDuration)) {
				newDuration = minDuration;
			}

			// check if new value is bigger than max
			if (maxDuration != null && toTimeStamp(newDuration) > toTimeStamp(maxDuration)) {
				newDuration = maxDuration;
			}

			expectedSpinner.setTimePoint(newDuration);
			activityDuration.setExpectedDuration(newDuration);
			graphicalWidget.setExpectedValue(newDuration);
		}

		// Check Min
		else if (spinner == flexibleMinSpinner) {


			//if the new value is bigger than guard min, then min is set to guard min
			if (guardMin != null && toTimeStamp(newDuration) > toTimeStamp(guardMin)) {
				newDuration = guardMin;
			}

			//if the new value is bigger than guard max, then set to guard max
			if (guardMax != null && toTimeStamp(newDuration) > toTimeStamp(guardMax)) {
				newDuration = guardMax;
			}

			//if the new value is bigger than max, then set min to max
			if (maxDuration != null && toTimeStamp(newDuration) > toTimeStamp(maxDuration)) {
				newDuration = maxDuration;
			}

			// set finalized min
			flexibleMinSpinner.setTimePoint(newDuration);
			activityDuration.setFlexibleMinimumDuration(newDuration);
			graphicalWidget.setFlexibleMinimumValue(newDuration);
		}

		// Check guard min
		else if (spinner == guardMinSpinner) {

			// if new guard min is bigger than max (duration), then guardMin is limited
			if (maxDuration != null && toTimeStamp(newDuration) > toTimeStamp(maxDuration)) {
				newDuration = maxDuration;
			}


			// if new guard min is smaller than min (duration), then guardMin is limited
			if (minDuration != null && toTimeStamp(newDuration) < toTimeStamp(minDuration)) {
				newDuration = minDuration;
			}

			// set
			guardMinSpinner.setTimePoint(newDuration);
			activityDuration.setGuardMinimumDuration(newDuration);
			graphicalWidget.setGuardMinimumValue(newDuration);
			TimeModelPreferences.getInstance();
		}

		//Check guard max
		else if (spinner == guardMaxSpinner) {

			// if new guard max is bigger than max (duration), then guardMax is limited
			if (maxDuration != null && toTimeStamp(newDuration) > toTimeStamp(maxDuration)) {
				newDuration = maxDuration;
			}

			// if new guard max is smaller than min (duration), then guardMax is limited
			if (minDuration != null && toTimeStamp(newDuration) < toTimeStamp(minDuration)) {
				newDuration = minDuration;
			}

			// set
			guardMaxSpinner.setTimePoint(newDuration);
			activityDuration.setGuardMaximumDuration(newDuration);
			graphicalWidget.setGuardMaximumValue(newDuration);
		}

		// Check max
		else if (spinner == flexibleMaxSpinner) {


			// if new max is smaller than guardMax, then set to guardMax
			if (guardMax != null && toTimeStamp(newDuration) < toTimeStamp(guardMax)) {
				newDuration = guardMax;
			}


			// if new max is smaller than guardMin, set to guardMin
			if (guardMin != null && toTimeStamp(newDuration) < toTimeStamp(guardMin)) {
				newDuration = guardMin;
			}


			// if new max is smaller than min, set to min
			if (minDuration != null && toTimeStamp(newDuration) < toTimeStamp(minDuration)) {
				newDuration = minDuration;
			}

			// set
			flexibleMaxSpinner.setTimePoint(newDuration);
			activityDuration.setFlexibleMaximumDuration(newDuration);
			graphicalWidget.setFlexibleMaximumValue(newDuration);
		} else if (spinner == contingencySpinner) {
			//If the contingency is less than guard max minus guard min, set it to that difference
			if (guardMin != null && guardMax != null) {
				if (toTimeStamp(guardMax) - toTimeStamp(guardMin) > toTimeStamp(contingency)) {
					TimeDistance newValue = timeModelOperations.convertToTimeDistance(guardMax)
							.sub(timeModelOperations.convertToTimeDistance(guardMin));
					newDuration = timeModelOperations.convertToTimePoint(newValue);
				}
			}
			contingencySpinner.setTimePoint(newDuration);
			activityDuration.setContingency(newDuration);
		}

		// Marked modified on every edit, even when clamping returned the old value.
		setModified();

		// redraw graphical representation of activity duration
		graphicalWidget.redraw();

	}

	/**
	 * A helper function that converts a {@link TimePoint} to seconds. <br>
	 */
	private long toTimeStamp(TimePoint timePoint) {
		return timeModelOperations.convertToSeconds(timePoint);
	}

	@Override
	public void setInput(Template template, Node node) {
		TimeModelPreferences preferences = TimeModelPreferences.getInstance();
		TimeManager timeManager = Activator.getTimeManager();
		TimeModellingService timeModellingService = new LocalTimeModellingService(timeManager, preferences);
		TimeModelFactory factory = timeModellingService.getTimeModelFactory();
		// toTimeStamp depends on these operations, so they must be in place before validate can
		// run.
		timeModelOperations = factory.getTimeModelOperations();
		super.setInput(template, node);

		if (node != null) {
			activityDuration = TimeModelTools.getActivityDuration(node);
			// A node without duration data gets a new empty one so edits have an object to write
			// into; commit then stores it on the node.
			if (activityDuration == null) {
				activityDuration = ModelViewer.createNew(ActivityDuration.class);
			}
		} else {
			activityDuration = null;
		}
		setDataToWidgets();
		// Reset after the widgets are filled, so loading a node never counts as a user edit,
		// whatever the widget updates triggered.
		modified = false;
	}


	private void setDataToWidgets() {
		TimeModelPreferences preferences = TimeModelPreferences.getInstance();
		if (activityDuration != null) {
			if (activityDuration.getExpectedDuration() != null) {
				expectedSpinner.setTimePoint(activityDuration.getExpectedDuration());
			} else {
				expectedSpinner.setTimePoint(null);
			}
			graphicalWidget.setExpectedValue(activityDuration.getExpectedDuration());


			if (activityDuration.getMinimumDuration() != null) {
				flexibleMinSpinner.setTimePoint(activityDuration.getMinimumDuration());
			} else {
				flexibleMinSpinner.setTimePoint(null);
			}

			graphicalWidget.setFlexibleMinimumValue(activityDuration.getMinimumDuration());


			if (activityDuration.getGuardMinimumDuration() != null) {
				guardMinSpinner.setTimePoint(activityDuration.getGuardMinimumDuration());
			} else {
				guardMinSpinner.setTimePoint(null);
			}
			graphicalWidget.setGuardMinimumValue(activityDuration.getGuardMinimumDuration());

			if (activityDuration.getGuardMaximumDuration() != null) {
				guardMaxSpinner.setTimePoint(activityDuration.getGuardMaximumDuration());
			} else {
				guardMaxSpinner.setTimePoint(null);
			}
			graphicalWidget.setGuardMaximumValue(activityDuration.getGuardMaximumDuration());

			if (activityDuration.getMaximumDuration() != null) {
				flexibleMaxSpinner.setTimePoint(activityDuration.getMaximumDuration());
			} else {
				flexibleMaxSpinner.setTimePoint(null);
			}

			graphicalWidget.setFlexibleMaximumValue(activityDuration.getMaximumDuration());


		} else {
			expectedSpinner.setTimePoint(null);
			flexibleMinSpinner.setTimePoint(null);
			guardMaxSpinner.setTimePoint(null);
			guardMinSpinner.setTimePoint(null);
			flexibleMaxSpinner.setTimePoint(null);


			graphicalWidget.setExpectedValue(null);
			graphicalWidget.setFlexibleMinimumValue(null);
			graphicalWidget.setGuardMaximumValue(null);
			graphicalWidget.setGuardMinimumValue(null);
			graphicalWidget.setFlexibleMaximumValue(null);
		}
		// Only guard maximum can become visible, and only for CSTNU_EXTENDED; contingency and
		// guard minimum stay hidden for every model type.
		boolean hasContingency = false;
		boolean hasMinGuard = false;
		boolean hasMaxGuard = false;
		switch (preferences.getTimeModelType()) {
		case CSTNU_EXTENDED:
			hasMaxGuard = true;
			break;
		default:
			break;
		}
		setVisibility(contingencySpinner, hasContingency);
		setVisibility(guardMinSpinner, hasMinGuard);
		setVisibility(guardMaxSpinner, hasMaxGuard);

		graphicalWidget.redraw();
	}

	/**
	 * Set the visibility of a {@link TimePointWidget} and exclude it from the layout (or include it) depending on the visiblity parameter.
	 *
	 * @param widget
	 *            the time point widget
	 * @param visible
	 *            the visibility
	 */
	private void setVisibility(TimePointWidget widget, boolean visible) {
		// The cast requires GridData as layout data, which createActivityDurationWidgets sets for
		// every spinner. With exclude set, a hidden widget takes no space in the grid.
		widget.setVisible(visible);
		((GridData) widget.getLayoutData()).exclude = !visible;
	}
}
