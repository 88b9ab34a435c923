/* Stand-in for the Vaadin 6 visual designer add-on (com.vaadin.visualdesigner, not served by Maven Central): only the members the form designer calls. */
package com.vaadin.visualdesigner.server;

import java.io.Serializable;

import com.vaadin.ui.Component;
import com.vaadin.visualdesigner.model.ComponentProperties;

/**
 * Changes the properties of designed components and tells its listeners about each change.
 */
public interface PropertyChangeManager extends Serializable {

	/**
	 * Told about each property change of a designed component.
	 */
	public interface ComponentPropertyListener extends Serializable {
		public void componentPropertyChange(Component component, ComponentProperties.ComponentProperty property,
				String oldValue, String newValue);
	}

	public void setComponentProperty(Component component, ComponentProperties.ComponentProperty property,
			String oldValue, String newValue);

	public void addListener(ComponentPropertyListener listener);

	public void removeListener(ComponentPropertyListener listener);
}
