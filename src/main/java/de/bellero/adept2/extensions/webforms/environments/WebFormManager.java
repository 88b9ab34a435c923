/*
 * Turns an XML form description into an HTML page for a web form. initForm parses the XML, chooses
 * which menu buttons to show, picks the form locale, gathers message texts, builds subforms, fills
 * and queries the data, attaches control scripts and assembles a JSON form context. buildForm then
 * renders that stored state into a full page, so initForm must run first, since buildForm reads
 * subformManager and the script fields it sets. initPrintableForm is a separate one-call path that
 * parses and renders a read-only printable page, inlining CSS and scripts. Both paths work through
 * the shared RuntimeContext, whose script, data and control managers hold most per-form state.
 */
package de.bellero.adept2.extensions.webforms.environments;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.extensions.webforms.environments.controls.Checkbox;
import de.bellero.adept2.extensions.webforms.environments.controls.Control;
import de.bellero.adept2.extensions.webforms.environments.controls.Radiobutton;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ControlManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DataManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.PrintableSubformManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ScriptManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.SubformManager;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.i18n.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebFormManager {

	/**
	 * Keys looked up in the activity configuration by initForm, one boolean per menu button; the
	 * defaults used there are true for send, suspend and close and false for abort.
	 */
	public static final String CONF_SHOW_SEND_BUTTON = "ShowSendButton";
	public static final String CONF_SHOW_SUSPEND_BUTTON = "ShowSuspendButton";
	public static final String CONF_SHOW_CLOSE_BUTTON = "ShowCloseButton";
	public static final String CONF_SHOW_ABORT_BUTTON = "ShowAbortButton";

	/**
	 * Resource names of extra scripts and style sheets; the constructor keeps the caller's list
	 * references. buildForm links the scripts and style sheets as external resources, while
	 * initPrintableForm inlines the script text.
	 */
	protected final List<String> extScripts;
	protected final List<String> extCssFiles;

	/**
	 * Script text taken from the Scripts element by initForm; buildForm puts it into the body
	 * onload handler after __defaultOnLoad().
	 */
	private String onLoadScript;

	/**
	 * Becomes the body of the generated JavaScript function __appOnSuspend.
	 */
	private String onSuspendScript;

	/**
	 * Becomes the body of the generated JavaScript function __appOnSend.
	 */
	private String onSubmitScript;

	/**
	 * The four button flags are set by initForm's three-way choice and read by buildForm to decide
	 * which buttons and whether the menu row appear.
	 */
	private boolean showSendButton;

	private boolean showSuspendButton;

	private boolean showCloseButton;

	private boolean showAbortButton;

	/**
	 * Filled at the end of initForm with a top-level isViewOnly plus Form, Instance, Node and
	 * Agent sections; buildForm writes it out as the JavaScript variable FormContext.
	 */
	private JSONObject formContext = new JSONObject();

	/**
	 * Form-defined texts (localised ones overriding generic ones) and every entry of the runtime
	 * bundle; emitted as __messages and __systemMessages.
	 */
	private JSONObject messages = new JSONObject();
	private JSONObject systemMessages = new JSONObject();

	/**
	 * Set to true only by initPrintableForm and never reset on this instance.
	 */
	private boolean isInPrintMode = false;

	/**
	 * Text of the /version.txt resource, or N/A when that resource is absent; written into the
	 * leading HTML comment of both page kinds.
	 */
	private String versionString;

	private RuntimeContext runtimeContext;

	/**
	 * Created by initForm and required by buildForm; initPrintableForm uses its own local
	 * PrintableSubformManager and leaves this field unchanged.
	 */
	private SubformManager subformManager;

	public WebFormManager(RuntimeContext runtimeContext, List<String> extScripts, List<String> extCssFiles)
	{
		this.runtimeContext = runtimeContext;
		this.extScripts = extScripts;
		this.extCssFiles = extCssFiles;
	}

	private RuntimeContext getRuntimeContext()
	{
		return runtimeContext;
	}

	/**
	 * The order of steps matters: the form locale is stored on the runtime context before
	 * localised messages are read, subforms are created before the Data element is processed
	 * together with the Layout elements, control data types are converted before queries run, and
	 * control scripts are attached after the queries.
	 */
	public void initForm(byte[] xmlForm) throws Exception
	{
		readVersion();

		// Three cases decide the buttons: an open enquiry shows only suspend; a view-only session
		// sets only the send flag; otherwise each flag comes from the activity configuration with
		// its default.
		if (getRuntimeContext().getSessionContext().getCurrentEnquiry() != null)	{
			showAbortButton = false;
			showCloseButton = false;
			showSendButton = false;
			showSuspendButton = true;
		} else if (getRuntimeContext().getSessionContext().isViewOnly()) {
			showAbortButton = false;
			showSuspendButton = false;
			showCloseButton = false;
			showSendButton = true;
		} else {
			// determine which buttons need to be displayed
			ActivityData activityData = getRuntimeContext().getActivityData();
			showSendButton = activityData.getConfBoolean(CONF_SHOW_SEND_BUTTON, true);
			showSuspendButton = activityData.getConfBoolean(CONF_SHOW_SUSPEND_BUTTON, true);
			showCloseButton = activityData.getConfBoolean(CONF_SHOW_CLOSE_BUTTON, true);
			showAbortButton = activityData.getConfBoolean(CONF_SHOW_ABORT_BUTTON, false);
		}

		// parse the XML document

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Entity references are kept as reference nodes in the tree instead of being replaced by
		// their text.
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// The raw bytes go to the parser, so the character encoding is taken from the XML
		// declaration or the parser's own detection.
		Element docElement = db.parse(new ByteArrayInputStream(xmlForm)).getDocumentElement();

		// process the Scripts elements
		Element scriptsElement = XMLTools.getChildElementByTagName(docElement, "Scripts");
		onLoadScript = getRuntimeContext().getScriptManager().getOnLoadScripts(scriptsElement);
		onSuspendScript = getRuntimeContext().getScriptManager().getOnSuspendScripts(scriptsElement);
		onSubmitScript = getRuntimeContext().getScriptManager().getOnSubmitScripts(scriptsElement);

		// Select form locale
		Locale selectedLocale = null;
		Element supportedLocalisationsElement = XMLTools.getChildElementByTagName(docElement, "SupportedLocalisations");
		if (supportedLocalisationsElement != null) {
			// read list of supported localisations from document
			Set<Locale> supportedLocalisations = new HashSet<Locale>();
			for (Element localeElement : XMLTools.getChildElementsByTagName(supportedLocalisationsElement, "Locale")) {
				Locale locale = LocaleTools.parseLocaleString(localeElement.getTextContent());
				supportedLocalisations.add(locale);
			}

			// select best fitting Locale for the agent
			Locale preferredLocale = getRuntimeContext().getAgent().getLocale();

			// Locale fallback narrows step by step: exact match, then language plus country
			// (dropping any variant), then language alone. Example: agent locale de_DE_x with
			// supported locales {de} fails the first two checks and selects de. If nothing
			// matches, selectedLocale stays null and DefaultLocale is tried next.
			if (supportedLocalisations.contains(preferredLocale)) {
				selectedLocale = preferredLocale;
			} else {
				preferredLocale = new Locale(preferredLocale.getLanguage(), preferredLocale.getCountry());
				if (supportedLocalisations.contains(preferredLocale)) {
					selectedLocale = preferredLocale;
				} else {
					preferredLocale = new Locale(preferredLocale.getLanguage());
					if (supportedLocalisations.contains(preferredLocale))
						selectedLocale = preferredLocale;
					// now if the form doesn't support the locale at all,
					// use default
				}
			}
		}

		// check default locale:
		if (selectedLocale == null) {
			Element defaultLocaleElement = XMLTools.getChildElementByTagName(docElement, "DefaultLocale");
			if (defaultLocaleElement != null) {
				// Only a non-empty string left after trimming is parsed as the default locale.
				String localeString = defaultLocaleElement.getTextContent().trim();
				if (localeString != null && localeString.length() > 0) {
					selectedLocale = LocaleTools.parseLocaleString(localeString);
				}
			}
		}

		// if there is not preferredLocale, always use the agents Locale
		if (selectedLocale == null) {
			// Last fallback: the agent's own locale, even when the form does not list it as
			// supported.
			selectedLocale = getRuntimeContext().getAgent().getLocale();
		}

		// Must happen before the messages block, which reads the form locale back from the runtime
		// context.
		getRuntimeContext().setFormLocale(selectedLocale);

		// process available messages / translations
		Element messagesElement = XMLTools.getChildElementByTagName(docElement, "Messages");
		if (messagesElement != null) {
			// Read form-wide messages
			for (Element messageElement : XMLTools.getChildElementsByTagName(messagesElement, "Message")) {
				// Generic messages keyed by their key attribute; a later duplicate key replaces an
				// earlier one because put overwrites.
				messages.put(messageElement.getAttribute("key"), messageElement.getTextContent());
			}
			// Read localised messages, override generic messages
			if (getRuntimeContext().getFormLocale() != null) {
				// Entries returned for the form locale overwrite generic messages with the same
				// key; this step runs only when a Messages element exists.
				Map<String, String> localisedMessages = XMLTools.getLocalisedMap(docElement, getRuntimeContext()
						.getFormLocale(), "Messages");
				for (Map.Entry<String, String> entry : localisedMessages.entrySet()) {
					messages.put(entry.getKey(), entry.getValue());
				}
			}
		}
		Messages bundle = getRuntimeContext().getBundle();
		// Messages is iterated by key, and every key is copied with its text so the page can show
		// system texts in JavaScript.
		for (String key : bundle) {
			systemMessages.put(key, bundle.getString(key));
		}

		// get subform elements
		Element[] subforms = XMLTools.getChildElementsByTagName(docElement, "Layout");
		// create manager instance and do the initialisation
		subformManager = new SubformManager(getRuntimeContext());

		// Each Layout element becomes one subform, in document order.
		for (int i = 0; i < subforms.length; i++) {
			subformManager.createSubform(subforms[i]);
		}

		// fill the data manager
		Element dataElement = XMLTools.getChildElementByTagName(docElement, "Data");
		// The data manager receives the Layout elements as well as the Data element, after all
		// subforms already exist.
		getRuntimeContext().getDataManager().processDataNode(dataElement, subforms);

		// convert the attribute data types
		getRuntimeContext().getControlManager().initControlDataTypes();

		// initialise the data (and execute select scripts)
		getRuntimeContext().getDataManager().executeAllQueries();

		// Initialise the onchange scripts of the controls
		// Remove at readonly
		Map<String, Node> controlScripts = getRuntimeContext().getScriptManager().getControlScripts();
		// Each control named in the script map gets its name-to-script map; in view-only mode the
		// onchange entry is dropped so edits trigger no scripts.
		for (String controlName : controlScripts.keySet()) {
			Node scriptNode = controlScripts.get(controlName);
			Map<String, String> scripts = getRuntimeContext().getScriptManager().getJavaScripts(scriptNode);
			if (getRuntimeContext().isViewOnly())
				scripts.remove("onchange");
			getRuntimeContext().getControlManager().getControl(controlName).setScripts(scripts);
		}

		// disable input fields for read only (or send-only) mode
		if (getRuntimeContext().isViewOnly()) {
			// Disabled controls are left out of the browser's form submission, unlike readonly
			// ones, so checkbox and radio values are not posted in view-only mode.
			for (Control control : getRuntimeContext().getControlManager().getControls().values()) {
				// checkboxes and radio buttons ignore readonly, so they are disabled instead
				if (control instanceof Checkbox || control instanceof Radiobutton)
					control.setAttribute("disabled", "disabled");
				else {
					control.setAttribute("readonly", "readonly");
				}
			}
		}

		// set the JavaScripts as the main scripts

		Element javaScriptNode = XMLTools.getChildElementByTagName(docElement, "JavaScript");
		// Stored on the script manager; buildForm reads them back with getMainJavaScripts.
		getRuntimeContext().getScriptManager().setMainJavaScripts(javaScriptNode.getTextContent());

		Element vbScriptNode = XMLTools.getChildElementByTagName(docElement, "VBScript");
		getRuntimeContext().getScriptManager().setMainVBScripts(vbScriptNode.getTextContent());

		// write the form context
		EBPInstanceReference ebpInstRef = getRuntimeContext().getSessionContext().getEBPInstanceReference();

		// isViewOnly is written twice, at the top level and inside the Form section.
		formContext.put("isViewOnly",getRuntimeContext().isViewOnly());

		JSONObject formContextForm = new JSONObject();
		formContext.put("Form", formContextForm);

		formContextForm.put("isViewOnly", getRuntimeContext().isViewOnly());
		formContextForm.put("isResumed", getRuntimeContext().isResumed());
		formContextForm.put("savepoint", getRuntimeContext().getSavepoint());
		// With org.json, putting a null value removes the key, so the locale entry is simply
		// absent when no form locale exists.
		if (getRuntimeContext().getFormLocale() != null)
			formContextForm.put("locale", getRuntimeContext().getFormLocale().toString());
		else
			formContextForm.put("locale", (Object) null);

		JSONObject formContextInstance = new JSONObject();
		formContext.put("Instance", formContextInstance);

		// Instance data comes from the session's process instance reference and the activity
		// instance.
		formContextInstance.put("id", ebpInstRef.getInstanceID().toString());
		formContextInstance.put("logId", getRuntimeContext().getSessionContext().getEBPInstanceReference().getInstanceLogId().toString());
		formContextInstance.put("name", getRuntimeContext().getActivityInstance().getProcessInstanceName());

		JSONObject formContextNode = new JSONObject();
		formContext.put("Node", formContextNode);

		formContextNode.put("id", ebpInstRef.getNodeID());
		formContextNode.put("name", getRuntimeContext().getActivityInstance().getName());
		formContextNode.put("description", getRuntimeContext().getActivityInstance().getDescription());
		formContextNode.put("iteration", ebpInstRef.getNodeIteration());

		RichAgent agent = getRuntimeContext().getAgent();
		JSONObject formContextAgent = new JSONObject();
		formContext.put("Agent", formContextAgent);

		formContextAgent.put("id", agent.getQualifiedAgent().getAgentID());
		formContextAgent.put("userName", agent.getQualifiedAgent().getAgentUserName());
		formContextAgent.put("fullName", agent.getUserReadableName());
		formContextAgent.put("email", agent.getMailAddress());
		formContextAgent.put("locale", agent.getLocale().toString());
		formContextAgent.put("language", agent.getLocale().getLanguage());
		// An empty country becomes null, which with org.json drops the country key; e.g. a locale
		// of plain "de" yields language "de" and no country entry.
		formContextAgent.put("country", "".equals(agent.getLocale().getCountry()) ? null : agent.getLocale().getCountry());
		formContextAgent.put("orgPosId", agent.getQualifiedAgent().getOrgPositionID());
		formContextAgent.put("orgPosName", agent.getQualifiedAgent().getOrgPositionName());
		// Additional agent attributes are put last, so one named like a fixed key such as email
		// replaces that value.
		for (Map.Entry<String, String> attr : agent.getAdditionalAttributes().entrySet()) {
			formContextAgent.put(attr.getKey(), attr.getValue());
		}
	}

	/**
	 * Reads the whole /version.txt resource as UTF-8 text in 1024-character chunks and keeps it
	 * unchanged, including any trailing newline.
	 */
	private void readVersion()
	{
		// read the current version from file
		InputStream versionStream = WebFormManager.class.getResourceAsStream("/version.txt");
		if (versionStream != null) {
			try {
				Reader versionReader = new InputStreamReader(versionStream, Charset.forName("UTF-8"));
				char[] buffer = new char[1024];
				StringBuilder s = new StringBuilder();
				int charsRead;
				// read returns -1 at end of stream; the loop stops only then.
				while ((charsRead = versionReader.read(buffer)) > -1) {
					s.append(buffer, 0, charsRead);
				}
				versionString = s.toString();
			}
			catch (IOException e) {
				// version string stays unset
			}
		}
		// N/A is used only when the resource does not exist at all.
		if (versionStream == null)
			versionString = "N/A";
	}

	/**
	 * @param formFeedback Data added into the main scripts as JSONObject as a JavaScript variable.
	 *                     Set to <code>null</code> if no data should be given.
	 * @return A generated HTML page that contains the form view for the given instance.
	 */
	public String buildForm(JSONObject formFeedback) {
		Messages bundle = getRuntimeContext().getBundle();
		// Rough capacity estimate of 800 characters per control over all subforms; e.g. two
		// subforms with 10 and 5 controls give 15 * 800 = 12000.
		int initCap = 0;
		for (int i = 0; i < subformManager.getNumberOfSubforms(); i++)
			initCap += subformManager.getSubforms().get(i).getAllControls().length * 800;
		Locale locale = getRuntimeContext().getAgent().getLocale();
		// Dojo locale built from the agent locale, not the form locale, e.g. de_DE gives "de-de".
		String localeString = locale.getLanguage().toLowerCase() + "-" + locale.getCountry().toLowerCase();
		StringBuilder htmlForm = new StringBuilder(initCap);

		// Write HTML header and common definitions/declarations/includes/...

		htmlForm.append(String.format("<!-- generated by Web Form (version %s) -->\n", versionString));
		htmlForm.append("<html>");
		htmlForm.append("<head>");
		htmlForm.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />\n");
		includeScriptFile("prototype.js", htmlForm);
		htmlForm.append(
				"<script type=\"text/javascript\" src=\"" + getRuntimeContext().getResourceLink("dojo/dojo.js", false)
						+ "\" djConfig=\"locale:'" + localeString + "', extraLocale:['en-us']\"></script>");
		includeScriptFile("reload.js", htmlForm);
		includeScriptFile("utility.js", htmlForm);
		includeScriptFile("keepalive.js", htmlForm);
		includeScriptFile("CalendarPopup.js", htmlForm);
		// Each comma-separated bundle list is split with surrounding spaces removed, each item
		// wrapped in double quotes, and rejoined; e.g. "Jan , Feb" becomes "Jan","Feb", passed as
		// separate arguments to the calendar setters.
		String monthNames = StringTools.join(",", StringTools.surround("\"",
				"\"", bundle.getString("Calendar.MonthNames").split("(\\s)*,(\\s)*")));
		String monthAbbreviations = StringTools.join(",", StringTools.surround("\"",
				"\"", bundle.getString("Calendar.MonthAbbreviations").split("(\\s)*,(\\s)*")));
		String dayAbbreviations = StringTools.join(",", StringTools.surround("\"",
				"\"", bundle.getString("Calendar.DayAbbreviations").split("(\\s)*,(\\s)*")));

		// include global JavaScript functions / calendar.

		htmlForm.append("<script type=\"text/javascript\">");
		htmlForm.append("var __calendar = new CalendarPopup('form-calendar');");
		htmlForm.append("__calendar.showNavigationDropdowns();");
		htmlForm.append("__calendar.setWeekStartDay(1);");
		htmlForm.append("__calendar.offsetX = 0; __calendar.offsetY = 25;");
		htmlForm.append("__calendar.setTodayText(\"").append(bundle.getString("Calendar.Today")).append("\");");
		htmlForm.append("__calendar.setMonthNames(").append(monthNames).append(");");
		htmlForm.append("__calendar.setMonthAbbreviations(").append(monthAbbreviations).append(");");
		htmlForm.append("__calendar.setDayHeaders(").append(dayAbbreviations).append(");");
		htmlForm.append("</script>\n");

		// Write the JavaScript global variables

		ScriptManager scriptManager = getRuntimeContext().getScriptManager();
		// Block order: global variables, main scripts, optional feedback, FormContext, messages,
		// then external scripts, so those variables already exist when the external scripts run.
		htmlForm.append("<script type=\"text/javascript\">\n").append(scriptManager.getGlobalVariables()).append("\n</script>\n");

		// Write the main JavaScripts.

		htmlForm.append("<script type=\"text/javascript\">\n").append(scriptManager.getMainJavaScripts()).append("\n</script>");

		// Set the form feedback data if given

		if (formFeedback != null)
			htmlForm.append("<script type=\"text/javascript\">\n").append("var __formFeedback = ").append(formFeedback.toString()).append(";\n</script>");

		// Save the context for functions to check for the status of the form

		htmlForm.append("<script type=\"text/javascript\">\n").append("var FormContext = ").append(formContext.toString()).append(";\n</script>");
		htmlForm.append("<script type=\"text/javascript\">\n").append("var __messages = ").append(messages.toString()).append(";\n</script>");
		htmlForm.append("<script type=\"text/javascript\">\n").append("var __systemMessages = ").append(systemMessages.toString()).append(";\n</script>");

		// Include external scripts

		for (String script : extScripts) {
			addScriptFile(script, true, false, htmlForm);
		}

		// Write the VBScripts and the onSubmit-function.

		if (scriptManager.getMainVBScripts().length() > 0) {
			// A VBScript block is written only when the main VBScript text is non-empty.
			htmlForm.append("<script type=\"text/vbscript\">\n").append(scriptManager.getMainVBScripts()).append("\n</script>");
		}

		// The submit and suspend scripts are inserted raw as the bodies of __appOnSend and
		// __appOnSuspend.
		htmlForm.append("<script type=\"text/javascript\">\n" + "function __appOnSend()\n" + "{").append(onSubmitScript).append("\n}\n</script>");

		// Establish onSuspend code

		htmlForm.append("<script type=\"text/javascript\">\n" + "function __appOnSuspend()\n" + "{").append(onSuspendScript).append("\n}\n</script>");

		// include the CSS definitions

		htmlForm.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(getRuntimeContext().getResourceLink("default.css", false)).append("\" />");
		htmlForm.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(getRuntimeContext().getResourceLink("CalendarPopup.css", false)).append("\" />");

		// include the external CSS files

		for (String cssFile : extCssFiles) {
			htmlForm.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
			htmlForm.append(getRuntimeContext().getResourceLink(cssFile, true)).append("\" />");
		}

		// End of head

		htmlForm.append("</head>");

		// Write to body (with onload-function)

		htmlForm.append("<body onload=\"try { __defaultOnLoad(); ").append(onLoadScript);
		// The onload code runs __defaultOnLoad, the form's onload script and, in view-only mode,
		// af_makeFormReadOnly in one try block; any exception is shown in an alert via
		// af_getStackTraceString.
		if (getRuntimeContext().isViewOnly()) {
			htmlForm.append(" af_makeFormReadOnly();");
		}
		htmlForm.append(" } catch(ex) { alert('JavaScript error encountered:\\n' + af_getStackTraceString(ex)); }\">");

		// Add buttons

		htmlForm.append("<table width=\"100%\" height=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
		// The menu row is opened only when some button will appear; the same condition closes it
		// further down so the table markup stays balanced.
		if (getRuntimeContext().isViewOnly() || showSendButton || showSuspendButton || showCloseButton || showAbortButton) {
			htmlForm.append("<tr><td>");
			htmlForm.append("<div id=\"menu\">");
			htmlForm.append("&nbsp;");
		}
		if (getRuntimeContext().isViewOnly()) {
			// In view-only mode one button labelled Close sets the hidden UserSignal field to Send
			// and submits the form directly instead of calling af_formSend.
			htmlForm.append("<button type=\"button\" id=\"ButtonSend\" class=\"menuButton\"")
					.append(" onclick=\"$('UserSignal').value='Send'; $('form').submit();\">")
					.append("<img src=\"")
					.append(getRuntimeContext().getResourceLink("img/button_send.gif", false))
					.append("\" />Close</button>");
		} else {
			if (showSendButton) {
				htmlForm.append("<button type=\"button\" id=\"ButtonSend\" class=\"menuButton\"")
						.append(" onclick=\"af_formSend();\">")
						.append("<img src=\"")
						.append(getRuntimeContext().getResourceLink("img/button_send.gif", false))
						.append("\" />")
						.append(bundle.getString("Button.Send")).append("</button>");
				// Spacing follows only the send button.
				htmlForm.append("&nbsp;&nbsp;&nbsp;");
			}
			if (showSuspendButton) {
				htmlForm.append("<button type=\"button\" id=\"ButtonSuspend\" class=\"menuButton\"")
						.append(" onclick=\"af_formSuspend();\">")
						.append("<img src=\"")
						.append(getRuntimeContext().getResourceLink("img/button_suspend.gif", false))
						.append("\" />")
						.append(bundle.getString("Button.Suspend")).append("</button>");
			}
			if (showCloseButton) {
				String msg = getRuntimeContext().getBundle().getString("Confirm.Close");
				// The message lands inside a single-quoted JavaScript string that sits inside a
				// double-quoted onclick attribute, so double quotes become &quot; and single
				// quotes get a backslash before the result is appended.
				msg = msg.replace("\\", "\\\\").replace("\"", "&quot;").replace("'", "\\'"); // '\\' -> '\\\\'
				// The close button takes its label from Button.Reset; cancelling the confirm
				// dialog returns false before af_formClose runs.
				htmlForm.append("<button type=\"button\" id=\"ButtonClose\" class=\"menuButton\"")
						.append(" onclick=\"if (!confirm('").append(msg).append("')) return false; af_formClose();\">")
						.append("<img src=\"")
						.append(getRuntimeContext().getResourceLink("img/button_close.gif", false))
						.append("\" />")
						.append(bundle.getString("Button.Reset")).append("</button>");
			}
			if (showAbortButton) {
				String msg = getRuntimeContext().getBundle().getString("Confirm.Abort");
				// Same escaping as the close message, for the abort confirmation.
				msg = msg.replace("\\", "\\\\").replace("\"", "&quot;").replace("'", "\\'"); // '\\' -> '\\\\'
				htmlForm.append("<button type=\"button\" id=\"ButtonAbort\" class=\"menuButton\"")
						.append(" onclick=\"if (!confirm('").append(msg).append("')) return false; af_formAbort();\">")
						.append("<img src=\"")
						.append(getRuntimeContext().getResourceLink("img/button_abort.gif", false))
						.append("\" />")
						.append(bundle.getString("Button.Abort")).append("</button>");
			}

		}
		if (getRuntimeContext().isViewOnly() || showSendButton || showSuspendButton || showCloseButton || showAbortButton) {
			htmlForm.append("</div>");
			htmlForm.append("</td></tr>");
		}

		// Write the subforms header line

		htmlForm.append("<tr><td>");
		htmlForm.append(subformManager.createTabHeader());
		htmlForm.append("</td></tr>");

		// Write the data inputfields.

		htmlForm.append("<tr height=\"100%\"><td>");
		// The form posts multipart data to the runtime context URL; the hidden UserSignal field
		// carries the action chosen on the client.
		htmlForm.append("<form id=\"form\" name=\"form\" action=\"").append(getRuntimeContext().getURL()).append(
				"\" method=\"post\" enctype=\"multipart/form-data\" accept-charset=\"UTF-8\" accept-encoding=\"UTF-8\">");
		htmlForm.append("<input type=\"hidden\" id=\"UserSignal\" name=\"UserSignal\" value=\"\" />");
		// Subforms are drawn straight into the builder, and the tab-browsing script follows them
		// inside the form element.
		subformManager.drawSubforms(htmlForm);
		htmlForm.append(subformManager.getJavaScriptForTabBrowsing());
		htmlForm.append("</form>");
		// This div id matches the CalendarPopup('form-calendar') created in the head.
		htmlForm.append("<div id=\"form-calendar\" style=\"position:absolute; display:none; z-index:10000000;\"></div>");
		htmlForm.append("</td></tr>");
		htmlForm.append("</table>");
		htmlForm.append("</body></html>");
		return htmlForm.toString();
	}

	private void includeScriptFile(String scriptName, StringBuilder sb)
	{
		// Emits a script tag that links a bundled resource.
		addScriptFile(scriptName, false, false, sb);
	}

	private void inlineScriptFile(String scriptName, StringBuilder sb)
	{
		// Emits a script tag whose body is the bundled resource text.
		addScriptFile(scriptName, false, true, sb);
	}

	/**
	 * external is passed to the runtime context's resource lookup. In inline mode the resource
	 * text goes inside the tag, and a failed load writes an empty script and logs a warning
	 * instead of failing the page; otherwise only a src link is written.
	 */
	private void addScriptFile(String scriptName, boolean external, boolean inline, StringBuilder sb) {
		sb.append("<script type=\"text/javascript\"");
		if (inline) {
			sb.append(">");
			Logger logger = getRuntimeContext().getLogger();
			String script;
			try {
				script = getRuntimeContext().getResourceAsString(scriptName, external);
			}
			catch (IOException ioe) {
				script = "";
				if (logger.isLoggable(Level.WARNING)) {
					String msg = "Cannot add %sscript file '%s' since it is not found in or cannot be loaded from the resource path. Inlining an empty script instead.";
					msg = String.format(msg, external?"external ":"", scriptName);
					logger.log(Level.WARNING, msg, ioe);
				}
			}
			sb.append(script);
		}
		else {
			sb.append(" src=\"").append(getRuntimeContext().getResourceLink(scriptName, external));
			sb.append("\">");
		}
		sb.append("</script>");

	}
	/**
	 * Renders a printable, fully read-only page in one call. It parses the string as UTF-8 bytes,
	 * processes data before creating subforms (the reverse of initForm), runs queries, strips
	 * onchange from every control script and locks every control. The page inlines CSS and scripts
	 * and has no menu buttons, tab header or JSON context variables.
	 */
	public String initPrintableForm(String xmlForm) throws Exception {
		readVersion();

		ScriptManager scriptManager = getRuntimeContext().getScriptManager();
		DataManager dataManager = getRuntimeContext().getDataManager();
		ControlManager controlManager = getRuntimeContext().getControlManager();
		isInPrintMode = true;

		// parse the given xml description
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		InputStream is = new ByteArrayInputStream(xmlForm.getBytes("UTF-8"));
		Element docElement = db.parse(is).getDocumentElement();

		// process the Scripts elements
		Element scriptsNode = XMLTools.getChildElementByTagName(docElement, "Scripts");
		// This local shadows the onLoadScript field, which stays unchanged.
		String onLoadScript = scriptManager.getOnLoadScripts(scriptsNode);

		// get subform elements
		Element[] subforms = XMLTools.getChildElementsByTagName(docElement, "Layout");
		// fill the data manager
		Element dataNode = XMLTools.getChildElementByTagName(docElement, "Data");
		// Data is processed before the PrintableSubformManager exists, unlike initForm.
		dataManager.processDataNode(dataNode, subforms);

		// create main elements
		SubformManager subformManager = new PrintableSubformManager(getRuntimeContext());

		for (int i = 0; i < subforms.length; i++) {
			subformManager.createSubform(subforms[i]);
		}

		// initialise the data (and execute select scripts)
		dataManager.executeAllQueries();

		// Initialise the onchange scripts of the controls
		Map<String, Node> controlScripts = scriptManager.getControlScripts();
		for (String controlName : controlScripts.keySet()) {
			Node scriptNode = controlScripts.get(controlName);
			Map<String, String> scripts = scriptManager.getJavaScripts(scriptNode);
			// onchange is removed unconditionally here, since the printed form never accepts
			// edits.
			scripts.remove("onchange");
			controlManager.getControl(controlName).setScripts(scripts);
		}

		// disable input fields for read only (or send-only) mode
		for (Control control : controlManager.getControls().values()) {
			// checkboxes and radio buttons ignore readonly, so they are disabled instead
			if (control instanceof Checkbox || control instanceof Radiobutton)
				control.setAttribute("disabled", "disabled");
			else
				control.setAttribute("readonly", "readonly");
		}

		// calculate a rough estimate for the form size
		int initCap = 0;
		for (int i = 0; i < subformManager.getNumberOfSubforms(); i++)
			initCap += subformManager.getSubforms().get(i).getAllControls().length * 800;
		StringBuilder htmlForm = new StringBuilder(initCap);

		// write HTML header

		htmlForm.append(String.format("<!-- generated by Web Form (version %s) -->\n", versionString));
		htmlForm.append("<html>");
		htmlForm.append("<head>");
		htmlForm.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />");

		// inline the CSS file

		htmlForm.append("<style type=\"text/css\">");
		// A failure to load this CSS propagates as an exception, unlike inlined scripts, which
		// fall back to an empty script.
		String css = getRuntimeContext().getResourceAsString("defaultPrint.css", false);
		htmlForm.append(css);
		htmlForm.append("</style>");

		// inline the scripts
		inlineScriptFile("prototype.js", htmlForm);
		inlineScriptFile("utilityPrint.js", htmlForm);
		// External scripts are inlined as text; ones that cannot be loaded become empty script
		// blocks.
		for (String script : extScripts) {
			addScriptFile(script, true, true, htmlForm);
		}
		htmlForm.append("</head>");

		// Write to body (with onload-function)

		htmlForm.append("<body onload=\"").append(onLoadScript).append("; af_makeFormReadOnly();\">");

		// Write the data inputfields.

		htmlForm.append("<form id=\"form\" name=\"form\">");
		// Set the JavaScripts
		Element javaScriptNode = XMLTools.getChildElementByTagName(docElement, "JavaScript");
		// Here the main JavaScript is written inside the form element just before the subforms,
		// not in the head as in buildForm.
		getRuntimeContext().getScriptManager().setMainJavaScripts(javaScriptNode.getTextContent());
		htmlForm.append("<script type=\"text/javascript\">\n").append(getRuntimeContext().getScriptManager().getMainJavaScripts()).append("\n</script>");

		subformManager.drawSubforms(htmlForm);
		htmlForm.append("</form></body></html>");
		return htmlForm.toString();
	}

	public boolean isInPrintMode()
	{
		// True once initPrintableForm has run on this instance.
		return isInPrintMode;
	}

}
