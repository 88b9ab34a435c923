/*
 * Places a root component and a layout editor built for it one above the other in a full-size
 * vertical layout, and exposes that editor to callers.
 */
package de.bellero.adept2.extensions.formdesigner.ui.editor;

import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.visualdesigner.server.RootComponent;

import de.bellero.adept2.extensions.formdesigner.widgetset.DesignerLayoutEditor;

/**
 * Designer canvas. Contains the root component and the layout editor.
 */
public class DesignerCanvas extends CustomComponent {

	private VerticalLayout layout = new VerticalLayout();

	private DesignerLayoutEditor layoutEditor;

	/**
	 * Default constructor.
	 * 
	 * @param rootComponent
	 *            Root component
	 */
	public DesignerCanvas(RootComponent rootComponent) {
		// The editor is given the same root component that is added to the layout below.
		layoutEditor = new DesignerLayoutEditor(rootComponent);

		setStyleName("visual-designer");

		layout.setSizeFull();
		layout.setStyleName("visual-designer-layout");
		rootComponent.setSizeFull();
		layoutEditor.setSizeFull();

		layout.addComponent(rootComponent);
		layout.addComponent(layoutEditor);

		// Only the root component gets an expand ratio, so any spare height in the layout goes to
		// it.
		layout.setExpandRatio(rootComponent, 1.0f);

		setCompositionRoot(layout);
	}

	public DesignerLayoutEditor getLayoutEditor() {
		return layoutEditor;
	}
}
