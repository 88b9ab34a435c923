/*
 * Draws a checkbox element as an editable, uncaptioned checkbox whose caption follows the model's
 * text property.
 */
package de.bellero.adept2.extensions.formdesigner.ui.worksheet.view;

import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

import java.beans.PropertyChangeEvent;

public class WsCheckboxView extends AbstractWorksheetView {
	private CheckBox checkBox;
	
	public WsCheckboxView(AbstractWorksheetView parent, AbstractWorksheetNode model, FormDesignerApplication application) {
		super(parent, model, application);
	}

	/**
	 * Method for generating the correct Vaadin component / container.
	 */
	@Override
	Component generateView() {
		// No setSizeFull is needed here, since the base constructor sizes every generated
		// component to full size.
		checkBox = new CheckBox("");
	    checkBox.addStyleName("arista-model-checkbox");
	    checkBox.setReadOnly(false);
	    return checkBox;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// The caption changes after base handling, and a text value must be a String or null for
		// the cast.
		super.propertyChange(evt);
		if (evt.getPropertyName().equals("text"))
			checkBox.setCaption((String) evt.getNewValue());
	}
}
