/* Stand-in for the Vaadin 6 visual designer add-on (com.vaadin.visualdesigner, not served by Maven Central): only the members the form designer calls. */
package com.vaadin.visualdesigner.server;

import com.vaadin.ui.ClientWidget;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;

import de.bellero.adept2.extensions.formdesigner.widgetset.client.ui.VDesignerWysiwygRoot;

/**
 * The root of a designed view: shows the root layout the designed components are placed in.
 */
@ClientWidget(VDesignerWysiwygRoot.class)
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
