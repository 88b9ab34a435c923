package de.bellero.adept2.base.globalregistry.transientimplementation;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.globalregistry.abstractimplementation.AbstractGlobalRegistry;
import de.bellero.adept2.base.globalregistry.abstractimplementation.PublishedServiceInformation;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * A lightweight transient implementation of a global registry. The transient implementation stores information
 * in-memory only.
 * 
 * If you require a persistent solution, override {@link #writeService(String, String, PublishedServiceInformation)}
 * and {@link #removeService(String, String)} to provide your own storage backend.
 */
public class TransientStorageGlobalRegistry extends AbstractGlobalRegistry {

    /**
     * Keyed by (service type, service name). Both maps are only accessed while holding the
     * inherited lock.
     */
    protected final Map<Pair<String, String>, PublishedServiceInformation> services;

    /**
     * Reverse index from each global URI to its (type, name) key in services. It is filled when
     * preparing and cleared on removal.
     */
    protected final Map<URI, Pair<String, String>> uris;



    protected TransientStorageGlobalRegistry(
        Configuration configuration,
        Registry registry,
        String[] startupRequiredServices,
        String[] runtimeRequiredServices) throws ConfigurationException {
        super(configuration, registry, startupRequiredServices, runtimeRequiredServices);
        // Assigned after the superclass constructor returns, so any overridden method it calls
        // would still see both maps as null.
        services = new HashMap<>();
        uris = new HashMap<>();
    }



    public TransientStorageGlobalRegistry(
        Configuration configuration,
        Registry registry) throws ConfigurationException {
        super(configuration, registry);
        services = new HashMap<>();
        uris = new HashMap<>();
    }



    @Override
    protected boolean validateService(
        SessionToken parentSession,
        String servType,
        String servName,
        PublishedServiceInformation psi) {
        // ensure is only called once the superclass validation has passed, and it is called under
        // the write lock.
        boolean ret = super.validateService(parentSession, servType, servName, psi);
        if (ret) {
            lock.writeLock().lock();
            try {
                ensure(servType, servName);
            }
            finally {
                lock.writeLock().unlock();
            }
        }
        return ret;
    }



    @Override
    protected List<URI> getGlobalUrisFromStorage(
        String servType,
        String servName) {
        List<URI> ret = null;
        lock.readLock().lock();
        try {
            // Null means unknown or doubtful. An empty list means prepared but not yet published.
            // Callers can tell these apart.
            PublishedServiceInformation psi = services.get(new Pair<>(servType, servName));
            if (psi != null) {
                // isDoubtful always returns false in this class, so this branch only matters for
                // subclasses that override it.
                if (isDoubtful(servType, servName)) {
                    if (logger.isLoggable(Level.INFO)) {
                        String msg =
                            "The service %s/%s with the global URIs '%s' and local URIs '%s' is currently doubtful and will therefore not be returned now. A revalidation"
                                + " is pending, try again later.";
                        msg = String.format(msg, servType, servName, psi.getGlobalServiceUris(), psi.getLocalServiceUris());
                        logger.info(msg);
                    }
                }
                else {
                    if (psi.isPublished()) {
                        ret = psi.getGlobalServiceUris();
                    }
                    else {
                        ret = Collections.emptyList();
                    }
                }
            }
        }
        finally {
            lock.readLock().unlock();
        }
        return ret;
    }



    @Override
    protected List<URI> getLocalUrisFromStorage(
        String servType,
        String servName) {
        List<URI> ret = null;

        lock.readLock().lock();
        try {
            PublishedServiceInformation psi = getPublishedServiceInformationFromStorage(servType, servName);

            if (psi != null) {
                if (isDoubtful(servType, servName)) {
                    if (logger.isLoggable(Level.INFO)) {
                        String msg =
                            "The service %s/%s with the global URIs '%s' and local URIs '%s' is currently doubtful and will therefore not be returned now. A revalidation"
                                + " is pending, try again later.";
                        msg = String.format(msg, servType, servName, psi.getGlobalServiceUris(), psi.getLocalServiceUris());
                        logger.info(msg);
                    }
                }
                else {
                    if (psi.isPublished()) {
                        ret = psi.getLocalServiceUris();
                    }
                    else {
                        ret = Collections.emptyList();
                    }
                }
            }

        }
        finally {
            lock.readLock().unlock();
        }

        return ret;
    }



    /**
     * Unlike the name-based lookup, this path does not check isPublished. A prepared but
     * unpublished service still yields its local URIs here. Every failure, including a doubtful
     * service, is reported as ServiceNotKnownException.
     */
    @Override
    protected List<URI> getLocalUrisFromStorage(
        URI entityUri) throws ServiceNotKnownException {
        List<URI> ret;
        // obtain info for URI -> (servType, servName)
        lock.readLock().lock();
        try {
            Pair<String, String> pair = uris.get(entityUri);
            // Only global URIs are keys here, so a local URI always ends up in this branch.
            if (pair == null) {
                String msg = "The URI '%s' does not refer to a service published by this registry.";
                msg = String.format(msg, entityUri);
                throw new ServiceNotKnownException(entityUri, msg);
            }
            // obtain info for (servType, servName) -> (globals, locals)
            PublishedServiceInformation psi = services.get(pair);
            // Covers a URI that is still indexed while its service entry is gone.
            if (psi == null) {
                String msg = "The URI '%s' (%s/%s) does not refer to a service published by this registry.";
                msg = String.format(msg, entityUri, pair.getFirst(), pair.getSecond());
                throw new ServiceNotKnownException(entityUri, msg);
            }
            if (isDoubtful(pair.getFirst(), pair.getSecond())) {
                String msg = "The URI '%s' (%s/%s) refers to a service published by this registry. The service is currently "
                    + "doubtful, retry later.";
                msg = String.format(msg, entityUri, pair.getFirst(), pair.getSecond());
                throw new ServiceNotKnownException(entityUri, msg);
            }
            ret = psi.getLocalServiceUris();
        }
        finally {
            lock.readLock().unlock();
        }
        return ret;
    }



    @Override
    protected PublishedServiceInformation getPublishedServiceInformationFromStorage(
        String servType,
        String servName) {
        PublishedServiceInformation ret = null;
        lock.readLock().lock();
        try {
            ret = services.get(new Pair<>(servType, servName));
        }
        finally {
            lock.readLock().unlock();
        }
        return ret;
    }



    /**
     * Builds fresh maps nested as type, then name, then (global URIs, local URIs). Doubtful
     * services are left out, and an empty registry yields an empty map.
     */
    @Override
    protected Map<String, Map<String, Pair<List<URI>, List<URI>>>> getAllServicesFromStorage() {
        lock.readLock().lock();
        try {
            Map<String, Map<String, Pair<List<URI>, List<URI>>>> ret = new HashMap<>();
            for (Map.Entry<Pair<String, String>, PublishedServiceInformation> entry : services.entrySet()) {
                String servType = entry.getKey().getFirst();
                String servName = entry.getKey().getSecond();
                PublishedServiceInformation psi = entry.getValue();
                Pair<List<URI>, List<URI>> uriPair = new Pair<>(psi.getGlobalServiceUris(), psi.getLocalServiceUris());
                if (isDoubtful(servType, servName)) {
                    if (logger.isLoggable(Level.FINE)) {
                        String msg =
                            "The service %s/%s with the global URIs '%s' and local URIs '%s' is currently doubtful and will be filtered from "
                                + "all services.";
                        msg = String.format(msg, servType, servName, psi.getGlobalServiceUris(), psi.getLocalServiceUris());
                        logger.fine(msg);
                    }
                    continue;
                }
                ret.computeIfAbsent(servType, s -> new HashMap<>()).put(servName, uriPair);
            }
            return ret;
        }
        finally {
            lock.readLock().unlock();
        }
    }



    @Override
    protected Map<String, Pair<List<URI>, List<URI>>> getAllServicesFromStorage(
        String servType) {
        lock.readLock().lock();
        Map<String, Pair<List<URI>, List<URI>>> ret = new HashMap<>();
        try {
            for (Map.Entry<Pair<String, String>, PublishedServiceInformation> entry : services.entrySet()) {
                // Matching uses equals on the stored type, so a type nobody registered yields an
                // empty map.
                if (entry.getKey().getFirst().equals(servType)) {
                    String servName = entry.getKey().getSecond();
                    PublishedServiceInformation psi = entry.getValue();
                    if (isDoubtful(servType, servName)) {
                        if (logger.isLoggable(Level.FINE)) {
                            String msg =
                                "The service %s/%s with the global URIs '%s' and local URIs '%s' is currently doubtful and will be filtered "
                                    + "from all services.";
                            msg = String.format(msg, servType, servName, psi.getGlobalServiceUris(), psi.getLocalServiceUris());
                            logger.fine(msg);
                        }
                        continue;
                    }
                    Pair<List<URI>, List<URI>> pair = new Pair<>(psi.getGlobalServiceUris(), psi.getLocalServiceUris());
                    ret.put(servName, pair);
                }
            }
            return ret;
        }
        finally {
            lock.readLock().unlock();
        }
    }



    @Override
    protected void storePreparedService(
        SessionToken session,
        String servType,
        String servName,
        List<URI> globalUris,
        List<URI> localUris) {
        PublishedServiceInformation psi;
        PublishedServiceInformation existingPsi;
        Pair<String, String> pair = new Pair<>(servType, servName);
        boolean removeEarly = false;
        lock.writeLock().lock();
        try {
            // create the PSI object
            psi = new PublishedServiceInformation(localUris, globalUris, session, getSessionFactory().getPublicKey());
            // The PSI is only added after its constructor succeeds, so a token parsing failure
            // never leaves an entry in earlyInformation.
            if (earlyInformation != null) {
                earlyInformation.add(psi);
                removeEarly = true;
            }
            // obtain a possibly already registered service
            existingPsi = services.get(pair);
        }
        catch (SecurityTokenIntegrityException stie) {
            String msg = "Cannot prepare publishing the service '/%s/%s' due to problems with parsing the session token.";
            msg = String.format(msg, servName, servType);
            throw new IllegalArgumentException(msg, stie);
        }
        finally {
            lock.writeLock().unlock();
        }

        // if there is an old version of the service which is no longer valid, try to remove it
        if (existingPsi != null && !validateService(session, servType, servName, existingPsi)) {
            try {
                removePublishedService(createSession(), servType, servName, existingPsi);
            }
            catch (ServiceAccessControlException sace) {
                String msg = "The service '/%s/%s' is known by this global registry but has been registered by a different "
                    + "agent. You cannot register it again until it has been unpublished.";
                throw new IllegalArgumentException(String.format(msg, servName, servType), sace);
            }
        }


        // Second locked section. Between the two sections the lock is not held, because
        // validateService and removePublishedService take the lock themselves, so another thread
        // may have stored the same type/name pair in between; hence the repeated containsKey
        // check.
        lock.writeLock().lock();
        try {
            // check again (might have changed in the meantime)
            if (services.containsKey(pair)) {
                // the same service must not be registered twice, it has to be unpublished first
                String msg = "There is already a service '/%s/%s' published at this global registry. Please unpublish that first.";
                msg = String.format(msg, servName, servType);
                throw new IllegalArgumentException(msg);
            }
            // store internal object
            services.put(pair, psi);
            // Once the entry is in the map it must stay in earlyInformation. If the put or
            // anything before it throws, the finally block still sees true and drops the PSI
            // again.
            removeEarly = false;
            // store references
            for (URI globUri : globalUris) {
                uris.put(globUri, pair);
            }
        }
        finally {
            if (removeEarly && (earlyInformation != null)) {
                // something went wrong, but not if we succeed
                earlyInformation.remove(psi);
            }
            lock.writeLock().unlock();
        }
    }



    @Override
    protected void storePublishedService(
        SessionToken session,
        String servType,
        String servName,
        List<URI> globalUris) throws ServiceNotKnownException {
        String msg = null;
        lock.writeLock().lock();
        try {
            // obtain the service -> fails if not prepared
            PublishedServiceInformation psi = services.get(new Pair<>(servType, servName));
            if (psi != null) {
                if (psi.checkCredentials(session, getSessionFactory().getPublicKey())) {
                    // we have the right agent
                    if (globalUris.equals(psi.getGlobalServiceUris())) {
                        // correct call, update psi and be happy!
                        psi.publish();
                        // writeService runs while the write lock is held and after publish() has
                        // marked the PSI, followed by ensure.
                        writeService(servType, servName, psi);
                        ensure(servType, servName);
                    }
                    else {
                        // not the correct global URIs
                        msg = "Cannot publish service '/%s/%s' ('%s') since the global URIs differ from the prepared ones. Please"
                            + " use the very same for publishing.";
                        msg = String.format(msg, servName, servType, globalUris);
                    }
                }
                else {
                    // not the correct agent
                    msg = "Cannot publish service '/%s/%s' ('%s') since you did not prepare publishing. Please use the same "
                        + "service and agent for preparing and publishing.";
                    msg = String.format(msg, servName, servType, globalUris);
                }
            }
            else {
                // not yet prepared
                msg = "Cannot publish service '/%s/%s' ('%s') since it has not been prepared. Please prepare publishing first.";
                msg = String.format(msg, servName, servType, globalUris);
            }
        }
        catch (SecurityTokenIntegrityException stie) {
            msg = "Cannot publish the service '/%s/%s' due to problems with parsing the session token.";
            msg = String.format(msg, servName, servType);
            throw new IllegalArgumentException(msg, stie);
        }
        finally {
            lock.writeLock().unlock();
        }

        // The message is collected inside the lock and the exception is raised only after the lock
        // has been released.
        if (msg != null) {
            URI gsu[] = globalUris.toArray(new URI[globalUris.size()]);
            throw new ServiceNotKnownException(gsu, msg);
        }

    }



    @Override
    protected boolean removePublishedService(
        SessionToken session,
        String servType,
        String servName,
        List<URI> globalUris) throws ServiceNotKnownException {
        // Returns false when the service is unknown or was replaced concurrently. The globalUris
        // argument is only used to build the exception.
        boolean ret = false;
        // obtain info for (servType, servName) -> (globals, locals)
        PublishedServiceInformation psi = null;
        lock.readLock().lock();
        try {
            // Read under the read lock only. The overload called below re-checks under the write
            // lock before removing anything.
            psi = services.get(new Pair<>(servType, servName));
        }
        finally {
            lock.readLock().unlock();
        }

        if (psi != null) {
            try {
                ret = removePublishedService(session, servType, servName, psi);
            }
            catch (ServiceAccessControlException sace) {
                URI gsu[] = globalUris.toArray(new URI[globalUris.size()]);
                throw new ServiceNotKnownException(gsu, sace.getMessage());
            }
        }

        return ret;
    }



    @Override
    protected boolean removePublishedService(
        SessionToken session,
        String servType,
        String servName,
        PublishedServiceInformation psi) {
        String msg = null;
        boolean ret = false;
        PublishedServiceInformation currentPsi;
        // Null psi is rejected before the lock is taken.
        List<URI> globalUris = ArgChecks.notNull(psi, "psi").getGlobalServiceUris();
        lock.writeLock().lock();
        try {
            Pair<String, String> pair = new Pair<>(servType, servName);
            // obtain the service -> fails if not published
            currentPsi = services.get(pair);
            // check the given PSI object against the current PSI object
            if ((currentPsi != null) && (currentPsi.equals(psi))) {
                // we have the same PSI we wanted to remove
                // check the session/agent
                if (currentPsi.checkCredentials(session, getSessionFactory().getPublicKey(), getURIs(), logger)) {
                    // we have the right agent
                    // correct call, remove path mapping and be happy

                    // ensure data is written
                    ensure(servType, servName);

                    // remove data from persistence
                    removeService(servType, servName);

                    // remove from memory
                    services.remove(pair);
                    // URIs come from the PSI passed in, which equals the stored one at this point,
                    // so exactly the URIs indexed when preparing are dropped.
                    for (URI uri : globalUris) {
                        uris.remove(uri);
                    }
                    // return success
                    ret = true;
                }
                else {
                    // not the correct agent
                    msg = "Cannot unpublish service '/%s/%s' ('%s') since you did not prepare publishing. Please use the same "
                        + "agent for preparing and publishing.";
                    msg = String.format(msg, servName, servType, globalUris);
                    throw new ServiceAccessControlException(msg);
                }
            }
        }
        catch (SecurityTokenIntegrityException stie) {
            msg = "Cannot unpublish the service '/%s/%s' due to problems with parsing the session token.";
            msg = String.format(msg, servName, servType);
            throw new IllegalArgumentException(msg, stie);
        }
        finally {
            lock.writeLock().unlock();
        }

        return ret;
    }



    /**
     * Stores the service mapping permanently. This method gets called while holding the write lock. Ignored by
     * default, but might be overridden by inheriting classes. If the update fails, please throw an
     * <tt>IllegalArgumentException</tt>.
     * 
     * @param servType the type of the registered service
     * @param servName the name of the registered service
     * @param psi the actual PSI object to store
     * @throws IllegalArgumentException iff the service cannot be stored
     * @see #removeService(java.lang.String, java.lang.String)
     */
    protected void writeService(
        String servType,
        String servName,
        PublishedServiceInformation psi) {
        // do nothing
    }



    /**
     * Removes the service mapping from permanent storage. This method gets called while holding the write lock.
     * Ignored by default, but might be overridden by inheriting classes. If the update fails, please throw an
     * <tt>IllegalArgumentException</tt>.
     * 
     * @param servType the type of the registered service
     * @param servName the name of the registered service
     * @throws IllegalArgumentException iff the service cannot be removed
     * @see #writeService(java.lang.String, java.lang.String,
     *      de.bellero.adept2.base.globalregistry.abstractimplementation.PublishedServiceInformation)
     */
    protected void removeService(
        String servType,
        String servName) {
        // do nothing
    }



    /**
     * This storage never marks a service as doubtful. The doubtful checks throughout this class
     * only take effect in overriding subclasses.
     */
    @Override
    protected boolean isDoubtful(
        String servType,
        String servName) {
        // never doubtful
        return false;
    }



    /**
     * Ensures that the service is valid after being published, i.e. if the service is doubtful, this method may stop
     * that invalidation and set the service valid again. Does nothing by default, but might be overridden by
     * inheriting classes.
     * 
     * @param servType the service type of the service to ensure
     * @param servName the name of the service to ensure
     * @return whether the service is valid after this call or not
     */
    protected boolean ensure(
        String servType,
        String servName) {
        // By default this reports the service as not valid after the call. No caller in this class
        // uses the result.
        return false;
    }
}
