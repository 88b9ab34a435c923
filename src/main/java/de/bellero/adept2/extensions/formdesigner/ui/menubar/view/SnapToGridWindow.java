/*
 * Asks for a snap-to-grid distance in pixels through a text field with Confirm and Cancel buttons.
 * It stores the parsed number for the caller to read through getSnapToGridDistance after the
 * window has closed.
 */
package de.bellero.adept2.extensions.formdesigner.ui.menubar.view;

import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

public class SnapToGridWindow extends Window {

	private Button btOk;
	private Button btCancel;
	/**
	 * Starts as the constructor argument; only Confirm with a parsable integer replaces it.
	 */
	private int snapToGridDistance = 1;

	public SnapToGridWindow(int snapToGridDistance) {
		super("Snap To Grid Options");

		this.snapToGridDistance = snapToGridDistance;

		VerticalLayout layout = (VerticalLayout) getContent();
		layout.setMargin(true);
		layout.setSpacing(true);
		layout.setSizeUndefined();

		HorizontalLayout hLayout = new HorizontalLayout();
		hLayout.setMargin(true);
		hLayout.setSpacing(true);
		hLayout.setSizeUndefined();

		// The field starts empty rather than showing the current distance, and the caption set
		// next replaces this one.
		final TextField field = new TextField("Grid: ");
		field.setCaption("SnapToGrid granuality in px:");
		layout.addComponent(field);
		this.btOk = new Button("Confirm");
		this.btCancel = new Button("Cancel");

		hLayout.addComponent(btOk);
		hLayout.addComponent(btCancel);

		layout.addComponent(hLayout);

		this.btOk.addListener(new Button.ClickListener() {

			@Override
			public void buttonClick(Button.ClickEvent event) {
				try {
					// Any integer that parses is stored as given, so "-5" yields -5 and "0" yields
					// 0.
					SnapToGridWindow.this.snapToGridDistance = Integer.parseInt((String) field.getValue());
				} catch (NumberFormatException e) {
					// Empty or non-numeric input keeps the current value.
				}
				SnapToGridWindow.this.close();
			}
		});

		this.btCancel.addListener(new Button.ClickListener() {

			@Override
			public void buttonClick(Button.ClickEvent event) {
				SnapToGridWindow.this.close();
			}
		});
	}

	public int getSnapToGridDistance() {
		return this.snapToGridDistance;
	}
}
