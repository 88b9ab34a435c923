package de.bellero.adept2.model.resourcemodel.builder;

import de.bellero.adept2.model.resourcemodel.TimedProcessTrigger;

/**
 * Builds a {@link TimedProcessTrigger}; the builder is the trigger itself.
 */
public interface TimedProcessTriggerBuilder extends TimedProcessTrigger, TimeTriggerBuilder, ProcessTriggerBuilder
{
}
