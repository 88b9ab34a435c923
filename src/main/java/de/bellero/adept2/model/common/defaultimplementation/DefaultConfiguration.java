package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.HashCalc;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Values are kept as strings keyed by entry name. Each typed getter parses the stored string on
 * every call through ConfigurationTools.
 */
public class DefaultConfiguration implements Configuration {

	/** Serial version UID */
	private static final long		serialVersionUID	= -4997105620885902440L;

	protected HashMap<String, String>	values;
	protected HashSet<String>			fixed;
	/**
	 * Keyed by entry name; each value is the ID of the origin of that entry's value.
	 */
	protected HashMap<String, String>	sourceOriginIDs;

	public DefaultConfiguration() {
		// The only single-argument constructor takes a template, so null gives empty collections.
		this(null);
	}

	/**
	 * Creates a configuration based on a specified set of configuration entries and a subset of them which are marked as fixed. Values and fixedness is thereby passed into
	 * according data structures. For both, if passed sets are <code>null</code>, initializing empty sets of the particular type are created.
	 * 
	 * @param values
	 *        the configuration entries with their values.
	 * 
	 * @param fixed
	 *        the set of configuration entries that are marked as fixed
	 */
	public DefaultConfiguration(Map<String, String> values, Set<String> fixed) {
		setValues(values);
		setFixed(fixed);
		// No origins are known for values given this way.
		setConfigurationIDs(null);
	}

	/**
	 * Creates a configuration based on the specified values, fixed entries and origin identifiers.
	 * 
	 * @param values
	 *        the configuration entries with their values.
	 * @param fixed
	 *        the set of configuration entries that are marked as fixed
	 * @param sourceOriginIDs
	 *        A Map where each Key maps the ConfigurationEntry.name of the belonging configuration value and each value contains the configurationID of its origin, which is a
	 *        physical or logical identifier. Can be <code>null</code>.
	 */
	public DefaultConfiguration(Map<String, String> values, Set<String> fixed, Map<String, String> sourceOriginIDs) {
		setValues(values);
		setFixed(fixed);
		setConfigurationIDs(sourceOriginIDs);
	}

	/**
	 * Creates a configuration based on a specified template. Every value is simply copied into map of constant values found in {@link DefaultConfiguration}.
	 * 
	 * @param template
	 *        the filled configuration object where values are taken from.
	 */
	public DefaultConfiguration(Configuration template) {

		Map<String, String> values = null;
		Set<String> fixed = null;
		Map<String, String> sourceOriginIDs = null;

		// copy values and fixed options from template if template is not null
		if (template != null) {
			// Only names with a non-null value are copied. The fixed flags and origin IDs below
			// are limited to those names. For a template with a="1" and b having no value, the
			// copy holds only a.
			values = new HashMap<String, String>();
			for (String entryName : template.getAllEntries()) {
				String value = template.getString(entryName);

				// only copy entries that have a value
				if (value != null)
					values.put(entryName, value);
			}

			fixed = new HashSet<String>();
			// A fixed name without a value is not carried over.
			for (String entryName : values.keySet()) {
				if (template.isFixed(entryName))
					fixed.add(entryName);
			}

			// take over sourceOriginIDs from template for existing values
			sourceOriginIDs = new HashMap<String, String>();
			for (String entryName : values.keySet()) {
				String id = template.getConfigurationID(entryName);
				// A template without an origin for a name stores a null value here.
				// getConfigurationID returns null for it, just as for an unknown name.
				sourceOriginIDs.put(entryName, id);
			}
		}
		// A null template reaches these setters with nulls and gets empty collections.
		setValues(values);
		setFixed(fixed);
		setConfigurationIDs(sourceOriginIDs);
	}

	@Override
	public String getConfigurationID(String entryName) {
		ArgChecks.notNull(entryName, "entryName");
		// Returns null for a name without a known origin.
		return sourceOriginIDs.get(entryName);
	}

	@Override
	public Boolean getBoolean(String entryName) {

		ArgChecks.notNull(entryName, "entryName");
		// A missing entry hands null to the parser.
		String valueString = values.get(entryName);
		return ConfigurationTools.parseBoolean(valueString);
	}

	@Override
	public Long getInteger(String entryName) {

		ArgChecks.notNull(entryName, "entryName");
		String valueString = values.get(entryName);
		return ConfigurationTools.parseInteger(valueString);
	}

	@Override
	public Double getFloat(String entryName) {

		ArgChecks.notNull(entryName, "entryName");
		String valueString = values.get(entryName);
		return ConfigurationTools.parseFloat(valueString);
	}

	@Override
	public String getString(String entryName) {

		ArgChecks.notNull(entryName, "entryName");
		return values.get(entryName);
	}

	@Override
	public URI getURI(String entryName) {

		ArgChecks.notNull(entryName, "entryName");
		String valueString = values.get(entryName);
		return ConfigurationTools.parseURI(valueString);
	}

	@Override
	public Date getDate(String entryName) {

		ArgChecks.notNull(entryName, "entryName");
		String valueString = values.get(entryName);
		return ConfigurationTools.parseDate(valueString);
	}

	@Override
	public byte[] getUDT(String entryName) {

		ArgChecks.notNull(entryName, "entryName");
		String valueString = values.get(entryName);
		return ConfigurationTools.parseUDT(valueString);
	}

	@Override
	public Set<String> getAllEntries() {
		// This is a copy, so callers cannot change the key set.
		return new HashSet<>(values.keySet());
	}

	/**
	 * Sets the constant values table of a configuration to a copy of the given values. The values must not contain <code>null</code> keys!
	 * 
	 * @param values
	 *        the values to be set, may be <code>null</code>.
	 */
	protected void setValues(Map<String, String> values) {
		if (values == null) {
			this.values = new HashMap<String, String>();
		} else {
			// Only keys are checked; null values pass.
			ArgChecks.noNullKey(values, "values");
			this.values = new HashMap<String, String>(values);
		}
	}

	@Override
	public boolean isFixed(String entryName) {
		ArgChecks.notNull(entryName, "entryName");
		return fixed.contains(entryName);
	}

	/**
	 * Sets the entry names of a configuration that are fixed, that means no modifications are allowed on these entries. Names mustn't be <code>null</code>!
	 * 
	 * @param fixed
	 *        the set of entry names to be set, may be <code>null</code>.
	 */
	protected void setFixed(Set<String> fixed) {
		if (fixed == null) {
			this.fixed = new HashSet<String>();
		} else {
			ArgChecks.noNulls(fixed, "fixed");
			this.fixed = new HashSet<String>(fixed);
		}
	}

	/**
	 * Sets the origin identifiers of the configuration values.
	 * 
	 * @param configurationIDs
	 *        A Map where each Key maps the ConfigurationEntry.name of the belonging configuration value and each value contains the configurationID of its origin, which is a
	 *        physical or logical identifier. Can be <code>null</code>.
	 */
	protected void setConfigurationIDs(Map<String, String> configurationIDs) {
		if (configurationIDs == null) {
			this.sourceOriginIDs = new HashMap<String, String>();
		} else {
			ArgChecks.noNullKey(configurationIDs, "configurationIDs");
			this.sourceOriginIDs = new HashMap<String, String>(configurationIDs);
		}
	}

	public boolean subEquals(Object obj) {

		// An exact class match is used instead of instanceof, so instances of different subclasses
		// never compare equal. Subclass casts after this check are safe.
		boolean ret = obj != null && getClass().equals(obj.getClass());
		if (!ret)
			return ret;

		DefaultConfiguration other = (DefaultConfiguration) obj;

		ret &= Objects.equals(values, other.values);
		ret &= Objects.equals(fixed, other.fixed);
		ret &= Objects.equals(sourceOriginIDs, other.sourceOriginIDs);

		return ret;
	}

	public int subHashCode() {

		// Seeding with the runtime class matches the class-exact comparison in subEquals.
		HashCalc hash = new HashCalc(getClass());
		hash.feed(values);
		hash.feed(fixed);
		hash.feed(sourceOriginIDs);

		return hash.hashCode();
	}
}
