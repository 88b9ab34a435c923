package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.resourcemodel.ProcessTemplateRef;
import de.bellero.adept2.model.resourcemodel.builder.ProcessStartRefBuilder;
import de.bellero.adept2.util.ArgChecks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The default reference to processes to be started, which is its own builder.
 */
public class DefaultProcessStartRef implements ProcessStartRefBuilder
{
	private static final long serialVersionUID = 1L;

	private ProcessTemplateRef template;
	private final List<UUID> startedInstances = new ArrayList<>();

	@Override
	public ProcessTemplateRef getTemplate()
	{
		return template;
	}

	@Override
	public List<UUID> getStartedInstances()
	{
		return Collections.unmodifiableList(startedInstances);
	}

	@Override
	public ProcessStartRefBuilder setTemplate(ProcessTemplateRef template)
	{
		this.template = ArgChecks.notNull(template, "template");
		return this;
	}

	@Override
	public ProcessStartRefBuilder addStartedInstance(UUID instanceId)
	{
		ArgChecks.notNull(instanceId, "instanceId");
		if (!startedInstances.contains(instanceId))
			startedInstances.add(instanceId);
		return this;
	}
}
