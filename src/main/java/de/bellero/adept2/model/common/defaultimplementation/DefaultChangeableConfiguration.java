package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ChangeableConfiguration;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;

import java.net.URI;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * All typed setters store their values through setString. The fixed check, and any subclass
 * override of setString, therefore applies to every setter.
 */
public class DefaultChangeableConfiguration extends DefaultConfiguration implements ChangeableConfiguration {

	/** Serial version UID */
	private static final long	serialVersionUID	= 5616926902751634261L;

	public DefaultChangeableConfiguration() {
		// The only single-argument constructor takes a template, so null gives empty values, fixed
		// set and origin IDs.
		this(null);
	}

	/**
	 * Creates a configuration based on a specified set of configuration entries and a subset of them which are marked
	 * as fixed. Values and fixedness is thereby passed into according data structures. For both, if passed sets are
	 * <code>null</code>, initializing empty sets of the particular type are created.
	 * 
	 * @param values
	 *            the configuration entries with their values.
	 * 
	 * @param fixed
	 *            the set of configuration entries that are marked as fixed
	 */
	public DefaultChangeableConfiguration(Map<String, String> values, Set<String> fixed) {
		super(values, fixed);
	}

	/**
	 * Creates a configuration based on a specified template. Every value is simply copied into map of constant values
	 * found in {@link DefaultConfiguration}.
	 * 
	 * @param template
	 *            the filled configuration object where values are taken from.
	 */
	public DefaultChangeableConfiguration(Configuration template) {
		super(template);
	}

	@Override
	public void setBoolean(String entryName, boolean value) {

		ArgChecks.notNull(entryName, "entryName");
		// The boolean is stored as its string form and read back through the parent's parsing
		// getters.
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

		// A fixed entry rejects new values with IllegalStateException.
		if (isFixed(entryName)) {
			String msg = "The configuration entry '%s' is fixed!";
			msg = String.format(msg, entryName);
			throw new IllegalStateException(msg);
		}

		// Origin IDs are not touched, so an earlier origin ID for this name remains.
		values.put(entryName, value);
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
		setString(entryName, ConfigurationTools.toString(value));
	}

	@Override
	public void remove(String entryName) {

		ArgChecks.notNull(entryName, "entryName");
		// This has no fixed check. The fixed flag and the origin ID of the name are left as they
		// are.
		values.remove(entryName);
	}

}
