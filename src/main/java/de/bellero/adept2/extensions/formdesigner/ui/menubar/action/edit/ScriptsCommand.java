/*
 * Menu command that looks up the JavaScript and VBScript property nodes among the form model's
 * children by class. It opens a script editor window on both of them.
 */
package de.bellero.adept2.extensions.formdesigner.ui.menubar.action.edit;

import com.vaadin.ui.MenuBar;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.JavaScriptProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.VBScriptProperties;
import de.bellero.adept2.extensions.formdesigner.ui.editor.EditorView;
import de.bellero.adept2.extensions.formdesigner.ui.menubar.view.ScriptEditWindow;

public class ScriptsCommand implements MenuBar.Command {

	private FormDesignerApplication application;

	public ScriptsCommand(FormDesignerApplication application) {
		this.application = application;
	}

	@Override
	public void menuSelected(MenuBar.MenuItem item) {
		EditorView editorView = application.getLayoutComposite().getEditorView();

		AbstractWorksheetNode formModel = editorView.getFormModel();

		// Each lookup asks for one class and casts to that same class. If no child of that class
		// exists, whatever getChildOfClass returns is passed on to the window.
		JavaScriptProperties jscript = (JavaScriptProperties) formModel.getChildOfClass(JavaScriptProperties.class);
		VBScriptProperties vbscript = (VBScriptProperties) formModel.getChildOfClass(VBScriptProperties.class);

		// A new editor window is added on every selection, and it works on these same property
		// objects.
		application.getMainWindow().addWindow(new ScriptEditWindow(jscript, vbscript));
	}

}
