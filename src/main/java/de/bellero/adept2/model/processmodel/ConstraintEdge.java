package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;

/**
 * This abstract interface is used to represent the edges connecting nodes in a changeable process template.
 * Do not implement this interface in this interface hierarchy but in the interface hierarchy for unstructured control edges. 
 *
 */
public interface ConstraintEdge extends Edge, PluginDataContainer, UserAttributeContainer {
}
