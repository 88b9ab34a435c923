/*
 * Mutable configuration that keeps every entry as a string in the inherited values map. Each typed
 * setter checks its arguments, converts the value with ConfigurationTools and hands it to
 * setString. That method is the one place that refuses fixed names and writes the map, so a
 * subclass overriding setString governs all the setters.
 */
package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ChangeableConfiguration;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * A default implementation of {@link ChangeableConfiguration}.
 */
public class DefaultChangeableConfiguration extends DefaultConfiguration implements ChangeableConfiguration {

	/**
	 * Ensures backwards binary compatibility (see Java specification)
	 */
	private static final long serialVersionUID = 5616926902751634261L;


	public DefaultChangeableConfiguration() {
		this((ChangeableConfiguration) null);
	}

	/**
	 * Values and fixed names are copied by the superclass; origin IDs start empty.
	 */
	public DefaultChangeableConfiguration(Map<String, String> values, Set<String> fixed) {
		super(values, fixed);
	}

	/**
	 * <b>NOTE: It is not checked if the values from <code>template</code> are valid!</b>
	 */
	public DefaultChangeableConfiguration(Configuration template) {
		super(template);
	}


	@Override
	public void setBoolean(String entryName, boolean value) {
		ArgChecks.notNull(entryName, "entryName");
		setString(entryName, ConfigurationTools.toString(value));
	}

	@Override
	public void setInteger(String entryName, long value) {
		ArgChecks.notNull(entryName, "entryName");
		setString(entryName, ConfigurationTools.toString(value));
	}

	@Override
	public void setFloat(String entryName, double value) {
		ArgChecks.notNull(entryName, "entryName");
		setString(entryName, ConfigurationTools.toString(value));
	}

	@Override
	public void setString(String entryName, String value) {
		ArgChecks.notNull(entryName, "entryName");
		ArgChecks.notNull(value, "value");
		// The check comes before the write, so when this throws, a fixed entry keeps its value and
		// the map is unchanged.
		if(isFixed(entryName)) {
			String msg = "The configuration entry '%s' is fixed!";
			msg = String.format(msg, entryName);
			throw new IllegalStateException(msg);
		}
		// A repeated name overwrites the old value. Null values are refused above, so deleting an
		// entry must go through remove.
		this.values.put(entryName, value);
	}

	@Override
	public void setURI(String entryName, URI value) {
		ArgChecks.notNull(entryName, "entryName");
		ArgChecks.notNull(value, "value");
		setString(entryName, ConfigurationTools.toString(value));
	}

	@Override
	public void setDate(String entryName, Date value) {
		ArgChecks.notNull(entryName, "entryName");
		ArgChecks.notNull(value, "value");
		setString(entryName, ConfigurationTools.toString(value));
	}

	@Override
	public void setUDT(String entryName, byte[] value) {
		ArgChecks.notNull(entryName, "entryName");
		ArgChecks.notNull(value, "value");
		try {
			// The conversion declares IOException, which is rethrown unchecked with the entry name
			// and the bytes in the message.
			setString(entryName, ConfigurationTools.toString(value));
		} catch (IOException ioe) {
			String msg = "Cannot set value of UDT entry '%s' to '%s'. Encoding to Base64 failed.";
			msg = String.format(msg, entryName, Arrays.toString(value));
			throw new RuntimeException(msg, ioe);
		}
	}

	/**
	 * Does not consult the fixed set and leaves fixed names and origin IDs as they were; a missing
	 * name changes nothing.
	 */
	@Override
	public void remove(String entryName) {
		ArgChecks.notNull(entryName, "entryName");
		this.values.remove(entryName);
	}
}
