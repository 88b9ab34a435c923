/*
 * Typed view of a node's scheduling settings for its work items: priority, estimated effort, due
 * date with its reference and tolerance, the delegation rule, and the procedures that handle
 * delegation and distribution. Priority, due date, due date reference and delegation rule are
 * system data consumers whose stored text may hold parameter references. Their getters throw when
 * a reference cannot be resolved. Effort, tolerance and the procedure IDs are not marked for
 * reference replacement.
 */
package de.bellero.adept2.model.common.plugindata;

import de.bellero.adept2.model.common.systemdata.SystemDataConsumer;
import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;
import de.bellero.adept2.model.common.viewer.UnresolvedParameterReferenceException;

/**
 * View (see {@link de.bellero.adept2.model.common.viewer.ModelViewer}) of the plug-in data
 * "SchedulerData" of a node: scheduling of its work items.
 */
public interface SchedulerData {

	/**
	 * Identifier of the plug-in data that this view reads.
	 */
	public static final String ID = "SchedulerData";

	/**
	 * @return the priority (see {@link de.bellero.adept2.model.globals.WorklistConstants.Priority})
	 */
	@SystemDataConsumer
	@Attribute(name = "Priority", defaultValue = "4000")
	public int getPriority() throws UnresolvedParameterReferenceException;

	@AttributeSetter("Priority")
	public void setPriority(int value);

	/**
	 * @return the estimated effort in milliseconds
	 */
	@Attribute(name = "Complexity", defaultValue = "0")
	public long getComplexity();

	/**
	 * Effort is in milliseconds, so one hour is 3600000.
	 */
	@AttributeSetter("Complexity")
	public void setComplexity(long value);

	/**
	 * @return the tolerance of the due date
	 */
	@Attribute(name = "Tolerance", defaultValue = "0")
	public int getTolerance();

	@AttributeSetter("Tolerance")
	public void setTolerance(int value);

	/**
	 * @return the due date: negative relative to the reference (milliseconds), positive an absolute
	 *         time (milliseconds), 0 for none
	 */
	@SystemDataConsumer
	@Attribute(name = "DueDate", defaultValue = "0")
	public long getDueDate() throws UnresolvedParameterReferenceException;

	/**
	 * A due date of -86400000 with reference 0 means one day after activation. Zero means no due
	 * date, unlike a level threshold, where 0 is relative.
	 */
	@AttributeSetter("DueDate")
	public void setDueDate(long value);

	/**
	 * @return the time a relative due date refers to, 0 for the activation of the work item
	 */
	@SystemDataConsumer
	@Attribute(name = "DueDateReference", defaultValue = "0")
	public long getDueDateReference() throws UnresolvedParameterReferenceException;

	/**
	 * A non-zero reference replaces activation as the starting point of a negative due date, and
	 * it may itself come from a parameter reference.
	 */
	@AttributeSetter("DueDateReference")
	public void setDueDateReference(long value);

	/**
	 * @return the staff assignment rule of the agents work items may be delegated to
	 */
	@SystemDataConsumer
	@Attribute(name = "DelegationRule")
	public String getDelegationRule() throws UnresolvedParameterReferenceException;

	@AttributeSetter("DelegationRule")
	public void setDelegationRule(String value);

	/**
	 * The two procedure IDs declare no default and, unlike the delegation rule, are not marked for
	 * parameter replacement.
	 */
	@Attribute(name = "DelegationHandlingProcedureID")
	public String getDelegationHandlingProcedureID();

	@AttributeSetter("DelegationHandlingProcedureID")
	public void setDelegationHandlingProcedureID(String value);

	@Attribute(name = "DistributionHandlingProcedureID")
	public String getDistributionHandlingProcedureID();

	@AttributeSetter("DistributionHandlingProcedureID")
	public void setDistributionHandlingProcedureID(String value);
}
