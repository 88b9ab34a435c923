/*
 * Read-only view of a worklist item for administration. It adds the worklists the item is on, the
 * staff assignment rule, the escalation, distribution and delegation procedure IDs, the delegation
 * history and the attached data context, and it marks four getters with UseInFilter.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.filter.UseInFilter;
import de.bellero.adept2.model.execution.ParameterDataContext;

import java.util.List;
import java.util.UUID;

/**
 * A worklist item as administrators see it, with the data of all worklists it is on.
 */
public interface AdministrativeWorklistItem extends WorklistItem
{
	@UseInFilter
	public UUID[] getWorklistIDs();

	public String getStaffAssignmentRule();

	public String getEscalationHandlingProcedureID();

	public String getDistributionHandlingProcedureID();

	public String getDelegationHandlingProcedureID();

	@UseInFilter
	public List<WorklistItem.Delegation> getDelegationHistory();

	@UseInFilter
	public ParameterDataContext getAttachedDataContext();
}
