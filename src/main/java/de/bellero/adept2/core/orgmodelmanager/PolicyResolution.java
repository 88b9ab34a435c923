/*
 * Declares how org policies are checked and resolved into sets of QualifiedAgent, each an agent
 * together with one org position, and how script handlers are plugged in per script type. Remote
 * services are registered as URI arrays under an integer order kept in a SortedMap, and both the
 * register and the unregister call return the registrations left afterwards. Local
 * OrgPolicyScriptHandler objects are registered directly.
 * DefaultGlobalSecurityManager.checkLogonACL calls resolvePolicy and accepts a logon only when an
 * element matches both agent ID and org position ID.
 */
package de.bellero.adept2.core.orgmodelmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.util.DataSourceException;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

/**
 * Resolves org policies (staff assignment rules) against the org model: which qualified agents
 * (agent and org position) a rule yields, and whether an agent is among them. Scripts in a rule
 * are evaluated by the registered {@link OrgPolicyScriptHandler}s.
 */
@ProxyAllow
public interface PolicyResolution
{
	/** Checks the syntax of the org policy. */
	OrgPolicyReport checkSyntax(String orgPolicy, boolean fullReport, boolean rejectParamRefs);

	/** Checks the syntax of the org policy and whether it can be resolved in the current org model. */
	OrgPolicyReport checkResolvability(SessionToken session, String orgPolicy, boolean fullReport,
			boolean rejectParamRefs) throws DataSourceException;

	/** @return the qualified agents the org policy yields */
	Set<QualifiedAgent> resolvePolicy(SessionToken session, String orgPolicy)
			throws PolicyResolutionException, DataSourceException;

	/** @return an iterator over the pages of qualified agents the org policy yields */
	RemoteIterator<List<QualifiedAgent>> resolvePolicyIterator(SessionToken session, String orgPolicy)
			throws PolicyResolutionException, DataSourceException;

	/** @return whether the given agent in the given org position is yielded by the org policy */
	boolean isMember(SessionToken session, long orgPositionID, String agentUserName, String orgPolicy)
			throws PolicyResolutionException, DataSourceException;

	/** @return whether the agent with the given user name is yielded by the org policy (in any org position) */
	boolean isMember(SessionToken session, String agentUserName, String orgPolicy)
			throws PolicyResolutionException, DataSourceException;

	/** @return whether the agent of the session in the given org position is yielded by the org policy */
	boolean isMember(SessionToken session, long orgPositionID, String orgPolicy)
			throws PolicyResolutionException, DataSourceException;

	/**
	 * Registers a service handling scripts of the given type.
	 *
	 * @return the registered services of the type by their order
	 */
	SortedMap<Integer, URI[]> registerOrgPolicyScriptService(SessionToken session, String scriptType,
			URI[] orgPolicyScriptService, boolean replace, boolean append);

	/** @return the services of the type that stay registered */
	SortedMap<Integer, URI[]> unregisterOrgPolicyScriptService(SessionToken session, String scriptType,
			URI[] orgPolicyScriptService);

	/** Registers a local handler for scripts of the given type. */
	boolean registerOrgPolicyHandler(SessionToken session, String scriptType, OrgPolicyScriptHandler handler,
			boolean replace);

	/**
	 * Counterpart of registerOrgPolicyHandler for a local handler. Both take the handler object
	 * itself and return a boolean, unlike the URI-based methods, which return the remaining
	 * registrations.
	 */
	boolean unregisterOrgPolicyHandler(SessionToken session, String scriptType, OrgPolicyScriptHandler handler);
}
