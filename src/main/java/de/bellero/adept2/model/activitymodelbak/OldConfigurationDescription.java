/*
 * Base description of a configuration: a map from field name to field description, and the set of
 * field names marked required, along with inherited user attributes.
 */
package de.bellero.adept2.model.activitymodelbak;

import de.bellero.adept2.model.common.UserAttributeContainer;

import java.util.Map;
import java.util.Set;

public interface OldConfigurationDescription extends UserAttributeContainer
{
    Map<String, String> getConfigurationFields();

    Set<String> getRequiredFields();
}
