package de.bellero.adept2.model.activitymodelbak.defaultimplementation;

import de.bellero.adept2.model.activitymodelbak.OldActivityTypeConfigurationDescription;
import de.bellero.adept2.model.common.defaultimplementation.SerialisableUserAttributeContainer;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The default implementation for the bean class 
 * {@link OldActivityTypeConfigurationDescription}, for the purpose of
 * persisting {@link OldActivityTypeConfigurationDescription} entity instances. 
 */
public class DefaultActivityTypeConfigurationDescription extends SerialisableUserAttributeContainer implements OldActivityTypeConfigurationDescription {

  private static final long serialVersionUID = 2335361995824336804L;

  protected Map<String, String>                     configurationFields;
  /**
   * Names of fields that must have non-null values. setFieldRequired does not check that the name
   * is also a configuration field.
   */
  protected Set<String>                             requiredFields;

  /**
   * Creates a new {@link DefaultActivityTypeConfigurationDescription} with given
   * configuration fields, required fields and user attributes.
   * 
   * @param configurationFields the configuration fields that are relevant for 
   *                            activity types
   * @param requiredFields the fields that are required
   * @param userAttributes the user attributes of this configuration description
   */
  public DefaultActivityTypeConfigurationDescription(
      Map<String, String> configurationFields,
      Set<String> requiredFields,
      Map<String, String> userAttributes) {
    // Both collections are stored by reference, not copied. The mutators write through to the
    // caller's collections, which must therefore be mutable.
    this.configurationFields = configurationFields;
    this.requiredFields = requiredFields;
    // The superclass is built with its no-argument constructor, so user attributes are applied
    // afterwards through the setter.
    setUserAttributes(userAttributes);
  }
  
  /**
   * Creates a new (empty) {@link DefaultActivityTypeConfigurationDescription}.
   */
  public DefaultActivityTypeConfigurationDescription() {}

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
    // Read-only view of the live map. Changes must go through setConfigurationField or
    // removeConfigurationField.
    return Collections.unmodifiableMap(configurationFields);
  }

  /**
   * Returns a set of the required configuration fields. These fields' values
   * need to be non-null to state a consistent
   * {@link DefaultActivityType} configuration.
   * 
   * @return a set of the required fields.
   */
  @Override
  public Set<String> getRequiredFields() {
    // Read-only view of the live set; use setFieldRequired to change it.
    return Collections.unmodifiableSet(requiredFields);
  }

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
  }

  /**
   * Removes a field from the configuration fields. If the field was required,
   * it is no longer required.
   * 
   * @param name the name of the field to be removed.
   */
  @Override
  public void removeConfigurationField(String name) {
    configurationFields.remove(name);
    // Also dropping the required flag keeps a removed field from staying required. Both steps do
    // nothing for an unknown name.
    setFieldRequired(name, false);
  }

  /**
   * Sets a certain configuration field to be either required for a consistent
   * plug-in/configuration definition or not.
   * 
   * @param name the name of the field to be marked.
   * @param required true if the field shall be required.
   */
  @Override
  public void setFieldRequired(String name, boolean required) {
    // Adding a name that is already required, or removing one that is not, leaves the set
    // unchanged.
    if (required)
      requiredFields.add(name);
    else
      requiredFields.remove(name);
  }

}
