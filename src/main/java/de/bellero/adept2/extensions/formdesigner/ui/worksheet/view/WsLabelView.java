/*
 * Draws a label element as a full-size label reading Label until the model's text property
 * replaces its value.
 */
package de.bellero.adept2.extensions.formdesigner.ui.worksheet.view;

import com.vaadin.ui.Component;
import com.vaadin.ui.Label;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

import java.beans.PropertyChangeEvent;

public class WsLabelView extends AbstractWorksheetView {
	private Label label;

	public WsLabelView(AbstractWorksheetView parent, AbstractWorksheetNode model, FormDesignerApplication application) {
		super(parent, model, application);
	}

	/**
	 * Method for generating the correct Vaadin component / container.
	 */
	@Override
	Component generateView() {
		label = new Label("Label");
		label.setSizeFull();
		label.addStyleName("arista-model-label");
		return label;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		super.propertyChange(evt);
		// Runs after base handling; the new value is passed to setValue as an object, without a
		// cast.
		if (evt.getPropertyName().equals("text"))
			label.setValue(evt.getNewValue());
	}
}
