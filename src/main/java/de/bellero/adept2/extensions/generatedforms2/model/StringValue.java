/*
 * Wraps a String as an ADEPT STRING value with the empty string as its null default. parseValue
 * accepts only null, strings and other StringValues and performs no conversion from numbers or
 * other types.
 */
package de.bellero.adept2.extensions.generatedforms2.model;

import de.bellero.adept2.extensions.generatedforms2.databinding.ParseException;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.util.logging.Logger;

import org.eclipse.core.databinding.validation.ValidationStatus;

/** 
 * Implementation for {@link String} values.
 */
public class StringValue extends ADEPTValue<String> {
	
	private static final long serialVersionUID = -6715113165183587767L;

	public StringValue(String v, boolean isNull, boolean nullAllowed, Logger logger) {
		super(String.class, ProcessConstants.AdeptDataType.STRING, v, isNull, nullAllowed, logger);
		String value;
		// Only a preview of the value is logged. When isNull is false, v must not be null, because
		// its length is read.
		if (isNull) {
			value = "";
		} else {
			int length = 40;
			// Short strings keep their full length, e.g. a 12-character value is logged whole and
			// a 100-character one as its first 40 characters.
			if (v.length() < 40) {
				length = v.length();
			}
	
			value = v.substring(0, length);
		}
		logger.finer(String.format("Created String value: %snull, %s", (isNull ? "" : "not "), (isNull ? "" : value)));
	}
	
	@Override
	protected String getDefaultNullValue() {
		return "";
	}

	@Override
	public String parseValue(Object value) throws ParseException {
		logger.finest(String.format("Trying to parse String value %s.", value));
		String ret;
		if (value == null || value instanceof String) {
			ret = (String) value;
		} else if (value instanceof StringValue) {
			ret = ((StringValue) value).doGetValue();
		} else { 
			// Any other type, numbers included, is rejected with a CANCEL status.
			String message = String.format("Cannot convert from '%1$s' to 'String'.", value.getClass().getSimpleName());
			throw new ParseException(ValidationStatus.cancel(message));
		}
			
		logger.finer(String.format("Successfully parsed String value %s to %s.", value, ret));
		return ret;
	}

	@Override
	public Class<?>[] getSupportedSourceTypes() {
		Class<?>[] ret = new Class<?>[] {String.class, StringValue.class};
		return ret;
	}
}
