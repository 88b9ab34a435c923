package de.bellero.adept2.core.checks.processmodel.dataflow;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.Template;

import java.util.HashSet;
import java.util.Set;

/**
 * Helper class providing functions that are needed to check the data flow.
 */
public class DataFlowTools {
	/**
	 * Returns the IDs of all nodes of the passed {@link Template} that access
	 * the data element with the given ID with any access type.
	 */
	public static Set<Integer> getAllAccessors(Template template, int dataElementID) {

		// A set, so a node that accesses the element with several access types is listed once. If
		// nothing accesses the element, the set is empty.
		Set<Integer> accessors = new HashSet<>();

		for (AccessType accessType : AccessType.values()) {
			for (int nodeID : template.getNodesForDataElement(dataElementID, accessType)) {
				accessors.add(nodeID);
			}
		}
		return accessors;
	}
}
