/*
 * Menu command that adds a new layout under the form model currently open in the editor. It then
 * refreshes the editor's model view.
 */
package de.bellero.adept2.extensions.formdesigner.ui.menubar.action.edit;

import com.vaadin.ui.MenuBar;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsLayout;
import de.bellero.adept2.extensions.formdesigner.ui.editor.EditorView;

public class AddSubFormCommand implements MenuBar.Command {

	private FormDesignerApplication application;

	public AddSubFormCommand(FormDesignerApplication application) {
		this.application = application;
	}

	@Override
	public void menuSelected(MenuBar.MenuItem item) {
		EditorView editorView = application.getLayoutComposite().getEditorView();

		AbstractWorksheetNode formModel = editorView.getFormModel();

		// The new layout is held in no variable here. Only its constructor receives the form
		// model, so any link between the two is made inside that constructor.
		new WsLayout(formModel);

		// Refreshes the view so that it matches the model after the addition.
		editorView.updateModelView();
	}

}
