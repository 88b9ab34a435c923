/*
 * Builds the text, tooltips and line styling for the ConstraintPair connections of the
 * single-arrow view, and hands every other element to the superclass. getText gathers the labels
 * used by either edge of a pair and, for each one, calls appendValuesForLabel. That method reduces
 * each edge's value set to one value through scenarioProjection, negates the backward result to
 * get the lower bound, and formats any contingent values. labelType, read once from the
 * preferences, picks between the guarded and the inline format. getToolTip lists the raw values
 * and then appends the getText output.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.editors;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValueWithContingency;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValue;
import de.tortero.dbis.bellero.time.ui.cstnueditor.preferences.CSTNUEditorPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.draw2d.Graphics;
import org.eclipse.zest.core.widgets.GraphConnection;

/**
 * Implements the label provider for the single directed arrow representation of the CSTNU, labelling the ConstraintPair-edges with the
 * values of both directions.
 * 
 */
public class SingleArrowCSTNULabelProvider extends CSTNULabelProvider
{

	/**
	 * Only the constructor assigns this, so changing the preference after construction does not
	 * affect an existing provider.
	 */
	private CSTNUEditorPreferences.SingleArrowType	labelType;


	/**
	 * Creates a label provider from the given editor preferences. On creation of this provider, the labelType of the provider is set from the
	 * editorPreferences.
	 * 
	 * @param editorPreferences
	 */
	public SingleArrowCSTNULabelProvider(CSTNUEditorPreferences editorPreferences)
	{
		super(editorPreferences);
		this.labelType = editorPreferences.getSingleArrowType();
	}

	@Override
	public void selfStyleConnection(Object element, GraphConnection connection)
	{
		// The superclass styling runs first so the pair-specific settings below override it. The
		// checks also run in a fixed order: a pair that is both control and contingent keeps width
		// 2 but takes the contingent colour, and an implicit pair ends up dashed in the implicit
		// colour whatever else applies.
		super.selfStyleConnection(element, connection);
		if (element instanceof SingleArrowCSTNUContentProvider.ConstraintPair)
		{
			SingleArrowCSTNUContentProvider.ConstraintPair pair = (SingleArrowCSTNUContentProvider.ConstraintPair) element;

			if (pair.isControlEdge())
			{
				connection.setLineColor(this.controlEdgeColor);
				connection.setLineWidth(2);
			}
			if (pair.isContingent())
			{
				connection.setLineColor(this.contingentEdgeColor);
			}
			if (pair.isImplicit())
			{
				connection.setLineStyle(Graphics.LINE_DASH);
				connection.setLineColor(this.implicitEdgeColor);
			}

			// The arrowhead flag comes from the forward edge when one is present, otherwise from
			// the backward edge.
			if (pair.isContingentDuration())
			{
				this.createTargetDecoration(connection, true);
			}
			else
			{
				this.createTargetDecoration(connection, false);
			}
		}
	}

	@Override
	public String getToolTip(Object element)
	{
		if (element instanceof SingleArrowCSTNUContentProvider.ConstraintPair)
		{
			SingleArrowCSTNUContentProvider.ConstraintPair pair = (SingleArrowCSTNUContentProvider.ConstraintPair) element;

			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(pair.getSourceNode());
			stringBuilder.append(" -> ");
			stringBuilder.append(pair.getTargetNode());

			// Print values of edges
			stringBuilder.append("\nValues:");
			// Values are printed as stored, so the backward section shows the reverse-direction
			// values without the negation that getText applies.
			stringBuilder.append("\n   -->");
			if (pair.getForward() != null)
			{
				for (LabeledValue value : pair.getForward().getValue().getLabeledValues())
				{
					stringBuilder.append("\t");
					stringBuilder.append(value);
					stringBuilder.append("\n");
				}
			}
			stringBuilder.append("\n   <--");
			if (pair.getBackward() != null)
			{
				for (LabeledValue value : pair.getBackward().getValue().getLabeledValues())
				{
					stringBuilder.append("\t");
					stringBuilder.append(value);
					stringBuilder.append("\n");
				}
			}

			// In addition, print scenario specific projections.
			stringBuilder.append("\nScenario Projections:\n");
			// Each scenario projection from getText already ends with its own newline.
			stringBuilder.append(getText(element));

			return stringBuilder.toString();
		}
		else
		{
			return super.getToolTip(element);
		}
	}

	@Override
	public String getText(Object element)
	{
		if (element instanceof SingleArrowCSTNUContentProvider.ConstraintPair)
		{
			SingleArrowCSTNUContentProvider.ConstraintPair pair = (SingleArrowCSTNUContentProvider.ConstraintPair) element;

			// Iterate over all scenarios where values have been set
			Set<Label> labels = new HashSet<Label>();

			if (pair.getForward() != null)
			{
				labels.addAll(Arrays.asList(pair.getForward().getValue().getLabels()));
			}
			if (pair.getBackward() != null)
			{
				labels.addAll(Arrays.asList(pair.getBackward().getValue().getLabels()));
			}

			StringBuilder s = new StringBuilder(120);
			// Labels found on both edges appear only once because the set removes duplicates, but
			// HashSet iteration order is unspecified, so the order of lines can vary. A pair whose
			// edges carry no labels produces an empty string.
			for (Label label : labels)
			{
				this.appendValuesForLabel(pair, s, label);

				s.append('\n');
			}

			return s.toString();
		}
		else
		{
			return super.getText(element);
		}
	}

	/**
	 * Appends a guarded value to the label. If both contingent values are set, nested intervals are printed; otherwise the flexible interval
	 * followed by the prefixed contingent values.
	 */
	private void appendGuardedValues(StringBuilder s, Label label, String flexMinStr, String flexMaxStr, String contMinPref,
			String contMinStr, String contMaxPref, String contMaxStr, String contingencyValue)
	{
		s.append(getObservationBinding(label)).append(": ");
		s.append('[');
		// Nested intervals are printed only when both contingent strings are present. For example,
		// flexible bounds 2 and 10 with contingent strings 4 and 6 print as "[[2, 4], [6, 10]]",
		// followed by the contingency marker when one is set.
		if (!contMinStr.isEmpty() && !contMaxStr.isEmpty())
		{
			s.append('[').append(flexMinStr).append(", ").append(contMinStr).append(']');
			s.append(", ");
			s.append('[').append(contMaxStr).append(", ").append(flexMaxStr).append(']');
			s.append(']');
			if (!contingencyValue.isEmpty())
			{
				s.append("\u2195");
				s.append(contingencyValue);
			}
		}
		else
		{
			// With at most one contingent value, the flexible interval is printed alone, followed
			// by the prefixed value, e.g. "[2, 10] c:4".
			s.append(flexMinStr).append(", ").append(flexMaxStr).append(']');
			if (!contMinStr.isEmpty())
			{
				s.append(" ").append(contMinPref).append(contMinStr);
			}
			if (!contMaxStr.isEmpty())
			{
				s.append(" ").append(contMaxPref).append(contMaxStr);
			}
		}

	}

	/**
	 * Appends the values to the label, printing the contingent values in inner brackets between the flexible minimum and maximum, followed by
	 * the contingency if set.
	 * 
	 * @param s
	 * @param label
	 * @param flexMinStr
	 * @param flexMaxStr
	 * @param contMinStr
	 * @param contMaxStr
	 * @param contingencyValue
	 */
	private void appendValues(StringBuilder s, Label label, String flexMinStr, String flexMaxStr, String contMinStr, String contMaxStr,
			String contingencyValue)
	{

		s.append(getObservationBinding(label)).append(": ");
		s.append('[');

		s.append(flexMinStr);
		// The inner bracket opens whenever either contingent string is present, and the check at
		// the matching close uses the same condition, so the brackets stay balanced. With flexible
		// bounds 2 and 10, contMinStr "c:4" and an empty contMaxStr, the result is "[2 [c:4, ]
		// 10]".
		if (!contMinStr.isEmpty() || !contMaxStr.isEmpty())
		{
			s.append(' ').append('[').append(contMinStr);
		}
		s.append(',').append(' ');
		if (!contMinStr.isEmpty() || !contMaxStr.isEmpty())
		{
			s.append(contMaxStr).append(']').append(' ');
		}
		s.append(flexMaxStr).append(']');
		if (!contingencyValue.isEmpty())
		{
			// Append contingency
			s.append("\u2195");
			s.append(contingencyValue);
		}
	}

	private void appendValuesForLabel(SingleArrowCSTNUContentProvider.ConstraintPair pair, StringBuilder s, Label label)
	{
		LabeledValue value;

		// Negative edge
		String flexMinStr;
		// Empty strings mean "no contingent data". Both formatters test for exactly this with
		// isEmpty.
		String contMinStr = "";
		String contMinPref = "";
		String contMaxStr = "";
		String contMaxPref = "";
		String guardContValue = "";

		if (pair.getBackward() != null)
		{
			// The backward edge bounds the reverse distance, so negating its projected minimum
			// gives the lower bound: a backward minimum of 5 becomes -5. An infinite result, as
			// when no value is subsumed, prints as "-∞".
			value = this.scenarioProjection(label, pair.getBackward().getValue(), false);
			TimeDistance flexMinValue = value.getValue().neg();
			flexMinStr = flexMinValue.isInfinity() ? "-\u221e" : getValueString(flexMinValue);
			if (pair.getBackward().isContingent())
			{
				// A second projection over contingent values only. The instanceof check leaves
				// contMaxStr empty when the projection returns a value that is not contingent.
				value = this.scenarioProjection(label, pair.getBackward().getValue(), true);
				if (value instanceof ContingentLabeledValue)
				{
					ContingentLabeledValue contingentLabeledValue = ((ContingentLabeledValue) value);
					TimeDistance contMaxValue = contingentLabeledValue.getContingentValue().neg();
					contMaxStr = getValueString(contMaxValue);
					contMaxPref = getCaseLabel(contingentLabeledValue.getCase(), contingentLabeledValue.getTrigger()) + ":";

					if (value instanceof ContingentLabeledValueWithContingency)
					{
						ContingentLabeledValueWithContingency valueWithContingency = ((ContingentLabeledValueWithContingency) value);
						// The forward branch below can overwrite this, so when both edges carry a
						// contingency, the forward one is shown.
						guardContValue = getValueString(valueWithContingency.getContingency());
					}
				}
			}
		}
		else
		{
			flexMinStr = "-\u221e";
		}

		// Positive edge
		String flexMaxStr;
		if (pair.getForward() != null)
		{
			value = this.scenarioProjection(label, pair.getForward().getValue(), false);
			TimeDistance flexMaxValue = value.getValue();
			// The forward projection is the upper bound unchanged. An infinite result prints as
			// "∞", and a missing forward edge also gives "∞".
			flexMaxStr = flexMaxValue.isInfinity() ? "\u221e" : getValueString(flexMaxValue);
			if (pair.getForward().isContingent())
			{
				value = this.scenarioProjection(label, pair.getForward().getValue(), true);
				if (value instanceof ContingentLabeledValue)
				{
					ContingentLabeledValue contingentLabeledValue = ((ContingentLabeledValue) value);
					TimeDistance contMinValue = contingentLabeledValue.getContingentValue();
					contMinStr = getValueString(contMinValue);
					contMinPref = getCaseLabel(contingentLabeledValue.getCase(), contingentLabeledValue.getTrigger()) + ":";

					if (value instanceof ContingentLabeledValueWithContingency)
					{
						ContingentLabeledValueWithContingency valueWithContingency = ((ContingentLabeledValueWithContingency) value);
						guardContValue = getValueString(valueWithContingency.getContingency());
					}
				}
			}
		}
		else
		{
			flexMaxStr = "\u221e";
		}


		// Choose the type of the printed label representation.
		switch (labelType)
		{
			case GUARDED:
				this.appendGuardedValues(s, label, flexMinStr, flexMaxStr, contMinPref, contMinStr, contMaxPref, contMaxStr, guardContValue);
				break;
			default:
				// For the inline format, the case prefixes are joined onto the value strings
				// before the call, so appendValues receives, for example, "c:4".
				appendValues(s, label, flexMinStr, flexMaxStr, contMinPref + contMinStr, contMaxPref + contMaxStr, guardContValue);
				break;
		}


	}

	/**
	 * Returns the minimum value whose label the scenario subsumes, or, when contingent is set, the
	 * value with the minimum contingent value. If nothing is subsumed, the result is a new value
	 * with the scenario label and positive infinity. Ties resolve differently in the two modes:
	 * the strict comparison keeps the first of equal minima, while the <= comparison for
	 * contingent values keeps the last.
	 */
	protected LabeledValue scenarioProjection(Label scenario, LabeledValueSet values, boolean contingent)
	{
		LabeledValue minValue = new DefaultLabeledValue(scenario, DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE);
		TimeDistance min = DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE;

		// Choose the minimum value subsumed by this scenario
		for (LabeledValue value : values.getLabeledValues())
		{
			// Values whose label is not subsumed by the scenario are ignored, so only they cannot
			// affect the minimum.
			if (scenario.subsumes(value.getLabel()))
			{
				if (!contingent)
				{
					if (value.getValue().compareTo(min) < 0)
					{
						// Set new minimal value
						min = value.getValue();
						minValue = value;
					}
				}
				else
				{
					// Choose the minimal contingent value
					if (value instanceof ContingentLabeledValue && ((ContingentLabeledValue) value).getContingentValue().compareTo(min) <= 0)
					{
						// Set new min value
						min = ((ContingentLabeledValue) value).getContingentValue();
						minValue = value;
					}
				}
			}
		}

		// return the whole labeled value.
		return minValue;
	}

}
