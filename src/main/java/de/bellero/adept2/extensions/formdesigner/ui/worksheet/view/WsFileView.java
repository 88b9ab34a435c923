/*
 * Draws a file upload element as a text field followed by a Browse... button in one full-size
 * horizontal row; nothing here reacts to model properties beyond the base view's handling.
 */
package de.bellero.adept2.extensions.formdesigner.ui.worksheet.view;

import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.NativeButton;
import com.vaadin.ui.TextField;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

public class WsFileView extends AbstractWorksheetView {
	public WsFileView(AbstractWorksheetView parent, AbstractWorksheetNode model, FormDesignerApplication application) {
		super(parent, model, application);
	}

	/**
	 * Method for generating the correct Vaadin component / container.
	 */
	@Override
	Component generateView() {
		HorizontalLayout hLayout = new HorizontalLayout();

		TextField tfInput = new TextField();
		tfInput.setSizeFull();
		tfInput.addStyleName("arista-model-file-inner");

		NativeButton button = new NativeButton("Browse...");
		// Both inner parts share one style name, while the row itself gets arista-model-file.
		button.addStyleName("arista-model-file-inner");

		hLayout.addComponent(tfInput);
		hLayout.addComponent(button);

		hLayout.setSizeFull();

		// An expand ratio of 1 on the text field alone gives it all width the button leaves, so
		// the field stretches.
		hLayout.setExpandRatio(tfInput, 1);
		hLayout.addStyleName("arista-model-file");

		return hLayout;
	}
}
