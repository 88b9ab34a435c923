package de.bellero.adept2.model.common.changetracking;

import java.io.Serializable;
import java.util.Set;

/**
 * An object that tracks which of its properties have been changed.
 */
public interface PropertyTracker
{
	/**
	 * @param reset
	 *          whether the tracked changes are to be reset
	 * @return the properties changed since the last reset
	 */
	public Set<ChangedProperty<? extends Serializable>> getChangedProperties(boolean reset);
}
