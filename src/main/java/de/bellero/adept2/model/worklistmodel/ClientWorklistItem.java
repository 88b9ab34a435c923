/*
 * View of a shared worklist item for one worklist owner. Besides the shared data it carries the
 * worklist ID and the agents it is substituted from. It also holds owner-specific title,
 * description, priority, due date, escalation, resubmission date, plugin data and user attributes,
 * most of them with setters. Only getSubstitutedFrom and getIndividualUserAttributes carry
 * UseInFilter.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.filter.UseInFilter;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A worklist item as one client worklist sees it: the shared item plus the individual settings of
 * the worklist owner.
 */
public interface ClientWorklistItem extends WorklistItem
{
	public UUID getWorklistID();

	@UseInFilter
	public Set<QualifiedAgent> getSubstitutedFrom();

	public String getIndividualTitle();

	public void setIndividualTitle(String title);

	public String getIndividualDescription();

	public void setIndividualDescription(String description);

	public int getIndividualPriority();

	public void setIndividualPriority(int individualPriority);

	public long getIndividualDueDate();

	public void setIndividualDueDate(long individualDueDate);

	public long getIndividualEscalationDate();

	public String getIndividualEscalationHandlingProcedureID();

	/**
	 * The escalation date and the handling procedure are set together, so this interface cannot
	 * change one without the other.
	 */
	public void setIndividualEscalation(long timestamp, String escalationHandlingProcedureID);

	public long getResubmissionDate();

	public void setResubmissionDate(long resubmissionDate);

	public Map<String, PluginData> getIndividualPluginDatas();

	public Map<String, Set<String>> getIndividualSupportedPlugins();

	@UseInFilter
	public Map<String, String> getIndividualUserAttributes();

	public void setIndividualPluginData(PluginData pluginData);
}
