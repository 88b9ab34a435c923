/*
 * Read-only view of a resolved activity template. It adds getters to BuildtimeActivity for state,
 * licence, configuration description, parameter templates keyed by name, the staff assignment rule
 * and identifiers keyed by UUID.
 */
package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.BuildtimeActivity;

import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.State;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;

/**
 * An activity template: the activity an activity template definition gives after all inheritance is resolved, ready to be placed in a process.
 */
public interface ActivityTemplate extends BuildtimeActivity {

	String getDeveloperDescription();

	State getState();

	String getLicenceInformation();

	ConfigurationDescription getConfigurationDescription();

	Map<String, ATParameterTemplate> getParameterTemplates();

	String getStaffAssignmentRule();

	Map<UUID, Identifier> getIdentifiers();

	/**
	 * Parameters are split by access type, and getParameter looks a name up only within the given
	 * access type.
	 */
	Set<ATParameter> getParameters(AccessType accessType);

	ATParameter getParameter(String name, AccessType accessType);
}
