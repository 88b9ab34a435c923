/*
 * Server component of the designer canvas. It holds one fixed root component and sends it to its
 * client widget whenever it is painted.
 */
package de.bellero.adept2.extensions.formdesigner.widgetset;

import com.vaadin.terminal.PaintException;
import com.vaadin.terminal.PaintTarget;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.ClientWidget;
import com.vaadin.visualdesigner.server.RootComponent;

import de.bellero.adept2.extensions.formdesigner.widgetset.client.ui.VDesignerLayoutEditor;

/**
 * Server side of the layout editor of the designer canvas. It edits the components placed in
 * the given root component, which it hands to the client as "root".
 */
@ClientWidget(VDesignerLayoutEditor.class)
public class DesignerLayoutEditor extends AbstractComponent {

	private final RootComponent rootComponent;

	public DesignerLayoutEditor(RootComponent rootComponent) {
		this.rootComponent = rootComponent;
	}

	public RootComponent getRootComponent() {
		return rootComponent;
	}

	@Override
	public void paintContent(PaintTarget target) throws PaintException {
		super.paintContent(target);
		// Written after the base attributes, as a component reference named "root". The root is
		// set once in the constructor, so every paint sends the same component.
		target.addAttribute("root", rootComponent);
	}
}
