package de.bellero.adept2.model.processmodel.timemodel;

import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;

/**
 * Container class for temporal information of a node. This temporal information will be added to a
 * node iff it has the attribute type {@link NodeTemporalInformation#ID} and it will be accessed
 * through elements with this id.
 *
 */
public interface NodeTemporalInformation {
	/**
	 * The ID of the attribute type which can be assigned to {@link Node}.
	 */
	public static final String ID = "TimeData.NodeTemporalInformation";

	/**
	 * Returns the activity duration specified by this container.
	 *
	 * @return the activity duration specified by this container or <code>null</code>
	 */
	@Attribute(name = "ActivityDuration")
	public ActivityDuration getActivityDuration();

	/**
	 * Returns the fixed date referring to the point in time that the activity instance's execution
	 * has to be started at.
	 *
	 * @return the fixed date referring to the point in time that the activity instance's execution
	 *         has to be started at or <code>null</code>
	 */
	@Attribute(name = "StartFixedDate")
	public FixedDate getStartFixedDate();

	/**
	 * Returns the fixed date referring to the point in time that the activity instance's execution
	 * has to be completed at.
	 *
	 * @return the fixed date referring to the point in time that the activity instance's execution
	 *         has to be completed at or <code>null</code>
	 */
	@Attribute(name = "CompletionFixedDate")
	public FixedDate getCompletionFixedDate();

	/**
	 * Returns the schedule restriction that defines the time at which the activity instance's
	 * execution has to be started.
	 *
	 * @return the schedule restriction that defines the time at which the activity instance's
	 *         execution has to be started or <code>null</code>
	 */
	@Attribute(name = "StartSchedule")
	public ScheduleRestrictedElement getStartSchedule();

	/**
	 * Returns the schedule restriction that defines the point in time at which the activity
	 * instance's execution has to be completed.
	 *
	 * @return the schedule restriction that defines the point in time at which the activity
	 *         instance's execution has to be completed or <code>null</code>
	 */
	@Attribute(name = "CompletionSchedule")
	public ScheduleRestrictedElement getCompletionSchedule();

	/**
	 * Returns the validity period that defines the period in which the activity instance's
	 * execution has to be started.
	 *
	 * @return the validity period that defines the period in which the activity instance's
	 *         execution has to be started or <code>null</code>
	 */
	@Attribute(name = "StartValidityPeriod")
	public ValidityPeriod getStartValidityPeriod();

	/**
	 * Returns the validity period that defines the period in which the activity instance's
	 * execution has to be completed.
	 *
	 * @return the validity period that defines the period in which the activity instance's
	 *         execution has to be completed or <code>null</code>
	 */
	@Attribute(name = "CompletionValidityPeriod")
	public ValidityPeriod getCompletionValidityPeriod();

	/**
	 * Set the activity duration.
	 *
	 * @param duration
	 *            The new activity duration or <code>null</code> if this should not be set
	 */
	@AttributeSetter("ActivityDuration")
	public void setActivityDuration(ActivityDuration duration);

	/**
	 * Set the fixed date referring to the point in time that the activity instance's execution has
	 * to be started at.
	 *
	 * @param startFixedDate
	 *            The new point in time the activity instance's execution has to be started at or
	 *            <code>null</code> if this should not be set
	 */
	@AttributeSetter("StartFixedDate")
	public void setStartFixedDate(FixedDate startFixedDate);

	/**
	 * Set the fixed date referring to the point in time that the activity instance's execution has
	 * to be completed at.
	 *
	 * @param completionFixedDate
	 *            The new point in time the activity instance's execution has to be completed at or
	 *            <code>null</code> if this should not be set
	 */
	@AttributeSetter("CompletionFixedDate")
	public void setCompletionFixedDate(FixedDate completionFixedDate);

	/**
	 * Set the schedule restriction that defines the time at which the activity instance's execution
	 * has to be started.
	 *
	 * @param startSchedule
	 *            The new time at which the activity instance's execution has to be started or
	 *            <code>null</code> if this should not be set
	 */
	@AttributeSetter("StartSchedule")
	public void setStartSchedule(ScheduleRestrictedElement startSchedule);

	/**
	 * Set the schedule restriction that defines the point in time at which the activity instance's
	 * execution has to be completed.
	 *
	 * @param completionSchedule
	 *            The new point in time at which the activity instance's execution has to be
	 *            completed or <code>null</code> if this should not be set
	 */
	@AttributeSetter("CompletionSchedule")
	public void setCompletionSchedule(ScheduleRestrictedElement completionSchedule);

	/**
	 * Set the validity period that defines the period in which the activity instance's execution
	 * has to be started.
	 *
	 * @param startValidityPeriod
	 *            The new period in which the activity instance's execution has to be started or
	 *            <code>null</code> if this should not be set
	 */
	@AttributeSetter("StartValidityPeriod")
	public void setStartValidityPeriod(ValidityPeriod startValidityPeriod);

	/**
	 * Set the validity period that defines the period in which the activity instance's execution
	 * has to be completed.
	 *
	 * @param completionValidityPeriod
	 *            The new period in which the activity instance's execution has to be completed or
	 *            <code>null</code> if this should not be set
	 */
	@AttributeSetter("CompletionValidityPeriod")
	public void setCompletionValidityPeriod(ValidityPeriod completionValidityPeriod);
}
