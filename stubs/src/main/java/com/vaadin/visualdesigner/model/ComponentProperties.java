/* Stand-in for the Vaadin 6 visual designer add-on (com.vaadin.visualdesigner, not served by Maven Central): only the members the form designer calls. */
package com.vaadin.visualdesigner.model;

import java.io.Serializable;

/**
 * The editable properties of a designed component.
 */
public class ComponentProperties implements Serializable {

	/**
	 * One editable property of a component, named like its CSS or size attribute ("width",
	 * "height", "position").
	 */
	public static class ComponentProperty implements Serializable {
		private final String property;

		public ComponentProperty(String property) {
			this.property = property;
		}

		public String getProperty() {
			return property;
		}

		@Override
		public String toString() {
			return property;
		}
	}
}
