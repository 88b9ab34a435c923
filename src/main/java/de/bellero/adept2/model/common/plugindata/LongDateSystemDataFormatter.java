/*
 * Replaces every parameter reference in a string with that parameter's value, writing dates as
 * their millisecond count so that the result reads back as a long. It drives a replacer over all
 * references and checks each value through the inherited helpers. It returns the processed string
 * once the replacer reports no further match.
 */
package de.bellero.adept2.model.common.plugindata;

import de.bellero.adept2.model.common.paramref.ParameterRefReplacer;
import de.bellero.adept2.model.common.systemdata.AbstractSystemDataFormatter;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Formats dates as milliseconds since the epoch and all other values by their string form, so
 * that the result can be read back as number, e.g. for the dates of plug-in data.
 */
public class LongDateSystemDataFormatter extends AbstractSystemDataFormatter {

	public LongDateSystemDataFormatter() {
	}

	@Override
	public String format(String parameterisedString, Map<String, Serializable> parameterValues, Locale locale) {
		ArgChecks.notNull(parameterisedString, "parameterisedString");
		ArgChecks.notNull(parameterValues, "parameterValues");

		// The replacer considers references of every data type.
		ParameterRefReplacer replacer = SystemDataTools.getReplacer(parameterisedString);
		while (replacer.findNext()) {
			ensureValuePresent(replacer.getName(), parameterValues);
			Serializable value = parameterValues.get(replacer.getName());
			// The type is checked before the null test, so the helper sees null values too.
			ensureCorrectType(replacer.getDataType(), replacer.getUdtName(), value);
			if (value == null) {
				// no value: the reference is kept
				continue;
			}
			if (replacer.getDataType() == ProcessConstants.AdeptDataType.DATE) {
				// A date one second after the epoch becomes "1000".
				replacer.replaceWith(Long.toString(((Date) value).getTime()));
			} else {
				replacer.replaceWith(value.toString());
			}
		}
		// The string is complete here only because the loop ran until findNext returned false,
		// which appended the tail.
		return replacer.getProcessedString();
	}
}
