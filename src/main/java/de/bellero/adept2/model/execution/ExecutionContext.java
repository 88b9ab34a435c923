/*
 * Bundles what an executor receives to run an executable business process: who runs it, the EBP
 * itself, its data, the mode, whether it continues an earlier run, and its enquiries. It offers
 * getters only and is Serializable, so a context can be written out as a whole provided its parts
 * are serializable.
 */
package de.bellero.adept2.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;

import java.io.Serializable;

/**
 * What an executable business process is started with: the agent, the EBP, its data, the execution mode, whether it is resumed,
 * and its pending and replied enquiries.
 */
public interface ExecutionContext extends PluginDataContainer, UserAttributeContainer, Serializable
{
	/** @return the agent that executes the EBP */
	public QualifiedAgent getAgent();

	/** @return the EBP, <code>null</code> if the context carries none */
	public ExecutableBusinessProcessInstance getEBPInstance();

	/** @return the data of the EBP */
	public DataContainer getDataContainer();

	/**
	 * Chosen per run; ExecutableInstance keeps the same kind of mode per node.
	 */
	public ExecutionMode getExecutionMode();

	/** @return true if the EBP is resumed rather than started */
	public boolean resume();

	/** @return the pending enquiry, <code>null</code> if none */
	public Enquiry getCurrentEnquiry();

	/** @return the replied enquiry, <code>null</code> if none */
	public Enquiry getRepliedEnquiry();
}
