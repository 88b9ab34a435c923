/*
 * Exposes an InstanceControl core service as a web-service sub-resource. Each operation converts
 * the incoming ilm session token, data containers and ids into their adept2 counterparts, calls
 * the core service, and converts results and adept2 exceptions back into ilm types. Template lists
 * are returned as remote iterators, which are handed to the template-id or template-reference
 * iterator web services to produce initial iterator data. When startInstance or resumeInstance
 * receives a callback, an InstanceStateNotificationWrapper is registered with the local instance
 * state notifier and stored per instance id in a map shared with wrap. The notifier and execution
 * factory are looked up once in the constructor, before any request is served.
 */
package de.bellero.ilm.ws.core.executionmanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.executionmanager.InstanceStateListener;
import de.bellero.adept2.core.executionmanager.LocalInstanceStateNotifier;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.core.executionmanager.InstanceStateCallback;
import de.bellero.ilm.core.executionmanager.InstanceStateNotificationWrapper;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.datamanagement.DataContainer;
import de.bellero.ilm.model.datamanagement.InvalidDataContainerException;
import de.bellero.ilm.model.execution.ConsistencyCheckResponse;
import de.bellero.ilm.model.execution.InputDataContext;
import de.bellero.ilm.model.processmodel.InstIdPair;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.model.processmodel.InvalidTemplateStateException;
import de.bellero.ilm.model.processmodel.TemplIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplRefInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.model.processmodel.TemplIdRemoteIteratorWebService;
import de.bellero.ilm.ws.model.processmodel.TemplRefRemoteIteratorWebService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

/**
 * web service implementation of the instance control of the execution manager
 *
 */
public class InstanceControlWebService extends AbstractSubResourceWebService<InstanceControl>
{
    /**
     * Initial lifetime for the in-memory iterator built in getTemplRefs, copied from the parent so
     * these iterators expire on the same schedule as the parent's.
     */
    protected final long REM_IT_INIT_ALIVE_TIME;
    /**
     * Lifetime extension passed with REM_IT_INIT_ALIVE_TIME to the in-memory iterator in
     * getTemplRefs.
     */
    protected final long REM_IT_ALIVE_TIME_EXTENSION;
    /**
     * Supplied by the caller and only shared here; shutdown does not shut it down.
     */
    protected final TemplIdRemoteIteratorWebService tiriws;
    /**
     * Created in the constructor and owned by this service, so shutdown shuts it down.
     */
    protected final TemplRefRemoteIteratorWebService trriws;
    /**
     * Used only by startInstance to build the ExecutionContext that carries the execution mode
     * and/or start data.
     */
    protected final ExecutionFactory                 ef;
    /**
     * Receives listener registrations for started or resumed instances; its URIs are passed to the
     * core service so that state notifications reach it.
     */
    protected final LocalInstanceStateNotifier              lisn;
    /**
     * One notification wrapper per instance id; a later put for the same id replaces the earlier
     * wrapper. The map is also handed to each wrapper when it is created.
     */
    protected final ConcurrentMap<UUID, InstanceStateNotificationWrapper> listeners;

    /**
     * create a new web service
     *
     * @param coreService
     *            that is offered by this web service
     * @param parent
     *            web service of the parent resource (e.g., the core resource)
     * @param tiriws
     *            {@link TemplIdRemoteIteratorWebService} used to offer
     *            retrieved lists of instantiable individual process templates
     * @throws ServiceNotKnownException
     *             if the core service that is offered by this web service is
     *             not known to the service access
     */
    public InstanceControlWebService(InstanceControl coreService, ExecutionManagerWebService parent, TemplIdRemoteIteratorWebService tiriws) throws ServiceNotKnownException
    {
        // The superclass constructor must run first, because getServiceMetaData, getLogger and
        // getService used later depend on it.
        super(coreService, parent);
        this.REM_IT_INIT_ALIVE_TIME      = parent.REM_IT_INIT_ALIVE_TIME;
        this.REM_IT_ALIVE_TIME_EXTENSION = parent.REM_IT_ALIVE_TIME_EXTENSION;
        this.tiriws                      = tiriws;
        // Passes this service as the owner of the reference iterator service.
        this.trriws                      = new TemplRefRemoteIteratorWebService(this);

        ServiceMetaData smd        = parent.getServiceMetaData();
        ServiceAccess   sa         = smd.getServiceAccess();
        // The execution factory is looked up by name from the parent's service access.
        ef                         = sa.getModelFactory("ExecutionFactory", ExecutionFactory.class);

        // get a session token for retrieving the local instance state notifier
        SessionToken sess = smd.get().getSessionToken(smd.getUris());

        // The listener service is looked up by the InstanceStateListener type but cast to
        // LocalInstanceStateNotifier; any other implementation makes construction fail with a
        // ClassCastException.
        lisn = (LocalInstanceStateNotifier) smd.getServiceAccess().getServiceOfType(sess, "InstanceStateListener", InstanceStateListener.class);
        this.listeners          = new ConcurrentHashMap<UUID, InstanceStateNotificationWrapper>();
    }

    @Override
    public void shutdown()
    {
        super.shutdown();
        // Only the reference iterator service is shut down here, because it is the only one
        // created by this class.
        this.trriws.shutdown();
    }

    /**
     * @return the {@link TemplIdRemoteIteratorWebService} used to offer
     *         retrieved lists of instantiable individual process templates
     */
    public TemplIdRemoteIteratorWebService getTemplIdRemoteIteratorWebService()
    {
        return this.tiriws;
    }

    /**
     * @return the {@link TemplRefRemoteIteratorWebService} used to offer
     *         retrieved lists of template references
     */
    public TemplRefRemoteIteratorWebService getInstTemplRefRemoteIteratorWebService()
    {
        return this.trriws;
    }

    /**
     * see
     * {@link InstanceControl#createInstanceDataContainer} for more
     * information
     */
    @NotNull
    @Valid
    public DataContainer createInstanceDataContainer(@NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session, @NotNull UUID templId) throws ParameterException, InvalidDataContainerException
    {
        // The adept2 container is closed when the try block ends, so the conversion to the ilm
        // container must happen inside the block.
        try ( IoTools.Quiet<InstanceDataContainer> jDc =
                IoTools.quiet(getLogger(), getService().createInstanceDataContainer(Transformation.fromIlm(getSessionFactory(), session), templId)); )
        {
            return de.bellero.ilm.model.datamanagement.Transformation.toIlm(jDc.getWrapped(), getLogger());
        }
    }

    /**
     * see
     * {@link InstanceControl#getPublicDataContext} for more information
     */
    @NotNull
    @Valid
    public InputDataContext getPublicDataContext(@NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session, @NotNull UUID instId)
            throws ParameterException
    {
        // The core data context is converted straight to the ilm InputDataContext; there is no
        // intermediate resource to close.
        return de.bellero.ilm.model.execution.Transformation.toIlm(
            getService().getPublicDataContext(Transformation.fromIlm(getSessionFactory(), session), instId),
            getLogger());
    }

    /**
     * see {@link InstanceControl#startInstance} for more information
     */
    @NotNull
    public InstIdPair startInstance(@NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session, @NotNull UUID templId, @Valid DataContainer dc,
            ProcessConstants.ExecutionMode execMode, List<URI> rtMgr, InstanceStateCallback callback)
            throws ParameterException, InvalidTemplateStateException, InvalidDataContainerException
    {
        try {
            SessionToken sess = Transformation.fromIlm(getSessionFactory(), session);
            InstanceStateNotificationWrapper wrapper = null;
            URI[] isn = null;
            // Without a callback, wrapper and isn stay null, so the core service is started
            // without any notification target and nothing is registered afterwards.
            if (callback != null) {
                wrapper = new InstanceStateNotificationWrapper(callback, false, sess, listeners, lisn, getLogger());
                isn = lisn.getURIs();
            }

            InstIdPair ip;

            // An ExecutionContext is built only if an execution mode or start data is given. For
            // example, with dc set and execMode null the five-argument getExecutionContext is
            // used, and with execMode set the ten-argument form carries the mode.
            if (execMode != null || dc != null) {
                // The data container conversion gets a logger specific to the adept2 DataContainer
                // class rather than this service's logger.
                Logger l = getLogService().getClassSpecificJulLogger(de.bellero.adept2.model.datamanagement.DataContainer.class);
                try (IoTools.Quiet<de.bellero.adept2.model.datamanagement.DataContainer> jDc =
                                IoTools.quiet(getLogger(), de.bellero.ilm.model.datamanagement.Transformation.fromIlm(dc, l));) {
                    ExecutionContext ec;
                    if (execMode != null)
                        ec = ef.getExecutionContext(null, null, jDc.getWrapped(), execMode, false, null, null, null, null, null);
                    else
                        ec = ef.getExecutionContext(null, jDc.getWrapped(), null, null, null);

                    // In this branch rtMgr is passed through unchanged, even if it is empty.
                    ip = de.bellero.ilm.model.processmodel.Transformation.toIlm(
                            getService().startInstance(sess, templId, ec, ArrayTools.toArray(rtMgr, URI.class), isn));
                }
            }
            else {
                // With no context needed, a null or empty runtime manager list selects the core
                // overload that takes no manager URIs.
                if (rtMgr != null && !rtMgr.isEmpty())
                    ip = de.bellero.ilm.model.processmodel.Transformation.toIlm(getService().startInstance(sess, templId, ArrayTools.toArray(rtMgr, URI.class), isn));
                else
                    ip = de.bellero.ilm.model.processmodel.Transformation.toIlm(getService().startInstance(sess, templId, isn));
            }

            // Registration happens only after the start, because the instance id is known only
            // from the returned pair. The wrapper is initialised with the registration result
            // before it is stored.
            if (wrapper != null) {
                wrapper.init(lisn.registerInstanceStateListener(sess, ip.instId, wrapper));
                listeners.put(ip.instId, wrapper);
            }

            return ip;
        }
        catch (de.bellero.adept2.model.processmodel.InvalidTemplateStateException itse){
            throw new InvalidTemplateStateException(itse);
        }
        catch (de.bellero.adept2.model.datamanagement.InvalidDataContainerException idce) {
            throw new InvalidDataContainerException(idce);
        }
    }

    /**
     * see {@link InstanceControl#getInstantiableTemplatesIterator} for more information
     */
    @Valid
    public TemplIdInitialRemoteIteratorData getInstantiableTemplates(@NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session,
            @Default("false") Boolean includeOutdated, @Positive Integer count)
            throws ParameterException, DataSourceException, DataConsistencyException
    {
        // A missing flag falls back to the @Default value; without this, unboxing null for the
        // core call would throw a NullPointerException.
        if (includeOutdated == null) {
            includeOutdated = Boolean.FALSE;
        }

        RemoteIterator<List<UUID>> ri =
                getService().getInstantiableTemplatesIterator(Transformation.fromIlm(getSessionFactory(), session), includeOutdated);
        // The template-id iterator service turns the core iterator into initial iterator data,
        // with count limiting the first batch.
        return this.tiriws.init(ri, count);
    }

    /**
     * see {@link InstanceControl#getTemplateReference} for more information
     */
    @Valid
    public TemplRefInitialRemoteIteratorData getTemplRefs(@NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session, @NotEmpty List<UUID> templIds,
            @Positive Integer count)
            throws ParameterException, DataSourceException, DataConsistencyException
    {
        // Every reference is resolved eagerly, one core call per id. A failure on any id aborts
        // the request before an iterator exists, and duplicate ids give duplicate entries.
        List<TemplateReference> refs = new ArrayList<TemplateReference>(templIds.size());
        SessionToken sess = Transformation.fromIlm(getSessionFactory(), session);
        for (UUID id : templIds)
            refs.add(getService().getTemplateReference(sess, id));

        // The collected list is served from memory, with the alive times taken from the parent.
        RemoteIterator<List<TemplateReference>> ri = new MemoryBasedCopyingRemoteIterator<TemplateReference>(
                refs, REM_IT_INIT_ALIVE_TIME, REM_IT_ALIVE_TIME_EXTENSION, getLogger());
        return this.trriws.init(ri, count);
    }

    /**
     * see {@link InstanceControl#getInstantiableTemplateReferencesIterator} for more information
     */
    @Valid
    public TemplRefInitialRemoteIteratorData getInstantiableTemplRefs(@NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session,
            @Default("false") Boolean includeOutdated, @Positive Integer count)
            throws ParameterException, DataSourceException, DataConsistencyException
    {
        // Null falls back to false, as in getInstantiableTemplates.
        if (includeOutdated == null) {
            includeOutdated = Boolean.FALSE;
        }

        RemoteIterator<List<TemplateReference>> ri =
                getService().getInstantiableTemplateReferencesIterator(Transformation.fromIlm(getSessionFactory(), session), includeOutdated);
        return this.trriws.init(ri, count);
    }

    /**
     * see
     * {@link InstanceControl#checkForAndFixInconsistencies}
     * for more information
     */
    @NotNull
    @Valid
    public ConsistencyCheckResponse checkForAndFixInconsistencies(@NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session,
            @NotNull UUID instId, @Default("true") Boolean considerRunning)
            throws ParameterException, DataConsistencyException
    {
        // Null falls back to true here, unlike the other boolean flags in this class.
        if (considerRunning == null) {
            considerRunning = Boolean.TRUE;
        }

        try {
            Pair<Boolean, ProcessConstants.InstanceExecutionStatus> p =
                    getService().checkForAndFixInconsistencies(Transformation.fromIlm(getSessionFactory(), session), instId, considerRunning);
            // The first element of the pair becomes inconsFound and the second becomes the
            // execution status.
            ConsistencyCheckResponse ret = new ConsistencyCheckResponse();
            ret.inconsFound = p.getFirst();
            ret.status = p.getSecond();
            return ret;
        }
        catch(de.bellero.adept2.model.common.DataConsistencyException dce) {
            throw new DataConsistencyException(dce);
        }
    }

    /**
     * see {@link InstanceControl#suspendInstance}
     * for more information
     */
    @NotNull
    public Boolean suspendInstance(@NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session, @NotNull UUID instId,
                                   @Default("false") Boolean propagateToRunningActs) throws ParameterException, InvalidInstanceStateException
    {
        try {
            // A missing flag is treated as false.
            if (propagateToRunningActs == null) {
                propagateToRunningActs = Boolean.FALSE;
            }
            // The core service's boolean result is returned unchanged.
            return getService().suspendInstance(Transformation.fromIlm(getSessionFactory(), session), instId, propagateToRunningActs);

        }
        catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
            throw new InvalidInstanceStateException(iise);
        }
    }

    /**
     * see {@link InstanceControl#resumeInstance} for more
     * information
     */
    public void resumeInstance(@NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session, @NotNull UUID instId, InstanceStateCallback callback)
            throws ParameterException, InvalidInstanceStateException
    {
        try {
            SessionFactory factory = getSessionFactory();
            // The service URIs are used only to derive a child session if a new listener must be
            // registered.
            URI[] serviceUris = getServiceUris();

            SessionToken sess = Transformation.fromIlm(factory, session);
            URI[] isn = null;
            // An existing wrapper from startInstance or an earlier resume is reused. It is
            // switched to the new callback's id, or keeps its own id when no callback is given,
            // and it supplies the notification URIs.
            InstanceStateNotificationWrapper wrap = listeners.get(instId);
            if (wrap != null) {
                UUID id;
                if (callback != null)
                    id = callback.getId();
                else
                    id = wrap.getId();
                isn = wrap.setCallbackAfterResume(id);
            }
            // A new registration is made only when a callback was given and no existing wrapper
            // supplied URIs; this calls the wrap method, not the local variable. With no wrapper
            // and no callback, isn stays null and the instance resumes without notifications.
            if (callback != null && isn == null)
                isn = wrap(factory.getChildSession(sess, serviceUris), instId, callback);

            // The session is converted again from the ilm token here, rather than reusing sess.
            getService().resumeInstance(Transformation.fromIlm(getSessionFactory(), session), instId, isn);
        }
        catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
            throw new InvalidInstanceStateException(iise);
        }
    }

    /**
     * see {@link InstanceControl#stopAndAbortInstance} for more information
     */
    public void stopAndAbortInstance(@NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session, @NotNull UUID instId,
            @NotNull Long errorCode, String errorMsg, String errorState, @Default("false") Boolean propagateToRunningActs) throws ParameterException, InvalidInstanceStateException
    {
        try {
            // A missing flag is treated as false.
            if (propagateToRunningActs == null) {
                propagateToRunningActs = Boolean.FALSE;
            }
            // The core method takes the arguments in a different order from this method: propagate
            // flag, message, state, then error code.
            getService().stopAndAbortInstance(Transformation.fromIlm(getSessionFactory(), session), instId, propagateToRunningActs, errorMsg, errorState, errorCode);
        }
        catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
            throw new InvalidInstanceStateException(iise);
        }
    }

    /**
     * Registers the wrapper under the given session and initialises it with the URIs returned by
     * the registration, so init always sees them. It then stores the wrapper, replacing any
     * previous one for the instance, and returns the URIs for the core resume call. The wrapper is
     * created with true where startInstance passes false.
     */
    protected URI[] wrap(SessionToken session, UUID instId, InstanceStateCallback callback) {
        InstanceStateNotificationWrapper isn = new InstanceStateNotificationWrapper(callback, true,
                session, listeners, lisn, getLogger());
        URI[] ret = lisn.registerInstanceStateListener(session, instId, isn);
        isn.init(ret);
        listeners.put(instId, isn);
        return ret;
    }
}
