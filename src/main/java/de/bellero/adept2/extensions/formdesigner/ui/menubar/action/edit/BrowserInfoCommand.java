/*
 * Menu command that opens a browser-information window inside the application's main window. Each
 * selection creates and adds a new instance.
 */
package de.bellero.adept2.extensions.formdesigner.ui.menubar.action.edit;

import com.vaadin.ui.MenuBar;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.ui.menubar.view.BrowserInfoWindow;

public class BrowserInfoCommand implements MenuBar.Command {

	/**
	 * Fixed serialization version for this command.
	 */
	private static final long serialVersionUID = 1L;
	private FormDesignerApplication application;

	public BrowserInfoCommand(FormDesignerApplication application) {
		this.application = application;
	}

	@Override
	public void menuSelected(MenuBar.MenuItem item) {

		application.getMainWindow().addWindow(new BrowserInfoWindow());
	}
}
