/*
 * Hosts one form designer UI instance. init builds a full-size main window without margins,
 * holding a LayoutComponent, and registers the application as its own parameter handler. When a
 * request carries a session parameter, handleParameters asks the DefaultFormDesignerControl for
 * that session's form. The servlet sets that control after creation. The form goes into the editor
 * view and the data set settings, and the session's activity goes to the process data settings.
 * From then on the editor view holds the model that getFormModel returns for saving.
 */
package de.bellero.adept2.extensions.formdesigner.application;

import com.vaadin.terminal.ParameterHandler;
import com.vaadin.terminal.gwt.server.WebApplicationContext;
import com.vaadin.ui.Window;

import de.bellero.adept2.extensions.formdesigner.control.impl.DefaultFormDesignerControl;
import de.bellero.adept2.extensions.formdesigner.model.ModelObjectCount;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsForm;
import de.bellero.adept2.extensions.formdesigner.model.properties.dataset.DataSetProperties;
import de.bellero.adept2.extensions.formdesigner.ui.LayoutComponent;
import de.bellero.adept2.extensions.formdesigner.ui.editor.EditorView;
import de.bellero.adept2.extensions.formdesigner.ui.settings.SettingsComponent;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.util.StringTools;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Vaadin Application that displays the form designer.
 */
public class FormDesignerApplication extends com.vaadin.Application implements ParameterHandler {

	
	/** name of the application */
	public static final String APP_TITLE = "BelleRo FormDesigner";

	private LayoutComponent layoutComposite;
	
	private DefaultFormDesignerControl formDesignerControl;
	
	/**
	 * Counter handed to XmlImport when the form XML of a session is parsed into a model.
	 */
	protected final ModelObjectCount count = new ModelObjectCount(); 
	
	public FormDesignerApplication() {
	}

	public void init() {
		Window mainWindow = new Window(APP_TITLE);
		mainWindow.setSizeFull();
		((com.vaadin.ui.AbstractLayout) mainWindow.getContent()).setMargin(false);
		this.setMainWindow(mainWindow);
		
		setTheme("arista");

		mainWindow.getContent().setSizeFull();
		layoutComposite = new LayoutComponent(this);
		mainWindow.addComponent(layoutComposite);
		
		// Registering here makes Vaadin pass the request's URL parameters to handleParameters,
		// which binds a session to this instance.
		mainWindow.addParameterHandler(this);
	}

	public LayoutComponent getLayoutComposite() {
		return this.layoutComposite;
	}

	
	public void handleParameters(Map<String, String[]> parameters) {
		if (parameters.containsKey("session")) {
			// Only the first value is used, so ?session=a&session=b loads session a.
			final String session = parameters.get("session")[0];
			String msg = "ui-instance-hash '%s', editing session '%s', http-session '%s";
			msg = String.format(msg, hashCode(), session, 
					((WebApplicationContext) FormDesignerApplication.this.getContext()).getHttpSession().getId());
			Logger.getLogger(FormDesignerApplication.class.getName()).log(Level.INFO, msg);
			final EditorView editorView = layoutComposite.getEditorView();
			
			if (formDesignerControl != null && StringTools.hasValue(session)) {
				// Besides parsing, this call records this instance under the session in the
				// control's open applications, but only if the session's activity was already
				// loaded. Null means there is no activity or no stored form XML, and the editor
				// keeps its current model.
				WsForm formModel = formDesignerControl.getXmlForSession(session, this);
				if (formModel != null) {
					
					editorView.setFormModel(formModel);
					
					SettingsComponent settingsComposite = layoutComposite.getSettingsComposite();
					DataSetProperties wsData = (DataSetProperties) formModel.getChildOfClass(DataSetProperties.class);
					if (wsData != null) {
						settingsComposite.getDataSetComposite().setDataSetProperties(wsData);
						settingsComposite.getDataSetComposite().setDataSets(wsData.getDataSets());
					}
				}
			}
			
			// Runs even without a control, in which case the process data settings receive a null
			// activity.
			Activity activity = formDesignerControl != null
					? formDesignerControl.getActivityForSession(session)
					: null;
			
			SettingsComponent settingsComposite = getLayoutComposite().getSettingsComposite();
			// Passes the editor's model after any load above, so on a failed lookup it is whatever
			// model the editor already had.
			settingsComposite.getProcessDataComposite().setActivity(activity, (WsForm) editorView.getFormModel());
		}
	}

	public void setFormDesignerControl(DefaultFormDesignerControl formDesignerControl) {
		this.formDesignerControl = formDesignerControl;
	}
	
	public DefaultFormDesignerControl getFormDesignerControl() {
		return formDesignerControl;
	}
	
	public WsForm getFormModel() {
		return (WsForm) this.layoutComposite.getEditorView().getFormModel();
	}
	
	public ModelObjectCount getModelObjectCount() {
		return this.count;
	}
}
