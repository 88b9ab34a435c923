/*
 * Renders a worksheet radio button as a Vaadin option group with exactly one item. Its caption and
 * selection are kept in step with the model's property changes.
 */
package de.bellero.adept2.extensions.formdesigner.ui.worksheet.view;

import com.vaadin.ui.Component;
import com.vaadin.ui.OptionGroup;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

import java.beans.PropertyChangeEvent;

/**
 * Shows a single radio button whose caption follows the model's "text" property and whose
 * selection follows "checked".
 */
public class WsRadioButtonView extends AbstractWorksheetView {
	/**
	 * The option group's only item id: selecting it means checked, and a null value means
	 * unchecked.
	 */
	private static final Object RADIO_ITEM = "radio";
	private OptionGroup radioButton;

	public WsRadioButtonView(AbstractWorksheetView parent, AbstractWorksheetNode model, FormDesignerApplication application) {
		super(parent, model, application);
	}

	/**
	 * Method for generating the correct Vaadin component / container.
	 */
	@Override
	Component generateView() {
		radioButton = new OptionGroup();
		radioButton.addItem(RADIO_ITEM);
		// The caption starts empty until a "text" property change arrives.
		radioButton.setItemCaption(RADIO_ITEM, "");
		radioButton.addStyleName("arista-model-radiobutton");
		return radioButton;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		super.propertyChange(evt);
		// Other properties only reach the superclass handler. For "checked", any value other than
		// Boolean.TRUE unselects the button.
		if (evt.getPropertyName().equals("text"))
			radioButton.setItemCaption(RADIO_ITEM, (String) evt.getNewValue());
		else if (evt.getPropertyName().equals("checked"))
			radioButton.setValue(Boolean.TRUE.equals(evt.getNewValue()) ? RADIO_ITEM : null);
	}
}
