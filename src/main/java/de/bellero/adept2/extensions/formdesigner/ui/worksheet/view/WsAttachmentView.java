/*
 * Shows an attachment element as an empty, full-size native button; beyond the base view's
 * handling it reacts to no property.
 */
package de.bellero.adept2.extensions.formdesigner.ui.worksheet.view;

import com.vaadin.ui.Component;
import com.vaadin.ui.NativeButton;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

public class WsAttachmentView extends AbstractWorksheetView {
	private NativeButton button;

	public WsAttachmentView(AbstractWorksheetView parent, AbstractWorksheetNode model, FormDesignerApplication application) {
		super(parent, model, application);
	}

	/**
	 * Method for generating the correct Vaadin component / container.
	 */
	@Override
	Component generateView() {
		button = new NativeButton("");
		button.setSizeFull();
		// setStyleName replaces the button's style names instead of adding one; the base later
		// adds its CSS class.
		button.setStyleName("arista-model-attachment");
		return button;
	}
}
