package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.execution.ParameterDataContext;

import java.util.List;
import java.util.UUID;

/**
 * A worklist item as administrators see it, with the data of all worklists it is on.
 */
public interface AdministrativeWorklistItem extends WorklistItem
{
	public UUID[] getWorklistIDs();

	public String getStaffAssignmentRule();

	public String getEscalationHandlingProcedureID();

	public String getDistributionHandlingProcedureID();

	public String getDelegationHandlingProcedureID();

	public List<WorklistItem.Delegation> getDelegationHistory();

	public ParameterDataContext getAttachedDataContext();
}
