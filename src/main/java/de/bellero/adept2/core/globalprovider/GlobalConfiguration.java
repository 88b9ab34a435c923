/*
 * Each getter overload adds one more name to the lookup path: namespace, then ecName,
 * operationName and activityName. Every level has a productive and a test getter with identical
 * parameters. All calls carry the caller's session.
 */
package de.bellero.adept2.core.globalprovider;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;

/**
 * Read access to the global configurations of execution components: per namespace, and below it
 * per execution component, operation and activity. Each has a productive and a test
 * configuration.
 */
@ProxyAllow
public interface GlobalConfiguration {

	/**
	 * @return the configuration of the namespace, null if there is none
	 */
	de.bellero.adept2.model.common.Configuration getConfiguration(SessionToken session, String namespace);

	/**
	 * Test counterpart of the namespace-level getter; it takes the same parameters.
	 */
	de.bellero.adept2.model.common.Configuration getTestConfiguration(SessionToken session, String namespace);

	/**
	 * Second level: the execution component's configuration within the namespace.
	 */
	de.bellero.adept2.model.common.Configuration getConfiguration(SessionToken session, String namespace, String ecName);

	de.bellero.adept2.model.common.Configuration getTestConfiguration(SessionToken session, String namespace, String ecName);

	de.bellero.adept2.model.common.Configuration getConfiguration(SessionToken session, String namespace, String ecName, String operationName);

	de.bellero.adept2.model.common.Configuration getTestConfiguration(SessionToken session, String namespace, String ecName, String operationName);

	/**
	 * Deepest level: all four names are needed to address an activity's configuration.
	 */
	de.bellero.adept2.model.common.Configuration getConfiguration(SessionToken session, String namespace, String ecName, String operationName, String activityName);

	de.bellero.adept2.model.common.Configuration getTestConfiguration(SessionToken session, String namespace, String ecName, String operationName, String activityName);

}
