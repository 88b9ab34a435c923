/*
 * Menu command that lets the user change the editor's snap-to-grid distance through a dialog
 * window.
 */
package de.bellero.adept2.extensions.formdesigner.ui.menubar.action.edit;

import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Window;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.ui.editor.EditorView;
import de.bellero.adept2.extensions.formdesigner.ui.menubar.view.SnapToGridWindow;

public class SnapToGridCommand implements MenuBar.Command {

	private FormDesignerApplication application;

	public SnapToGridCommand(FormDesignerApplication application) {
		this.application = application;
	}

	@Override
	public void menuSelected(MenuBar.MenuItem item) {
		// These locals are final so that the anonymous close listener below can capture them.
		final EditorView editorView = application.getLayoutComposite().getEditorView();

		// The dialog starts from the editor's current distance.
		final SnapToGridWindow snapToGridWindow = new SnapToGridWindow(editorView.getSnapToGridDistance());

		application.getMainWindow().addWindow(snapToGridWindow.getWindow());

		// The new value is read only when the window closes. Until then, the editor keeps its old
		// distance.
		snapToGridWindow.addListener(new Window.CloseListener() {
			@Override
			public void windowClose(Window.CloseEvent e) {
				int snapToGridDistance = snapToGridWindow.getSnapToGridDistance();
				editorView.setSnapToGridDistance(snapToGridDistance);
			}
		});
	}

}
