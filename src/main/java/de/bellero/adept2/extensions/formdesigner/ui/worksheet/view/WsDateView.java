package de.bellero.adept2.extensions.formdesigner.ui.worksheet.view;

import com.vaadin.ui.Component;
import com.vaadin.ui.TextField;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

import java.beans.PropertyChangeEvent;

/**
 * Shows the date and time format pattern as the text of a borderless text field.
 */
public class WsDateView extends AbstractWorksheetView {
	private TextField field;
	private String dateFormat = "";
	private String timeFormat = "";
	
	public WsDateView(AbstractWorksheetView parent, AbstractWorksheetNode model, FormDesignerApplication application) {
		super(parent, model,application);
		// Field initializers run after the super constructor returns. This resets formats set
		// during its replay, so the date and time formats are read from the model again.
		dateFormat = model.getProperty("dateformat").getStringValue();
		timeFormat = model.getProperty("timeformat").getStringValue();
	}

	/**
	 * Method for generating the correct Vaadin component / container.
	 */
	@Override
	Component generateView() {
		field = new TextField();
		field.setSizeFull();
		field.addStyleName("arista-model-textbox-borderless");
		return field;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		super.propertyChange(evt);
		if (evt.getPropertyName().equals("dateformat")) {
			dateFormat = (String) evt.getNewValue();
			// For example, date format "dd.MM.yyyy" with an empty time format shows "dd.MM.yyyy "
			// with a trailing space.
			field.setValue(dateFormat + " " + timeFormat);
		}
		else if (evt.getPropertyName().equals("timeformat")) {
			timeFormat = (String) evt.getNewValue();
			field.setValue(dateFormat + " " + timeFormat);
		}
	}
}
