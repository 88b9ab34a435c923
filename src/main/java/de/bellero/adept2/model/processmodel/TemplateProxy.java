/*
 * Extends a template reference with its place in the derivation tree of its process type. It adds
 * parent and child template IDs, an internal version string, creation and modification timestamps,
 * the locking agent and the process managers the template is deployed to. Each process manager is
 * given as an array of URIs, and arrays use identity equality, so set lookups match only the same
 * array instance.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The entry of a template in the process repository: the reference with its place in the derivation tree of its
 * process type.
 */
public interface TemplateProxy extends TemplateReference {

	/**
	 * @return the ID of the template this one was derived from, <code>null</code> for the root template
	 */
	UUID getParentTemplateID();

	/**
	 * @return the IDs of the templates derived from this one
	 */
	List<UUID> getChildTemplateIDs();

	/**
	 * @return the version within the derivation tree (e.g. "1.2.0")
	 */
	String getInternalVersion();

	long getCreationTime();

	long getLastModificationTime();

	/**
	 * @return the agent that has locked the template, <code>null</code> if it is not locked
	 */
	QualifiedAgent getLockingAgent();

	/**
	 * @return the URIs of the process managers the template is deployed to
	 */
	Set<URI[]> getDeployedProcessManagers();
}
