package de.bellero.adept2.model.common;

import java.io.Serializable;

/**
 * Merges several configurations as layers over a default configuration. A layer added later by
 * {@link #addFirst(Configuration)} takes precedence over the ones added before and over the
 * default configuration.
 */
public interface MergingConfiguration extends Serializable
{
	/**
	 * Puts the given configuration in front of all layers added so far.
	 */
	public void addFirst(Configuration configuration);

	/**
	 * @return the configuration resulting from all layers
	 */
	public Configuration getMergedConfiguration();
}
