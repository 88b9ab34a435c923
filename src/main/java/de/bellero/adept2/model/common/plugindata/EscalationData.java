/*
 * Typed view of a node's escalation settings: the date of escalation and the procedure that
 * handles it. The date getter is a system data consumer, so its stored text may hold parameter
 * references, and it throws when one cannot be resolved. Under the sign rule above, -3600000 means
 * one hour after activation.
 */
package de.bellero.adept2.model.common.plugindata;

import de.bellero.adept2.model.common.systemdata.SystemDataConsumer;
import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;
import de.bellero.adept2.model.common.viewer.UnresolvedParameterReferenceException;

/**
 * View (see {@link de.bellero.adept2.model.common.viewer.ModelViewer}) of the plug-in data
 * "EscalationData" of a node: when a work item escalates and how.
 */
public interface EscalationData {

	public static final String ID = "EscalationData";

	/**
	 * @return the escalation date: negative relative to the activation (milliseconds), positive an
	 *         absolute time (milliseconds), 0 for none
	 */
	@SystemDataConsumer
	@Attribute(name = "EscalationDate", defaultValue = "0")
	public long getEscalationDate() throws UnresolvedParameterReferenceException;

	@AttributeSetter("EscalationDate")
	public void setEscalationDate(long value);

	/**
	 * @return the ID of the escalation handling procedure or <code>null</code> for the default
	 */
	@Attribute(name = "EscalationHandlingProcedureID")
	public String getEscalationHandlingProcedureID();

	/**
	 * A null procedure ID selects the default procedure.
	 */
	@AttributeSetter("EscalationHandlingProcedureID")
	public void setEscalationHandlingProcedureID(String value);
}
