package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.resourcemodel.builder.ProcessTriggerBuilder;
import de.bellero.adept2.util.ArgChecks;

/**
 * The default process trigger, which is its own builder.
 */
public class DefaultProcessTrigger extends DefaultProcessStartRef implements ProcessTriggerBuilder
{
	private static final long serialVersionUID = 1L;

	private String onRule;
	private String offRule;

	@Override
	public String getOnRule()
	{
		return onRule;
	}

	@Override
	public String getOffRule()
	{
		return offRule;
	}

	@Override
	public ProcessTriggerBuilder setOnRule(String rule)
	{
		this.onRule = ArgChecks.notBlank(rule, "rule");
		return this;
	}

	@Override
	public ProcessTriggerBuilder setOffRule(String rule)
	{
		this.offRule = rule;
		return this;
	}
}
