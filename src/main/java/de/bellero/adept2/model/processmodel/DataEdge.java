package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;

import java.io.Serializable;

/**
 * A data edge connects a connector of a node with a data element. The node, connector and data element are held by
 * the {@link StructuredDataEdge}.
 */
public interface DataEdge extends UserAttributeContainer, Serializable {

	/**
	 * @return the access type of the data edge
	 */
	AccessType getType();

	/**
	 * @return whether the access is optional
	 */
	boolean isOptional();
}
