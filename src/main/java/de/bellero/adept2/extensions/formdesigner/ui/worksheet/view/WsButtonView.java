/*
 * Draws a button element as a native button captioned Button until the model's text property sets
 * a new caption.
 */
package de.bellero.adept2.extensions.formdesigner.ui.worksheet.view;

import com.vaadin.ui.Component;
import com.vaadin.ui.NativeButton;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

import java.beans.PropertyChangeEvent;

public class WsButtonView extends AbstractWorksheetView {
	private NativeButton button;

	public WsButtonView(AbstractWorksheetView parent, AbstractWorksheetNode model, FormDesignerApplication application) {
		super(parent, model, application);
	}

	/**
	 * Method for generating the correct Vaadin component / container.
	 */
	@Override
	Component generateView() {
		button = new NativeButton("Button");
		button.setSizeFull();
		button.addStyleName("arista-model-button");
		return button;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Base handling runs first, so geometry, styling and listener notification come before the
		// caption change; any event named text, whatever its source, is cast to String and becomes
		// the caption.
		super.propertyChange(evt);
		if (evt.getPropertyName().equals("text"))
			button.setCaption((String) evt.getNewValue());
	}

}
