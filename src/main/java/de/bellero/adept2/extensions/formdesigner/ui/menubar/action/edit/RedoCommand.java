/*
 * Menu command that redoes the last undone change through the editor's model version manager.
 */
package de.bellero.adept2.extensions.formdesigner.ui.menubar.action.edit;

import com.vaadin.ui.MenuBar;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.factory.ModelVersionManager;
import de.bellero.adept2.extensions.formdesigner.ui.editor.EditorView;

public class RedoCommand implements MenuBar.Command {

	private FormDesignerApplication application;

	public RedoCommand(FormDesignerApplication application) {
		this.application = application;
	}

	@Override
	public void menuSelected(MenuBar.MenuItem item) {
		EditorView editorView = application.getLayoutComposite().getEditorView();
		ModelVersionManager versionManager = editorView.getModelVersionManager();

		// Undo/redo in the editor is switched off only while makeRedo runs and is switched on
		// again right after it. The redo step itself therefore runs with undo/redo disabled.
		editorView.setUndoRedoEnabled(false);
		versionManager.makeRedo();
		editorView.setUndoRedoEnabled(true);
	}

}
