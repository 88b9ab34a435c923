package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.IconDescriptor;

/**
 * The descriptor of an icon of the activity repository in development, i.e. one that can still be changed and stored.
 */
public interface ChangeableIconDescriptor extends IconDescriptor, ChangeableResourceDescriptor
{
}
