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
import java.util.Set;

/**
 * A default implementation of {@link Configuration}.
 */
public class DefaultConfiguration implements Configuration {

	/**
	 * Ensures backwards binary compatibility (see Java specification)
	 */
	private static final long serialVersionUID = -4997105620885902440L;


	/**
	 * Map with entry names and the corresponding values.
	 */
	protected HashMap<String, String> values;

	/**
	 * Set with all entry names that are fixed.
	 */
	protected HashSet<String> fixed;

	/**
	 * Maps entry names to the IDs of their sources.
	 */
	protected HashMap<String, String> sourceOriginIDs;


	/**
	 * A null template gives empty values, an empty fixed set and empty origin IDs.
	 */
	public DefaultConfiguration() {
		this((Configuration) null);
	}

	/**
	 * No origin IDs are given, so getConfigurationID returns null for every entry.
	 */
	public DefaultConfiguration(Map<String, String> values, Set<String> fixed) {
		this.setValues(values);
		this.setFixed(fixed);
		this.setConfigurationIDs(null);
	}

	public DefaultConfiguration(Map<String, String> values, Set<String> fixed, Map<String, String> originIDs) {
		this.setValues(values);
		this.setFixed(fixed);
		this.setConfigurationIDs(originIDs);
	}

	/**
	 * Only entries with a non-null string value are copied. The fixed names and origin IDs are
	 * then limited to those copied names.
	 */
	public DefaultConfiguration(Configuration template) {
		Map<String, String> values = null;
		Set<String> fixed = null;
		Map<String, String> originIDs = null;

		if(template != null) {
			values = new HashMap<String, String>();
			for(String entryName : template.getAllEntries()) {
				String value = template.getString(entryName);
				if(value != null) {
					values.put(entryName, value);
				}
			}

			fixed = new HashSet<String>();
			// Fixed names of the template that have no value are dropped.
			for(String entryName : values.keySet()) {
				if(template.isFixed(entryName)) {
					fixed.add(entryName);
				}
			}

			// copy the origin ids
			originIDs = new HashMap<String, String>();
			for(String entryName : values.keySet()) {
				// An origin ID may be null here. The entry is still put with that null ID.
				originIDs.put(entryName, template.getConfigurationID(entryName));
			}
		}

		// set the copy maps of the template to protect against modifications to the internal maps
		this.setValues(values);
		this.setFixed(fixed);
		this.setConfigurationIDs(originIDs);
	}


	@Override
	public String getConfigurationID(String entryName) {
		ArgChecks.notNull(entryName, "entryName");
		// Returns null for an unknown entry.
		return sourceOriginIDs.get(entryName);
	}


	@Override
	public Boolean getBoolean(String entryName) {
		ArgChecks.notNull(entryName, "entryName");
		// A missing entry passes null to the parser.
		String valueString = this.values.get(entryName);
		return ConfigurationTools.parseBoolean(valueString);
	}

	@Override
	public Long getInteger(String entryName) {
		ArgChecks.notNull(entryName, "entryName");
		String valueString = this.values.get(entryName);
		return ConfigurationTools.parseInteger(valueString);
	}

	@Override
	public Double getFloat(String entryName) {
		ArgChecks.notNull(entryName, "entryName");
		String valueString = this.values.get(entryName);
		return ConfigurationTools.parseFloat(valueString);
	}

	@Override
	public String getString(String entryName) {
		ArgChecks.notNull(entryName, "entryName");
		return this.values.get(entryName);
	}

	@Override
	public URI getURI(String entryName) {
		ArgChecks.notNull(entryName, "entryName");
		String valueString = this.values.get(entryName);
		return ConfigurationTools.parseURI(valueString);
	}

	@Override
	public Date getDate(String entryName) {
		ArgChecks.notNull(entryName, "entryName");
		String valueString = this.values.get(entryName);
		return ConfigurationTools.parseDate(valueString);
	}

	@Override
	public byte[] getUDT(String entryName) {
		ArgChecks.notNull(entryName, "entryName");
		String valueString = this.values.get(entryName);
		byte[] ret = ConfigurationTools.parseUDT(valueString);
		return ret;
	}

	@Override
	public Set<String> getAllEntries() {
		// A copy is returned, so callers cannot change the entry names.
		return new HashSet<String>(this.values.keySet());
	}


	/**
	 * Sets the entry names and the associated values.
	 *
	 * @param values
	 *            mapping from entry names to values
	 */
	protected void setValues(Map<String, String> values) {
		if(values == null) {
			this.values = new HashMap<String, String>();
		} else {
			ArgChecks.noNullKey(values, "values");
			// The map is copied so later changes to the caller's map do not affect this object.
			this.values = new HashMap<String, String>(values);
		}
	}

	@Override
	public boolean isFixed(String entryName) {
		ArgChecks.notNull(entryName, "entryName");
		return this.fixed.contains(entryName);
	}

	/**
	 * Sets the entry names of the fixed values.
	 *
	 * @param fixed
	 *            all entry names that are fixed
	 */
	protected void setFixed(Set<String> fixed) {
		if(fixed == null) {
			this.fixed = new HashSet<String>();
		} else {
			ArgChecks.noNulls(fixed, "fixed");
			this.fixed = new HashSet<String>(fixed);
		}
	}

	/**
	 * Sets the IDs of the sources of the individual entries.
	 *
	 * @param configurationIDs
	 *            mapping from entry names to the IDs of their sources
	 */
	protected void setConfigurationIDs(Map<String, String> configurationIDs) {
		if(configurationIDs == null) {
			sourceOriginIDs = new HashMap<String, String>();
		} else {
			ArgChecks.noNullKey(configurationIDs, "configurationIDs");
			sourceOriginIDs = new HashMap<String, String>(configurationIDs);
		}
	}


	public boolean subEquals(Object obj) {
		// The exact runtime class is required, so a subclass instance never equals a base
		// instance. Subclasses rely on this check before casting.
		boolean ret = obj != null && getClass().equals(obj.getClass());
		if(!ret) {
			return ret;
		} else {
			DefaultConfiguration other = (DefaultConfiguration) obj;
			ret &= HashCalc.equals(this.values, other.values);
			ret &= HashCalc.equals(this.fixed, other.fixed);
			ret &= HashCalc.equals(this.sourceOriginIDs, other.sourceOriginIDs);

			return ret;
		}
	}

	public int subHashCode() {
		// The class is fed into the hash, so equal maps in different classes hash differently.
		HashCalc hash = new HashCalc(getClass());
		hash.feed(this.values);
		hash.feed(this.fixed);
		hash.feed(this.sourceOriginIDs);

		return hash.hashCode();
	}

}
