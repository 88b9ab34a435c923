package de.bellero.adept2.extensions.pdfsupport.environments;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Response;
import de.bellero.adept2.util.LoggerTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * Shows an HTML form with the activity's read parameters, an iframe for a "pdf" parameter and
 * input fields for its write parameters. run() then serves browser replies until Confirm, close()
 * or kill().
 */
public class HTMLPDFComponent extends ExecutionEnvironment {

	/**
	 * The signal.
	 */
	private int signal = Integer.MIN_VALUE;

	/**
	 * The logger.
	 */
	private final Logger logger = LoggerTools.getLogger(this);

	/**
	 * The {@link HTMLContext}.
	 */
	protected HTMLContext htmlContext;

	/**
	 * Creates a new {@link HTMLPDFComponent}.
	 * 
	 * @param activityInstance
	 *            the activityInstance
	 */
	public HTMLPDFComponent(ActivityInstance activityInstance) {
		super(activityInstance);
	}

	/*
	 * (non-Javadoc)
	 * @see de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment#init(SessionContext)
	 */
	@Override
	public void init(SessionContext sessionContext) {

		logger.finest("Entered init");
		super.init(sessionContext);
		logger.finest("Executed super.init");

		// Get the HTML context from the session context
		htmlContext = (HTMLContext) sessionContext.getGUIContext();
		logger.finest("Got the HTML context");

		// Open a templateStream and read it into the stringBuilder
		InputStream templateStream = HTMLPDFComponent.class.getResourceAsStream("PDFReviewForm.tpl");
		// getResourceAsStream resolves the name relative to this class's package, and the reader
		// uses the platform default charset.
		BufferedReader br = new BufferedReader(new InputStreamReader(templateStream));
		// The template is used as a format string below. It needs six %s slots, filled in order
		// with the name, the name again, the description, the iframe HTML, the default URL and the
		// form table. A literal percent sign in it must be written %%.
		StringBuilder htmlTemplate = new StringBuilder();
		try {
			// read from the stream until the end
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				htmlTemplate.append(line);
				// Lines are rejoined with "\n", so the original line endings are replaced and the
				// text always ends with a newline.
				htmlTemplate.append("\n");
			}
			br.close();
		} catch (IOException e) {
			throw new ApplicationFailedException("", "", 1600000);
		} finally {
			try {
				br.close();
			} catch (IOException e) {
				throw new ApplicationFailedException("", "", 1600000);
			}
		}

		// Do we have an UDT input parameter called PDF? This has special
		// treatment...
		boolean udtInput = false;

		// Iterate through the parameters and build the form table
		StringBuilder formHTML = new StringBuilder("<table>\n");
		// Rows follow the "position" configuration, with ties ordered by name.
		Set<ProcessModelParameter> inputParameters = new TreeSet<>(new ParameterComparator());
		inputParameters.addAll(activityInstance.getParameters(AccessType.READ));
		for (ProcessModelParameter parameter : inputParameters) {

			// This is the special case that is described above...
			if (parameter.getName().equals("pdf")) {
				udtInput = true;
				continue;
			}
			formHTML.append("<tr>\n");
			formHTML.append(String.format("<td valign=\"top\">%s</td>\n", parameter.getName()));
			formHTML.append(String.format("<td>%s</td>\n", getHTMLForInputParameter(parameter)));
			formHTML.append("</tr>\n");
		}
		Set<ProcessModelParameter> outputParameters = new TreeSet<>(new ParameterComparator());
		outputParameters.addAll(activityInstance.getParameters(AccessType.WRITE));
		for (ProcessModelParameter parameter : outputParameters) {
			formHTML.append("<tr>\n");
			formHTML.append(String.format("<td valign=\"top\">%s</td>\n", parameter.getName()));
			formHTML.append(String.format("<td>%s</td>\n", getHTMLForOutputParameter(parameter)));
			formHTML.append("</tr>\n");
		}
		formHTML.append("</table>");

		// Put a 96% x 60% sized iframe on to the page for the pdf parameter
		String udtInputHTML = "";
		// The iframe URL carries action=pdf, which run() answers with the PDF stream. In the
		// format, "96%%" yields "96%".
		if (udtInput) {
			// We use the HTMLContext's functionality to create a URL that has
			// our action associated (action=pdf). We can use it to populate the
			// iframe.
			udtInputHTML = String.format(
					"<center> \n<iframe src=\"%s\" width=\"96%%\" height=\"60%%\">iframe support needed!</iframe>\n</center>",
					htmlContext.getURL("action=pdf"));
		}

		// Finally put all the string parts into their places
		String htmlContent = String.format(htmlTemplate.toString(),
				activityInstance.getName(),
				activityInstance.getName(),
				activityInstance.getDescription(),
				udtInputHTML,
				htmlContext.getURL(), // our default URL
				formHTML.toString()
		);

		logger.finest("Finished creating the initial content");
		// Set once, here. All later traffic goes through run().
		htmlContext.setInitialContent(htmlContent);
		logger.finest("Called setInitialContent, leaving init");
	}

	/**
	 * Creates HTML representation for input parameters.
	 * 
	 * @param parameter
	 *            the parameter
	 * @return the HTML representation.
	 */
	private String getHTMLForInputParameter(ProcessModelParameter parameter) {

		// Only STRING and BOOLEAN produce text. A null string comes back from escapeHTML as null,
		// which "%s" renders as "null".
		DataContext dataContext = sessionContext.getDataContext();
		try {
			switch (parameter.getDataType()) {
			case STRING:
				String sValue = dataContext.retrieveStringParameterValue(parameter
						.getName());
				return escapeHTML(sValue);
			case BOOLEAN: {
				boolean bValue = dataContext.retrieveBooleanParameterValue(parameter
						.getName());
				return bValue ? "Yes" : "No";
			}
			default:
				// Other types are not displayed
				return "";
			}
		} catch (InvalidDataTypeException e) {
			// Should not occur
			e.printStackTrace();
			// A failing parameter gives an empty cell, so the rest of the form is still built.
			return "";
		} catch (NoSuchParameterException e) {
			// Should not occur
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Encodes the HTML special characters of the given text.
	 * 
	 * @param text
	 *            the text, may be null
	 * @return the encoded text or null if the text is null
	 */
	private static String escapeHTML(String text) {
		// Input is treated as raw text: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;, and an
		// existing "&lt;" becomes "&amp;lt;".
		if (text == null) {
			return null;
		}
		// The starting capacity is only the input length and grows as entities expand.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Creates HTML representation for a given parameter.
	 * 
	 * @param parameter
	 *            the parameter
	 * @return the HTML representation.
	 */
	private String getHTMLForOutputParameter(ProcessModelParameter parameter) {
		// Fields are disabled in view-only mode
		String disabled = sessionContext.isViewOnly() ? "disabled=\"disabled\"" : "";
		// Stored values are prefilled only in view-only mode. Otherwise the fields start empty and
		// editable.
		try {
			switch (parameter.getDataType()) {
			case STRING: {
				String value = "";
				if (sessionContext.isViewOnly()) {
					value = sessionContext.getDataContext().storedStringParameterValue(
							parameter.getName());
				}
				return String
						.format("<textarea name=\"%s\" cols=\"74\" rows=\"5\" %s>%s</textarea>",
								parameter.getName(), disabled, escapeHTML(value));
			}
			case BOOLEAN: {
				String checked = "";
				if (sessionContext.isViewOnly()
						&& sessionContext.getDataContext()
								.storedBooleanParameterValue(parameter.getName())) {
					checked = "checked=\"checked\"";
				}
				return String.format("<input type=\"checkbox\" name=\"%s\" value=\"true\" %s %s>",
						parameter.getName(), disabled, checked);
			}
			case USERDEFINED: {
				String s = String.format("<input type=\"file\" name=\"%s\">", parameter.getName());
				return s;
			}
			default:
			}
		} catch (NoSuchParameterException e) {
		} catch (InvalidDataTypeException e) {
		}
		// Reached for unlisted types and when a stored value can't be read. The field is then left
		// empty.
		logger.severe(new StringBuilder("Can't handle output of parameter type ")
				.append(parameter.getDataType()).toString());
		return "";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.bellero.adept2.core.runtimemanager.executionenvironments.
	 * ExecutionEnvironment#run()
	 */
	@Override
	public void run() {

		logger.finest("Entered run");
		DataContext dataContext = sessionContext.getDataContext();
		logger.finest("Got the data context");

		// In this while loop we will repeatedly wait for an reply from the
		// user. Replies can contain URL parameters that we will analyze,
		// create a response and eventually send a confirmation. This
		// "while(true)" loop continues until the application is closed.
		outer: while (true) {

			try {

				// Wait until we get a reply from the Webbrowser
				logger.finest("Will call waitForReply() now...");
				// Blocks until the browser replies. An interrupt lands in the InterruptedException
				// handler, where signal is checked.
				HTTPReply reply = htmlContext.waitForHTTPReply();
				logger.finest(new StringBuilder("Got a reply: ").append(reply).toString());

				// Get the action parameter
				String action = reply.getParameters().get("action");
				// Only "pdf" and "Confirm" are acted on. Any other action just waits for the next
				// reply.
				logger.finest(new StringBuilder("Action is: ").append(action).toString());

				// Evaluate the action parameter
				if ("pdf".equals(action)) {

					// Get the pdf stream from the DataContext
					InputStream pdfStream;
					try {
						pdfStream = dataContext.retrieveUDTParameterValue("pdf")
								.getValueAsStream();
					} catch (InvalidDataTypeException e) {
						// Should not occur
						throw new ApplicationEnvironmentException("", 1100004);
					} catch (NoSuchParameterException e) {
						// Should not occur
						throw new ApplicationEnvironmentException("", -401000);
					}

					// Create a response and call setResponse to display the
					// pdf
					logger.finest("Got PDF stream from data context, going to set response...");
					// INFO: the internet specified content-type for .pdf files
					// is "application/pdf".
					htmlContext.setResponse(new Response(200, "application/pdf", pdfStream));
					logger.finest("Set PDF response");

				} else if ("Confirm".equals(action)) {

					// Copy the submitted values of the output parameters into
					// the data context (unless in view-only mode)
					if (!sessionContext.isViewOnly()) {
						// In view-only mode nothing is stored, but Confirm still ends the loop.
						Set<ProcessModelParameter> set = activityInstance
								.getParameters(AccessType.WRITE);
						for (ProcessModelParameter parameter : set) {

							// Get the current name and value
							String name = parameter.getName();
							String value = reply.getParameters().get(name);

							// Skip optional parameters without a value
							if ((value == null || value.equals("")) && parameter.isOptional()) {
								continue;
							}

							try {
								switch (parameter.getDataType()) {
								case STRING:
									dataContext.storeStringParameterValue(name, value);
									break;
								case BOOLEAN:
									dataContext.storeBooleanParameterValue(name,
											Boolean.valueOf(value));
									break;
								case USERDEFINED: {
									// A missing value is stored as null, as the STRING case does.
									if (value == null) {
										dataContext.storeUDTParameterValue(name, null);
										break;
									}
									// The bytes are taken from the submitted string using the
									// platform default charset.
									byte[] stream = value.getBytes();
									String userDefinedType = parameter.getUDTName();
									UDTValue udtValue = new ADEPT2UDTValue(userDefinedType, stream);
									dataContext.storeUDTParameterValue(name, udtValue);
									break;
								}
								default:
									throw new ApplicationEnvironmentException(
											new StringBuilder("Environment can't handle type ")
													.append(parameter.getDataType())
													.toString(),
											-401001);
								}
							} catch (InvalidDataTypeException e) {
								// Should not occur
								throw new ApplicationEnvironmentException("", 1100004);
							} catch (NoSuchParameterException e) {
								// Should not occur
								throw new ApplicationEnvironmentException("", -401000);
							}
						}
					}
					// Leaving the loop leads to the applicationClosed call after it.
					break outer;
				}
				logger.finest("Finished handling the request");
			} catch (InterruptedException e) {
				logger.finest("Caught interrupt, calling dispatch.");
				// signal is read after dispatch(). Integer.MIN_VALUE means neither close() nor
				// kill() has set it, so waiting resumes.
				sessionContext.getRuntimeEnvironment().dispatch();
				logger.finest(new StringBuilder("Dispatch called, got signal ").append(signal)
						.toString());
				if (signal == Integer.MIN_VALUE) {
					// We were just interrupted and nothing needs to be done
					continue;
				} else if (signal == 7) {
					sessionContext.getRuntimeEnvironment().applicationClosed();
					break outer;
				} else if (signal == 7168) {
					// This path skips the applicationClosed call after the loop.
					throw new ApplicationFailedException("", "", 1800000);
				}
			}
			logger.finest("while(true) still active...");
		}

		logger.finest("Calling application closed.");
		sessionContext.getRuntimeEnvironment().applicationClosed();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment#close()
	 */
	@Override
	public boolean close() {
		// Only records the request. run() acts on it the next time its wait is interrupted.
		signal = 7;
		return true;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment#kill()
	 */
	@Override
	public boolean kill() {

		// Only records the request. run() fails the application the next time its wait is
		// interrupted.
		signal = 7168;
		return true;
	}

	/**
	 * Comparator for sorting process model parameters by their configured
	 * position and then by name.
	 */
	private static class ParameterComparator implements Comparator<ProcessModelParameter>,
			Serializable {
		/** Serialization version. */
		private static final long serialVersionUID = -7457548142336872773L;

		ParameterComparator() {
		}

		@Override
		public int compare(ProcessModelParameter o1, ProcessModelParameter o2) {

			// Position strings are compared as integers. "2" and "10" give -8, so 2 sorts first
			// even though "10" < "2" as text. If either side lacks a position, only names decide.
			// A non-numeric position throws NumberFormatException.
			int nameCompare = o1.getName().compareTo(o2.getName());
			String o1Pos = o1.getConfiguration().getString("position");
			String o2Pos = o2.getConfiguration().getString("position");
			int positionCompare = 0;
			if (o1Pos != null && o2Pos != null) {
				positionCompare = Integer.parseInt(o1Pos) - Integer.parseInt(o2Pos);
			}
			if (positionCompare != 0) {
				return positionCompare;
			}
			return nameCompare;
		}
	}
}
