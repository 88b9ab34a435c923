/*
 * Menu command that opens the API documentation page bundled with the current theme in a separate
 * browser window.
 */
package de.bellero.adept2.extensions.formdesigner.ui.menubar.action.edit;

import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.MenuBar;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;

public class ShowApiDocCommand implements MenuBar.Command {

	private FormDesignerApplication application;

	public ShowApiDocCommand(FormDesignerApplication application) {
		this.application = application;
	}

	@Override
	public void menuSelected(MenuBar.MenuItem item) {
		//TODO: maybe use relative path
		ThemeResource apidocResource = new ThemeResource("doc/index.html");

		// ThemeResource resolves the path inside the active theme's folder. The "_blank" target
		// asks the browser for a new window or tab.
		application.getMainWindow().open(apidocResource, "_blank", false);
	}

}
