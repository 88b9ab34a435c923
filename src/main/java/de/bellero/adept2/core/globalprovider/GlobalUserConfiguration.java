/*
 * Keeps two kinds of namespaced configuration side by side. Global ones are addressed by namespace
 * alone, and per-user ones by namespace plus the agentId and orgPosId pair. Namespaces of each
 * kind can be listed as a set or through a RemoteIterator over lists of names.
 */
package de.bellero.adept2.core.globalprovider;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.ProxyAllow;

import java.util.List;
import java.util.Set;

/**
 * Configurations per namespace: global ones and ones of single users (an agent in an
 * organisational position). A user's configuration may be accessed by the user, a supervisor or
 * an agent with the configured system access right.
 */
@ProxyAllow
public interface GlobalUserConfiguration {

	Set<String> getGlobalNamespaces(SessionToken session);

	RemoteIterator<List<String>> getGlobalNamespacesIterator(SessionToken session);

	/**
	 * @return the namespaces that hold configurations of the user
	 */
	Set<String> getNamespaces(SessionToken session, long agentId, long orgPosId);

	/**
	 * A user is identified by both ids together, so an agent in another organisational position is
	 * addressed by a different pair.
	 */
	RemoteIterator<List<String>> getNamespacesIterator(SessionToken session, long agentId, long orgPosId);

	de.bellero.adept2.model.common.Configuration getGlobalConfiguration(SessionToken session, String namespace);

	/**
	 * Sets the global configuration of the namespace; null removes it.
	 */
	void setGlobalConfiguration(SessionToken session, String namespace, de.bellero.adept2.model.common.Configuration conf);

	/**
	 * Same namespace and id pair as the setter below.
	 */
	de.bellero.adept2.model.common.Configuration getConfiguration(SessionToken session, String namespace, long agentId, long orgPosId);

	/**
	 * Sets the configuration of the user in the namespace; null removes it.
	 */
	void setConfiguration(SessionToken session, String namespace, long agentId, long orgPosId, de.bellero.adept2.model.common.Configuration conf);

}
