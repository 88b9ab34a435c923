package de.bellero.adept2.model.activitymodelbak.defaultimplementation;

import de.bellero.adept2.model.activitymodelbak.OldApplicationConfigurationDescription;
import de.bellero.adept2.model.common.defaultimplementation.SerialisableUserAttributeContainer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The default implementation for the bean class
 * {@link OldApplicationConfigurationDescription}, for the purpose of
 * persisting {@link OldApplicationConfigurationDescription} entity instances. 
 */
public class DefaultApplicationConfigurationDescription extends SerialisableUserAttributeContainer implements OldApplicationConfigurationDescription {

	private static final long serialVersionUID = 8876628072186532256L;
	
	/**
	 * These initialisers are overwritten by both constructors, so neither collection is ever null
	 * after construction.
	 */
	protected Map<String, String>                     configurationFields = new HashMap<>();

	protected Set<String>                             requiredFields = new HashSet<>();
	
	/**
	 * Package-private; null collections are replaced by empty mutable ones, and non-null ones are
	 * stored by reference, not copied.
	 */
	DefaultApplicationConfigurationDescription(Map<String, String> configurationFields,
			Set<String> requiredFields,
			Map<String, String> userAttributes) {
		// User attributes are handed to the superclass as given.
		super(userAttributes);
		this.configurationFields = configurationFields != null ? configurationFields : new HashMap<>();
		this.requiredFields = requiredFields != null ? requiredFields : new HashSet<>();
	}
	
  /**
   * Creates a new (empty) {@link DefaultApplicationConfigurationDescription}.
   */
	protected DefaultApplicationConfigurationDescription() {
		configurationFields = new HashMap<String, String>();
		requiredFields = new HashSet<String>();
	}
	
  /**
   * Returns a map of the configuration fields known by this
   * configuration description and their definitions (short descriptions).
   * If a field is defined but has no short description the description is
   * simply an empty string.
   * 
   * @return the configuration fields.
   */
	@Override
	public Map<String, String> getConfigurationFields() {
		// Returns the live map, not a view, so callers can change it without going through
		// setConfigurationField.
		return configurationFields;
	};
	
  /**
   * Returns a set of the required configuration fields. These fields' values
   * need to be non-null to state a consistent application configuration.
   * 
   * @return a set of the required fields.
   */
	@Override
	public Set<String> getRequiredFields() {
		// Returns the live set. A field added here directly need not exist in configurationFields.
		return requiredFields;
	};
	
  /**
   * Sets a field to be a configuration field. If the field already has a
   * description its previous description will be replaced by the new one if
   * specified.
   * 
   * @param name the name of the new configuration field.
   * @param description the description of the new configuration field.
   */
	@Override
	public void setConfigurationField(String name, String description) {
		configurationFields.put(name, description);
	};
	
  /**
   * Removes a field from the configuration fields. If the field was required,
   * it is no longer required.
   * 
   * @param name the name of the field to be removed.
   */
	@Override
	public void removeConfigurationField(String name) {
		configurationFields.remove(name);
		// Keeps a removed field from remaining in the required set. Both calls do nothing for an
		// unknown name.
		setFieldRequired(name, false);
	};
	
  /**
   * Sets a certain configuration field to be either required for a consistent
   * plug-in/configuration definition or not.
   * 
   * @param name the name of the field to be marked.
   * @param required true if the field shall be required.
   */
	@Override
	public void setFieldRequired(String name, boolean required) {
		if (required)
	    requiredFields.add(name);
		else
	    requiredFields.remove(name);
	};

}
