/*
 * Adds the write side to GlobalConfiguration. Every getter has a productive and a test setter that
 * takes the same path of names plus the configuration. Namespaces can be listed either as one set
 * or through a RemoteIterator whose elements are lists of names.
 */
package de.bellero.adept2.core.globalprovider;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.ProxyAllow;

import java.util.List;
import java.util.Set;

/**
 * Read and write access to the global configurations of execution components. Setting a
 * configuration needs a supervisor or the system access right the provider is configured with; a
 * null configuration removes it.
 */
@ProxyAllow
public interface GlobalEcConfiguration extends GlobalConfiguration {

	/**
	 * @return the namespaces that hold configurations
	 */
	Set<String> getNamespaces(SessionToken session);

	/**
	 * Each element is a list of namespace names rather than a single name.
	 */
	RemoteIterator<List<String>> getNamespacesIterator(SessionToken session);

	/**
	 * Setters mirror the getters of GlobalConfiguration one to one: a value set with a given path
	 * of names is addressed by the getter of the same arity.
	 */
	void setConfiguration(SessionToken session, String namespace, de.bellero.adept2.model.common.Configuration configuration);

	void setTestConfiguration(SessionToken session, String namespace, de.bellero.adept2.model.common.Configuration configuration);

	void setConfiguration(SessionToken session, String namespace, String ecName, de.bellero.adept2.model.common.Configuration configuration);

	void setTestConfiguration(SessionToken session, String namespace, String ecName, de.bellero.adept2.model.common.Configuration configuration);

	void setConfiguration(SessionToken session, String namespace, String ecName, String operationName, de.bellero.adept2.model.common.Configuration configuration);

	void setTestConfiguration(SessionToken session, String namespace, String ecName, String operationName, de.bellero.adept2.model.common.Configuration configuration);

	/**
	 * Deepest level; namespace, ecName, operationName and activityName together address one
	 * activity's configuration.
	 */
	void setConfiguration(SessionToken session, String namespace, String ecName, String operationName, String activityName,
			de.bellero.adept2.model.common.Configuration configuration);

	void setTestConfiguration(SessionToken session, String namespace, String ecName, String operationName, String activityName,
			de.bellero.adept2.model.common.Configuration configuration);

}
