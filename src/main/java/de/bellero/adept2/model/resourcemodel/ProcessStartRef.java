package de.bellero.adept2.model.resourcemodel;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * A reference to processes to be started, with the instances started so far.
 */
public interface ProcessStartRef extends Serializable
{
	/** @return the template of the processes to start */
	ProcessTemplateRef getTemplate();

	/** @return the IDs of the instances started so far */
	List<UUID> getStartedInstances();
}
