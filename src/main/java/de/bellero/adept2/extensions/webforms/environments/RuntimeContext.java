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
import de.bellero.adept2.util.i18n.Messages;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Gives the web form managers access to the activity data, the session and each other. One context
 * is passed to each manager's constructor.
 */
public interface RuntimeContext {

	/**
	 * InputParameterManager.createValues reads activity data through this. Its float, date and UDT
	 * branches also call getValueConverter, getDateManager and getUDTManager, so these must return
	 * non-null before that call.
	 */
	public ActivityData getActivityData();

	public SessionContext getSessionContext();

	public ActivityInstance getActivityInstance();

	public ControlManager getControlManager();

	public DataManager getDataManager();

	public DateManager getDateManager();

	public ValueConverter getValueConverter();

	public DBConnectionManager getDBConnectionManager();

	public ScriptManager getScriptManager();

	public InputParameterManager getInputParameterManager();

	public OutputParameterManager getOutputParameterManager();

	public WebFormManager getFormManager();

	public UDTManager getUDTManager();

	public RichAgent getAgent();

	public boolean isViewOnly();

	public boolean isResumed();

	public String getSavepoint();

	public String getURL();

	public int getAction();

	public Logger getLogger();

	/**
	 * Print mode means that the full HTML document should be rendered without any action elements.
	 */
	public boolean isInPrintMode();

	/**
	 * Can be changed through setFormLocale, so a value read before that call may differ from one
	 * read after it.
	 */
	public Locale getFormLocale();

	public void setFormLocale(Locale formLocale);

	public Messages getBundle();

	/**
	 * Return the resource data as String.
	 *
	 * @param resource
	 *          The resource to load as String data
	 * @param decode
	 *          whether resource should be interpreted as Base64-encoded stream.
	 * @return the string content of the resource
	 * @throws IOException
	 *           in case of an I/O error
	 */
	public String getResourceAsString(String resource, boolean decode) throws FileNotFoundException, IOException;

	/**
	 * Depending on the provided environment, returns an appropriate link to load the specified
	 * resource.
	 *
	 * @return link to load the resource
	 */
	public String getResourceLink(String fieldName, boolean preferLocal);
}
