/*
 * Activity configuration in which each entry name takes its value from one of three sources: a
 * literal string in the inherited values map, the name of an input parameter in fromParameters, or
 * the name of a process configuration entry in fromConfigurations. Each setter that binds a name
 * to one source removes it from the other two, and the constructors reject or resolve overlaps, so
 * a name sits in at most one of the three maps. Setting or linking a fixed name is refused before
 * any map is touched.
 */
package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultChangeableActivityConfiguration extends DefaultChangeableConfiguration implements ChangeableActivityConfiguration {

	/**
	 * Ensures backwards binary compatibility (see Java specification)
	 */
	private static final long serialVersionUID = -8935845869954816242L;


	/**
	 * Map with entry names and the associated input parameter names
	 */
	protected HashMap<String, String> fromParameters;

	/**
	 * Map with entry names and the associated process configuration entry's names
	 */
	protected HashMap<String, String> fromConfigurations;


	/**
	 * Either single-argument constructor given null leaves the values, both link maps and the
	 * fixed set empty.
	 */
	public DefaultChangeableActivityConfiguration() {
		this(null);
	}

	/**
	 * Names are gathered across the three maps before anything is stored. A map cannot repeat its
	 * own keys, so only a clash between maps can occur: values {a=1} with fromParameters {a=p}
	 * throws with "duplicate entry name: a". The fixed set is not checked against these names.
	 */
	public DefaultChangeableActivityConfiguration(Map<String, String> values, Map<String, String> fromParameters, Map<String, String> fromConfigurations, Set<String> fixed) {
		// check for duplicate entries
		Set<String> entryNames = new HashSet<String>();
		if(values != null) {
			entryNames.addAll(values.keySet());
		}
		if(fromParameters != null) {
			for(String entryName : fromParameters.keySet()) {
				if(entryNames.contains(entryName)) {
					String msg = "duplicate entry name: " + entryName;
					throw new IllegalArgumentException(msg);
				}
				entryNames.add(entryName);
			}
		}
		if(fromConfigurations != null) {
			for(String entryName : fromConfigurations.keySet()) {
				if(entryNames.contains(entryName)) {
					String msg = "duplicate entry name: " + entryName;
					throw new IllegalArgumentException(msg);
				}
				entryNames.add(entryName);
			}
		}

		// configuration
		setValues(values);
		setFromInputParameters(fromParameters);
		setFromProcessConfiguration(fromConfigurations);
		setFixed(fixed);
	}

	public DefaultChangeableActivityConfiguration(ActivityConfiguration template) {
		if(template == null) {
			setValues(null);
			setFromInputParameters(null);
			setFromProcessConfiguration(null);
			setFixed(null);
		} else {
			Map<String, String> values = new HashMap<String, String>();
			Set<String> fixed = new HashSet<String>();
			Map<String, String> fromParameters = new HashMap<String, String>();
			Map<String, String> fromConfigurations = new HashMap<String, String>();

			for(String entryName : template.getAllEntries()) {

				// copy value
				String value = template.getString(entryName);
				String fromParameter = template.fromInputParameter(entryName);
				String fromConfiguration = template.fromProcessConfiguration(entryName);

				// Only one map receives each name, chosen in the order process configuration link,
				// then input parameter link, then literal value. An entry with none of the three
				// is dropped but may still be recorded as fixed.
				if(fromConfiguration != null) {
					fromConfigurations.put(entryName, fromConfiguration);
				} else if(fromParameter != null) {
					fromParameters.put(entryName, fromParameter);
				} else if(value != null) {
					values.put(entryName, value);
				}

				// copy fixed
				if(template.isFixed(entryName)) {
					fixed.add(entryName);
				}
			}

			// set the copy maps of the template to protect against modifications to the
			// internal maps
			setValues(values);
			setFromInputParameters(fromParameters);
			setFromProcessConfiguration(fromConfigurations);
			setFixed(fixed);
		}
	}


	/**
	 * The superclass copies values, fixed names and origin IDs from the plain template; both link
	 * maps then start empty.
	 */
	public DefaultChangeableActivityConfiguration(Configuration template) {
		super(template);

		setFromInputParameters(null);
		setFromProcessConfiguration(null);
	}

	/**
	 * Builds a new set on each call from the union of literal, input-parameter and
	 * process-configuration names, so edits to it do not reach the maps.
	 */
	@Override
	public Set<String> getAllEntries() {
		Set<String> entryNames = new HashSet<String>();
		entryNames.addAll(this.values.keySet());
		entryNames.addAll(this.fromParameters.keySet());
		entryNames.addAll(this.fromConfigurations.keySet());
		return entryNames;
	}

	/**
	 * The superclass call runs the null and fixed checks and throws before the link removals, so a
	 * refused write leaves the entry's link intact. The inherited typed setters also land here, so
	 * they clear links too.
	 */
	@Override
	public void setString(String entryName, String value) {
		super.setString(entryName, value);
		this.fromParameters.remove(entryName);
		this.fromConfigurations.remove(entryName);
	}

	@Override
	public String fromInputParameter(String entryName) {
		ArgChecks.notNull(entryName, "entryName");
		return this.fromParameters.get(entryName);
	}

	@Override
	public void setFromInputParameter(String entryName, String inputParameterName) {
		ArgChecks.notNull(entryName, "entryName");
		ArgChecks.notEmpty(inputParameterName, "inputParameterName");
		if(isFixed(entryName)) {
			String msg = "The configuration entry '%s' is fixed!";
			msg = String.format(msg, entryName);
			throw new IllegalStateException(msg);
		}
		// Storing the link and dropping the name from the other two maps keeps each name in one
		// source. Binding the same name again just replaces the parameter name.
		this.fromParameters.put(entryName, inputParameterName);
		this.values.remove(entryName);
		this.fromConfigurations.remove(entryName);
	}

	/**
	 * @param fromParameters
	 *            entry names and corresponding name of an input parameter
	 */
	private void setFromInputParameters(Map<String, String> fromParameters) {
		if(fromParameters == null) {
			this.fromParameters = new HashMap<String, String>();
		} else {
			this.fromParameters = new HashMap<String, String>(fromParameters);
		}
	}

	@Override
	public String fromProcessConfiguration(String entryName) {
		ArgChecks.notNull(entryName, "entryName");
		return this.fromConfigurations.get(entryName);
	}

	@Override
	public void setFromProcessConfiguration(String entryName, String configurationEntry) {
		ArgChecks.notNull(entryName, "entryName");
		ArgChecks.notEmpty(configurationEntry, "configurationEntry");
		if(isFixed(entryName)) {
			String msg = "The configuration entry '%s' is fixed!";
			msg = String.format(msg, entryName);
			throw new IllegalStateException(msg);
		}
		// As in setFromInputParameter, an empty target name is rejected, a fixed name throws
		// before any change, and the name leaves the literal and input-parameter maps.
		this.fromConfigurations.put(entryName, configurationEntry);
		this.values.remove(entryName);
		this.fromParameters.remove(entryName);
	}

	/**
	 * @param fromConfigurations
	 *            entry names and corresponding name of a process configuration entry
	 */
	private void setFromProcessConfiguration(Map<String, String> fromConfigurations) {
		if(fromConfigurations == null) {
			this.fromConfigurations = new HashMap<String, String>();
		} else {
			this.fromConfigurations = new HashMap<String, String>(fromConfigurations);
		}
	}

	/**
	 * Clears the name from all three sources. The fixed set and origin IDs are left as they were,
	 * and an unknown name changes nothing.
	 */
	@Override
	public void remove(String entryName) {
		super.remove(entryName);
		this.fromParameters.remove(entryName);
		this.fromConfigurations.remove(entryName);
	}


	@Override
	public boolean subEquals(Object obj) {
		boolean ret = super.subEquals(obj);
		if(!ret) {
			return ret;
		} else {
			// The cast holds because the superclass check already required the exact same class.
			DefaultChangeableActivityConfiguration other = (DefaultChangeableActivityConfiguration) obj;
			ret &= HashCalc.equals(this.fromParameters, other.fromParameters);
			ret &= HashCalc.equals(this.fromConfigurations, other.fromConfigurations);

			return ret;
		}
	}

	/**
	 * Feeds the inherited hash and both link maps, the same fields that subEquals compares.
	 */
	@Override
	public int subHashCode() {
		HashCalc hash = new HashCalc(getClass());
		hash.feed(super.subHashCode());
		hash.feed(this.fromParameters);
		hash.feed(this.fromConfigurations);

		return hash.hashCode();
	}

}
