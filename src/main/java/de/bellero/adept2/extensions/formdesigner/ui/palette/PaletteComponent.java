/*
 * Shows the form-designer palette as a full-size panel with two collapsible categories, Components
 * and Container. On attach, each registered palette class is instantiated by reflection. Its front
 * layer is pulled out of its drag-and-drop view, recorded, and given one shared click listener,
 * and the view is placed in a category. Clicks toggle a CSS selection style, and selecting an
 * entry clears the style from the others.
 */
package de.bellero.adept2.extensions.formdesigner.ui.palette;

import com.vaadin.event.LayoutEvents;
import com.vaadin.ui.AbstractLayout;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Panel;

import de.bellero.adept2.extensions.formdesigner.ui.base.CollapsibleComponent;
import de.bellero.adept2.extensions.formdesigner.ui.editor.HiddenComponent;
import de.bellero.adept2.extensions.formdesigner.widgetset.DragAndDropContainer;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class PaletteComponent extends CustomComponent {

	/**
	 * Registry of palette classes. List order is the order in which entries appear within their
	 * category. Each class needs an accessible no-argument constructor.
	 */
	private static List<Class<? extends AbstractPaletteElement>> elements;

	static {

		elements = new ArrayList<>();

		elements.add(PaletteAttachment.class);
		elements.add(PaletteButton.class);
		elements.add(PaletteCheckBox.class);
		elements.add(PaletteComboBox.class);
		elements.add(PaletteCustomControl.class);
		elements.add(PaletteDate.class);
		elements.add(PaletteFile.class);
		elements.add(PaletteGroupBox.class);
		elements.add(PaletteImage.class);
		elements.add(PaletteLink.class);
		elements.add(PaletteLabel.class);
		elements.add(PaletteRadioButton.class);
		elements.add(PaletteSubtable.class);
		elements.add(PaletteTextBox.class);
	}

	private final static String CSS_SELECTED_PALETTE_ELEMENT = "selected-palette-element";
	private Panel mainLayout;
	private CollapsibleComponent componentCC;
	private CollapsibleComponent containerCC;
	private List<HiddenComponent> paletteFrontLayouts;

	public PaletteComponent() {
		// Must exist before loadPaletteElements runs, because that method fills it.
		paletteFrontLayouts = new ArrayList<>();
		buildMainLayout();
		setCompositionRoot(mainLayout);
		mainLayout.addStyleName("formdesignerpalette");
	}

	@Override
	public void attach() {
		super.attach();
		loadPaletteElements();
	}

	/**
	 * Loads all static Palette Elements into components and container category
	 * items
	 */
	public void loadPaletteElements() {

		LayoutEvents.LayoutClickListener layoutClickListener = new LayoutEvents.LayoutClickListener() {

			@Override
			public void layoutClick(LayoutEvents.LayoutClickEvent event) {
				Object source = event.getSource();

				// If palette element selected
				if (source instanceof HiddenComponent) {
					HiddenComponent sourceHc = (HiddenComponent) source;

					// Select this palette element
					if (!sourceHc.getStyleName().contains(CSS_SELECTED_PALETTE_ELEMENT)) {

						for (HiddenComponent knownHc : paletteFrontLayouts) {
							knownHc.removeStyleName(CSS_SELECTED_PALETTE_ELEMENT);
						}

						sourceHc.addStyleName(CSS_SELECTED_PALETTE_ELEMENT);
						return;
					}

					// De select the palette element
					sourceHc.removeStyleName(CSS_SELECTED_PALETTE_ELEMENT);
				}
			}
		};

		for (Class<? extends AbstractPaletteElement> element : elements) {
			try {
				// newInstance runs the subclass constructor, which builds the view. If reflection
				// fails, the stack trace is printed and only that element is skipped.
				DragAndDropContainer<?> view = (DragAndDropContainer<?>) element.getDeclaredConstructor()
						.newInstance().getView();

				// The container's first child is the HiddenComponent front layer, so the listener
				// sees it as the event source.
				HiddenComponent hc = (HiddenComponent) view.getComponentIterator().next();
				paletteFrontLayouts.add(hc);
				hc.addListener(layoutClickListener);

				// Only GroupBox goes to the Container category; every other entry goes to
				// Components.
				if (element.equals(PaletteGroupBox.class)) {
					containerCC.addComponent(view);
				} else {
					componentCC.addComponent(view);
				}

			} catch (NoSuchMethodException | InstantiationException | IllegalAccessException
					| InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Assigns mainLayout and both category fields as side effects. The constructor ignores the
	 * returned panel.
	 */
	private Panel buildMainLayout() {
		// common part: create layout
		mainLayout = new Panel();
		mainLayout.setImmediate(false);
		mainLayout.setWidth("100%");
		mainLayout.setHeight("100%");

		// top-level component properties
		setWidth("100.0%");
		setHeight("100.0%");

		// The cast assumes the panel's default content is an AbstractLayout.
		AbstractLayout al = (AbstractLayout) mainLayout.getContent();
		al.setMargin(false);

		addStyleName("whiteBackground");

		// Add the Components category to the palette
		componentCC = new CollapsibleComponent(null, "Components");
		componentCC.getBodyLayout().setSpacing(false);
		componentCC.getBodyLayout().setWidth("100%");

		// Add the Container Controls category to the palette
		containerCC = new CollapsibleComponent(null, "Container");
		containerCC.getBodyLayout().setHeight("100%");
		containerCC.getBodyLayout().setWidth("100%");
		containerCC.setHeight("100%");

		mainLayout.addComponent(componentCC);
		mainLayout.addComponent(containerCC);

		return mainLayout;
	}

}
