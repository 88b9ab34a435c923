package de.bellero.adept2.extensions.formdesigner.ui.base;

import com.vaadin.terminal.Sizeable;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of collapsible components.
 */
public class CollapsibleComponentGroup extends CustomComponent {
	/**
	 * The main layout containing the collapsible components.
	 */
	private final VerticalLayout mainLayout = new VerticalLayout();

	/**
	 * The collapsible components currently displayed by this group.
	 */
	private List<CollapsibleComponent> displayedComponents = new ArrayList<CollapsibleComponent>();

	/**
	 * Builds an empty component we can add custom components to.
	 */
	public CollapsibleComponentGroup() {
		buildLayout();
		setCompositionRoot(mainLayout);
	}

	/**
	 * Constructor with components specified.
	 * 
	 * @param components All components.
	 */
	public CollapsibleComponentGroup(CollapsibleComponent... components) {
		this();
		addComponents(components);
	}

	/**
	 * Adds the given components to the group.
	 * 
	 * @param components CollapsibleComponents to be added.
	 */
	public void addComponents(CollapsibleComponent... components) {
		for (CollapsibleComponent cc : components) {
			displayedComponents.add(cc);
			mainLayout.addComponent(cc);
		}
	}

	/**
	 * Removes the given components from this group.
	 * 
	 * @param components Components to be removed.
	 */
	public void removeComponents(CollapsibleComponent... components) {
		for(CollapsibleComponent cc : components){
			// List.remove drops only the first occurrence of a component listed twice.
			displayedComponents.remove(cc);
			mainLayout.removeComponent(cc);
		}
	}
	
	/**
	 * Removes all components from this group.
	 */
	public void removeAllComponents() {
		// Only components tracked in the list are removed; anything added directly to the main
		// layout stays. The list is cleared after the loop because clearing it during iteration
		// would throw ConcurrentModificationException.
		for (CollapsibleComponent cc : displayedComponents) {
			mainLayout.removeComponent(cc);
		}
		displayedComponents.clear();
	}

	/**
	 * @return The currently displayed components.
	 */
	public List<CollapsibleComponent> getComponents() {
		// This is the live list; changing it does not change what the layout shows.
		return displayedComponents;
	}

	/**
	 * Builds the main elements of this layout.
	 */
	private void buildLayout() {
		mainLayout.setMargin(false);
		mainLayout.setSpacing(true);
		mainLayout.setWidth(100, Sizeable.UNITS_PERCENTAGE);
	}
	
	/**
	 * @return The main layout.
	 */
	public VerticalLayout getMainLayout(){
		return mainLayout;
	}
}
