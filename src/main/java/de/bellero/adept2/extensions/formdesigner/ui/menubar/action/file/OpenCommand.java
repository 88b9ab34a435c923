/*
 * Menu command that shows an upload window and, after a successful upload, loads the received file
 * as the editor's form model. The model manager reads the file's path together with the
 * application's model-object count. If the loaded form has dataset properties, the settings
 * panel's dataset component is pointed at them. The application is then marked dirty.
 */
package de.bellero.adept2.extensions.formdesigner.ui.menubar.action.file;

import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Upload;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.factory.ModelManager;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsForm;
import de.bellero.adept2.extensions.formdesigner.model.properties.dataset.DataSetProperties;
import de.bellero.adept2.extensions.formdesigner.ui.editor.EditorView;
import de.bellero.adept2.extensions.formdesigner.ui.menubar.view.FileUploadWindow;
import de.bellero.adept2.extensions.formdesigner.ui.settings.SettingsComponent;

public class OpenCommand implements MenuBar.Command {

	/**
	 * Set anew on every selection. The upload listener reads this field rather than a local copy,
	 * so it sees whichever window was opened last.
	 */
	private FileUploadWindow fileUploadWindow;
	private FormDesignerApplication application;

	public OpenCommand(FormDesignerApplication application) {
		this.application = application;
	}

	@Override
	public void menuSelected(MenuBar.MenuItem item) {

		this.fileUploadWindow = new FileUploadWindow();
		application.getMainWindow().addWindow(fileUploadWindow.getWindow());

		// Only the success event is handled here. The model is swapped only after the upload has
		// completed successfully.
		fileUploadWindow.getUpload().addListener(new Upload.SucceededListener() {
			@Override
			public void uploadSucceeded(Upload.SucceededEvent event) {
				FileUploadWindow.UploadFileReciever receiver = fileUploadWindow.getUploadReciever();
				EditorView editorView = application.getLayoutComposite().getEditorView();

				ModelManager modelManager = editorView.getModelManager();
				// The receiver's stored file path and the application's current model-object count
				// are both handed to the loader.
				WsForm formModel = modelManager.loadWsForm(receiver.getFile().getPath(),
						application.getModelObjectCount());
				editorView.setFormModel(formModel);

				// receive DataSetProperties from newly opened model
				SettingsComponent settingsComposite = application.getLayoutComposite().getSettingsComposite();
				DataSetProperties wsData = (DataSetProperties) formModel.getChildOfClass(DataSetProperties.class);
				// A loaded form without dataset properties leaves the dataset component with
				// whatever it held before.
				if (wsData != null) {
					settingsComposite.getDataSetComposite().setDataSetProperties(wsData);
					settingsComposite.getDataSetComposite().setDataSets(wsData.getDataSets());
				}
				// The application is marked dirty even though the form was just loaded.
				application.getFormDesignerControl().setDirty(application, true);
			}
		});
	}
}
