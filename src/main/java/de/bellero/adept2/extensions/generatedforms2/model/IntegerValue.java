/*
 * Wraps a Long as an ADEPT INTEGER value with 0 as its null default, and converts Longs, other
 * Numbers, locale-formatted strings and other IntegerValues to a Long in parseValue.
 */
package de.bellero.adept2.extensions.generatedforms2.model;

import de.bellero.adept2.extensions.generatedforms2.databinding.ParseException;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.text.NumberFormat;
import java.util.logging.Logger;

import org.eclipse.core.databinding.validation.ValidationStatus;

/** 
 * Implementation for {@link Long} values.
 */
public class IntegerValue extends ADEPTValue<Long> {
	
	private static final long serialVersionUID = -2550450229820619469L;
	
	public IntegerValue(Long v, boolean isNull, boolean nullAllowed, Logger logger) {
		super(Long.class, ProcessConstants.AdeptDataType.INTEGER, v, isNull, nullAllowed, logger);
		logger.finer(String.format("Created Long value: %snull, %s", (isNull ? "" : "not "), (isNull ? "" : v)));
	}
	
	@Override
	protected Long getDefaultNullValue() {
		return 0L;
	}

	@Override
	public Long parseValue(Object value) throws ParseException {
		logger.finest(String.format("Trying to parse Long value %s.", value));
		Long ret;
		if (value == null || value instanceof Long) {
			ret = (Long) value;
		} else if (value instanceof Number) {
			// Fractions are truncated toward zero, e.g. a Double 3.9 becomes 3 and -3.9 becomes
			// -3.
			ret = ((Number) value).longValue();
		} else if (value instanceof String) {
			try {
				// Parses with the default locale, which may yield a Double that longValue then
				// truncates, so "2.7" in an English locale becomes 2; text without a leading
				// number becomes an ERROR status.
				Number parsedNumber = NumberFormat.getInstance().parse((String) value);
				ret = parsedNumber.longValue();
				
			} catch (java.text.ParseException pe) {
				throw new ParseException(ValidationStatus.error(pe.getMessage(), pe));
			}
		} else if (value instanceof IntegerValue) {
			ret = ((IntegerValue) value).doGetValue();
		} else { 
			// Unsupported types give a CANCEL status rather than ERROR.
			String message = String.format("Cannot convert from '%1$s' to 'Integer'.", value.getClass().getSimpleName());
			throw new ParseException(ValidationStatus.cancel(message));
		}
			
		logger.finer(String.format("Successfully parsed Long value %s to %s.", value, ret));
		return ret;
	}

	@Override
	public Class<?>[] getSupportedSourceTypes() {
		// Must stay in step with the branches of parseValue.
		Class<?>[] ret = new Class<?>[] {Long.class, Number.class, String.class, IntegerValue.class};
		return ret;
	}
}
