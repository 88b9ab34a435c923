/*
 * Turns a relation-type name, matched case-insensitively against fourteen fixed names, into the
 * matching RelationType constant, and returns null for any other name.
 */
package de.bellero.adept2.extensions.omaccess.common;

import de.bellero.adept2.model.orgmodel.RelationType;

/**
 * Helper class for the OrgModelAccess Extension.
 */
public class OmacTools {

	/**
	 * Parses a string and returns the matching RelationType enum value.
	 * @param relTypeString the name of the relation type, compared ignoring case
	 * @return a RelationType enum value if the string matches its name and
	 * null otherwise
	 */
	public static RelationType parseRelationType(String relTypeString) {

		// Stays null when no branch matches, so an unknown name such as "Employment" reaches the
		// return unchanged and callers must check for null; a null argument instead throws
		// NullPointerException at the first equalsIgnoreCase call.
		RelationType relationType = null;
		// Comparison ignores case, so "orgpositionoccupation" and "ORGPOSITIONOCCUPATION" both
		// yield ORG_POSITION_OCCUPATION; each name appears once, so branch order does not change
		// the result.
		if (relTypeString.equalsIgnoreCase("OrgPositionOccupation")) {
			relationType = RelationType.ORG_POSITION_OCCUPATION;
		} else if (relTypeString.equalsIgnoreCase("OrgPositionDescription")) {
			relationType = RelationType.ORG_POSITION_DESCRIPTION;
		} else if (relTypeString.equalsIgnoreCase("OrgPositionAffiliation")) {
			relationType = RelationType.ORG_POSITION_AFFILIATION;
		} else if (relTypeString.equalsIgnoreCase("OrgUnitSubordination")) {
			relationType = RelationType.ORG_UNIT_SUBORDINATION;
		} else if (relTypeString.equalsIgnoreCase("OrgUnitManagement")) {
			relationType = RelationType.ORG_UNIT_MANAGEMENT;
		} else if (relTypeString.equalsIgnoreCase("OrgGroupManagement")) {
			relationType = RelationType.ORG_GROUP_MANAGEMENT;
		} else if (relTypeString.equalsIgnoreCase("OrgGroupInvolvement")) {
			relationType = RelationType.ORG_GROUP_INVOLVEMENT;
		} else if (relTypeString.equalsIgnoreCase("ProjectGroupSubordination")) {
			relationType = RelationType.PROJECT_GROUP_SUBORDINATION;
		} else if (relTypeString.equalsIgnoreCase("ProjectGroupManagement")) {
			relationType = RelationType.PROJECT_GROUP_MANAGEMENT;
		} else if (relTypeString.equalsIgnoreCase("ProjectInvolvementOrgPosition")) {
			relationType = RelationType.PROJECT_INVOLVEMENT_ORG_POSITION;
		} else if (relTypeString.equalsIgnoreCase("ProjectInvolvementOrgUnit")) {
			relationType = RelationType.PROJECT_INVOLVEMENT_ORG_UNIT;
		} else if (relTypeString.equalsIgnoreCase("AgentAbility")) {
			relationType = RelationType.AGENT_ABILITY;
		} else if (relTypeString.equalsIgnoreCase("RoleDescription")) {
			relationType = RelationType.ROLE_DESCRIPTION;
		} else if (relTypeString.equalsIgnoreCase("RoleSpecialisation")) {
			relationType = RelationType.ROLE_SPECIALISATION;
		}
		return relationType;
	}

	/**
	 * Private constructor keeps the class from being instantiated, leaving the static parser as
	 * its only entry point.
	 */
	private OmacTools() {
	}
}
