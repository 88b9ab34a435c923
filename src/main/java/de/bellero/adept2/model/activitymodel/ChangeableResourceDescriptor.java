package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ResourceDescriptor;

/**
 * The descriptor of a resource of the activity repository in development, i.e. one that can still be changed and stored.
 */
public interface ChangeableResourceDescriptor extends ResourceDescriptor
{
}
