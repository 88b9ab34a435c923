package de.bellero.adept2.model.processmodel.timemodel.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.processmodel.timemodel.ActivityDuration;
import de.bellero.adept2.model.processmodel.timemodel.ActivityDurationUpdateProcedureData;

import java.io.Serializable;

/**
 * Instances of this class provide a simple implementation of the
 * <code>ActivityDuration</code> interface.
 * 
 */
public class DefaultActivityDuration implements ActivityDuration, Serializable {

	/**
	 * Keep this value when fields change compatibly, or instances serialized before can no longer
	 * be read.
	 */
	private static final long serialVersionUID = -1074117438602963943L;
	/** The flexible minimum duration */
	private TimePoint flexibleMinimumDuration;
	/** The guard minimum duration */
	private TimePoint guardMinimumDuration;
	/** The guard maximum duration */
	private TimePoint guardMaximumDuration;
	/** The flexible maximum duration */
	private TimePoint flexibleMaximumDuration;
	/** The expected duration */
	private TimePoint expectedDuration;
	/** The contingency (surplus) */
	private TimePoint contingency;

	/**
	 * Returns the flexible minimum duration for the activity of the current
	 * iteration.
	 * 
	 * @return The flexible minimum duration
	 */
	@Override
	public TimePoint getMinimumDuration() {
		// This returns the flexible minimum, not the guard minimum. Every duration field is null
		// until its setter is called, so all getters may return null.
		return flexibleMinimumDuration;
	}

	/**
	 * Returns the guard minimum duration for the activity of the current
	 * iteration.
	 * 
	 * @return The guard minimum duration
	 */
	@Override
	public TimePoint getGuardMinimumDuration() {
		return guardMinimumDuration;
	}

	/**
	 * Returns the guard maximum duration for the activity of the current
	 * iteration.
	 * 
	 * @return The guard maximum duration
	 */
	@Override
	public TimePoint getGuardMaximumDuration() {
		return guardMaximumDuration;
	}

	/**
	 * Returns the flexible maximum duration for the activity of the current
	 * iteration.
	 * 
	 * @return The flexible maximum duration
	 */
	@Override
	public TimePoint getMaximumDuration() {
		// This returns the flexible maximum, not the guard maximum.
		return flexibleMaximumDuration;
	}

	/**
	 * Returns the expected duration for the activity of the current iteration.
	 * 
	 * @return The expected duration
	 */
	@Override
	public TimePoint getExpectedDuration() {
		return expectedDuration;
	}

	/**
	 * Returns the activity duration update procedure.
	 * 
	 * @return The activity duration update procedure (in this case
	 *         <code>null</code>).
	 */
	@Override
	public ActivityDurationUpdateProcedureData getActivityDurationUpdateProcedure() {
		// This is always null. The matching setter discards its argument, so a value passed there
		// is never returned here.
		return null;
	}

	/**
	 * Returns the temporal exception handling procedure.
	 * 
	 * @return The temporal exception handling procedure (in this case
	 *         <code>null</code>).
	 */
	@Override
	public PluginData getTemporalExceptionHandlingProcedure() {
		// This is always null, whatever was passed to setTemporalExceptionHandlingProcedure.
		return null;
	}

	/**
	 * Returns the escalation related data.
	 * 
	 * @return The escalation related data (in this case <code>null</code>).
	 */
	@Override
	public PluginData getEscalationData() {
		// This is always null, whatever was passed to setEscalationData.
		return null;
	}

	/**
	 * Sets the minimum duration for this activity.
	 * 
	 * @param duration
	 *          the minimum duration
	 */
	@Override
	public void setFlexibleMinimumDuration(TimePoint duration) {
		// Setters store the given reference unchecked. Null is accepted, and no order between
		// minimum, expected and maximum durations is enforced. This is the field
		// getMinimumDuration reads.
		this.flexibleMinimumDuration = duration;
	}

	/**
	 * Sets the guard minimum duration for this activity.
	 * 
	 * @param duration
	 *          the guard minimum duration
	 */
	@Override
	public void setGuardMinimumDuration(TimePoint duration) {
		this.guardMinimumDuration = duration;
	}

	/**
	 * Sets the guard maximum duration for this activity.
	 * 
	 * @param duration
	 *          the guard maximum duration
	 */
	@Override
	public void setGuardMaximumDuration(TimePoint duration) {
		this.guardMaximumDuration = duration;
	}

	/**
	 * Sets the flexilbe maximum duration for this activity.
	 * 
	 * @param duration
	 *          the flexible maximum duration
	 */
	@Override
	public void setFlexibleMaximumDuration(TimePoint duration) {
		// This is the field getMaximumDuration reads.
		this.flexibleMaximumDuration = duration;
	}

	/**
	 * Sets the expected duration for this activity.
	 * 
	 * @param duration
	 *          the expected duration
	 */
	@Override
	public void setExpectedDuration(TimePoint duration) {
		this.expectedDuration = duration;
	}

	/**
	 * Sets the activity duration update procedure. This method does nothing.
	 * 
	 * @param procedureData
	 *          the activity duration update procedure
	 */
	@Override
	public void setActivityDurationUpdateProcedure(
			ActivityDurationUpdateProcedureData procedureData) {
	}

	/**
	 * Sets the temporal exception handling procedure. This method does nothing.
	 * 
	 * @param procedureData
	 *          the temporal exception handling procedure
	 */
	@Override
	public void setTemporalExceptionHandlingProcedure(PluginData procedureData) {
	}

	/**
	 * Sets the escalation related data. This method does nothing.
	 * 
	 *@param escalationData
	 *          the escalation related data
	 */
	@Override
	public void setEscalationData(PluginData escalationData) {
	}

	/**
	 * Returns the contingency (surplus) for this iteration of the activity.
	 * 
	 * @return The contingency
	 */
	@Override
	public TimePoint getContingency() {
		return contingency;
	}

	/**
	 * Sets the contingency (surplus) for this activity.
	 * 
	 * @param contingency
	 *          the contingency
	 */
	@Override
	public void setContingency(TimePoint contingency) {
		// This is stored like the durations, unchecked and possibly null.
		this.contingency = contingency;
	}
}
