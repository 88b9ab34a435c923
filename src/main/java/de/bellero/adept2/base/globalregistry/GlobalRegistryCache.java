package de.bellero.adept2.base.globalregistry;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local cache of the bindings of the {@link GlobalRegistry}: for a service (by type and name) its global and local URIs,
 * and for global URIs the local URIs they stand for. An entry is valid for {@link #TIME_TO_LIVE} milliseconds after it
 * was added or last renewed; expired entries are not returned. The cache is thread-safe.
 */
public class GlobalRegistryCache {

    /**
     * How long (in milliseconds) an entry stays valid without being renewed.
     */
    public static final long TIME_TO_LIVE = 5 * 60 * 1000L;

    private static class Entry {

        final String serviceKey;

        final List<URI> globalUris;

        final List<URI> localUris;

        long expires;

        Entry(String serviceKey, List<URI> globalUris, List<URI> localUris) {
            this.serviceKey = serviceKey;
            this.globalUris = globalUris == null ? Collections.<URI> emptyList() : Collections.unmodifiableList(new ArrayList<>(globalUris));
            this.localUris = localUris == null ? null : Collections.unmodifiableList(new ArrayList<>(localUris));
            renew();
        }

        void renew() {
            expires = System.currentTimeMillis() + TIME_TO_LIVE;
        }

        boolean isValid() {
            return System.currentTimeMillis() < expires;
        }
    }

    private final Map<String, Entry> byService = new HashMap<>();

    private final Map<URI, Entry> byGlobalUri = new HashMap<>();

    private static String key(String serviceType, String serviceName) {
        return serviceType + '\u0000' + serviceName;
    }

    /**
     * Caches the global and local URIs of a service, replacing its former entry.
     */
    public synchronized void publishService(String serviceType, String serviceName, List<URI> globalUris, List<URI> localUris) {
        invalidateService(serviceType, serviceName);
        add(new Entry(key(serviceType, serviceName), globalUris, localUris));
    }

    public synchronized void invalidateService(String serviceType, String serviceName) {
        remove(byService.get(key(serviceType, serviceName)));
    }

    /**
     * Drops every entry that holds one of the given global URIs.
     */
    public synchronized void invalidateService(List<URI> globalUris) {
        for (URI uri : globalUris) {
            remove(byGlobalUri.get(uri));
        }
    }

    public synchronized void invalidateAll() {
        byService.clear();
        byGlobalUri.clear();
    }

    /**
     * @return The cached global URIs of the service, or <tt>null</tt>.
     */
    public synchronized List<URI> getGlobalServiceUris(String serviceType, String serviceName) {
        Entry entry = valid(byService.get(key(serviceType, serviceName)));
        return entry == null ? null : entry.globalUris;
    }

    /**
     * @return The cached local URIs of the service, or <tt>null</tt>.
     */
    public synchronized List<URI> getLocalServiceUris(String serviceType, String serviceName) {
        Entry entry = valid(byService.get(key(serviceType, serviceName)));
        return entry == null ? null : entry.localUris;
    }

    /**
     * @return The cached local URIs for the global URIs (the first one that is cached decides), or <tt>null</tt>.
     */
    public synchronized List<URI> getLocalServiceUris(List<URI> globalUris) {
        for (URI uri : globalUris) {
            Entry entry = valid(byGlobalUri.get(uri));
            if (entry != null && entry.localUris != null) {
                return entry.localUris;
            }
        }
        return null;
    }

    /**
     * @return The cached local URIs for the global URI, or <tt>null</tt>.
     */
    public synchronized List<URI> getLocalServiceUris(URI globalUri) {
        Entry entry = valid(byGlobalUri.get(globalUri));
        return entry == null ? null : entry.localUris;
    }

    /**
     * Renews the entry of the service if the given URIs (global or local) are still the cached ones.
     */
    public synchronized void renew(String serviceType, String serviceName, List<URI> uris) {
        Entry entry = byService.get(key(serviceType, serviceName));
        if (entry != null && (entry.globalUris.equals(uris) || uris.equals(entry.localUris))) {
            entry.renew();
        }
    }

    /**
     * Renews the binding of the global to the local URIs, adding it if it is not cached.
     */
    public synchronized void renew(List<URI> globalUris, List<URI> localUris) {
        for (URI uri : globalUris) {
            Entry entry = byGlobalUri.get(uri);
            if (entry != null && entry.localUris != null && entry.localUris.equals(localUris)) {
                entry.renew();
                return;
            }
        }
        invalidateService(globalUris);
        add(new Entry(null, globalUris, localUris));
    }

    /**
     * Caches (or renews) the binding of one global URI to the local URIs.
     */
    public synchronized void addAndRenew(URI globalUri, List<URI> localUris) {
        renew(Collections.singletonList(globalUri), localUris);
    }

    private Entry valid(Entry entry) {
        if (entry != null && !entry.isValid()) {
            remove(entry);
            return null;
        }
        return entry;
    }

    private void add(Entry entry) {
        if (entry.serviceKey != null) {
            byService.put(entry.serviceKey, entry);
        }
        for (URI uri : entry.globalUris) {
            byGlobalUri.put(uri, entry);
        }
    }

    private void remove(Entry entry) {
        if (entry == null) {
            return;
        }
        if (entry.serviceKey != null && byService.get(entry.serviceKey) == entry) {
            byService.remove(entry.serviceKey);
        }
        for (URI uri : entry.globalUris) {
            if (byGlobalUri.get(uri) == entry) {
                byGlobalUri.remove(uri);
            }
        }
    }
}
