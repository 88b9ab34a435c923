package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.changetracking.PropertyTracker;
import de.bellero.adept2.model.common.changetracking.ChangedProperty;

import java.io.Serializable;
import java.net.URI;
import java.util.Set;

/**
 * The tracked properties of an ADEPT2 EBP reference.
 */
public interface Adept2EbpRefProperties extends PropertyTracker
{
	/** The runtime manager URIs. */
	public static final ChangedProperty<URI> RUNTIME_MANAGER_URIS = new ChangedProperty<>("RuntimeManagerURIs");

	/**
	 * @param reset whether the tracked changes are cleared
	 * @return the properties changed since the last reset
	 */
	public Set<ChangedProperty<? extends Serializable>> getChangedProperties(boolean reset);
}
