package de.bellero.adept2.extensions.tools.environments;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.StringTools;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Locale;

/**
 * Implements the ADEPT<sup>2</sup> execution control component "StringFormatComponent".
 * For each OUT parameter this execution control component reads a format string, either from the
 * IN parameter of the same name or from the configuration of the OUT parameter, formats it with
 * the format arguments and writes the result to the OUT parameter.
 */
public class StringFormatComponent extends AbstractStringFormatComponent {

    /** The name of the ADEPT2 execution control component. */
    public static final String EC_NAME = "de.bellero.tools.StringFormat";

    /** The name of the ADEPT2 configuration property for the (optional) format string. */
	public static final String PCONF_OUT_FORMAT_STRING = "FormatString";

    /** The name of the ADEPT2 configuration property for the (optional) encoding of an OUT parameter. */
	public static final String PCONF_OUT_ENCODING = "Encoding";

	/**
	 * Creates an instance of an execution control component.
	 * 
	 * @param an_activity_instance the associated activity instance
	 */
	public StringFormatComponent(ActivityInstance an_activity_instance) {
		// The caller supplies the activity instance; the superclass keeps it as activityInstance,
		// which run() reads for the configuration and parameters.
		super(an_activity_instance);
	}

	/**
	 * Initializes the execution control component.
	 * 
	 * @param a_session_ctx the surrounding session context
	 */
	@Override
	public void init(SessionContext a_session_ctx) {
		super.init(a_session_ctx);
	}

	/**
	 * Formats the format string of each OUT parameter and stores the result in the OUT parameter.
	 */
	@Override
	public void run() {
		// The locale and format style are resolved once and then shared by every OUT parameter.
		ActivityConfiguration atc = activityInstance.getConfiguration();
		// determine the locale and the format style according to the activity configuration
		Locale locale = LocaleTools.parseLocaleString(atc.getString("FormatLocale"));
		// A missing FormatLocale, or one the parser maps to null, falls back to the JVM default
		// locale.
		if (locale == null) {
			locale = Locale.getDefault();
		}

		FormatStyle formatStyle = null;
		// If FormatStyle is absent, or fromToken yields null for the token, printf-style
		// formatting is used.
		if (atc.getString("FormatStyle") != null) {
			formatStyle = FormatStyle.fromToken(atc.getString("FormatStyle"));
		}
		if (formatStyle == null) {
			formatStyle = FormatStyle.PRINTF_FORMATTER;
		}

		// read the format arguments
		Object[] formatArgs = getFormatArguments();

		// read and process the format string parameters
		Collection<ProcessModelParameter> outParams = activityInstance.getParameters(ActivityConstants.AccessType.WRITE);
		for (ProcessModelParameter outParam : outParams) {
			// An IN parameter with the same name overrides the configured FormatString. This holds
			// only if it is STRING-typed and its value is non-null.
			ProcessModelParameter iParam = activityInstance.getParameter(outParam.getName(), ActivityConstants.AccessType.READ);
			try {
				String formatString = null;
				if (iParam != null && iParam.getDataType() == ProcessConstants.AdeptDataType.STRING) {
					formatString = sessionContext.getDataContext().retrieveStringParameterValue(iParam.getName());
				}

				if (formatString == null) {
					// determine the format string to use according to the configuration of the output parameter
					formatString = outParam.getConfiguration().getString(PCONF_OUT_FORMAT_STRING);
				}

				// OUT parameters with no format string from either source are skipped and never
				// written.
				if (formatString != null) {
					// process the arguments on the format string
					String formattedString = format(formatStyle, formatString, locale, formatArgs);

					// set the formatted string in the output parameter
					switch (outParam.getDataType()) {
					case STRING:
						sessionContext.getDataContext().storeStringParameterValue(outParam.getName(), formattedString);
						break;
					// A USERDEFINED output receives the formatted text as bytes in the configured
					// encoding, wrapped in a UDT value of that parameter's UDT name.
					case USERDEFINED:
						String encoding = outParam.getConfiguration().getString(PCONF_OUT_ENCODING);
						// default to UTF-8 if no encoding was specified
						if (encoding == null) {
							encoding = "UTF-8";
						}
						try {
							// get byte array with specified encoding
							byte[] encodedString = StringTools.toByteArray(formattedString, encoding);
							UDTValue udtValue = new ADEPT2UDTValue(outParam.getUDTName(), encodedString);
							sessionContext.getDataContext().storeUDTParameterValue(outParam.getName(), udtValue);
						} catch (UnsupportedEncodingException ex) {
							String msg = "The encoding at output parameter '%s' is not supported.";
							msg = String.format(msg, outParam.getName());
							throw new ApplicationEnvironmentException(msg, 0, ex);
						}
						break;
					// Any other output type aborts the run. OUT parameters handled earlier in the
					// loop keep the values already stored.
					default:
						String msg = "Output parameters must either be STRING or USERDEFINED!";
						throw new ApplicationEnvironmentException(msg, 0);
					}
				}
			} catch (InvalidDataTypeException ex) {
				String msg = "A parameter in the provided data context did not have the expected data type!";
				throw new ApplicationEnvironmentException(msg, 0, ex);
			} catch (NoSuchParameterException ex) {
				String msg = "An expected parameter was not found in the provided data context!";
				throw new ApplicationEnvironmentException(msg, 0, ex);
			} catch (FormatException ex) {
				String msg = "The parameterised string could not be successfully formatted!";
				throw new ApplicationFailedException(msg, null, 0, ex);
			}
		}

		// Reached only if every OUT parameter was processed without an exception.
		sessionContext.getRuntimeEnvironment().applicationClosed();
	}
}
