package de.bellero.adept2.extensions.webforms.environments;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.extensions.webforms.environments.udts.UDTManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ControlManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DBConnectionManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DataManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DateManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ScriptManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ValueConverter;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Shared state of one running form, handed to every manager and control so they can reach activity
 * data, session, managers and each other through one object.
 */
public interface RuntimeContext {

	//WebForm: no translation; this is used by several dedicated managers of activity data etc.
	ActivityData getActivityData();
	//WebForm: no translation
	SessionContext getSessionContext();
	//WebForm: no translation
	ActivityInstance getActivityInstance();
	
	//WebForm: no translation; different managers for controls, data, etc.
	
	ControlManager getControlManager();
	DataManager getDataManager();
	DateManager getDateManager();
	ValueConverter getValueConverter();
	DBConnectionManager getDBConnectionManager();
	ScriptManager getScriptManager();
	
	InputParameterManager getInputParameterManager();
	OutputParameterManager getOutputParameterManager();
	WebFormManager getFormManager();
	UDTManager getUDTManager();
	
	//WebForm: ActivityData + this = complete information on what this form shall display
	RichAgent getAgent();
	boolean isViewOnly();
	String getURL();
	/**
	 * Action code read by controls: in Checkbox, 1 makes getValue take the initial input value
	 * instead of a posted one.
	 */
	int getAction();
	
	//WebForm: use to log problems in the WebForm
	Logger getLogger();
	
	//WebForm: check, if we're only simulating print and not really showing a WebForm
	boolean isInPrintMode();
	
	//WebForm: the Locale used to render the form
	Locale getFormLocale();
	/**
	 * The implementation keeps this null until it is set, so callers of getFormLocale must handle
	 * null.
	 */
	void setFormLocale(Locale locale);
	
	//WebForm: resource bundle of the form, if any
	ResourceBundle getBundle();
	
	//WebForm: Web Browser and Bellero Portal resources
	String getResourcePath(String simpleName, boolean external);
	/**
	 * Same resource as getResourcePath, but as a link the browser requests through the form's URL.
	 */
	String getResourceLink(String simpleName, boolean external);
}
