package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.UserAttributeContainer;

import java.io.Serializable;

/**
 * The reference of a worklist item to what it stands for (an activity, an instance, a group).
 */
public interface ActivityReference extends UserAttributeContainer, Serializable
{
	/** @return the type of the reference, e.g. "de.bellero.TLPInstanceReference" */
	public String getActivityReferenceType();
}
