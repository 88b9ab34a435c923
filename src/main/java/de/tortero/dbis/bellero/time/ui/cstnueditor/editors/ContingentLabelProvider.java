/*
 * Styles the graph connections and builds the label text for requirement, contingent and wait
 * links in a Zest graph. selfStyleConnection first resets each connection through setUpConnection
 * and then sets color, width and arrow decoration by link kind, with implicit pairs switched to a
 * dashed implicit color last. getText sends each link kind to its own overload. Each overload
 * joins the labels of the forward and backward edge values and appends one bracketed entry per
 * label. Any other element falls back to the superclass styling and text.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.editors;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue;
import de.tortero.dbis.bellero.time.ui.cstnueditor.preferences.CSTNUEditorPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MidpointLocator;
import org.eclipse.swt.SWT;
import org.eclipse.zest.core.widgets.GraphConnection;

/**
 * Label provider for requirement, contingent and wait links.
 */
public class ContingentLabelProvider extends SingleArrowCSTNULabelProvider {

	/**
	 * Constructor.
	 * 
	 * @param editorPreferences
	 *            The associated editor preferences (typically the preferences of the associated editor).
	 */
	public ContingentLabelProvider(CSTNUEditorPreferences editorPreferences) {
		super(editorPreferences);
	}

	
	/**
	 * Represents contingent link as contingent, requirement as requirement and wait link as contingent with only one
	 * arrow connection.
	 * 
	 * @see org.eclipse.zest.core.viewers.IConnectionStyleProvider#selfStyleConnection(java.lang.Object,
	 *      org.eclipse.zest.core.widgets.GraphConnection)
	 */
	@Override
	public void selfStyleConnection(Object element, GraphConnection connection) {

		// Runs before the kind-specific styling so that every connection starts from the default
		// edge color, centered labels and a fresh tooltip, and only the settings changed below
		// differ.
		setUpConnection(element, connection);

		// The link-kind checks sit inside this branch, so they are only reached for elements that
		// are ConstraintPair instances.
		if (element instanceof SingleArrowCSTNUContentProvider.ConstraintPair) {
			SingleArrowCSTNUContentProvider.ConstraintPair pair = (SingleArrowCSTNUContentProvider.ConstraintPair) element;

			if (element instanceof ContingentContentProvider.RequirmentLink) {
				// style requirement link
				connection.setLineColor(edgeColor);
				connection.setLineWidth(1);

				createTargetDecoration(connection, false);

			} else if (element instanceof ContingentContentProvider.ContingentLink) {
				// style contingent link
				connection.setLineColor(contingentEdgeColor);
				connection.setLineWidth(2);

				createSourceDecoration(connection, true);

			} else if (element instanceof ContingentContentProvider.WaitLink) {
				connection.setLineColor(contingentEdgeColor);
				connection.setLineWidth(1);

				createSourceDecoration(connection, false);
			}

			// Checked after the kind-specific branch so that the dashed style and implicit color
			// replace whatever color that branch chose, whatever the link kind.
			if (pair.isImplicit()) {
				connection.setLineStyle(SWT.LINE_DASH);
				connection.setLineColor(implicitEdgeColor);
			}
		}
	}

	@Override
	protected void setUpConnection(Object element, GraphConnection connection) {
		// Resets the line color because a connection that is styled again would otherwise keep the
		// color set by the previous pass.
		connection.setLineColor(edgeColor);
		Connection connectionFigure = connection.getConnectionFigure();

		// Gives every draw2d Label child of the connection figure an ExtendedMidpointLocator
		// constraint built with index 0. Children that are not labels keep their existing
		// constraints.
		for (Object x : connectionFigure.getChildren()) {
			if (x instanceof Label) {
				Label lbl = (Label) x;
				MidpointLocator locator = new ExtendedMidpointLocator(connectionFigure, 0, lbl);

				connectionFigure.setConstraint(lbl, locator);
			}
		}

		connection.setTooltip(new Label(getToolTip(element)));
	}

	@Override
	public String getText(Object element) {
		// Dispatches to the overload for the runtime link type, because overload choice is static
		// and the parameter here is Object.
		if (element instanceof ContingentContentProvider.RequirmentLink) {
			ContingentContentProvider.RequirmentLink pair = (ContingentContentProvider.RequirmentLink) element;
			return getText(pair);
		} else if (element instanceof ContingentContentProvider.ContingentLink) {
			ContingentContentProvider.ContingentLink pair = (ContingentContentProvider.ContingentLink) element;
			return getText(pair);
		} else if (element instanceof ContingentContentProvider.WaitLink) {
			ContingentContentProvider.WaitLink pair = (ContingentContentProvider.WaitLink) element;
			return getText(pair);
		}
		return super.getText(element);
	}

	protected String getText(ContingentContentProvider.RequirmentLink pair) {
		// A HashSet of labels holds each label once even when it occurs on both the forward and
		// backward edge. Entries therefore come out in the set's unspecified iteration order and
		// are appended back to back.
		Set<de.bellero.adept2.model.timemodel.tcn.Label> labels = new HashSet<>();
		if (pair.getForward() != null) {
			labels.addAll(Arrays.asList(pair.getForward().getValue().getLabels()));
		}
		if (pair.getBackward() != null) {
			labels.addAll(Arrays.asList(pair.getBackward().getValue().getLabels()));
		}
		StringBuilder s = new StringBuilder(120);
		for (de.bellero.adept2.model.timemodel.tcn.Label label : labels) {
			appendRequirementLink(pair, s, label);
		}
		return s.toString();
	}

	/**
	 * Builds one "binding: [min, max]" entry for a single label. The lower bound is the negated
	 * backward projection and the upper bound is the forward projection, both projected with false
	 * as the last flag. For example, a backward value of -3 and a forward value of 10 give min 3
	 * and max 10. A missing edge, or a projected value that is infinite, is written as minus or
	 * plus the infinity sign instead.
	 */
	private void appendRequirementLink(ContingentContentProvider.RequirmentLink pair, StringBuilder s,
			de.bellero.adept2.model.timemodel.tcn.Label label) {
		String flexMinStr;
		if (pair.getBackward() != null) {
			LabeledValue value = scenarioProjection(label, pair.getBackward().getValue(), false);
			// The backward edge stores the lower bound with its sign flipped, so neg() turns it
			// back into the minimum shown in the interval.
			TimeDistance flexMinValue = value.getValue().neg();
			flexMinStr = flexMinValue.isInfinity() ? "-\u221E" : getValueString(flexMinValue);
		} else {
			flexMinStr = "-\u221E";
		}
		String flexMaxStr;
		if (pair.getForward() != null) {
			LabeledValue value = scenarioProjection(label, pair.getForward().getValue(), false);
			TimeDistance flexMaxValue = value.getValue();
			flexMaxStr = flexMaxValue.isInfinity() ? "\u221E" : getValueString(flexMaxValue);
		} else {
			flexMaxStr = "\u221E";
		}
		s.append(this.getObservationBinding(label)).
				append(": ").
				append('[').append(flexMinStr).append(',').append(' ').append(flexMaxStr).append(']');
	}

	/**
	 * Uses the same label-union scheme as the requirement overload, but each entry shows
	 * contingent bounds.
	 */
	protected String getText(ContingentContentProvider.ContingentLink pair) {
		Set<de.bellero.adept2.model.timemodel.tcn.Label> labels = new HashSet<>();
		if (pair.getForward() != null) {
			labels.addAll(Arrays.asList(pair.getForward().getValue().getLabels()));
		}
		if (pair.getBackward() != null) {
			labels.addAll(Arrays.asList(pair.getBackward().getValue().getLabels()));
		}
		StringBuilder s = new StringBuilder(120);
		for (de.bellero.adept2.model.timemodel.tcn.Label label : labels) {
			appendContingentLink(pair, s, label);
		}
		return s.toString();
	}

	/**
	 * Takes the lower bound from the forward edge's contingent value and the upper bound from the
	 * negated backward contingent value, projecting with true as the last flag. A side stays an
	 * empty string when its edge is missing, is not contingent, or projects to a value that is not
	 * a ContingentLabeledValue, so an entry such as "binding: [5, ]" is possible.
	 */
	protected void appendContingentLink(ContingentContentProvider.ContingentLink pair, StringBuilder s,
			de.bellero.adept2.model.timemodel.tcn.Label label) {

		String contMinStr;
		if (pair.getForward() != null && pair.getForward().isContingent()) {

			LabeledValue value = scenarioProjection(label, pair.getForward().getValue(), true);
			if (value instanceof ContingentLabeledValue) {
				ContingentLabeledValue contingentLabeledValue = (ContingentLabeledValue) value;
				TimeDistance contMinValue = contingentLabeledValue.getContingentValue();
				contMinStr = getValueString(contMinValue);
			} else {
				contMinStr = "";
			}

		} else {
			contMinStr = "";
		}

		String contMaxStr;
		if (pair.getBackward() != null && pair.getBackward().isContingent()) {
			LabeledValue value = scenarioProjection(label, pair.getBackward().getValue(), true);
			if (value instanceof ContingentLabeledValue) {
				ContingentLabeledValue contingentLabeledValue = (ContingentLabeledValue) value;
				TimeDistance contMaxValue = contingentLabeledValue.getContingentValue().neg();
				contMaxStr = getValueString(contMaxValue);
			} else {
				contMaxStr = "";
			}
		} else {
			contMaxStr = "";
		}

		s.append(this.getObservationBinding(label)).
				append(": ").
				append('[').append(contMinStr).append(',').append(' ').append(contMaxStr).append(']');
	}

	/**
	 * Uses the same label-union scheme as the other overloads, but each entry is written in angle
	 * brackets.
	 */
	protected String getText(ContingentContentProvider.WaitLink pair) {
		Set<de.bellero.adept2.model.timemodel.tcn.Label> labels = new HashSet<>();
		if (pair.getForward() != null) {
			labels.addAll(Arrays.asList(pair.getForward().getValue().getLabels()));
		}
		if (pair.getBackward() != null) {
			labels.addAll(Arrays.asList(pair.getBackward().getValue().getLabels()));
		}
		StringBuilder s = new StringBuilder(120);
		for (de.bellero.adept2.model.timemodel.tcn.Label label : labels) {
			appendWaitlink(pair, s, label);
		}
		return s.toString();
	}

	/**
	 * Each present contingent side becomes the case label from getCaseLabel followed by ", " and
	 * the bound. As in the contingent case, the backward value is negated. A side that does not
	 * qualify is an empty string.
	 */
	protected void appendWaitlink(ContingentContentProvider.WaitLink pair, StringBuilder s,
			de.bellero.adept2.model.timemodel.tcn.Label label) {

		String contMinStr;
		if (pair.getForward() != null && pair.getForward().isContingent()) {

			LabeledValue value = scenarioProjection(label, pair.getForward().getValue(), true);
			if (value instanceof ContingentLabeledValue) {
				ContingentLabeledValue contingentLabeledValue = (ContingentLabeledValue) value;
				String caseLabel = getCaseLabel(contingentLabeledValue.getCase(),
						contingentLabeledValue.getTrigger());
				TimeDistance contMinValue = contingentLabeledValue.getContingentValue();
				contMinStr = caseLabel + ", " + getValueString(contMinValue);
			} else {
				contMinStr = "";
			}

		} else {
			contMinStr = "";
		}

		String contMaxStr;
		if (pair.getBackward() != null && pair.getBackward().isContingent()) {
			LabeledValue value = scenarioProjection(label, pair.getBackward().getValue(), true);
			if (value instanceof ContingentLabeledValue) {
				ContingentLabeledValue contingentLabeledValue = (ContingentLabeledValue) value;
				String caseLabel = getCaseLabel(contingentLabeledValue.getCase(),
						contingentLabeledValue.getTrigger());
				TimeDistance contMaxValue = contingentLabeledValue.getContingentValue().neg();
				contMaxStr = caseLabel + ", " + getValueString(contMaxValue);
			} else {
				contMaxStr = "";
			}
		} else {
			contMaxStr = "";
		}

		// Both side strings are concatenated directly between angle brackets with no separator, so
		// when only one edge qualifies the entry shows just that side.
		s.append(this.getObservationBinding(label)).
				append(':').
				append(' ').
				append('<').
				append(contMinStr).
				append(contMaxStr).
				append('>');
	}
}
