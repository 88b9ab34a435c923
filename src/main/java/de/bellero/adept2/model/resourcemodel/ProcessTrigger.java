package de.bellero.adept2.model.resourcemodel;

/**
 * Starts processes when its rule becomes true (and, optionally, stops when its off rule becomes true).
 */
public interface ProcessTrigger extends ProcessStartRef
{
	/** @return the rule starting the processes */
	String getOnRule();

	/** @return the rule ending the triggering or <code>null</code> */
	String getOffRule();
}
