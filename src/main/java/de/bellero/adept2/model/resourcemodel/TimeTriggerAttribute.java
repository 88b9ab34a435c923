package de.bellero.adept2.model.resourcemodel;

/**
 * An attribute holding a time trigger.
 */
public interface TimeTriggerAttribute extends Attribute
{
	/** @return the a time trigger */
	TimeTrigger getTimeTrigger();
}
