package de.bellero.adept2.model.processmodel.timemodel;

import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;
import de.bellero.adept2.model.globals.TimeModelConstants;

/**
 * A schedule restriction can be defined for a specific activity or a specific process. This schedule
 * restriction specifies a restriction on the start or completion of the activity’s or process’
 * execution. A schedule restriction consists of an expression adhering to the UNIX cron scheduler
 * and a reference time.
 *
 */
public interface ScheduleRestrictedElement {
	/**
	 * A string representing the schedule that specifies the times at which the activity's or
	 * process’s execution can start or completed.
	 *
	 * @return the schedule of the schedule restriction or <code>null</code>
	 */
	@Attribute(name = "Schedule")
	public String getSchedule();

	/**
	 * The point of reference of the schedule restriction.
	 *
	 * @return the schedule restrictions point of reference
	 */
	@Attribute(name = "ReferencePoint")
	public TimeModelConstants.ReferencePoint getReferencePoint();

	/**
	 * Defines the source of the schedule referred to by this {@link ScheduleRestrictedElement}.
	 * <ul>
	 * <li>The value <code>internal</code> indicate that the schedule is contained within the
	 * element and accessible via {@link #getSchedule()}).</li>
	 * <li>The value <code>external</code> indicates that this {@link ScheduleRestrictedElement}
	 * references a schedule that is managed by an external schedule management system (using the
	 * URI specified via {@link #getSchedule()}).</li>
	 * </ul>
	 *
	 * @return <code>null</code> or <code>internal</code> in case of an internal schedule. Returns
	 *         <code>external</code> in case of an external schedule (semantics of this value must
	 *         be accessed through an {@link de.bellero.adept2.temporal.ExternalScheduleAccess}
	 *         implementation).
	 */
	@Attribute(name = "ScheduleSource")
	public String getScheduleSource();

	/**
	 * Set the cron schedule of the schedule restriction.
	 *
	 * @param schedule
	 *            The schedule of the schedule restriction or <code>null</code> if this should not
	 *            be set.
	 */
	@AttributeSetter("Schedule")
	public void setSchedule(String schedule);

	/**
	 * Set the reference point of the schedule restriction.
	 *
	 * @param referencePoint
	 *            The schedule restrictions point of reference, or <code>null</code> if this should
	 *            not be set
	 */
	@AttributeSetter("ReferencePoint")
	public void setReferencePoint(TimeModelConstants.ReferencePoint referencePoint);

	/**
	 * Set the source of the cron schedule referred to by this {@link ScheduleRestrictedElement}.
	 *
	 * @param scheduleSource
	 *            The schedule source that is used to resolve the cron schedule to its validity
	 *            periods. If <code>internal</code>, the cron schedule is directly retrieved from
	 *            the instance.
	 */
	@AttributeSetter("ScheduleSource")
	public void setScheduleSource(String scheduleSource);
}
