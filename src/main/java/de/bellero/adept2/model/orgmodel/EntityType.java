package de.bellero.adept2.model.orgmodel;

import de.bellero.adept2.model.globals.OrgModelConstants;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The 7 types of entities in the organization model, plus the agent as the first-class interface to
 * clients.
 *
 */
public enum EntityType {
	
	/**
	 * The entity type agent.
	 */
	AGENT("Agent", "Ag", Set.of("id", "userName", "password", "locale", "email", "enabled"), 
		  Set.of("internal_hashalg"), OrgModelConstants.IDENTIFIER_ID_AGENT),

	/**
	 * The entity type organization position.
	 */
	ORG_POSITION("OrgPosition", "Op", Set.of("id", "name", "orgUnitId", "enabled"), 
				 OrgModelConstants.IDENTIFIER_ID_ORG_POSITION),
	
	/**
	 * The entity type organization unit.
	 */
	ORG_UNIT("OrgUnit", "Ou", Set.of("id", "supId", "managerId", "enabled"), OrgModelConstants.IDENTIFIER_ID_ORG_UNIT
	),
	
	/**
	 * The entity type organization group.
	 */
	ORG_GROUP("OrgGroup", "Og", Set.of("id", "managerId", "enabled"), OrgModelConstants.IDENTIFIER_ID_ORG_GROUP
	),
	
	/**
	 * The entity type project group.
	 */
	PROJECT_GROUP("ProjectGroup", "Pg", Set.of("id", "supId", "managerId", "enabled"), 
				  OrgModelConstants.IDENTIFIER_ID_PROJECT_GROUP),
	
	/**
	 * The entity type ability.
	 */
	ABILITY("Ability", "Ab", Set.of("id", "enabled"), OrgModelConstants.IDENTIFIER_ID_ABILITY
	),
	
	/**
	 * The entity type role.
	 */
	ROLE("Role", "Ro", Set.of("id", "supId", "enabled"), OrgModelConstants.IDENTIFIER_ID_ROLE
	),
	
	/**
	 * The entity type substitution rule.
	 */
	SUBSTITUTION_RULE("SubstitutionRule", "Sr", Set.of("id", "orgPositionId", "substituteId", "roleId", "enabled"), 
					  OrgModelConstants.IDENTIFIER_ID_SUBSTITUTION_RULE);

	private final String policyToken;
	private final String shortName;
	private final Collection<String> mandatoryAttrs;
	private final Collection<String> lcMandAttrs;
	private final Collection<String> lcHiddenAttrs;
	private final UUID identifierID;

	private EntityType(String policyToken, String shortName, Collection<String> mandatoryAttributes, UUID identifierID) {
		this(policyToken, shortName, mandatoryAttributes, null, identifierID);
	}

	/**
	 * Both sets are lower-cased once here with Locale.ENGLISH, so the has*Attribute lookups ignore
	 * case and do not depend on the default locale. mandatoryAttrs keeps the declared spelling,
	 * such as "userName", for the getters.
	 */
	private EntityType(String policyToken, String shortName, Collection<String> mandatoryAttrs, Collection<String> hiddenAttrs, UUID id) {
		this.policyToken = policyToken;
		this.shortName = shortName;
		this.mandatoryAttrs = mandatoryAttrs;
		this.lcMandAttrs = mandatoryAttrs.stream().map((s) -> {
			return s.toLowerCase(Locale.ENGLISH);
		}).collect(Collectors.toUnmodifiableSet());
		// Only AGENT passes hidden attributes. For every other constant this is an empty set, so
		// hasHiddenAttribute returns false for any name.
		this.lcHiddenAttrs = hiddenAttrs == null ? Collections.emptySet() : hiddenAttrs.stream().map((s) -> {
			return s.toLowerCase(Locale.ENGLISH);
		}).collect(Collectors.toUnmodifiableSet());
		this.identifierID = id;
	}

	/**
	 * The policy token of the entity type, e.g. 'OrgPosition'.
	 * 
	 * @return The token for that entity type.
	 */
	public String policyToken() {
		return policyToken;
	}
	
	public String getShortName() {
		return shortName;
	}

	public UUID identifierID() {
		return identifierID;
	}

	/**
	 * Returns an array containing the names of all <b>mandatory attributes</b> of this
	 * <code>EntityType</code> instance. This corresponds to calling the method {@link
	 * EntityType#getMandatoryAttrs()}, but where the return value is {@code Collection<String>}
	 * instead of the {@code String[]} array expected here.
	 *
	 * @return A new <code>String[]</code>.
	 */
	public String[] getMandatoryAttributes() {
		return mandatoryAttrs.toArray(i -> {
			return new String[i];
		});
	}

	/**
	 * Returns the names of all <b>mandatory attributes</b> of this <code>EntityType</code> instance.
	 *
	 * @return The collection of mandatory attribute names.
	 */
	public Collection<String> getMandatoryAttrs() {
		return mandatoryAttrs;
	}

	/**
	 * Returns true if there is a mandatory attribute with the given name for this entity type, false
	 * otherwise.
	 *
	 * @param attrName Name of the attribute, case-insensitive.
	 * @return True if 'attrName' is a mandatory attribute name for this entity type, false
	 *         otherwise.
	 */
	public boolean hasMandatoryAttribute(String attrName) {
		// A null name is never mandatory; the result is false rather than an exception.
		boolean ret = false;
		if (attrName != null) {
			attrName = attrName.toLowerCase(Locale.ENGLISH);
			ret = lcMandAttrs.contains(attrName);
		}

		return ret;
	}

	/**
	 * Returns true if the given attribute name is marked as read-only for this entity type, false
	 * otherwise.
	 *
	 * @param attrName The name of the attribute to check.
	 * @return True if the given attribute name is marked as read-only for this entity type, false
	 *         otherwise.
	 */
	public boolean hasReadOnlyAttribute(String attrName) {
		// Rules: "enabled" is always writable. For AGENT the login and contact fields and
		// "internal_hashalg" are writable, and for ORG_POSITION "name" is. Every other mandatory
		// attribute, such as "id", "supId" or "orgUnitId", is read-only, and non-mandatory names
		// are not.
		if ("enabled".equalsIgnoreCase(attrName)) {
			return false;
		} else if (this == AGENT && (attrName.equalsIgnoreCase("userName") || attrName.equalsIgnoreCase("password")
											|| attrName.equalsIgnoreCase("locale") || attrName.equalsIgnoreCase("email")
											|| attrName.equalsIgnoreCase("internal_hashalg"))) {
			return false;
		} else if (this == ORG_POSITION && attrName.equalsIgnoreCase("name")) {
			return false;
		} else {
			return this.hasMandatoryAttribute(attrName);
		}
	}

	/**
	 * Case-insensitive like hasMandatoryAttribute, and null yields false. Of the constants above,
	 * only AGENT hides an attribute: "internal_hashalg".
	 */
	public boolean hasHiddenAttribute(String attrName) {
		boolean ret = false;
		if (attrName != null) {
			attrName = attrName.toLowerCase(Locale.ENGLISH);
			ret = lcHiddenAttrs.contains(attrName);
		}
		return ret;
	}
	
	/**
	 * Returns true if there is a navigation function of this entity type which has the given name.
	 *
	 * @param funcName The name of the navigation function to check, case-insensitive.
	 * @return True if the given descriptor is a valid navigation function for this
	 *         <code>EntityType</code> instance; false otherwise.
	 */
	public boolean hasNavFunction(String funcName) {
		NavFunction[] functions;
		// Reads the shared table directly, without the copy that getNavFunctions makes, so this
		// array must not be handed out or changed. A null funcName matches nothing and gives
		// false.
		int length = (functions = NavFunction.functions.get(this)).length;

		for(int i = 0; i < length; ++i) {
			NavFunction func = functions[i];
			if (func.policyToken().equalsIgnoreCase(funcName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * If there is a navigation function of this entity type which has the given name, this function
	 * is returned otherwise <code>null</code>.
	 *
	 * @param funcName The name of the navigation function requested, case-insensitive.
	 * @return If {@code funcName} is the name of a defined navigation function for this
	 *         <code>EntityType</code> instance, that function is returned; {@code null} otherwise.
	 */
	public NavFunction getNavFunction(String funcName) {
		NavFunction[] functions;
		// Names are unique within one type's array, so the first match is the only one. The same
		// name can belong to several types, for example "getOrgPositions".
		int length = (functions = NavFunction.functions.get(this)).length;

		for(int i = 0; i < length; ++i) {
			NavFunction func = functions[i];
			if (func.policyToken().equalsIgnoreCase(funcName)) {
				return func;
			}
		}

		return null;
	}

	/**
	 * Returns all the navigation functions that have this {@code EntityType} as source.
	 *
	 * @return A copy of the navigation functions of this {@code EntityType}.
	 */
	public NavFunction[] getNavFunctions() {
		return NavFunction.getFunctionsFor(this);
	}

	/**
	 * Returns a string representation of this {@code EntityType} instance. The returned string
	 * corresponds to the policy token of this type.
	 *
	 * @return A string representation of this {@code EntityType} instance.
	 */
	@Override
	public String toString() {
		// NavFunction.toString and its error messages rely on this returning the policy token, for
		// example "Agent".
		return this.policyToken();
	}

	/**
	 * Returns the entity type corresponding to the given policy token, if applicable; otherwise,
	 * <code>null</code>.
	 *
	 * @param policyToken The policy token to look for, case-insensitive.
	 * @return Entity type matching the given policy token.
	 */
	public static EntityType fromPolicyToken(String policyToken) {
		EntityType[] types;
		// Linear scan over the eight constants, ignoring case. An unknown or null token returns
		// null.
		int length = (types = values()).length;

		for(int i = 0; i < length; ++i) {
			EntityType type = types[i];
			if (type.policyToken().equalsIgnoreCase(policyToken)) {
				return type;
			}
		}

		return null;
	}

	/**
	 * Compares each constant's identifier by equals and returns the first match, or null when none
	 * matches.
	 */
	public static EntityType fromIdentifierID(UUID id) {
		EntityType[] types;
		int length = (types = values()).length;

		for(int i = 0; i < length; ++i) {
			EntityType type = types[i];
			if (type.identifierID().equals(id)) {
				return type;
			}
		}

		return null;
	}
}
