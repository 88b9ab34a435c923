/*
 * Represents a custom control as an empty, full-size native button; all property handling is
 * inherited from the base view.
 */
package de.bellero.adept2.extensions.formdesigner.ui.worksheet.view;

import com.vaadin.ui.Component;
import com.vaadin.ui.NativeButton;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

public class WsCustomControlView extends AbstractWorksheetView {
	private NativeButton button;
	
	public WsCustomControlView(AbstractWorksheetView parent, AbstractWorksheetNode model, FormDesignerApplication application) {
		super(parent, model, application);
	}

	/**
	 * Method for generating the correct Vaadin component / container.
	 */
	@Override
	Component generateView() {
		button = new NativeButton("");
		button.setSizeFull();
		// setStyleName replaces rather than adds, leaving this the button's only style name until
		// the base adds its CSS class.
		button.setStyleName("arista-model-customcontrol");
		return button;
	}
	
}
