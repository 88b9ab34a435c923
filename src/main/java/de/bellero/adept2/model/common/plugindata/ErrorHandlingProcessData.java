/*
 * Typed view naming the process template that is started when an activity fails, together with the
 * fixed list of input parameters such a process receives. Each enum constant carries a parameter
 * name and a type name. Only DATA_CONTEXT supplies a user defined type name. All other constants
 * go through the one-argument constructor, which leaves the type name null.
 */
package de.bellero.adept2.model.common.plugindata;

import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;

import java.util.UUID;

/**
 * View (see {@link de.bellero.adept2.model.common.viewer.ModelViewer}) of the plug-in data
 * "ErrorHandlingProcessData" of a node or template: the process template started when an activity
 * fails.
 */
public interface ErrorHandlingProcessData {

	/**
	 * Identifier of the plug-in data that this view reads.
	 */
	public static final String ID = "ErrorHandlingProcessData";

	/**
	 * The input parameters of an error handling process.
	 */
	public enum ErrorHandlingParameter {
		/**
		 * The only parameter with a user defined type, DataContainer.
		 */
		DATA_CONTEXT("DataContext", "DataContainer"),
		EBP_TYPE("EbpType"),
		EC_NAME("EcName"),
		ERROR_CODE("ErrorCode"),
		ERROR_COUNT("ErrorCount"),
		ERROR_MESSAGE("ErrorMessage"),
		ERROR_STATE("ErrorState"),
		INSTANCE_ID("InstanceId"),
		INSTANCE_LOG_ID("InstanceLogId"),
		INSTANCE_NAME("InstanceName"),
		INSTANCE_SUPERVISOR_AGENT_ID("InstanceSupervisorAgentId"),
		INSTANCE_SUPERVISOR_ORG_POSITION_ID("InstanceSupervisorOrgPositionId"),
		IS_ACTIVITY("IsActivity"),
		ITERATION_ID("IterationId"),
		NODE_ID("NodeId"),
		NODE_NAME("NodeName"),
		NODE_STAFF_ASSIGNMENT_RULE("NodeStaffAssignmentRule"),
		PERFORMING_AGENT_AGENT_ID("PerformingAgentAgentId"),
		PERFORMING_AGENT_ORG_POSITION_ID("PerformingAgentOrgPositionId"),
		TEMPLATE_ID("TemplateId"),
		TEMPLATE_NAME("TemplateName");

		/** The name of the input parameter. */
		public final String parameterName;
		/** The name of the user defined type of the parameter or <code>null</code>. */
		public final String udtName;

		/**
		 * Delegates with a null type name.
		 */
		private ErrorHandlingParameter(String parameterName) {
			this(parameterName, null);
		}

		private ErrorHandlingParameter(String parameterName, String udtName) {
			this.parameterName = parameterName;
			this.udtName = udtName;
		}
	}

	/**
	 * @return the ID of the error handling process template or <code>null</code>
	 */
	@Attribute(name = "TemplateID")
	public UUID getTemplateID();

	@AttributeSetter("TemplateID")
	public void setTemplateID(UUID value);
}
