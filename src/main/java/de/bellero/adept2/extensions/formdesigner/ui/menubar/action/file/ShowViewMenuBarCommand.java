/*
 * Menu command that keeps the title it is given and does nothing when its item is selected.
 */
package de.bellero.adept2.extensions.formdesigner.ui.menubar.action.file;

import com.vaadin.ui.MenuBar;

public class ShowViewMenuBarCommand implements MenuBar.Command {

	private String title;

	public ShowViewMenuBarCommand(String title) {
		this.title = title;
	}

	@Override
	public void menuSelected(MenuBar.MenuItem item) {
		//doNothing
	}

}
