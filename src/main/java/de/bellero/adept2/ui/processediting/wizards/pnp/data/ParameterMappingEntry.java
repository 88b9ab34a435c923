/*
 * Pairs a data element with a mapping type and an optional UUID; the fields are final, and
 * instances are the values in the parameter-to-mapping maps.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp.data;

import de.bellero.adept2.model.globals.ProcessConstants.DataMappingType;
import de.bellero.adept2.model.processmodel.DataElement;

import java.util.UUID;

public class ParameterMappingEntry {

	public final DataElement			element;

	public final DataMappingType		type;

	public final UUID	paramIdentifierId;

	public ParameterMappingEntry(DataElement element, DataMappingType type) {
		// The two-argument form leaves the UUID null.
		this(element, type, null);
	}

	public ParameterMappingEntry(DataElement element, DataMappingType type, UUID paramIdentifierId) {
		this.element = element;
		this.type = type;
		this.paramIdentifierId = paramIdentifierId;
	}
}
