/*
 * Builds the draggable view of one palette entry: a 14px theme icon next to a text label in a
 * horizontal row. The row is wrapped in a HiddenComponent front layer, which is wrapped in a
 * DragAndDropContainer that also holds this element. Subclasses only pass the icon path and label
 * text.
 */
package de.bellero.adept2.extensions.formdesigner.ui.palette;

import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import de.bellero.adept2.extensions.formdesigner.ui.editor.HiddenComponent;
import de.bellero.adept2.extensions.formdesigner.widgetset.DragAndDropContainer;

import java.io.Serializable;

public abstract class AbstractPaletteElement implements Serializable {

	/**
	 * The fixed icon size in pixels becomes CSS sizes such as "14px" below.
	 */
	private final int icon_width_px = 14;
	private final int icon_height_px = 14;

	protected DragAndDropContainer<AbstractPaletteElement> dragAndDropContainer;
	protected Component view;

	public AbstractPaletteElement(String iconPath, String labelName) {

		HorizontalLayout hLayout = new HorizontalLayout();

		// icon and title of palette element as label
		ThemeResource resource = new ThemeResource(iconPath);
		Embedded image = new Embedded();
		image.setSource(resource);
		image.setStyleName("arista-palette-icon");
		image.setWidth(icon_width_px + "px");
		image.setHeight(icon_height_px + "px");

		// label for element name
		Label label = new Label(labelName);
		label.setStyleName("arista-palette-label");

		label.setSizeUndefined();

		hLayout.addComponent(image);
		hLayout.addComponent(label);

		hLayout.setComponentAlignment(label, Alignment.MIDDLE_CENTER);
		hLayout.setComponentAlignment(image, Alignment.MIDDLE_CENTER);

		// The front layer is 16px high, two pixels taller than the 14px icon.
		HiddenComponent frontLayer = new HiddenComponent(hLayout);
		frontLayer.setHeight("16px");

		dragAndDropContainer = new DragAndDropContainer<>(frontLayer, this);
		// Each subclass adds its simple class name as a style, for example PaletteButton, so CSS
		// can target one entry type.
		dragAndDropContainer.addStyleName(this.getClass().getSimpleName());

	}

	/**
	 * Returns the drag-and-drop container, not the inner row. PaletteComponent relies on the
	 * container's first child being the HiddenComponent built above.
	 */
	public Component getView() {
		return dragAndDropContainer;
	}
}
