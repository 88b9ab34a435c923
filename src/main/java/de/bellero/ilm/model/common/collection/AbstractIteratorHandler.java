package de.bellero.ilm.model.common.collection;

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
 * Generic handler class that manages an array of iterators in the ILM server context. Provides services to release
 * remote iterators in the ILM server context to free allocated resources.
 *
 * @param <T> the class of the {@link ServerSideProxy} which shall be managed by this iterator handler.
 * @param <I> the parameter type of the lister methods which is used for the first request.
 * @param <N> the input for the listing of further elements of the remote iterator (for more input/parameters than just
 *        the maxResultSetSize).
 */
public class AbstractIteratorHandler<T extends ServerSideProxy, I, N>
{
	/**
	 * Logger to log various stuff.
	 */
	protected final Logger							logger;

	/**
	 * Iterator type name for better exception messages.
	 */
	protected final String							iteratorTypeName;

	/**
	 * A map (thread-safe) containing open list iterators.
	 */
	protected final Map<UUID, T>					iterators	= Collections.synchronizedMap(new HashMap<>());

	/**
	 * An executor service useful to delay close-operations on iterators, that are currently used.
	 */
	protected final LoggingScheduledThreadPoolExecutor	removerService;

	/**
	 * A function that creates input data for the elements of a CollectionHandler.
	 */
	protected final Supplier<I>						initDataCreator;

	/**
	 * A function that creates additional input data for the elements of a CollectionHandler.
	 */
	protected final Supplier<N>						dataCreator;

	/**
	 * Constructor using "unknown" as iterator type name.
	 * <p>
	 * <b>Note:</b> Deprecated, use the constructor that also provides the iteratorTypeName parameter.
	 *
	 * @param initDataCreator a function that creates input data for each collection element.
	 * @param dataCreator     a function that creates additional input data for each collection element.
	 * @param name            the name that shall be used when starting the remover service.
	 * @param logService      a LogService to create a valid logger instance.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	public AbstractIteratorHandler(final Supplier<I> initDataCreator, final Supplier<N> dataCreator, final String name,
		final LogService logService)
	{
		// Uses 'unknown' as the type name in messages; name becomes the executor name.
		this(initDataCreator, dataCreator, "unknown", name, logService);
	}

	/**
	 * Default constructor.
	 *
	 * @param initDataCreator   a function that creates input data for each collection element.
	 * @param dataCreator       a function that creates additional input data for each collection element.
	 * @param iteratorTypeName  contains the type name of iterators for better exception messages.
	 * @param executorName      the name that shall be used when starting the remover service.
	 * @param logService        a LogService to create a valid logger instance.
	 */
	public AbstractIteratorHandler(final Supplier<I> initDataCreator, final Supplier<N> dataCreator,
			final String iteratorTypeName, final String executorName, final LogService logService)
	{
		super();
		this.iteratorTypeName = iteratorTypeName;
		this.logger = logService.getClassSpecificJulLogger(this.getClass());
		// Two threads run the deferred closes; the executor name identifies them.
		this.removerService = ExecutorTools.createScheduledExecutor(2, executorName, this.logger, true);

		this.initDataCreator = initDataCreator;
		this.dataCreator = dataCreator;
	}

	/**
	 * Tries to shutdown the executor and actively run each remaining command in the queue, then
	 * closes the iterators still registered.
	 */
	public void shutdown()
	{
		// shutdownNow() returns the scheduled tasks that have not started. Once the scheduler is
		// stopped they only cancel themselves, so the iterators still registered are closed
		// directly after termination. Tasks already running are awaited.
		final List<Runnable> remover = this.removerService.shutdownNow();
		for (final Runnable rem : remover)
		{
			rem.run();
		}

		ExecutorTools.awaitTermination(this.removerService);
		final List<Map.Entry<UUID, T>> pending;
		synchronized (this.iterators)
		{
			pending = new ArrayList<>(this.iterators.entrySet());
			this.iterators.clear();
		}
		for (final Map.Entry<UUID, T> entry : pending)
		{
			closeOrDefer(true, entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Will either close the passed iterator together with the passed iteratorId or defers the operation depending on the
	 * close boolean.
	 *
	 * @param close If this parameter is true, the passed iterator will be closed, otherwise closing is scheduled by the
	 *              remover service.
	 * @param iteratorId the Id of the iterator.
	 * @param it the iterator to be closed.
	 */
	protected void closeOrDefer(final boolean close, final UUID iteratorId, final T it)
	{
		// Delegates without a legacy close operation.
		closeOrDefer(close, iteratorId, it, null);
	}

	/**
	 * 
	 * Will either close the passed iterator together with the passed iteratorId or defers the operation depending on the
	 * close boolean.
	 *
	 * @param close              If this parameter is true, the passed iterator will be closed, otherwise closing is
	 *                           scheduled by the remover service.
	 * @param iteratorId         the Id of the iterator.
	 * @param it                 the iterator to be closed.
	 * @param legacyCloseOp3Args the legacy close operation passed on when scheduling the close, may be null.
	 */
	@Deprecated(since = "15.0.0", forRemoval = true)
	protected void closeOrDefer(final boolean close, final UUID iteratorId, final T it,
			ServerSideProxy.LegacySspCloser legacyCloseOp3Args)
	{
		// Format arguments: %1$s an adverb, %2$s the type name, %3$s the ID and %4$s a suffix. For
		// example, (' automatically', type, ID, '') reads "There have been problems automatically
		// closing the <type> '<ID>'."
		final String msg = "There have been problems%1$s closing the %2$s '%3$s'%4$s."
				+ " There will be no further cleanup. It may occupy resources.";
		if ( close )
		{
			try
			{
				// Immediate close: failures are only logged at INFO and not rethrown, and the map
				// is not touched here.
				it.close();
			}
			catch (IOException | ServiceConnectionException e)
			{
				if ( this.logger.isLoggable(Level.INFO) )
				{
					this.logger.log(Level.INFO, String.format(msg, "", this.iteratorTypeName, iteratorId,
						" after retrieving all elements initially"), e);
				}
			}
		}
		else
		{
			// Both callbacks remove the ID from the map. The predicate yields whether the ID was
			// still registered.
			ServerSideProxy.scheduleClose(it, this.removerService, legacyCloseOp3Args, this.logger,
					i -> null != this.iterators.remove(iteratorId),
					e -> String.format(msg, " automatically", this.iteratorTypeName, iteratorId, ""),
					() -> this.iterators.remove(iteratorId));
		}
	}

	/**
	 * Will try to return the iterator corresponding to the passed ID.
	 *
	 * @param iteratorId the ID of the iterator.
	 * @return the iterator for the passed iterator ID.
	 */
	protected T getIterator(final UUID iteratorId)
	{
		// Locks the synchronized map itself so the check and the get are atomic against concurrent
		// removal by close or the remover service.
		synchronized (this.iterators)
		{
			if ( !this.iterators.containsKey(iteratorId) )
			{
				final String msg = "The ILM iterator with the ID %s is not known.";
				// Unknown IDs, including ones already closed or removed by a deferred close, give
				// an IllegalArgumentException rather than null.
				throw new IllegalArgumentException(String.format(msg, iteratorId));
			}
			return this.iterators.get(iteratorId);
		}
	}

	/**
	 * Closes an iterator.
	 *
	 * @param iteratorId the ID of the iterator.
	 * @throws IOException if an I/O error occurs during closing of the iterator.
	 */
	public void close(final @NotNull UUID iteratorId) throws IOException
	{
		// Removing first unregisters the ID even if close throws. Unknown or already removed IDs
		// are ignored.
		final T iterator = this.iterators.remove(iteratorId);
		if ( null != iterator )
		{
			iterator.close();
		}
	}
}
