package de.bellero.adept2.base.service;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for managing service ULRs to call. It has the ability to try out all instances of a service to call,
 * after having received a first service call ULR. It sends a ping to the service instances and returns only the
 * instance that is reachable using a service call failover mechanism.
 *
 *
 * @param <K>
 *        the type of the map key
 * @param <S>
 *        the type of the specific service
 */
public class DynamicServiceRegistration<K, S extends ADEPT2Service> {

	/**
	 * The way to register a set of service instance URLs for a map key.
	 *
	 */
	public static enum RegistrationMode {

		/**
		 * When registering a new set of service Urls, adds it, if the given key is absent.
		 */
		ADD_IF_ABSENT,

		/**
		 * When registering a new set of service Urls, the new set is appended to the existing set of URLs.
		 */
		APPEND,

		/**
		 * When registering a new set of service Urls, replaces the previously registered URLs for the given key.
		 */
		REPLACE

	}

	/**
	 * The client is notified by this interface, when changes occur.
	 *
	 *
	 * @param <K>
	 *        the type of the key
	 */
	public interface DynamicServiceNotification<K> {

		/**
		 * Called if a new service has been registered at the given index
		 */
		public void addedService(SessionToken parentSession, K key, int index, URI[] uriList, long contactTime);


		/**
		 * Called if the contact of a service has been checked and found working.
		 */
		public void updatedServiceContact(SessionToken parentSession, K key, int index, URI[] uriList, long contactTime);


		/**
		 * Called if a service has been unregistered.
		 */
		public void removedService(SessionToken parentSession, K key, int index, URI[] uriList);


		/**
		 * Called if all URIs for a key have been unregistered.
		 */
		public void removedServices(SessionToken parentSession, K key);

	}


	protected final Logger logger;
	protected final ReadWriteLock lock;
	/**
	 * In milliseconds. A failed contact removes a URI set only if its last contact is older than
	 * this.
	 */
	protected final long inactiveTime;
	protected final Class<? extends S> serviceClass;
	protected final ServiceAccess serviceAccess;
	protected final Function<SessionToken, SessionToken> sessionProvider;
	/**
	 * Per key, a list of URI sets with their last successful contact time in milliseconds. Removed
	 * entries are set to null instead of being deleted, so the index of every other entry stays
	 * fixed; the cached index in used and the index passed to notifications rely on this.
	 */
	protected final Map<K, List<Pair<URI[], Long>>> registered;
	/**
	 * Per key, the service resolved last and the index of its URI set in the registered list. That
	 * slot is never null while the entry exists, because unregistering it also drops this entry.
	 */
	protected final Map<K, Pair<S, Integer>> used;
	protected final ExecutorService serviceResolver;
	protected final DynamicServiceNotification<K> notification;


	/**
	 * Constructor
	 *
	 * @param registered
	 *        URIs of the services to be registered, can be <code>null</code>
	 *
	 * @param lock
	 *        the lock to use for thread safety, can be <code>null</code>, then an own lock object is instantiated
	 *
	 * @param inactiveSeconds
	 *        the duration in seconds since the last successful contact after which a service that cannot be
	 *        contacted is removed
	 *
	 * @param serviceClass
	 *        the service class this class is supposed to register URIs for
	 *
	 * @param serviceAccess
	 *        the API for obtaining a service object from URIs
	 *
	 * @param sessionProvider
	 *        the provider for new sessions or subsessions
	 *
	 * @param notification
	 *        the call back interface to track state changes, can be <code>null</code>
	 *
	 * @param logService
	 *        the log service to use
	 */
	public DynamicServiceRegistration(Map<K, List<Pair<URI[], Long>>> registered, ReadWriteLock lock,
		long inactiveSeconds, Class<? extends S> serviceClass, ServiceAccess serviceAccess,
		Function<SessionToken, SessionToken> sessionProvider, DynamicServiceNotification<K> notification,
		LogService logService) {
		super();
		this.logger = logService.getClassSpecificJulLogger(getClass());
		if (lock != null) {
			this.lock = lock;
		} else {
			this.lock = new ReentrantReadWriteLock();
		}
		// For example, 300 seconds become 300,000 ms.
		this.inactiveTime = inactiveSeconds * 1000L;
		this.serviceClass = ArgChecks.notNull(serviceClass, "serviceClass");
		this.serviceAccess = ArgChecks.notNull(serviceAccess, "serviceAccess");
		this.sessionProvider = ArgChecks.notNull(sessionProvider, "sessionProvider");

		if (registered != null) {
			// Only the map is copied. The lists inside are the caller's own objects, and this
			// class changes them in place.
			this.registered = new HashMap<>(registered);
		} else {
			this.registered = new HashMap<>();
		}

		this.used = new HashMap<>();
		this.serviceResolver = ExecutorTools.createCachedExecutor(0, 5, "Service Resolver", this.logger);
		this.notification = notification;
	}


	/**
	 * Shuts down the service resolver and waits for its termination.
	 *
	 * @param emergency
	 *        whether the shutdown is an emergency case
	 *
	 * @return the currently registered URIs with their contact times
	 *
	 */
	public Map<K, List<Pair<URI[], Long>>> shutdown(boolean emergency) {
		// Interrupts pending background contact-time updates, which then log and stop. The live
		// map is returned, not a copy.
		serviceResolver.shutdownNow();
		ExecutorTools.awaitTermination(serviceResolver);
		return registered;
	}


	/**
	 * Registers a set of URIs to be indexed by the given key. Depending on the mode, a previously registered URI set is
	 * overwritten.
	 *
	 * @param parentSession
	 *        the session to use as parent session
	 *
	 * @param key
	 *        the key
	 *
	 * @param uriList
	 *        the URI list to register and resolve from
	 *
	 * @param mode
	 *        the registration mode
	 *
	 * @return a mapping from list index to the accessed URI list of services registered for the provided key after the
	 *         new registration
	 */
	public SortedMap<Integer, URI[]> registerService(SessionToken parentSession, K key, URI[] uriList,
		RegistrationMode mode) {

		ArgChecks.notNull(parentSession, "parentSession");
		ArgChecks.notNull(key, "key");
		ArgChecks.notEmpty(uriList, "serviceUris");
		ArgChecks.notNull(mode, "mode");

		List<Pair<URI[], Long>> ret = null;

		this.lock.writeLock().lock();
		try {

			// REPLACE drops the old entry and its cached service. It then falls into the absent
			// branch below, so the new set ends up alone at index 0.
			if (RegistrationMode.REPLACE == mode && this.registered.containsKey(key)) {
				ret = this.registered.remove(key);
				this.used.remove(key);

				if (this.notification != null) {
					this.notification.removedServices(parentSession, key);
				}
			}

			ret = this.registered.get(key);
			if (!this.registered.containsKey(key)) {

				ret = new ArrayList<>();
				// A contact time of 0 marks a set that has never been reached. Since 0 plus the
				// inactive time is always in the past, its first failed contact removes it.
				ret.add(new Pair<>(uriList, 0L));
				this.registered.put(key, ret);

				if (this.notification != null) {
					SessionToken session = this.sessionProvider.apply(parentSession);
					this.notification.addedService(session, key, 0, uriList, 0L);
				}

			} else if (RegistrationMode.APPEND == mode) {

				ret = this.registered.get(key);

				boolean found = false;
				for (Pair<URI[], Long> pair : ret) {
					// A set equal to an existing one, in any order, is not added twice. Null slots
					// are skipped.
					if (pair != null && ArrayTools.equalsIgnoreOrder(pair.getFirst(), uriList)) {
						found = true;
						break;
					}
				}
				if (!found) {
					// Always appended at the end. Null slots left by removals are never reused, so
					// indices only grow.
					ret.add(new Pair<>(uriList, 0L));

					if (this.notification != null) {
						SessionToken session = this.sessionProvider.apply(parentSession);
						this.notification.addedService(session, key, ret.size() - 1, uriList, 0L);
					}
				}
			}

			return convertToMap(ret);

		} finally {
			this.lock.writeLock().unlock();
		}
	}


	/**
	 * Unregisters a set of URIs to be indexed by the given key. If that URLs were truely registered, they are removed,
	 * else nothing happens.
	 *
	 * @param parentSession
	 *        the session to use as parent session
	 *
	 * @param key
	 *        the key
	 *
	 * @param uriList
	 *        the URI list that is unregistered, ignoring their order
	 *
	 * @return a mapping from list index to the accessed URI list of service registered for the provided key after the
	 *         new registration
	 */
	public SortedMap<Integer, URI[]> unregisterService(SessionToken parentSession, K key, URI[] uriList) {

		ArgChecks.notNull(parentSession, "parentSession");
		ArgChecks.notNull(key, "key");
		ArgChecks.notEmpty(uriList, "serviceUris");

		List<Pair<URI[], Long>> ret = null;

		this.lock.writeLock().lock();
		try {

			if (this.registered.containsKey(key)) {
				ret = this.registered.get(key);
				int index = -1;

				for (int i = 0; ret.size() > i; i++) {
					Pair<URI[], Long> pair = ret.get(i);

					if (pair != null && ArrayTools.equalsIgnoreOrder(uriList, pair.getFirst())) {
						// Nulled rather than removed so later indices stay valid.
						ret.set(i, null);
						index = i;
						break;
					}
				}

				if (0 <= index) {
					// The cached service is dropped only if it came from the removed set. A
					// service cached from another index is kept.
					if (this.used.containsKey(key) && index == this.used.get(key).getSecond()) {
						this.used.remove(key);
					}

					if (this.notification != null) {
						SessionToken session = this.sessionProvider.apply(parentSession);
						this.notification.removedService(session, key, index, uriList);
					}

					// Once every slot is null, the key is removed. ret still refers to the
					// all-null list, so an empty map is returned.
					if (ret.stream().allMatch(p -> p == null)) {
						this.registered.remove(key);

						if (this.notification != null) {
							SessionToken session = this.sessionProvider.apply(parentSession);
							this.notification.removedServices(session, key);
						}
					}
				}
			}

			return convertToMap(ret);

		} finally {
			this.lock.writeLock().unlock();
		}
	}


	/**
	 * Provides a service proxy for the URIs belonging to the given map key based on a list of service URIs registered
	 * for this key. If the URIs have already been resolved, the existing service object is returned. Otherwise, the
	 * service URIs are resolved concurrently and the first reachable one in list order is used.
	 *
	 * @param parentSession
	 *        the session to use as parent session
	 *
	 * @param key
	 *        the map key
	 *
	 * @return the service instance bound to the first reachable URI
	 *
	 * @throws ServiceNotKnownException
	 *         if the map key is was not registered or if all the corresponding URIs are unreachable.
	 *
	 */
	public S getServiceFor(SessionToken parentSession, K key) throws ServiceNotKnownException {

		S ret;

		// A ReentrantReadWriteLock cannot upgrade a read lock. The read lock is released before
		// the write lock is taken, and readLocked tells the outer finally whether a read lock is
		// still held.
		this.lock.readLock().lock();
		boolean readLocked = true;
		try {

			if (this.used.containsKey(key)) {

				Pair<S, Integer> servicePair = this.used.get(key);
				ret = servicePair.getFirst();

				if (this.logger.isLoggable(Level.FINE)) {
					String msg = "Using cached service dynamically registered for key '%s' at index %,d.";
					msg = String.format(msg, key, servicePair.getSecond());
					this.logger.fine(msg);
				}

			} else {
				this.lock.readLock().unlock();
				readLocked = false;

				this.lock.writeLock().lock();
				try {
					// Checked again because another thread may have cached a service between the
					// read unlock and the write lock.
					if (this.used.containsKey(key)) {

						Pair<S, Integer> servicePair = this.used.get(key);
						ret = servicePair.getFirst();

						if (this.logger.isLoggable(Level.FINE)) {
							String msg = "Using concurrently cached service dynamically registered for key '%s' at index %,d.";
							msg = String.format(msg, key, servicePair.getSecond());
							this.logger.fine(msg);
						}

					} else {
						// Resolving and pinging happen while the write lock is held, so all other
						// callers wait until it completes.
						ret = findNewUsedFromRegistered(parentSession, key, -1);
					}
				} finally {
					this.lock.writeLock().unlock();
				}
			}

		} finally {
			if (readLocked) {
				this.lock.readLock().unlock();
			}
		}

		return ret;
	}


	/**
	 * Update the contact time of the URI list used for the given key.
	 *
	 * @param parentSession
	 *        the session to use as parent session
	 *
	 * @param key
	 *        the map key
	 *
	 * @param contactTime
	 *        the time of contacting stored in the map
	 */
	public void updateContactData(SessionToken parentSession, K key, long contactTime) {

		this.lock.writeLock().lock();
		try {

			// Does nothing if no service is cached for the key. The cached index always points to
			// a non-null slot, so uriPair is not null.
			Pair<S, Integer> servicePair = this.used.get(key);
			if (servicePair != null) {
				int index = servicePair.getSecond();
				List<Pair<URI[], Long>> uriList = this.registered.get(key);
				Pair<URI[], Long> uriPair = uriList.get(index);

				uriList.set(index, new Pair<>(uriPair.getFirst(), contactTime));

				if (this.notification != null) {
					SessionToken session = this.sessionProvider.apply(parentSession);
					this.notification.updatedServiceContact(session, key, index, uriPair.getFirst(), contactTime);
				}
			}

		} finally {
			this.lock.writeLock().unlock();
		}
	}


	/**
	 * Tries to get a new service object, skipping the URIs currently used for the given key.
	 *
	 * @param parentSession
	 *        the session to use as parent session
	 *
	 * @param key
	 *        the map key
	 *
	 * @return the service instance bound to the first reachable URI
	 *
	 * @throws ServiceNotKnownException
	 *         if the map key is was not registered or if all the corresponding URIs are unreachable.
	 *
	 */
	public S getNewServiceFor(SessionToken parentSession, K key) throws ServiceNotKnownException {

		S ret = null;

		this.lock.writeLock().lock();
		try {

			// The cached entry is removed first, so if resolution fails nothing stays cached. A
			// later getServiceFor then tries every slot again, including this one.
			Pair<S, Integer> pair = this.used.remove(key);
			int index = -1;

			if (pair != null) {
				index = pair.getSecond();
			}

			// The set in use is skipped. If it is the only one, this throws
			// ServiceNotKnownException.
			ret = findNewUsedFromRegistered(parentSession, key, index);

		} finally {
			this.lock.writeLock().unlock();
		}

		return ret;
	}


	/**
	 * Resolves the service instances concurrently using the list of URIs and uses the first reachable one in list
	 * order.
	 *
	 * @param parentSession
	 *        the session to use as parent session
	 *
	 * @param key
	 *        the map key
	 *
	 * @param current
	 *        the index to skip or -1
	 *
	 * @return the service instance bound to the reachable URI
	 *
	 * @throws ServiceNotKnownException
	 *         if all the corresponding URIs are unreachable.
	 */
	private S findNewUsedFromRegistered(SessionToken parentSession, K key, int current) throws ServiceNotKnownException {

		S ret = null;
		List<Pair<URI[], Long>> pairs = this.registered.get(key);

		if (pairs != null) {
			// Kept aligned with pairs by index. Skipped or null slots get a null placeholder, so
			// index i in both lists refers to the same set.
			List<Future<Pair<S, Long>>> results = new ArrayList<>(pairs.size());

			for (int i = 0; pairs.size() > i; i++) {

				Pair<URI[], Long> uriPair = pairs.get(i);
				if (current != i && uriPair != null) {

					final int j = i;
					// All sets are resolved at once, but results are read in list order. The
					// lowest reachable index wins even if a later one answers first.
					results.add(this.serviceResolver.submit(new Callable<Pair<S, Long>>() {

						@Override
						public Pair<S, Long> call() throws Exception {

							URI[] urilist = uriPair.getFirst();

							if (DynamicServiceRegistration.this.logger.isLoggable(Level.FINER)) {
								String lm = "Resolving service with URIs '%s' dynamically registered for key '%s' at index %,d.";
								lm = String.format(lm, Arrays.toString(urilist), key, j);
								DynamicServiceRegistration.this.logger.finer(lm);
							}

							S service = DynamicServiceRegistration.this.serviceAccess.getService(
								DynamicServiceRegistration.this.sessionProvider.apply(parentSession), urilist,
								DynamicServiceRegistration.this.serviceClass);

							// Taken before the ping and stored as the contact time only if the
							// ping succeeds.
							long contactTime = System.currentTimeMillis();
							service.ping();

							return new Pair<>(service, contactTime);
						}
					}));
				} else {
					results.add(null);
				}
			}

			try {
				SessionToken session = this.sessionProvider.apply(parentSession);

				for (int i = 0; results.size() > i; i++) {
					Future<Pair<S, Long>> result = results.get(i);
					if (result == null) {
						continue;
					}

					// Not null here. Null slots got a null future, and contactFailed only nulls
					// slot i after this read.
					URI[] uri = pairs.get(i).getFirst();

					try {
						// Blocks while the write lock is held.
						Pair<S, Long> pair = result.get();
						ret = pair.getFirst();

						this.used.put(key, new Pair<>(pair.getFirst(), i));
						pairs.set(i, new Pair<>(uri, pair.getSecond()));

						if (this.logger.isLoggable(Level.FINE)) {
							String msg = "Using service dynamically registered for key '%s' at index %,d and recently resolved from '%s'.";
							msg = String.format(msg, key, i, Arrays.toString(uri));
							this.logger.fine(msg);
						}

						if (this.notification != null) {
							session = this.sessionProvider.apply(parentSession);
							this.notification.updatedServiceContact(session, key, i, uri, pair.getSecond());
						}

						// Futures after the chosen index go to a background task. It records their
						// contact times or failures without holding up the caller, but it waits
						// for the write lock until this call returns.
						int j = i + 1;
						this.serviceResolver.execute(() -> setContactTime(this.sessionProvider.apply(parentSession),
							key, pairs, results, j));

						break;
					} catch (ExecutionException ee) {
						Throwable cause = ee.getCause();
						if (cause instanceof ServiceConnectionException) {
							session = this.sessionProvider.apply(session);
							contactFailed(session, key, i, pairs, "Contacting resolved service dynamically registered",
								cause);
						} else if (cause instanceof ServiceNotKnownException
							|| cause instanceof ADEPT2ServiceException) {
							session = this.sessionProvider.apply(session);
							contactFailed(session, key, i, pairs, String.format("Resolving service URI '%s' ",
								Arrays.toString(uri)), cause);
						}
					}
				}

			} catch (InterruptedException ie) {
				// An interrupt ends the whole resolution, even if later indices could still
				// succeed.
				String msg = String.format("Dynamically registered service of '%s' for key '%s'",
					this.serviceClass.getName(), key);
				throw new ServiceNotKnownException(msg, ie);
			}

		}

		// Also reached for an unknown key, or when every slot was skipped, null or failed.
		if (ret == null) {
			String msg = String.format("Dynamically registered service of '%s' for key '%s'",
				this.serviceClass.getName(), key);
			throw new ServiceNotKnownException(msg, (String) null);
		}

		return ret;
	}


	/**
	 * Updates the contact times from the remaining results of contacting the services.
	 *
	 * @param parentSession
	 *        the session to use as parent session
	 *
	 * @param key
	 *        the map key
	 *
	 * @param pairs
	 *        the list of URIs and contact time pairs
	 *
	 * @param futures
	 *        the futures from contacting the services
	 *
	 * @param startIndex
	 *        the index of the first future to evaluate
	 */
	private void setContactTime(SessionToken parentSession, K key, List<Pair<URI[], Long>> pairs,
		List<Future<Pair<S, Long>>> futures, int startIndex) {
		// Runs on the resolver thread without the caller's lock. It takes the write lock only
		// around each change, so waiting on a future blocks no one.
		try {
			for (int i = startIndex; futures.size() > i; i++) {

				Future<Pair<S, Long>> future = futures.get(i);

				if (future == null) {
					continue;
				}

				Pair<URI[], Long> uriPair = pairs.get(i);
				// The slot may have been unregistered since its future was submitted.
				if (uriPair == null) {
					continue;
				}
				URI[] uri = uriPair.getFirst();

				try {
					Pair<S, Long> result = future.get();

					this.lock.writeLock().lock();
					try {
						if (pairs.get(i) == null) {
							continue;
						}
						pairs.set(i, new Pair<>(uri, result.getSecond()));

						if (this.notification != null) {
							SessionToken session = this.sessionProvider.apply(parentSession);
							this.notification.updatedServiceContact(session, key, i, uri, result.getSecond());
						}
					} finally {
						this.lock.writeLock().unlock();
					}

					if (this.logger.isLoggable(Level.FINE)) {
						String msg = "Updated contact time of dynamically registered service for key '%1$s' at index %2$,d with URIs %3$s to %4$tY-%4$tm-%4$td %4$tH:%4$tM:%4$tS,%4$tL.";
						msg = String.format(msg, key, i, Arrays.toString(uri), result.getSecond());
						this.logger.fine(msg);
					}

				} catch (ExecutionException ee) {
					Throwable cause = ee.getCause();
					if (cause instanceof ServiceConnectionException) {

						SessionToken session = this.sessionProvider.apply(parentSession);

						this.lock.writeLock().lock();
						try {
							// Checked again under the lock. The finally block still releases the
							// lock when continue is taken.
							if (pairs.get(i) == null) {
								continue;
							}
							contactFailed(session, key, i, pairs, "Contacting resolved service dynamically registered",
								cause);
						} finally {
							this.lock.writeLock().unlock();
						}

					} else if (cause instanceof ServiceNotKnownException
						|| cause instanceof ADEPT2ServiceException) {

						SessionToken session = this.sessionProvider.apply(parentSession);

						this.lock.writeLock().lock();
						try {
							if (pairs.get(i) == null) {
								continue;
							}
							contactFailed(session, key, i, pairs,
								String.format("Resolving service URI '%s' ", Arrays.toString(uri)), cause);
						} finally {
							this.lock.writeLock().unlock();
						}
					}
				}
			}

		} catch (InterruptedException ie) {
			if (this.logger.isLoggable(Level.INFO)) {
				String msg = "Interrupted while waiting for remaining results of contacting services for key '%s', starting from index %,d. Aborting and ignoring results.";
				msg = String.format(msg, key, startIndex);
				this.logger.log(Level.INFO, msg, ie);
			}
		}
	}


	/**
	 * Handles a failed contact: removes the service at the given index if its last contact is older than the inactive
	 * time.
	 *
	 * @return whether the service has been removed
	 */
	private boolean contactFailed(SessionToken session, K key, int index, List<Pair<URI[], Long>> pairs, String function,
		Throwable t) {
		// The caller must hold the write lock, and the slot at index must not be null.
		boolean ret = false;

		long lastContact = pairs.get(index).getSecond();
		String msg = "%1$s for key '%2$s' with index %3$,d failed. Last contact has been at %4$tY-%4$tm-%4$td %4$tH:%4$tM:%4$tS,%4$tL. This is %5$s than %6$,d seconds. %7$s service.";
		long now = System.currentTimeMillis();

		// Example: with an inactive time of 300,000 ms, a last contact at 1,000,000 and now at
		// 1,200,000, the sum 1,300,000 is not before now, so the set is kept.
		if (lastContact + this.inactiveTime < now) {
			msg = String.format(msg, function, key, index, lastContact, "more", (this.inactiveTime / 1000L), "Removing");

			// set returns the previous pair, so the removed URIs can be reported.
			URI[] uri = pairs.set(index, null).getFirst();

			if (this.notification != null) {
				this.notification.removedService(session, key, index, uri);
			}

			// The last remaining set removes the whole key, as unregisterService does.
			if (pairs.stream().allMatch(p -> p == null)) {
				this.registered.remove(key);

				if (this.notification != null) {
					this.notification.removedServices(session, key);
				}
			}

			ret = true;
		} else {
			msg = String.format(msg, function, key, index, lastContact, "less", (this.inactiveTime / 1000L), "Keeping");
		}

		this.logger.log(Level.INFO, msg, t);
		return ret;
	}


	/**
	 * @return a mapping from list index to a copy of the URIs of the non-removed entries, or <code>null</code> if the
	 *         list is <code>null</code>
	 */
	protected SortedMap<Integer, URI[]> convertToMap(List<Pair<URI[], Long>> list) {

		SortedMap<Integer, URI[]> ret = null;

		if (list != null) {
			ret = new TreeMap<>();
			for (int i = 0; list.size() > i; i++) {
				Pair<URI[], Long> pair = list.get(i);
				if (pair != null) {
					// The arrays are cloned so callers cannot change the registered URI sets. URI
					// objects are immutable, so a shallow clone is enough.
					ret.put(i, pair.getFirst().clone());
				}
			}

			return ret;
		}

		return ret;
	}

}
