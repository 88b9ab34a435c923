package de.bellero.adept2.extensions.webforms.environments;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.extensions.webforms.environments.udts.UDTManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ControlManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DBConnectionManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DataManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DateManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ScriptManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ValueConverter;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.FileSuffixFilter;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StringTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Runs a WebForm only to render its printable HTML and write it to an output parameter. There is
 * no browser round trip, so print mode is always on and the action is fixed at 1.
 */
public class WebPrintableFormComponent extends ExecutionEnvironment implements RuntimeContext {

	private ControlManager controlManager;
	private DBConnectionManager dbConnectionManager;
	private DataManager dataManager;
	private DateManager dateManager;
	private ValueConverter valueConverter;
	private WebFormManager formManager;
	private InputParameterManager inputParameterManager;
	private OutputParameterManager outputParameterManager;
	private ScriptManager scriptManager;
	private UDTManager udtManager;

	// WebForm: the Locale used for form rendering
	private Locale locale;

	// WebForm: the following field is necessary, if one want to use own CSS
	// files, own JS scripts, images, etc. within one WebForm
	// (CAUTION: CSS files with "url(...)" might not be working correctly, if
	// you use them from OUTSIDE of the portal, i.e. they always shall reside
	// inside the portal!)
	protected final String externalResourcePath;

	public WebPrintableFormComponent(ActivityInstance activityInstance) {
		super(activityInstance);
		ActivityConfiguration conf = activityInstance.getConfiguration();
		
		// check, if there is a non-empty resource path :
		// 1st preference: WebForm specific "ResourceDir"
		// 2nd preference: "WebForm" specific DataDir; the resource files found
		// there are offered to the form, but the form does not have to use them
		String extRes = conf.getString("ResourceDir");
		// The fallback appends its suffix without a separator, so DataDir must end with one, e.g.
		// "/data/" gives "/data/de.bellero.form.WebForm/resources/".
		if (!StringTools.hasValue(extRes))
			extRes = conf.getString("DataDir") + "de.bellero.form.WebForm/resources/";
		File extResDir = FileTools.getDir(extRes, false);
		// WebForm: use this list to force external JavaScript files to be
		// included...
		List<String> extScripts;
		// WebForm: use this list to force external CSS files to be included...
		List<String> extCssFiles;
		// When neither directory exists, externalResourcePath stays null and both file lists stay
		// empty.
		if (null != extResDir) {
			externalResourcePath = extRes;
			FilenameFilter fileNameFilter = new FileSuffixFilter(".js");
			String[] nameArr = extResDir.list(fileNameFilter);
			if (null != nameArr && 0 < nameArr.length) {
				// File.list gives no order, so sorting makes inclusion order stable, e.g. "a.js"
				// before "b.js".
				java.util.Arrays.sort(nameArr);
				extScripts = ArrayTools.toList(nameArr);
			} else {
				extScripts = Collections.emptyList();
			}
			fileNameFilter = new FileSuffixFilter(".css");
			nameArr = extResDir.list(fileNameFilter);
			if (null != nameArr && 0 < nameArr.length) {
				java.util.Arrays.sort(nameArr);
				extCssFiles = ArrayTools.toList(nameArr);
			} else {
				extCssFiles = Collections.emptyList();
			}
		} else {
			externalResourcePath = null;
			extScripts = Collections.emptyList();
			extCssFiles = Collections.emptyList();
		}

		// WebForm: create all own and dedicated managers...
		controlManager = new ControlManager(this);
		// Each manager gets this while later fields are still null, so a manager's constructor
		// must not use managers assigned after it. The form manager needs the file lists built
		// above.
		dbConnectionManager = new DBConnectionManager(this);
		dataManager = new DataManager(this);
		dateManager = new DateManager(this);
		valueConverter = new ValueConverter(this);
		formManager = new WebFormManager(this, extScripts, extCssFiles);
		inputParameterManager = new InputParameterManager(this);
		outputParameterManager = new OutputParameterManager(this);
		scriptManager = new ScriptManager(this);
		udtManager = new UDTManager(this);

		// Read parameters are registered only once every manager exists; their values are created
		// later, in run.
		inputParameterManager.addParameters(activityInstance
				.getParameters(ActivityConstants.AccessType.READ));

	}

	/* (non-Javadoc)
	 * @see de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment#run()
	 */
	@Override
	public void run() {
		try {

			// get the WebForm from the XML configured for the activity
			// implementation (possibly Base64 encoded):
			String xmlForm = actData.requireConfString("xmlForm");
			try {
				// When decoding yields null, the configured string is kept as plain XML.
				byte[] formBytes = Base64.decode(xmlForm);
				if (formBytes != null)
					xmlForm = new String(formBytes, "UTF-8");
			} catch (UnsupportedEncodingException uee) {
				// WebForm: should not happen
				throw new RuntimeException(
						"Could not use UTF-8 encoding. This is a serious problem with the JRE.",
						uee);
			} catch (IOException ioe) {
				// WebForm: should not occur in general
				throw new RuntimeException(
						"IOException occured while reading the xmlForm.", ioe);
			}

			// Input values must exist before the form is initialised, because the printable HTML
			// is rendered from them.
			inputParameterManager.createValues();

			String printableHtmlContent;
			try {
				printableHtmlContent = formManager.initPrintableForm(xmlForm);
			} catch (Exception ex) {
				// Any failure while building the form surfaces as one application failure with
				// code 1.
				throw new ApplicationFailedException(
						"The form could not be initialised!", "", 1L, ex); // TODO TRANSLATE
			}

			// the last STRING or USERDEFINED output parameter receives the content
			ProcessModelParameter foundParam = null;
			// There is no break, so the last match wins, e.g. outputs (STRING a, USERDEFINED b)
			// write to b.
			for (ProcessModelParameter param : actData.getOutputParams()) {
				if (param.getDataType() == ProcessConstants.AdeptDataType.STRING
						|| param.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {
					foundParam = param;
				}
			}

			// Without such a parameter the rendered HTML has nowhere to go, so execution fails.
			if (foundParam == null) {
				throw new ApplicationEnvironmentException(
						"no STRING or USERDEFINED output parameter found", 1L); // TODO
																				// TRANSLATE
			}
			if (foundParam.getDataType() == ProcessConstants.AdeptDataType.STRING) {
				actData.writeOutputString(foundParam.getName(), printableHtmlContent);
			} else {
				try {
					// A UDT value holds bytes, so the HTML is encoded as UTF-8. The flush is
					// needed before toByteArray, or characters still buffered in the writer would
					// be lost.
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					OutputStreamWriter writer = new OutputStreamWriter(buffer, "UTF-8");
					writer.write(printableHtmlContent);
					writer.flush();
					
					UDTValue value = new ADEPT2UDTValue(foundParam.getUDTName(), buffer.toByteArray());
					actData.writeOutputUDT(foundParam.getName(), value);
				} catch (UnsupportedEncodingException ex) {
					String msg = "UTF-8 encoding not supported";
					throw new ApplicationEnvironmentException(msg, 1L, ex); // TODO
																			// TRANSLATE
				} catch (IOException ex) {
					String msg = "error while transforming string to byte array";
					throw new ApplicationEnvironmentException(msg, 1L, ex); // TODO
																			// TRANSLATE
				}
			}

			// Reached only after the output is written; any exception above skips it.
			sessionContext.getRuntimeEnvironment().applicationClosed();

		} finally {
			// Runs on every exit path, including the failures thrown above, so no connection stays
			// open.
			logger.severe("Closing database connections.");
			dbConnectionManager.closeAll();
		}
	}
	
	/*===== interface RuntimeContext =====*/

	public int getAction() {
		// A print run has no posted values, so controls always read initial inputs.
		return 1;
	}

	public ActivityData getActivityData() {
		return actData;
	}
	
	public ActivityInstance getActivityInstance() {
		return localisedActInst;
	}
	
	public RichAgent getAgent() {
		return sessionContext.getClientSessionFactory().getAuthenticatedAgent();
	}
	
	public ControlManager getControlManager() {
		return controlManager;
	}

	public DBConnectionManager getDBConnectionManager() {
		return dbConnectionManager;
	}
	
	public DataManager getDataManager() {
		return dataManager;
	}

	public DateManager getDateManager() {
		return dateManager;
	}

	public ValueConverter getValueConverter() {
		return valueConverter;
	}
	
	public WebFormManager getFormManager() {
		return formManager;
	}
	
	public InputParameterManager getInputParameterManager() {
		return inputParameterManager;
	}
	
	public Logger getLogger() {
		return logger;
	}
	
	public OutputParameterManager getOutputParameterManager() {
		return outputParameterManager;
	}
	
	public ScriptManager getScriptManager() {
		return scriptManager;
	}
	
	public SessionContext getSessionContext() {
		return sessionContext;
	}
	
	public UDTManager getUDTManager() {
		return udtManager;
	}
	
	public String getURL() {
		// There is no served page in a print run, hence no URL.
		return null;
	}
	
	// WebForm: a central method to determine view-only situations...
	public boolean isViewOnly() {
		return sessionContext.isViewOnly();
	}
	
	// WebForm: check, if we're only simulating print and not really showing a WebForm
	public boolean isInPrintMode() {
		return true;
	}
	
	// WebForm: the Locale used to render the form
	public Locale getFormLocale() {
		return locale;
	}

	public void setFormLocale(Locale locale) {
		this.locale = locale;
	}
	
	// WebForm: no resource bundle is provided here
	public ResourceBundle getBundle() {
		return null;
	}
	
	// WebForm: builds the path of an internal or external resource
	public String getResourcePath(String simpleName, boolean external) {
		// Internal "x.css" gives
		// "/de/bellero/adept2/extensions/webforms/environments/htdocs/x.css". The external path
		// is joined directly, so it must end with a separator.
		StringBuilder ret = new StringBuilder();
		if (external)
			ret.append(externalResourcePath);
		else
			ret.append("/de/bellero/adept2/extensions/webforms/environments/htdocs/");
		ret.append(simpleName);
		return ret.toString();
	}
	
	// WebForm: here, the client may get the link for the resource from...
	public String getResourceLink(String simpleName, boolean external) {
		StringBuilder ret = new StringBuilder();
		if (null != getURL())
			ret.append(getURL());
		ret.append("?UserSignal=Resource&");
		if (external)
			ret.append("ExtFile");
		else
			ret.append("File");
		ret.append("=").append(simpleName);
		return ret.toString();
	}
}
