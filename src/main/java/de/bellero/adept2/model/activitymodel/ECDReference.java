/*
 * Read-only listing entry for an executable component description, giving only its name, developer
 * description and state.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.State;

/**
 * A reference to an executable component description, as listed by the activity repository.
 */
public interface ECDReference {

	public String getName();

	public String getDeveloperDescription();

	public State getState();
}
