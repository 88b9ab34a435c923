package de.bellero.adept2.model.common.systemdata;

import de.bellero.adept2.model.common.ModelLocalisation;
import de.bellero.adept2.model.common.paramref.ParameterRefReplacer;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Locale;
import java.util.Map;

/**
 * Basic implementation of a system data formatter. This implementation
 * supports the replacement of custom and standard parameter references
 * within a parameterised string by the respective parameter values.
 * 
 * 
 */
public class BasicSystemDataFormatter extends AbstractSystemDataFormatter {
	
	/**
	 * Create a basic system data formatter.
	 */
	public BasicSystemDataFormatter(){
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String format(String parameterisedString, Map<String, Serializable> parameterValues, Locale locale) {


		ArgChecks.notNull(parameterisedString, "parameterisedString");
		ArgChecks.notNull(parameterValues, "parameterValues");

		ParameterRefReplacer formatter = SystemDataTools.getReplacer(parameterisedString);

		// Each reference needs a mapping entry of the matching type; a missing or mistyped one
		// aborts the whole formatting with IllegalArgumentException, leaving no partial result.
		while (formatter.findNext()) {

			ensureValuePresent(formatter.getName(), parameterValues);
			Serializable value = parameterValues.get(formatter.getName());

			ensureCorrectType(formatter.getDataType(), formatter.getUdtName(), value);

			// A null value is shown as a localised text in angle brackets rather than the word
			// "null".
			if (value == null) {
				String str = ModelLocalisation.get(locale, 0);
				formatter.replaceWith("<" + str + ">");
				continue;
			}

			final String replacement;
			// Only dates are localised, using a medium date and a short time; all other values use
			// toString, so numbers ignore the locale.
			if (formatter.getDataType() == ProcessConstants.AdeptDataType.DATE) {
				// a null locale stands for the default locale
				DateFormat dateFormat = DateFormat.getDateTimeInstance(
						DateFormat.MEDIUM, DateFormat.SHORT, locale == null ? Locale.getDefault() : locale);
				replacement = dateFormat.format(value);
			} else {
				replacement = value.toString();
			}

			formatter.replaceWith(replacement);
		}

		return formatter.getProcessedString();
	}
}
