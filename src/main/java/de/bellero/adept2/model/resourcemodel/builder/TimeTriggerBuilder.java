package de.bellero.adept2.model.resourcemodel.builder;

import de.bellero.adept2.model.resourcemodel.TimeTrigger;

import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;

/**
 * Builds a {@link TimeTrigger}; the builder is the trigger itself.
 */
public interface TimeTriggerBuilder extends TimeTrigger
{
	TimeTriggerBuilder setDate(ZonedDateTime date);

	/**
	 * @param period                  the period of repetition, <code>null</code> for none
	 * @param relativeToPreviousStart whether the period counts from the previous start
	 */
	TimeTriggerBuilder setPeriod(TemporalAmount period, boolean relativeToPreviousStart);
}
