package de.bellero.adept2.model.processmodel.timemodel;

import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;

/**
 * A process’s process duration is defined by an interval <code>[d<sub>min</sub><sup>ll</sup>,
 * d<sub>max</sub><sup>uu</sup>]</code> together with an expected duration
 * <code>d<sub>exp</sub> ∈ [d<sub>min</sub><sup>ll</sup>, d<sub>max</sub><sup>uu</sup>]</code>.
 * Furthermore, there are two intervals in which minimal (<code>[d<sub>min</sub><sup>ll</sup>,
 * d<sub>min</sub><sup>uu</sup>]</code>) and maximal (<code>[d<sub>max</sub><sup>ll</sup>,
 * d<sub>max</sub><sup>uu</sup>]</code>) duration can be introduced as well. In addition, a process
 * duration’s process duration contains a maximum tolerable contingency <code>c</code>.
 *
 */
public interface ProcessDuration {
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
	 * The process duration’s process duration’s contingency.
	 *
	 * @return the process duration’s process duration’s contingency
	 */
	@Attribute(name = "Contingency", defaultValue = "0")
	public TimePoint getContingency();

	/**
	 * The expected duration of the process, thus <code>d<sub>exp</sub></code>.
	 *
	 * @return the expected duration of the process
	 */
	@Attribute(name = "ExpectedDuration")
	public TimePoint getExpectedDuration();

	/**
	 * Set the lower limit of the minimum duration, thus <code>d<sub>min</sub><sup>ll</sup></code>.
	 *
	 * @param minimumDuration
	 *            The lower limit of the minimum duration or <code>null</code> if this should not
	 *            be set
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
	 *            The upper limit of the minimum duration or <code>null</code> if this should not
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
	 *            The lower limit of the maximum duration or <code>null</code> if this should not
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
	 *            The upper limit of the maximum duration or <code>null</code> if this should not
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
	 * Set the process duration’s contingency.
	 *
	 * @param contingency
	 *            The process duration’s contingency or <code>null</code> if this should not be set
	 *
	 * @throws de.bellero.plugin.BelleRoException
	 *             if the contingency is negative.
	 */
	@AttributeSetter("Contingency")
	public void setContingency(TimePoint contingency);

	/**
	 * Set the expected duration of the process, thus <code>d<sub>exp</sub></code>.
	 *
	 * @param expectedDuration
	 *            the process duration’s expected duration or <code>null</code> if this should not
	 *            be set
	 */
	@AttributeSetter("ExpectedDuration")
	public void setExpectedDuration(TimePoint expectedDuration);
}
