/*
 * Wraps a Double as an ADEPT FLOAT value with 0.0 as its null default, and converts Doubles, other
 * Numbers, locale-formatted strings and other FloatValues to a Double in parseValue.
 */
package de.bellero.adept2.extensions.generatedforms2.model;

import de.bellero.adept2.extensions.generatedforms2.databinding.ParseException;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.text.NumberFormat;
import java.util.logging.Logger;

import org.eclipse.core.databinding.validation.ValidationStatus;

/**
 * Implementation for {@link Double} values.
 */
public class FloatValue extends ADEPTValue<Double> {
	
	private static final long serialVersionUID = -5087717584389774273L;
	
	public FloatValue(Double v, boolean isNull, boolean nullAllowed, Logger logger) {
		super(Double.class, ProcessConstants.AdeptDataType.FLOAT, v, isNull, nullAllowed, logger);
		logger.finer(String.format("Created Double value: %snull, %s", (isNull ? "" : "not "), (isNull ? "" : v)));
	}
	
	@Override
	protected Double getDefaultNullValue() {
		return 0.0;
	}

	/**
	 * Returns null for null input. An unsupported type yields a CANCEL status, while an unparsable
	 * string yields an ERROR status that carries the parse exception.
	 */
	@Override
	public Double parseValue(Object value) throws ParseException {
		logger.finest(String.format("Trying to parse Double value %s.", value));
		Double ret;
		if (value == null || value instanceof Double) {
			ret = (Double) value;
		} else if (value instanceof Number) {
			// Any other Number is converted, e.g. Integer 7 becomes 7.0.
			ret = ((Number) value).doubleValue();
		} else if (value instanceof String) {
			try {
				// Uses the default locale's separators, and parse may stop before the end of the
				// text, e.g. "2.5kg" in an English locale gives 2.5; only text without a leading
				// number throws.
				Number parsedNumber = NumberFormat.getInstance().parse((String) value);
				ret = parsedNumber.doubleValue();
				
			} catch (java.text.ParseException pe) {
				throw new ParseException(ValidationStatus.error(pe.getMessage(), pe));
			}
		} else if (value instanceof FloatValue) {
			ret = ((FloatValue) value).doGetValue();
		} else { 
			String message = String.format("Cannot convert from '%1$s' to 'Double'.", value.getClass().getSimpleName());
			throw new ParseException(ValidationStatus.cancel(message));
		}
			
		logger.finer(String.format("Successfully parsed Double value %s to %s.", value, ret));
		return ret;
	}

	@Override
	public Class<?>[] getSupportedSourceTypes() {
		// Lists the same source types that the branches of parseValue accept.
		Class<?>[] ret = new Class<?>[] {Double.class, Number.class, String.class, FloatValue.class};
		return ret;
	}
}
