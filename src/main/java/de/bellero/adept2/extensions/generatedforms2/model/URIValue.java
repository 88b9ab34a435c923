/*
 * Wraps a java.net.URI as an ADEPT URI value. It widens the null check so that an empty URI counts
 * as null, and parseValue turns strings into URIs.
 */
package de.bellero.adept2.extensions.generatedforms2.model;

import de.bellero.adept2.extensions.generatedforms2.databinding.ParseException;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Logger;

import org.eclipse.core.databinding.validation.ValidationStatus;

/**
 * Implementation for {@link URI} values.
 */
public class URIValue extends ADEPTValue<URI> {
	
	private static final long serialVersionUID = 8198184645140430206L;
	
	public URIValue(URI v, boolean isNull, boolean nullAllowed, Logger logger) {
		super(URI.class, ProcessConstants.AdeptDataType.URI, v, isNull, nullAllowed, logger);
		logger.finer(String.format("Created URI value: %snull, %s", (isNull ? "" : "not "), (isNull ? "" : v)));	
	}	
	
	/**
	 * Besides a null reference, a URI whose ASCII form is empty counts as null, so the default
	 * value URI.create("") below is itself reported as null.
	 */
	@Override
	protected boolean isNull(URI value) {
		boolean ret = super.isNull(value);
		if (!ret) {
			ret = ((value.toASCIIString().length() <= 0));
		}
		return ret;
	}
	
	@Override
	protected URI getDefaultNullValue() {
		return URI.create("");
	}
	
	@Override
	public URI parseValue(Object value) throws ParseException {
		logger.finest(String.format("Trying to parse URI value %s.", value));
		URI ret;
		if (value == null || value instanceof URI) {
			ret = (URI) value;
		} else if (value instanceof String) {
			try {
				// The URI constructor enforces RFC 2396 syntax, e.g. "a b" fails because of the
				// space and becomes an ERROR status; an empty string yields an empty URI, which
				// isNull treats as null.
				ret = new URI((String) value);
			} catch (URISyntaxException urie) {
				throw new ParseException(ValidationStatus.error(urie.getMessage(), urie));
			}
		} else if (value instanceof URIValue) {
			ret = ((URIValue) value).doGetValue();
		} else { 
			String message = String.format("Cannot convert from '%1$s' to 'URI'.", value.getClass().getSimpleName());
			throw new ParseException(ValidationStatus.cancel(message));
		}
			
		logger.finer(String.format("Successfully parsed URI value %s to %s.", value, ret));
		return ret;
	}

	@Override
	public Class<?>[] getSupportedSourceTypes() {
		// No Number type is listed, matching parseValue.
		Class<?>[] ret = new Class<?>[] {URI.class, String.class, URIValue.class};
		return ret;
	}
}
