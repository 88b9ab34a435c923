package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Like DefaultActivityConfiguration, each entry name has one source: a value, an input parameter
 * or a process configuration entry. The setters keep that rule by removing the other two sources.
 */
public class DefaultChangeableActivityConfiguration extends DefaultChangeableConfiguration implements ChangeableActivityConfiguration {

	/** Serial version UID */
	private static final long	serialVersionUID	= -8935845869954816242L;

	protected HashMap<String, String>	fromParameters;
	protected HashMap<String, String>	fromConfigurations;

	public DefaultChangeableActivityConfiguration() {
		// Either single-argument constructor yields empty, non-null collections when given null.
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
	public DefaultChangeableActivityConfiguration(Map<String, String> values, Map<String, String> fromParameters,
			Map<String, String> fromConfigurations, Set<String> fixed) {

		// the input argument entry names
		Set<String> entryNames = new HashSet<>();

		// check for unique entry names
		if (values != null)
			entryNames.addAll(values.keySet());

		// Only clashes across maps are possible, since keys are unique within a map. A name found
		// in two of the maps throws IllegalArgumentException.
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

		// These setters copy the maps, so later caller changes are not seen.
		setValues(values);
		setFromInputParameters(fromParameters);
		setFromProcessConfiguration(fromConfigurations);
		setFixed(fixed);
	}

	public DefaultChangeableActivityConfiguration(ActivityConfiguration template) {

		// A null template yields an empty configuration.
		if (template != null) {

			Map<String, String> values = new HashMap<String, String>();
			Set<String> fixed = new HashSet<String>();
			Map<String, String> fromParameters = new HashMap<String, String>();
			Map<String, String> fromConfigurations = new HashMap<String, String>();

			// The fixed flag is copied for every listed name, even one that ends up with no
			// source.
			for (String entryName : template.getAllEntries()) {

				String value = template.getString(entryName);
				String fromParameter = template.fromInputParameter(entryName);
				String fromConfiguration = template.fromProcessConfiguration(entryName);

				// a value can be specified as configuration, input parameter or directly as value; but in the end there
				// can be only one of the three
				if (fromConfiguration != null) {
					fromConfigurations.put(entryName, fromConfiguration);
				} else if (fromParameter != null) {
					fromParameters.put(entryName, fromParameter);
				} else if (value != null) {
					values.put(entryName, value);
				}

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

	/**
	 * Creates a configuration based on a specified template. Every value is simply copied into map of constant values
	 * found in {@link DefaultChangeableConfiguration}.
	 * 
	 * @param template
	 *            the filled configuration object where values are taken from.
	 */
	public DefaultChangeableActivityConfiguration(Configuration template) {

		// This overload is picked by static type. Bindings of an activity configuration passed as
		// Configuration are lost, since only constant values are copied.
		super(template);

		setFromInputParameters(null);
		setFromProcessConfiguration(null);
	}

	@Override
	public Set<String> getAllEntries() {
		// This returns a fresh union, so callers cannot alter internal state.
		Set<String> entryNames = new HashSet<>();
		entryNames.addAll(values.keySet());
		entryNames.addAll(fromParameters.keySet());
		entryNames.addAll(fromConfigurations.keySet());
		return entryNames;
	}

	@Override
	public void setString(String entryName, String value) {
		// The parent runs first, so a fixed entry throws before its bindings are removed. The
		// typed setters of the parent call this override too, so they also clear bindings.
		super.setString(entryName, value);
		fromParameters.remove(entryName);
		fromConfigurations.remove(entryName);
	}

	@Override
	public String fromInputParameter(String entryName) {

		ArgChecks.notNull(entryName, "entryName");
		return fromParameters.get(entryName);
	}

	@Override
	public void setFromInputParameter(String entryName, String inputParameterName) {

		ArgChecks.notNull(entryName, "entryName");
		ArgChecks.notEmpty(inputParameterName, "inputParameterName");

		// This check comes before any map change, so a fixed entry keeps its current source.
		if (isFixed(entryName)) {
			String msg = "The configuration entry '%s' is fixed!";
			msg = String.format(msg, entryName);
			throw new IllegalStateException(msg);
		}

		// Switching to a parameter binding removes the constant value and any configuration
		// binding.
		fromParameters.put(entryName, inputParameterName);
		values.remove(entryName);
		fromConfigurations.remove(entryName);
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

	@Override
	public void setFromProcessConfiguration(String entryName, String configurationEntry) {

		ArgChecks.notNull(entryName, "entryName");
		ArgChecks.notEmpty(configurationEntry, "configurationEntry");

		// This check comes before any change, so a fixed entry keeps its current source.
		if (isFixed(entryName)) {
			String msg = "The configuration entry '%s' is fixed!";
			msg = String.format(msg, entryName);
			throw new IllegalStateException(msg);
		}

		// Switching to a configuration binding removes the constant value and any parameter
		// binding.
		fromConfigurations.put(entryName, configurationEntry);
		values.remove(entryName);
		fromParameters.remove(entryName);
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
	public void remove(String entryName) {

		// No fixed check applies here, and the fixed flag stays, so a later set on this name still
		// fails.
		super.remove(entryName);
		fromParameters.remove(entryName); // remove also revokes outer binding
		fromConfigurations.remove(entryName);

	}

	@Override
	public boolean subEquals(Object obj) {

		boolean ret = super.subEquals(obj);
		if (!ret)
			return ret;

		// The parent's exact class check makes this cast safe.
		DefaultChangeableActivityConfiguration other = (DefaultChangeableActivityConfiguration) obj;

		ret &= Objects.equals(fromParameters, other.fromParameters);
		ret &= Objects.equals(fromConfigurations, other.fromConfigurations);

		return ret;
	}

	@Override
	public int subHashCode() {

		// Both binding maps are fed in, matching the fields compared in subEquals.
		HashCalc hash = new HashCalc(getClass());
		hash.feed(super.subHashCode());
		hash.feed(fromParameters);
		hash.feed(fromConfigurations);

		return hash.hashCode();
	}
}
