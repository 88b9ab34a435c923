/*
 * Menu command that removes the worksheet behind the currently activated tab from the editor's
 * form model. It then refreshes the view.
 */
package de.bellero.adept2.extensions.formdesigner.ui.menubar.action.edit;

import com.vaadin.ui.MenuBar;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.ui.editor.EditorView;
import de.bellero.adept2.extensions.formdesigner.ui.worksheet.view.WsFormView;

public class RemoveSubFormCommand implements MenuBar.Command {

	private FormDesignerApplication application;

	public RemoveSubFormCommand(FormDesignerApplication application) {
		this.application = application;
	}

	@Override
	public void menuSelected(MenuBar.MenuItem item) {
		EditorView editorView = application.getLayoutComposite().getEditorView();

		AbstractWorksheetNode formModel = editorView.getFormModel();
		// The cast expects the editor to be showing a WsFormView. Any other view type throws
		// ClassCastException here.
		WsFormView formView = (WsFormView) editorView.getFormModelView();
		// The model of the activated worksheet element is what gets removed. An activated element
		// must exist, or this call chain fails.
		AbstractWorksheetNode activtedTab = formView.getActivatedWorkSheetElement().getModel();
		formModel.removeChildNode(activtedTab);
		editorView.updateModelView();
	}

}
