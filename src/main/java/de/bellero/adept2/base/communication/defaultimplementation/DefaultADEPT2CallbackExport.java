package de.bellero.adept2.base.communication.defaultimplementation;

import de.bellero.adept2.base.communication.ADEPT2CallbackExport;
import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.model.communication.ServerSideProxy;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default implementation of the {@link ADEPT2CallbackExport}. The callbacks are stored in maps, the methods work as
 * specified in the interface.
 * 
 * @param <T>
 *        The type of the parent {@link de.bellero.adept2.base.communication.CommunicationService communication
 *        service}.
 */
public class DefaultADEPT2CallbackExport<T extends AbstractADEPT2Service>
    extends AbstractSubService<T>
    implements ADEPT2CallbackExport
{
    /**
     * The {@link ADEPT2RemoteObjectIdentifierFactory} used to create the URIs for the remote objects.
     */
    protected final ADEPT2RemoteObjectIdentifierFactory roiFactory;
    /**
     * Map from callback names to the {@link URI}, interface ({@link Class}), and {@link WeakReference reference} of the
     * registered callbacks.
     */
    protected final Map<String, Triple<URI, Class<?>, Reference<Object>>> callbacks;
    /**
     * Map for counting how often the same callback has been registered, so that it is not unregistered as long as there
     * are still other registrations.
     */
    protected final Map<Object, Pair<String, AtomicInteger>> callbackCount;
    /** The server-side callbacks that will be closed at some point. */
    protected final Map<Object, ServerSideProxy.ServerSideProxyRemover> serverSideCallbacks;
    /** The executor service used to close server-side callbacks. */
    protected LoggingScheduledThreadPoolExecutor closer;


    /**
     * Creates a new {@link DefaultADEPT2CallbackExport}.
     * 
     * @param roiFactory
     *        The {@link ADEPT2RemoteObjectIdentifierFactory} used to check the service URIs and create the callback
     *        URIs.
     * @param commService
     *        The parent {@link de.bellero.adept2.base.communication.CommunicationService communication service}.
     */
    public DefaultADEPT2CallbackExport(ADEPT2RemoteObjectIdentifierFactory roiFactory, T commService)
    {
        super(commService);
        this.roiFactory = roiFactory;

        // Keyed by callback id ("/iface?n"). Values keep only a weak reference, so this map never
        // keeps a callback alive. Stale entries are dropped lazily in getCallback.
        this.callbacks = new HashMap<>();
        // Keys are held weakly, so a registration disappears once the callback object is otherwise
        // unreachable. Lookups use the object's equals and hashCode.
        this.callbackCount = new WeakHashMap<>();
        this.serverSideCallbacks = new HashMap<>();
    }


    @Override
    public void init()
    {
        Adept2ThreadFactory factory = new Adept2ThreadFactory("ServerStubProxyCloser", this.logger);
        // Until init runs, closer stays null, and closeNow does nothing.
        this.closer = ExecutorTools.createScheduledExecutor(2, factory, true);
    }


    @Override
    public void shutdown(boolean emergency)
    {
        // In an emergency, pending stubs are neither closed nor waited for.
        super.shutdown(emergency);
        if (!emergency)
        {
            closeNow();
            ExecutorTools.awaitTermination(this.closer);
        }
    }


    /**
     * Closes all server-side callback stubs that have not been closed automatically yet. Does nothing if called before
     * {@link #init()}.
     */
    private void closeNow()
    {
        if (this.closer != null)
        {
            // shutdownNow hands back the close tasks that have not started yet. Running them here
            // closes those stubs now rather than after their alive time.
            List<Runnable> closeIterators = this.closer.shutdownNow();
            for (Runnable close : closeIterators)
            {
                // A failing close is logged and skipped, so the remaining stubs still get closed.
                try
                {
                    close.run();
                }
                catch (RuntimeException re)
                {
                    String msg = "A runtime exception occured while shutting down the executor service closing server-side"
                        + " proxies. Ignoring it.";
                    this.logger.log(Level.INFO, msg, re);
                }
            }
        }
    }


    @Override
    public URI exportCallback(Class<?> callbackInterface, Object callbackObject)
    {
        return exportCallback(callbackInterface, callbackObject, false);
    }


    @Override
    public synchronized URI exportCallback(Class<?> callbackInterface, Object callbackObject,
            boolean serverSideCallback)
    {
        // Only used for logging.
        int sizeBefore = this.callbackCount.size();
        if (this.logger.isLoggable(Level.FINEST))
        {
            String msg = String.format("Export callback for %s. (%d)", callbackObject, sizeBefore);
            this.logger.finest(msg);
        }

        URI ret;
        // Registering the same object again reuses its URI and only raises the count. The
        // interface and the server-side flag of later calls are ignored.
        Pair<String, AtomicInteger> countPair = this.callbackCount.get(callbackObject);
        if (countPair == null)
        {
            Pair<URI, String> namePair = this.roiFactory.createCallbackIds(callbackInterface);
            ret = namePair.getFirst();

            // A weak reference, so exporting does not prevent garbage collection of the callback.
            Reference<Object> objRef = new WeakReference<>(callbackObject);
            Triple<URI, Class<?>, Reference<Object>> refObject =
                new Triple<>(ret, callbackInterface, objRef);
            this.callbacks.put(namePair.getSecond(), refObject);
            CallbackExportSspRemover sspr;
            // A ServerSideProxy is handled as server-side even when the flag is false.
            if (serverSideCallback || (callbackObject instanceof ServerSideProxy))
            {
                if (callbackObject instanceof ServerSideProxy)
                {
                    ServerSideProxy ssp = (ServerSideProxy) callbackObject;
                    sspr = new CallbackExportSspRemover(ssp, ret, this.closer, this.logger);
                    // When the close runs, prepareClose first removes every registration of the
                    // proxy under this export's lock.
                    ServerSideProxy.scheduleClose(ssp, sspr, () -> sspr.prepareClose(ssp));
                }
                else
                {
                    sspr = null;
                    String msg =
                        "The server-side callback '%1$s' at '%2$s' is no ServerSideProxy. It will not be automatically"
                            + " closed after its alive time elapsed. Make sure to close it explicitly and consider"
                            + " implementing ServerSideProxy.";
                    this.logger.warning(String.format(msg, callbackObject, ret));
                }
                // The value is null for server-side callbacks that are no ServerSideProxy. The key
                // is still recorded so that revoking finds it.
                this.serverSideCallbacks.put(callbackObject, sspr);
            }

            int sizeBeforePut = this.callbackCount.size();
            countPair = new Pair<>(namePair.getSecond(), new AtomicInteger(1));
            this.callbackCount.put(callbackObject, countPair);
            int sizeAfterPut = this.callbackCount.size();
            if (this.logger.isLoggable(Level.FINEST))
            {
                String msg = String.format("Register callback URI [%s] for %s ('%s'). (%d -> %d)", ret,
                    callbackObject, namePair.getSecond(), Integer.valueOf(sizeBeforePut),
                    Integer.valueOf(sizeAfterPut));
                this.logger.finest(msg);
            }
        }
        else
        {
            Triple<URI, Class<?>, Reference<Object>> refObject = this.callbacks.get(countPair.getFirst());
            ret = refObject.getFirst();
            // The URI of the first registration is returned. Each extra registration needs its own
            // revoke.
            countPair.getSecond().incrementAndGet();
        }

        return ret;
    }


    @Override
    public synchronized Pair<Class<?>, Object> getCallback(URI callbackUri)
    {
        Class<?> retClass = null;
        Object retObject = null;
        Pair<String, Boolean> pair = this.roiFactory.getCallbackObjectName(callbackUri);
        String callbackId = pair.getFirst();
        // A null host flag means no host comparison was possible and counts as a match. False
        // means the URI addresses another host, so null is returned.
        if ((pair.getSecond() == null) || pair.getSecond().booleanValue())
        {
            if (this.callbacks.containsKey(callbackId))
            {
                Triple<URI, Class<?>, Reference<Object>> triple = this.callbacks.get(callbackId);
                retObject = triple.getThird().get();
                // The entry is only valid while the object is alive and still counted. Otherwise
                // the stale id is removed here.
                if ((retObject != null) && this.callbackCount.containsKey(retObject))
                {
                    retClass = triple.getSecond();
                }
                else
                {
                    this.callbacks.remove(callbackId);
                    retObject = null;
                }
            }
        }

        Pair<Class<?>, Object> ret = null;
        if (retObject != null)
        {
            ret = new Pair<>(retClass, retObject);
        }

        // The result is null for unknown, collected, revoked or foreign-host callbacks.
        return ret;
    }


    @Override
    public synchronized URI revokeCallbackExport(Object callbackObject)
    {
        ArgChecks.notNull(callbackObject, "callbackObject");
        int sizeBefore = this.callbackCount.size();
        Pair<String, AtomicInteger> nameCount = this.callbackCount.get(callbackObject);
        String callbackId = null;
        Triple<URI, Class<?>, Reference<Object>> triple = null;
        if (nameCount != null)
        {
            callbackId = nameCount.getFirst();
            triple = this.callbacks.get(callbackId);
        }
        // An unknown object, or one whose last registration was already revoked, is rejected.
        if ((nameCount == null) || (triple == null))
        {
            String msg = "The object (type: '%s') is not registered as callback and therefore cannot be revoked."
                + " Either it has not been registered at all or it has been revoked already.";
            throw new IllegalArgumentException(String.format(msg, callbackObject));
        }

        // Earlier revocations only decrement. The last one removes all maps' entries and, for a
        // proxy, notifies its remover. The URI is returned in both cases.
        if (nameCount.getSecond().decrementAndGet() <= 0)
        {
            ServerSideProxy.ServerSideProxyRemover sspr = this.serverSideCallbacks.remove(callbackObject);
            if (sspr != null)
            {
                sspr.asyncNotifyClose();
            }
            this.callbacks.remove(callbackId);
            this.callbackCount.remove(callbackObject);
            if (this.logger.isLoggable(Level.FINEST))
            {
                String msg = String.format("Remove callback URI for %s. (%d -> %d)", callbackObject,
                    Integer.valueOf(sizeBefore), Integer.valueOf(this.callbackCount.size()));
                this.logger.finest(msg);
            }
        }

        return triple.getFirst();
    }


    /**
     * Class to remove the {@link ServerSideProxy}-based callbacks from {@link DefaultADEPT2CallbackExport} after they
     * have been closed without waiting for the close timeout.
     */
    protected class CallbackExportSspRemover
        extends ServerSideProxy.ServerSideProxyRemover
    {
        /** The URI of the (already closed) callback. */
        protected final URI remoteUri;


        /**
         * Creates a new {@link CallbackExportSspRemover}.
         * 
         * @param proxy
         *        The {@link ServerSideProxy} that will be automatically closed.
         * @param remoteUri
         *        The URI of the {@code proxy}'s remote object that will be used to remove it, if it is closed.
         * @param closer
         *        The {@link LoggingScheduledThreadPoolExecutor} to which the close task of the {@code proxy} was
         *        scheduled.
         * @param logger
         *        The {@link Logger} to write messages triggered by this instance. Must be the same that is used by the
         *        containing instance.
         */
        protected CallbackExportSspRemover(ServerSideProxy proxy, URI remoteUri,
                LoggingScheduledThreadPoolExecutor closer, Logger logger)
        {
            super(proxy, closer, logger);
            this.remoteUri = remoteUri;
        }


        @Override
        public boolean prepareClose(ServerSideProxy ssp)
        {
            boolean close;
            // Synchronized on the outer instance because its maps are only guarded by the outer's
            // synchronized methods, while this runs on a closer thread.
            synchronized (DefaultADEPT2CallbackExport.this)
            {
                // Returns true only while the proxy is still registered as server-side. After
                // revokeCallbackExport removed it, this yields false.
                close = (DefaultADEPT2CallbackExport.this.serverSideCallbacks.remove(ssp) != null);
                // Drops the registration regardless of the remaining count.
                Pair<String, AtomicInteger> pair = DefaultADEPT2CallbackExport.this.callbackCount.remove(ssp);
                if (pair != null)
                {
                    DefaultADEPT2CallbackExport.this.callbacks.remove(pair.getFirst());
                }
            }
            return close;
        }


        @Override
        protected String getCloseFailedMsg(Exception e)
        {
            String ret = "An exception occurred when closing the server-side proxy '%1$s' at '%2$s'. If it has not"
                + " already been closed, it may occupy memory without being used any more.";

            // %1$s is the proxy, %2$s the URI of its remote object.
            return String.format(ret, this.proxy, this.remoteUri);
        }
    }
}
