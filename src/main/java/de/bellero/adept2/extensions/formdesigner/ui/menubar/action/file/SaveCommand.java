/*
 * Menu command that writes the editor's form model to a new temporary XML file. It then offers
 * that file for download by opening it through a new child window of the main window.
 */
package de.bellero.adept2.extensions.formdesigner.ui.menubar.action.file;

import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Window;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.factory.ModelManager;
import de.bellero.adept2.extensions.formdesigner.ui.editor.EditorView;

import java.io.File;
import java.io.IOException;

public class SaveCommand implements MenuBar.Command {

	private FormDesignerApplication application;

	public SaveCommand(FormDesignerApplication application) {
		this.application = application;
	}

	@Override
	public void menuSelected(MenuBar.MenuItem item) {
		File file = null;
		try {
			EditorView editorView = application.getLayoutComposite().getEditorView();
			// createTempFile creates a uniquely named file in the default temporary directory,
			// beginning with "model" and ending in ".xml".
			file = File.createTempFile("model", ".xml");
			ModelManager modelManager = editorView.getModelManager();

			// The download is offered only when saveWsForm reports success. On false, the
			// temporary file is left as written and nothing is shown.
			if (modelManager.saveWsForm(editorView.getFormModel(), file.getPath())) {
				FileDownloadResource resource = new FileDownloadResource(file, application);

				Window window = new Window();

				application.getMainWindow().addWindow(window);
				window.open(resource);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
