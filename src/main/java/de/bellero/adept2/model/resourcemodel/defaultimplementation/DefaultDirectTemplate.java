package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.resourcemodel.ProcessTemplateRef;
import de.bellero.adept2.util.ArgChecks;

import java.util.UUID;

/**
 * References a template directly by its ID.
 */
public class DefaultDirectTemplate implements ProcessTemplateRef.DirectTemplate
{
	private static final long serialVersionUID = 1L;

	private final UUID templateId;

	public DefaultDirectTemplate(UUID templateId)
	{
		this.templateId = ArgChecks.notNull(templateId, "templateId");
	}

	@Override
	public UUID getTemplateId()
	{
		return templateId;
	}

	@Override
	public boolean equals(Object obj)
	{
		return this == obj || obj instanceof DefaultDirectTemplate && templateId.equals(((DefaultDirectTemplate) obj).templateId);
	}

	@Override
	public int hashCode()
	{
		return templateId.hashCode();
	}
}
