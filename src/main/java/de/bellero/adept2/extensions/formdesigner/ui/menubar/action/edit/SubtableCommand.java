/*
 * Menu command that looks up the subtable properties among the form model's children by class. It
 * opens a subtable editor window on them inside the main window.
 */
package de.bellero.adept2.extensions.formdesigner.ui.menubar.action.edit;

import com.vaadin.ui.MenuBar;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.SubtableProperties;
import de.bellero.adept2.extensions.formdesigner.ui.editor.EditorView;
import de.bellero.adept2.extensions.formdesigner.ui.windows.SubtableEditorWindow;

public class SubtableCommand implements MenuBar.Command {

	private FormDesignerApplication application;

	public SubtableCommand(FormDesignerApplication application) {
		this.application = application;
	}

	@Override
	public void menuSelected(MenuBar.MenuItem item) {
		EditorView editorView = application.getLayoutComposite().getEditorView();

		AbstractWorksheetNode formModel = editorView.getFormModel();

		// The lookup asks for SubtableProperties and casts to that same class. Whatever
		// getChildOfClass returns is passed on to the window unchanged.
		SubtableProperties sp = (SubtableProperties) formModel.getChildOfClass(SubtableProperties.class);
		application.getMainWindow().addWindow(new SubtableEditorWindow(sp));
	}

}
