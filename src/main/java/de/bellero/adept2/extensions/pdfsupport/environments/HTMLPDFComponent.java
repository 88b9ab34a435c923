package de.bellero.adept2.extensions.pdfsupport.environments;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext;
import de.bellero.adept2.util.io.MediaTypes;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.tika.mime.MediaType;

/**
 * A component that, with the help of a resource provider which can provide a
 * PDF (or other file format) through a {@link HTMLContext} (and hence a servlet
 * or similar context) loads a PDF inside an HTML &lt;iframe&gt; structure and
 * allows the user to fill in the output parameters and confirm them.
 */
public class HTMLPDFComponent extends ExecutionEnvironment {
	
	/**
	 * Most of this code assumes the HTMLContext. But in principle, it could
	 * easily be extended so that it supports both the HTMLContext and other GUI
	 * contexts.
	 */
	protected HTMLContext htmlContext;
	
	/**
	 * Which signal did we get via {@link #close()} or {@link #kill()}.
	 */
	private int signal = Integer.MIN_VALUE;

	/**
	 * @param activityInstance The activity instance that this class will
	 *                         execute.
	 */
	public HTMLPDFComponent(ActivityInstance activityInstance) {
		super(activityInstance);
	}
	
	/**
	 * Initialize the context of this execution environment and use the context
	 * manager to prepare an appropriate GUI context for the user.
	 * 
	 * @param sessionContext The session context.
	 * @throws ApplicationFailedException if the HTML template cannot be read
	 */
	@Override
	public void init(SessionContext sessionContext) {
		super.init(sessionContext);
		logger.finest("Entered init");
		htmlContext = (HTMLContext) sessionContext.getGUIContext();
		logger.finest("Got the HTML context");

		InputStream templateStream =
				HTMLPDFComponent.class.getResourceAsStream("PDFReviewForm.tpl");
		BufferedReader br = new BufferedReader(new InputStreamReader(templateStream));
		StringBuilder htmlTemplate = new StringBuilder();
		try {
			// Each line is re-joined with "\n", whatever line ending the resource uses.
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				htmlTemplate.append(line);
				htmlTemplate.append("\n");
			}
			br.close();
		} catch (IOException e) {
			// An IOException while reading the template becomes an ApplicationFailedException.
			throw new ApplicationFailedException("", "", 1600000L);
		} finally {
			try {
				// The reader may already be closed by the try block; closing it again is harmless.
				br.close();
			} catch (IOException e) {
				throw new ApplicationFailedException("", "", 1600000L);
			}
		}
		
		boolean udtInput = false;

		// Both sets use the same comparator, so inputs and outputs appear in position and name
		// order.
		StringBuilder formHTML = new StringBuilder("<table>\n");
		Set<ProcessModelParameter> inputParameters =
				new TreeSet<ProcessModelParameter>(new ParameterComparator());
		inputParameters.addAll(actData.getInputParams());
		for (ProcessModelParameter parameter : inputParameters) {
			// The "pdf" input is not put in the table. It is shown in the iframe below and served
			// by the "pdf" action in run().
			if (parameter.getName().equals("pdf")) {
				udtInput = true;
				continue;
			}
			
			formHTML.append("<tr>\n");
			formHTML.append(
					String.format("<td valign=\"top\">%s</td>\n", parameter.getName()));
			formHTML.append(String.format("<td>%s</td>\n", 
					getHTMLForInputParameter(parameter)));
			formHTML.append("</tr>\n");
		}

		Set<ProcessModelParameter> outputParameters =
				new TreeSet<ProcessModelParameter>(new ParameterComparator());
		outputParameters.addAll(actData.getOutputParams());
		for (ProcessModelParameter parameter : outputParameters) {

			formHTML.append("<tr>\n");
			formHTML.append(
					String.format("<td valign=\"top\">%s</td>\n", parameter.getName()));
			formHTML.append(String.format("<td>%s</td>\n", 
					getHTMLForOutputParameter(parameter)));
			formHTML.append("</tr>\n");
		}
		formHTML.append("</table>");
		
		String udtInputHTML = "";
		if (udtInput) {
			// Output the UDTValue parameter "pdf" for the user to view
			Map<String, String> query = new HashMap<String, String>(1);
			// This action value must match the "pdf" branch in run().
			query.put("action", "pdf");
			udtInputHTML =
				String.format(
					"<center> \n" +
					"<iframe src=\"%s\" width=\"96%%\" height=\"60%%\">iframe support needed!</iframe>\n" +
					"</center>",
					htmlContext.getRelativeLink(query)
				);
		}

		// The template is itself a format string, so any literal percent sign in it must be
		// written as %%. It receives six arguments in this order: name, name, description, iframe
		// HTML, form link, form table.
		String htmlContent = String.format(htmlTemplate.toString(),
				localisedActInst.getName(), 
				localisedActInst.getName(),
				localisedActInst.getDescription(),
				udtInputHTML,
				htmlContext.getRelativeLink(),
				formHTML.toString());
		
		logger.finest("Finished creating the initial content");
		htmlContext.setInitialContent(htmlContent);
		logger.finest("Called setInitialContent, leaving init");
	}

	/**
	 * Creates the HTML code (table cell content) for an input parameter.
	 * 
	 * @param parameter THe parameter
	 * @return The text to be used as the content (i.e., table cell) for this
	 * 		   parameter
	 */
	private String getHTMLForInputParameter(ProcessModelParameter parameter) {
		switch (parameter.getDataType()) 
		{
			case STRING:
				String sValue = actData.readInputString(parameter.getName());
				// A null string is passed on as null, and %s then shows it as the text "null".
				return escapeHTML(sValue);
			case BOOLEAN:
				boolean bValue = actData.readInputBoolean(parameter.getName());
				return bValue ? "Yes" : "No";
			default:
				return "";
		}
	}

	/**
	 * Creates the HTML code (table cell content) for an output parameter. If
	 * {@link SessionContext#isViewOnly()} is true, the stored values are shown
	 * and the form elements are disabled.
	 * 
	 * @param parameter The parameter
	 * @return The text or application to be used as the content (i.e., table
	 * 		   cell) for this parameter
	 */
	private String getHTMLForOutputParameter(ProcessModelParameter parameter) {
		// Disabled form elements are not submitted by browsers.
		String disabled = sessionContext.isViewOnly() ? "disabled=\"disabled\"" : "";
		
		switch (parameter.getDataType()) 
		{
			case STRING:
				String value = "";
				// Stored values are filled in only in view-only mode; otherwise the form starts
				// empty.
				if (sessionContext.isViewOnly()) {
					value = escapeHTML(actData.readOutputString(parameter.getName()));
				}
				
				return String.format(
						"<textarea name=\"%s\" cols=\"74\" rows=\"5\" %s>%s</textarea>",
						parameter.getName(), disabled, value);
				
			case BOOLEAN:
				String checked = "";
				if (sessionContext.isViewOnly() && 
					actData.readOutputBoolean(parameter.getName())) {
					checked = "checked=\"checked\"";
				}
				
				return String.format(
					"<input type=\"checkbox\" name=\"%s\" value=\"true\" %s %s>",
						parameter.getName(), disabled, checked);

			case USERDEFINED:
				return String.format("<input type=\"file\" name=\"%s\">", parameter.getName());
			
			default:
				logger.severe("Can't handle output of parameter type " + 
						parameter.getDataType());
				return "";
		}
	}

	/**
	 * Escapes the characters with a special meaning in HTML so that the text is
	 * shown literally.
	 * 
	 * @param text The text to escape, may be null
	 * @return The escaped text or null if the text is null
	 */
	private static String escapeHTML(String text) {
		if (text == null) {
			return null;
		}
		// The ampersand is replaced first; otherwise the ampersands of the entities added by the
		// later replacements would be escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	/**
	 * Implements the basic work for processing requests via the HTML GUI.
	 * Cancellation is only checked in the course of the waitForReply call, i.e.,
	 * which can delay the cancellation of an activity indefinitely.
	 * 
	 * @throws ApplicationFailedException if the activity has been killed.
	 */
	public void run() {
		logger.finest("Entered run");
		logger.finest("Got the data context");
		while (true) {
			try {
				logger.finest("Will call waitForReply() now...");
				HTMLContext.HTTPReply reply = htmlContext.waitForHTTPReply(43200000L);
				logger.finest("Got a reply: " + reply);
				String action = reply.getParameters().get("action");
				logger.finest("Action is: " + action);
				// All input has been acquired or the PDF was requested
				if ("pdf".equals(action)) {
					InputStream pdfStream =
							actData.readInputUDT("pdf").getValueAsStream();
					if (pdfStream != null && !pdfStream.markSupported()) {
						// Assure that the stream can return to earlier reading
						// positions
						pdfStream = new BufferedInputStream(pdfStream);
					}
					logger.finest("Got PDF stream from data context, going to set response...");
					// Answering the PDF request does not end the activity; the loop keeps waiting
					// for Confirm.
					htmlContext.setResponse(reply, 
							new HTMLContext.Response(200, MediaTypes.APPLICATION_PDF, pdfStream));
					logger.finest("Set PDF response");
				} else if ("Confirm".equals(action)) {
					// In view-only mode nothing is written, but Confirm still ends the loop.
					if (!sessionContext.isViewOnly()) {
						for (ProcessModelParameter parameter : actData.getOutputParams()) {
							String name = parameter.getName();
							String value = reply.getParameters().get(name);
							// A value is written when it is non-empty or when the parameter is not
							// optional. An unchecked checkbox is not submitted by browsers, so a
							// mandatory boolean gets Boolean.valueOf(null), which is false.
							if ((value != null && !value.equals("")) || 
									!parameter.isOptional()) {
								switch (parameter.getDataType()) {
									case STRING:
										actData.writeOutputString(name, value);
										break;
										
									case BOOLEAN:
										actData.writeOutputBoolean(name, Boolean.valueOf(value));
										break;
										
									case USERDEFINED:
										// A missing value is written as null and, like a missing
										// string, leaves the parameter ignored.
										if (value == null) {
											actData.writeOutputUDT(name, (UDTValue) null);
											break;
										}
										// The submitted text is encoded with the platform default
										// charset.
										byte[] stream = value.getBytes();
										String userDefinedType = 
												parameter.getUDTName();
										UDTValue udtValue = 
												new ADEPT2UDTValue(userDefinedType, 
																   stream);
										actData.writeOutputUDT(name, udtValue);
										break;
										
									default:
										String msg = String.format(
												"The parameter '%s' has type '%s' which " +
												"is not supported. Aborting activity.", 
												parameter.getName(), 
												parameter.getDataType());
										// The browser gets a 500 answer before the exception ends
										// the activity.
										htmlContext.setFinalResponse(
												new HTMLContext.Response(500, msg));
										throw new ApplicationEnvironmentException(
												"Environment can't handle type " + 
												parameter.getDataType(), 
												-401001L);
								}
							}
						}
					}
					// End the application in case all parameters have been written
					break;
				} // else continue processing
				logger.finest("Finished handling the request");
			} catch (InterruptedException e) {
				logger.finest("Caught interrupt, calling dispatch.");
				sessionContext.getRuntimeEnvironment().dispatch();
				logger.finest("Dispatch called, got signal " + signal);
				// signal keeps its initial value unless close() or kill() ran, possibly during
				// dispatch(). Any other value also falls through and the loop goes on waiting.
				if (signal == Integer.MIN_VALUE) {
					// dispatch processed an event or a timeout occurred
					continue;  // restart the while loop
				} else if (signal == 7) {
					// close() called, end the application without any error.
					sessionContext.getRuntimeEnvironment().applicationClosed();
					break;
				} else if (signal == 7168) {
					// The activity was killed by AF2, cancel activity.
					String msg = "The activity has been killed from the outside. Aborting.";
					// The browser gets a 410 answer before the exception ends the activity.
					htmlContext.setFinalResponse(
							new HTMLContext.Response(410, msg));
					throw new ApplicationFailedException(msg, "", 1800000L);
				}
			}
			logger.finest("while(true) still active...");
		} // while(true)

		// Reached only after Confirm or close(); kill and unsupported types leave by exception.
		String msg = "<html><head><title>Thank you!</title></head>" +
				"<body>Your input has been logged. You may now close this window. </body></html>";
		htmlContext.setFinalResponse(
				new HTMLContext.Response(202, 
						MediaType.TEXT_HTML, msg));
		// Everything done: Close the GUI and the activity
		logger.finest("Calling application closed.");
		sessionContext.getRuntimeEnvironment().applicationClosed();
	}

	/**
	 * Tells the environment to stop working on the activity instance.
	 * 
	 * @return true in this implementation if the close function was executed
	 *         successfully
	 */
	public boolean close() {
		// run() reads this value after dispatch() and ends without error.
		signal = 7;
		return true;
	}
	
	/**
	 * Tells the environment to forcefully stop working on the activity instance.
	 * 
	 * @return true in this implementation if the kill function was executed
	 *         successfully
	 */
	public boolean kill() {
		// run() reads this value after dispatch() and fails the activity.
		signal = 7168;
		return true;
	}

	/**
	 * Provides an ordered set of input and output parameters to make sure that
	 * the order of parameters is repeated for the output.
	 */
	private static class ParameterComparator implements 
			Comparator<ProcessModelParameter>, Serializable {
		
		private static final long serialVersionUID = -7457548142336872773L;

		/**
		 * Compares two parameters by first comparing their position configuration
		 * setting (parameter "position") and second their names.
		 * 
		 * @param o1 The first parameter to compare
		 * @param o2 The second parameter to compare
		 * @return An integer indicating if o1 is smaller, larger or the same as o2.
		 */
		@Override
		public int compare(ProcessModelParameter o1, ProcessModelParameter o2) {
			int nameCompare = o1.getName().compareTo(o2.getName());

			String o1Pos = o1.getConfiguration().getString("position");
			String o2Pos = o2.getConfiguration().getString("position");
			
			int positionCompare = 0;
			
			if (o1Pos != null && o2Pos != null) {
				// Positions decide only when both parameters define one, otherwise the names
				// decide. Each position must parse as an int or a NumberFormatException ends the
				// sort. Example: positions "2" and "10" give -8, so the first sorts earlier.
				positionCompare = Integer.parseInt(o1Pos) - Integer.parseInt(o2Pos);
			}

			if (positionCompare != 0) {
				return positionCompare;
			} else {
				// A result of 0 makes the TreeSet treat both parameters as one and keep only the
				// first, so parameters with equal position and equal name are listed once.
				return nameCompare;
			}
		}
	}
	
}
