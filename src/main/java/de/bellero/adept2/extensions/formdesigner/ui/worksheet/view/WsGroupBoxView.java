/*
 * Draws a group box element as a full-size Vaadin form captioned Form Caption until the model's
 * text property sets the caption.
 */
package de.bellero.adept2.extensions.formdesigner.ui.worksheet.view;

import com.vaadin.ui.AbsoluteLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.Form;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

import java.beans.PropertyChangeEvent;

public class WsGroupBoxView extends AbstractWorksheetView {
	private Form groupBoxForm;

	public WsGroupBoxView(AbstractWorksheetView parent, AbstractWorksheetNode model, FormDesignerApplication application) {
		super(parent, model, application);
	}

	/**
	 * Method for generating the correct Vaadin component / container.
	 */
	@Override
	Component generateView() {
		groupBoxForm = new Form();
		groupBoxForm.setCaption("Form Caption");
		groupBoxForm.setSizeFull();
		groupBoxForm.addStyleName("arista-model-groupbox-border");

		// An absolute layout replaces the form's default layout, so its content is placed by
		// coordinates rather than stacked.
		AbsoluteLayout layout = new AbsoluteLayout();
		layout.setSizeFull();

		groupBoxForm.setLayout(layout);

		return groupBoxForm;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Base handling runs first; the text value must be a String or null for the caption cast.
		super.propertyChange(evt);
		if (evt.getPropertyName().equals("text"))
			groupBoxForm.setCaption((String) evt.getNewValue());
		if (evt.getPropertyName().equals("border")){
			evt.getNewValue().toString().equals(true);
		}
	}
}
