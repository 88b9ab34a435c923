package de.bellero.ilm.ws.core.executionmanager;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.execution.ArchiveTemplateResponse;
import de.bellero.ilm.model.processmodel.InstIdPair;
import de.bellero.ilm.model.processmodel.InstIdPairInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.model.processmodel.InvalidTemplateStateException;
import de.bellero.ilm.model.processmodel.TemplIdInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceConfigurableWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.model.processmodel.InstIdPairRemoteIteratorWebService;
import de.bellero.ilm.ws.model.processmodel.TemplIdRemoteIteratorWebService;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

import org.apache.commons.configuration2.Configuration;

/**
 * Web service implementation of interface {@link ExecutionManager}.
 *
 */
public class ExecutionManagerWebService extends AbstractRootResourceConfigurableWebService<ExecutionManager> {

    /**
     * Configuration parameter name for the remote iterator's initial alive time in ms.
     */
    public static final String CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME = "RemItInitAliveTime";

    /**
     * The remote iterator's initial alive time in ms.
     */
    protected final long REM_IT_INIT_ALIVE_TIME;

    /**
     * Configuration parameter name for the remote iterator's alive time extension in ms.
     */
    public static final String CONF_REM_IT_ALIVE_TIME_EXTENSION = "RemItAliveTimeExtension";

    /**
     * The remote iterator's alive time extension in ms.
     */
    protected final long REM_IT_ALIVE_TIME_EXTENSION;

    /**
     * These child web services are created in the constructor and owned by this service. Each one
     * is shut down in shutdown().
     */
    private final TemplIdRemoteIteratorWebService tiriws;
    private final InstIdPairRemoteIteratorWebService iipriws;
    private final InstanceControlWebService ic;
    private final ActivityStartingWebService as;
    private final ActivityTerminationWebService at;
    private final ActivityExecutionControlWebService aec;
    private final InstanceExecutionMonitorWebService iem;

    /**
     * Constructor creating a new web service implementation for wrapped service <code>service</code>.
     *
     * @param service wrapped service
     * @param smd     other services the web service might need to run, for example services for session or user
     *                management
     * @throws ServiceNotKnownException if a resource URI cannot be resolved to a service instance
     */
    @SuppressWarnings("deprecation")
    public ExecutionManagerWebService(ExecutionManager service, ServiceMetaData smd) throws ServiceNotKnownException {
        // The superclass must run first, because the child services below receive this instance as
        // their parent and read its metadata.
        super(service, smd);

        // This session is used both for reading the configuration and for looking up the data
        // manager during construction.
        SessionToken session = smd.get().getSessionToken(smd.getUris());
        Configuration emConf = service.getConfiguration(session);
        // getLong without a default throws if the key is missing, so the initial alive time is
        // mandatory.
        REM_IT_INIT_ALIVE_TIME = emConf.getLong(CONF_REM_IT_INIT_ITERATOR_ALIVE_TIME);
        // The extension falls back to the initial alive time. For example,
        // RemItInitAliveTime=60000 with no extension set gives an extension of 60000 ms.
        REM_IT_ALIVE_TIME_EXTENSION =
            emConf.getLong(CONF_REM_IT_ALIVE_TIME_EXTENSION, REM_IT_INIT_ALIVE_TIME);

        // The iterator web services must exist before the instance control service, which receives
        // tiriws.
        tiriws = new TemplIdRemoteIteratorWebService(this);
        iipriws = new InstIdPairRemoteIteratorWebService(this);
        // Each child service gets its wrapped core sub-service and this instance as parent.
        ic = new InstanceControlWebService(getService().getInstanceControl(), this, tiriws);
        as = new ActivityStartingWebService(getService().getActivityStarting(), this);
        at = new ActivityTerminationWebService(getService().getActivityTermination(), this);
        aec = new ActivityExecutionControlWebService(getService().getActivityExecutionControl(), this);

        // get DataManager instance
        URI[] dmUris = service.getDataManager(session, new UUID(1, 1));
        // Resolving the returned URIs may throw ServiceNotKnownException, which aborts
        // construction.
        DataManager dm = smd.getServiceAccess().getService(session, dmUris, DataManager.class);

        // This is built last because it needs the data manager's process-unaware access.
        iem = new InstanceExecutionMonitorWebService(getService().getInstanceExecutionMonitor(),
            dm.getProcessUnawareAccess(),
            this);
    }

    @Override
    public void shutdown() {
        // The superclass is shut down first, then the children. The iterator services are shut
        // down after the services that use them.
        super.shutdown();

        iem.shutdown();
        ic.shutdown();
        as.shutdown();
        at.shutdown();
        aec.shutdown();
        tiriws.shutdown();
        iipriws.shutdown();
    }

    /**
     * @return the web service for remote iterators over template IDs
     */
    public TemplIdRemoteIteratorWebService getTemplIdRemoteIteratorWebService() {
        return tiriws;
    }

    /**
     * @return the web service for remote iterators over instance ID pairs
     */
    public InstIdPairRemoteIteratorWebService getInstIdPairRemoteIteratorWebService() {
        return iipriws;
    }

    /**
     * Returns the web service implementation corresponding to wrapped service.
     *
     * @return the web service implementation corresponding to wrapped service
     */
    @NotNull
    public InstanceControlWebService getInstanceControl() {
        return ic;
    }

    /**
     * Returns the web service implementation corresponding to wrapped service.
     *
     * @return the web service implementation corresponding to wrapped service
     */
    @NotNull
    public ActivityStartingWebService getActivityStarting() {
        return as;
    }

    /**
     * Returns the web service implementation corresponding to wrapped service.
     *
     * @return the web service implementation corresponding to wrapped service
     */
    @NotNull
    public ActivityTerminationWebService getActivityTermination() {
        return at;
    }

    /**
     * Returns the web service implementation corresponding to wrapped service.
     *
     * @return the web service implementation corresponding to wrapped service
     */
    @NotNull
    public ActivityExecutionControlWebService getActivityExecutionControl() {
        return aec;
    }

    /**
     * Returns the web service implementation corresponding to wrapped service.
     *
     * @return the web service implementation corresponding to wrapped service
     */
    @NotNull
    public InstanceExecutionMonitorWebService getInstanceExecutionMonitor() {
        return iem;
    }

    /**
     * Returns the data manager associated with instance <code>instId</code>, if any.
     *
     * @param session           session token representing the caller
     * @param instId            instance ID whose data manager shall be returned.
     * @return network location of instance's data manager.
     * @throws ParameterException if any of the arguments is <code>null</code> or invalid
     */
    @NotNull
    public List<URI> getDataManager(@NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session,
        @NotNull UUID instId) throws ParameterException, de.bellero.ilm.base.service.ServiceNotKnownException {
        try {
            // The URI array from the core service is returned as a list, and the core
            // ServiceNotKnownException is rewrapped as the ILM type.
            return ArrayTools.toList(getService().getDataManager(
                Transformation.fromIlm(getSessionFactory(), session), instId));
        } catch (ServiceNotKnownException snke) {
            throw new de.bellero.ilm.base.service.ServiceNotKnownException(snke);
        }
    }

    /**
     * Returns the process manager associated with instance <code>instId</code>, if any.
     *
     * @param session           session token representing the caller
     * @param instId            instance ID whose process manager shall be returned.
     * @return network location of instance's process manager.
     * @throws ParameterException if any of the arguments is <code>null</code> or invalid
     */
    @NotNull
    public List<URI> getProcessManager(@NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session,
        @NotNull UUID instId) throws ParameterException, de.bellero.ilm.base.service.ServiceNotKnownException {

        try {
            // This is the same conversion and exception wrapping as getDataManager.
            return ArrayTools.toList(getService().getProcessManager(
                Transformation.fromIlm(getSessionFactory(), session), instId));
        } catch (ServiceNotKnownException snke) {
            throw new de.bellero.ilm.base.service.ServiceNotKnownException(snke);
        }
    }

    /**
     * Archives a template and the underlying existing instances so that they will be removed from memory.
     * If the operation was successful, the template and instances will no longer be accessible.
     *
     * @param session           session token representing the caller
     * @param templId           template ID.
     * @param count             number of elements initially returned by each remote iterator
     * @return archived templateIDs and instance ID pairs.
     *
     * @throws ParameterException if any of the arguments is <code>null</code> or invalid
     * @throws InvalidInstanceStateException If the template contains running instances
     * @throws InvalidTemplateStateException If the template is not in the final version.
     */
    @Valid
    public ArchiveTemplateResponse archiveTemplate(
        @NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session, @NotNull UUID templId,
        @Positive Integer count)
        throws ParameterException, InvalidTemplateStateException, InvalidInstanceStateException,
        DataConsistencyException, DataSourceException {

        // Only the core template, instance and consistency exceptions are translated.
        // ParameterException, DataSourceException and unchecked exceptions propagate unchanged.
        try {
            // archive template
            Pair<Collection<UUID>, Map<UUID, UUID>> pair =
                getService().archiveTemplate(Transformation.fromIlm(getSessionFactory(), session), templId);

            // init remote iterators and return remote iterator data
            // templIds
            List<UUID> templIds = CollectionTools.transformList(pair.getFirst(), Function.identity());
            // Both iterators use the configured initial alive time and extension, read once in the
            // constructor.
            RemoteIterator<List<UUID>> ri1 = new MemoryBasedCopyingRemoteIterator<>(
                templIds,
                REM_IT_INIT_ALIVE_TIME,
                REM_IT_ALIVE_TIME_EXTENSION,
                getLogger());
            // count limits how many elements this first response returns. @Positive treats null as
            // valid, so null may be passed on to init.
            TemplIdInitialRemoteIteratorData ret1 = tiriws.init(ri1, count);

            // instIds
            List<InstIdPair> instIds = CollectionTools.transformMapToList(pair.getSecond(),
                e -> de.bellero.ilm.model.processmodel.Transformation.toIlm(e.getKey(), e.getValue()));
            // Each map entry becomes one InstIdPair, built from the key and then the value.
            RemoteIterator<List<InstIdPair>> ri2 = new MemoryBasedCopyingRemoteIterator<>(
                instIds,
                REM_IT_INIT_ALIVE_TIME,
                REM_IT_ALIVE_TIME_EXTENSION,
                getLogger());
            // The same count is used for the instance iterator as for the template iterator.
            InstIdPairInitialRemoteIteratorData ret2 = iipriws.init(ri2, count);

            // return response
            ArchiveTemplateResponse ret = null;
            // The response is null only when both init calls return null. Otherwise either field
            // may still be null.
            if(null != ret1 || null != ret2) {
                ret = new ArchiveTemplateResponse();

                ret.templIds = ret1;
                ret.instIdPairs = ret2;
            }
            return ret;
        } catch (de.bellero.adept2.model.processmodel.InvalidTemplateStateException itse) {
            // Each core exception is wrapped into the ILM type of the same name.
            throw new InvalidTemplateStateException(itse);
        } catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
            throw new InvalidInstanceStateException(iise);
        } catch (de.bellero.adept2.model.common.DataConsistencyException dce) {
            throw new DataConsistencyException(dce);
        }
    }

    /**
     * Archives an instance so that it will be removed from memory.
     * If the operation was successful, the instance will no longer be accessible.
     *
     * @param session           session token representing the caller
     * @param instId            instance ID whose associated instance will be archived.
     * @param count             number of elements initially returned by the remote iterator
     * @return archived instance ID pairs.
     *
     * @throws ParameterException if any of the arguments is <code>null</code> or invalid
     * @throws InvalidInstanceStateException If the instance may not be archived
     */
    @Valid
    public InstIdPairInitialRemoteIteratorData archiveInstance(
        @NotNull @Valid de.bellero.ilm.base.sessionmanagement.SessionToken session,
        @NotNull UUID instId, @Positive Integer count) throws ParameterException, InvalidInstanceStateException,
        DataConsistencyException, DataSourceException {

        try {
            // archive instance and possible migrated & notarchived instances
            Map<UUID, UUID> map =
                getService().archiveInstance(Transformation.fromIlm(getSessionFactory(), session), instId);

            // init remote iterator and return remote iterator data
            List<InstIdPair> pairs = CollectionTools.transformMapToList(map,
                e -> de.bellero.ilm.model.processmodel.Transformation.toIlm(e.getKey(), e.getValue()));
            // The pairs are exposed through a remote iterator with the configured alive times, as
            // in archiveTemplate.
            RemoteIterator<List<InstIdPair>> ri = new MemoryBasedCopyingRemoteIterator<>(
                pairs,
                REM_IT_INIT_ALIVE_TIME,
                REM_IT_ALIVE_TIME_EXTENSION,
                getLogger());
            // The result of init is returned directly, so it may be whatever init returns for this
            // iterator and count.
            return iipriws.init(ri, count);
        } catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
            // Each core exception is wrapped into the ILM type of the same name.
            throw new InvalidInstanceStateException(iise);
        } catch (de.bellero.adept2.model.common.DataConsistencyException dce) {
            throw new DataConsistencyException(dce);
        }
    }
}
