/*
 * Lists each organisational relation with its left and right entity types, whether it is a
 * hierarchy within one type, and how it is stored. In every constant an n:m relation has no
 * reference attribute, and a 1:m relation names the column on the right hand entity that points to
 * the left hand one. The recursive ones all use supId. ORG_POSITION_SUBSTITUTION and
 * ORG_POSITION_SUBSTITUTE join the same two types and differ only in that column.
 */
package de.bellero.adept2.model.orgmodel;

/**
 * The types of relations between the entities of the organisational model. Each relation connects
 * a left hand entity type with a right hand entity type. Recursive relations connect entities of
 * the same type (hierarchies), n:m relations are kept in their own tables.
 */
public enum RelationType
{
	/** Agents occupying an org position. */
	ORG_POSITION_OCCUPATION(EntityType.ORG_POSITION, EntityType.AGENT, false, true, null),
	/** Roles describing an org position. */
	ORG_POSITION_DESCRIPTION(EntityType.ORG_POSITION, EntityType.ROLE, false, true, null),
	/** Org positions belonging to an org unit. */
	ORG_POSITION_AFFILIATION(EntityType.ORG_UNIT, EntityType.ORG_POSITION, false, false, "orgUnitId"),
	/** Org units subordinated to an org unit. */
	ORG_UNIT_SUBORDINATION(EntityType.ORG_UNIT, EntityType.ORG_UNIT, true, false, "supId"),
	/** Org units managed by an org position. */
	ORG_UNIT_MANAGEMENT(EntityType.ORG_POSITION, EntityType.ORG_UNIT, false, false, "managerId"),
	/** Org groups managed by an org position. */
	ORG_GROUP_MANAGEMENT(EntityType.ORG_POSITION, EntityType.ORG_GROUP, false, false, "managerId"),
	/** Project groups subordinated to a project group. */
	PROJECT_GROUP_SUBORDINATION(EntityType.PROJECT_GROUP, EntityType.PROJECT_GROUP, true, false, "supId"),
	/** Project groups managed by an org position. */
	PROJECT_GROUP_MANAGEMENT(EntityType.ORG_POSITION, EntityType.PROJECT_GROUP, false, false, "managerId"),
	/** Roles specialising a role. */
	ROLE_SPECIALISATION(EntityType.ROLE, EntityType.ROLE, true, false, "supId"),
	/** Substitution rules of the org position to be substituted. */
	ORG_POSITION_SUBSTITUTION(EntityType.ORG_POSITION, EntityType.SUBSTITUTION_RULE, false, false, "orgPositionId"),
	/** Substitution rules naming the org position as substitute. */
	ORG_POSITION_SUBSTITUTE(EntityType.ORG_POSITION, EntityType.SUBSTITUTION_RULE, false, false, "substituteId"),
	/** Substitution rules restricted to a role. */
	ROLE_SUBSTITUTION(EntityType.ROLE, EntityType.SUBSTITUTION_RULE, false, false, "roleId"),
	/** Org units involved in an org group. */
	ORG_GROUP_INVOLVEMENT(EntityType.ORG_GROUP, EntityType.ORG_UNIT, false, true, null),
	/** Org positions involved in a project group. */
	PROJECT_INVOLVEMENT_ORG_POSITION(EntityType.PROJECT_GROUP, EntityType.ORG_POSITION, false, true, null),
	/** Org units involved in a project group. */
	PROJECT_INVOLVEMENT_ORG_UNIT(EntityType.PROJECT_GROUP, EntityType.ORG_UNIT, false, true, null),
	/** Abilities of an agent. */
	AGENT_ABILITY(EntityType.AGENT, EntityType.ABILITY, false, true, null),
	/** Abilities describing a role. */
	ROLE_DESCRIPTION(EntityType.ROLE, EntityType.ABILITY, false, true, null);

	/**
	 * For 1:m relations the left hand side is the one side; for example ORG_UNIT in
	 * ORG_POSITION_AFFILIATION, whose org positions carry orgUnitId.
	 */
	private final EntityType leftHandEntityType;
	private final EntityType rightHandEntityType;
	/**
	 * True only for constants whose left and right types are equal, such as
	 * ORG_UNIT_SUBORDINATION.
	 */
	private final boolean recursive;
	private final boolean nmRelation;
	/**
	 * Null exactly for the constants whose nmRelation is true.
	 */
	private final String oneToMReferenceAttribute;

	/**
	 * The constructor does not check the flags against each other or against the entity types; the
	 * consistency lies only in the constant list.
	 */
	private RelationType(EntityType leftHandEntityType, EntityType rightHandEntityType, boolean recursive, boolean nmRelation,
			String oneToMReferenceAttribute)
	{
		this.oneToMReferenceAttribute = oneToMReferenceAttribute;
		this.leftHandEntityType = leftHandEntityType;
		this.rightHandEntityType = rightHandEntityType;
		this.recursive = recursive;
		this.nmRelation = nmRelation;
	}

	/**
	 * @return the entity type of the left hand side of the relation
	 */
	public EntityType leftHandEntityType()
	{
		return leftHandEntityType;
	}

	/**
	 * @return the entity type of the right hand side of the relation
	 */
	public EntityType rightHandEntityType()
	{
		return rightHandEntityType;
	}

	/**
	 * @return whether the relation connects entities of the same type (a hierarchy)
	 */
	public boolean isRecursive()
	{
		// Example: ROLE_SPECIALISATION is recursive, while ROLE_DESCRIPTION, which also starts at
		// ROLE, is not.
		return recursive;
	}

	/**
	 * @return whether the relation is an n:m relation, which has its own table
	 */
	public boolean isNMRelation()
	{
		return nmRelation;
	}

	/**
	 * @return for 1:m relations the attribute (column) of the right hand entity referencing the
	 *         left hand entity, for n:m relations <code>null</code>
	 */
	public String oneToMReferenceAttribute()
	{
		// Example: ROLE_SUBSTITUTION returns roleId, the column of a substitution rule naming its
		// role; AGENT_ABILITY returns null.
		return oneToMReferenceAttribute;
	}
}
