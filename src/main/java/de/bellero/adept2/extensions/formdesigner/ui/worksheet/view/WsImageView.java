/*
 * Draws an image element as an embedded image whose source URL follows the model's value property,
 * always typed as a PNG image.
 */
package de.bellero.adept2.extensions.formdesigner.ui.worksheet.view;

import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.Component;
import com.vaadin.ui.Embedded;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

import java.beans.PropertyChangeEvent;

public class WsImageView extends AbstractWorksheetView {
	private Embedded embedded;
	private ExternalResource eresource;

	public WsImageView(AbstractWorksheetView parent, AbstractWorksheetNode model, FormDesignerApplication application) {
		super(parent, model, application);
	}

	/**
	 * Method for generating the correct Vaadin component / container.
	 */
	@Override
	Component generateView() {
		// This runs from the base constructor before the subclass body, so eresource is still null
		// and an empty-URL resource is created.
		if (eresource == null) {
			eresource = new ExternalResource("");
		}
		embedded = new Embedded("", eresource);
		embedded.addStyleName("arista-model-image");
		embedded.setImmediate(true);
		return embedded;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		super.propertyChange(evt);
		if (evt.getPropertyName().equals("value")) {
			// The value's string form becomes the URL, so a null value gives the URL null; a fresh
			// resource is built on each change and its MIME type is copied onto the component.
			eresource = new ExternalResource("" + evt.getNewValue());
			eresource.setMIMEType("image/png");
			embedded.setSource(eresource);
			embedded.setType(Embedded.TYPE_IMAGE);
			embedded.setMimeType(eresource.getMIMEType());
		}
	}
}
