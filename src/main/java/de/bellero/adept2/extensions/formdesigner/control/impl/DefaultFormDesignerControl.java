/*
 * Tracks open form designer sessions and moves form XML between process activities and designer UI
 * instances. A session goes through startSession, then loadForm with its activity, then
 * getXmlForSession from the application. That last call parses the activity's xmlForm
 * configuration and binds the application to the session. saveForm then exports the application's
 * current model into a copy of that activity. Both maps are keyed by session id, and endSession
 * drops both entries.
 */
package de.bellero.adept2.extensions.formdesigner.control.impl;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.control.FormDesignerControl;
import de.bellero.adept2.extensions.formdesigner.control.FormDesignerServiceCallback;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsForm;
import de.bellero.adept2.extensions.formdesigner.xml.XmlExport;
import de.bellero.adept2.extensions.formdesigner.xml.XmlImport;
import de.bellero.adept2.model.common.defaultimplementation.DefaultChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultActivity;
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public class DefaultFormDesignerControl implements FormDesignerControl {

	
	/**
	 * Configuration key holding the form XML. It is read when a session's form is loaded and
	 * written into the activity copy on save.
	 */
	public static final String CONF_VALUE_XML_FORM = "xmlForm";
	
	/** A open form designer session including its activity. */
	private Map<String, Activity> openSessions = new HashMap<String, Activity>();
	
	/** Any open form designer session including its application instance. */
	private Map<String, FormDesignerApplication> openApplications = new HashMap<String, FormDesignerApplication>();
	
	/** gets notified about modified sessions */
	private FormDesignerServiceCallback callback;
	
	
	public DefaultFormDesignerControl(FormDesignerServiceCallback callback) {
		this.callback = callback;
		// The callback receives this control during construction, so it must be non-null and sees
		// the control before the servlet's init returns.
		callback.setFormDesignerControl(this);
	}

	public void startSession (String session) {
		// A null value marks a session as started but not loaded; getXmlForSession and saveForm
		// treat it like an unknown session.
		openSessions.put(session, null);
	}
	
	public void endSession (String session) {
		openSessions.remove(session);
		openApplications.remove(session);
	}
	
	public void loadForm (String session, Activity activity) {
		openSessions.put(session, activity);
	}
	
	/** sets the dirty state of the sessions belonging to the application */
	public void setDirty (FormDesignerApplication application, boolean dirty) {
		// One application can be registered under several sessions, so each matching key is
		// reported: an application under sessions a and b causes two callback calls.
		for (Map.Entry<String, FormDesignerApplication> entry : openApplications.entrySet()) {
			if (entry.getValue().equals(application)) {
				callback.setDirty(entry.getKey(), dirty);
			}
		}
	}
	
	public Activity saveForm (String session) {
		Activity activity = openSessions.get(session);
		FormDesignerApplication application = openApplications.get(session);
		// Returns the stored activity unchanged when no application has requested this session's
		// form, and null when the session was never loaded.
		if (application == null || activity == null) {
			return activity;
		}
		
		try {
			WsForm model = application.getFormModel();
			String formXml = XmlExport.generateXmlFromModel(model);
			
			// Callers get a new activity carrying the exported XML; the activity stored in
			// openSessions keeps its old configuration.
			return cloneActivity(activity, formXml);
		} catch (UnsupportedEncodingException e) {
			// Checked export failures are rethrown unchecked, so saveForm declares no exceptions.
			throw new RuntimeException(e);
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}
	
	public WsForm getXmlForSession(String session, FormDesignerApplication application) {
		Activity activity = openSessions.get(session);
		
		WsForm model = null;
		if (activity != null) {
			// The application is bound even when the activity has no form XML, so a later saveForm
			// can export a form built from scratch.
			openApplications.put(session, application);
			
			String formXml = activity.getConfiguration().getString(CONF_VALUE_XML_FORM);
			if(StringTools.hasValue(formXml)) {
				try {
					model = XmlImport.generateModelFromXml(formXml, application.getModelObjectCount());
				} catch (ParserConfigurationException e) {
					throw new RuntimeException(e);
				} catch (SAXException e) {
					throw new RuntimeException(e);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
		
		return model;
	}
	
	public Activity getActivityForSession(String session) {
		return this.openSessions.get(session);
	}
	
	public Map<String, FormDesignerApplication> getOpenApplications() {
		return openApplications;
	}

	
	private Activity cloneActivity (Activity source, String formXml) {
		// The new configuration is built from the source configuration, and only the form XML
		// entry is then overwritten, so all other settings carry over.
		DefaultChangeableActivityConfiguration newConfiguration = new DefaultChangeableActivityConfiguration(source.getConfiguration());
		newConfiguration.setString(CONF_VALUE_XML_FORM, formXml);
		
		return new DefaultActivity(
				source.getType(), source.getID(), source.getExecutableComponentName(), source.getOperationName(), 
				source.getConfigurationName(), source.getActivityName(), source.getDescription(), 
				source.getImplementationClass(), source.getSeparatedClassPaths(), source.getClassLoaderUsage(), 
				source.getSystemComponent(), source.getGUIContextID(), source.getExecutionControlProperties(), 
				source.supportsViewOnly(), source.supportsTestExecution() , source.getIconID(), 
				source.getAttributeOrigins(), newConfiguration, source.getTestConfiguration(), source.getParameterChangePolicy(), 
				source.getParameters(ActivityConstants.AccessType.READ), source.getParameters(ActivityConstants.AccessType.WRITE), source, source.getUserAttributes());
	}
	
}
