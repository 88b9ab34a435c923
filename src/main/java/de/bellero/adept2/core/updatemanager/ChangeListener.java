package de.bellero.adept2.core.updatemanager;

/**
 * A listener registered at the {@link UpdateManager} for the changes of a property.
 */
public interface ChangeListener {

	/**
	 * Called when a property the listener is registered for has changed.
	 * 
	 * @param event The change.
	 */
	void propertyChange(PropertyChangeEvent event);
}
