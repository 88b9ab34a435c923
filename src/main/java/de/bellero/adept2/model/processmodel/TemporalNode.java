package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.processmodel.timemodel.ActivityDuration;
import de.bellero.adept2.model.processmodel.timemodel.FixedDate;
import de.bellero.adept2.model.processmodel.timemodel.ScheduleRestrictedElement;
import de.bellero.adept2.model.processmodel.timemodel.ValidityPeriod;

/**
 * Interface for nodes of a temporal template, which extends the {@link Node} interface by temporal attributes.
 * 
 */
public interface TemporalNode extends Node
{
	/**
	 * Return the according activity duration of this temporal node. If there's no temporal
	 * information, the activity duration should be the ActivityDuration item.
	 * 
	 * @return According activity duration
	 */
	ActivityDuration getActivityDuration();

	/**
	 * Returns the start fixed date of this corresponding temporal node. If no temporal information
	 * is present, the fixed date should be the FixedDate item.
	 * 
	 * @return Start fixed date.
	 */
	FixedDate getStartFixedDate();

	/**
	 * This method must either return the Completion FixedDate if present or a FixedDate item if no
	 * temporal information is present.
	 * 
	 * @return Completion FixedDate
	 */
	FixedDate getCompletionFixedDate();

	/**
	 * Returns the according ScheduleRestrictedElement for the node start
	 * 
	 * @return ScheduleRestrictedElement for started element
	 */
	ScheduleRestrictedElement getStartSchedule();

	/**
	 * Returns the according ScheduleRestrictedElement for the node completion
	 * 
	 * @return ScheduleRestrictedElement for completed element
	 */
	ScheduleRestrictedElement getCompletionSchedule();

	/**
	 * Returns the according ValidityPeriod for the node start
	 * 
	 * @return Start ValidityPeriod
	 */
	ValidityPeriod getStartValidityPeriod();

	/**
	 * Returns the according ValidityPeriod for the node completion
	 * 
	 * @return Completion ValidityPeriod
	 */
	ValidityPeriod getCompletionValidityPeriod();
}
