package de.bellero.adept2.model.processmodel.timemodel;

import java.util.UUID;

/**
 * The activity instance reference is used as mapping between the different type versions of
 * a template and an activity instance.
 *
 */
public interface ActivityInstanceReference extends ActivityReference {
	/**
	 * Together with the instance ID and node ID, this identifies one execution of the node.
	 */
	public int getNodeIteration();

	public UUID getInstanceID();
}
