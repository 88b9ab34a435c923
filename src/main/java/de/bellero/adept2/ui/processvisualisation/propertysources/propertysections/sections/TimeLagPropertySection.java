/*
 * Edits the time lags of a constraint edge in a property section, with one expandable subsection
 * per RelationType and five TimePointWidgets in each. setInput loads the edge's lags that have at
 * least one value into the timeLags map, keyed by relation type. setDataToWidgets then copies
 * those values into the widgets. Each widget edit goes through validate, which updates or creates
 * the lag for that relation type and marks the section modified. commit drops the empty lags and
 * writes the rest to the temporal information. createControls must run before setInput, because
 * setDataToWidgets looks up the widget array for every relation type.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.sections;

import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.globals.TimeModelConstants.RelationType;
import de.bellero.adept2.model.processmodel.ConstraintEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.timemodel.ConstraintEdgeTemporalInformation;
import de.bellero.adept2.model.processmodel.timemodel.TimeLag;
import de.bellero.adept2.model.processmodel.timemodel.TimeModelTools;
import de.bellero.adept2.ui.processvisualisation.propertysources.propertysections.AbstractConstraintEdgePropertySection;
import de.bellero.adept2.ui.processvisualisation.widgets.TimePointWidget;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;

public class TimeLagPropertySection extends AbstractConstraintEdgePropertySection
{
	/**
	 * Indices into each five-element widget array. The widgets are created in a different order
	 * (minimum, upper minimum, lower maximum, maximum, expected), so always index by these
	 * constants.
	 */
	private static final int LOWER_MIN = 0;
	private static final int UPPER_MIN = 1;
	private static final int LOWER_MAX = 2;
	private static final int UPPER_MAX = 3;
	private static final int EXPECTED = 4;
	/**
	 * Lags by relation type. It is null when no edge is shown and is rebuilt on each setInput.
	 * validate may add entries whose values are all null, and commit removes such entries from
	 * this same map.
	 */
	private Map<RelationType, TimeLag> timeLags;

	/**
	 * Filled by createControls with one widget array per RelationType value, and never changed
	 * afterwards.
	 */
	private Map<RelationType, TimePointWidget[]> controls = new HashMap<>();

	public TimeLagPropertySection(AbstractPropertySection propertySection)
	{
		super(propertySection);
	}

	/**
	 * Empty lags are pruned here rather than when they are edited, so a lag whose values were all
	 * cleared in the widgets still stays in the map until commit.
	 */
	@Override
	protected void commit(ConstraintEdgeTemporalInformation edgeTemporalInformation)
	{
		// remove all time lags where no values are set
		Iterator<TimeLag> iter = timeLags.values().iterator();
		while (iter.hasNext())
		{
			TimeLag timeLag = iter.next();

			if (timeLag.getLowerMinimumTimeLag() == null && timeLag.getUpperMinimumTimeLag() == null
					&& timeLag.getLowerMaximumTimeLag() == null && timeLag.getUpperMaximumTimeLag() == null
					&& timeLag.getExpectedTimeLag() == null
					&& timeLag.getEscalationData() == null)
			{
				iter.remove();
			}
		}

		// This local array shadows the field and holds only the entries that survived pruning. For
		// example, with lags for two relation types where one has no values, the array has length
		// one.
		TimeLag[] timeLags = this.timeLags.values().toArray(
				new TimeLag[this.timeLags.values().size()]);
		edgeTemporalInformation.setTimeLags(timeLags);
		modified = false;
	}

	/**
	 * Builds the outer section and gives it a two-column, equal-width grid, so the per-relation
	 * subsections sit two to a row.
	 */
	@Override
	public void createControls(Composite parent)
	{
		Section section = createSection(
				parent,
				"Time Lag",
				"Add one or more time lags to this constraint edge. A time lag expresses a minimum and maximum temporal distance between the two activities connected by the constraint edge.");
		setComposite(section);

		Composite timeLagClient = toolkit.createComposite(section);
		section.setClient(timeLagClient);
		timeLagClient.setLayout(new GridLayout(2, true));

		// Every relation type needs its widgets, because setDataToWidgets and validate read
		// controls.get(r) without a null check.
		for (RelationType r : RelationType.values())
		{
			createTimeLagWidgets(timeLagClient, r);
		}
	}

	/**
	 * Replaces the map on every call. Unlike the check in commit, this filter ignores escalation
	 * data, so a stored lag that holds only escalation data is not loaded. The non-short-circuit |
	 * evaluates every getter but gives the same result as ||.
	 */
	@Override
	public void setInput(Template template, ConstraintEdge edge)
	{
		super.setInput(template, edge);

		if (edge != null)
		{
			timeLags = new HashMap<>();
			TimeLag[] lags = TimeModelTools.getTimeLags(edge);
			if (lags != null)
			{
				for (TimeLag timeLag : lags)
				{
					boolean set = (timeLag.getExpectedTimeLag() != null)
							| (timeLag.getLowerMinimumTimeLag() != null)
							| (timeLag.getLowerMaximumTimeLag() != null)
							| (timeLag.getUpperMinimumTimeLag() != null)
							| (timeLag.getUpperMaximumTimeLag() != null);
					if (set)
					{
						// If two lags share a relation type, the later one in the array replaces
						// the earlier one.
						this.timeLags.put(timeLag.getRelationType(), timeLag);
					}
				}
			}
		}
		else
			timeLags = null;
		setDataToWidgets();
		// Cleared after the widgets are filled, so any modification flagged while they are filled
		// does not survive.
		modified = false;
	}

	/**
	 * For each relation type, copies the five values into their widgets, or clears all five when
	 * there is no lag. The subsection is expanded only when at least one of the five values is
	 * non-null.
	 */
	private void setDataToWidgets()
	{
		for (RelationType r : RelationType.values())
		{

			TimePointWidget[] typeControls = controls.get(r);
			// The widget's parent is the group composite and its grandparent is the Section built
			// in createTimeLagWidgets. The cast relies on that nesting.
			Section sec = (Section) typeControls[0].getParent().getParent();

			TimeLag timeLag = null;
			if (timeLags != null)
				timeLag = timeLags.get(r);
			boolean set = false;
			if (timeLag == null)
			{
				for (TimePointWidget widget : typeControls)
				{
					widget.setTimePoint(null);
				}

			}
			else
			{
				if (timeLag.getExpectedTimeLag() != null)
				{
					typeControls[EXPECTED].setTimePoint(timeLag.getExpectedTimeLag());
					set = true;
				}
				else
					typeControls[EXPECTED].setTimePoint(null);
				if (timeLag.getLowerMinimumTimeLag() != null)
				{
					typeControls[LOWER_MIN].setTimePoint(timeLag.getLowerMinimumTimeLag());
					set = true;
				}
				else
					typeControls[LOWER_MIN].setTimePoint(null);
				if (timeLag.getLowerMaximumTimeLag() != null)
				{
					typeControls[LOWER_MAX].setTimePoint(timeLag.getLowerMaximumTimeLag());
					set = true;
				}
				else
					typeControls[LOWER_MAX].setTimePoint(null);
				if (timeLag.getUpperMinimumTimeLag() != null)
				{
					typeControls[UPPER_MIN].setTimePoint(timeLag.getUpperMinimumTimeLag());
					set = true;
				}
				else
					typeControls[UPPER_MIN].setTimePoint(null);
				if (timeLag.getUpperMaximumTimeLag() != null)
				{
					typeControls[UPPER_MAX].setTimePoint(timeLag.getUpperMaximumTimeLag());
					set = true;
				}
				else
					typeControls[UPPER_MAX].setTimePoint(null);

			}
			// For example, a lag that has only an expected value expands its subsection, while a
			// relation type with no lag is collapsed.
			sec.setExpanded(set);
		}
	}

	/**
	 * Creates a twistie section titled with the relation type, holding a one-column group of five
	 * widgets. All five share one listener that forwards to validate with this relation type. The
	 * widget array is registered in controls before the widgets are created.
	 */
	private void createTimeLagWidgets(Composite composite, final RelationType relationType)
	{

		final Section section = toolkit.createSection(composite, ExpandableComposite.TWISTIE
				| ExpandableComposite.TITLE_BAR | Section.DESCRIPTION);
		section.setText(relationType.toString());
		section.addExpansionListener(new IExpansionListener()
		{

			@Override
			public void expansionStateChanging(ExpansionEvent e)
			{
				// nothing to do
			}

			@Override
			public void expansionStateChanged(ExpansionEvent e)
			{
				// An expanded subsection spans three grid rows and a collapsed one spans one row.
				// The layout is then redone up the parent chain so the enclosing containers
				// resize.
				if (e.getState())
				{
					section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 3));
				}
				else
				{
					section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
				}
				section.layout();
				recursiveLayout(section.getParent());

			}
		});
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		section.setLayoutData(gridData);

		Composite timeLagGroup = toolkit.createComposite(section);
		section.setClient(timeLagGroup);
		timeLagGroup.setLayout(new GridLayout(1, false));

		TimePointWidget.TimePointModifyListener timeLagSelectionListener = new TimePointWidget.TimePointModifyListener()
		{
			@Override
			public void modifyTimePoint(TimePointWidget source, TimePoint newTimePoint)
			{
				validate(source, relationType);
			}
		};

		TimePointWidget[] typeControls = new TimePointWidget[5];
		controls.put(relationType, typeControls);
		// Each widget gets its layout data from create() or from a copy() of this factory. That
		// keeps the later exclude(true) from leaking into the visible widgets.
		GridDataFactory gridDataFactory = GridDataFactory.createFrom(new GridData(SWT.FILL,
				SWT.CENTER, true, false));

		typeControls[LOWER_MIN] = new TimePointWidget(timeLagGroup, SWT.NORMAL, "Minimum", toolkit);
		typeControls[LOWER_MIN].setLayoutData(gridDataFactory.create());
		typeControls[LOWER_MIN].addModifyListener(timeLagSelectionListener);

		typeControls[UPPER_MIN] = new TimePointWidget(timeLagGroup, SWT.NORMAL, "Upper Minimum",
				toolkit);
		// Upper minimum and lower maximum are excluded from the layout and hidden. They still get
		// listeners and are filled by setDataToWidgets, but only Minimum, Maximum and Expected can
		// be seen.
		typeControls[UPPER_MIN].setLayoutData(gridDataFactory.copy().exclude(true).create());
		typeControls[UPPER_MIN].addModifyListener(timeLagSelectionListener);
		typeControls[UPPER_MIN].setVisible(false);

		typeControls[LOWER_MAX] = new TimePointWidget(timeLagGroup, SWT.NORMAL, "Lower Maximum",
				toolkit);
		typeControls[LOWER_MAX].setLayoutData(gridDataFactory.copy().exclude(true).create());
		typeControls[LOWER_MAX].addModifyListener(timeLagSelectionListener);
		typeControls[LOWER_MAX].setVisible(false);
		typeControls[UPPER_MAX] = new TimePointWidget(timeLagGroup, SWT.NORMAL, "Maximum", toolkit);
		typeControls[UPPER_MAX].setLayoutData(gridDataFactory.create());
		typeControls[UPPER_MAX].addModifyListener(timeLagSelectionListener);

		// A horizontal separator divides the bound widgets from the expected value.
		Label label = new Label(timeLagGroup, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setLayoutData(gridDataFactory.create());
		typeControls[EXPECTED] = new TimePointWidget(timeLagGroup, SWT.NORMAL, "Expected", toolkit);
		typeControls[EXPECTED].setLayoutData(gridDataFactory.create());
		typeControls[EXPECTED].addModifyListener(timeLagSelectionListener);
	}

	/**
	 * Makes no range check. It finds which of the five widgets fired by comparing identities, so
	 * at most one setter runs. If there is no lag yet, it creates one through ModelViewer and
	 * stores it even when the value is null. For example, entering a Maximum for a relation type
	 * without a lag creates a lag holding only that upper maximum.
	 */
	protected void validate(TimePointWidget spinner, RelationType relationType)
	{
		// get the according time lag, or define a new one
		TimeLag timeLag = null;
		if (timeLags != null)
			timeLag = timeLags.get(relationType);
		if (timeLag == null)
		{
			timeLag = ModelViewer.createNew(TimeLag.class);
			timeLag.setRelationType(relationType);
		}

		TimePointWidget[] widgets = controls.get(relationType);
		TimePointWidget lowerMinSpinner = widgets[LOWER_MIN];
		TimePointWidget upperMinSpinner = widgets[UPPER_MIN];
		TimePointWidget lowerMaxSpinner = widgets[LOWER_MAX];
		TimePointWidget upperMaxSpinner = widgets[UPPER_MAX];
		TimePointWidget expectedSpinner = widgets[EXPECTED];

		// This is null when the widget is cleared, and the matching setter then stores null.
		TimePoint newDuration = spinner.getTimePoint();

		// set property of the time lag according to the given spinner
		if (spinner == expectedSpinner)
			timeLag.setExpectedTimeLag(newDuration);
		if (spinner == lowerMinSpinner)
			timeLag.setLowerMinimumTimeLag(newDuration);
		if (spinner == upperMinSpinner)
			timeLag.setUpperMinimumTimeLag(newDuration);
		if (spinner == lowerMaxSpinner)
			timeLag.setLowerMaximumTimeLag(newDuration);
		if (spinner == upperMaxSpinner)
			timeLag.setUpperMaximumTimeLag(newDuration);

		// The map is created lazily for the case where setInput received a null edge.
		if (timeLags == null)
			timeLags = new HashMap<>();
		timeLags.put(relationType, timeLag);

		setModified();
	}

	/**
	 * Transform a time point into the internal time format.
	 * 
	 * @param timePoint the time point
	 * @return a long representing the time point.
	 */
	private long toTimeStamp(TimePoint timePoint)
	{
		if (timePoint == null)
			return Long.MIN_VALUE;
		long minutes = 0;
		long hours = 0;
		long days = 0;
		long months = 0;
		if (timePoint.getMinutes() != Long.MIN_VALUE)
			minutes = timePoint.getMinutes();
		if (timePoint.getHours() != Long.MIN_VALUE)
			hours = timePoint.getHours();
		if (timePoint.getDays() != Long.MIN_VALUE)
			days = timePoint.getDays();
		if (timePoint.getMonths() != Long.MIN_VALUE)
			months = timePoint.getMonths();

		return (minutes + (hours + (days + months * 30) * 24) * 60) * 60 * 1000;
	}

	private TimePoint validateTimeLag(TimePointWidget spinner,
			TimePoint lowerMin,
			TimePoint upperMin,
			TimePoint lowerMax,
			TimePoint upperMax,
			TimePoint expected,
			TimePoint newDuration)
	{

		long newDurationL = toTimeStamp(newDuration);
		long lowerMinL = toTimeStamp(lowerMin);
		long upperMaxL = toTimeStamp(upperMax);
		long lowerMaxL = toTimeStamp(lowerMax);
		long upperMinL = toTimeStamp(upperMin);

		TimePointWidget[] typeControls = controls.get(null);
		TimePoint newValue = null;

		if (spinner == typeControls[EXPECTED])
		{
			if (newDurationL < lowerMinL)
			{
				newValue = lowerMin;
			}
			if (upperMax != null && newDurationL > upperMaxL)
			{
				newValue = upperMax;
			}
			if (upperMax == null && lowerMax != null && newDurationL > lowerMaxL)
			{
				newValue = lowerMax;
			}
		}

		if (spinner == typeControls[LOWER_MIN])
		{
			if (upperMin != null && newDurationL > upperMinL)
			{
				newValue = upperMin;
			}
			else if (lowerMax != null && newDurationL > lowerMaxL)
			{
				newValue = lowerMax;
			}
			else if (upperMin == null && lowerMax == null && upperMax != null
					&& newDurationL > upperMaxL)
			{
				newValue = upperMax;
			}
		}

		if (spinner == typeControls[UPPER_MIN])
		{
			if (lowerMin != null && newDurationL < lowerMinL)
			{
				newValue = lowerMin;
			}
			if (lowerMax != null && newDurationL > lowerMaxL)
			{
				newValue = lowerMax;
			}
			if (lowerMax == null && upperMax != null && newDurationL > upperMaxL)
			{
				newValue = upperMax;
			}
		}
		if (spinner == typeControls[LOWER_MAX])
		{
			if (newDurationL < upperMinL)
			{
				newValue = upperMin;
			}
			if (upperMax != null && newDurationL > upperMaxL)
			{
				newValue = upperMax;
			}
			if (upperMin == null && lowerMin != null && newDurationL < lowerMinL)
			{
				newValue = lowerMin;
			}
		}
		if (spinner == typeControls[UPPER_MAX])
		{
			if (newDurationL < lowerMaxL)
			{
				newValue = lowerMax;
			}
			if (lowerMax == null && newDurationL < upperMinL)
			{
				newValue = upperMin;
			}
			if (lowerMax == null && upperMin == null && lowerMin != null
					&& newDurationL < lowerMinL)
			{
				newValue = lowerMin;
			}
		}
		if (newValue != null && newDuration != null)
		{
			if (newValue.getMonths() > newDuration.getMonths())
			{
				newDuration.setMonths(newValue.getMonths());
			}
			else if (newValue.getDays() > newDuration.getDays())
			{
				newDuration.setDays(newValue.getDays());
			}
			else if (newValue.getHours() > newDuration.getHours())
			{
				newDuration.setHours(newValue.getHours());
			}
			else if (newValue.getMinutes() > newDuration.getMinutes())
				newDuration.setMinutes(newValue.getMinutes());
			else if (newValue.getSeconds() > newDuration.getSeconds())
				newDuration.setSeconds(newValue.getSeconds());
			return newDuration;
		}
		return null;
	}

	/**
	 * Lays out the given composite and then each ancestor in turn. It stops after laying out the
	 * first ScrolledComposite or Shell, or when there is no parent left.
	 */
	private void recursiveLayout(Composite composite)
	{
		composite.layout();

		if (composite instanceof ScrolledComposite || composite instanceof Shell)
			return;

		Composite parent = composite.getParent();
		if (parent != null)
			recursiveLayout(parent);
	}
}
