/*
 * Coordinates exporting one service through several export services, taken from communication
 * services, in three stages: prepare, export and unregister. prepareServiceExport claims a marker
 * for the service's hierarchical name in the synchronisation map, asks each export service for a
 * URI and stores the URI array in preparedServices. exportService finds the name by that array,
 * moves the marker from PREPARATION to EXPORTED and exports at each prepared URI;
 * unregisterService moves the marker to UNREGISTERING, unregisters and clears both records. The
 * atomic putIfAbsent, replace and remove calls let each name be in one stage at a time, and a
 * failed stage restores its earlier marker in a finally block. init must run first, and a URI's
 * position in every array matches its export service's position in exportServices.
 */
package de.bellero.adept2.base.globalregistry.abstractimplementation;

import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.globalregistry.GlobalServiceExport;
import de.bellero.adept2.base.globalregistry.WrongClusterException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisableTriple;
import de.bellero.adept2.util.types.Triple;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

public class DefaultGlobalServiceExport extends AbstractSubService<AbstractGlobalRegistry> implements GlobalServiceExport {

    private final Registry registry;

    /**
     * Filled by init; its order fixes which position each export service's URI takes in the
     * prepared and exported arrays.
     */
    protected List<ADEPT2ServiceExport> exportServices;

    /**
     * Maps a hierarchical service name to one of the three markers; no entry means the name is
     * neither prepared, exported nor being unregistered.
     */
    protected final ConcurrentMap<String, Object> synchronisation;

    /**
     * The markers are plain objects compared with ==, so only their identity matters.
     */
    protected final Object PREPARATION;

    protected final Object EXPORTED;

    protected final Object UNREGISTERING;

    /**
     * Keyed by the wrapped URI array returned from preparation, with failed exports set to null
     * once the service is exported. The array used as key must not be
     * modified after insertion, or its lookup breaks.
     */
    protected final Map<ArrayTools.ArrayWrapper<URI>, String> preparedServices;

    /**
     * Maps each exported service object to its hierarchical name and its URI array, where
     * positions whose export failed hold null.
     */
    protected final Map<ADEPT2Service, Pair<String, URI[]>> exportedServices;

    // cluster name of the cluster whose global registry this class is part of; for validation that service
    // export preparation has been called on the right service export.
    protected final String clusterName;


    public DefaultGlobalServiceExport(AbstractGlobalRegistry service, String clusterName, Registry registry) {
        super(new String[] { "CommunicationService" }, new String[0], service);
        this.clusterName = clusterName;
        this.registry = registry;
        synchronisation = new ConcurrentHashMap<String, Object>();
        PREPARATION = new Object();
        EXPORTED = new Object();
        UNREGISTERING = new Object();
        // Each single get, put or remove on these maps is synchronised, but sequences of calls are
        // not atomic; stage exclusion comes from the synchronisation map.
        preparedServices = Collections.synchronizedMap(new HashMap<ArrayTools.ArrayWrapper<URI>, String>());
        exportedServices = Collections.synchronizedMap(new HashMap<ADEPT2Service, Pair<String, URI[]>>());
    }

    /**
     * Looks up each named communication service in the registry and keeps its export service, in
     * the collection's iteration order; an exception from a lookup leaves the list holding only
     * the services resolved before it.
     */
    public void init(SessionToken session, Collection<String> exportServiceNames) throws AbortServiceException {
        exportServices = new ArrayList<ADEPT2ServiceExport>(exportServiceNames.size());
        for (String exportServiceName : exportServiceNames) {
            CommunicationService<?, ?, ?, ?> cService = this.registry.getService(session, exportServiceName, CommunicationService.class);
            exportServices.add(cService.getADEPT2ServiceExport());
        }
    }

    @Override
    public URI[] prepareServiceExport(SessionToken session, String reqClustName, String serviceTypeName, String simpleServiceName,
            Class<? extends ADEPT2Service> serviceInterface, String peerId) throws WrongClusterException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notEmpty(serviceTypeName, "serviceTypeName");
        ArgChecks.notEmpty(simpleServiceName, "simpleServiceName");
        // A null cluster name skips the check; any other name must equal this registry's cluster.
        if (reqClustName != null && !reqClustName.equals(this.clusterName)) {
            throw new WrongClusterException(reqClustName, serviceTypeName, simpleServiceName, this.clusterName);
        }
        // For example, simpleServiceName "Orders" and peerId "p1" give "Orders_p1"; a null peerId
        // is formatted as "null".
        String globalName = String.format("%s_%s", simpleServiceName, peerId);
        String serviceName = registry.getHierarchicalInstanceName(serviceTypeName, globalName);
        URI[] ret = null;
        {
            int failed = 0;
            boolean successful = false; // if successful, keep PREPARATION in synchronisation map to inhibit further preparations
            // just put PREPARATION if absent; do nothing to the synch map if exists
            Object prevObj = this.synchronisation.putIfAbsent(serviceName, this.PREPARATION);
            try {
                if (prevObj == null) {
                    List<URI> retList = new ArrayList<URI>(exportServices.size());
                    for (ADEPT2ServiceExport export : exportServices) {
                        try {
                            retList.add(export.prepareServiceExport(serviceTypeName, globalName, serviceInterface));
                        } catch (AbortServiceException ase) {
                            String msg = "Could not export service '%s' of type '%s' due to problems with export service '%s'. Trying further export services.";
                            msg = String.format(msg, simpleServiceName, serviceTypeName, export.getClass().getName());
                            this.logger.log(Level.WARNING, msg, ase);
                            // A null entry keeps each later URI at the position of its export
                            // service.
                            retList.add(null);
                            failed++;
                        }
                    }
                    // With three export services of which two fail, failed is 2, so an array with
                    // two nulls is returned; if all three fail, ret stays null, nothing is stored
                    // and the finally block drops the marker.
                    if (exportServices.size() > failed) {
                        ret = retList.toArray(new URI[retList.size()]);
                        // A copy is stored as the key so that changes to the returned array cannot
                        // alter the entry.
                        preparedServices.put(new ArrayTools.ArrayWrapper<URI>(ret.clone()), serviceName); // NOTE: the stored URIs may not be
                                                                                                          // changed
                        successful = true;
                    }
                    // The finally block still runs; since successful is true, the PREPARATION
                    // marker stays and blocks further preparations of this name.
                    return ret;
                } else {
                    String msg;
                    // Any marker other than PREPARATION or EXPORTED can only be UNREGISTERING; in
                    // all three cases the method ends by returning null.
                    if (this.PREPARATION == prevObj) {
                        msg = "Export of service '%s' is currently being prepared by another thread. Aborting preparation.";
                    } else if (this.EXPORTED == prevObj) {
                        msg = "Service '%s' has already been exported. Aborting preparation.";
                    } else {
                        msg = "Service '%s' is currently being unregistered from global service export. Aborting preparation. You may retry preparation after some time.";
                    }
                    msg = String.format(msg, serviceName);
                    this.logger.warning(msg);
                }
            } finally {
                // The two-argument remove deletes the entry only while it still holds PREPARATION.
                if (prevObj == null && !successful) { // put PREPARATION if absent; success -> keep in synch map. No success ->
                                                      // remove.
                    this.synchronisation.remove(serviceName, PREPARATION);
                }
            }
        }

        return ret;
    }

    @Override
    public Throwable[] exportService(SessionToken session, URI[] serviceURIs, Class<? extends ADEPT2Service> serviceInterface,
            ADEPT2Service expService) throws AbortServiceException {
        ArgChecks.notNull(session, "session");
        ArgChecks.notEmpty(serviceURIs, "serviceURIs");
        ArgChecks.notNull(serviceInterface, "serviceInterface");
        ArgChecks.notNull(expService, "expService");
        // Working on a copy lets failed positions be set to null below without touching the
        // caller's array.
        serviceURIs = serviceURIs.clone();
        boolean successful = false;
        // The key gets its own copy, so nulling entries in serviceURIs does not change the key
        // later used to remove the old entry.
        ArrayTools.ArrayWrapper<URI> preparedKey = new ArrayTools.ArrayWrapper<URI>(serviceURIs.clone());
        String serviceName = this.preparedServices.get(preparedKey);
        if (serviceName == null) {
            String msg = "Export of service with URIs '%s' has not been prepared. " +
                    "Maybe it has been unregistered in the meantime. " +
                    "Try preparing the export first (again) and drop the current URIs.";
            msg = String.format(msg, Arrays.toString(serviceURIs));
            throw new AbortServiceException(msg);
        }
        // The replace succeeds only if the marker is exactly PREPARATION, so one caller moves a
        // prepared name to EXPORTED.
        boolean replaced = this.synchronisation.replace(serviceName, this.PREPARATION, EXPORTED);
        try {
            if (!replaced) {
                Object prevObj = this.synchronisation.get(serviceName);
                String msg;
                if (this.EXPORTED == prevObj) {
                    msg = "Service '%s' has already been exported. Aborting second export.";
                } else if (this.UNREGISTERING == prevObj) {
                    msg = "Service '%s' is currently being unregistered from global service export. Aborting export. You may retry after some time, prepare export first.";
                } else {
                    msg = "Service '%s' is currently being prepared for export. Please make sure that service export preparation, service export and service unregistering do not run concurrently.";
                }
                msg = String.format(msg, serviceName);
                throw new AbortServiceException(msg);
            }

            Throwable[] ret = new Throwable[serviceURIs.length];
            boolean allSucceeded = true;
            // The index runs over the export services, matching the URI positions; for each
            // non-null URI, every export service that reports it prepared exports the service
            // there.
            for (int i = 0; i < exportServices.size(); i++) {
                if (serviceURIs[i] != null) {
                    for (ADEPT2ServiceExport export : exportServices) {
                        if (export.isExportPrepared(serviceURIs[i])) {
                            try {
                                export.exportService(serviceURIs[i], serviceInterface, expService);
                            } catch (AbortServiceException ase) {
                                ret[i] = ase;
                                serviceURIs[i] = null;
                                allSucceeded = false;
                            }
                        }
                    }
                }
            }
            // The service is recorded even when some exports failed, with those positions null, so
            // unregistering skips them.
            this.exportedServices.put(expService, new Pair<String, URI[]>(serviceName, serviceURIs));
            SerialisableTriple<String, String, String> servName = expService.getServiceInstanceName();
            if (servName != null) {
                String servType = registry.getComponentType(servName.getThird());
                String servInst = registry.getSimpleInstanceName(servName.getThird());
                // revalidate the exported service at the global registry
                this.service.revalidateService(session, servType, servInst);
            }
            // A null result means every export succeeded; otherwise position i holds the exception
            // of the export that failed for URI i.
            if (allSucceeded) {
                ret = null;
            } else {
                // The entry is re-keyed to the updated array: with URIs [a, b] and b failing, the
                // entry under [a, b] moves to [a, null], the same content unregisterService later
                // looks up from exportedServices.
                this.preparedServices.remove(preparedKey);
                this.preparedServices.put(new ArrayTools.ArrayWrapper<URI>(serviceURIs), serviceName);
            }
            successful = true;
            return ret;
        } finally {
            // If an exception escapes after the marker became EXPORTED, it is set back to
            // PREPARATION so the prepared URIs stay usable.
            if (replaced && !successful) {
                this.synchronisation.replace(serviceName, this.EXPORTED, PREPARATION);
            }
        }
    }

    @Override
    public void unregisterService(SessionToken session, ADEPT2Service expService) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(expService, "expService");
        {
            int i = 0;
            Pair<String, URI[]> exportedEntry = this.exportedServices.get(expService);
            // Without an exported entry there is nothing to unregister, so the method only logs a
            // warning.
            if (exportedEntry == null || exportedEntry.getSecond() == null) {
                Triple<String, String, String> triple = expService.getServiceInstanceName();
                String serviceName = triple != null ? triple.getThird() : expService.getClass().getName(); // if no instance name is
                                                                                                          // provided, at least
                                                                                                          // provide the class name
                String msg = "Service '%s' cannot be unregistered, it has not been exported.";
                msg = String.format(msg, serviceName);
                this.logger.warning(msg);
                return;
            }
            boolean successful = false;
            // The key is built from the stored URI array, which matches the key written at the end
            // of a successful exportService.
            ArrayTools.ArrayWrapper<URI> aw = new ArrayTools.ArrayWrapper<URI>(exportedEntry.getSecond());
            String serviceName = this.preparedServices.get(aw);
            if (serviceName == null) {
                String msg = "Export of service with URIs '%s' has not been prepared but the service has been exported. " +
                        "A previous unregistering must have failed. " +
                        "Cannot synchronise and therefore cannot unregister.";
                msg = String.format(msg, Arrays.toString(exportedEntry.getSecond()));
                this.logger.warning(msg);
                return;
            }
            // The marker can still be PREPARATION if exportService recorded the service and then
            // threw, reverting the marker; at most one of these two replaces succeeds because the
            // first changes the value.
            boolean replacedPrep = this.synchronisation.replace(serviceName, this.PREPARATION, this.UNREGISTERING);
            boolean replacedExp = this.synchronisation.replace(serviceName, this.EXPORTED, this.UNREGISTERING);
            try {
                if (replacedPrep || replacedExp) {
                    URI[] uris = exportedEntry.getSecond();
                    // The counter follows the export services, so each export service unregisters
                    // the hierarchical name only if its own URI position is non-null.
                    for (ADEPT2ServiceExport export : exportServices) {
                        if (uris[i] != null) {
                            export.unregisterService(exportedEntry.getFirst());
                        }
                        i++;
                    }
                    // The record is removed only after every unregister call has returned; an
                    // exception leaves it and the finally block restores the earlier marker.
                    this.exportedServices.remove(expService);
                    successful = true;
                } else {
                    Object prevObj = this.synchronisation.get(serviceName);
                    String msg;
                    if (this.UNREGISTERING == prevObj) {
                        msg = "Service '%s' is already being unregistered. Aborting additional unregistering.";
                    } else if (prevObj == null) {
                        msg = "Service '%s' has already been unregistered. Aborting additional unregistering.";
                    } else {
                        msg = "Service '%s' is currently being prepared for export or exported. " +
                                "Aborting unregistering. Please make sure that service export preparation, service export and service unregistration do not run concurrently.";
                    }
                    msg = String.format(msg, serviceName);
                    this.logger.warning(msg);
                }
            } finally {
                if (replacedPrep || replacedExp) {
                    if (!successful) {
                        if (replacedPrep) {
                            this.synchronisation.replace(serviceName, this.UNREGISTERING, this.PREPARATION);
                        } else {
                            this.synchronisation.replace(serviceName, this.UNREGISTERING, this.EXPORTED);
                        }
                    } else {
                        // On success both the prepared entry and the marker are cleared, so the
                        // same name can be prepared again.
                        this.preparedServices.remove(aw);
                        this.synchronisation.remove(serviceName, this.UNREGISTERING);
                    }
                }
            }
        }

    }

    @Override
    public boolean[] isRegisteredService(URI[] serviceUris) {
        // Exactly one URI per export service is required; position i is answered by the i-th
        // export service.
        ArgChecks.arrayLength(serviceUris, exportServices.size(), "serviceUris");
        boolean[] ret = new boolean[serviceUris.length];
        for (int i = 0; serviceUris.length > i; i++) {
            ret[i] = exportServices.get(i).isRegisteredService(serviceUris[i]);
        }
        return ret;
    }
}
