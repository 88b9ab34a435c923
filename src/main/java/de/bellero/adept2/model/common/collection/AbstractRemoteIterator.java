package de.bellero.adept2.model.common.collection;

import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.defaultimplementation.CloseIgnoringWrapper;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.io.IoTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * @param <S>
 *        The type of element the implementation of this {@link RemoteIterator}
 *        provides. The elements of these type may be
 *        {@link AutoCloseable}, but needn't.
 * @param <T>
 *        The type of element, the client finally
 *        gets. If <tt>T</tt> is {@link AutoCloseable}, each of the objects
 *        is wrapped so that closing it by the client is ignored.
 */
public abstract class AbstractRemoteIterator<S, T> implements RemoteIterator<List<T>>
{

	protected final Logger					logger;
	private final long						creationTime;
	protected final Function<S, T>			transformator;
	/**
	 * Has three states. TRUE closes the tracked elements on every retrieval. FALSE tracks them
	 * until close(). null does not track new elements at all.
	 */
	private Boolean							closeOnTraversal;
	/**
	 * This is an identity-based set, so distinct elements that are equal to each other are each
	 * tracked and closed.
	 */
	protected final Collection<AutoCloseable>	closeables;
	protected final Cleanup<IOException>	cleanup;

	/**
	 * Creates a new {@link AbstractRemoteIterator}.
	 * 
	 * @param transformator
	 *        A mapping from elements of type <tt>S</tt> to elements of type
	 *        <tt>T</tt>.
	 * @param logger
	 *        May be <code>null</code>, in this case, a new logger will be
	 *        created for this instance.
	 */
	protected AbstractRemoteIterator(Function<S, T> transformator, Logger logger)
	{
		this.logger = logger != null
				? logger
				: LoggerTools.getLogger(this);
		creationTime = System.currentTimeMillis();
		this.transformator = transformator;
		this.closeOnTraversal = Boolean.FALSE;
		this.closeables = CollectionTools.identitySet();
		this.cleanup = Cleanup.register(this, IOException.class);
		// This task closes every tracked element when the cleanup runs, which close() triggers.
		this.cleanup.addTask(
				new Cleanup.CollectionCloseTask("RemoteIteratorCloseCloseables", logger, this.closeables));
	}

	/**
	 * May be overridden by concrete implementations.
	 * 
	 * <br/>
	 * Template method pattern: invoked before the retrieval methods
	 * of this class are going to be executed.
	 */
	protected void enter()
	{
		//remains empty unless overridden by concrete implementation
	}

	/**
	 * May be overridden by concrete implementations.
	 * 
	 * <br/>
	 * Template method pattern: invoked <b>always</b> on the public methods of
	 * this class, in case {@link #enter()} WAS called before.
	 */
	protected Long exit()
	{
		//remains empty unless overridden by concrete implementation
		return null;
	}

	/**
	 * @return <code>true</code> or <code>false</code>, depending on whether this
	 *        {@link AbstractRemoteIterator} has been closed already or not.
	 */
	protected abstract boolean isClosed();

	protected abstract List<S> getNextImpl(int count)
			throws DataSourceException, DataConsistencyException;

	protected abstract List<S> getNextImpl(int count, int start)
			throws DataSourceException, DataConsistencyException;

	protected abstract List<S> getPreviousImpl(int count)
			throws DataSourceException, DataConsistencyException;

	protected abstract List<S> getAllImpl()
			throws DataSourceException, DataConsistencyException;

	protected List<T> aboutToReturn(List<S> elems)
	{
		List<T> ret = null;
		// Elements handed out by the previous retrieval are closed before the new batch is
		// transformed, so with close on traversal only the latest batch stays open.
		if (closeOnTraversal != null && closeOnTraversal)
		{
			IoTools.closeLogged(logger, closeables);
			closeables.clear();
		}
		// A null list from the implementation is returned as null, and nothing new is tracked.
		if (elems != null)
		{
			ret = new ArrayList<>(elems.size());
			for (S s : elems)
			{
				T t = transformator.apply(s);
				// The client receives a wrapper whose close is ignored; the real element is closed
				// only through closeables.
				if (t instanceof AutoCloseable)
				{
					// With tracking switched off (null), the element is still wrapped, so neither
					// the client nor this iterator closes it.
					if (closeOnTraversal != null)
						closeables.add(((AutoCloseable) t));
					t = (T) CloseIgnoringWrapper.wrap(((AutoCloseable) t));
				}
				ret.add(t);
			}
		}
		return ret;
	}

	/**
	 * Switches on/off the "close on traversal" feature of elements of type
	 * <tt>T</tt> in this {@link RemoteIterator}. <code>null</code> stops tracking
	 * the elements.
	 */
	protected synchronized void setCloseOnTraversal(Boolean closeOnTraversal)
	{
		// Going from TRUE to null closes what is tracked, since no later retrieval will close it.
		// Going from FALSE to null keeps the tracked elements until close().
		if (this.closeOnTraversal != null && this.closeOnTraversal && closeOnTraversal == null)
		{
			IoTools.closeLogged(logger, closeables);
			closeables.clear();
		}
		this.closeOnTraversal = closeOnTraversal;
	}

	@Override
	public final synchronized List<T> getNext(int count)
			throws DataSourceException, DataConsistencyException
	{
		ArgChecks.positive(count, "count");
		// These checks run before enter(), so exit() only ever follows a successful enter().
		if (isClosed())
			throw new IllegalStateException("Remote iterator has already been closed. "
					+ "No retrieval is possible any more.");
		this.enter();
		try
		{
			return aboutToReturn(getNextImpl(count));
		}
		finally
		{
			this.exit();
		}
	}

	@Override
	public final synchronized List<T> getNext(int count, int start)
			throws DataSourceException, DataConsistencyException
	{
		ArgChecks.positive(count, "count");
		ArgChecks.notNegative(start, "start");
		if (isClosed())
			throw new IllegalStateException("Remote iterator has already been closed. "
					+ "No retrieval is possible any more.");
		// Positioned access is rejected for forward-only iterators.
		if (isForwardOnly())
			throw new UnsupportedOperationException();
		this.enter();
		try
		{
			return aboutToReturn(getNextImpl(count, start));
		}
		finally
		{
			this.exit();
		}
	}

	@Override
	public final synchronized List<T> getPrevious(int count)
			throws DataSourceException, DataConsistencyException
	{
		ArgChecks.positive(count, "count");
		if (isClosed())
			throw new IllegalStateException("Remote iterator has already been closed. "
					+ "No retrieval is possible any more.");
		// Backward traversal is rejected for forward-only iterators.
		if (isForwardOnly())
			throw new UnsupportedOperationException();
		this.enter();
		try
		{
			return aboutToReturn(getPreviousImpl(count));
		}
		finally
		{
			this.exit();
		}
	}

	@Override
	public final synchronized List<T> getAll()
			throws DataSourceException, DataConsistencyException
	{
		if (isClosed())
			throw new IllegalStateException("Remote iterator has already been closed. "
					+ "No retrieval is possible any more.");
		this.enter();
		try
		{
			return aboutToReturn(getAllImpl());
		}
		finally
		{
			this.exit();
		}
	}

	/**
	 * See {@link RemoteIterator#closeOnTraversal()}.
	 */
	@Override
	public synchronized boolean closeOnTraversal()
	{
		// Both FALSE and null report false.
		if (this.closeOnTraversal != null && this.closeOnTraversal)
			return true;
		return false;
	}

	/**
	 * See {@link RemoteIterator#close()}. Overriding classes have to call this
	 * method by a super-call in order to close the wrapped {@link AutoCloseable}
	 * elements.
	 */
	@Override
	public synchronized void close() throws IOException
	{
		// Closes all tracked elements through the cleanup task registered in the constructor.
		cleanup.clean();
	}
}
