/*
 * Keeps a synchronized set of listeners and delivers change events to a snapshot of it. Being a
 * HashSet, it ignores duplicate registration and gives no delivery order.
 */
package de.bellero.adept2.extensions.formdesigner.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class PropertyChangeObservable implements Serializable {
	protected final Collection<PropertyChangeListener> changeListener = Collections
			.synchronizedCollection(new HashSet<>());

	public Collection<PropertyChangeListener> getChangeListener() {
		synchronized (changeListener) {
			// Iterating a synchronized collection needs its lock, which the copy holds here.
			return new HashSet<>(changeListener);
		}
	}

	public void addChangeListener(PropertyChangeListener listener) {
		changeListener.add(listener);
	}

	public void removeChangeListener(PropertyChangeListener listener) {
		changeListener.remove(listener);
	}

	public void removeAllListener() {
		changeListener.clear();
	}

	public void notifyListeners(Object object, String property, Object oldValue, Object newValue) {
		Collection<PropertyChangeListener> copy;

		synchronized (changeListener) {
			// Copying under the lock lets listeners run outside it, so one may add or remove
			// listeners during delivery without disturbing this loop.
			copy = new HashSet<>(changeListener);
		}

		for (PropertyChangeListener listener : copy) {
			if (listener != null) {
				listener.propertyChange(new PropertyChangeEvent(object, property, oldValue, newValue));
			}
		}
	}
}
