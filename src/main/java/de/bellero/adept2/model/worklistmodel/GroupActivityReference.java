/*
 * Activity reference of a grouping item, exposing the group's ID, name and execution context.
 */
package de.bellero.adept2.model.worklistmodel;

import java.util.UUID;

/**
 * The reference of a grouping worklist item to its group.
 */
public interface GroupActivityReference extends ActivityReference
{
	public UUID getGroupId();

	public String getGroupName();

	public String getGroupExecutionContext();
}
