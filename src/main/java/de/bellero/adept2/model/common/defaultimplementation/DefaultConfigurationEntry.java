package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;

import java.util.Map;

/**
 * A standard implementation of a configuration entry.
 */
public class DefaultConfigurationEntry extends SerialisablePluginDataContainer implements ConfigurationDescription.ConfigurationEntry {

	/** Serial version UID */
	private static final long	serialVersionUID	= -7501095258011821068L;

	/**
	 * The name of the configuration entry.
	 */
	private String						name;

	/**
	 * The configuration entry description. Should provide a human readable description of what the entry is used for.
	 */
	private String						description;

	/**
	 * The expected data type of the entry.
	 */
	private ProcessConstants.AdeptDataType	dataType;

	/**
	 * The flag indicating whether the entry must be specified or not.
	 */
	private boolean						isOptional;

	/**
	 * The restrictions of this configuration entry.
	 */
	private String[]					restrictions;

	/**
	 * Creates a configuration description entry with the given properties.
	 * 
	 * @param name
	 *        the name.
	 * 
	 * @param description
	 *        the description.
	 * 
	 * @param dataType
	 *        the data type.
	 * 
	 * @param isOptional
	 *        the optionality flag.
	 * 
	 * @param restrictions
	 *        the restrictions.
	 */
	public DefaultConfigurationEntry(String name, String description, ProcessConstants.AdeptDataType dataType, boolean isOptional, String[] restrictions,
			PluginDataContainer pluginData, Map<String, String> userAttributes) {

		// The parent constructor must run first, so plugin data and user attributes are taken
		// before the name is validated.
		super(pluginData, userAttributes);
		
		// check parameters
		ArgChecks.notEmpty(name, "name");

		// The first disallowed character found, in the constant's order, is named in the
		// exception.
		for (char illegal : ActivityConstants.DISALLOWED_NAME_CHARACTERS) {
			if (name.indexOf(illegal) > -1) {
				String msg = "The name must not contain '%s' characters!";
				msg = String.format(msg, illegal);
				throw new IllegalArgumentException(msg);
			}
		}

		ArgChecks.notNull(description, "description");
		ArgChecks.notNull(dataType, "dataType");

		// A null restrictions array is allowed, but a non-null one must not contain null elements.
		if (restrictions != null)
			ArgChecks.noNulls(restrictions, "restrictions");

		this.name = name;
		this.description = description;
		this.dataType = dataType;
		this.isOptional = isOptional;

		// Null becomes an empty array, so getRestrictions never returns null.
		if (restrictions == null) {
			this.restrictions = new String[0];
		} else {
			// The array is stored as given, not copied, while the getter hands out clones.
			this.restrictions = restrictions;
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public ProcessConstants.AdeptDataType getDataType() {
		return dataType;
	}

	@Override
	public boolean isOptional() {
		return isOptional;
	}

	@Override
	public String[] getRestrictions() {
		return restrictions.clone(); // defensive copy
	}
}
