/*
 * Holds one agent's overrides for a worklist item as an immutable value. The constructor stores
 * every argument unchecked, and each getter returns its field. Plug-in data and user attributes go
 * to SerialisablePluginDataContainer. The getters prefixed Individual read the plain-named fields.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Default implementation of {@link IndividualWorklistItemSettings}: the settings an agent made for a worklist item on his
 * worklist.
 */
public class DefaultIndividualWorklistItemSettings extends SerialisablePluginDataContainer implements IndividualWorklistItemSettings
{
	private static final long serialVersionUID = 1L;

	/**
	 * The worklist these settings belong to, so one item can carry different settings per
	 * worklist.
	 */
	private final UUID worklistID;
	private final String title;
	private final String description;
	private final long escalationDate;
	private final long dueDate;
	private final String escalationHandlingProcedureID;
	private final int priority;
	private final long resubmissionDate;

	public DefaultIndividualWorklistItemSettings(UUID worklistID, String title, String description, long escalationDate, long dueDate,
			String escalationHandlingProcedureID, int priority, long resubmissionDate, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginDatas, Map<String, String> userAttributes)
	{
		// The super call must come before the field assignments; nulls and zeros are kept as
		// passed, with no defaults applied.
		super(supportedPlugins, pluginDatas, userAttributes);
		this.worklistID = worklistID;
		this.title = title;
		this.description = description;
		this.escalationDate = escalationDate;
		this.dueDate = dueDate;
		this.escalationHandlingProcedureID = escalationHandlingProcedureID;
		this.priority = priority;
		this.resubmissionDate = resubmissionDate;
	}

	@Override
	public UUID getWorklistID()
	{
		return worklistID;
	}

	@Override
	public String getIndividualTitle()
	{
		return title;
	}

	@Override
	public String getIndividualDescription()
	{
		return description;
	}

	@Override
	public long getIndividualEscalationDate()
	{
		return escalationDate;
	}

	@Override
	public long getIndividualDueDate()
	{
		return dueDate;
	}

	@Override
	public String getIndividualEscalationHandlingProcedureID()
	{
		return escalationHandlingProcedureID;
	}

	@Override
	public int getIndividualPriority()
	{
		return priority;
	}

	@Override
	public long getResubmissionDate()
	{
		return resubmissionDate;
	}
}
