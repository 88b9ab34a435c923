/* Stand-in for the Vaadin 6 visual designer add-on (com.vaadin.visualdesigner, not served by Maven Central): only the members the form designer calls. */
package com.vaadin.visualdesigner.server;

import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;

/**
 * The root of a designed view: shows the root layout the designed components are placed in.
 */
public class RootComponent extends CustomComponent {

	private final Component root;

	public RootComponent(Component root) {
		super(root);
		this.root = root;
	}

	/**
	 * Returns the root layout of the designed view.
	 */
	public Component getRoot() {
		return root;
	}
}
