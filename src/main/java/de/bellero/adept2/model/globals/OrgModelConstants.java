/*
 * Defines one UUID per entity type of the organisational model, such as agents, positions, units,
 * groups, abilities, roles, substitution rules and entity expressions, and registers each with
 * SystemIdentifier under a qualified name. The registration lives in the static initialiser, so it
 * happens once, when the class is first initialised; because the UUID fields are not compile-time
 * constants, reading any one of them is enough to trigger it.
 */
package de.bellero.adept2.model.globals;

import java.util.UUID;

/**
 * Organisational model constants
 *
 * Gathers the identifiers of the entity types of the organisational model. Loading this class
 * registers them with SystemIdentifier.
 */
public class OrgModelConstants {

	/** Identifier of data elements that hold an agent. */
	public static final UUID IDENTIFIER_ID_AGENT = new UUID(-1L, 0x0080000000000200L);

	/** Identifier of data elements that hold an org position. */
	public static final UUID IDENTIFIER_ID_ORG_POSITION = new UUID(-1L, 0x0080000000000201L);

	/** Identifier of data elements that hold an org unit. */
	public static final UUID IDENTIFIER_ID_ORG_UNIT = new UUID(-1L, 0x0080000000000202L);

	/** Identifier of data elements that hold an org group. */
	public static final UUID IDENTIFIER_ID_ORG_GROUP = new UUID(-1L, 0x0080000000000203L);

	/** Identifier of data elements that hold a project group. */
	public static final UUID IDENTIFIER_ID_PROJECT_GROUP = new UUID(-1L, 0x0080000000000204L);

	/** Identifier of data elements that hold an ability. */
	public static final UUID IDENTIFIER_ID_ABILITY = new UUID(-1L, 0x0080000000000205L);

	/** Identifier of data elements that hold a role. */
	public static final UUID IDENTIFIER_ID_ROLE = new UUID(-1L, 0x0080000000000206L);

	/** Identifier of data elements that hold a substitution rule. */
	public static final UUID IDENTIFIER_ID_SUBSTITUTION_RULE = new UUID(-1L, 0x0080000000000207L);

	/** Identifier of data elements that hold an entity expression (e.g. a staff assignment rule). */
	public static final UUID IDENTIFIER_ID_ENTITY_EXPRESSION = new UUID(-1L, 0x0080000000000208L);

	/**
	 * Registers the system identifiers.
	 */
	static {
		// Each call pairs a UUID declared above with a name; a new entity type needs both a field
		// and a call here, or its identifier stays unregistered.
		SystemIdentifier.register(IDENTIFIER_ID_AGENT, "de.bellero.orgmodel.Agent", "");
		SystemIdentifier.register(IDENTIFIER_ID_ORG_POSITION, "de.bellero.orgmodel.OrgPosition", "");
		SystemIdentifier.register(IDENTIFIER_ID_ORG_UNIT, "de.bellero.orgmodel.OrgUnit", "");
		SystemIdentifier.register(IDENTIFIER_ID_ORG_GROUP, "de.bellero.orgmodel.OrgGroup", "");
		SystemIdentifier.register(IDENTIFIER_ID_PROJECT_GROUP, "de.bellero.orgmodel.ProjectGroup", "");
		SystemIdentifier.register(IDENTIFIER_ID_ABILITY, "de.bellero.orgmodel.Ability", "");
		SystemIdentifier.register(IDENTIFIER_ID_ROLE, "de.bellero.orgmodel.Role", "");
		SystemIdentifier.register(IDENTIFIER_ID_SUBSTITUTION_RULE, "de.bellero.orgmodel.SubstitutionRule", "");
		SystemIdentifier.register(IDENTIFIER_ID_ENTITY_EXPRESSION, "de.bellero.orgmodel.EntityExpression", "");
	}
}
