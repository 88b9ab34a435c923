package de.bellero.adept2.model.resourcemodel;

/**
 * A process trigger checked at the times of a time trigger.
 */
public interface TimedProcessTrigger extends TimeTrigger, ProcessTrigger
{
}
