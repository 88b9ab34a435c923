package de.bellero.adept2.model.orgmodel;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.NullArgumentException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An instance of {@code NavFunction} holds a name and other properties of a navigation function in
 * the organization model.
 *
 */
public class NavFunction implements Serializable {
	/**
	 * Changing this value makes instances serialized before the change unreadable.
	 */
	private static final long serialVersionUID = 7904873374233272806L;
	private final String name;
	private final boolean trans;
	private final RelationType relType;
	private final boolean leftToRight;

	/**
	 * Source and target are only checked here, not stored. source() and target() derive them from
	 * relType and the direction, so each table entry below must match the relation's orientation.
	 * Example: AGENT's "getOrgPositions" uses ORG_POSITION_OCCUPATION with leftToRight false, so
	 * that relation must have ORG_POSITION on the left and AGENT on the right.
	 */
	private NavFunction(String name, EntityType source, EntityType target, boolean hasTransitiveOption,
			RelationType relType, boolean leftToRight) {
		if (leftToRight) {
			if (!(relType.leftHandEntityType() == source && relType.rightHandEntityType() == target)) {
				// A mismatch throws inside the static initializer, which makes initialization of
				// the whole class fail.
				throw new IllegalArgumentException();
			}
		} else if (!(relType.leftHandEntityType() == target && relType.rightHandEntityType() == source)) {
			throw new IllegalArgumentException();
		}

		this.name = name;
		this.trans = hasTransitiveOption;
		this.relType = relType;
		this.leftToRight = leftToRight;
	}

	/**
	 * Returns the name of this {@code NavFunction} instance.
	 *
	 * @return The name of this {@code NavFunction} instance.
	 */
	public String policyToken() {
		return this.name;
	}

	/**
	 * Returns the source entity type of this {@code NavFunction} instance.
	 *
	 * @return The source entity type of this {@code NavFunction} instance.
	 */
	public EntityType source() {
		return this.leftToRight ? this.relType.leftHandEntityType() : this.relType.rightHandEntityType();
	}

	/**
	 * Returns the target entity type of this {@code NavFunction} instance.
	 *
	 * @return The target entity type of this {@code NavFunction} instance.
	 */
	public EntityType target() {
		return this.leftToRight ? this.relType.rightHandEntityType() : this.relType.leftHandEntityType();
	}

	/**
	 * Returns whether a transitive version exists for this {@code NavFunction} instance.
	 *
	 * @return Whether a transitive version exists for this {@code NavFunction} instance.
	 */
	public boolean hasTransitiveOption() {
		return this.trans;
	}

	/**
	 * Returns the relation type that this {@code NavFunction} packs into a function.
	 *
	 * @return The relation type that this {@code NavFunction} packs into a function.
	 */
	public RelationType relationType() {
		return this.relType;
	}

	/**
	 * Returns whether the direction of this {@code NavFunction} is left-to-right, as displayed in the
	 * relation-type constants on <code>RelationType</code>.
	 *
	 * @return Whether the direction of this {@code NavFunction} is left-to-right.
	 */
	public boolean isLeftToRight() {
		return this.leftToRight;
	}

	/**
	 * Returns the 'external id' of this {@code NavFunction} instance:
	 * [<em>source_policyToken</em>-dot-<em>function_policyToken</em>].
	 */
	@Override
	public String toString() {
		// For example "OrgPosition.getAgents".
		return this.source().policyToken() + "." + this.policyToken();
	}

	/**
	 * Returns the navigation functions touching the given {@code EntityType}.
	 *
	 * @param entType The {@code EntityType} of interest. Must not be null.
	 * @return In an array: The navigation functions touching {@code entType}.
	 */
	public static NavFunction[] getFunctionsFor(EntityType entType) {
		if (entType == null) {
			throw new NullArgumentException("The parameter entType must not be null!");
		} else {
			// Every EntityType constant has an entry in the static table, so fs is not null for
			// any of them.
			NavFunction[] fs = functions.get(entType);
			// The clone keeps callers from replacing or reordering entries of the shared table.
			// The NavFunction objects themselves are shared; all their fields are final.
			return fs.clone();
		}
	}

	/**
	 * Returns the navigation function of the given entity type which has the given name.
	 *
	 * @param entType      The given entity type. Must not be null.
	 * @param functionName The name of the navigation function to look for. Must not be null and not
	 *                     the empty String.
	 * @return If {@code functionName} is the name of a navigation function for {@code entType}, that
	 *         function is returned. <code>null</code> is never returned.
	 * @throws IllegalArgumentException If {@code functionName} is not valid for {@code entType}.
	 */
	public static NavFunction getFunction(EntityType entType, String functionName) {
		// functionName is checked before entType, so a null entType is only reported by
		// getFunctionsFor after these two checks pass. Names are compared ignoring case.
		if (functionName == null) {
			throw new NullArgumentException("The parameter 'functionName' must not be null!");
		} else if (functionName.equals("")) {
			throw new IllegalArgumentException("The parameter 'functionName' must not be the empty string!");
		} else {
			NavFunction[] functionsFor;
			int length = (functionsFor = getFunctionsFor(entType)).length;

			for(int i = 0; i < length; ++i) {
				NavFunction func;
				if ((func = functionsFor[i]).policyToken().equalsIgnoreCase(functionName)) {
					return func;
				}
			}

			// Through EntityType.toString this reads, for example, "The function 'getFoo' is not
			// defined for the entity type Agent!".
			String msg = "The function '%s' is not defined for the entity type %s!";
			msg = String.format(msg, functionName, entType);
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * Returns the navigation functions based on the given relation type.
	 *
	 * @param relType The relation type of interest. Must not be null.
	 * @return A two-element array: at index 0 the last matching function of the left-hand entity
	 *         type, at index 1 the last matching function of the right-hand entity type; an element
	 *         is null if there is no such function.
	 */
	public static NavFunction[] getFunctionsFor(RelationType relType) {
		// In the table each relation appears once from each side. For ORG_POSITION_OCCUPATION,
		// index 0 is OrgPosition.getAgents and index 1 is Agent.getOrgPositions.
		ArgChecks.notNull(relType, "relType");
		NavFunction[] navFunctions = new NavFunction[2];

		NavFunction navFunction;
		NavFunction[] functionsFor;
		int i;
		int length;
		// There is no break, so if one side lists the relation twice, the later array entry wins.
		// The order of entries in the static table therefore affects this result.
		for(length = (functionsFor = getFunctionsFor(relType.leftHandEntityType())).length, i = 0; i < length; ++i) {
			navFunction = functionsFor[i];
			if (navFunction.relationType() == relType) {
				navFunctions[0] = navFunction;
			}
		}

		for(length = (functionsFor = getFunctionsFor(relType.rightHandEntityType())).length, i = 0; i < length; ++i) {
			navFunction = functionsFor[i];
			if (navFunction.relationType() == relType) {
				navFunctions[1] = navFunction;
			}
		}

		return navFunctions;
	}

	/**
	 * Filled once in the static block below and only read afterwards in this code; EntityType
	 * reads it directly. Each value must hold every function whose source is its key, since
	 * lookups search only that array.
	 */
	static Map<EntityType, NavFunction[]> functions = new HashMap<>();

	static {
		// Every relation appears once per direction. hasTransitiveOption is true only for the
		// self-relations (unit and project group subordination, role specialisation), in both
		// directions.
		functions
				.put(EntityType.AGENT,
						new NavFunction[] {
								new NavFunction("getOrgPositions", EntityType.AGENT, EntityType.ORG_POSITION,
										false, RelationType.ORG_POSITION_OCCUPATION, false),
								new NavFunction("getAbilities", EntityType.AGENT, EntityType.ABILITY, false,
										RelationType.AGENT_ABILITY, true) });
		functions.put(EntityType.ORG_POSITION, new NavFunction[] {
				new NavFunction("getAgents", EntityType.ORG_POSITION, EntityType.AGENT, false,
						RelationType.ORG_POSITION_OCCUPATION, true),
				new NavFunction("getRoles", EntityType.ORG_POSITION, EntityType.ROLE, false,
						RelationType.ORG_POSITION_DESCRIPTION, true),
				new NavFunction("getOrgUnit", EntityType.ORG_POSITION, EntityType.ORG_UNIT, false,
						RelationType.ORG_POSITION_AFFILIATION, false),
				new NavFunction("getManagedOrgUnits", EntityType.ORG_POSITION, EntityType.ORG_UNIT, false,
						RelationType.ORG_UNIT_MANAGEMENT, true),
				new NavFunction("getManagedOrgGroups", EntityType.ORG_POSITION, EntityType.ORG_GROUP, false,
						RelationType.ORG_GROUP_MANAGEMENT, true),
				new NavFunction("getProjectGroups", EntityType.ORG_POSITION, EntityType.PROJECT_GROUP, false,
						RelationType.PROJECT_INVOLVEMENT_ORG_POSITION, false),
				new NavFunction("getManagedProjectGroups", EntityType.ORG_POSITION, EntityType.PROJECT_GROUP,
						false, RelationType.PROJECT_GROUP_MANAGEMENT, true),
				new NavFunction("getSubstitutionRules", EntityType.ORG_POSITION, EntityType.SUBSTITUTION_RULE,
						false, RelationType.ORG_POSITION_SUBSTITUTION, true),
				new NavFunction("getSubstituteRules", EntityType.ORG_POSITION, EntityType.SUBSTITUTION_RULE,
						false, RelationType.ORG_POSITION_SUBSTITUTE, true) });
		functions.put(EntityType.ORG_UNIT, new NavFunction[] {
				new NavFunction("getOrgPositions", EntityType.ORG_UNIT, EntityType.ORG_POSITION, false,
						RelationType.ORG_POSITION_AFFILIATION, true),
				new NavFunction("getSubOrgUnits", EntityType.ORG_UNIT, EntityType.ORG_UNIT, true,
						RelationType.ORG_UNIT_SUBORDINATION, true),
				new NavFunction("getSuperOrgUnit", EntityType.ORG_UNIT, EntityType.ORG_UNIT, true,
						RelationType.ORG_UNIT_SUBORDINATION, false),
				new NavFunction("getManagerPosition", EntityType.ORG_UNIT, EntityType.ORG_POSITION, false,
						RelationType.ORG_UNIT_MANAGEMENT, false),
				new NavFunction("getOrgGroups", EntityType.ORG_UNIT, EntityType.ORG_GROUP, false,
						RelationType.ORG_GROUP_INVOLVEMENT, false),
				new NavFunction("getProjectGroups", EntityType.ORG_UNIT, EntityType.PROJECT_GROUP, false,
						RelationType.PROJECT_INVOLVEMENT_ORG_UNIT, false) });
		functions.put(EntityType.ORG_GROUP, new NavFunction[] {
				new NavFunction("getOrgUnits", EntityType.ORG_GROUP, EntityType.ORG_UNIT, false,
						RelationType.ORG_GROUP_INVOLVEMENT, true),
				new NavFunction("getManagerPosition", EntityType.ORG_GROUP, EntityType.ORG_POSITION, false,
						RelationType.ORG_GROUP_MANAGEMENT, false) });
		functions.put(EntityType.PROJECT_GROUP, new NavFunction[] {
				new NavFunction("getOrgPositions", EntityType.PROJECT_GROUP, EntityType.ORG_POSITION, false,
						RelationType.PROJECT_INVOLVEMENT_ORG_POSITION, true),
				new NavFunction("getOrgUnits", EntityType.PROJECT_GROUP, EntityType.ORG_UNIT, false,
						RelationType.PROJECT_INVOLVEMENT_ORG_UNIT, true),
				new NavFunction("getSubProjectGroups", EntityType.PROJECT_GROUP, EntityType.PROJECT_GROUP,
						true, RelationType.PROJECT_GROUP_SUBORDINATION, true),
				new NavFunction("getSuperProjectGroup", EntityType.PROJECT_GROUP, EntityType.PROJECT_GROUP,
						true, RelationType.PROJECT_GROUP_SUBORDINATION, false),
				new NavFunction("getManagerPosition", EntityType.PROJECT_GROUP, EntityType.ORG_POSITION, false,
						RelationType.PROJECT_GROUP_MANAGEMENT, false) });
		functions.put(EntityType.ABILITY, new NavFunction[] {
				new NavFunction("getAgents", EntityType.ABILITY, EntityType.AGENT, false,
						RelationType.AGENT_ABILITY, false),
				new NavFunction("getRoles", EntityType.ABILITY, EntityType.ROLE, false,
						RelationType.ROLE_DESCRIPTION, false) });
		functions.put(EntityType.ROLE, new NavFunction[] {
				new NavFunction("getOrgPositions", EntityType.ROLE, EntityType.ORG_POSITION, false,
						RelationType.ORG_POSITION_DESCRIPTION, false),
				new NavFunction("getAbilities", EntityType.ROLE, EntityType.ABILITY, false,
						RelationType.ROLE_DESCRIPTION, true),
				new NavFunction("getSubRoles", EntityType.ROLE, EntityType.ROLE, true,
						RelationType.ROLE_SPECIALISATION, true),
				new NavFunction("getSuperRole", EntityType.ROLE, EntityType.ROLE, true,
						RelationType.ROLE_SPECIALISATION, false),
				new NavFunction("getSubstitutionRules", EntityType.ROLE, EntityType.SUBSTITUTION_RULE, false,
						RelationType.ROLE_SUBSTITUTION, true) });
		functions.put(EntityType.SUBSTITUTION_RULE, new NavFunction[] {
				new NavFunction("getSubstitute", EntityType.SUBSTITUTION_RULE, EntityType.ORG_POSITION, false,
						RelationType.ORG_POSITION_SUBSTITUTE, false),
				new NavFunction("getSubstituted", EntityType.SUBSTITUTION_RULE, EntityType.ORG_POSITION, false,
						RelationType.ORG_POSITION_SUBSTITUTION, false),
				new NavFunction("getRole", EntityType.SUBSTITUTION_RULE, EntityType.ROLE, false,
						RelationType.ROLE_SUBSTITUTION, false) });
	}
}
