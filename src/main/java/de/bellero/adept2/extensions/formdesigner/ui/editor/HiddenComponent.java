package de.bellero.adept2.extensions.formdesigner.ui.editor;

import com.vaadin.ui.AbsoluteLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;

/**
 * A component which wraps another component of the vaadin designer. The front layer can be activated to prevent
 * any actions on the wrapped component.
 */
public class HiddenComponent extends AbsoluteLayout {
	
	private HorizontalLayout hidingFrontLayer;
	
	private Component hiddenComponent;
	
	/**
	 * The front layer overrides all mouse actions.
	 */
	public HiddenComponent(Component hiddenComponent){
		super();
		
		setSizeFull();
		this.hiddenComponent = hiddenComponent;
		
		hidingFrontLayer = new HorizontalLayout();
		hidingFrontLayer.setSizeFull();
		hidingFrontLayer.setStyleName("arista-front-layer");
		
		// The front layer is added after the wrapped component so it lies on top and receives the
		// mouse actions.
		addComponent(hiddenComponent);
		addComponent(hidingFrontLayer);
	}

	/**
	 * Making the front layer accessible from outside
	 * @return The front layer.
	 */
	public HorizontalLayout getFrontLayer() {
		// Returns the same layer as getHidingFrontLayer.
		return hidingFrontLayer;
	}

	/**
	 * @return The wrapped component.
	 */
	public Component getHiddenComponent() {
		return hiddenComponent;
	}

	/**
	 * @return The front layer.
	 */
	public HorizontalLayout getHidingFrontLayer() {
		return hidingFrontLayer;
	}

	/**
	 * @param activated True to put the front layer over the wrapped component, false to remove it.
	 */
	public void setHidingFrontLayerActivated(boolean activated) {
		// Removing first avoids adding the layer twice. Adding it again places it last, on top of
		// the wrapped component. With false it stays removed.
		removeComponent(hidingFrontLayer);
		if(activated) {
			addComponent(hidingFrontLayer);
		}
	}	
	
	
}
