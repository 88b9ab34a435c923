/*
 * Per-worklist settings of a shared item, keyed by the worklist ID. They hold a title,
 * description, escalation date and procedure, due date, priority and resubmission date, plus
 * plugin data and user attributes through the inherited containers.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;

import java.io.Serializable;
import java.util.UUID;

/**
 * The settings of one worklist for a shared worklist item.
 */
public interface IndividualWorklistItemSettings extends PluginDataContainer, UserAttributeContainer, Serializable
{
	public UUID getWorklistID();

	public String getIndividualTitle();

	public String getIndividualDescription();

	public long getIndividualEscalationDate();

	public long getIndividualDueDate();

	public String getIndividualEscalationHandlingProcedureID();

	public int getIndividualPriority();

	public long getResubmissionDate();
}
