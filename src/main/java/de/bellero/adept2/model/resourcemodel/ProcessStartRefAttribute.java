package de.bellero.adept2.model.resourcemodel;

/**
 * An attribute holding a reference to processes to be started.
 */
public interface ProcessStartRefAttribute extends Attribute
{
	/** @return the a reference to processes to be started */
	ProcessStartRef getProcessReference();
}
