/*
 * Maps entity types to the navigation functions that continue an org policy path towards agents.
 * The constructor fixes the table by resolving the function names for each entity type once, and
 * getCompletionsFor hands out copies of the resolved arrays.
 */
package de.bellero.adept2.model.orgmodel;

import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * Defines how an org policy path that does not end at agents is completed: for each entity type
 * the navigation functions that lead towards agents. If there are several functions for a type,
 * the path forks into one path per function.
 */
public class PathCompletion implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Map<EntityType, NavFunction[]> completions;

	/**
	 * Creates the default completion: org positions lead to their agents, org units, roles and
	 * project groups to their org positions (project groups to their org units as well), org groups
	 * to their org units, abilities to their agents and substitution rules to the substitute.
	 */
	public PathCompletion()
	{
		completions = new EnumMap<>(EntityType.class);
		put(EntityType.ORG_POSITION, "getAgents");
		put(EntityType.ORG_UNIT, "getOrgPositions");
		put(EntityType.ORG_GROUP, "getOrgUnits");
		// Two functions here, so a path ending at a project group forks into one path through its
		// org positions and one through its org units, in this order.
		put(EntityType.PROJECT_GROUP, "getOrgPositions", "getOrgUnits");
		put(EntityType.ROLE, "getOrgPositions");
		put(EntityType.ABILITY, "getAgents");
		put(EntityType.SUBSTITUTION_RULE, "getSubstitute");
	}

	private void put(EntityType entType, String... functionNames)
	{
		// Functions are resolved against the given entity type in the order the names are passed,
		// which is the order callers see.
		NavFunction[] functions = new NavFunction[functionNames.length];
		for (int i = 0; i < functionNames.length; i++)
			functions[i] = NavFunction.getFunction(entType, functionNames[i]);
		completions.put(entType, functions);
	}

	/**
	 * @param entType
	 *          the entity type at the end of a path
	 * @return the functions completing the path or <code>null</code> if none are defined for the
	 *         type
	 */
	public NavFunction[] getCompletionsFor(EntityType entType)
	{
		ArgChecks.notNull(entType, "entType");
		NavFunction[] ret = completions.get(entType);
		// The clone keeps callers from changing the stored array. A type with no entry, such as
		// AGENT, yields null rather than an empty array.
		return ret == null ? null : ret.clone();
	}
}
