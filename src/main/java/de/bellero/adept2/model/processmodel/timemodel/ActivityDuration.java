package de.bellero.adept2.model.processmodel.timemodel;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;

/**
 * A node’s activity duration is defined by an interval <code>[d<sub>min</sub><sup>ll</sup>,
 * d<sub>max</sub><sup>uu</sup>]</code> together with an expected duration
 * <code>d<sub>exp</sub> ∈ [d<sub>min</sub><sup>ll</sup>, d<sub>max</sub><sup>uu</sup>]</code>.
 * Furthermore, there are two intervals in which minimal (<code>[d<sub>min</sub><sup>ll</sup>,
 * d<sub>min</sub><sup>uu</sup>]</code>) and maximal (<code>[d<sub>max</sub><sup>ll</sup>,
 * d<sub>max</sub><sup>uu</sup>]</code>) duration can be introduced as well. In addition, an activity
 * duration contains a maximum tolerable contingency <code>c</code>.
 *
 */
public interface ActivityDuration {
	/**
	 * The lower limit of the minimum duration, thus <code>d<sub>min</sub><sup>ll</sup></code>.
	 *
	 * @return the lower limit of the minimum duration or <code>null</code>
	 */
	@Attribute(name = "LowerMinimumDuration")
	public TimePoint getMinimumDuration();

	/**
	 * The upper limit of the minimum duration, thus <code>d<sub>min</sub><sup>uu</sup></code>.
	 *
	 * @return the upper limit of the minimum duration or <code>null</code>
	 */
	@Attribute(name = "UpperMinimumDuration")
	public TimePoint getGuardMinimumDuration();

	/**
	 * The lower limit of the maximum duration, thus <code>d<sub>max</sub><sup>ll</sup></code>.
	 *
	 * @return the lower limit of the maximum duration or <code>null</code>
	 */
	@Attribute(name = "LowerMaximumDuration")
	public TimePoint getGuardMaximumDuration();

	/**
	 * The upper limit of the maximum duration, thus <code>d<sub>max</sub><sup>uu</sup></code>.
	 *
	 * @return the upper limit of the maximum duration or <code>null</code>
	 */
	@Attribute(name = "UpperMaximumDuration")
	public TimePoint getMaximumDuration();

	/**
	 * The activity duration’s contingency.
	 *
	 * @return the activity duration’s contingency
	 */
	@Attribute(name = "Contingency", defaultValue = "0")
	public TimePoint getContingency();

	/**
	 * The expected duration of the activity, thus <code>d<sub>exp</sub></code>.
	 *
	 * @return the expected duration of the activity
	 */
	@Attribute(name = "ExpectedDuration")
	public TimePoint getExpectedDuration();

	/**
	 * The procedure specifying how to update the activity duration.
	 *
	 * @return the procedure specifying how to update the activity duration or <code>null</code>
	 */
	@Attribute(name = "ActivityDurationUpdateProcedureData")
	public ActivityDurationUpdateProcedureData getActivityDurationUpdateProcedure();

	/**
	 * The procedure’s plugin data.
	 *
	 * @return the procedure’s plugin data or <code>null</code>
	 */
	@Attribute(name = "TemporalExceptionHandlingProcedureData")
	public PluginData getTemporalExceptionHandlingProcedure();

	/**
	 * The escalation data
	 *
	 * @return the escalation data or <code>null</code>
	 */
	@Attribute(name = "EcalationData")
	public PluginData getEscalationData();

	/**
	 * Set the lower limit of the minimum duration, thus <code>d<sub>min</sub><sup>ll</sup></code>.
	 *
	 * @param minimumDuration
	 *            The lower limit of the minimum duration, or <code>null</code> if this should not be
	 *            set
	 *
	 * @throws de.bellero.plugin.BelleRoException
	 *             if the values of guardMinimumDuration, minimumDuration,
	 *             guardMaximumDuration, maximumDuration, flexibleMinumumDuration are not in
	 *             ascending order.
	 */
	@AttributeSetter("LowerMinimumDuration")
	public void setFlexibleMinimumDuration(TimePoint minimumDuration);

	/**
	 * Set the upper limit of the minimum duration, thus <code>d<sub>min</sub><sup>uu</sup></code>.
	 *
	 * @param guardMinimumDuration
	 *            The upper limit of the minimum duration, or <code>null</code> if this should not
	 *            be set
	 *
	 * @throws de.bellero.plugin.BelleRoException
	 *             if the values of guardMinimumDuration, minimumDuration,
	 *             guardMaximumDuration, maximumDuration, flexibleMinumumDuration are not in
	 *             ascending order.
	 */
	@AttributeSetter("UpperMinimumDuration")
	public void setGuardMinimumDuration(TimePoint guardMinimumDuration);

	/**
	 * Set the lower limit of the maximum duration, thus <code>d<sub>max</sub><sup>ll</sup></code>.
	 *
	 * @param guardMaximumDuration
	 *            The lower limit of the maximum duration, or <code>null</code> if this should not
	 *            be set
	 *
	 * @throws de.bellero.plugin.BelleRoException
	 *             if the values of guardMinimumDuration, minimumDuration,
	 *             guardMaximumDuration, maximumDuration, flexibleMinumumDuration are not in
	 *             ascending order.
	 */
	@AttributeSetter("LowerMaximumDuration")
	public void setGuardMaximumDuration(TimePoint guardMaximumDuration);

	/**
	 * Set the upper limit of the maximum duration, thus <code>d<sub>max</sub><sup>uu</sup></code>.
	 *
	 * @param maximumDuration
	 *            The upper limit of the maximum duration, or <code>null</code> if this should not
	 *            be set
	 *
	 * @throws de.bellero.plugin.BelleRoException
	 *             if the values of guardMinimumDuration, minimumDuration,
	 *             guardMaximumDuration, maximumDuration, flexibleMinumumDuration are not in
	 *             ascending order.
	 */
	@AttributeSetter("UpperMaximumDuration")
	public void setFlexibleMaximumDuration(TimePoint maximumDuration);

	/**
	 * Set the activity duration’s contingency.
	 *
	 * @throws de.bellero.plugin.BelleRoException
	 *             if the contingency is negative.
	 */
	@AttributeSetter("Contingency")
	public void setContingency(TimePoint contingency);

	/**
	 * Set the expected duration of the activity, thus <code>d<sub>exp</sub></code>.
	 */
	@AttributeSetter("ExpectedDuration")
	public void setExpectedDuration(TimePoint expectedDuration);

	/**
	 * Set the procedure specifying how to update the activity duration or <code>null</code> if this
	 * should not be set.
	 */
	@AttributeSetter("ActivityDurationUpdateProcedureData")
	public void setActivityDurationUpdateProcedure(ActivityDurationUpdateProcedureData newActivityDurationUpdateProcedureData);

	/**
	 * Set the procedure’s plugin data or <code>null</code> if this should not be set.
	 */
	@AttributeSetter("TemporalExceptionHandlingProcedureData")
	public void setTemporalExceptionHandlingProcedure(PluginData newTemporalExceptionHandlingProcedure);

	/**
	 * Set the escalation data.
	 *
	 * @param newEscalationData
	 *            The new escalation data or <code>null</code> if this should not be set
	 */
	@AttributeSetter("EcalationData")
	public void setEscalationData(PluginData newEscalationData);
}
