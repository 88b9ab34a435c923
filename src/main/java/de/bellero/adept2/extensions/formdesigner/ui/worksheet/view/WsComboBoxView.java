/*
 * Draws a combo box element as an empty, full-size native select with no options; only the base
 * view reacts to property changes.
 */
package de.bellero.adept2.extensions.formdesigner.ui.worksheet.view;

import com.vaadin.ui.Component;
import com.vaadin.ui.NativeSelect;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

public class WsComboBoxView extends AbstractWorksheetView {
	private NativeSelect field;

	public WsComboBoxView(AbstractWorksheetView parent, AbstractWorksheetNode model, FormDesignerApplication application) {
		super(parent, model, application);
	}

	/**
	 * Method for generating the correct Vaadin component / container.
	 */
	@Override
	Component generateView() {
		field = new NativeSelect();
		field.setValue("");
		// This repeats the base constructor's own full sizing of the generated component.
		field.setSizeFull();
		field.addStyleName("arista-model-combobox");
		return field;
	}
}
