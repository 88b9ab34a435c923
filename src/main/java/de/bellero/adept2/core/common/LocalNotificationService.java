/*
 * Keeps listeners in a map from key to an ordered set and calls back the listeners of a
 * notification's key plus those registered under null. Registration and removal run between
 * sessionActive and sessionFinished and change the map under its own lock. notify copies the
 * targets under that lock and calls them outside it, so listeners can register or unregister while
 * being notified.
 */
package de.bellero.adept2.core.common;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Base of the local services that forward notifications to registered listeners. Listeners are
 * registered under a key (an instance, an activity, ...); listeners registered under the key null
 * get the notifications of all keys.
 *
 * @param <K> the type of the keys the listeners are registered under
 * @param <L> the type of the listeners
 */
public abstract class LocalNotificationService<K, L> extends AbstractADEPT2Service {

	/**
	 * The listeners per key; the key null holds the listeners of all keys. Guarded by itself.
	 */
	protected final Map<K, Set<L>> listeners = new HashMap<>();

	protected LocalNotificationService(Configuration configuration, Registry registry, Class<?> cls) {
		super(configuration, registry, cls);
	}

	/**
	 * Registers a listener under a key.
	 *
	 * @param key the key, null to get the notifications of all keys
	 * @return the URIs of this service which sends the notifications
	 */
	protected URI[] registerListener(SessionToken session, K key, L listener) {
		// Only the listener is checked; a null key is stored as an ordinary map key.
		ArgChecks.notNull(listener, "listener");
		sessionActive(session);
		try {
			synchronized (listeners) {
				// The LinkedHashSet keeps registration order and ignores a second registration of
				// the same listener under the same key.
				listeners.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(listener);
			}
			return getURIs();
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * Unregisters a listener from a key. A listener that is not registered is ignored.
	 */
	protected void unregisterListener(SessionToken session, K key, L listener) {
		sessionActive(session);
		try {
			synchronized (listeners) {
				Set<L> keyListeners = listeners.get(key);
				if (keyListeners != null) {
					keyListeners.remove(listener);
					// Empty sets are dropped so that keys whose last listener left do not stay in
					// the map.
					if (keyListeners.isEmpty()) {
						listeners.remove(key);
					}
				}
			}
		} finally {
			sessionFinished(session);
		}
	}

	/**
	 * Notifies the listeners of the key and the listeners of all keys. A listener failing is
	 * logged and doesn't keep the others from being notified.
	 *
	 * @param key the key of the notification
	 * @param notification the call of the listener
	 * @param cleanup run after all listeners were notified, may be null
	 * @param remove whether the listeners of the key are removed after the notification, as
	 *        there will be no further notifications for the key
	 * @param msgSupp describes the notification for the log
	 */
	protected void notify(K key, Consumer<L> notification, Runnable cleanup, boolean remove, Supplier<String> msgSupp) {
		List<L> targets = new ArrayList<>();
		synchronized (listeners) {
			// With remove set, the key's set leaves the map while the all-keys set stays. For key
			// null this lookup already yields the all-keys set and the branch below is skipped, so
			// those listeners are not added twice; with remove set, that call drops them all.
			Set<L> keyListeners = remove ? listeners.remove(key) : listeners.get(key);
			if (keyListeners != null) {
				targets.addAll(keyListeners);
			}
			if (key != null) {
				Set<L> allListeners = listeners.get(null);
				if (allListeners != null) {
					// A listener registered both under the key and under null is in the list twice
					// and is called twice.
					targets.addAll(allListeners);
				}
			}
		}
		try {
			for (L listener : targets) {
				try {
					notification.accept(listener);
				} catch (RuntimeException e) {
					// The message supplier is evaluated only when the warning is actually logged.
					if (logger.isLoggable(Level.WARNING)) {
						logger.log(Level.WARNING, String.format("A listener failed to be notified about %s.", msgSupp.get()), e);
					}
				}
			}
		} finally {
			// Cleanup runs even when a listener throws an Error, which the catch above does not
			// take.
			if (cleanup != null) {
				cleanup.run();
			}
		}
	}
}
