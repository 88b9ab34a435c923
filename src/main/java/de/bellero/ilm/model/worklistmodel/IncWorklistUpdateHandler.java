package de.bellero.ilm.model.worklistmodel;

import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.common.collection.LegacyHandling;
import de.bellero.adept2.model.communication.ServerSideProxy;
import de.bellero.adept2.model.worklistmodel.CachingIncWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.ilm.model.common.AbstractIteratorHandler;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

/**
 * Keeps unfinished incremental worklist updates in iterators, keyed by a random UUID, between
 * client calls. An entry is added only while more item updates may remain and is removed in close.
 */
public class IncWorklistUpdateHandler
		extends AbstractIteratorHandler<CachingIncWorklistUpdate, InitialIncWorklistUpdateData, IncWorklistUpdateData> {

	protected final long initialAliveTime;
	protected final long aliveTimeExtension;

	/**
	 * The alive times are used only when init has to wrap a non-caching update; an update that is
	 * already caching keeps its own.
	 */
	public IncWorklistUpdateHandler(long initialAliveTime,
			long aliveTimeExtension, LogService logService) {
		super(InitialIncWorklistUpdateData::new, IncWorklistUpdateData::new, "Incremental Worklist Update",
				"IlmIncWorklistUpdateHandler", logService);
		this.initialAliveTime    = initialAliveTime;
		this.aliveTimeExtension  = aliveTimeExtension;
	}


	/** Converts the given incremental worklist update and returns the first at most <b>count</b> worklist item updates.
	 * If further updates remain, the incremental worklist update is kept for subsequent retrieval.
	 * 
	 * @param incWorklistUpdate The incremental worklist update to be converted.
	 * @param count The maximum number of worklist item updates to return. If null then everything is being returned.
	 * @return Converted incremental worklist update or null if it does not contain any worklist item updates.
	 * @see LegacySspCloserImpl */
	@NotNull
	@Valid
	public InitialIncWorklistUpdateData init(@NotNull @Valid IncrementalWorklistUpdate incWorklistUpdate, @Positive Integer count) {
		UUID incUpdateId = UUIDTools.createRandomUUID();

		CachingIncWorklistUpdate ciwu;
		// An update that is already caching is reused as it is, so its current position and alive
		// time carry over.
		if (incWorklistUpdate instanceof CachingIncWorklistUpdate) {
			ciwu = (CachingIncWorklistUpdate) incWorklistUpdate;
		} else {
			ciwu = new CachingIncWorklistUpdate(incWorklistUpdate, initialAliveTime, aliveTimeExtension, logger);
		}

		IncWorklistUpdateData next;

		// Integer.MAX_VALUE means "everything". A null count makes the protected getNext use
		// getAll, and that marks the result closed.
		if (count != null && Integer.MAX_VALUE == count) {
			count = null;
		}
		next = getNext(incUpdateId, ciwu, count, null);
		// Closed when everything was taken, nothing came back, or fewer items came back than
		// requested. Example: count 10 with 7 returned means the source is used up. A full page
		// (10 of 10) needs the probe below.
		boolean close = next.closed || (next.itemUpdates == null || (count == null || count > next.itemUpdates.size()));

		// detect if there are no more worklist item updates for this incremental worklist update
		if (!close) {
			// A full page may or may not be the end, so probe one item ahead; null means nothing
			// is left. Stepping back afterwards makes the next getNext start with the probed item.
			close = ciwu.getNext(1) == null;
			if (!close) {
				// step back to the position before the probe
				ciwu.getPrevious(1);
			}
		}

		InitialIncWorklistUpdateData ret;
		if (next.itemUpdates != null) {
			ret = initDataCreator.get();

			ret.closed            = close;
			ret.worklistId        = incWorklistUpdate.getWorklistID();
			ret.sourceRevision    = Transformation.toIlm(incWorklistUpdate.getSourceRevision());
			ret.targetRevision    = incWorklistUpdate.getTargetRevision();
			ret.maxPriority       = incWorklistUpdate.getMaxPriority();
			de.bellero.ilm.model.common.Transformation.toIlm(incWorklistUpdate, u -> {ret.userAttributes = u;});
			ret.itemUpdates       = next.itemUpdates;

			if (!close) {
				// Only an open update gets an ID and is stored for later retrieval. A closed one
				// gets no ID and an alive time of 0, so clients cannot ask it for more.
				ret.incUpdId      = next.incUpdId;
				ret.remAliveTime  = next.remAliveTime;

				// Stored under the same UUID that was handed out as incUpdId.
				iterators.put(incUpdateId, ciwu);
			} else {
				ret.remAliveTime  = 0L;
			}
		} else {
			// Without any item updates the result is null, yet the update is still passed to
			// closeOrDefer below.
			ret = null;
		}

		// Runs for open and closed outcomes alike; the closer is given so that server sides
		// without close() are handled by dropping.
		closeOrDefer(close, incUpdateId, ciwu, new LegacySspCloserImpl());

		return ret;
	}

	/** Drops the incremental worklist update instead of closing it if closing is not supported by the server side,
	 * i.e. if the call fails with a missing method. Any other undeclared exception is rethrown as
	 * {@link de.bellero.adept2.model.communication.ServiceConnectionException}.
	 * 
	 * @see #init(IncrementalWorklistUpdate, Integer)
	 */
	private static final class LegacySspCloserImpl
			implements ServerSideProxy.LegacySspCloser {

		/**
		 * Unwraps the proxy's undeclared exception. A missing close method, whether reported as
		 * NoSuchMethodError or NoSuchMethodException, falls back to drop(); any other cause
		 * becomes a ServiceConnectionException.
		 */
		@Override
		public void close(ServerSideProxy ssp, UndeclaredThrowableException ute) {
			IncrementalWorklistUpdate iwu = (IncrementalWorklistUpdate) ssp;
			Throwable t = LegacyHandling.unwrap(ute);
			if (t instanceof NoSuchMethodError || t instanceof NoSuchMethodException) {
				iwu.drop();
			} else {
				String msg = "Undeclared exception when calling IncrementalWorklistUpdate.close()";
				throw new de.bellero.adept2.model.communication.ServiceConnectionException(msg, t);
			}
		}

		/**
		 * A direct NoSuchMethodError always falls back to drop().
		 */
		@Override
		public void close(ServerSideProxy ssp, NoSuchMethodError nsme) {
			((IncrementalWorklistUpdate) ssp).drop();
		}
		
	}

	/** Returns the next at most <b>count</b> worklist item updates of the incremental worklist update with the given
	 * <b>incUpdateId</b>.
	 * 
	 * @param incUpdateId The ID of the incremental worklist update to be used for returning the remaining worklist
	 * 			item updates.
	 * @param count Optional; the maximum number of worklist item updates to return. If it is null then
	 * 			{@link Integer#MAX_VALUE} is used.
	 * @param start Optional; the position of the first worklist item update to return.
	 * @return Remaining worklist item updates related to this incremental worklist update.
	 * @see #init(IncrementalWorklistUpdate, Integer) */
	@NotNull
	@Valid
	public IncWorklistUpdateData getNext(@NotNull UUID incUpdateId, @Positive Integer count, @PositiveOrZero Integer start) {
		// A null count becomes Integer.MAX_VALUE, so the protected getNext pages through the
		// update and does not take the getAll path.
		if (count == null) {
			count = Integer.MAX_VALUE;
		}
		IncWorklistUpdateData ret = getNext(incUpdateId, getIterator(incUpdateId), count, start);

		if (ret.closed) {
			try {
				close(incUpdateId);
			} catch (ServiceConnectionException e) {
				// A failed close is only logged and not rethrown, so the caller still receives the
				// retrieved item updates.
				if (logger.isLoggable(Level.INFO)) {
					String msg = "There have been problems closing the incremental worklist update '%1$s' after retrieving "+
							"the remaining worklist item updates. It may occupy resources.";
					msg = String.format(msg, incUpdateId);
					logger.log(Level.INFO, msg, e);
				}
			}
			if (ret.itemUpdates == null) {
				ret = null;
			}
		}

		return ret;
	}

	/**
	 * A null count fetches everything and marks the result closed. A start above 0 reads from that
	 * position, otherwise reading continues from the current one. A closed result carries no ID
	 * and an alive time of 0.
	 */
	protected IncWorklistUpdateData getNext(UUID incUpdateId, CachingIncWorklistUpdate incWorklistUpdate, Integer count,
			Integer start) {
		List<de.bellero.adept2.model.worklistmodel.WorklistItemUpdate<de.bellero.adept2.model.worklistmodel.ClientWorklistItem>> updates = null;
		boolean                                          close   = false;
		if (count == null) {
			updates = new ArrayList<>(incWorklistUpdate.getAll());
			close = true;
		} else if (start != null && start > 0) {
			updates = incWorklistUpdate.getNext(count, start);
		} else {
			updates = incWorklistUpdate.getNext(count);
		}
		// An empty page is turned into null, so callers only need to check for null.
		if (updates != null && updates.isEmpty()) {
			updates = null;
		}
		IncWorklistUpdateData ret = dataCreator.get();
		ret.itemUpdates = CollectionTools.transformList(updates, Transformation::toIlm);
		if (close) {
			ret.remAliveTime = 0L;
		} else {
			ret.incUpdId     = incUpdateId;
			ret.remAliveTime = incWorklistUpdate.getRemainingAliveTime();
		}
		ret.closed = close;

		return ret;
	}

	/** Returns the worklist item updates positioned immediately before the current position of the incremental
	 * worklist update with the given <b>incUpdateId</b>.
	 * 
	 * @param incUpdateId The ID of the incremental worklist update to be used for returning the previous worklist item
	 * 			updates.
	 * @param count The maximum number of worklist item updates to return.
	 * @return The previous worklist item updates related to the given incremental worklist update.
	 * @see #init(IncrementalWorklistUpdate, Integer) */
	@NotNull
	@Valid
	public IncWorklistUpdateData getPrevious(@NotNull UUID incUpdateId, @NotNull @Positive Integer count) {
		// Returns null when the caching update yields nothing. Stepping back never ends the
		// update, so closed is always false here.
		IncWorklistUpdateData ret = null;

		CachingIncWorklistUpdate incWorklistUpdate = getIterator(incUpdateId);
		List<de.bellero.adept2.model.worklistmodel.WorklistItemUpdate<de.bellero.adept2.model.worklistmodel.ClientWorklistItem>> updates = incWorklistUpdate.getPrevious(count);
		if (updates != null) {
			ret = dataCreator.get();

			ret.incUpdId     = incUpdateId;
			ret.remAliveTime = incWorklistUpdate.getRemainingAliveTime();
			ret.closed       = Boolean.FALSE;
			ret.itemUpdates  = CollectionTools.transformList(updates, Transformation::toIlm);
		}

		return ret;
	}

	@Override
	public void close(@NotNull UUID iteratorId) {
		// Removed before closing, so the entry is gone even when close throws. Closing an unknown
		// or already closed ID does nothing.
		CachingIncWorklistUpdate incWorklistUpdate = iterators.remove(iteratorId);
		if (incWorklistUpdate != null) {
			try {
				incWorklistUpdate.close();
			} catch (UndeclaredThrowableException | NoSuchMethodError nsme) {
				Throwable t = nsme;
				if (nsme instanceof UndeclaredThrowableException) {
					t = LegacyHandling.unwrap((UndeclaredThrowableException) nsme);
				}
				// The same fallback as LegacySspCloserImpl: a missing close method leads to
				// drop(), and anything else is rethrown.
				if (t instanceof NoSuchMethodError || t instanceof NoSuchMethodException) {
					incWorklistUpdate.drop();
				} else {
					String msg = "Undeclared exception when calling IncrementalWorklistUpdate.close()";
					throw new de.bellero.adept2.model.communication.ServiceConnectionException(msg, t);
				}
			}
		}
	}

}
