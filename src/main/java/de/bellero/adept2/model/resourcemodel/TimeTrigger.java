package de.bellero.adept2.model.resourcemodel;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;

/**
 * A point in time, optionally repeated periodically.
 */
public interface TimeTrigger extends Serializable
{
	/** @return the (first) point in time */
	ZonedDateTime getDate();

	/** @return the period of repetition or <code>null</code> */
	TemporalAmount getPeriod();

	/** @return whether the period counts from the previous start instead of the previous planned time */
	boolean relativeToPreviousStart();
}
