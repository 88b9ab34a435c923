package de.bellero.adept2.extensions.formdesigner.ui.base;

import com.vaadin.event.LayoutEvents;
import com.vaadin.terminal.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.util.Iterator;

/**
 * A collapsible component which can hide the content from the visibility to the
 * user.
 */
public class CollapsibleComponent extends CustomComponent {
	private VerticalLayout mainLayout;

	private HorizontalLayout headerLayout;

	private VerticalLayout bodyLayout;

	private String header;

	private Label headerLabel;

	/**
	 * @param content The content of the component
	 * @param title The title used in the header.
	 */
	public CollapsibleComponent(Component content, String title) {
		header = title;
		// header must be assigned before buildLayout, which reads it for the label; buildLayout
		// must also run before the fields below are used, since it creates all three layouts.
		buildLayout();

		addStyleName("collapsiblecomponent");
		setCompositionRoot(mainLayout);
		// A click anywhere in the header toggles the body; the open or closed state is only the
		// body layout's visibility.
		headerLayout.addListener(new LayoutEvents.LayoutClickListener() {

			@Override
			public void layoutClick(LayoutEvents.LayoutClickEvent event) {
				setContentVisible(!isContentVisible());
			}
		});

		// With null content the body starts empty; content can still be added through
		// addComponent.
		if (content != null) {
			bodyLayout.addComponent(content);
		}

	}

	/**
	 * Sizes are passed on to the inner layouts so they follow the outer component.
	 */
	@Override
	public void setSizeUndefined() {
		super.setSizeUndefined();
		mainLayout.setSizeUndefined();
		headerLayout.setSizeUndefined();
		bodyLayout.setSizeUndefined();
	}

	@Override
	public void setSizeFull() {
		super.setSizeFull();
		mainLayout.setSizeFull();
		headerLayout.setSizeFull();
		bodyLayout.setSizeFull();
	}

	/**
	 * Only the body's contents are affected; the header and this component's own read-only state
	 * are left unchanged.
	 */
	@Override
	public void setReadOnly(boolean readOnly) {
		setComponentContainerReadOnly(bodyLayout, readOnly);
	}

	/**
	 * Walks nested containers recursively. Leaf components are made read-only and also disabled so
	 * they appear inactive. Labels and tables are skipped.
	 */
	private void setComponentContainerReadOnly(ComponentContainer container, boolean readOnly) {
		Iterator<Component> iterator = container.getComponentIterator();
		while (iterator.hasNext()) {
			Component childComponent = iterator.next();
			if (childComponent instanceof ComponentContainer) {
				setComponentContainerReadOnly((ComponentContainer) childComponent, readOnly);
			} else {
				if (!(childComponent instanceof Label) && !(childComponent instanceof Table)) {
					childComponent.setReadOnly(readOnly);
					childComponent.setEnabled(!readOnly);
				}
			}
		}
	}

	/**
	 * Builds the main elements of this layout.
	 */
	private void buildLayout() {
		mainLayout = new VerticalLayout();
		mainLayout.setWidth(100, Sizeable.UNITS_PERCENTAGE);
		headerLayout = new HorizontalLayout();
		headerLayout.addStyleName("collapsiblecomponent-header");
		headerLabel = new Label(header);
		headerLayout.addComponent(headerLabel);
		headerLayout.setWidth(100, Sizeable.UNITS_PERCENTAGE);
		headerLayout.setSpacing(true);
		// The label takes all spare width, so components added to the header later sit at its
		// right edge.
		headerLayout.setExpandRatio(headerLabel, 1f);

		bodyLayout = new VerticalLayout();
		bodyLayout.setWidth(100, Sizeable.UNITS_PERCENTAGE);
		bodyLayout.setSpacing(true);

		mainLayout.addComponent(headerLayout);
		mainLayout.addComponent(bodyLayout);
	}

	/**
	 * @param visible True, shows the content, false hides it.
	 */
	public void setContentVisible(boolean visible) {
		bodyLayout.setVisible(visible);
	}

	/**
	 * @return True, if the content is visible, false, otherwise.
	 */
	public boolean isContentVisible() {
		return bodyLayout.isVisible();
	}

	/**
	 * @return The layout containing the header.
	 */
	public HorizontalLayout getHeaderLayout() {
		return headerLayout;
	}

	/**
	 * @return The layout containing all the content.
	 */
	public VerticalLayout getBodyLayout() {
		return bodyLayout;
	}

	/**
	 * @return The main layout of the component.
	 */
	public VerticalLayout getMainLayout() {
		return mainLayout;
	}

	/**
	 * Adds the given component to the body layout.
	 * 
	 * @param component To be added.
	 */
	public void addComponent(Component component) {
		bodyLayout.addComponent(component);
	}
}
