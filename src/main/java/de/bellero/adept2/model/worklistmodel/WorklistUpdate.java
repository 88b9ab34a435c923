/*
 * Describes a batch of item changes for one worklist. It applies only at its source revision,
 * after which the worklist's update count becomes the target value.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.UserAttributeContainer;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * The changes that turn one revision of a client worklist into another.
 */
public interface WorklistUpdate extends UserAttributeContainer, Serializable
{
	public UUID getWorklistID();

	/** @return the revision this update applies to */
	public WorklistRevision getSourceRevision();

	/** @return the update count after this update */
	public long getTargetRevision();

	/** @return the maximum priority of the updated items */
	public int getMaxPriority();

	/** @return all item updates */
	public Collection<WorklistItemUpdate<ClientWorklistItem>> getAll();

	public Map<String, String> getUserAttributes();
}
