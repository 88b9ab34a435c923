package de.bellero.adept2.extensions.webforms.environments;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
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
import de.bellero.adept2.ui.htmlgui.HTMLContext;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.FileSuffixFilter;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.JavaVersion;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.i18n.Utf8ResourceBundleControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This execution environment component realises the WebForms extension.
 */
public class WebFormComponent extends ExecutionEnvironment implements RuntimeContext {

	/**
	 * Defines the different actions that can be taken by the active application.
	 */
	public interface Actions {
		/** Initialise the form. */
		int INIT = 1;
		/** Resume the form. */
		int RESUME = 2;
		/** Reload data of the form. */
		int RELOAD = 4;
	}

	/**
	 * The EC name of the WebFormComponent.
	 */
	public static final String EC_NAME = "de.bellero.form.WebForm";

	/**
	 * The default/fallback directory for all user-implementable resources like CSS stylesheets or JavaScript files.
	 */
	public static final String GLOBAL_EXT_RESOURCE_DIR = EC_NAME + "/resources/";

	/**
	 * The key for the configuration entry that specifies the resource directory.
	 */
	public static final String CONF_EXT_RESOURCE_DIR = "ResourceDir";

	/**
	 * The key for a configuration entry that determines whether optional parameters that do not have been written should be written as
	 * "empty" parameters.
	 */
	public static final String CONF_WRITE_OPTIONAL_PARAMETERS = "WriteOptionalParameters";

	/**
	 * The message that is shown in the browser when a form has been closed.
	 */
	public static final String CLOSE_MESSAGE_TEMPLATE = "<html><head><title></title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/></head><body>%s</body></html>";

	/**
	 * The average size of a form control.
	 */
	public static final int AVERAGE_CONTROL_SIZE = 800;

	/** The name of the HTTP parameter that requests an internal resource file. */
	public static final String USER_SIGNAL_FILE = "File";
	/** The name of the HTTP parameter that requests an external resource file. */
	public static final String USER_SIGNAL_EXT_FILE = "ExtFile";

	/**
	 * Path to the deployed resources.
	 */
	public static final String RESOURCE_PATH = "/de/bellero/adept2/extensions/webforms/environments/htdocs/";

	/**
	 * Path of the resources that can be modified by the user.
	 */
	protected final String externalResourcePath;

	/** The web form manager, serves as Facade for all WebForm extension classes. */
	private WebFormManager formManager;

	/** The controlManager that provides access to the Controls of the form. */
	private ControlManager controlManager;

	/** The databaseManager that provides access to database sources. */
	private DBConnectionManager dbConnectionManager;

	/** The inputParameterManager that reads and provides access to the input parameters. */
	private InputParameterManager inputParameterManager;

	/** The outputParameterManager that writes and provides access to the output parameters. */
	private OutputParameterManager outputParameterManager;

	/** The dataManager that keeps track of the data handling between data bindings. */
	private DataManager dataManager;

	/** The scriptManager that handles the scripts of script actions. */
	private ScriptManager scriptManager;

	/** The dateManager that provides formatted dates. */
	private DateManager dateManager;

	/** The converter that parses input values to the output data type. */
	private ValueConverter valueConverter;

	/** The udtManager that gives access to user-defined data types. */
	private UDTManager udtManager;

	/** The milliseconds that the activity is allowed to not communicate with the user. */
	private static final int USER_TIMEOUT_AFTER = 60 * 1000;

	/** The UTF8 resource bundle for this component. */
	private ResourceBundle bundle;

	/** The locale of this form, used for i18n of the form content. */
	private Locale formLocale;

	/**
	 * The signal this application has returned to the runtime.
	 */
	protected int signal;

	/** The initial action to be taken by this activity. */
	private int action = Actions.INIT;

	/** The url under which the user should access the active task. */
	private String url = "";

	/** The HTTP context used to communicate with the browser. */
	protected HTMLContext htmlContext;

	private Thread mainComponentThread;

	private Thread userTimeoutThread;

	/** The time at which the user will be timed out. */
	private AtomicLong userTimeoutAt = new AtomicLong();

	private boolean shuttingDown = false;

	private boolean requestUserSuspend = false;

	/**
	 * Set once the user times out, after which suspend() no longer defers.
	 */
	private boolean userTimedOut = false;

	/**
	 * Constructor.
	 *
	 * @param acti The activity instance of the underlying activity.
	 */
	public WebFormComponent(ActivityInstance acti) {
		super(acti);

		// reading the extension component configuration
		ActivityConfiguration conf = acti.getConfiguration();
		String extRes = conf.getString(CONF_EXT_RESOURCE_DIR);
		// Without an activity-level entry, the path is built from DataDir. For example, DataDir
		// "/data" gives "/data/de.bellero.form.WebForm/resources/".
		if (!StringTools.hasValue(extRes)) {
			// No configuration at activity level: defaulting to <data dir>/GLOBAL_EXT_RESOURCE_DIR
			extRes = conf.getString("DataDir");
			if (!extRes.endsWith("/")) {
				extRes += "/";
			}
			extRes += GLOBAL_EXT_RESOURCE_DIR;
		}

		// try to list JavaScripts and CSSs from external resource directory if present...
		List<String> extScripts;
		List<String> extCssFiles;
		// If there is no directory here, externalResourcePath stays null and no external scripts
		// or stylesheets are offered.
		File extResDir = FileTools.getDir(extRes, false);
		if (null != extResDir) {
			if (!extRes.endsWith("/")) {
				extRes += "/";
			}
			externalResourcePath = extRes;
			// ... the scripts
			FilenameFilter fileNameFilter = new FileSuffixFilter(".js");
			String[] nameArr = extResDir.list(fileNameFilter);
			if ((null != nameArr) && (0 < nameArr.length)) {
				// Sorting fixes the order in which external files are included, so a name prefix
				// such as "01_" decides which file comes first.
				Arrays.sort(nameArr);
				extScripts = ArrayTools.toList(nameArr);
			} else {
				extScripts = Collections.emptyList();
			}
			// ... and the CSS files
			fileNameFilter = new FileSuffixFilter(".css");
			nameArr = extResDir.list(fileNameFilter);
			if ((null != nameArr) && (0 < nameArr.length)) {
				Arrays.sort(nameArr);
				extCssFiles = ArrayTools.toList(nameArr);
			} else {
				extCssFiles = Collections.emptyList();
			}
		} else {
			externalResourcePath = null;
			extScripts = Collections.emptyList();
			extCssFiles = Collections.emptyList();
		}

		// initialising the managers
		this.controlManager = new ControlManager(this);
		this.dbConnectionManager = new DBConnectionManager(this);
		this.dataManager = new DataManager(this);
		this.dateManager = new DateManager(this);
		this.valueConverter = new ValueConverter(this);

		this.formManager = new WebFormManager(this, extScripts, extCssFiles);
		this.inputParameterManager = new InputParameterManager(this);
		this.outputParameterManager = new OutputParameterManager(this);
		this.scriptManager = new ScriptManager(this);
		this.udtManager = new UDTManager(this);

		// adding the input and output parameter sets
		this.outputParameterManager.addParameters(acti.getParameters(ActivityConstants.AccessType.WRITE));
		this.inputParameterManager.addParameters(acti.getParameters(ActivityConstants.AccessType.READ));
		// the initial action is to initialise the form
		this.action = Actions.INIT;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(SessionContext sc) {
		super.init(sc);
		// The session's GUI context must be an HTMLContext; any other type fails here with a
		// ClassCastException.
		this.htmlContext = (HTMLContext) sessionContext.getGUIContext();

		byte[] xmlBytes;
		try {
			// decode the XML Form if it is Base64 encoded
			final String xmlForm = actData.requireConfString("xmlForm");
			// A null result from Base64.decode means the configuration holds plain XML text, which
			// is then taken as UTF-8 bytes.
			final byte[] formBytes = Base64.decode(xmlForm);
			if (formBytes != null) {
				xmlBytes = formBytes;
			} else {
				xmlBytes = xmlForm.getBytes("UTF-8");
			}
		} catch (UnsupportedEncodingException uee) {
			// we will not see this one if we use UTF-8
			throw new RuntimeException("Could not use UTF-8 encoding. This is a serious problem with the JRE.", uee);
		} catch (IOException ioe) {
			throw new RuntimeException("IOException occured while reading the xmlForm.", ioe);
		}

		// Get additional view only data (serialised controls on input parameters)
		if (isViewOnly()) {
			byte[] state = sessionContext.getRuntimeEnvironment().getApplicationState("AdditionalViewOnlyData");

			if (state == null) {
				// fallback - for compatibility reasons
				state = sessionContext.getRuntimeEnvironment().getApplicationState(Integer.toString(Integer.MAX_VALUE));
			}

			// The saved posted values are restored before createValues() and initForm() run, so
			// the form is built from them.
			if (state != null) {
				deserialiseState(state);
			}
			action = Actions.RESUME;
		}

		inputParameterManager.createValues();

		// set the url param to this activity instance
		url = htmlContext.getURL().toString();

		// Only form parsing and building are timed; reading the state and parameters above is not
		// included.
		long startDate = System.currentTimeMillis();

		// create the contents of the form
		final String htmlContent;
		try {
			this.formManager.initForm(xmlBytes);
			htmlContent = this.formManager.buildForm(null);
		} catch (Exception ex) {
			// Any failure while parsing or building the form fails the application.
			throw new ApplicationFailedException("The form could not be initialised!", "", 1L, ex);
		}

		long endDate = System.currentTimeMillis();
		this.logger.info("Time needed to init WebForm: " + (endDate - startDate) + " ms");

		// set the content as initial response content
		this.htmlContext.setInitialContent(htmlContent);
	}


	/**
	 * Restores the suspended state of the form and initialises the component.
	 *
	 * @param savePoint The save point to resume from.
	 * @param sessionContext The session context of the component.
	 */
	public void initResume(String savePoint, SessionContext sessionContext) {
		// restore the saved information
		byte[] state = sessionContext.getRuntimeEnvironment().getApplicationState("SUSPENDED");
		if (state == null) {
			// fallback - for compatibility reasons
			state = sessionContext.getRuntimeEnvironment().getApplicationState("1");
		}
		deserialiseState(state);

		// update the action
		this.action = Actions.RESUME;

		// invoke initialisation of component
		init(sessionContext);
	}


	@SuppressWarnings("unchecked")
	public void run() {
		try {
			final String agentUserName = getAgent().getQualifiedAgent().getAgentUserName();
			while (true) {
				// The loop ends only once shuttingDown is set and no suspend request is pending.
				// While suspend() has set requestUserSuspend, the loop keeps serving requests so
				// that the next KeepAlive can answer with SystemSignal=Suspend.
				if (this.shuttingDown && !this.requestUserSuspend) {
					break;
				}

				String userSignal = null;
				boolean userSignalUnknown = false;

				try {
					userSignal = null;

					// wait for the user, BUT also check if the environment wants to dispatch:
					final HTMLContext.Response response;
					final HTMLContext.HTTPReply request = htmlContext.waitForHTTPReply(USER_TIMEOUT_AFTER); // the timeout is caught in the catch below!

					if (request == null) {
						// ** no request => user timed out **
						final String msg = "user timed out: %s";
						logger.log(Level.INFO, String.format(msg, agentUserName));
						this.userTimedOut = true;
						// The pending request is cleared here; otherwise the loop condition above
						// would keep the loop running after the timeout.
						this.requestUserSuspend = false; // ignore requests to suspend since we timed out...
						setSignal(14);
						this.shuttingDown = true;
						// This is thrown deliberately so that a user timeout and an interrupted
						// wait both reach the catch blocks below, which give the runtime a
						// dispatch before the loop re-checks shuttingDown.
						throw new TimeoutException();
					}

					// ** there is a request **

					// read the parameters
					Map<String, String> parameters = request.getParameters();
					logger.log(Level.INFO, "HTTPReply: " + parameters.toString());

					userSignal = parameters.get("UserSignal");
					if (userSignal != null) {
						logger.log(Level.INFO, "UserSignal: " + userSignal);
						if (userSignal.equalsIgnoreCase("Suspend")) {
							// ** UserSignal = Suspend **
							// read submitted values
							this.dataManager.setPostedValues(parameters);

							setSignal(14);
							this.shuttingDown = true;
							// Clearing the pending request is what lets the loop exit on the next
							// pass, since shuttingDown alone is not enough while
							// requestUserSuspend is true.
							this.requestUserSuspend = false; // ignore requests to suspend since we have been there...
						} else if (userSignal.equalsIgnoreCase("Close")) {
							// ** UserSignal = Close **
							// set signal
							setSignal(28);
							this.shuttingDown = true;
						} else if (userSignal.equalsIgnoreCase("Abort")) {
							// ** UserSignal = Abort **
							// set signal
							setSignal(7168);
							this.shuttingDown = true;
						} else if (userSignal.equalsIgnoreCase("Send")) {
							// ** UserSignal = Send **
							// set the action to RESUME
							this.action = Actions.RESUME;
							// read submitted values
							this.dataManager.setPostedValues(parameters);
							// read the files uploaded by the user
							Map<String, HTMLContext.Attachment> attachments = request.getAttachments();
							this.dataManager.setPostedFiles(attachments);
							// check for consistency
							JSONObject errorFeedback = new JSONObject();

							// In view-only mode the consistency check is skipped, and Send always
							// ends the form with signal 7.
							if (sessionContext.isViewOnly() || isConsistent(errorFeedback)) {
								// everything is fine, close the activity
								setSignal(7);
								this.shuttingDown = true;
							} else {
								// some consistency checks failed, don't close, update the page with the errorFeedback
								final String msg = "The form could not be accepted because its values contained inconsistencies.";
								logger.log(Level.SEVERE, msg);
							}

							// if the application state should not be shut down, re-render the form with feedback
							if (!this.shuttingDown) {
								// Reached only when the check failed. errorFeedback now holds one
								// entry per mapped control, which the form builder renders as
								// validation messages.
								final String htmlContent = this.formManager.buildForm(errorFeedback);
								response = new HTMLContext.Response(200, "text/html", htmlContent);
								this.htmlContext.setResponse(request, response);
							}
						} else if (userSignal.equalsIgnoreCase("KeepAlive")) {
							// ** UserSignal = KeepAlive **
							if (this.requestUserSuspend) {
								// deliver Response with SystemSignal=Suspend
								response = new HTMLContext.Response(200, "text/plain", "SystemSignal=Suspend");
							} else {
								// If anything besides UserSignal is posted, the client is
								// auto-saving, so the values are stored. A bare KeepAlive carries
								// exactly one parameter.
								if (parameters.size() > 1) {
									// we have parameters and not just the "UserSignal" so it's doing the "auto-save" behaviour on the client side
									this.dataManager.setPostedValues(parameters);
									response = new HTMLContext.Response(200, "text/plain", "AutoSave complete");
								} else {
									response = new HTMLContext.Response(200, "text/plain", "KeepAlive ftw!");
								}
							}

							// send response
							this.htmlContext.setResponse(request, response);
						} else if (userSignal.equalsIgnoreCase("Reload")) {
							// ** UserSignal = Reload **
							// set the action to RELOAD
							this.action = Actions.RELOAD;

							// pass over the data that was posted, that is all we need...
							final String reloadResponse = ReloadManager.reloadDataElement(parameters, this);

							// we simply send the reload data (json)
							response = new HTMLContext.Response(200, "text/plain", reloadResponse);
							this.htmlContext.setResponse(request, response);
						} else if (userSignal.equalsIgnoreCase("Resource")) {
							// ** UserSignal = Resource **
							if (parameters.containsKey(USER_SIGNAL_FILE) || parameters.containsKey(USER_SIGNAL_EXT_FILE)) {
								// a resource (stylesheet, script) which is part of the resources
								String fileName;
								boolean external;
								if (parameters.containsKey(USER_SIGNAL_FILE)) {
									fileName = parameters.get(USER_SIGNAL_FILE);
									external = false;
								} else {
									fileName = parameters.get(USER_SIGNAL_EXT_FILE);
									external = true;
								}

								// split the path to detect attempts to misuse the file retrieval
								String[] segsArray = fileName.split("[/\\\\]");
								List<String> segs = new ArrayList<String>();
								for (String seg : segsArray) {
									segs.add(seg);
								}

								InputStream resourceContent = null;
								if (segs.contains("..")) {
									logger.warning("'..' not allowed in path of file resource, rejecting request");
								} else {
									// remove thoughtless (or malicious) inserted .
									segs.removeAll(Collections.singleton("."));
									fileName = StringTools.join("/", segs);
									if (external) {
										try {
											// External files are read only from the file system. A
											// missing file gives 404, with no fallback to the
											// bundled copy.
											resourceContent = new FileInputStream(getResourcePath(fileName, external));
										} catch (FileNotFoundException ex) {
											// All or nothing policy: Either it's external or nothing...
										}
									} else {
										// Internal files are looked up on the class path below
										// RESOURCE_PATH. A missing resource yields null and so a
										// 404.
										resourceContent = this.getClass().getResourceAsStream(
												getResourcePath(fileName, external));
									}
								}
								// The MIME type is taken from the cleaned file name's suffix, also
								// for rejected paths. It is only used when content was found.
								final String mimeType = getMimeType(fileName);

								if (resourceContent != null) {
									response = new HTMLContext.Response(200, mimeType, resourceContent);
								} else {
									response = new HTMLContext.Response(404, "text/plain", "file not found");
								}
								this.htmlContext.setResponse(request, response);
							} else if (parameters.containsKey("Image")) {
								// an image on the WebForm
								InputStream resourceContent = null;
								String mimeType = null;

								final String imageControlName = parameters.get("Image");
								final Control imageControl = controlManager.getControl(imageControlName);
								if (imageControl != null) {
									// the control was found, so try to find the file
									try {
										URL imageUrl;
										// The control value may be a full URL. Anything that does
										// not parse as one is treated as a local file path and
										// converted to a file: URL.
										try {
											imageUrl = new URL(imageControl.getValue());
										} catch (MalformedURLException ex) {
											// change to local URL
											// convert in 2 steps: file => URI => URL
											imageUrl = new File(imageControl.getValue()).toURI().toURL();
										}

										// open stream
										resourceContent = imageUrl.openStream();

										// set the content type
										mimeType = getMimeType(imageControlName);
									} catch (IOException ex) {
										final String msg = "The image could not be retrieved from '%s'.";
										logger.log(Level.SEVERE, String.format(msg, imageControl.getValue()), ex);
									}
								}

								if (resourceContent != null) {
									response = new HTMLContext.Response(200, mimeType, resourceContent);
								} else {
									response = new HTMLContext.Response(404, "text/plain", "file not found");
								}
								this.htmlContext.setResponse(request, response);
							} else if (parameters.containsKey("Attachment")) {
								// an attachment on the WebForm
								Map<String, String> header = new HashMap<String, String>();
								InputStream resourceContent = null;
								String errorMessage = null;
								String mimeType = null;

								final String controlName = parameters.get("Attachment");

								try {
									// let's see if the input parameter is connected to a URI value
									String[] tokens = controlName.split(":");
									// A control name with exactly three ':'-separated parts is
									// served from the URI stored as its initial input value. Any
									// other name goes through the mapped input parameter below.
									if (tokens.length == 3) {
										// the control was mapped onto a re-produce downloadable task
										String uriString = dataManager.getInitialInputValue(controlName);
										URI uri = new URI(uriString);
										URLConnection con = uri.toURL().openConnection();
										resourceContent = con.getInputStream();
										mimeType = con.getContentType();

										// For a stored name such as "a$b$report.pdf", the header
										// offers "report.pdf". A name with fewer than three '$'
										// parts throws an index exception here, which the
										// RuntimeException handler below logs, and the request
										// ends in 404.
										String fileName = new File(uri).getName();
										// the file name is the third '$'-separated part of the stored file name
										fileName = fileName.split("\\$")[2];
										String dispo = "attachment; filename=\"%s\"";
										dispo = String.format(dispo, fileName);
										header.put("Content-Disposition", dispo);
									} else {
										final String inputParamName = dataManager.getInputParameterOfControl(controlName);
										if (inputParamName != null) {
											// there is an input parameter connected to this control
											final ProcessModelParameter inputParam = actData.getInputParam(inputParamName);

											// offer a download for STRING and URI parameters
											String fileName = null;
											if (inputParam.getDataType() == ProcessConstants.AdeptDataType.STRING
													|| inputParam.getDataType() == ProcessConstants.AdeptDataType.URI) {

												URI uri;
												// get the string value from the parameter
												if (inputParam.getDataType() == ProcessConstants.AdeptDataType.URI) {
													uri = actData.readInputURI(inputParamName);
												} else {
													String value = actData.readInputString(inputParamName);
													// A STRING parameter must hold URI text. Unparsable
													// text raises URISyntaxException, which is logged
													// below and answered with 404.
													uri = value == null ? null : new URI(value);
												}

												if (uri != null) {
													URLConnection con = uri.toURL().openConnection();
													resourceContent = con.getInputStream();
													mimeType = con.getContentType();
													// try to get the file name from the URI
													fileName = new File(uri).getName();
												} else {
													errorMessage = "There was no attached file.";
												}
											} else if (inputParam.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {
												// retrieve the value from ADEPT
												UDTValue value = actData.readInputUDT(inputParamName);
												if (value != null) {
													if ("File".equals(value.getUserDefinedType()) || "FileUDT".equals(value.getUserDefinedType())) {
														// offer download for File and FileUDT
														FileUDT fileUDT = new FileUDT(value);
														resourceContent = new ByteArrayInputStream(fileUDT.getData());
														mimeType = fileUDT.getMimeType();
														// try to get the file name from the UDT
														fileName = new File(fileUDT.getFileName()).getName();
													} else {
														// default: as XML without a "nice" file name
														resourceContent = value.getValueAsStream();
														// The value's own stream is sent with an empty MIME
														// type, and the parameter name is used as the file
														// name.
														mimeType = "";
														// the parameter name is used as file name
														fileName = inputParamName;
													}
												} else {
													errorMessage = "There was no attached file.";
												}
											} else {
												errorMessage = "Attachment controls may only be connected to URI, STRING or USERDEFINED parameters.";
											}

											if (fileName != null) {
												// create file name or value for header field Content-Disposition
												Control control = controlManager.getControl(controlName);

												String dispo;
												// The control's executiontype decides the header:
												// "Download" (any case) makes the browser save the
												// file, and anything else shows it inline.
												if (control.getAttribute("executiontype").equalsIgnoreCase("Download")) {
													dispo = "attachment; filename=\"%s\"";
												} else {
													dispo = "inline; filename=\"%s\"";
												}
												dispo = String.format(dispo, fileName);
												header.put("Content-Disposition", dispo);
											}
										}
									}
								} catch (RuntimeException ex) {
									final String msg = "The attached file for control '%s' could not be provided.";
									logger.log(Level.SEVERE, String.format(msg, controlName), ex);
								} catch (IOException ex) {
									final String msg = "Could not retrieve the attachment for control '%s'.";
									logger.log(Level.SEVERE, String.format(msg, controlName), ex);
								} catch (URISyntaxException ex) {
									final String msg = "The input of an Attachment control was expected to be a file URI: '%s'";
									logger.log(Level.SEVERE, String.format(msg, controlName), ex);
								}

								// The URL connection may report no content type, so null is turned
								// into an empty type before the response is built.
								if (mimeType == null) {
									mimeType = "";
								}

								if (resourceContent != null) {
									response = new HTMLContext.Response(200, mimeType, resourceContent);
									for (String name : header.keySet()) {
										response.addHeader(name, header.get(name));
									}
								} else {
									// The specific errorMessage set above takes precedence; any
									// other failure reports "file not found".
									if (errorMessage == null) {
										errorMessage = "file not found";
									}
									response = new HTMLContext.Response(404, "text/plain", errorMessage);
								}
								this.htmlContext.setResponse(request, response);
							} else {
								// default case: the request could not be understood
								this.htmlContext.setResponse(request,
										new HTMLContext.Response(404, "text/plain", "request was not understood"));
							}
						} else {
							// do not set it to shutting down as session might consist of several requests to differentiate
							// them. One of the requests might have no UserSignal attribute
							userSignalUnknown = true;
							// shuttingDown is kept false on purpose, so an unknown UserSignal
							// falls through to the re-render below instead of ending the session.
							this.shuttingDown = false;
						}
					} // end of code which reacts to the UserSignal parameter

					// if we are still running and a UserSignal was not set or was not understood
					// we will simply send back the latest form (the "initial content")
					if (!this.shuttingDown && ((userSignal == null) || userSignalUnknown)) {
						if (userSignal == null) {
							logger.log(Level.INFO, "empty request (no UserSignal) encountered, sending initial content");
						} else {
							logger.log(Level.WARNING, "Unknown UserSignal: " + userSignal);
						}

						final String htmlContent = this.formManager.buildForm(null);
						final HTMLContext.Response latestResponse = new HTMLContext.Response(200, "text/html", htmlContent);
						this.htmlContext.setResponse(request, latestResponse);
					}
				} catch (TimeoutException ex) {
					logger.log(Level.INFO, "Dispatch (Environment Signal)", ex);

					// poll - we don't handle the return code as we always need to continue
					this.shuttingDown |= sessionContext.getRuntimeEnvironment().dispatch();
				} catch (InterruptedException ie) {
					logger.log(Level.INFO, "Dispatch (Environment Signal)", ie);

					// poll - we don't handle the return code as we always need to continue
					this.shuttingDown |= sessionContext.getRuntimeEnvironment().dispatch();
				}
			} // end while(true)

			final String closeMessage = String.format(CLOSE_MESSAGE_TEMPLATE, getBundle().getString("CloseMessage"));
			final HTMLContext.Response finalResponse;

			// Only values accepted by setSignal can reach this switch. Each branch tells the
			// runtime how the activity ended and sets the browser's last response.
			switch (this.signal) {
			case 7:
				// the form has been completed
				if (!this.sessionContext.isViewOnly()) {
					// write the output parameters
					writeOutput();
					// save the state
					this.sessionContext.getRuntimeEnvironment().setApplicationState(serialiseState());
					// This savepoint name is the key init() reads back in view-only mode, so both
					// must stay equal.
					this.sessionContext.getRuntimeEnvironment().setSavepoint("AdditionalViewOnlyData", false);
				}

				finalResponse = new HTMLContext.Response(200, "text/html", closeMessage);

				// let ADEPT2 know that the component is done and everything is fine
				this.sessionContext.getRuntimeEnvironment().applicationClosed();
				break;

			case 14:
				finalResponse = new HTMLContext.Response(200, "text/html", closeMessage);

				// If nothing was posted, there is no state worth keeping, so the activity is reset
				// instead of suspended.
				if (this.dataManager.getPostedValues().size() == 0) {
					// nothing has been entered, so we simply have to reset
					this.sessionContext.getRuntimeEnvironment().applicationReset();
				} else {
					// regular SUSPEND
					// save the current state, then close with a Suspension
					this.sessionContext.getRuntimeEnvironment().setApplicationState(serialiseState());
					// This savepoint name is the key initResume() reads back.
					this.sessionContext.getRuntimeEnvironment().setSavepoint("SUSPENDED", false);
					this.sessionContext.getRuntimeEnvironment().applicationSuspended();
				}
				break;

			case 28:
				finalResponse = new HTMLContext.Response(200, "text/html", closeMessage);
				this.sessionContext.getRuntimeEnvironment().applicationReset(); // let ADEPT2 reset this component
				break;

			case 7168:
				finalResponse = new HTMLContext.Response(200, "text/html", closeMessage);
				final ApplicationFailedException failException = new ApplicationFailedException("The user aborted the form.",
						"WebForm:FormComponent:Runtime:ApplicationFailed", 1800000L);

				// The final response must be set before throwing, because the throw skips the
				// setFinalResponse call after the switch.
				this.htmlContext.setFinalResponse(finalResponse);

				// we deliberately throw an exception so ADEPT2 knows this activity instance was aborted
				throw failException;

			case 14336:
				finalResponse = new HTMLContext.Response(200, "text/html", closeMessage);
				final ApplicationFailedException killedException = new ApplicationFailedException("Runtime signalled KILL.",
						"WebForm:FormComponent:Runtime:ApplicationKilled", 1400000L);

				this.htmlContext.setFinalResponse(finalResponse);

				// we deliberately throw an exception so ADEPT2 knows this activity instance was killed
				throw killedException;

			default:
				final String msg = "Unknown signal: " + this.signal;
				finalResponse = new HTMLContext.Response(500, "text/plain", msg);

				this.htmlContext.setFinalResponse(finalResponse);

				throw new ApplicationFailedException(msg, "", 0L);
			}

			// send the final response to the browser
			this.htmlContext.setFinalResponse(finalResponse);

		} finally {
			// close open DB connections
			logger.fine("Closing database connections.");
			// This runs on every exit from run(), including the ApplicationFailedExceptions thrown
			// for abort, kill and unknown signals.
			this.dbConnectionManager.closeAll();
		}
	}


	/**
	 * Writes each output parameter from the posted values, converting them to the parameter's type
	 * and applying the optional-parameter rules.
	 */
	private void writeOutput() {
		for (ProcessModelParameter pmp : this.outputParameterManager.getParameters()) {
			String pmpName = pmp.getName();
			String pmpDataType = pmp.getDataType().toString();
			String pmpUDTName = pmp.getUDTName();
			String outputValue = this.dataManager.getValueForOutputParameter(pmpName, pmpDataType, pmpUDTName);
			String controlName = this.dataManager.getControlMappedToOutputParameter(pmpName);
			boolean controlIsCheckbox = this.controlManager.controlIsCheckbox(controlName);
			this.logger.log(Level.FINE, "OutputParameter: " + pmpName + ", Value: " + outputValue);

			boolean writeOptionalParameters = actData.getConfBoolean(CONF_WRITE_OPTIONAL_PARAMETERS, false);

			// handle optional parameters specially
			boolean isNullValue = false;
			// An empty optional non-UDT value is replaced by the NullValue entry when one is
			// configured. Otherwise it is skipped unless WriteOptionalParameters is set.
			// isNullValue lets STRING write even an empty NullValue.
			if (pmp.isOptional() && outputValue.equals("") && pmp.getDataType() != ProcessConstants.AdeptDataType.USERDEFINED) {
				if (pmp.getConfiguration().getString("NullValue") != null) { // there is a configuration that specifies this optional param can
																				// have an explicit NULL value
					outputValue = pmp.getConfiguration().getString("NullValue");
					isNullValue = true;

					String msg = "empty optional parameter '%s', using value of NullValue configuration entry instead: %s";
					msg = String.format(msg, pmpName, outputValue);
					this.logger.log(Level.FINE, msg);
				} else if (!writeOptionalParameters) {
					this.logger.log(Level.FINE, "empty optional parameter (don't write): " + pmpName);
					continue;
				}
			}

			// write the output data
			switch (pmp.getDataType()) {
			case BOOLEAN:
				// An unchecked checkbox posts nothing, so an empty value from a checkbox always
				// means false.
				if (controlIsCheckbox && outputValue.equals("")) {
					actData.writeOutputBoolean(pmpName, false);
				} else if (outputValue.length() > 0) {
					final boolean value = this.valueConverter.parseBoolean(controlName, outputValue);
					actData.writeOutputBoolean(pmpName, value);
				} else if (writeOptionalParameters) { // write empty value...
					actData.writeOutputBoolean(pmpName, false);
				}
				break;
			case FLOAT:
				if (outputValue.length() > 0) {
					final double value = this.valueConverter.parseFloat(controlName, outputValue);
					actData.writeOutputFloat(pmpName, value);
				} else if (writeOptionalParameters) { // write empty value...
					// When empty optional values must be written, FLOAT and INTEGER both get a
					// fixed placeholder equal to Integer.MIN_VALUE (-2147483648).
					actData.writeOutputFloat(pmpName, -2.147483648E9);
				}
				break;
			case INTEGER:
				if (outputValue.length() > 0) {
					final long value = this.valueConverter.parseInteger(controlName, outputValue);
					actData.writeOutputInteger(pmpName, value);
				} else if (writeOptionalParameters) { // write empty value...
					actData.writeOutputInteger(pmpName, -2147483648L);
				}
				break;
			case STRING:
				if (outputValue.length() > 0 || isNullValue) {
					actData.writeOutputString(pmpName, outputValue);
				} else if (writeOptionalParameters) { // write empty value...
					actData.writeOutputString(pmpName, "");
				}
				break;
			case URI:
				if (outputValue.length() > 0) {
					URI uri = this.valueConverter.parseURI(controlName, outputValue);
					actData.writeOutputURI(pmpName, uri);
				} else if (writeOptionalParameters) { // write empty value...
					actData.writeOutputURI(pmpName, URI.create(""));
				}
				break;
			case DATE:
				if (outputValue.length() > 0) {
					Date date = this.valueConverter.parseDate(controlName, outputValue);
					actData.writeOutputDate(pmpName, date);
				} else if (writeOptionalParameters) { // write empty value...
					// An empty DATE that must be written receives the current time.
					actData.writeOutputDate(pmpName, new Date());
				}
				break;
			case USERDEFINED:
				// check for a table or container
				UDTValue udtValue = null;
				if ("container".equalsIgnoreCase(pmpUDTName)) {
					udtValue = this.udtManager.getContainer(pmpName);
				} else if ("subtable".equalsIgnoreCase(pmpUDTName)) {
					udtValue = this.udtManager.getSubtable(pmpName);
				} else if ("File".equalsIgnoreCase(pmpUDTName) || "FileUDT".equalsIgnoreCase(pmpUDTName)) {
					HTMLContext.Attachment attachment = this.dataManager.getPostedFileForUDT(controlName);
					// An upload counts as present if it has either a file name or a non-zero size.
					if (attachment != null && (attachment.getFileName().length() != 0 || attachment.getSize() != 0)) {
						try {
							final FileUDT fileUDT = new FileUDT(attachmentToByteArray(attachment), attachment.getFileName(), null,
									attachment.getContentType(), attachment.getSize());
							udtValue = fileUDT.getAsXML();
						} catch (IOException ex) {
							final String msg = "An error occured while accessing an uploaded file.";
							throw new ApplicationFailedException(msg, "", 1L, ex);
						}
					} else if (pmp.getConfiguration().getString("NullValue") != null) { // there is something defined for optional params
						String fileName = pmp.getConfiguration().getString("NullValue");
						udtValue = new FileUDT(new byte[0], fileName, null, "text/plain", 0L).getAsXML();
						String msg = "empty optional parameter '%s', using value of NullValue configuration entry instead: %s";
						msg = String.format(msg, pmpName, outputValue);
						this.logger.log(Level.FINE, msg);
					} else {
						this.logger.log(Level.FINE, "empty optional parameter (don't write): " + pmpName);
						continue;
					}
				} else {
					// value for this output parameter is not a container nor a table
					// so it can only be an uploaded file
					HTMLContext.Attachment attachment = this.dataManager.getPostedFileForUDT(controlName);
					if (attachment != null && (attachment.getFileName().length() != 0 || attachment.getSize() != 0)) {
						try {
							// create an ADEPT2UDTValue out of this attachment
							byte[] fileContent = attachmentToByteArray(attachment);
							udtValue = new ADEPT2UDTValue(pmpUDTName, fileContent);
						} catch (IOException ex) {
							final String msg = "An error occured while accessing an uploaded file.";
							throw new ApplicationFailedException(msg, "", 1L, ex);
						}
					} else if (pmp.getConfiguration().getString("NullValue") != null) { // there is something defined for optional params
						udtValue = new ADEPT2UDTValue(pmpUDTName, new byte[0]);
						String msg = "empty optional parameter '%s', using value of NullValue configuration entry instead: %s";
						msg = String.format(msg, pmpName, outputValue);
						this.logger.log(Level.FINE, msg);
					} else {
						this.logger.log(Level.FINE, "empty optional parameter (don't write): " + pmpName);
						continue;
					}
				}

				// write the new value to the parameter
				if (udtValue != null) {
					// only ADEPT2UDTValue instances are written
					if (!(udtValue instanceof ADEPT2UDTValue)) {
						udtValue = new ADEPT2UDTValue(udtValue.getUserDefinedType(), udtValue.getValueAsArray());
					}
					actData.writeOutputUDT(pmpName, udtValue);
				} else if (writeOptionalParameters) {
					actData.writeOutputUDT(pmpName, new ADEPT2UDTValue(pmp.getUDTName(), new byte[0]));
				}
				break;
			default:
				break;
			}

		}
	}


	/**
	 * Reads an uploaded file into a byte array.
	 *
	 * @param attachment The uploaded file.
	 * @return The content of the uploaded file.
	 * @throws IOException If an I/O error occurs while reading the input data.
	 */
	private byte[] attachmentToByteArray(HTMLContext.Attachment attachment) throws IOException {
		// The array is sized from the declared attachment size. Bytes the stream does not deliver
		// stay zero.
		final int fileSize = (int) attachment.getSize();
		final byte[] fileContent = new byte[fileSize];
		final InputStream in = attachment.getData();

		int bytesRead;
		// A single read may return fewer bytes than requested, so the offset advances by what was
		// read. The loop stops when the array is full or the stream returns -1.
		for (int offset = 0; offset < fileSize && (bytesRead = in.read(fileContent, offset, fileSize - offset)) > -1; offset += bytesRead) {
		}

		return fileContent;
	}


	/**
	 * Suffixes are matched case-sensitively, so "A.PNG" is served as application/octet-stream.
	 */
	private String getMimeType(String fileName) {
		if (fileName.endsWith(".css")) {
			return "text/css";
		} else if (fileName.endsWith(".js")) {
			return "text/javascript";
		} else if (fileName.endsWith(".png")) {
			return "image/png";
		} else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (fileName.endsWith(".gif")) {
			return "image/gif";
		} else if (fileName.endsWith(".html") || fileName.endsWith(".htm")) {
			return "text/html";
		} else {
			return "application/octet-stream";
		}
	}


	/**
	 * Only the listed signals are stored. Integer.MIN_VALUE is silently ignored, and any other
	 * value throws IllegalArgumentException.
	 */
	private void setSignal(int signal) {
		switch (signal) {
		case Integer.MIN_VALUE:
			// ignored
			break;
		case 7:
		case 14:
		case 28:
		case 7168:
		case 14336:
			this.signal = signal;
			break;
		default:
			throw new IllegalArgumentException("unknown signal: " + signal);
		}
	}


	/**
	 * Suspends the form. If the user has not timed out, a flag is set to ask the user for the suspension at the next opportunity.
	 *
	 * @return Always {@code true}.
	 */
	public boolean suspend() {
		// After a user timeout the suspend is not deferred, because run() is already shutting down
		// with signal 14.
		if (!this.userTimedOut) {
			// defer the suspend until the next possibility
			this.requestUserSuspend = true;
		}
		setSignal(14);
		return true;
	}


	/**
	 * Only view-only forms accept a close from outside, and they finish with signal 7. Otherwise
	 * false is returned and nothing changes.
	 */
	public boolean close() {
		if (this.sessionContext.isViewOnly()) {
			// if the component is in view-only mode and close is requested, the form is completed
			setSignal(7);
			return true;
		}
		return false;
	}


	public boolean reset() {
		// While a suspend is pending, reset only withdraws the request and returns false. The
		// signal stays 14.
		if (this.signal == 14) {
			// just cancel the suspension and go on
			this.requestUserSuspend = false;
			return false;
		} else {
			// If an enquiry is open, a reset becomes a suspend, so the open session is not
			// dropped.
			if (this.sessionContext.getCurrentEnquiry() != null) {
				// well this method might be called from the user-timeout thread
				// and not from the main working thread
				return suspend();
			} else {
				setSignal(28);
				return true;
			}
		}
	}


	public boolean kill() {
		if (this.signal == 14) {
			// just cancel the suspension and try to go on
			this.requestUserSuspend = false;
			return false;
		} else {
			// Same rule as reset(): with an open enquiry, kill turns into a suspend instead of
			// signal 14336.
			if (this.sessionContext.getCurrentEnquiry() != null) {
				// well this method might be called from the user-timeout thread
				// and not from the main working thread
				return suspend();
			} else {
				setSignal(14336);
				// stop now!
				return true;
			}
		}
	}


	/**
	 * Performs a consistency check every output parameter and its mapped control and returns a JSON object that contains validation
	 * feedback for every control.
	 *
	 * @param formFeedback The JSON output parameter that will be filled with the form's validation results.
	 * @return True if all controls are valid.
	 * @see WebFormComponent#isControlValid(Control, String, JSONObject)
	 */
	protected boolean isConsistent(JSONObject formFeedback) {
		boolean isFormConsistent = true;

		for (ProcessModelParameter pmp : this.actData.getOutputParams()) {
			// user-defined parameters are not checked here
			if (pmp.getDataType() != ProcessConstants.AdeptDataType.USERDEFINED) {
				final String controlName = this.dataManager.getControlMappedToOutputParameter(pmp.getName());

				// An empty control name means the parameter is unmapped. An unmapped mandatory
				// parameter aborts the check by throwing instead of returning false.
				if (controlName.length() == 0) {
					// parameter is not mapped: skip it if optional, fail otherwise
					if (pmp.isOptional()) {
						String msg = "The optional output parameter '%s' is not mapped to any control.";
						msg = String.format(msg, pmp.getName());
						logger.warning(msg);
					} else {
						String msg = "The mandatory output parameter '%s' is not mapped to any control.";
						msg = String.format(msg, pmp.getName());
						throw new ApplicationEnvironmentException(msg, 0L);
					}
				} else {
					final Control control = this.controlManager.getControl(controlName);
					final String controlValue = this.dataManager.getPostedValue(controlName);

					final JSONObject controlFeedback = new JSONObject();
					final boolean isControlConsistent = isControlValid(control, controlValue, controlFeedback);

					if (formFeedback != null) {
						try {
							formFeedback.put(controlName, controlFeedback);
						} catch (JSONException jse) {
							throw new RuntimeException("Error while validating JSON object", jse);
						}
					}

					if (!isControlConsistent) {
						String msg = "consistency check failed: control = '%s', value = '%s': %s";
						msg = String.format(msg, controlName, controlValue, controlFeedback.toString());
						logger.log(Level.INFO, msg);
					}

					// Every control is checked even after a failure, so the feedback covers all
					// controls at once.
					isFormConsistent = isFormConsistent && isControlConsistent;
				}
			}
		}

		return isFormConsistent;
	}


	/**
	 * Performs a consistency check on a control's value.
	 *
	 * @param control the control itself
	 * @param controlValue the control's value taken from the request
	 * @param controlFeedback a JSONObject to put feedback on the control in
	 * @return {@code true} if the posted value could be parsed into the designated type
	 */
	protected boolean isControlValid(Control control, String controlValue, JSONObject controlFeedback) {
		final String controlName = control.getName();
		boolean isControlValid = true;
		List<String> problems = new ArrayList<String>();

		// check if the control is a checkbox, which may need special handling due to its ambiguous post values
		if (control.getDataType() != ProcessConstants.AdeptDataType.BOOLEAN || !(control instanceof Checkbox)) {
			if (controlValue.length() > 0) {
				switch (control.getDataType()) {
				case BOOLEAN:
					if (this.valueConverter.parseBoolean(controlName, controlValue) == null) {
						isControlValid = false;
						problems.add(getBundle().getString("Validation.BOOLEAN"));
					}
					break;
				case FLOAT:
					final Double parsedFloat = this.valueConverter.parseFloat(controlName, controlValue);
					if (parsedFloat == null) {
						isControlValid = false;
						problems.add(getBundle().getString("Validation.FLOAT"));
					}
					break;
				case INTEGER:
					final Long parsedInt = this.valueConverter.parseInteger(controlName, controlValue);
					if (parsedInt == null) {
						isControlValid = false;
						problems.add(getBundle().getString("Validation.INTEGER"));
					}
					break;
				case STRING:
					if (control instanceof Textbox) {
						Textbox textbox = (Textbox) control;
						// A maximum length of 0 or less means unlimited. With 10, an 11-character
						// value fails.
						if (textbox.getMaxLength() > 0 && controlValue.length() > textbox.getMaxLength()) {
							isControlValid = false;
							problems.add(MessageFormat.format(getBundle().getString("Validation.STRING.MaxLength"), textbox.getMaxLength()));
						}
					}
					break;
				case URI:
					final URI parsedUri = this.valueConverter.parseURI(controlName, controlValue);
					if (parsedUri == null) {
						isControlValid = false;
						problems.add(getBundle().getString("Validation.URI"));
					}
					break;
				case DATE:
					final Date parsedDate = this.valueConverter.parseDate(controlName, controlValue);
					if (parsedDate == null) {
						isControlValid = false;
						problems.add(getBundle().getString("Validation.DATE"));
					}
					break;
				default:
					break;
				}
			} else if (control.isRequired() && control.getDataType() != ProcessConstants.AdeptDataType.USERDEFINED) {
				// The control is required and not complex, empty values may not occur!
				isControlValid = false;
				problems.add(getBundle().getString("Validation.Required"));
			} else if (control.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {
				// nothing to check for empty user-defined values
			}
		}

		// fill the information into the feedback object supplied as parameter
		if (controlFeedback != null) {
			try {
				controlFeedback.put("isValid", isControlValid);
				if (!isControlValid) {
					for (String problem : problems) {
						controlFeedback.append("problems", problem);
					}
				}
			} catch (JSONException jse) {
				throw new RuntimeException("Exception while adding to the feedback JSON object!", jse);
			}
		}

		// return the consistency information
		return isControlValid;
	}


	/**
	 * Serialises all relevant components' states in a byte array.
	 *
	 * @return A byte array that contains all relevant information to suspend the current form.
	 * @throws ApplicationFailedException if an {@link IOException} occurs while serialising the activity state
	 */
	private byte[] serialiseState() {
		try {
			final ByteArrayOutputStream state = new ByteArrayOutputStream();
			final ObjectOutputStream oos = new ObjectOutputStream(state);
			// Only the posted values are saved, and deserialiseState() casts the object it reads
			// back to Map<String, String>.
			oos.writeObject(this.dataManager.getPostedValues());
			// Errors while writing are rethrown as ApplicationFailedException.
			state.close();
			return state.toByteArray();
		} catch (IOException ioe) {
			final String msg = "Serialisation of the activity state failed.";
			logger.log(Level.SEVERE, msg, ioe);
			throw new ApplicationFailedException(msg, null, 1L, ioe);
		}
	}


	/**
	 * Deserialises the previous state of the current form.
	 *
	 * @param serialisedState The previous state as byte array.
	 */
	@SuppressWarnings("unchecked")
	private void deserialiseState(byte[] serialisedState) {
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(serialisedState);
			ObjectInputStream ois = new ObjectInputStream(bis);
			// A missing or unreadable state ends in ApplicationFailedException, and the form is
			// not initialised.
			dataManager.setPostedValues((Map<String, String>) ois.readObject());
		} catch (IOException ex) {
			String msg = "IOException encountered while deserialising the state of activity '%1$s'.";
			msg = String.format(msg, this.activityInstance);
			logger.log(Level.SEVERE, msg, ex);
			throw new ApplicationFailedException(msg, "", 1L, ex);
		} catch (ClassNotFoundException ex) {
			String msg = "ClassNotFoundException encountered while deserialising the state of activity '%1$s'.";
			msg = String.format(msg, this.activityInstance);
			logger.log(Level.SEVERE, msg, ex);
			throw new ApplicationFailedException(msg, "", 1L, ex);
		}
	}


	/**
	 * Returns the agent for the user who logged into ADEPT2.
	 *
	 * @return The agent for the user who logged into ADEPT2.
	 */
	@Override
	public RichAgent getAgent() {
		return this.sessionContext.getClientSessionFactory().getAuthenticatedAgent();
	}


	/*
	 * Setters and Getters
	 */
	@Override
	public boolean isViewOnly() {
		return this.sessionContext.isViewOnly();
	}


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
		// Returns the localised instance, not the one given to the constructor.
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
		return false;
	}


	@Override
	public Locale getFormLocale() {
		return this.formLocale;
	}


	@Override
	public void setFormLocale(Locale locale) {
		this.formLocale = locale;
	}


	@Override
	public ResourceBundle getBundle() {
		// The bundle is built once, on first use. Changing the form locale afterwards does not
		// replace it.
		if (bundle == null) {
			final String baseName = "de.bellero.adept2.extensions.webforms.environments.FormBundle";
			Locale locale = getFormLocale();
			if (locale == null) {
				locale = getAgent().getLocale();
			}

			// From Java 9 on, properties bundles are read as UTF-8 by default. Older runtimes need
			// the UTF-8 control.
			if (JavaVersion.getCurrent().satisfiesMinimumVersion("1.9")) {
				bundle = ResourceBundle.getBundle(baseName, locale);
			} else {
				bundle = ResourceBundle.getBundle(baseName, locale, new Utf8ResourceBundleControl());
			}
		}

		return bundle;
	}


	@Override
	public String getResourcePath(String simpleName, boolean external) {
		final StringBuilder ret = new StringBuilder();

		// An external request without a configured directory falls back to the internal path and
		// logs a warning.
		if (external && null != externalResourcePath) {
			ret.append(externalResourcePath);
		} else {
			if (external && null == externalResourcePath && this.logger.isLoggable(Level.WARNING)) {
				String msg = "Referring to an external resource but no corresponding path has been set. Using the internal resource path '%s'. "
						+ "To fix this either set an external resource directory via the activity configuration. "
						+ "Use '%s' as key and the path to the resource directory as value. "
						+ "Or remove the configuration entry to use the directory '%s' below the global data directory ('%s').";
				msg = String.format(msg, RESOURCE_PATH, CONF_EXT_RESOURCE_DIR, GLOBAL_EXT_RESOURCE_DIR,
										activityInstance.getConfiguration().getString(CONF_EXT_RESOURCE_DIR));
				this.logger.warning(msg);
			}
			ret.append(RESOURCE_PATH);
		}

		ret.append(simpleName);

		return ret.toString();
	}


	@Override
	public String getResourceLink(String simpleName, boolean external) {
		// For example, URL u and "style.css" give "u?UserSignal=Resource&File=style.css", which
		// run() answers in its Resource branch.
		final StringBuilder ret = new StringBuilder(getURL());
		ret.append("?UserSignal=Resource&");
		if (external) {
			ret.append(USER_SIGNAL_EXT_FILE);
		} else {
			ret.append(USER_SIGNAL_FILE);
		}
		ret.append("=").append(simpleName);

		return ret.toString();
	}

}
