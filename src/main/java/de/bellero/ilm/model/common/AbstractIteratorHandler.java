package de.bellero.ilm.model.common;

import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.ServerSideProxy;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.validation.constraints.NotNull;

/**
 * A handler for registering, processing, and cleaning up iterator requests in this ILM server-side
 * implementation.
 * 
 * @param <T> The concrete subtype of {@link ServerSideProxy} to be used in this
 * <code>AbstractIteratorHandler</code> implementation.
 * @param <I> The type of the initial iterator data specific to the various iterators handled by
 * this <code>AbstractIteratorHandler</code> implementation.
 * @param <N> The type of the iterator data specific to the various iterators handled by this
 * <code>AbstractIteratorHandler</code> implementation.
 */
public class AbstractIteratorHandler<T extends ServerSideProxy, I, N> {
	
	/** The logger to use. */
	protected final Logger logger;
	
	/** The name of the kind of iterator to use in log messages. */
	protected final String iteratorTypeName;
	
	/** Registered iterators. */
	protected final Map<UUID, T> iterators;
	
	/** Scheduler to clean up unused iterators. */
	protected final LoggingScheduledThreadPoolExecutor removerService;
	
	/**
	 * A {@link Supplier} to create new initial iterator data instances specific to the calling
	 * iterator handle.
	 */
	protected final Supplier<I> initDataCreator;
	
	/**
	 * A {@link Supplier} to create new iterator data instances specific to the calling iterator
	 * handle.
	 */
	protected final Supplier<N> dataCreator;
	
	/**
	 * Initialises a new, fully initialised <code>AbstractIteratorHandler</code>, setting the
	 * threads of the internal {@link LoggingScheduledThreadPoolExecutor} to daemon mode.
	 * @param initDataCreator A {@link Supplier} to create new initial iterator data instances
	 * specific to the calling iterator handle.
	 * @param dataCreator A {@link Supplier} to create new iterator data instances specific to the
	 * calling iterator handle.
	 * @param iteratorTypeName The name of the kind of iterator to display in log messages.
	 * @param executorName The name to use for the internal {@link LoggingScheduledThreadPoolExecutor}.
	 * @param logService The {@link LogService} to get the logger from.
	 * @see ExecutorTools#createScheduledExecutor(int, String, Logger, boolean)
	 */
	public AbstractIteratorHandler(Supplier<I> initDataCreator, Supplier<N> dataCreator, String iteratorTypeName, String executorName, LogService logService) {
		this.iteratorTypeName = iteratorTypeName;
		this.logger = logService.getClassSpecificJulLogger(getClass());
		// Synchronised because both request threads and scheduled cleanups touch it. Compound
		// operations still lock the map explicitly.
		this.iterators = Collections.synchronizedMap(new HashMap<>());
		// Two daemon threads for deferred closes. Daemon threads do not keep the JVM running.
		this.removerService = ExecutorTools.createScheduledExecutor(2, executorName, logger, true);
		this.initDataCreator = initDataCreator;
		this.dataCreator = dataCreator;
	}
	
	/**
	 * Shuts down the scheduler used for auto-closing orphaned iterators. It runs off the pending
	 * tasks first, awaits termination of the scheduler, then closes the iterators still registered.
	 */
	public void shutdown() {
		// Call out pending iterator cleanups before shutting down
		List<Runnable> remover = removerService.shutdownNow();
		// shutdownNow returns only tasks that never started. Once the scheduler is stopped they
		// only cancel themselves, so the iterators still registered are closed directly after
		// termination. Tasks already running are awaited below.
		for (Runnable rem : remover) {
			rem.run();
		}
		// Await actual shutdown
		ExecutorTools.awaitTermination(removerService);
		List<Map.Entry<UUID, T>> pending;
		synchronized (iterators) {
			pending = new ArrayList<>(iterators.entrySet());
			iterators.clear();
		}
		for (Map.Entry<UUID, T> entry : pending) {
			closeOrDefer(true, entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * A general iterator closer. Calls <code>closeOrDefer(close, iteratorId, iterator, null)</code>.
	 * @param close If <code>true</code>, this directly calls out closing the {@code iterator},
	 * otherwise deferred closing is applied.
	 * @param iteratorId The ID of the iterator for internal management and log messages.
	 * @param iterator The iterator to remove.
	 */
	protected void closeOrDefer(boolean close, UUID iteratorId, T iterator) {
		closeOrDefer(close, iteratorId, iterator, null);
	}

	/**
	 * A general iterator closer. If <code>close</code> is set, the iterator is closed directly and
	 * problems are logged. Otherwise closing is scheduled via
	 * {@link ServerSideProxy#scheduleClose}, removing the iterator from the registered ones.
	 * @param close If <code>true</code>, this directly calls out closing the {@code iterator},
	 * otherwise deferred closing is applied.
	 * @param iteratorId The ID of the iterator for internal management and log messages.
	 * @param iterator The iterator to remove.
	 * @param legacyCloser The legacy closer passed on to the deferred closing, may be
	 * <code>null</code>.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	protected void closeOrDefer(boolean close, UUID iteratorId, T iterator, ServerSideProxy.LegacySspCloser legacyCloser) {
		// A direct close leaves the iterator map untouched. Only the deferred branch and
		// close(UUID) remove entries.
		if (close) {
			try {
				iterator.close();
			} catch (IOException | ServiceConnectionException e) {
				if (logger.isLoggable(Level.INFO)) {
					// Fills the shared template with no qualifier and a suffix stating that
					// closing happened after the initial retrieval.
					logger.log(Level.INFO, String.format(
							"There have been problems%1$s closing the %2$s '%3$s'%4$s. "
									+ "There will be no further cleanup. It may occupy resources.",
							"", iteratorTypeName,
							iteratorId,
							" after retrieving all elements initially"),
							e);
				}
			}
		} else {
			// The predicate is true only if the iterator was still registered. It is false, for
			// instance, after close(UUID) has already removed it. The last lambda removes it
			// unconditionally.
			ServerSideProxy.scheduleClose(iterator, removerService, legacyCloser, logger,
					i -> iterators.remove(iteratorId) != null,
					e -> String.format("There have been problems%1$s closing the %2$s '%3$s'%4$s. "
										+ "There will be no further cleanup. "
										+ "It may occupy resources.",
								" automatically", iteratorTypeName,
								iteratorId, ""),
					() -> iterators.remove(iteratorId));
		}
	}
	
	/**
	 * Retrieves and returns the iterator for the given ID from the internal iterator pool.
	 * @param iteratorId The iterator ID.
	 * @return The registered iterator.
	 * @throws IllegalArgumentException If there is no iterator for the given ID.
	 */
	@SuppressWarnings("unchecked")
	protected T getIterator(UUID iteratorId) {
		T ret;
		synchronized (iterators) {
			// Checks and gets under the map lock, so a concurrent removal cannot make the lookup
			// return null between the two steps.
			if (!iterators.containsKey(iteratorId)) {
				String msg = "The ILM iterator with the ID %s is not known.";
				throw new IllegalArgumentException(String.format(msg, iteratorId));
			}
			ret = iterators.get(iteratorId);
		}
		
		return ret;
	}

	/**
	 * Proxy to call out to the AdeptFlex iterator specified by the ID.
	 * @param iteratorId The ID of the iterator to close.
	 * @throws IOException If there is an error while closing the iterator.
	 */
	@SuppressWarnings("unchecked")
	public void close(@NotNull UUID iteratorId) throws IOException {
		// Removes before closing, so the iterator is unregistered even if close throws. Unknown or
		// already removed IDs are ignored.
		T iterator = iterators.remove(iteratorId);
		if (iterator != null) {
			iterator.close();
		}
	}

}
