package de.bellero.adept2.model.processmodel.timemodel;

import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;
import de.bellero.adept2.model.globals.TimeModelConstants.ReferencePoint;

/**
 * Defines a period between two points in time, within which the temporal reference of a node or template is valid.
 * 
 * @see NodeTemporalInformation, TemplateTemporalInformation
 * 
 */
public interface ValidityPeriod {

	/**
	 * Returns a valid point in time from which the validity period starts.
	 * 
	 * @return {@link CalendarElement} A {@link CalendarElement} that defines the lower bound of the validity period. If managed as a plug-in property of a node, describes an
	 *         absolute date and time if no reference point is defined or a relative date and time if a reference point is defined.
	 */
	@Attribute(name="ValidFrom")
	public abstract CalendarElement getValidFrom();

	/**
	 * Returns a valid point in time until which the validity period can be reached.
	 * 
	 * @return {@link CalendarElement} A {@link CalendarElement} that defines the upper bound of the validity period. If managed as a plug-in property of a node, describes an
	 *         absolute date and time if no reference point is defined or a relative date and time if a reference point is defined.
	 */
	@Attribute(name="ValidUntil")
	public abstract CalendarElement getValidUntil();

	/**
	 * Returns the reference point of this Validity Period.
	 * 
	 * @return {@link ReferencePoint} One of {@link ReferencePoint#START} or {@link ReferencePoint#COMPLETION}. Defines the reference point of the temporal information of the
	 *         corresponding activity.
	 */
	@Attribute(name="ReferencePoint")
	public abstract ReferencePoint getReferencePoint();

	/**
	 * Returns the source of a validity period.
	 * <p>
	 * This source refers to the element which created this validity period.
	 * </p>
	 */
	@Attribute(name="ValidityPeriodSource")
	public abstract String getValidityPeriodSource();

	/**
	 * Sets the lower bound that defines the lower point in time of this validity period.
	 * <p>
	 * If managed as a plug-in property of a node, describes an absolute date and time if no reference point is defined or a relative date and time if
	 * a reference point is defined.
	 * </p>
	 * 
	 * @param calElem
	 *            {@link CalendarElement}, defines the lower point in time of this validity period.
	 */
	@AttributeSetter("ValidFrom")
	public abstract void setValidFrom(CalendarElement calElem);

	/**
	 * Sets the upper bound that defines the upper point in time of this validity period.
	 * 
	 * @param calElem
	 *            {@link CalendarElement}, Defines the upper point in time of this validity period.
	 */
	@AttributeSetter("ValidUntil")
	public abstract void setValidUntil(CalendarElement calElem);

	/**
	 * Sets the reference point of this Validity Period.
	 * 
	 * @param ref
	 *            One of {@link ReferencePoint#START} or {@link ReferencePoint#COMPLETION}. Defines the reference point of the temporal information of the corresponding activity.
	 */
	@AttributeSetter("ReferencePoint")
	public abstract void setReferencePoint(ReferencePoint ref);

	/**
	 * Sets the source of a validity period.
	 * <p>
	 * This source refers to the element which created this validity period.
	 * </p>
	 * 
	 * @param type
	 *            The source of this validity period.
	 */
	@AttributeSetter("ValidityPeriodSource")
	public abstract void setValidityPeriodSource(String type);

	/**
	 * Returns the id of the system behaviour being applied if this validity period is violated.
	 * 
	 * @return {@link String} a String containing the id of the ValidityPeriodSystemBehaviour being applied upon violation of this validity period or <code>null</code> if no
	 *         ValidityPeriodSystemBehaviour is configured.
	 */
	@Attribute(name="SystemBehaviour")
	public String getSystemBehaviourID();

}// ValidityPeriod
