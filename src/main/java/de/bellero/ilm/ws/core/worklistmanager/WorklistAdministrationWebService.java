/*
 * Exports a worklist administration. Sessions, agents, activity references and filters are
 * converted to core types with the session factory and the filter and process model factories, and
 * the results are converted back. Incremental worklists are registered with an
 * IncWorklistsWebService created here, which converts administrative items through the same toIlm
 * as getWorklistItem and is shut down with this service. A null converted filter selects the
 * unfiltered overloads of the core service.
 */
package de.bellero.ilm.ws.core.worklistmanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.worklistmanager.ReconnectionFailedException;
import de.bellero.adept2.core.worklistmanager.WorklistAdministration;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItemFilter;
import de.bellero.ilm.model.worklistmodel.IncAdminWorklistData;
import de.bellero.ilm.model.worklistmodel.InitialIncAdminWorklistData;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.worklistmodel.IncWorklistsWebService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

/**
 * Web service for a {@link WorklistAdministration}: administrative access to the internal worklists
 * of all agents. The worklists are served incrementally.
 */
public class WorklistAdministrationWebService extends AbstractSubResourceWebService<WorklistAdministration> {

	/**
	 * Serves the incremental worklists started by the two get...Incrementally methods; this
	 * service owns it.
	 */
	protected final IncWorklistsWebService<de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem, AdministrativeWorklistItem, InitialIncAdminWorklistData, IncAdminWorklistData> iawws;

	/**
	 * Converts the ilm item filter of the incremental queries.
	 */
	protected final FilterFactory ff;

	/**
	 * Converts activity references for getWorklistsContaining, isOnWorklist and getWorklistItem.
	 */
	protected final ProcessModelFactory pmf;

	/**
	 * @param service the wrapped service
	 * @param parent the web service of the worklist manager
	 * @throws ServiceNotKnownException if the filter factory or the process model factory is not known
	 */
	public WorklistAdministrationWebService(WorklistAdministration service, WorklistManagerWebService parent)
			throws ServiceNotKnownException {
		super(service, parent);
		// The factories come from the parent's metadata; an unknown one fails the construction
		// before the iterator service is created.
		ServiceAccess sa = parent.getServiceMetaData().getServiceAccess();
		this.ff = sa.getModelFactory("FilterFactory", FilterFactory.class);
		this.pmf = sa.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
		// The item conversion calls getLogger each time it runs, so item conversion logs through
		// this service's logger.
		this.iawws = new IncWorklistsWebService<>(
				item -> de.bellero.ilm.model.worklistmodel.Transformation.toIlm(item, getLogger()),
				InitialIncAdminWorklistData::new, IncAdminWorklistData::new, this);
	}

	@Override
	public void shutdown() {
		// This service shuts down before the incremental worklist service it owns.
		super.shutdown();
		iawws.shutdown();
	}

	public IncWorklistsWebService<de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem, AdministrativeWorklistItem, InitialIncAdminWorklistData, IncAdminWorklistData> getIncWorklistWebService() {
		return iawws;
	}

	public UUID getWorklistId(@NotNull @Valid SessionToken session, @NotNull @Valid QualifiedAgent agent)
			throws ParameterException {
		// Both the session and the agent are converted before asking for the id of the agent's
		// worklist.
		return getService().getWorklistID(Transformation.fromIlm(getSessionFactory(), session), Transformation.fromIlm(agent));
	}

	/**
	 * @param filter the filter of the items, null for all items
	 */
	@Valid
	public InitialIncAdminWorklistData getInternalWorklistIncrementally(@NotNull @Valid SessionToken session,
			@NotNull UUID worklistId, @Positive Integer count, @Valid AdministrativeWorklistItemFilter filter)
			throws ParameterException {
		de.bellero.adept2.base.sessionmanagement.SessionToken jSession = Transformation.fromIlm(getSessionFactory(), session);
		// A null converted filter selects the core overload without a filter argument; both
		// overloads get the same two false flags.
		Filter jFilter = de.bellero.ilm.model.worklistmodel.Transformation.fromWifIlm(ff, filter);
		IncrementalWorklist<? extends de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem> iw;
		if (null == jFilter) {
			iw = getService().getInternalWorklistIncrementally(jSession, worklistId, false, false);
		} else {
			iw = getService().getInternalWorklistIncrementally(jSession, worklistId, jFilter, false, false);
		}
		// The core incremental worklist is registered with the worklist web service along with
		// count, and the client gets its initial data.
		return iawws.init(iw, count);
	}

	/**
	 * @param filter the filter of the items, null for all items
	 */
	@Valid
	public InitialIncAdminWorklistData getGlobalWorklistIncrementally(@NotNull @Valid SessionToken session,
			@Positive Integer count, @Valid AdministrativeWorklistItemFilter filter) throws ParameterException {
		de.bellero.adept2.base.sessionmanagement.SessionToken jSession = Transformation.fromIlm(getSessionFactory(), session);
		Filter jFilter = de.bellero.ilm.model.worklistmodel.Transformation.fromWifIlm(ff, filter);
		IncrementalWorklist<? extends de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem> iw;
		if (null == jFilter) {
			// Same branching as for the internal worklist, but over the global worklist and with
			// no worklist id.
			iw = getService().getGlobalWorklistIncrementally(jSession, false, false);
		} else {
			iw = getService().getGlobalWorklistIncrementally(jSession, jFilter, false, false);
		}
		return iawws.init(iw, count);
	}

	@NotNull
	public Map<QualifiedAgent, UUID> getWorklistsContaining(@NotNull @Valid SessionToken session,
			@NotNull @Valid EbpInstanceReference activity) throws ParameterException {
		Map<de.bellero.adept2.base.sessionmanagement.QualifiedAgent, UUID> ret = getService().getWorklistsContaining(
				Transformation.fromIlm(getSessionFactory(), session),
				de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity));
		// A fresh map is built, so a null answer from the core service becomes an empty map, as
		// the @NotNull on the result requires.
		Map<QualifiedAgent, UUID> map = new HashMap<>();
		if (null != ret) {
			// Keys are converted to ilm agents and the ids are kept; if two core agents convert to
			// equal ilm agents, the later entry overwrites the earlier one.
			ret.forEach((qa, id) -> map.put(Transformation.toIlm(qa), id));
		}
		return map;
	}

	@NotNull
	public Boolean isOnWorklist(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference activity,
			@NotNull @Valid QualifiedAgent agent) throws ParameterException {
		// The activity reference and the agent are both converted before the core check.
		return getService().isOnWorklist(Transformation.fromIlm(getSessionFactory(), session),
				de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity), Transformation.fromIlm(agent));
	}

	@Valid
	public AdministrativeWorklistItem getWorklistItem(@NotNull @Valid SessionToken session,
			@NotNull @Valid EbpInstanceReference activity) throws ParameterException {
		// A null item from the core service stays null; otherwise it is converted with the same
		// toIlm used for the incremental worklists.
		return ObjectTools.transformNullSafe(
				getService().getWorklistItem(Transformation.fromIlm(getSessionFactory(), session),
						de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity)),
				item -> de.bellero.ilm.model.worklistmodel.Transformation.toIlm(item, getLogger()));
	}

	/**
	 * @param activityTemplName the staff assignment rule (activity template name) of the items to redistribute
	 */
	public void redistributeItems(@NotNull @Valid SessionToken session, @NotNull String activityTemplName)
			throws ParameterException {
		// The rule name is passed on unchanged; this overload and the one taking worklist ids
		// differ only in the argument type.
		getService().redistributeItems(Transformation.fromIlm(getSessionFactory(), session), activityTemplName);
	}

	public void redistributeItemsRegExp(@NotNull @Valid SessionToken session, @NotNull String regExpr)
			throws ParameterException {
		// The regular expression is passed on as a string; it is neither compiled nor checked
		// here.
		getService().redistributeItemsRegExp(Transformation.fromIlm(getSessionFactory(), session), regExpr);
	}

	public void redistributeItems(@NotNull @Valid SessionToken session, @NotNull Collection<UUID> worklistIds)
			throws ParameterException {
		getService().redistributeItems(Transformation.fromIlm(getSessionFactory(), session), worklistIds);
	}

	@NotNull
	public Boolean removeInternalWorklist(@NotNull @Valid SessionToken session, @NotNull UUID worklistId)
			throws ParameterException {
		return getService().removeInternalWorklist(Transformation.fromIlm(getSessionFactory(), session), worklistId);
	}

	public void reconnectToExecutionManager(@NotNull @Valid SessionToken session)
			throws ParameterException, ReconnectionFailedException {
		getService().reconnectToExecutionManager(Transformation.fromIlm(getSessionFactory(), session));
	}

	public void reassess(@NotNull @Valid SessionToken session,
			@NotNull Map<UUID, Map<QualifiedAgent, Integer>> reassessment) throws ParameterException {
		// The nested map is rebuilt with core agents as keys: {item 1 -> {agent A -> 5}} becomes
		// {item 1 -> {core A -> 5}}, with item ids and weights unchanged.
		Map<UUID, Map<de.bellero.adept2.base.sessionmanagement.QualifiedAgent, Integer>> jReassessment = new HashMap<>();
		reassessment.forEach((itemId, weights) -> {
			Map<de.bellero.adept2.base.sessionmanagement.QualifiedAgent, Integer> jWeights = new HashMap<>();
			// A null weight map for an item becomes an empty core map, so the item is still passed
			// to reassess.
			if (null != weights) {
				weights.forEach((qa, weight) -> jWeights.put(Transformation.fromIlm(qa), weight));
			}
			jReassessment.put(itemId, jWeights);
		});
		getService().reassess(Transformation.fromIlm(getSessionFactory(), session), jReassessment);
	}
}
