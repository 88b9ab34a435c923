/*
 * Adds the TemporalNode view to an ordinary node. Each temporal getter hands the wrapped node to
 * TimeModelTools and returns its answer. Nothing is cached here, so every call reflects the node's
 * current data.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.TemporalNode;
import de.bellero.adept2.model.processmodel.timemodel.ActivityDuration;
import de.bellero.adept2.model.processmodel.timemodel.FixedDate;
import de.bellero.adept2.model.processmodel.timemodel.ScheduleRestrictedElement;
import de.bellero.adept2.model.processmodel.timemodel.TimeModelTools;
import de.bellero.adept2.model.processmodel.timemodel.ValidityPeriod;

public class DefaultTemporalNode extends AbstractWrappingNode implements TemporalNode {
	public DefaultTemporalNode(Node base) {
		super(base);
	}

	@Override
	public ActivityDuration getActivityDuration() {
		// The wrapped node is passed rather than this wrapper, so the helper reads the underlying
		// node's own attributes.
		return TimeModelTools.getActivityDuration(getNode());
	}

	@Override
	public FixedDate getStartFixedDate() {
		return TimeModelTools.getStartFixedDate(getNode());
	}

	@Override
	public FixedDate getCompletionFixedDate() {
		return TimeModelTools.getCompletionFixedDate(getNode());
	}

	@Override
	public ScheduleRestrictedElement getStartSchedule() {
		return TimeModelTools.getStartSchedule(getNode());
	}

	@Override
	public ScheduleRestrictedElement getCompletionSchedule() {
		return TimeModelTools.getCompletionSchedule(getNode());
	}

	@Override
	public ValidityPeriod getStartValidityPeriod() {
		return TimeModelTools.getStartValidityPeriod(getNode());
	}

	@Override
	public ValidityPeriod getCompletionValidityPeriod() {
		return TimeModelTools.getCompletionValidityPeriod(getNode());
	}

	@Override
	public String toString() {
		// Overridden so the wrapper prints the same text as its node. AbstractWrappingNode does
		// not override toString, so without this the wrapper would print as a plain Object.
		return getNode().toString();
	}
}
