package de.bellero.ilm.ws.core.orgmodelmanager;

import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.core.orgmodelmanager.OrgPolicyScriptHandler;
import de.bellero.ilm.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.orgmodel.OrgPolicyReport;
import de.bellero.ilm.model.orgmodel.Transformation;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.base.sessionmanagement.QaRemoteIteratorWebService;

import java.util.List;
import java.util.Set;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

/**
 * Policy resolution resolves a (organizational) policy to a number of qualified agents.
 * 
 * @see PolicyResolution
 */
public class PolicyResolutionWebService extends AbstractSubResourceWebService<PolicyResolution> {

	/** Used for qualified agent iterator */
	protected final QaRemoteIteratorWebService qriws = new QaRemoteIteratorWebService(this);

	/**
	 * Initiate policy resolution for a service.
	 * 
	 * @param service is service itself
	 * @param parent is superior web service
	 */
	public PolicyResolutionWebService(PolicyResolution service, AbstractSubResourceWebService<?> parent) {
		super(service, parent);
	}
	
	/**
	 * The iterator service is created with this resource and is shut down with it, after the
	 * resource itself.
	 */
	@Override
	public void shutdown() {
		super.shutdown();
		
		qriws.shutdown();
	}
	
	/**
	 * Get service to manage remote iterators over qualified agents.
	 * @return sub-resource web service
	 * */
	public QaRemoteIteratorWebService getQaRemoteIteratorWebService() {
		return qriws;
	}

	/**
	 * Check syntax of an organizational policy.
	 * 
	 * <p>
	 * The check is performed by parsing the policy with an appropriate parser associated to the policy's type.
	 * 
	 * <p>
	 * The returned {@link OrgPolicyReport} will contain no references on entities that are not already known (e.g. unknown roles in {@code RStdRole}).
	 * 
	 * <p>
	 * If there are errors within a policy and the option {@code createFullReport} was set accordingly, then the parsing process and resulting error report
	 * will make best effort to report as much errors as possible, otherwise it will stop after the first error. If the parsing process is aborted because of
	 * a severe error, a message will be appended accordingly to the report.
	 * 
	 * <p>
	 * If {@code rejectParameterReferences} is set to {@code true}, then only objects that <i>exist</i> in the model database at report creation time can be
	 * successfully referenced.
	 * 
	 * <p>
	 * Full report creation and parameter rejection can be used to doublecheck a policy.
	 * 
	 * @param orgPolicy organizational policy to be checked
	 * @param createFullReport true if the check shall make best effort to find as much errors as possible
	 * @param rejectParameterReferences rejects parameters that refer to non-existing {@link ModelItem}s
	 * @return report on validity (syntactic correctness, references)
	 */
	@NotNull
	@Valid
	public OrgPolicyReport checkSyntax(@NotNull String orgPolicy, @Default("false") Boolean createFullReport, @Default("false") Boolean rejectParameterReferences) {		
		// A null flag counts as false, matching the @Default value. This covers callers that omit
		// the parameter and direct Java calls where the default is not applied.
		if (null == createFullReport) {
			createFullReport = Boolean.FALSE;
		}
		if (null == rejectParameterReferences) {
			rejectParameterReferences = Boolean.FALSE;
		}
		// The core report is converted to its ILM form before it is returned.
		return Transformation.toIlm(getService().checkSyntax(orgPolicy, createFullReport, rejectParameterReferences));
	}
	
	/**
	 * Check the resolvability of an organizational policy.
	 * 
	 * <p>
	 * In addition to syntax checking the resolvability is performed by trying to resolve the policy with an OrgPolicyHandler associated to the policy's type.
	 * 
	 * <p>
	 * The returned {@link OrgPolicyReport} will be filled with all unknown entities that are referenced during (failing) policy resolution.
	 * 
	 * <p>
	 * If {@code rejectParameterReferences} is set to {@code true}, then only objects that <i>exist</i> in the model database at report creation time can be
	 * successfully referenced.
	 * 
	 * <p>
	 * Full report creation and parameter rejection can be used to doublecheck a policy.
	 * 
	 * @param session to be used to access e.g. {@link QualifiedAgent}s
	 * @param orgPolicy to be checked
	 * @param createFullReport true if the check shall make best effort to find as much errors as possible
	 * @param rejectParameterReferences rejects parameters that refer to non-existing {@link ModelItem}s
	 * @return report on validity (syntactic correctness, references)
	 * @throws ParameterException if session is <code>null</code>
	 * @throws DataSourceException on data source problems
	 * @see #checkSyntax(String, Boolean, Boolean)
	 */
	@NotNull
	@Valid
	public OrgPolicyReport checkResolvability(@NotNull @Valid SessionToken session, @NotNull String orgPolicy,
			@Default("false") Boolean createFullReport, @Default("false") Boolean rejectParameterReferences) throws DataSourceException, ParameterException {		
		// Null flags count as false here too, as in checkSyntax.
		if (null == createFullReport) {
			createFullReport = Boolean.FALSE;
		}
		if (null == rejectParameterReferences) {
			rejectParameterReferences = Boolean.FALSE;
		}
		// Only the core DataSourceException is translated into the ILM type, wrapping the
		// original. Unchecked exceptions from the core service pass through unchanged.
		try {
			return Transformation.toIlm(getService().checkResolvability(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session), orgPolicy, createFullReport, rejectParameterReferences));
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	/**
	 * Resolve an organizational policy whose type is unknown.
	 * 
	 * <p>
	 * {@code orgPolicy} shall be something like <code>RStdRole(RM1, R11)</code>.
	 * 
	 * @param session that shall be used for resolution
	 * @param orgPolicy identifying some agent identities
	 * @return set of resolved identities
	 * @throws PolicyResolutionException when resolution failed
	 * @throws DataSourceException on data source problems
	 * @throws ParameterException if session is <code>null</code>
	 * @see #resolvePolicyIterator(SessionToken, String, Integer)
	 */
	@NotNull
	public Set<@Valid QualifiedAgent> resolvePolicy(@NotNull @Valid SessionToken session, @NotNull String orgPolicy)
			throws PolicyResolutionException, DataSourceException, ParameterException {
		// Both checked core exceptions are rethrown as their ILM counterparts wrapping the
		// original, so callers see only the ILM exception types. A null session fails with
		// ParameterException during conversion, before the policy is resolved.
		try {
			Set<de.bellero.adept2.base.sessionmanagement.QualifiedAgent> ret = getService().resolvePolicy(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
					orgPolicy);
			// Each core QualifiedAgent is converted to the ILM QualifiedAgent.
			return CollectionTools.transformColl(ret, de.bellero.ilm.base.sessionmanagement.Transformation::toIlm);
		} catch (de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException pre) {
			throw new PolicyResolutionException(pre);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	/**
	 * Get an iterator over the qualified agents resolved from an organizational policy which may resolve to a big amount of agents.
	 * 
	 * @param session that shall be used for resolution
	 * @param orgPolicy identifying some agent identities
	 * @param count of qualified agents requested for first pack
	 * @return initial data of the iterator over the resolved qualified agents
	 * @throws PolicyResolutionException when resolution failed
	 * @throws DataSourceException on data source problems
	 * @throws ParameterException if session is <code>null</code>
	 * @throws DataConsistencyException shall not occur
	 */
	@Valid
	public QaInitialRemoteIteratorData resolvePolicyIterator(@NotNull @Valid SessionToken session, @NotNull String orgPolicy, @Positive Integer count)
			throws ParameterException, PolicyResolutionException, DataSourceException, DataConsistencyException {
		try {
			// Here the core service returns a remote iterator instead of a set, for policies that
			// may resolve to many agents.
			RemoteIterator<List<de.bellero.adept2.base.sessionmanagement.QualifiedAgent>> ri = getService()
					.resolvePolicyIterator(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session), orgPolicy);
			// The iterator is handed to qriws, which produces the first pack of the requested size
			// and the initial data for fetching further packs. Bean validation accepts a null
			// count under @Positive, so in that case init receives null.
			return qriws.init(ri, count);
		} catch (de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException pre) {
			throw new PolicyResolutionException(pre);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}
	
	/**
	 * Check if an agent (its assigned roles) resolves to an organizational policy.
	 * 
	 * 
	 * @param session that shall be used for resolution
	 * @param orgPosId identifying the agent which shall be checked
	 * @param orgPolicy the organizational policy
	 * @return <code>true</code> if the organizational policy resolves to the (actual) agent with the identifier {@code orgPosId}, <code>false</code> otherwise
	 * @throws PolicyResolutionException when resolution failed
	 * @throws DataSourceException on data source problems
	 * @throws ParameterException if session is <code>null</code>
	 */
	@NotNull
	public Boolean isMember(@NotNull @Valid SessionToken session, @NotNull Long orgPosId, @NotNull String orgPolicy)
			throws PolicyResolutionException, DataSourceException, ParameterException {
		try {
			// This overload identifies the agent by id only. The other overloads use the name, or
			// both id and name.
			return getService().isMember(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session), orgPosId, orgPolicy);
		} catch (de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException pre) {
			throw new PolicyResolutionException(pre);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	/**
	 * Check if an agent (its assigned roles) resolves to an organizational policy.
	 * 
	 * @param session that shall be used for resolution
	 * @param agentName name of the agent which shall be checked
	 * @param orgPolicy the organizational policy
	 * @return <code>true</code> if the organizational policy resolves to the (actual) agent with the name {@code agentName}, <code>false</code> otherwise
	 * @throws PolicyResolutionException when resolution failed
	 * @throws DataSourceException on data source problems
	 * @throws ParameterException if session is <code>null</code>
	 */
	@NotNull
	public Boolean isMember(@NotNull @Valid SessionToken session, @NotBlank String agentName, @NotNull String orgPolicy)
			throws PolicyResolutionException, DataSourceException, ParameterException {
		try {
			// This overload identifies the agent by name; @NotBlank rejects an empty or
			// whitespace-only name.
			return getService().isMember(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session), agentName, orgPolicy);
		} catch (de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException pre) {
			throw new PolicyResolutionException(pre);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	/**
	 * Check if an agent (its assigned roles) resolves to an organizational policy.
	 * 
	 * @param session that shall be used for resolution
	 * @param orgPosId identifying the agent which shall be checked
	 * @param agentName name of the agent which shall be checked
	 * @param orgPolicy the organizational policy
	 * @return <code>true</code> if the organizational policy resolves to the (actual) agent with the identifier {@code orgPosId} and with the name
	 *         {@code agentName}, <code>false</code> otherwise
	 * @throws PolicyResolutionException when resolution failed
	 * @throws DataSourceException on data source problems
	 * @throws ParameterException if session is <code>null</code>
	 */
	@NotNull
	public Boolean isMember(@NotNull @Valid SessionToken session, @NotNull Long orgPosId, @NotBlank String agentName, @NotNull String orgPolicy)
			throws PolicyResolutionException, DataSourceException, ParameterException {
		try {
			// Both orgPosId and agentName are passed on. According to the contract, the result is
			// true only if the policy resolves to the agent with this id and that agent also has
			// this name.
			return getService().isMember(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session), orgPosId, agentName, orgPolicy);
		} catch (de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException pre) {
			throw new PolicyResolutionException(pre);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	/**
	 * Register an {@link OrgPolicyScriptHandler} that is used for all scripts of a specified script type.
	 * 
	 * @param session used for registration
	 * @param scriptType associated to handler
	 * @param handler that will be associated to {@code scriptType}
	 * @param replace <code>true</code>, if already registered handler shall be replaced; otherwise <code>false</code>
	 * @return <code>true</code>, if the handler is registered now
	 * @throws ParameterException when parameters are <code>null</code>
	 */
	@NotNull
	public Boolean registerOrgPolicyHandler(@NotNull @Valid SessionToken session, @NotBlank String scriptType, @NotNull OrgPolicyScriptHandler handler, @Default("false") Boolean replace) throws ParameterException {
		
		// Null means an existing handler is not replaced, matching the @Default value.
		if (null == replace) {
			replace = Boolean.FALSE;
		}
		
		// The core service receives a stub that wraps the web-service handler together with the
		// log service, not the handler itself.
		OrgPolicyScriptHandlerWebServiceStub stub = new OrgPolicyScriptHandlerWebServiceStub(handler, getLogService());
		return getService().registerOrgPolicyHandler(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session), scriptType, stub, replace);
	}
	
	/**
	 * Unregister an {@link OrgPolicyScriptHandler} for a specified script type.
	 * 
	 * @param session used for unregistration
	 * @param scriptType associated to handler
	 * @param handler that will be deassociated from {@code scriptType}
	 * @return <code>true</code>, if the handler was registered before; otherwise <code>false</code> 
	 * @throws ParameterException when parameters are <code>null</code>
	 */
	@NotNull
	public Boolean unregisterOrgPolicyHandler(@NotNull @Valid SessionToken session, @NotBlank String scriptType, @NotNull OrgPolicyScriptHandler handler) throws ParameterException {
		
		// As in registration, the handler is wrapped in a new stub before it is passed to the core
		// service.
		OrgPolicyScriptHandlerWebServiceStub stub = new OrgPolicyScriptHandlerWebServiceStub(handler, getLogService());
		return getService().unregisterOrgPolicyHandler(de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session), scriptType, stub);
	}
}
