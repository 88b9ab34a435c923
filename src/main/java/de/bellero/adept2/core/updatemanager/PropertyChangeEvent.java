/*
 * An immutable value holding four fields that are set once in the constructor. It is Serializable,
 * but because the fields are typed Object, serialising an event succeeds only if the values it
 * holds are serialisable.
 */
package de.bellero.adept2.core.updatemanager;

import java.io.Serializable;

/**
 * The change of a property of an object (e.g. a node of a template) that the {@link UpdateManager}
 * notifies its listeners of.
 */
public class PropertyChangeEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object source;

	private final Object property;

	private final Object oldValue;

	private final Object newValue;

	/**
	 * @param source The object (or ID of the object) whose property changed.
	 * @param property The property that changed.
	 * @param oldValue The old value or <code>null</code> if unknown.
	 * @param newValue The new value or <code>null</code> if unknown.
	 */
	public PropertyChangeEvent(Object source, Object property, Object oldValue, Object newValue) {
		this.source = source;
		this.property = property;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	/** @return The object (or ID of the object) whose property changed. */
	public Object getSource() {
		return this.source;
	}

	/** @return The property that changed. */
	public Object getProperty() {
		return this.property;
	}

	/** @return The old value or <code>null</code> if unknown. */
	public Object getOldValue() {
		return this.oldValue;
	}

	/** @return The new value or <code>null</code> if unknown. */
	public Object getNewValue() {
		return this.newValue;
	}

	@Override
	public String toString() {
		// DefaultUpdateManager puts this text into its log message when a listener fails on the
		// event.
		return "PropertyChangeEvent[source=" + this.source + ", property=" + this.property + ", oldValue=" + this.oldValue
				+ ", newValue=" + this.newValue + "]";
	}
}
