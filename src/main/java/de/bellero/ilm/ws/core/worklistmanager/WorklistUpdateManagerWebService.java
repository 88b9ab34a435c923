/*
 * Exposes the worklist update manager as a web-service facade. Each public method converts the
 * incoming ilm session token and model objects into adept2 types through the Transformation
 * helpers, calls the wrapped WorklistUpdateManager from getService(), and converts the result
 * back. The incremental variants wrap the result in an incremental worklist, an incremental update
 * or a remote iterator and pass it, with the requested count, to one of four sub-services that
 * produce the initial data. The two alive-time values copied from the parent set how long those
 * incremental objects live and how far each access extends them. The three model factories fetched
 * in the constructor are shared by all conversions.
 */
package de.bellero.ilm.ws.core.worklistmanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.resourcemodel.ResourceInstance;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.RichAgent;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.core.worklistmanager.ClientWorklistCallback;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.execution.InputDataContext;
import de.bellero.ilm.model.resourcemodel.ResInstInitialRemoteIteratorData;
import de.bellero.ilm.model.worklistmodel.AbsenceInformation;
import de.bellero.ilm.model.worklistmodel.ClientWorklist;
import de.bellero.ilm.model.worklistmodel.ClientWorklistItemFilter;
import de.bellero.ilm.model.worklistmodel.IncClientWorklistData;
import de.bellero.ilm.model.worklistmodel.InitialIncClientWorklistData;
import de.bellero.ilm.model.worklistmodel.InitialIncWorklistUpdateData;
import de.bellero.ilm.model.worklistmodel.Transformation;
import de.bellero.ilm.model.worklistmodel.WorklistRevision;
import de.bellero.ilm.model.worklistmodel.WorklistUpdate;
import de.bellero.ilm.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.base.sessionmanagement.QaRemoteIteratorWebService;
import de.bellero.ilm.ws.model.resourcemodel.ResInstRemoteIteratorWebService;
import de.bellero.ilm.ws.model.worklistmodel.ClientWorklistWrapper;
import de.bellero.ilm.ws.model.worklistmodel.IncClientWorklistsWebService;
import de.bellero.ilm.ws.model.worklistmodel.IncWorklistUpdateWebService;
import de.bellero.ilm.ws.model.worklistmodel.IncWorklistsWebService;
import de.bellero.ilm.ws.model.worklistmodel.UnregisterClientWorklist;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

/**
 * Web-service layer over WorklistUpdateManager; the service and the parent are handed to the base
 * class, and getService() returns the wrapped manager.
 */
public class WorklistUpdateManagerWebService
		extends AbstractSubResourceWebService<WorklistUpdateManager> {

	/**
	 * Starting lifetime for every incremental object built here: the incremental worklists, the
	 * resource iterator and, through its constructor, the update sub-service.
	 */
	protected final long INITIAL_INCREMENTAL_ALIVE_TIME;

	/**
	 * Amount by which each access prolongs an incremental object's lifetime; it is copied from the
	 * parent together with the initial value.
	 */
	protected final long INCREMENTAL_ALIVE_TIME_EXTENSION;

	/**
	 * Serves incremental client worklists. It is built with a converter from adept2 items to ilm
	 * items, the filter factory, and constructors for the initial and follow-up data objects.
	 */
	protected final IncClientWorklistsWebService<InitialIncClientWorklistData, IncClientWorklistData> icwws;

	/**
	 * Serves incremental worklist updates; it is created here with the two alive times and stopped
	 * in shutdown.
	 */
	protected final IncWorklistUpdateWebService iwuws;

	/**
	 * Serves chunks of attached resource instances produced by getAttachedResources.
	 */
	protected final ResInstRemoteIteratorWebService ririws;

	/**
	 * Serves chunks of possible absentees. Unlike the other sub-services it is supplied by the
	 * caller rather than created here.
	 */
	protected final QaRemoteIteratorWebService qriws;

	/**
	 * Filter factory used when converting worklist filters and update configurations in both
	 * directions.
	 */
	protected final FilterFactory ff;

	protected final WorklistModelFactory wmf;

	protected final ExecutionFactory ef;

	/**
	 * Field order matters here: the alive times must be assigned before iwuws is built, and ff
	 * must be looked up before icwws, which receives it.
	 */
	public WorklistUpdateManagerWebService(
			WorklistUpdateManager service,
			WorklistManagerWebService parent,
			QaRemoteIteratorWebService qriws)
					throws ServiceNotKnownException {

		super(service, parent);

		this.INITIAL_INCREMENTAL_ALIVE_TIME = parent.INITIAL_INCREMENTAL_ALIVE_TIME;
		this.INCREMENTAL_ALIVE_TIME_EXTENSION = parent.INCREMENTAL_ALIVE_TIME_EXTENSION;

		iwuws = new IncWorklistUpdateWebService(INITIAL_INCREMENTAL_ALIVE_TIME, INCREMENTAL_ALIVE_TIME_EXTENSION, this);
		ririws = new ResInstRemoteIteratorWebService(this);
		this.qriws = qriws;
		// All three model factories are looked up by name from the parent's service access.
		ServiceAccess sa = parent.getServiceMetaData().getServiceAccess();
		this.ff = sa.getModelFactory("FilterFactory", FilterFactory.class);
		this.wmf = sa.getModelFactory("WorklistModelFactory", WorklistModelFactory.class);
		this.ef = sa.getModelFactory("ExecutionFactory", ExecutionFactory.class);

		this.icwws = new IncClientWorklistsWebService<>(wl -> Transformation.toIlm(wl),
				ff, InitialIncClientWorklistData::new, IncClientWorklistData::new, this);
	}

	/**
	 * Shuts down the base class first and then the update sub-service; the other sub-services are
	 * not touched here.
	 */
	@Override
	public void shutdown() {

		super.shutdown();

		iwuws.shutdown();
	}

	/**
	 * Returns icwws typed as its IncWorklistsWebService supertype, so callers see it as a generic
	 * incremental worklist service.
	 */
	public IncWorklistsWebService<ClientWorklistItem, de.bellero.ilm.model.worklistmodel.ClientWorklistItem, InitialIncClientWorklistData, IncClientWorklistData> getIncWorklistWebService() {

		return icwws;
	}

	public IncWorklistUpdateWebService getIncWorklistUpdateWebService() {

		return iwuws;
	}

	public ResInstRemoteIteratorWebService getResInstRemoteIteratorWebService() {

		return ririws;
	}

	public QaRemoteIteratorWebService getQaRemoteIteratorWebService() {

		return qriws;
	}

	/**
	 * The session is converted and the worklist is built by createClientWorklistInternal. The
	 * result is converted using the filter from conf, or with a null filter when conf is absent. A
	 * null emptyWl is treated as false.
	 */
	@NotNull
	@Valid
	public ClientWorklist createClientWorklist(
			@NotNull @Valid SessionToken session,
			@NotNull UUID worklistId,
			@Valid WorklistUpdateConfiguration conf,
			@Default("false") Boolean emptyWl)
			throws ParameterException {

		return Transformation.toIlm(
				ff,
				createClientWorklistInternal(
						de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
						worklistId, conf, emptyWl),
				(conf != null) ? conf.worklistFilter : null);
	}

	/**
	 * Always builds a non-empty worklist, wraps it as an incremental worklist with the configured
	 * alive times, and lets icwws create the initial data for count items. Unlike the logon
	 * variant, a null result from init is returned as it is.
	 */
	@Valid
	public InitialIncClientWorklistData createClientWorklistIncrementally(
			@NotNull @Valid SessionToken session,
			@NotNull UUID worklistId,
			@Positive Integer count,
			@Valid WorklistUpdateConfiguration conf)
			throws ParameterException {

		de.bellero.adept2.model.worklistmodel.ClientWorklist cw = createClientWorklistInternal(
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
				worklistId, conf, false);

		IncrementalWorklist<ClientWorklistItem> iw = wmf.createWorklistIncrementally(cw, false,
				INITIAL_INCREMENTAL_ALIVE_TIME, INCREMENTAL_ALIVE_TIME_EXTENSION);

		return icwws.init(iw, cw, (conf != null) ? conf.worklistFilter : null, count);
	}

	/**
	 * Shared by the public create methods and addUpdateableClientWorklist. A null emptyWl becomes
	 * false, and a null conf is passed on as null instead of being converted.
	 */
	@NotNull
	protected de.bellero.adept2.model.worklistmodel.ClientWorklist createClientWorklistInternal(
			de.bellero.adept2.base.sessionmanagement.SessionToken jSession,
			@NotNull UUID worklistId,
			WorklistUpdateConfiguration conf,
			@Default("false") Boolean emptyWl)
			throws ParameterException {

		if (emptyWl == null) {
			emptyWl = Boolean.FALSE;
		}

		return getService().createClientWorklist(jSession, worklistId,
				ObjectTools.transformNullSafe(conf, c -> Transformation.fromIlm(wmf, ff, c)),
				emptyWl);
	}

	/**
	 * Logs the agent on and creates the worklist in one service call; it converts arguments and
	 * results the same way as createClientWorklist.
	 */
	@NotNull
	@Valid
	public ClientWorklist logonAndCreateClientWorklist(
			@NotNull @Valid SessionToken session,
			@Valid WorklistUpdateConfiguration conf,
			@Default("false") Boolean emptyWl)
			throws ParameterException {

		if (emptyWl == null) {
			emptyWl = Boolean.FALSE;
		}

		return Transformation.toIlm(ff,
				getService().logonAndCreateClientWorklist(
						de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
						ObjectTools.transformNullSafe(conf, c -> Transformation.fromIlm(wmf, ff, c)),
						emptyWl),
				(conf != null) ? conf.worklistFilter : null);
	}

	@NotNull
	@Valid
	public InitialIncClientWorklistData logonAndCreateClientWorklistIncrementally(
			@NotNull @Valid SessionToken session,
			@Positive Integer count,
			@Valid WorklistUpdateConfiguration conf)
			throws ParameterException {

		de.bellero.adept2.model.worklistmodel.ClientWorklist cw = getService()
				.logonAndCreateClientWorklist(
						de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
						ObjectTools.transformNullSafe(conf, c -> Transformation.fromIlm(wmf, ff, c)),
						false);

		IncrementalWorklist<ClientWorklistItem> iw = wmf.createWorklistIncrementally(cw, false,
				INITIAL_INCREMENTAL_ALIVE_TIME, INCREMENTAL_ALIVE_TIME_EXTENSION);

		InitialIncClientWorklistData ret = icwws.init(iw, cw, (conf != null) ? conf.worklistFilter : null, count);

		// For a null init result, builds a closed placeholder with zero remaining alive time. It
		// still carries the worklist id, agent, revision, user attributes, client worklist id and
		// effective configuration, so the client gets its logon details.
		if (ret == null) {
			InitialIncClientWorklistData logonData = new InitialIncClientWorklistData();
			logonData.remAliveTime = 0L;
			logonData.closed = true;
			logonData.worklistId = iw.getID();
			logonData.agent = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(iw.getAgent());
			logonData.revision = Transformation.toIlm(iw.getRevision());
			// The user attributes are delivered through a callback that stores them in the
			// placeholder.
			de.bellero.ilm.model.common.Transformation.toIlm(iw, u -> logonData.userAttributes = u);
			logonData.clientWorklistId = cw.getClientWorklistId();
			logonData.wuConf = Transformation.toIlm(ff, cw.getWorklistUpdateConfiguration(),
					conf != null ? conf.worklistFilter : null);
			ret = logonData;
		}

		return ret;
	}

	/**
	 * A null sinceRevision is passed on as null. The filter is always handed to fromWifIlm for
	 * conversion.
	 */
	@NotNull
	@Valid
	public WorklistUpdate getWorklistUpdates(
			@NotNull SessionToken session,
			@NotNull UUID worklistId,
			@Valid WorklistRevision sinceRevision,
			@Valid ClientWorklistItemFilter filter)
			throws ParameterException {

		return Transformation.toIlm(getService().getWorklistUpdates(
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
				worklistId,
				ObjectTools.transformNullSafe(sinceRevision, r -> Transformation.fromIlm(wmf, r)),
				Transformation.fromWifIlm(ff, filter)));
	}

	/**
	 * Fetches the updates as an IncrementalWorklistUpdate and lets iwuws create the initial chunk
	 * of up to count entries; the arguments are converted as in getWorklistUpdates.
	 */
	@Valid
	public InitialIncWorklistUpdateData getWorklistUpdatesIncrementally(
			@NotNull @Valid SessionToken session,
			@NotNull UUID worklistId,
			@Valid WorklistRevision sinceRevision,
			@Positive Integer count,
			@Valid ClientWorklistItemFilter filter)
			throws ParameterException {

		IncrementalWorklistUpdate iwu = getService().getWorklistUpdatesIncrementally(
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
				worklistId,
				ObjectTools.transformNullSafe(sinceRevision, r -> Transformation.fromIlm(wmf, r)),
				Transformation.fromWifIlm(ff, filter));

		return iwuws.init(iwu, count);
	}

	/**
	 * Registers a client-side worklist for pushed updates. The server worklist is built first; if
	 * the client's revision differs from the server's, it is rebuilt empty. The result is then
	 * wrapped with the client id and callback and registered with the service.
	 */
	public void addUpdateableClientWorklist(
			@NotNull @Valid SessionToken session,
			@NotNull UUID worklistId,
			@NotNull Long clientWorklistId,
			@NotNull @Valid QualifiedAgent agent,
			@Valid WorklistUpdateConfiguration conf,
			@NotNull @Valid WorklistRevision srcRevision,
			@NotNull ClientWorklistCallback callback)
			throws ParameterException {

		// The session is converted once, because it is used again for the optional rebuild and for
		// the registration.
		de.bellero.adept2.base.sessionmanagement.SessionToken jSession = de.bellero.ilm.base.sessionmanagement.Transformation
				.fromIlm(getSessionFactory(),
						session);

		de.bellero.adept2.model.worklistmodel.ClientWorklist cw = createClientWorklistInternal(jSession, worklistId,
				conf, Boolean.FALSE);

		de.bellero.adept2.model.worklistmodel.WorklistRevision currentRevision = cw.getRevision();

		// Both parts of the revision must match. For example, if the client holds updateCount 5
		// but the server worklist has 7, the condition is true and the worklist is recreated with
		// emptyWl set to true.
		if (srcRevision.initialisationDate != currentRevision.getInitialisationDate()
				|| srcRevision.updateCount != currentRevision.getUpdateCount()) {
			// the client's revision does not match the current one, so the
			// client worklist is created again with emptyWl set
			cw = createClientWorklistInternal(jSession, worklistId, conf, true);
		}

		// The wrapper ties the server worklist to the client's own id and callback; this wrapper,
		// not cw, is what the service registers.
		de.bellero.adept2.model.worklistmodel.ClientWorklist stub = new ClientWorklistWrapper(cw, clientWorklistId,
				callback, wmf);
		getService().addUpdateableClientWorklist(jSession, stub);
	}

	/**
	 * Unregisters a client worklist identified only by the worklist id and the client worklist id.
	 */
	public void removeUpdateableClientWorklist(
			@NotNull @Valid SessionToken session,
			@NotNull UUID worklistId,
			@NotNull Long clientWorklistId)
			throws ParameterException {

		// Only the two ids are needed to identify the registration, so a lightweight
		// UnregisterClientWorklist is passed in place of a full client worklist.
		de.bellero.adept2.model.worklistmodel.ClientWorklist oldCw = new UnregisterClientWorklist(worklistId,
				clientWorklistId);

		getService().removeUpdateableClientWorklist(
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session), oldCw);
	}

	/**
	 * Asks the service whether the given client worklist is currently registered; the result is
	 * passed through unchanged.
	 */
	@NotNull
	public Boolean isRegisteredForUpdates(
			@NotNull @Valid SessionToken session,
			@NotNull UUID worklistId,
			@NotNull Long clientWorklistId)
			throws ParameterException {

		return getService().isRegisteredForUpdates(
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
				worklistId, clientWorklistId);
	}

	/**
	 * Passes the rejection of one item in the given worklist straight to the service after
	 * converting the session.
	 */
	public void rejectWorklistItem(
			@NotNull @Valid SessionToken session,
			@NotNull UUID worklistId,
			@NotNull UUID itemId)
			throws ParameterException {

		getService().rejectWorklistItem(
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
				worklistId, itemId);
	}

	/**
	 * The ilm item is converted with both the worklist model and execution factories, and the
	 * service's Boolean answer is returned unchanged.
	 */
	@NotNull
	public Boolean updateIndividualSettings(
			@NotNull @Valid SessionToken session,
			@NotNull @Valid de.bellero.ilm.model.worklistmodel.ClientWorklistItem item)
			throws ParameterException {

		return getService().updateIndividualSettings(
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
				Transformation.fromIlm(wmf, ef, item));
	}

	/**
	 * The service's data context is converted to the ilm form, with the logger passed into the
	 * conversion.
	 */
	@NotNull
	@Valid
	public InputDataContext getAttachedDataContext(
			@NotNull @Valid SessionToken session,
			@NotNull UUID itemId)
			throws ParameterException {

		return de.bellero.ilm.model.execution.Transformation.toIlm(
				getService().getAttachedDataContext(
						de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
						itemId),
				getLogger());
	}

	/**
	 * Fetches the whole collection of attached resources at once and wraps it in a memory-based
	 * copying iterator with the standard alive times. ririws then creates the first chunk of up to
	 * count entries.
	 */
	@NotNull
	@Valid
	public ResInstInitialRemoteIteratorData getAttachedResources(
			@NotNull @Valid SessionToken session,
			@NotNull UUID itemId,
			@Positive Integer count)
			throws ParameterException, DataSourceException, DataConsistencyException {

		Collection<ResourceInstance> ret = getService().getAttachedResources(
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
				itemId);

		RemoteIterator<List<ResourceInstance>> remIt = new MemoryBasedCopyingRemoteIterator<>(ret,
				INITIAL_INCREMENTAL_ALIVE_TIME, INCREMENTAL_ALIVE_TIME_EXTENSION, getLogger());

		return ririws.init(remIt, count);
	}

	/**
	 * A null mailNotify is treated as true, unlike the worklist-creation flags, which default to
	 * false. A null conf is passed on as null.
	 */
	public void setMailNotification(
			@NotNull @Valid SessionToken session,
			@NotNull @Valid RichAgent mailReceiver,
			@Default("true") Boolean mailNotify,
			@Valid WorklistUpdateConfiguration conf)
			throws ParameterException {

		if (mailNotify == null) {
			mailNotify = Boolean.TRUE;
		}

		getService().setMailNotification(
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(mailReceiver),
				mailNotify,
				ObjectTools.transformNullSafe(conf, c -> Transformation.fromIlm(wmf, ff, c)));
	}

	/**
	 * A null configuration from the service yields null. The conversion gets no worklist filter,
	 * because none is available here.
	 */
	@Valid
	public WorklistUpdateConfiguration getMailNotificationInformation(
			@NotNull @Valid SessionToken session,
			@NotNull @Valid QualifiedAgent mailReceiver)
			throws ParameterException {

		de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration wuc = getService()
				.getMailNotificationInformation(
						de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
						de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(mailReceiver));

		return ObjectTools.transformNullSafe(wuc, w -> Transformation.toIlm(ff, w, null));
	}

	/**
	 * Returns every possible absentee at once, converting each agent to its ilm form;
	 * getPossibleAbsenteesIterator is the chunked variant.
	 */
	@NotNull
	public Set<@Valid QualifiedAgent> getPossibleAbsentees(
			@NotNull @Valid SessionToken session)
			throws ParameterException {

		Set<de.bellero.adept2.base.sessionmanagement.QualifiedAgent> ret = getService()
				.getPossibleAbsentees(
						de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session));

		return CollectionTools.transformColl(ret, de.bellero.ilm.base.sessionmanagement.Transformation::toIlm);
	}

	/**
	 * The service's iterator is handed directly to qriws, which creates the initial chunk of up to
	 * count agents.
	 */
	@Valid
	public QaInitialRemoteIteratorData getPossibleAbsenteesIterator(
			@NotNull @Valid SessionToken session,
			@Positive Integer count)
			throws ParameterException, DataSourceException, DataConsistencyException {

		RemoteIterator<List<de.bellero.adept2.base.sessionmanagement.QualifiedAgent>> ri = getService()
				.getPossibleAbsenteesIterator(
						de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session));

		return qriws.init(ri, count);
	}

	/**
	 * Both instants are converted by fromIlmInstant and passed to the service together with the
	 * substitution rule text.
	 */
	public void setAbsent(
			@NotNull @Valid SessionToken session,
			@NotNull @Valid QualifiedAgent absentee,
			Instant from,
			Instant to,
			String substitutionRule)
			throws ParameterException {

		getService().setAbsent(
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(absentee),
				de.bellero.ilm.util.Transformation.fromIlmInstant(from),
				de.bellero.ilm.util.Transformation.fromIlmInstant(to),
				substitutionRule);
	}

	/**
	 * Converts the session and the absentee and asks the service to drop that agent's absence.
	 */
	public void dropAbsence(
			@NotNull @Valid SessionToken session,
			@NotNull @Valid QualifiedAgent absentee)
			throws ParameterException {

		getService().dropAbsence(
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(absentee));
	}

	/**
	 * A null result from the service, such as when no absence information is returned, yields
	 * null; otherwise it is converted to the ilm type.
	 */
	public AbsenceInformation getAbsenceInformation(
			@NotNull @Valid SessionToken session,
			@NotNull @Valid QualifiedAgent absentee)
			throws ParameterException {

		WorklistUpdateManager.AbsenceInformation ai = getService().getAbsenceInformation(
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(absentee));

		return ObjectTools.transformNullSafe(ai, Transformation::toIlm);
	}

	/**
	 * Converts the session and the absentee and passes both to the service's setPresent.
	 */
	public void setPresent(
			@NotNull @Valid SessionToken session,
			@NotNull @Valid QualifiedAgent absentee)
			throws ParameterException {

		getService().setPresent(
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(getSessionFactory(), session),
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(absentee));
	}

}
