package de.bellero.adept2.model.resourcemodel.defaultimplementation;

import de.bellero.adept2.model.resourcemodel.builder.TimeTriggerBuilder;
import de.bellero.adept2.util.ArgChecks;

import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;

/**
 * The default time trigger, which is its own builder.
 */
public class DefaultTimeTrigger implements TimeTriggerBuilder
{
	private static final long serialVersionUID = 1L;

	private ZonedDateTime date;
	private TemporalAmount period;
	private boolean relPrevStart;

	@Override
	public ZonedDateTime getDate()
	{
		return date;
	}

	@Override
	public TemporalAmount getPeriod()
	{
		return period;
	}

	@Override
	public boolean relativeToPreviousStart()
	{
		return relPrevStart;
	}

	@Override
	public TimeTriggerBuilder setDate(ZonedDateTime date)
	{
		this.date = ArgChecks.notNull(date, "date");
		return this;
	}

	@Override
	public TimeTriggerBuilder setPeriod(TemporalAmount period, boolean relativeToPreviousStart)
	{
		this.period = period;
		this.relPrevStart = period != null && relativeToPreviousStart;
		return this;
	}
}
