package de.bellero.adept2.model.processmodel.timemodel;

import java.util.UUID;

/**
 * The activity reference is used as mapping between the different type versions of
 * a template and an activity.
 *
 */
public interface ActivityReference {
	/**
	 * The template ID plus the node ID identify one activity within a template.
	 */
	public UUID getTemplateID();

	public int getNodeID();
}
