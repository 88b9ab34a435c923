package de.bellero.ilm.model.common.collection;

import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.LegacyHandling;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.ServerSideProxy;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.ilm.model.common.AbstractIteratorHandler;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

/**
 * Utility for (server) implementations of a {@link RemoteIterator}. For this
 * purpose, {@link RemoteIteratorData} can be used.
 * 
 * @param <T>
 *            Type of the elements of the iterator's content.
 */
public class RemoteIteratorHandler<T, I extends InitialRemoteIteratorData<T>, N extends RemoteIteratorData<T>>
		extends AbstractIteratorHandler<RemoteIterator<List<T>>, I, N> {

	public RemoteIteratorHandler(Supplier<I> initDataCreator, Supplier<N> dataCreator, LogService logService) {
		super(initDataCreator, dataCreator, "Remote Iterator", "IlmRemoteIteratorHandler", logService);
	}

	/**
	 * Handles the initial request of a client for a remote iterator.
	 * 
	 * @param it
	 *            the remote iterator, which will be closed upon the last elements
	 *            or after retrieving all elements
	 * @param firstChunkSize
	 *            the number of elements to be retrieved
	 * @return the first elements of the remote iterator's content, or
	 *         <code>null</code> if there are no elements
	 * @throws DataSourceException
	 *             if retrieving the elements fails
	 * @throws DataConsistencyException
	 *             if retrieving the elements fails
	 */
	public @Valid I init(@NotNull RemoteIterator<List<T>> it, @Positive Integer firstChunkSize)
			throws DataSourceException, DataConsistencyException {

		I ret = null;
		UUID iteratorId = UUIDTools.createRandomUUID();

		// A chunk size of Integer.MAX_VALUE means "everything". As null it makes the inner getNext
		// call getAll and close the iterator.
		if ((firstChunkSize != null) && firstChunkSize.intValue() == Integer.MAX_VALUE) {
			firstChunkSize = null;
		}

		N next = getNext(iteratorId, it, firstChunkSize, null);

		// The iterator is finished if it is already closed, returned nothing, delivered
		// everything, or returned a short chunk; for example, 7 elements when 10 were asked for.
		boolean close = next.closed || (next.getContentAbstract() == null) || (firstChunkSize == null)
				|| (firstChunkSize.intValue() > next.getContentAbstract().size());

		// A scrollable iterator is not closed on a full chunk. Peeking one element tells whether
		// anything is left, for example when exactly 10 of 10 remain. The step back keeps the next
		// request from skipping that element.
		if (!close && !it.isForwardOnly()) {
			// ask, if there is a next element
			close = it.getNext(1) == null;
			// restore old iterator state
			it.getPrevious(1);
		}

		// With no content, ret stays null and close is true, so the client gets null and no id is
		// registered.
		if (next.getContentAbstract() != null) {
			ret = initDataCreator.get();
			ret.closed = close;
			ret.snapshot = it.isSnapshot();
			ret.forwardOnly = it.isForwardOnly();
			ret.setContentAbstract(next.getContentAbstract());

			if (!close) {
				ret.iteratorId = next.iteratorId;
				ret.remAliveTime = next.remAliveTime;

				// needs to be saved for future requests
				iterators.put(iteratorId, it);
			} else {
				ret.remAliveTime = 0l;
			}
		}

		// The closer handles iterators whose close() fails with UndeclaredThrowableException or
		// NoSuchMethodError.
		closeOrDefer(close, iteratorId, it, new LegacySspCloserImpl());

		return ret;
	}

	/**
	 * LegacySspCloser methods may only throw IOException, so DataSourceException is wrapped in it.
	 */
	private static final class LegacySspCloserImpl implements ServerSideProxy.LegacySspCloser {

		@Override
		public void close(ServerSideProxy ssp, UndeclaredThrowableException ute) throws IOException {
			try {
				LegacyHandling.close((RemoteIterator<?>) ssp, ute);
			} catch (DataSourceException dse) {
				throw new IOException(dse);
			}
		}

		@Override
		public void close(ServerSideProxy ssp, NoSuchMethodError nsme) throws IOException {
			try {
				LegacyHandling.close((RemoteIterator<?>) ssp, nsme);
			} catch (DataSourceException dse) {
				throw new IOException(dse);
			}
		}
	}

	/**
	 * Returns the next elements of the iterator having the specified
	 * <code>iteratorId</code>.
	 * 
	 * @param iteratorId
	 *            the iterator to be operated on
	 * @param numberOfElements
	 *            the number of elements to be retrieved
	 * @param offset
	 *            the offset to be skipped before retrieving elements
	 * @return the next elements of the remote iterator's content, or
	 *         <code>null</code> if the iterator has been closed without
	 *         delivering further elements
	 * @throws DataSourceException
	 *             if retrieving the elements fails
	 * @throws DataConsistencyException
	 *             if retrieving the elements fails
	 */
	public @Valid N getNext(@NotNull UUID iteratorId, @Positive Integer numberOfElements,
			@PositiveOrZero Integer offset) throws DataSourceException, DataConsistencyException {

		// Unlike init, a missing count becomes MAX_VALUE, not null. This way the inner getNext
		// never calls getAll, and a scrollable iterator stays open.
		if (numberOfElements == null) {
			numberOfElements = Integer.MAX_VALUE;
		}

		N ret = getNext(iteratorId, getIterator(iteratorId), numberOfElements, offset);

		// Close failures are only logged, because the elements are already retrieved and must
		// still reach the client.
		if (ret.closed) {
			try {
				close(iteratorId);
			} catch (IOException | ServiceConnectionException e) {
				if (logger.isLoggable(Level.INFO)) {
					String msg = "There have been problems closing the remote iterator '%1$s' after retrieving the remaining elements. It may occupy resources.";
					msg = String.format(msg, iteratorId);
					logger.log(Level.INFO, msg, e);
				}
			}
			// this remote iterator has retrieved all remaining elements
			if (ret.getContentAbstract() == null) {
				ret = null;
			}
		}

		return ret;
	}

	protected N getNext(UUID iteratorId, RemoteIterator<List<T>> it, Integer numberOfElements, Integer offset)
			throws DataSourceException, DataConsistencyException {

		boolean close = false;
		List<T> content = null;

		if (numberOfElements == null) {
			content = it.getAll();
			close = true;
		} else {
			// A null or zero offset uses the plain getNext without skipping.
			if ((offset != null) && (offset.intValue() > 0)) {
				content = it.getNext(numberOfElements.intValue(), offset.intValue());
			} else {
				content = it.getNext(numberOfElements.intValue());
			}
		}

		// An empty chunk becomes null, so callers only need to check for null.
		if ((content != null) && content.isEmpty()) {
			content = null;
		}

		// Only forward-only iterators close on a short chunk, for example 20 elements when 50 were
		// asked for. Scrollable ones stay open because the client may still move backwards.
		close = close || (it.isForwardOnly()
				&& ((content == null) || (numberOfElements == null) || (numberOfElements.intValue() > content.size())));

		N ret = dataCreator.get();
		ret.setContentAbstract(content);
		ret.closed = close;

		// Closed data carries no iteratorId, so the client cannot address the iterator again.
		if (close) {
			ret.remAliveTime = 0l;
		} else {
			ret.iteratorId = iteratorId;
			ret.remAliveTime = it.getRemainingAliveTime();
		}

		return ret;
	}

	/**
	 * Deliver the previous specified amount of elements from the iterator having
	 * the specified <code>iteratorId</code>
	 * 
	 * @param iteratorId
	 *            the iterator to be operated on
	 * @param numberOfElements
	 *            the number of elements to be retrieved
	 * @return the previous elements of the remote iterator's content
	 * @throws DataSourceException
	 *             if retrieving the elements fails
	 * @throws DataConsistencyException
	 *             if retrieving the elements fails
	 */
	public @Valid N getPrevious(@NotNull UUID iteratorId, @NotNull @Positive Integer numberOfElements)
			throws DataSourceException, DataConsistencyException {
		N ret = null;
		RemoteIterator<List<T>> ri = getIterator(iteratorId);

		// getPrevious never closes the iterator. Null content yields a null result rather than
		// closed data.
		List<T> content = ri.getPrevious(numberOfElements);

		if (content != null) {
			ret = dataCreator.get();
			ret.iteratorId = iteratorId;
			ret.setContentAbstract(content);
			ret.remAliveTime = ri.getRemainingAliveTime();
			ret.closed = Boolean.FALSE;
		}
		return ret;
	}

	/**
	 * Set the alive-time of the iterator with the <code>iteratorId</code>.
	 * 
	 * @param iteratorId
	 *            the id of the iterator
	 * @param aliveTime
	 *            the new alive time in milliseconds
	 * @return the actual set alive time
	 * @throws IOException
	 *             see {@link RemoteIterator#keepAlive(long)}
	 */
	public long keepAlive(@NotNull UUID iteratorId, @NotNull Long aliveTime) throws IOException {
		return getIterator(iteratorId).keepAlive(aliveTime);
	}

	/**
	 * Close the iterator with iteratorId for clients.
	 * 
	 * @param iteratorId
	 *            the id of the {@link RemoteIterator}
	 * @throws IOException
	 *             thrown from {@link RemoteIterator#close()}
	 */
	@Override
	public void close(@NotNull UUID iteratorId) throws IOException {
		// The iterator is removed before closing, so its id is gone even if close() throws. An
		// unknown id does nothing.
		RemoteIterator<?> ri = iterators.remove(iteratorId);
		if (ri != null) {
			// we do not know, if the client has implemented the interface properly
			try {
				// Clients built against an older RemoteIterator may lack close() or fail with an
				// undeclared exception. LegacyHandling then performs the close instead.
				ri.close();
			} catch (UndeclaredThrowableException | NoSuchMethodError nsme) {
				try {
					LegacyHandling.close(ri, nsme);
				} catch (DataSourceException dse) {
					throw new IOException(dse);
				}
			}
		}
	}
}
