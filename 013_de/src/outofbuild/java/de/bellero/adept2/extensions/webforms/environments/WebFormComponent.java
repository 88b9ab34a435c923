package de.bellero.adept2.extensions.webforms.environments;

import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.extensions.webforms.environments.controls.Checkbox;
import de.bellero.adept2.extensions.webforms.environments.controls.Control;
import de.bellero.adept2.extensions.webforms.environments.controls.Textbox;
import de.bellero.adept2.extensions.webforms.environments.reload.ReloadManager;
import de.bellero.adept2.extensions.webforms.environments.udts.UDTManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ControlManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DBConnectionManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DataManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DateManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ScriptManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ValueConverter;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Attachment;
import de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Response;
import de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebComponent;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.io.MediaTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.WebFormMessagesLoader;

import org.apache.tika.mime.MediaType;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * form component which displays a form following the WebForm XML standard
 */
public class WebFormComponent extends AbstractWebComponent implements RuntimeContext {

	//---------------------------------------------------------------------------------------------------------------------------------
	// constants

	/** the unique key of this WebComponent */
	public static final String EC_NAME = "de.bellero.form.WebForm";

	/** the path to the WebForm rendering resources (used by the WebComponent superclass) */
    public static final String RESOURCE_PATH = "/htdocs/";

	/** configuration parameter for writing optional outputparameters */
	public static final String CONF_WRITE_OPTIONAL_PARAMETERS = "WriteOptionalParameters";

	/** message template for the webcomponent close message */
	public static final String CLOSE_MESSAGE_TEMPLATE =
			"<html><head><title></title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/></head><body>%s</body></html>";

	/**
	 * the average size of a control.
	 */
	public static final int AVERAGE_CONTROL_SIZE = 800;

	//---------------------------------------------------------------------------------------------------------------------------------
	// member attributes

	/** the messages to be used for this form's translations */
	private Messages messages;

	/** the locale to be used for this form's translations */
	private Locale formLocale;

	/** the current action of the form. 1 = INIT, 2 = RESUME, 4 = RELOAD */
	private int action = Actions.INIT;

	/** this manager knows about all the controls in the HTML form's DOM */
	private ControlManager controlManager;

	/** this manager encapsulates the form's DB connections */
	private DBConnectionManager dbConnectionManager;

	/** this manager holds all the values entered into the fields on the form (initialised, changed and posted) */
	private DataManager dataManager;

	/** this manager provides all the methods needed for working with dates */
	private DateManager dateManager;

	/** this manager provides methods for converting strings to typed values and vice versa */
	private ValueConverter valueConverter;

	/** this manager does the rendering of the HTML form */
	private WebFormManager formManager;

	/** this manager encapsulates the form's input parameters */
	private InputParameterManager inputParameterManager;

	/** this manager encapsulates the form's output parameters */
	private OutputParameterManager outputParameterManager;

	/** this manager provides methods for executing scripts */
	private ScriptManager scriptManager;

	/** this manager handles all form-related UDT logic */
	private UDTManager udtManager;

	//---------------------------------------------------------------------------------------------------------------------------------
	// constructor

	/**
	 * constructor for the class 'WebFormComponent'
	 *
	 * @param activityInstance (from the control component)
	 */
	public WebFormComponent(ActivityInstance activityInstance) {
		super(WebFormComponent.EC_NAME, activityInstance, RESOURCE_PATH);

		// Every manager receives this component before the constructor finishes. They only get the
		// parameters after all managers exist.
		this.controlManager = new ControlManager(this);
		this.dbConnectionManager = new DBConnectionManager(this);
		this.dataManager = new DataManager(this);
		this.dateManager = new DateManager(this);
		this.valueConverter = new ValueConverter(this);
		// extScripts and extCssFiles are read from the superclass, so they must already be set
		// when the superclass constructor returns.
		this.formManager = new WebFormManager(this, this.extScripts, this.extCssFiles);
		this.inputParameterManager = new InputParameterManager(this);
		this.outputParameterManager = new OutputParameterManager(this);
		this.scriptManager = new ScriptManager(this);
		this.udtManager = new UDTManager(this);

		this.outputParameterManager.addParameters(activityInstance.getParameters(ActivityConstants.AccessType.WRITE));
		this.inputParameterManager.addParameters(activityInstance.getParameters(ActivityConstants.AccessType.READ));

		this.action = Actions.INIT;
	}

	//---------------------------------------------------------------------------------------------------------------------------------
	// overriding

	/* (non-Javadoc)
	 * @see de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractExecutionEnvironment#init(
	 * de.bellero.adept2.model.runtimeenvironment.SessionContext)
	 */
	@Override
	public void init(SessionContext sc) {
		// Call super.init (required)
		super.init(sc);
	}

	//---------------------------------------------------------------------------------------------------------------------------------
	// overridden handler methods

	/* (non-Javadoc)
	 * @see de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebComponent#initialiseAndGetInitialContent()
	 */
	@Override
	protected String initialiseAndGetInitialContent() {
		byte[] xmlBytes;

		try {
			// Get the appropriate name of the form
			String xmlForm = this.actData.requireConfString("xmlForm");

			// The form may be Base64 encoded
			byte[] formBytes = Base64.decode(xmlForm);

			if (formBytes != null) {
				xmlBytes = formBytes;
			}
			else {
				// use the form as is
				xmlBytes = xmlForm.getBytes("UTF-8");
			}
		}
		catch (UnsupportedEncodingException uee) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new RuntimeException("Could not use UTF-8 encoding. This is a serious problem with the JRE.", uee);
		}
		catch (IOException ioe) {
			throw new RuntimeException("IOException occured while reading the xmlForm.", ioe);
		}

		// In view-only mode the saved state is restored before createValues and initForm run, so
		// the form is built with the previously posted values. The state stored under the
		// Integer.MAX_VALUE key, "2147483647", is only read when no "AdditionalViewOnlyData" entry
		// exists.
		if (this.isViewOnly()) {
			// read additional view-only data
			byte[] state = this.sessionContext.getRuntimeEnvironment().getApplicationState("AdditionalViewOnlyData");

			if (state == null) {
				// fallback: also read serialised state
				state = this.sessionContext.getRuntimeEnvironment().getApplicationState(Integer.toString(Integer.MAX_VALUE));
			}

			if (state != null) {
				this.deserialiseState(state);
			}
			this.action = Actions.RESUME;
		}

		try {
			// Pass the activity's input parameter values to the InputParameterManager
			this.inputParameterManager.createValues();

			// Then, initialise the form
			long startDate = System.currentTimeMillis();
			this.formManager.initForm(xmlBytes);
			String ret = this.formManager.buildForm(null);
			logger.info("Time needed to init WebForm: " + (System.currentTimeMillis() - startDate) + " ms");
			return ret;
		}
		catch (Exception ex) {
			// Any failure while creating the input values or building the form ends the activity
			// with error code 1.
			throw new ApplicationFailedException("The form could not be initialised!", "", 1L, ex);
		}
	}

	/* (non-Javadoc)
	 * @see de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebComponent#initResume(
	 * java.lang.String, de.bellero.adept2.model.runtimeenvironment.SessionContext)
	 */
	@Override
	public void initResume(String savePoint, SessionContext sessionContext) {
		// The action is set before delegating, so it already reads RESUME during anything the
		// superclass does in initResume.
		action = Actions.RESUME;
		super.initResume(savePoint, sessionContext);
	}

	/* (non-Javadoc)
	 * @see de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebComponent#cleanup()
	 */
	@Override
	public void cleanup() {
		logger.fine("Closing database connections.");

		// Close all database connections
		this.dbConnectionManager.closeAll();

		// Delete the temporary files of the posted files
		for (TempFileAttachment attachment : this.dataManager.getPostedFiles().values()) {
			attachment.delete();
		}
	}

	/* (non-Javadoc)
	 * @see de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebComponent#handleReload(
	 * de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply)
	 */
	@Override
	protected Response handleReload(HTTPReply httpReply) {
		// The action is set before calling ReloadManager, which receives this component and can
		// read getAction.
		this.action = Actions.RELOAD;
		String reloadResponse = ReloadManager.reloadDataElement(httpReply.getParameters(), this);

		// Send the response with an HTTP 200 code.
		Response response = new Response(200, reloadResponse);
		return response;
	}

	/**
	 * @see de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebComponent#handleKeepAliveParameters(Reply)
	 */
	@Override
	protected void handleKeepAliveParameters(HTTPReply httpReply) {
		Map<String, String> parameters = httpReply.getParameters();

		// A keep-alive with a single parameter carries no form values. The posted values and files
		// in the DataManager then stay as they were.
		if (parameters.size() > 1) {
			// Only when parameters are saved, the keepAlive signal includes
			// parameters with values!

			// Pass all posted parameters to the DataManager so that they can be
			// checked by the main method
			this.dataManager.setPostedValues(parameters);

			// Get all attachments (files) and pass into the DataManager so they
			// can be accessed when checking all values in form.write
			Map<String, Attachment> attachments = httpReply.getAttachments();
			this.dataManager.setPostedFiles(attachments);
		}
	}

	/**
	 * @see de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebComponent#handleSuspendParameters(
	 * Reply)
	 */
	@Override
	protected void handleSuspendParameters(HTTPReply httpReply) {
		// Pass all posted parameters to the DataManager so that they can be checked by the main method
		this.dataManager.setPostedValues(httpReply.getParameters());

		// Get all attachments (files) and pass into the DataManager so they can be accessed when checking
		// all values in form.write
		Map<String, Attachment> attachments = httpReply.getAttachments();
		this.dataManager.setPostedFiles(attachments);
	}

	/* (non-Javadoc)
	 * @see de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebComponent#handleSendParameters(
	 * de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply)
	 */
	@Override
	protected void handleSendParameters(HTTPReply httpReply) {
		this.action = Actions.RESUME;

		// Pass all posted parameters to the DataManager so that they can be checked by the main method
		this.dataManager.setPostedValues(httpReply.getParameters());

		// Get all attachments (files) and pass into the DataManager so they can be accessed
		// when checking all values in form.write
		Map<String, Attachment> attachments = httpReply.getAttachments();
		this.dataManager.setPostedFiles(attachments);
	}

	/* (non-Javadoc)
	 * @see de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebComponent#createResponseForInconsistentSend(
	 * de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply)
	 */
	@Override
	protected Response createResponseForInconsistentSend(HTTPReply httpReply) {
		JSONObject errorFeedback = new JSONObject();

		// Only the feedback filled in here is used. The boolean result is not needed because this
		// send was already found inconsistent.
		this.isConsistent(errorFeedback);

		String htmlContent = this.formManager.buildForm(errorFeedback);
		return new Response(200, MediaType.TEXT_HTML, htmlContent);
	}

	/* (non-Javadoc)
	 * @see de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebComponent#createResponseForInvalidSend(
	 * de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply, java.lang.Throwable)
	 */
	@Override
	protected Response createResponseForInvalidSend(HTTPReply httpReply, Throwable handlingException) {
		JSONObject errorFeedback = new JSONObject();

		String msg = MessageFormat.format(this.getBundle().getString("Send.InvalidData.ResponseMessage"),
				handlingException.getMessage());
		errorFeedback.put("isValid", false);
		errorFeedback.put("problems", msg);
		// The message is nested under "__form__", so buildForm receives a map keyed like the
		// per-control feedback of isConsistent, with a form-level entry.
		errorFeedback = new JSONObject().put("__form__", errorFeedback);

		String htmlContent = this.formManager.buildForm(errorFeedback);
		return new Response(200, MediaType.TEXT_HTML, htmlContent);
	}

	/**
	 * @return the HTML page shown when the component is closed.
	 */
	@Override
	protected String createCloseMessage() {
		String closeMessage = WebFormComponent.CLOSE_MESSAGE_TEMPLATE;
		closeMessage = String.format(closeMessage, this.getBundle().getString("CloseMessage"));

		return closeMessage;
	}

	/**
	 * @see de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebComponent#handleCustomResourceSignal(
	 * de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply)
	 */
	@Override
	protected Response handleCustomResourceSignal(HTTPReply httpReply) {
		Map<String, String> parameters = httpReply.getParameters();

		// Image is checked first, so a request carrying both keys is served as an image.
		if (parameters.containsKey("Image")) {
			return this.handleResourceImage(parameters, httpReply);
		}
		else if (parameters.containsKey("Attachment")) {
			return this.handleResourceAttachment(parameters, httpReply);
		}
		// else unknown resource request
		return new Response(404, "request was not understood");
	}

	/**
	 * Handler method for a request using a Web Form Image control.
	 *
	 * @param parameters
	 *            map of parameter names and values. The name of the Image
	 *            control has to be under the key &quot;Image&quot;
	 * @param httpReply the HTTP reply object holding the posted data
	 * @return A response object with the requested image or a 404 response
	 */
	protected Response handleResourceImage(Map<String, String> parameters, HTTPReply httpReply) {
		InputStream resourceContent = null;
		String mimeType = null;

		// Get the image
		String imageControlName = parameters.get("Image");
		Control imageControl = this.controlManager.getControl(imageControlName);

		if (imageControl != null) {
			try {
				// Check if URL has been defined; if yes, use this URL without
				// any further analysis
				URL imageUrl;

				try {
					// The control value is tried as a URL first. Only when it is not a well-formed
					// URL is it read as a local file path.
					imageUrl = new URL(imageControl.getValue());
				}
				catch (MalformedURLException ex) {
					// It is no URL, so treat it as a file path.
					imageUrl = new File(imageControl.getValue()).toURI().toURL();
				}

				// Open the URL for reading
				resourceContent = imageUrl.openStream();

				// Determine mime type
				mimeType = MediaTypes.detect(imageControlName);
			}
			catch (IOException ex) {
				String msg = "The image could not be retrieved from '%s'.";
				msg = String.format(msg, imageControl.getValue());
				logger.log(Level.SEVERE, msg, ex);
			}
		}

		// A missing control or a failed read ends in a 404 here. Read failures are also logged.
		if (null != resourceContent) {
			return new Response(200, mimeType, resourceContent);
		}

		return new Response(404, "file not found");
	}

	/**
	 * create a response for the custom "Attachment" resource signal
	 *
	 * @param parameters map of parameter names and values. The name of an optional Attachment
	 *                    control has to be under the key &quot;Attachment&quot;
	 * @param httpReply the HTTP reply object holding the posted data
	 * @return A response object with the requested attachment
	 */
	protected Response handleResourceAttachment(Map<String, String> parameters, HTTPReply httpReply) {
		Map<String, String> header = new HashMap<String, String>();
		InputStream resourceContent = null;
		String errorMessage = null;
		String mimeType = null;
		String controlName = parameters.get("Attachment");

		try {
			//Type of Attachment: URI to the file
			String[] tokens = controlName.split(":");

			// A control name with exactly three ':'-separated parts is treated as a reference
			// whose initial input value is a file URI.
			if (tokens.length == 3) {
				String uriString = this.dataManager.getInitialInputValue(controlName);
				URI uri = new URI(uriString);

				URLConnection con = uri.toURL().openConnection();
				resourceContent = con.getInputStream();
				mimeType = con.getContentType();

				// new File(URI) accepts only "file" URIs. Other schemes throw
				// IllegalArgumentException, which is caught below and answered with a 404.
				String fileName = new File(uri).getName();
				// The file name must contain at least two '$' characters; the third '$'-separated
				// part is sent. For example, "a$b$report.pdf" sends "report.pdf". Fewer parts
				// throw, which also ends in a 404.
				fileName = fileName.split("\\$")[2];

				String dispo = "attachment; filename=\"%s\"";
				dispo = String.format(dispo, fileName);
				header.put("Content-Disposition", dispo);
			}
			else {
				String inputParamName = this.dataManager.getInputParameterOfControl(controlName);

				if (inputParamName != null) {
					//Type of Attachment: Access to an URI parameter
					ProcessModelParameter inputParam = this.actData.getInputParam(inputParamName);
					String fileName = null;

					if (inputParam.getDataType() == AdeptDataType.STRING || inputParam.getDataType() == AdeptDataType.URI) {
						URI uri;

						if (inputParam.getDataType() == AdeptDataType.URI) {
							uri = this.actData.readInputURI(inputParamName);
						}
						else {
							String value = this.actData.readInputString(inputParamName);
							uri = value == null ? null : new URI(value);
						}

						if (uri != null) {
							URLConnection con = uri.toURL().openConnection();
							resourceContent = con.getInputStream();
							mimeType = con.getContentType();
							fileName = new File(uri).getName();
						}
						else {
							errorMessage = "There was no attached file.";
						}
					}
					else if (inputParam.getDataType() == AdeptDataType.USERDEFINED) {
						UDTValue value = this.actData.readInputUDT(inputParamName);

						if (null != value && !value.isEmpty()) {
							// Only UDT types named exactly "File" or "FileUDT" are unpacked as
							// files. Any other UDT is streamed raw with an empty MIME type, so no
							// content type is set (line 590), and the parameter name is used as
							// the file name.
							if (!"File".equals(value.getUserDefinedType()) && !"FileUDT".equals(value.getUserDefinedType())) {
								// the UDT value is to be handled as a BLOB
								resourceContent = value.getInputStream();
								mimeType = "";
								fileName = inputParamName;
							}
							else {
								// the UDT is a supported file UDT
								try (FileUDT fileUDT = new FileUDT(value, true)) {
									resourceContent = fileUDT.getInputStream();
									mimeType = fileUDT.getMimeType();
									fileName = FileTools.getFileName(fileUDT.getFileName());
								}
							}
						}
						else {
							errorMessage = "There was no attached file.";
						}
					}
					else {
						errorMessage = "Attachment controls may only be connected to URI, STRING or USERDEFINED parameters.";
					}

					if (fileName != null) {
						// Add file name to response
						Control control = this.controlManager.getControl(controlName);
						String dispo;

						// An "executiontype" of "Download" (any case) sends the file as an
						// attachment; any other value shows it inline.
						if (control.getAttribute("executiontype").equalsIgnoreCase("Download")) {
							dispo = "attachment; filename=\"%s\"";
						}
						else {
							dispo = "inline; filename=\"%s\"";
						}
						dispo = String.format(dispo, fileName);
						header.put("Content-Disposition", dispo);
					}
				}
				else {
					//Type of Attachment: Access to an uploaded file
					TempFileAttachment attachment = this.getDataManager().getPostedFileForUDT(controlName);

					if (attachment != null) {
						String fileName = attachment.getFileName();
						resourceContent = attachment.getData();
						mimeType = attachment.getContentType();
						if (fileName != null) {
							// Add file name to response
							Control control = this.controlManager.getControl(controlName);
							String dispo;

							if (control.getAttribute("executiontype").equalsIgnoreCase("Download")) {
								dispo = "attachment; filename=\"%s\"";
							}
							else {
								dispo = "inline; filename=\"%s\"";
							}
							dispo = String.format(dispo, fileName);
							header.put("Content-Disposition", dispo);
						}
					}
				}
			}
		}
		catch (RuntimeException ex) {
			String msg = "The attached file for control '%s' could not be provided.";
			msg = String.format(msg, controlName);
			logger.log(Level.SEVERE, msg, ex);
		}
		catch (IOException ex) {
			String msg = "Could not retrieve the attachment for control '%s'.";
			msg = String.format(msg, controlName);
			logger.log(Level.SEVERE, msg, ex);
		}
		catch (URISyntaxException ex) {
			String msg = "The input of an Attachment control was expected to be a file URI: '%s'";
			msg = String.format(msg, controlName);
			logger.log(Level.SEVERE, msg, ex);
		}

		if (null != resourceContent) {
			Response res;

			if (!StringTools.hasValue(mimeType)) {
				res = new Response(200, resourceContent);
			}
			else {
				res = new Response(200, mimeType, resourceContent);
			}

			for (String name : header.keySet()) {
				res.addHeader(name, header.get(name));
			}

			return res;
		}
		else {
			if (null == errorMessage) {
				errorMessage = "file not found";
			}
			return new Response(404, errorMessage);
		}
	}

	/**
	 * logic for receiving asynchronous parameters which do not have any associated resources
	 *
	 * @param httpReply
	 *            the information that was received
	 * @return the data that shall be transferred to the client
	 */
	@Override
	protected Response handleUnknownUserSignal(HTTPReply httpReply) {
		// "SendFile" replaces only the posted files and answers with plain "ok". Any other unknown
		// signal re-renders the whole form.
		if ("SendFile".equals(httpReply.getParameters().get("UserSignal"))) {
			// Pass all attached files to the DataManager
			Map<String, Attachment> attachments = httpReply.getAttachments();
			this.dataManager.setPostedFiles(attachments);

			return new Response(200, "ok");
		}
		else {
			String htmlContent = this.formManager.buildForm(null);
			return new Response(200, MediaType.TEXT_HTML, htmlContent);
		}

	}

	/**
	 * @see de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebComponent#writeOutput()
	 */
	@Override
	protected void writeOutput() {
		boolean writeOptionalParameters = this.actData.getConfBoolean(CONF_WRITE_OPTIONAL_PARAMETERS, false);

		// Write all values of model elements bound to parameters to the parameter elements
		for (ProcessModelParameter pmp : this.outputParameterManager.getParameters()) {
			// Get the parameter once
			String pmpName = pmp.getName();

			// Get the data from the DataManager
			String outputValue = this.dataManager.getValueForOutputParameter(pmpName, pmp.getDataType().toString(),
					pmp.getUDTName());
			String controlName = this.dataManager.getControlMappedToOutputParameter(pmpName);
			boolean controlIsCheckbox = this.controlManager.controlIsCheckbox(controlName);

			logger.log(Level.FINE, "OutputParameter: " + pmpName + ", Value: " + outputValue);

			// Optional empty non-UDT parameters are only written if a NullValue is configured
			// or optional parameters are to be written.

			boolean isNullValue = false;

			// Only optional, empty, non-UDT values get here. A configured NullValue replaces the
			// empty value and is then parsed like a posted value; for example, "0" on an INTEGER
			// parameter writes 0. Otherwise WriteOptionalParameters decides between writing a type
			// default and skipping the parameter.
			if (pmp.isOptional() && outputValue.isEmpty() && pmp.getDataType() != AdeptDataType.USERDEFINED) {
				if (null != pmp.getConfiguration().getString("NullValue")) {
					outputValue = pmp.getConfiguration().getString("NullValue");
					isNullValue = true;

					String msg = "empty optional parameter '%s', using value of NullValue configuration entry instead: %s";
					msg = String.format(msg, pmpName, outputValue);
					logger.log(Level.FINE, msg);
				}
				else if (writeOptionalParameters) {
					isNullValue = true;
				}
				else {
					// Skip all empty and optional values
					logger.log(Level.FINE, "empty optional parameter (don't write): " + pmpName);
					continue;
				}
			}

			// Assign the value according to the data type
			switch (pmp.getDataType()) {
				case BOOLEAN:
					// An unchecked checkbox posts an empty value and always yields false, whether
					// or not WriteOptionalParameters is set. An empty non-checkbox boolean is
					// written only when that option is set.
					if (controlIsCheckbox && outputValue.equals("")) {
						// Value not checked -> write False
						this.actData.writeOutputBoolean(pmpName, false);
					}
					else if (outputValue.length() > 0) {
						boolean value = this.valueConverter.parseBoolean(controlName, outputValue);
						this.actData.writeOutputBoolean(pmpName, value);
					}
					else if (writeOptionalParameters) {
						this.actData.writeOutputBoolean(pmpName, false);
					}
					break;
				case FLOAT:
					if (outputValue.length() > 0) {
						double value = this.valueConverter.parseFloat(controlName, outputValue);
						this.actData.writeOutputFloat(pmpName, value);
					}
					else if (writeOptionalParameters) {
						// With WriteOptionalParameters set, an empty float is written as
						// -2.147483648E9, the same number as Integer.MIN_VALUE as a double.
						this.actData.writeOutputFloat(pmpName, -2.147483648E9);
					}
					break;
				case INTEGER:
					if (outputValue.length() > 0) {
						long value = this.valueConverter.parseInteger(controlName, outputValue);
						this.actData.writeOutputInteger(pmpName, value);
					}
					else if (writeOptionalParameters) {
						// With WriteOptionalParameters set, an empty integer is written as
						// Integer.MIN_VALUE.
						this.actData.writeOutputInteger(pmpName, -2147483648L);
					}
					break;
				case STRING:
					// isNullValue lets an empty string be written when it came from a NullValue
					// entry or WriteOptionalParameters, rather than skipping the parameter.
					if (outputValue.length() > 0 || isNullValue) {
						this.actData.writeOutputString(pmpName, outputValue);
					}
					else if (writeOptionalParameters) {
						this.actData.writeOutputString(pmpName, "");
					}
					break;
				case URI:
					if (outputValue.length() > 0) {
						URI uri = this.valueConverter.parseURI(controlName, outputValue);
						this.actData.writeOutputURI(pmpName, uri);
					}
					else if (writeOptionalParameters) {
						this.actData.writeOutputURI(pmpName, URI.create(""));
					}
					break;
				case DATE:
					if (outputValue.length() > 0) {
						Date date = this.valueConverter.parseDate(controlName, outputValue);
						this.actData.writeOutputDate(pmpName, date);
					}
					else if (writeOptionalParameters) {
						// An empty optional date is written as the current time when
						// WriteOptionalParameters is set.
						this.actData.writeOutputDate(pmpName, new Date());
					}
					break;
				case USERDEFINED:
					try (IoTools.Quiet<UDTValue> quiet = IoTools.quiet(logger, getUdt(pmp, controlName, outputValue))) {
						UDTValue udtValue = quiet.getWrapped();
						// getUdt returns null for an empty value without a NullValue entry. In
						// that case an empty value of the parameter's UDT type is written only
						// when WriteOptionalParameters is set.
						if (null != udtValue) {
							// if we're here, the UDTValue should have a real value
							try (UDTValue aUdt = udtValue instanceof ADEPT2UDTValue ? udtValue
														: new ADEPT2UDTValue(udtValue.getInputStream(), udtValue.getSize(-1),
																	udtValue.getUserDefinedType())) {

								this.actData.writeOutputUDT(pmpName, aUdt);
							}
							catch (IOException ex) {
								String msg = "An error occured while converting the UDT value for output parameter '%1$s' to ADEPT2UDTValue (of type '%2$s').";
								msg = String.format(msg, pmpName, udtValue.getUserDefinedType());
								throw new ApplicationFailedException(msg, "", 1L, ex);
							}
						}
						else if (writeOptionalParameters) {
							try (UDTValue empty = new ADEPT2UDTValue(new byte[0], pmp.getUDTName())) {
								this.actData.writeOutputUDT(pmpName, empty);
							}
							catch (IOException ex) {
								String msg = "An error occured while creating the null value for output parameter '%1$s' as ADEPT2UDTValue.";
								msg = String.format(msg, pmpName);
								throw new ApplicationFailedException(msg, "", 1L, ex);
							}
						}
					}
				break;
				default:
					break;
			}
		}
	}

	/**
	 * Helper method to create the UDTValue which is to be written to the parameter.
	 *
	 * @param param parameter to be written
	 * @param controlName control name
	 * @param outputValue value of output parameter
	 * @return UDT value (or null if empty and optional)
	 */
	private UDTValue getUdt(Parameter param, String controlName, String outputValue) {
		String pName = param.getName();
		String udtName = param.getUDTName();
		UDTValue udtResult;

		// The UDT names are compared case-insensitively. Container and subtable values come from
		// the UDTManager by parameter name and ignore posted files.
		if ("container".equalsIgnoreCase(udtName)) {
			udtResult = this.udtManager.getContainer(pName);
		}
		else if ("subtable".equalsIgnoreCase(udtName)) {
			udtResult = this.udtManager.getSubtable(pName);
		}
		else if ("File".equalsIgnoreCase(udtName) || "FileUDT".equalsIgnoreCase(udtName)) {
			TempFileAttachment attachment = this.dataManager.getPostedFileForUDT(controlName);

			// An upload counts as present if it has a non-empty file name or a non-zero size. An
			// empty name with zero size is treated like no upload.
			if (attachment != null && (0 != attachment.getFileName().length() || 0 != attachment.getSize())) {
				try (FileUDT fileUDT = new FileUDT(attachment.getFileName(), null, attachment.getContentType(), attachment.getSize(),
						attachment.getData())) {
					udtResult = fileUDT.toUdtValue();
				}
				catch (IOException ex) {
					String msg = "An error occured while accessing an uploaded file.";
					throw new ApplicationFailedException(msg, "", 1L, ex);
				}
			}
			else if (null != param.getConfiguration().getString("NullValue")) {
				// For file UDTs the NullValue entry becomes the file name of an empty text/plain
				// file. For other UDTs (line 833) only the entry's presence matters, and an empty
				// value is created.
				String fileName = param.getConfiguration().getString("NullValue");

				try (FileUDT fu = new FileUDT(fileName, null, MediaType.TEXT_PLAIN, new byte[0])) {
					udtResult = fu.toUdtValue();
				}
				catch (IOException ex) {
					String msg = "An error occured while creating the null value for output parameter '%1$s' as FileUDT.";
					msg = String.format(msg, pName);
					throw new ApplicationFailedException(msg, "", 1L, ex);
				}

				String msg = "empty optional parameter '%s', using value of NullValue configuration entry instead: %s";
				msg = String.format(msg, pName, outputValue);
				logger.log(Level.FINE, msg);
			}
			else {
				logger.log(Level.FINE, "empty optional parameter (don't write): " + pName);
				udtResult = null;
			}
		}
		else {
			TempFileAttachment attachment = this.dataManager.getPostedFileForUDT(controlName);

			try {
				if (attachment != null && (0 != attachment.getFileName().length() || 0 != attachment.getSize())) {
					udtResult = new ADEPT2UDTValue(attachment.getData(), attachment.getSize(), udtName);
				}
				else if (null != param.getConfiguration().getString("NullValue")) {
					udtResult = new ADEPT2UDTValue(new byte[0], udtName);
					String msg = "empty optional parameter '%s', using value of NullValue configuration entry instead: %s";
					msg = String.format(msg, pName, outputValue);
					logger.log(Level.FINE, msg);
				}
				else {
					logger.log(Level.FINE, "empty optional parameter (don't write): " + pName);
					udtResult = null;
				}
			}
			catch (IOException ex) {
				String msg = "An error occured while accessing an uploaded file.";
				throw new ApplicationFailedException(msg, "", 1L, ex);
			}
		}

		return udtResult;
	}

	/**
	 * @see de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebComponent#isDirty()
	 */
	@Override
	protected boolean isDirty() {
		// Any posted value makes the form dirty, including values restored by deserialiseState.
		return 0 != this.dataManager.getPostedValues().size();
	}

	/**
	 * check if values entered in form are consistent with expected data element types
	 *
	 * @return true if values are consistent (matching the data elements they are connected to)
	 */
	@Override
	protected boolean isConsistent() {
		return isConsistent(null);
	}

	/**
	 * check if values entered in form are consistent with expected data element types.
	 *
	 * @param formFeedback a JSON object for adding error messages or null if this shall not happen
	 * @return true if values are consistent (matching the data elements they are connected to)
	 */
	protected boolean isConsistent(JSONObject formFeedback) {
		boolean isFormConsistent = true;

		// This iterates the activity's output parameters from actData, not the
		// OutputParameterManager's list used by writeOutput.
		for (ProcessModelParameter pmp : this.actData.getOutputParams()) {
			if (pmp.getDataType() == AdeptDataType.USERDEFINED) {
				// UDT parameters are not checked here (not really type-safe!)
				continue;
			}

			// Get all parameters and the respective Id of the control they are mapped to from the DataManager
			String controlName = this.dataManager.getControlMappedToOutputParameter(pmp.getName());

			// An empty control name means the parameter is not mapped. Mandatory parameters then
			// abort with an exception, while optional ones only log a warning and are skipped.
			if (controlName.length() == 0) {
				if (pmp.isOptional()) {
					String msg = "The optional output parameter '%s' is not mapped to any control.";
					msg = String.format(msg, pmp.getName());
					logger.warning(msg);
					continue;
				}

				String msg = "The mandatory output parameter '%s' is not mapped to any control.";
				msg = String.format(msg, pmp.getName());
				throw new ApplicationEnvironmentException(msg, 0);
			}

			// Get the control from the manager
			Control control = this.controlManager.getControl(controlName);

			// Get the value from the DataManager
			String controlValue = this.dataManager.getPostedValue(controlName);

			JSONObject controlFeedback = new JSONObject();
			boolean isControlConsistent = this.isControlValid(control, controlValue, controlFeedback);

			if (formFeedback != null) {
				try {
					formFeedback.put(controlName, controlFeedback);
				}
				catch (JSONException jse) {
					throw new RuntimeException("Error while validating JSON object", jse);
				}
			}

			if (!isControlConsistent) {
				String msg = "consistency check failed: control = '%s', value = '%s': %s";
				msg = String.format(msg, controlName, controlValue, controlFeedback.toString());
				logger.log(Level.INFO, msg);
			}

			// isControlValid has already run for this control, so every output control is checked
			// and given feedback even after an earlier control failed.
			isFormConsistent = isFormConsistent && isControlConsistent;
		}

		return isFormConsistent;
	}

	/**
	 * Helper method so that the entered values of single controls can be tested for consistence.
	 *
	 * @see WebFormComponent#isConsistent()
	 *
	 * @param control The control that shall be validated
	 * @param controlValue the value of the control
	 * @param controlFeedback a JSON object for adding error messages or null if this should not happen
	 * @return true if control is consistent, i.e. if value matches the data element (or control) type
	 */
	protected boolean isControlValid(Control control, String controlValue, JSONObject controlFeedback) {
		String controlName = control.getName();
		boolean isControlValid = true;
		List<String> problems = new ArrayList<String>();

		// Ignore boolean checkboxes
		if (control.getDataType() == AdeptDataType.BOOLEAN && control instanceof Checkbox) {
			// Ignore checkboxes because these have to be "false" or "true"
		}
		else if (controlValue.length() > 0) {
			// According to the data type of the control, check if a possible
			// string value, at least can be parsed to the correct data type
			// (however, a value that leads to an valid operation in the form
			// parsed is not guaranteed to lie within technically sensible
			// boundaries, and thus could lead to errors where the data model
			// is concerned!)
			switch (control.getDataType()) {
				case BOOLEAN:
					if (this.valueConverter.parseBoolean(controlName, controlValue) == null) {
						isControlValid = false;
						problems.add(this.getBundle().getString("Validation.BOOLEAN"));
					}
					break;
				case FLOAT:
					Double parsedValue = this.valueConverter.parseFloat(controlName, controlValue);

					if (parsedValue == null) {
						isControlValid = false;
						problems.add(this.getBundle().getString("Validation.FLOAT"));
					}
					break;
				case INTEGER:
					Long parsedValue2 = this.valueConverter.parseInteger(controlName, controlValue);

					if (parsedValue2 == null) {
						isControlValid = false;
						problems.add(this.getBundle().getString("Validation.INTEGER"));
					}
					break;
				case STRING:
					// in case of a textbox, there can be a maximum length
					// defined. If the value exceeds this length, the control is invalid
					if (control instanceof Textbox) {
						Textbox textbox = (Textbox) control;

						// A maximum length of zero or less means no limit. For example, with
						// maxLength 5 the value "abcdef" (6 characters) is invalid.
						if (textbox.getMaxLength() > 0 && controlValue.length() > textbox.getMaxLength()) {
							isControlValid = false;
							problems.add(
									MessageFormat.format(this.getBundle().getString("Validation.STRING.MaxLength"), textbox.getMaxLength()));
						}
					}
					break;
				case URI:
					if (this.valueConverter.parseURI(controlName, controlValue) == null) {
						isControlValid = false;
						problems.add(this.getBundle().getString("Validation.URI"));
					}
					break;
				case DATE:
					Date parsedValue3 = this.valueConverter.parseDate(controlName, controlValue);

					if (parsedValue3 == null) {
						isControlValid = false;
						problems.add(this.getBundle().getString("Validation.DATE"));
					}
					break;
				default:
					break;
			}
		}
		else if (control.isRequired() && control.getDataType() != AdeptDataType.USERDEFINED) {
			// An empty required control is always invalid
			isControlValid = false;
			problems.add(this.getBundle().getString("Validation.Required"));
		}
		else if (control.getDataType() == AdeptDataType.USERDEFINED) {
			// An empty control which maps to a User Defined Type is ignored
		}

		if (controlFeedback != null) {
			// If required, add feedback to given JSON object.
			try {
				controlFeedback.put("isValid", isControlValid);

				// "problems" is added as a JSON array and only for invalid controls. Valid
				// controls get just "isValid".
				if (!isControlValid) {
					for (String problem : problems) {
						controlFeedback.append("problems", problem);
					}
				}
			}
			catch (JSONException jse) {
				throw new RuntimeException("Exception while adding to the feedback JSON object!", jse);
			}
		}

		return isControlValid;
	}

	/**
	 * save current application state to a byte array
	 *
	 * @param closing
	 *            true if the control component shall be closed
	 * @return the application state as a byte BLOB, which may later be restored during resume activity
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected byte[] serialiseState(boolean closing) {
		try {
			ByteArrayOutputStream state = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(state);

			// Store the hashmap with all entered data in a serialised file so
			// that it can be read out during next resume of this activity
			oos.writeObject(this.dataManager.getPostedValues());

			// The posted files are wrapped in SerializableAttachment objects so that
			// the map can be written to the ObjectOutputStream.
			Map<String, TempFileAttachment> postedFiles = this.dataManager.getPostedFiles();
			Map<String, SerializableAttachment> serializablePostedFiles = new HashMap<String, SerializableAttachment>();

			// TempFileAttachment entries are wrapped in SerializableAttachment before writing.
			// deserialiseState casts the second object to a map of SerializableAttachment, so both
			// sides must use the same wrapper type.
			for (Entry<String, TempFileAttachment> att : postedFiles.entrySet()) {
				serializablePostedFiles.put(att.getKey(), new SerializableAttachment(att.getValue()));
			}
			oos.writeObject(serializablePostedFiles);

			state.close();

			return state.toByteArray();
		}
		catch (IOException ioe) {
			String msg = "Serialisation of the activity state failed.";
			logger.log(Level.SEVERE, msg, ioe);
			throw new ApplicationFailedException(msg, null, 1L, ioe);
		}
	}

	/**
	 * custom logic for extracting the state of the application from the given (serialised) representation
	 *
	 * @param serialisedState
	 *            the state that was obtained via serialiseState()
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void deserialiseState(byte[] serialisedState) {
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(serialisedState);
			ObjectInputStream ois = new ObjectInputStream(bis);

			// Take the Map containing all stored values
			this.dataManager.setPostedValues((Map<String, String>) ois.readObject());

			try {
				// Restore attachments (for files) and write them into the DataManager so that it will
				// be posted to the form when resuming. Thus, the files don't have to be uploaded again
				Map<String, SerializableAttachment> attachments = (Map<String, SerializableAttachment>) ois.readObject();
				this.dataManager.setRestoredPostedFiles(attachments);
			}
			catch (IOException ex) {
				// Do nothing because there is no attachment
			}

			return;
		}
		catch (IOException ex) {
			String msg = String.format("IOException encountered while deserialising the state of activity '%1$s'.", this.activityInstance);
			logger.log(Level.SEVERE, msg, ex);
			throw new ApplicationFailedException(msg, "", 1L, ex);
		}
		catch (ClassNotFoundException ex) {
			String msg = String.format("ClassNotFoundException encountered while deserialising the state of activity '%1$s'.",
					this.activityInstance);
			logger.log(Level.SEVERE, msg, ex);
			throw new ApplicationFailedException(msg, "", 1L, ex);
		}
	}

	//---------------------------------------------------------------------------------------------------------------------------------
	// overridden getter methods

	/**
	 * @see de.bellero.adept2.extensions.webforms.environments.RuntimeContext#isViewOnly()
	 */
	@Override
	public boolean isViewOnly() {
		return this.sessionContext.isViewOnly();
	}

	/**
	 * @see de.bellero.adept2.extensions.webforms.environments.RuntimeContext#isResumed()
	 */
	@Override
	public boolean isResumed() {
		return this.resumed;
	}

	/**
	 * @see de.bellero.adept2.extensions.webforms.environments.RuntimeContext#getSavepoint()
	 */
	@Override
	public String getSavepoint() {
		return this.savepoint;
	}

	/**
	 * @see de.bellero.adept2.extensions.webforms.environments.RuntimeContext#getURL()
	 */
	@Override
	public String getURL() {
		return this.url;
	}

	@Override
	public int getAction() {
		return this.action;
	}

	@Override
	public ActivityData getActivityData() {
		return this.actData;
	}

	@Override
	public ActivityInstance getActivityInstance() {
		// The localised activity instance is returned here, not the one passed to the constructor.
		return this.localisedActInst;
	}

	@Override
	public ControlManager getControlManager() {
		return this.controlManager;
	}

	@Override
	public DBConnectionManager getDBConnectionManager() {
		return this.dbConnectionManager;
	}

	@Override
	public DataManager getDataManager() {
		return this.dataManager;
	}

	@Override
	public DateManager getDateManager() {
		return this.dateManager;
	}

	@Override
	public ValueConverter getValueConverter() {
		return this.valueConverter;
	}

	@Override
	public WebFormManager getFormManager() {
		return this.formManager;
	}

	@Override
	public InputParameterManager getInputParameterManager() {
		return this.inputParameterManager;
	}

	@Override
	public Logger getLogger() {
		return this.logger;
	}

	@Override
	public OutputParameterManager getOutputParameterManager() {
		return this.outputParameterManager;
	}

	@Override
	public ScriptManager getScriptManager() {
		return this.scriptManager;
	}

	@Override
	public SessionContext getSessionContext() {
		return this.sessionContext;
	}

	@Override
	public UDTManager getUDTManager() {
		return this.udtManager;
	}

	@Override
	public boolean isInPrintMode() {
		// This component never renders in print mode.
		return false;
	}

	//---------------------------------------------------------------------------------------------------------------------------------
	// language and localisation methods

	@Override
	public Locale getFormLocale() {
		return this.formLocale;
	}

	@Override
	public void setFormLocale(Locale locale) {
		this.formLocale = locale;
	}

	@Override
	public Messages getBundle() {
		// The bundle is built once and cached. A setFormLocale call after the first getBundle call
		// no longer changes the messages used.
		if(null == this.messages) {
			Locale locale = this.getFormLocale();

			// if the locale is still unknown, use the one of the user
			if(null == locale) {
				// With no form locale set, the agent's locale decides the language. That locale is
				// then fixed for the lifetime of this component.
				locale = this.getAgent().getLocale();
			}

			this.messages = WebFormMessagesLoader.forLocale(locale);
		}
		return this.messages;
	}

	//---------------------------------------------------------------------------------------------------------------------------------
	// resource access methods

	@Override
	public String getResourceAsString(String simpleName, boolean external) throws FileNotFoundException, IOException {
		return super.getResourceAsString(simpleName, external);
	}

	@Override
	public String getResourceLink(String simpleName, boolean external) {
		return super.getResourceLink(simpleName, external);
	}

	//---------------------------------------------------------------------------------------------------------------------------------
	// internal structures

	/**
	 * Helper interface for expressing the actions of the {@link #action} field.
	 */
	public interface Actions {

		/**
		 * The values are distinct powers of two; the action field is only ever assigned one of
		 * them at a time here.
		 */
		int INIT = 1;
		int RESUME = 2;
		int RELOAD = 4;

	}

}
