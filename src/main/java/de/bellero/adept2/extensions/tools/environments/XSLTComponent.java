/*
 * Transforms an XML document with an XSL stylesheet and stores the result in an output parameter.
 * The stylesheet comes from base64 text in the activity configuration or, failing that, from a URL
 * in the configuration. The XML is parsed from the "inputXML" parameter, which may be a STRING or
 * a user-defined value. The transformed bytes go to "outputXML" as a string or as a user-defined
 * value. Only after all of this succeeds does run() report the application as closed. The
 * lifecycle callbacks do nothing and return false.
 */
package de.bellero.adept2.extensions.tools.environments;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * This execution environment performs XSL transformations on XML data provided
 * by an input parameter.
 */
public class XSLTComponent extends ExecutionEnvironment {
	/** The name of the component in the ADEPT2 component catalogue */
	public static final String EC_NAME = "de.bellero.xml.XSLT";

	/**
	 * Optional STRING activity configuration parameter containing base64 encoded
	 * XSL stylesheet
	 */
	public static final String ATC_STYLESHEET = "Stylesheet";

	/**
	 * Optional STRING activity configuration parameter with the URI from where to
	 * retrieve the stylesheet
	 */
	public static final String ATC_STYLESHEET_URI = "StylesheetURI";

	/**
	 * The name of the required activity input parameter containing the XML document
	 */
	public static final String PARAM_IN_XML = "inputXML";

	/**
	 * The name of the required activity output parameter receiving the XML
	 * document
	 */
	public static final String PARAM_OUT_XML = "outputXML";

	/**
	 * Creates this standard component.
	 * 
	 * @param a_activity_instance The activity instance associated with this tool
	 *                            component
	 */
	public XSLTComponent(ActivityInstance a_activity_instance) {
		super(a_activity_instance);
	}

	@Override
	public void run() {
		String stylesheetUri;

		// get the configuration
		ActivityConfiguration atc = activityInstance.getConfiguration();
		// No initial value is needed: every branch below either assigns xslInput or throws, so the
		// compiler's definite-assignment check passes.
		StreamSource xslInput;

		// check the parameters of the configuration
		String stylesheet = atc.getString(XSLTComponent.ATC_STYLESHEET);
		stylesheetUri = atc.getString(XSLTComponent.ATC_STYLESHEET_URI);

		// The inline stylesheet takes precedence, so when both properties are set, the URI is
		// never read.
		if (stylesheet != null) {
			try {
				// The whole stylesheet is decoded into memory before the transformation reads it.
				xslInput = new StreamSource(new ByteArrayInputStream(Base64.decode(stylesheet)));
			} catch (IOException e) {
				String msg = "Could not decode the XSLT stylesheet!";
				throw new ApplicationEnvironmentException(msg, 0);
			}
		} else if (stylesheetUri != null) {
			try {
				// The stylesheet stream is opened here, before the input XML is read, so a failure
				// on the input parameter further down leaves this stream already opened.
				xslInput = new StreamSource(new URL(stylesheetUri).openStream());
			} catch (MalformedURLException e) {
				String msg = "The specified URL for the XSLT stylesheet is not valid!";
				throw new ApplicationEnvironmentException(msg, 0);
			} catch (IOException e) {
				String msg = "Could not load the XSLT stylesheet!";
				throw new ApplicationEnvironmentException(msg, 0);
			}
		} else {
			// With neither property set, run() throws before any parameter is read, so nothing is
			// written.
			String msg = "No XSLT stylesheet specified!";
			throw new ApplicationEnvironmentException(msg, 0);
		}

		// get the input parameter
		DataContext dataContext = sessionContext.getDataContext();

		ProcessModelParameter xmlInputParam = activityInstance.getParameter(XSLTComponent.PARAM_IN_XML,
				ActivityConstants.AccessType.READ);
		Document xmlInput;
		try {
			// The declared data type of the input parameter, not the stored value, decides which
			// retrieval method is used.
			switch (xmlInputParam.getDataType()) {
			case STRING: {
				String xml = dataContext.retrieveStringParameterValue(XSLTComponent.PARAM_IN_XML);

				xmlInput = XMLHelperTools.getDocumentFromString(xml, null);
				break;
			}

			case USERDEFINED: {
				UDTValue xml = dataContext.retrieveUDTParameterValue(XSLTComponent.PARAM_IN_XML);

				// User-defined values are parsed from their raw byte stream, so any encoding
				// declared in the XML itself governs how it is parsed.
				xmlInput = XMLHelperTools.getDocumentFromStream(xml.getValueAsStream());
				break;
			}

			// Other data types are rejected even when a value is present.
			default:
				String msg = "XML parameter has illegal type: %s";
				msg = String.format(msg, xmlInputParam.getDataType());
				throw new ApplicationEnvironmentException(msg, 0);
			}

		} catch (InvalidDataTypeException ex) {
			String msg = "Unexpected data type %s of input parameter '%s'!";
			msg = String.format(msg, ex.getActualDataType(), xmlInputParam.getName());
			// The numeric codes tell failures apart: -401001 is a wrong data type and -401000 is a
			// missing parameter. Both are reused for the output parameter below.
			throw new ApplicationEnvironmentException(msg, -401001L, ex);
		} catch (NoSuchParameterException ex) {
			String msg = "The expected input parameter '%s' is missing!";
			msg = String.format(msg, xmlInputParam.getName());
			throw new ApplicationEnvironmentException(msg, -401000L, ex);
		} catch (XMLFormatException e) {
			String msg = "An XMLFormatException occurred while trying to retrieve the value of input parameter '%s'!";
			msg = String.format(msg, xmlInputParam.getName());
			// A parse failure (123009) is kept separate from an I/O failure (123003), so callers
			// can tell malformed XML from a read error.
			throw new ApplicationEnvironmentException(msg, 123009L, e);
		} catch (IOException e) {
			String msg = "An IOException occurred while trying to retrieve the value of input parameter '%s'!";
			msg = String.format(msg, xmlInputParam.getName());
			throw new ApplicationEnvironmentException(msg, 123003L, e);
		}

		// transform and store the result in the output parameter
		ProcessModelParameter xmlOutputParam = activityInstance.getParameter(XSLTComponent.PARAM_OUT_XML,
				ActivityConstants.AccessType.WRITE);

		try {
			// The entire transformation result is buffered in memory. This happens before the
			// output type is checked, so an illegal output type is only found after the
			// transformation has run.
			ByteArrayOutputStream xmlOutput = XMLHelperTools.getOutputStreamForDocument(xmlInput, xslInput);

			switch (xmlOutputParam.getDataType()) {
			case STRING:
				// TODO: optimize; unnecessary steps
				String outputString = XMLHelperTools
						.getXMLStringForInputStream(new ByteArrayInputStream(xmlOutput.toByteArray()));
				// For a STRING output, the buffered bytes are read back through the helper to
				// produce the string.
				dataContext.storeStringParameterValue(XSLTComponent.PARAM_OUT_XML, outputString);
				break;

			case USERDEFINED:
				// For a USERDEFINED output, the transformed bytes are stored unchanged under the
				// output parameter's UDT name.
				UDTValue udt = new ADEPT2UDTValue(xmlOutputParam.getUDTName(), xmlOutput.toByteArray());

				dataContext.storeUDTParameterValue(XSLTComponent.PARAM_OUT_XML, udt);
				break;
			default:
				String msg = "Transformation output parameter has illegal type: %s";
				msg = String.format(msg, xmlOutputParam.getDataType());
				throw new ApplicationEnvironmentException(msg, 0);
			}

		} catch (IOException e) {
			String msg = "An IOException occurred while trying to store the value of output parameter '%s'!";
			msg = String.format(msg, xmlOutputParam.getName());
			throw new ApplicationEnvironmentException(msg, 123003L, e);
		} catch (InvalidDataTypeException ex) {
			String msg = "Unexpected data type %s of output parameter '%s'!";
			msg = String.format(msg, ex.getActualDataType(), xmlOutputParam.getName());
			throw new ApplicationEnvironmentException(msg, -401001L, ex);
		} catch (NoSuchParameterException ex) {
			String msg = "The expected output parameter '%s' is missing!";
			msg = String.format(msg, xmlOutputParam.getName());
			throw new ApplicationEnvironmentException(msg, -401000L, ex);
		}

		// This line is reached only on success, because every error path above throws. A failed
		// transformation therefore never reports the application as closed.
		sessionContext.getRuntimeEnvironment().applicationClosed();
	}

	@Override
	public boolean close() {
		// This declines the close request and records nothing. reset, signal, suspend and kill
		// below behave the same way, so run() always goes on to completion or to an exception.
		return false;
	}

	@Override
	public boolean reset() {
		return false;
	}

	@Override
	public boolean signal(int a_signal) {
		return false;
	}

	@Override
	public boolean suspend() {
		return false;
	}

	@Override
	public boolean kill() {
		return false;
	}
}
