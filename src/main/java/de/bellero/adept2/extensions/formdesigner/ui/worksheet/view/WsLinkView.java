/*
 * Draws a link element as a plain full-size label reading Label, set apart from an ordinary label
 * only by its style name.
 */
package de.bellero.adept2.extensions.formdesigner.ui.worksheet.view;

import com.vaadin.ui.Component;
import com.vaadin.ui.Label;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

import java.beans.PropertyChangeEvent;

public class WsLinkView extends AbstractWorksheetView {
	private Label label;

	public WsLinkView(AbstractWorksheetView parent, AbstractWorksheetNode model, FormDesignerApplication application) {
		super(parent, model, application);
	}

	/**
	 * Method for generating the correct Vaadin component / container.
	 */
	@Override
	Component generateView() {
		label = new Label("Label");
		label.setSizeFull();
		label.addStyleName("arista-model-link");
		return label;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		super.propertyChange(evt);
		// Runs after base handling; the text value goes to the label as is, and no link target is
		// set anywhere.
		if (evt.getPropertyName().equals("text"))
			label.setValue(evt.getNewValue());
	}
}
