/*
 * Shows a worksheet node as a full-size text field whose text mirrors the node's "value" property.
 * generateView must run before the first "value" change arrives, because propertyChange writes
 * into the field it creates.
 */
package de.bellero.adept2.extensions.formdesigner.ui.worksheet.view;

import com.vaadin.ui.Component;
import com.vaadin.ui.TextField;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

import java.beans.PropertyChangeEvent;

/**
 * Shows a text field whose text follows the model's "value" property.
 */
public class WsTextBoxView extends AbstractWorksheetView {
	private TextField field;

	public WsTextBoxView(AbstractWorksheetView parent, AbstractWorksheetNode model, FormDesignerApplication application) {
		super(parent, model, application);
	}

	/**
	 * Method for generating the correct Vaadin component / container.
	 */
	@Override
	Component generateView() {
		field = new TextField();
		field.setSizeFull();
		field.addStyleName("arista-model-textbox");
		return field;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		super.propertyChange(evt);
		// Every event reaches the base view first. A null new value clears the field, and any
		// other value is shown through toString, so Integer 42 becomes "42".
		if (evt.getPropertyName().equals("value"))
			field.setValue(evt.getNewValue() == null ? "" : evt.getNewValue().toString());
	}
}
