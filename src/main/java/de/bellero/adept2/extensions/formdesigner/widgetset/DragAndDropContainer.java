/*
 * Wraps a component for dragging and keeps an arbitrary payload beside it, which drop handlers
 * read back from the container. The payload may be replaced at any time and may be null.
 */
package de.bellero.adept2.extensions.formdesigner.widgetset;

import com.vaadin.ui.ClientWidget;
import com.vaadin.ui.Component;
import com.vaadin.ui.DragAndDropWrapper;

import de.bellero.adept2.extensions.formdesigner.widgetset.client.ui.VDragAndDropContainer;

/**
 * Drag and drop wrapper that carries a payload of type T next to the wrapped component. The
 * client side starts the drag itself and hands this container on as "component" of the
 * transferable, so drop handlers can read the payload with {@link #getContainment()}.
 */
@ClientWidget(VDragAndDropContainer.class)
public class DragAndDropContainer<T> extends DragAndDropWrapper {
	private T containment;

	public DragAndDropContainer(Component root, T containment) {
		super(root);
		this.containment = containment;
		// WRAPPER mode makes the whole wrapper, not only the inner component, the thing being
		// dragged.
		setDragStartMode(DragStartMode.WRAPPER);
	}

	public T getContainment() {
		return containment;
	}

	public void setContainment(T containment) {
		this.containment = containment;
	}
}
