/*
 * Writable view over a Commons Configuration: setters pass straight to setProperty and remove to
 * clearProperty, with no argument checks. Boolean, integer and float values are stored as boxed
 * objects, while URI, Date and byte array values are first turned into strings by
 * ConfigurationTools.
 */
package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ChangeableConfiguration;
import de.bellero.adept2.util.ConfigurationTools;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.configuration2.Configuration;

/**
 * A default implementation of {@link ChangeableConfiguration}, that "wraps" a
 * {@link org.apache.commons.configuration2.Configuration Commons Configuration}.
 */
public class DefaultChangeableConfigurationWrapper extends DefaultConfigurationWrapper implements ChangeableConfiguration {

	private static final long serialVersionUID = -4767710401747722788L;


	/**
	 * The wrapped configuration is held by reference, so writes here are visible to every other
	 * holder of it.
	 */
	public DefaultChangeableConfigurationWrapper(Configuration configuration, String id) {
		super(configuration, id);
	}


	@Override
	public void setBoolean(String entryName, boolean value) {
		// setProperty replaces any value already stored under the key. Fixed
		// status is never checked, since the wrapper reports no entry as fixed.
		configuration.setProperty(entryName, value);
	}

	@Override
	public void setInteger(String entryName, long value) {
		// Stored as a Long object, which getInteger reads back through getLong.
		configuration.setProperty(entryName, value);
	}

	@Override
	public void setFloat(String entryName, double value) {
		configuration.setProperty(entryName, value);
	}

	@Override
	public void setString(String entryName, String value) {
		configuration.setProperty(entryName, value);
	}

	@Override
	public void setURI(String entryName, URI value) {
		// A null URI is passed on as a null property instead of being converted.
		String stringValue = null;
		if(value != null) {
			stringValue = ConfigurationTools.toString(value);
		}
		configuration.setProperty(entryName, stringValue);
	}

	@Override
	public void setDate(String entryName, Date value) {
		String stringValue = null;
		if(value != null) {
			stringValue = ConfigurationTools.toString(value);
		}
		configuration.setProperty(entryName, stringValue);
	}

	@Override
	public void setUDT(String entryName, byte[] value) {
		String stringValue = null;
		if(value != null) {
			stringValue = ConfigurationTools.toString(value);
		}
		configuration.setProperty(entryName, stringValue);
	}

	@Override
	public void remove(String entryName) {
		// Deletes the key from the wrapped configuration.
		configuration.clearProperty(entryName);
	}
}
