package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Every entry name is bound in one of three ways: a constant value in values, an input parameter
 * name in fromParameters, or a process configuration entry name in fromConfigurations. The
 * constructors keep each name in at most one of them.
 */
public class DefaultActivityConfiguration extends DefaultConfiguration implements ActivityConfiguration {

	/** Serial version UID */
	private static final long	serialVersionUID	= 4902390492887650109L;

	protected HashMap<String, String>	fromParameters;
	protected HashMap<String, String>	fromConfigurations;

	public DefaultActivityConfiguration() {
		// The template constructors are overloaded, but either one leaves every map and set empty
		// and non-null when given null.
		this(null);
	}

	/**
	 * Create a new configuration with default properties. The arguments may be <code>null</code>. Entry names must be
	 * unique between configuration entries, input parameters and configuration parameters, otherwise, an
	 * {@link IllegalArgumentException} is thrown.
	 * 
	 * @param values
	 *            the map containing the default values for configuration entries
	 * 
	 * @param fromParameters
	 *            the map containing { (entry name, input parameter name) } pairs
	 * 
	 * @param fromConfigurations
	 *            the map containing { (entry name, configuration entry parameter name) } pairs
	 * 
	 * @param fixed
	 *            the configuration entries that are marked as fixed
	 */
	public DefaultActivityConfiguration(Map<String, String> values, Map<String, String> fromParameters, Map<String, String> fromConfigurations,
			Set<String> fixed) {

		// the input argument entry names
		Set<String> entryNames = new HashSet<>();

		// check for unique entry names
		if (values != null)
			entryNames.addAll(values.keySet());

		// Keys are already unique inside one map, so only clashes across the maps are checked. For
		// example, values {a} with fromParameters {a} throws "duplicate entry name: a".
		if (fromParameters != null) {
			for (String entryName : fromParameters.keySet()) {
				if (entryNames.contains(entryName))
					throw new IllegalArgumentException("duplicate entry name: " + entryName);

				entryNames.add(entryName);
			}
		}

		if (fromConfigurations != null) {
			for (String entryName : fromConfigurations.keySet()) {
				if (entryNames.contains(entryName))
					throw new IllegalArgumentException("duplicate entry name: " + entryName);

				entryNames.add(entryName);
			}
		}

		// The implicit super() has already set empty collections, including origin IDs, which stay
		// empty here. These calls replace the collections with copies, so later changes to the
		// caller's maps are not seen.
		setValues(values);
		setFromInputParameters(fromParameters);
		setFromProcessConfiguration(fromConfigurations);
		setFixed(fixed);
	}

	public DefaultActivityConfiguration(Map<String, String> values, Map<String, String> fromParameters,
										Map<String, String> fromConfigurations, Set<String> fixed,
										Map<String, String> configurationIDs) {

		this(values, fromParameters, fromConfigurations, fixed);

		// This runs after delegation because the four-argument constructor leaves origin IDs
		// empty.
		setConfigurationIDs(configurationIDs);
	}

	/**
	 * Creates a configuration based on a specified template. Every value is simply copied into map of constant values
	 * found in {@link DefaultConfiguration}.
	 * 
	 * @param template
	 *            the configuration file to take values from.
	 */
	public DefaultActivityConfiguration(Configuration template) {

		// The overload is chosen by static type. An activity configuration passed as a plain
		// Configuration ends up here, and its bound entries are dropped because they carry no
		// constant value.
		super(template);

		setFromInputParameters(null);
		setFromProcessConfiguration(null);
	}

	public DefaultActivityConfiguration(ActivityConfiguration template) {

		// A null template yields an empty configuration.
		if (template != null) {

			Map<String, String> values = new HashMap<String, String>();
			Set<String> fixed = new HashSet<String>();
			Map<String, String> fromParameters = new HashMap<String, String>();
			Map<String, String> fromConfigurations = new HashMap<String, String>();

			for (String entryName : template.getAllEntries()) {

				String value = template.getString(entryName);
				String fromParameter = template.fromInputParameter(entryName);
				String fromConfiguration = template.fromProcessConfiguration(entryName);

				// A configuration binding wins over a parameter binding, which wins over a
				// constant value. Only one is kept per name, so the copy meets the uniqueness rule
				// of the four-argument constructor.
				if (fromConfiguration != null) {
					fromConfigurations.put(entryName, fromConfiguration);
				} else if (fromParameter != null) {
					fromParameters.put(entryName, fromParameter);
				} else if (value != null) {
					values.put(entryName, value);
				}

				// The fixed flag is copied on its own, even for a name whose three sources are all
				// null.
				if (template.isFixed(entryName)) {
					fixed.add(entryName);
				}
			}

			setValues(values);
			setFromInputParameters(fromParameters);
			setFromProcessConfiguration(fromConfigurations);
			setFixed(fixed);
		} else {
			setValues(null);
			setFromInputParameters(null);
			setFromProcessConfiguration(null);
			setFixed(null);
		}
	}

	@Override
	public Set<String> getAllEntries() {
		// This is a new set on every call, so callers cannot change the internal key sets.
		Set<String> entryNames = new HashSet<>();
		entryNames.addAll(values.keySet());
		entryNames.addAll(fromParameters.keySet());
		entryNames.addAll(fromConfigurations.keySet());
		return entryNames;
	}

	@Override
	public String fromInputParameter(String entryName) {

		ArgChecks.notNull(entryName, "entryName");
		// Returns null when the entry is not bound to an input parameter.
		return fromParameters.get(entryName);
	}

	/**
	 * This method does not guarantee that the map of fromParameters entries is consistent with the map of contant
	 * values and fromConfiguration entries! So entry names might be redundant.
	 */
	private void setFromInputParameters(Map<String, String> fromParameters) {

		if (fromParameters == null) {
			this.fromParameters = new HashMap<String, String>();
		} else {
			this.fromParameters = new HashMap<String, String>(fromParameters);
		}
	}

	@Override
	public String fromProcessConfiguration(String entryName) {

		ArgChecks.notNull(entryName, "entryName");
		return fromConfigurations.get(entryName);
	}

	/**
	 * This method does not guarantee that the map of fromConfigurations entries is consistent with the map of contant
	 * values and fromParameters entries! So entry names might be redundant.
	 */
	private void setFromProcessConfiguration(Map<String, String> fromConfigurations) {

		if (fromConfigurations == null) {
			this.fromConfigurations = new HashMap<String, String>();
		} else {
			this.fromConfigurations = new HashMap<String, String>(fromConfigurations);
		}
	}

	@Override
	public boolean subEquals(Object obj) {

		// The parent checks null and exact class equality, so the cast below cannot fail once it
		// returns true.
		boolean ret = super.subEquals(obj);
		if (!ret)
			return ret;

		DefaultActivityConfiguration other = (DefaultActivityConfiguration) obj;

		ret &= Objects.equals(fromParameters, other.fromParameters);
		ret &= Objects.equals(fromConfigurations, other.fromConfigurations);

		return ret;
	}

	@Override
	public int subHashCode() {

		// Both binding maps are fed in, so objects equal under subEquals hash alike.
		HashCalc hash = new HashCalc(getClass());
		hash.feed(super.subHashCode());
		hash.feed(fromParameters);
		hash.feed(fromConfigurations);

		return hash.hashCode();
	}
}
