package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.InheritedActivityConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedConfiguration;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents an "application"-specific activity configuration. It
 * inherits from a parent on one hand, and allows for own values on the other
 * hand.
 * </p>
 * It inherits from an {@link InheritedActivityConfiguration}, but can also
 * inherit from an {@link InheritedConfiguration}.
 * 
 */
public class DefaultInheritedActivityConfiguration extends DefaultInheritedConfiguration
		implements
		    InheritedActivityConfiguration {

	private static final long	serialVersionUID	= 3056283316890171363L;

	/**
	 * Stores the names of all configuration entries to be retrieved from
	 * another input parameter.
	 */
	protected HashMap<String, String>	fromParameters;

	/**
	 * Stores the names of all configuration entries to be retrieved from
	 * another configuration entry.
	 */
	protected HashMap<String, String>	fromConfigurations;

	/**
	 * Creates a DefaultInheritedActivityConfiguration instance with no parent.
	 */
	public DefaultInheritedActivityConfiguration()
	{
		// With three nulls, Java picks the most specific overload, the constructor taking an
		// InheritedActivityConfiguration template. A null template yields empty maps, no parent
		// and no originID.
		this(null, null, null);
	}

	/**
	 * Creates a DefaultInheritedActivityConfiguration instance with a parent
	 * configuration.
	 * 
	 * @param parent
	 *            the parent configuration of this configuration.
	 * @param values
	 *            values of the activity configuration instance itself. May be
	 *            <code>null</code>, in which case no own values will be set.
	 * @param fromParameters
	 *            initial configuration entry links to input parameters. Keys
	 *            represent the configuration entry names, while their values
	 *            represent the input parameter names. Entries with
	 *            <code>null</code> values remove the inherited entry. May be
	 *            <code>null</code>, in which case there will be no links to
	 *            input parameters.
	 * @param fromConfigurations
	 *            initial configuration entry links to process configuration.
	 *            Keys represent the activity configuration entry names, while
	 *            their values represent the initial process configuration entry
	 *            names. Entries with <code>null</code> values remove the
	 *            inherited entry. May be <code>null</code>, in which case there
	 *            will be no links to a process configuration.
	 * @param fixedForChildren
	 *            initial fixed flags for configuration entries. May be
	 *            <code>null</code>, in which case no entry will be fixed.
	 */
	public DefaultInheritedActivityConfiguration(InheritedConfiguration parent,
			Map<String, String> values, Map<String, String> fromParameters,
			Map<String, String> fromConfigurations, Set<String> fixedForChildren)
	{
		// No explicit super call is made, so the empty superclass constructor runs and every map
		// starts null. All three maps must be created before the loops below, because setString
		// and removeInheritedValue touch each of them.
		this.parent = parent;
		setValues(null);
		setFromInputParameters(null);
		setFromProcessConfiguration(null);
		setFixedForChildren(fixedForChildren);

		// set configuration entries
		if (values != null) {
			// Values go through setString one by one, not setValues, so each entry also clears any
			// link with the same name.
			for (Map.Entry<String, String> entry : values.entrySet()) {
				if (entry.getValue() != null) {
					setString(entry.getKey(), entry.getValue());
				}
				else {
					// A null value means "hide the inherited value". With a parent,
					// removeInheritedValue records that, throws IllegalStateException if the
					// parent fixes the entry, and records nothing if the parent has nothing to
					// hide.
					if (parent != null) {
						removeInheritedValue(entry.getKey());
					}
					else {
						// Without a parent, the name is still kept with a null value, so
						// hasOwnValue is true and getString returns null.
						this.values.put(entry.getKey(), null);
					}
				}
			}
		}

		Logger logger = LoggerTools.getLogger(this);
		// set linked input parameters
		if (fromParameters != null) {
			for (Map.Entry<String, String> entry : fromParameters.entrySet()) {
				String value = entry.getValue();
				if (value != null) {
					// An empty name is not passed on to setFromInputParameter, which checks it
					// with ArgChecks.notEmpty. It is replaced by a placeholder and logged, so the
					// link stays visible.
					if (value.length() <= 0) {
						value = "<invalid>";
						if (logger.isLoggable(Level.WARNING)) {
							String msg = "The configuration entry '%s' to be retrieved from a parameter has an empty input parameter name. This is not allowed. Setting it to '%s'. You have to change this!";
							msg = String.format(msg, entry.getKey(), value);
							logger.warning(msg);
						}
					}
					setFromInputParameter(entry.getKey(), value);
				}
				else {
					// removeInheritedValue may record the null in values, fromParameters or
					// fromConfigurations, depending on what the parent provides for this name.
					if (parent != null) {
						removeInheritedValue(entry.getKey());
					}
					else {
						this.fromParameters.put(entry.getKey(), null);
					}
				}
			}
		}

		// set linked process configuration entries
		if (fromConfigurations != null) {
			// This loop runs after the values and input-parameter loops, and each setter removes
			// the name from the other two maps. A name given in several maps therefore ends up as
			// a process configuration link, then an input parameter link, then a value.
			for (Map.Entry<String, String> entry : fromConfigurations.entrySet()) {
				String value = entry.getValue();
				if (value != null) {
					if (value.length() <= 0) {
						value = "<invalid>";
						if (logger.isLoggable(Level.WARNING)) {
							String msg = "The configuration entry '%s' to be retrieved from a process configuration has an empty process configuration entry name. This is not allowed. Setting it to '%s'. You have to change this!";
							msg = String.format(msg, entry.getKey(), value);
							logger.warning(msg);
						}
					}
					setFromProcessConfiguration(entry.getKey(), value);
				}
				else {
					if (parent != null) {
						removeInheritedValue(entry.getKey());
					}
					else {
						this.fromConfigurations.put(entry.getKey(), null);
					}
				}
			}
		}
	}

	/**
	 * Creates a DefaultInheritedActivityConfiguration instance. The constructor
	 * copies the configuration entries (i.e., values as well as linked input
	 * parameters or process configuration names) from the template, but not
	 * from the template's parent.
	 * 
	 * @param parent
	 *            the parent configuration to which this configuration inherits
	 *            from.
	 * @param originID
	 *            the originID of this configuration.
	 * @param template
	 *            a template configuration from where to get the local values
	 *            from. May be <code>null</code>, in which case an empty
	 *            configuration will be created, but the parent and originID
	 *            will be set.
	 */
	public DefaultInheritedActivityConfiguration(InheritedConfiguration parent, String originID,
			InheritedActivityConfiguration template)
	{
		// Only the template's own entries are copied, not what it inherits from its own parent.
		this.parent = parent;
		this.originID = originID;

		Map<String, String> values = null;
		Map<String, String> fromParameters = null;
		Map<String, String> fromConfigurations = null;
		Set<String> fixedForChildren = null;
		if (template != null) {
			values = new HashMap<String, String>();
			fromParameters = new HashMap<String, String>();
			fromConfigurations = new HashMap<String, String>();
			fixedForChildren = new HashSet<String>();
			// getAllEntries also lists names the template only inherits, so the hasOwn checks
			// below filter them out.
			for (String entryName : template.getAllEntries()) {

				//
				// get 'own' values
				//
				if (template.hasOwnValue(entryName) || template.hasOwnFromInputParameter(entryName)
						|| template.hasOwnFromProcessConfiguration(entryName))
				{
					// lines are in descending order of importance:
					// - from process configuration
					// - from input parameter
					// - local (applied to local configuration)
					if (template.hasOwnFromProcessConfiguration(entryName)) {
						// Each entry keeps just one kind, in the same precedence the setters
						// enforce. An own null link or a null value is copied as null, so the
						// template's removals carry over.
						fromConfigurations.put(entryName,
								template.fromProcessConfiguration(entryName));
					}
					else if (template.hasOwnFromInputParameter(entryName)) {
						fromParameters.put(entryName, template.fromInputParameter(entryName));
					}
					else {
						values.put(entryName, template.getString(entryName));
					}
				}

				//
				// get 'own' fixedForChildren flags
				//
				if (template.isFixedForChildrenInherited(entryName) == false
						&& template.isFixedForChildren(entryName))
				{
					// fixedForChildren was explicitly set in template
					fixedForChildren.add(entryName);
				}
			}
		}

		// configuration entries
		setValues(values);
		// setValues runs first. The other setters only replace their own map, so values are not
		// cleared here.
		setFromInputParameters(fromParameters);
		setFromProcessConfiguration(fromConfigurations);
		setFixedForChildren(fixedForChildren);
	}

	/**
	 * Creates a DefaultInheritedActivityConfiguration instance. The constructor
	 * copies the configuration entries from the template, but NOT from the
	 * template's parent!
	 * 
	 * @param parent
	 *            the parent configuration to which this configuration inherits
	 *            from.
	 * @param originID
	 *            the originID of this configuration.
	 * @param template
	 *            a template configuration from where to get the configuration
	 *            entries from. May be <code>null</code>, in which case an empty
	 *            configuration will be created, but the parent and originID
	 *            will be set.
	 */
	public DefaultInheritedActivityConfiguration(InheritedConfiguration parent, String originID,
			InheritedConfiguration template)
	{
		// This overload is chosen by the template's static type. An activity configuration passed
		// as a plain InheritedConfiguration loses its links, and only values and fixed flags are
		// copied.
		super(parent, originID, template);
		setFromInputParameters(null);
		setFromProcessConfiguration(null);
	}

	/* returns all configuration entry names. */
	@Override
	public Set<String> getAllEntries()
	{
		// The result is always a fresh set. It includes names whose own entry is a null override.
		Set<String> entryNames;
		if (parent != null) {
			entryNames = new HashSet<String>(parent.getAllEntries());
		}
		else {
			entryNames = new HashSet<String>();
		}

		entryNames.addAll(values.keySet());
		entryNames.addAll(fromParameters.keySet());
		entryNames.addAll(fromConfigurations.keySet());

		return entryNames;
	}

	/*
	 * Setting a local value removes any own link to an input parameter or a
	 * process configuration entry.
	 */
	@Override
	public void setString(String entryName, String value)
	{
		// super.setString rejects a null value, so null overrides can only be recorded through
		// removeInheritedValue.
		super.setString(entryName, value);
		fromParameters.remove(entryName);
		fromConfigurations.remove(entryName);
	}

	@Override
	public String fromInputParameter(String entryName)
	{
		ArgChecks.notNull(entryName, "entryName");

		// containsKey tells an own null link apart from no own entry. An own null stops the
		// lookup, so the parent's link stays hidden.
		String paramName = null;
		if (fromParameters.containsKey(entryName)) {
			paramName = fromParameters.get(entryName);
		}
		else if (isParentActConf()) {
			paramName = getParent().fromInputParameter(entryName);
		}

		return paramName;
	}

	@Override
	public void setFromInputParameter(String entryName, String inputParameterName)
	{
		ArgChecks.notNull(entryName, "entryName");
		ArgChecks.notEmpty(inputParameterName, "inputParameterName");

		// Only the parent decides whether an entry is fixed; this configuration's own flag only
		// affects its children.
		if (isFixed(entryName)) {
			String msg = "The configuration entry '%s' is fixed!";
			msg = String.format(msg, entryName);
			throw new IllegalStateException(msg); // not allowed to change
		}

		fromParameters.put(entryName, inputParameterName);

		// An entry holds at most one of these: own value, input parameter link, or process
		// configuration link.
		values.remove(entryName);
		fromConfigurations.remove(entryName);
	}

	/**
	 * Initializes the fromInputParameters entries
	 */
	private void setFromInputParameters(Map<String, String> fromParameters)
	{
		if (fromParameters == null) {
			this.fromParameters = new HashMap<String, String>();
		}
		else {
			this.fromParameters = new HashMap<String, String>(fromParameters);
		}
	}

	@Override
	public String fromProcessConfiguration(String entryName)
	{
		ArgChecks.notNull(entryName, "entryName");

		String confName = null;
		if (fromConfigurations.containsKey(entryName)) {
			confName = fromConfigurations.get(entryName);
		}
		else if (isParentActConf()) {
			confName = getParent().fromProcessConfiguration(entryName);
		}

		return confName;
	}

	@Override
	public void setFromProcessConfiguration(String entryName, String configurationEntry)
	{
		ArgChecks.notNull(entryName, "entryName");
		ArgChecks.notEmpty(configurationEntry, "configurationEntry");

		if (isFixed(entryName)) {
			String msg = "The configuration entry '%s' is fixed!";
			msg = String.format(msg, entryName);
			throw new IllegalStateException(msg); // not allowed to change
		}

		fromConfigurations.put(entryName, configurationEntry);

		values.remove(entryName);
		fromParameters.remove(entryName);
	}

	/**
	 * Initializes the fromConfigurations entries
	 */
	private void setFromProcessConfiguration(Map<String, String> fromConfigurations)
	{
		if (fromConfigurations == null) {
			this.fromConfigurations = new HashMap<String, String>();
		}
		else {
			this.fromConfigurations = new HashMap<String, String>(fromConfigurations);
		}
	}

	@Override
	public void remove(String entryName)
	{
		super.remove(entryName);
		fromParameters.remove(entryName);
		fromConfigurations.remove(entryName);
	}

	@Override
	public boolean hasOwnFromInputParameter(String entryName)
	{
		if (fromParameters != null && fromParameters.containsKey(entryName)) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public boolean hasOwnFromProcessConfiguration(String entryName)
	{
		if (fromConfigurations != null && fromConfigurations.containsKey(entryName)) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public boolean isOverriding(String entryName)
	{
		ArgChecks.notNull(entryName, "entryName");

		// Overriding needs a parent and an own entry of any of the three kinds.
		boolean ret = (parent != null)
				&& (hasOwnValue(entryName) || hasOwnFromInputParameter(entryName) || hasOwnFromProcessConfiguration(entryName));

		if (ret == false) {
			// no own entries for entryName
			return ret;
		}

		// check if there is an inherited value to be overwritten
		if (isParentActConf()) {
			if (parent.getString(entryName) == null
					&& getParent().fromInputParameter(entryName) == null
					&& getParent().fromProcessConfiguration(entryName) == null)
			{
				return false;
			}
			else {
				return true;
			}
		}
		else {
			// A plain configuration parent only has values, so only its value counts as something
			// to override.
			if (parent.getString(entryName) != null) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	@Override
	public void removeInheritedValue(String entryName)
	{
		ArgChecks.notNull(entryName, "entryName");

		// Without a parent there is nothing to hide, so the fixed check is skipped too.
		if (parent == null) {
			// no parent configuration to inherit from -> ignore
			return;
		}

		if (isFixed(entryName)) {
			String msg = "The configuration entry '%s' is fixed!";
			msg = String.format(msg, entryName);
			throw new IllegalStateException(msg); // not allowed to change
		}

		// check if there is an inherited value to be overwritten
		if (parent.getString(entryName) != null) {
			// there is an inherited 'value' -> overwrite
			// this configuration entry now has an implicitly set value
			values.put(entryName, null);
			fromParameters.remove(entryName);
			fromConfigurations.remove(entryName);
		}
		else if (isParentActConf()) {
			// check if there is a configuration entry to be removed from
			// parents
			if (getParent().fromInputParameter(entryName) != null) {
				// there is an inherited 'input parameter' -> overwrite
				// this configuration entry now has an implicitly set
				// 'local' link to an input parameter
				fromParameters.put(entryName, null);
				fromConfigurations.remove(entryName);
			}
			else if (getParent().fromProcessConfiguration(entryName) != null) {
				// there is an inherited 'configuration entry' -> overwrite
				// this configuration entry now has an implicitly set
				// 'local' link to a process configuration entry
				fromConfigurations.put(entryName, null);
			}
		}
	}

	/**
	 * This method returns true if the parent configuration is an
	 * {@link InheritedActivityConfiguration} instance.
	 * 
	 * @return true if the parent configuration is an
	 *         {@link InheritedActivityConfiguration} instance, false otherwise.
	 */
	private boolean isParentActConf()
	{
		// instanceof is false for a null parent, so callers need no separate null check.
		return (parent instanceof InheritedActivityConfiguration);
	}

	/**
	 * This method returns the parent configuration as a
	 * {@link InheritedActivityConfiguration} instance. Thus, it should be
	 * assured (using {@link #isParentActConf()}) that the parent configuration
	 * is actually such an instance before calling this method.
	 * 
	 * @return the parent configuration as a {@link InheritedActivityConfiguration} .
	 */
	private InheritedActivityConfiguration getParent()
	{
		return (InheritedActivityConfiguration) parent;
	}
}
