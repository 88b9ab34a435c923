package de.bellero.adept2.model.activitymodel;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * The storage form of a configuration: only the values and fixings defined at this level, without the inherited ones.
 */
public interface StorageConfiguration extends Serializable {

	/** @return the own values (entry name to value in its string form) */
	public Map<String, String> getValues();

	/** @return the names of the entries fixed at this level for the children */
	public Set<String> getFixedForChildren();
}
