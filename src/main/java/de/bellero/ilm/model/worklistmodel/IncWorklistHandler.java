package de.bellero.ilm.model.worklistmodel;

import de.bellero.adept2.model.communication.ServiceConnectionException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.common.collection.LegacyHandling;
import de.bellero.adept2.model.communication.ServerSideProxy;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.ilm.model.common.AbstractIteratorHandler;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;

/**
 * Implementation of an iterator handler providing the functionality to handle
 * iterators that are created from incremental worklists.
 *
 * @param <WJ>
 *            The ADEPT2 worklist item.
 * @param <WI>
 *            The worklist item returned by the client.
 * @param <I>
 *            The initial data returned by the client.
 * @param <N>
 *            The next data returned by the client.
 */
public class IncWorklistHandler<
		WJ extends de.bellero.adept2.model.worklistmodel.WorklistItem,
		WI extends WorklistItem,
		I extends InitialIncWorklistData<WI>,
		N extends IncWorklistData<WI>
	>
	extends AbstractIteratorHandler<IncrementalWorklist<? extends WJ>, I, N> {

	/**
	 * Creates an instance of IncWorklistHandler.
	 *
	 * @param transformation
	 *            The transformation of an ADEPT2 worklist item into an ILM worklist
	 *            item.
	 * @param initDataCreator
	 *            Creator for the specific initial worklist retrieval output.
	 * @param dataCreator
	 *            Creator for the specific worklist retrieval output.
	 * @param logService
	 *            The logger to be used.
	 */
	public IncWorklistHandler(Function<WJ, WI> transformation, Supplier<I> initDataCreator, Supplier<N> dataCreator, LogService logService) {
		super(initDataCreator, dataCreator, "Incremental Worklist", "IlmIncWorklistHandler", logService);
		this.transformation = transformation;
	}

	/** Transformation from an ADEPT2 worklist item to an ILM worklist item. */
	protected final Function<WJ, WI> transformation;

	/**
	 * Retrieves the incremental worklist's initial data.
	 *
	 * @param incrementalWorklist The incremental worklist.
	 * @param count               An optional limit regarding the number of returned
	 *                            worklist items.
	 * @return The initial worklist data.
	 */
	@NotNull
	public @Valid I init(
			IncrementalWorklist<@Valid ? extends WJ> incrementalWorklist,
			@Positive Integer count)
	{
		// A fresh ID for every init. It is registered in iterators only if the worklist stays
		// open.
		UUID iteratorId = UUIDTools.createRandomUUID();
		// Passing a null count makes the protected getNext fetch all items and mark the result
		// closed.
		IncWorklistData<WI> discoveredItems = getNext(iteratorId, incrementalWorklist, count, null);

		// The worklist closes when it is already closed, when nothing was found, when everything
		// was requested, or when fewer items than requested came back. Example: count 10 with 7
		// items returned closes; 10 returned leaves the question open.
		boolean close = discoveredItems.closed
				|| (discoveredItems.getItemsFlatAbstract() == null)
				|| (count == null)
				|| (count > discoveredItems.getItemsFlatAbstract().size());

		if (!close) {
			// Exactly count items came back, so peek at one more to learn whether anything is
			// left. Null or an empty list means the worklist is exhausted.
			List<? extends WJ> peekedItems = incrementalWorklist.getNext(1);
			close = (peekedItems == null) || peekedItems.isEmpty();
			if (!close) {
				// step back so the peeked item is returned by the next retrieval
				incrementalWorklist.getPrevious(1);
			}
		}

		I result;
		// Initial data is built only when items were found. Otherwise null is returned, and the
		// worklist is still closed below.
		if (discoveredItems.getItemsFlatAbstract() != null) {
			result = this.initDataCreator.get();
			result.closed = close;
			result.worklistId = incrementalWorklist.getID();
			result.agent = de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(incrementalWorklist.getAgent());
			result.revision = Transformation.toIlm(incrementalWorklist.getRevision());
			de.bellero.ilm.model.common.Transformation.toIlm(incrementalWorklist, u -> result.userAttributes = u);
			result.setItemsFlatAbstract(discoveredItems.getItemsFlatAbstract());

			// Only an open worklist gets an incWlId and is registered for later
			// getNext/getPrevious calls. A closed one reports a remaining alive time of 0.
			if (!close) {
				result.incWlId = discoveredItems.incWlId;
				result.remAliveTime = discoveredItems.remAliveTime;
				this.iterators.put(iteratorId, incrementalWorklist);
			} else {
				result.remAliveTime = Long.valueOf(0L);
			}
		} else {
			result = null;
		}

		// Runs for both outcomes with the computed flag. The closer falls back to drop() for
		// servers without close().
		this.closeOrDefer(close, iteratorId, incrementalWorklist, new LegacySspCloserImpl());

		return result;
	}

	/**
	 * Implementation of {@link ServerSideProxy.LegacySspCloser} for
	 * {@link IncrementalWorklist IncrementalWorklists}.
	 */
	private static final class LegacySspCloserImpl implements ServerSideProxy.LegacySspCloser {
		/**
		 * Handles servers lacking close(). A NoSuchMethodError or NoSuchMethodException, thrown
		 * directly or wrapped in an UndeclaredThrowableException, leads to drop(). Any other cause
		 * is rethrown as ServiceConnectionException.
		 */
		@Override
		public void close(ServerSideProxy ssp, UndeclaredThrowableException ute) {
			IncrementalWorklist<?> iw = (IncrementalWorklist<?>) ssp;
			Throwable t = LegacyHandling.unwrap(ute);
			if ((t instanceof NoSuchMethodError) || (t instanceof NoSuchMethodException)) {
				iw.drop();
			} else {
				String msg = "Undeclared exception when calling IncrementalWorklist.close()";
				throw new de.bellero.adept2.model.communication.ServiceConnectionException(msg, t);
			}
		}
		@Override
		public void close(ServerSideProxy ssp, NoSuchMethodError nsme) {
			IncrementalWorklist<?> iw = (IncrementalWorklist<?>) ssp;
			iw.drop();
		}
	}

	/**
	 * Retrieves a part of the {@link IncWorklistData} of the {@link IncrementalWorklist} with the
	 * specified {@code incWorklistId}. If not enough worklist items are left to fill {@code count}
	 * items, all remaining items are returned.
	 *
	 * @param incWorklistId The ID of the incremental worklist.
	 * @param count         An optional limit to the returned worklist items.
	 * @param start         An optional parameter that provides an index to define
	 *                      from which element of the worklist to continue
	 *                      iteration.
	 * @return Incremental worklist data.
	 */
	@NotNull
	public @Valid N getNext(@NotNull UUID incWorklistId, @Positive Integer count, @PositiveOrZero Integer start) {

		// Looks up the worklist registered under this ID by init.
		IncrementalWorklist<? extends WJ> incrementalWorklist = this.getIterator(incWorklistId);
		// A start of null or 0 continues from the current position; a positive start is passed on
		// as the index.
		N result = this.getNext(incWorklistId, incrementalWorklist, count, start);

		if (result.closed) {
			try {
			   this.close(incWorklistId);
			} catch (ServiceConnectionException e) {
			   if (this.logger.isLoggable(Level.INFO)) {
			      String msg = "There have been problems closing the incremental "
			            + "worklist '%1$s' after retrieving the remaining worklist items. "
			            + "It may occupy resources.";
			      msg = String.format(msg, incWorklistId);
			      this.logger.log(Level.INFO, msg, e);
			   }
			}

			if (result.getItemsFlatAbstract() == null) {
				result = null;
			}
		}

		return result;
	}

	/**
	 * Retrieves the next worklist items from the specified incremental worklist.
	 * Without a requested number all remaining items are retrieved and the result is
	 * marked as closed.
	 */
	protected N getNext(UUID incWorklistId, IncrementalWorklist<? extends WJ> incrementalWorklist, Integer numberOfRequestedItems, Integer iteratorIndex) {
		boolean close = false;
		List<? extends WJ> worklistItemsFlat = null;
		if (numberOfRequestedItems == null) {
			worklistItemsFlat = ((iteratorIndex != null) && (iteratorIndex.intValue() > 0))
					? incrementalWorklist.getNext(Integer.MAX_VALUE, iteratorIndex) : incrementalWorklist.getNext(Integer.MAX_VALUE);
			close = true;
		} else if ((iteratorIndex != null) && (iteratorIndex.intValue() > 0)) {
			worklistItemsFlat = incrementalWorklist.getNext(numberOfRequestedItems, iteratorIndex);
		} else {
			worklistItemsFlat = incrementalWorklist.getNext(numberOfRequestedItems);
		}

		// An empty list is normalised to null, so callers only need to test for null items.
		if ((worklistItemsFlat != null) && worklistItemsFlat.isEmpty()) {
			worklistItemsFlat = null;
		}

		N result = this.dataCreator.get();
		result.setItemsFlatAbstract(CollectionTools.transformList(worklistItemsFlat, this.transformation));

		// A closed result carries no incWlId, because the worklist will not be registered or
		// reachable again.
		if (close) {
			result.remAliveTime = Long.valueOf(0L);
		} else {
			result.incWlId = incWorklistId;
			result.remAliveTime = Long.valueOf(incrementalWorklist.getRemainingAliveTime());
		}

		result.closed = close;

		return result;
	}

	/**
	 * Retrieves the {@link IncWorklistData} of the {@link IncrementalWorklist} with the specified
	 * {@code incWorklistId} going back to its previous position.
	 *
	 * @param incWorklistId The ID of the {@code IncrementalWorklist}.
	 * @param count         The maximum number of returned worklist items.
	 * @return Incremental worklist data.
	 */
	@NotNull
	public @Valid N getPrevious(@NotNull UUID incWorklistId, @NotNull @Positive Integer count) {
		IncrementalWorklist<? extends WJ> incrementalWorklist = this.getIterator(incWorklistId);
		// Unlike getNext, an empty list is not turned into null here. Only a null list yields a
		// null result, and the worklist stays registered in both cases.
		List<? extends WJ> worklistItemsFlat = incrementalWorklist.getPrevious(count);

		N result;
		if (worklistItemsFlat != null) {
			result = this.dataCreator.get();
			result.incWlId = incWorklistId;
			result.setItemsFlatAbstract(CollectionTools.transformList(worklistItemsFlat, this.transformation));
			result.remAliveTime = Long.valueOf(incrementalWorklist.getRemainingAliveTime());
			result.closed = Boolean.FALSE;
		} else {
			result = null;
		}

		return result;
	}

	@Override
	public void close(@NotNull UUID iteratorId) {
		// Removing the worklist first means the ID is unregistered even if close() fails. An
		// unknown ID does nothing.
		IncrementalWorklist<? extends WJ> incrementalWorklist
				= this.iterators.remove(iteratorId);

		if (incrementalWorklist != null) {
			try {
				incrementalWorklist.close();
			} catch (UndeclaredThrowableException | NoSuchMethodError nsme) {
				Throwable t = nsme;
				if (nsme instanceof UndeclaredThrowableException) {
					t = LegacyHandling.unwrap((UndeclaredThrowableException) nsme);
				}
				if ((t instanceof NoSuchMethodError) || (t instanceof NoSuchMethodException)) {
					// close() is not available, so drop the worklist instead
					incrementalWorklist.drop();
				} else {
					String msg = "Undeclared exception when calling IncrementalWorklistUpdate.close()";
					throw new de.bellero.adept2.model.communication.ServiceConnectionException(msg, t);
				}
			}
		}
	}

}
