/*
 * Wraps a root component in a resizable drag-and-drop wrapper and carries one extra object of any
 * type, returned unchanged by getContainment.
 */
package de.bellero.adept2.extensions.formdesigner.ui.editor;

import com.vaadin.ui.Component;

import de.bellero.adept2.extensions.formdesigner.widgetset.ResizableDragAndDropWrapper;

public class ResizeableDragAndDropContainer<T> extends ResizableDragAndDropWrapper {
	T containment;

	public ResizeableDragAndDropContainer(Component root, T containment) {
		super(root);
		this.containment = containment;
	}

	public T getContainment() {
		return containment;
	}

}
