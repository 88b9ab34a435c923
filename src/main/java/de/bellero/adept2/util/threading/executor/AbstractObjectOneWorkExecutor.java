package de.bellero.adept2.util.threading.executor;

import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.logging.Level;

/**
 * Wird ein Objekt {@code o} übergeben (über {@link #execute(Object, Runnable)} bzw. {@link #submit(Object, Callable)}),
 * wird sichergestellt, dass parallel zum {@code Runnable} keine anderen {@code Runnable}s für das Objekt {@code o} laufen.<br>
 * Dafür wird geforced, dass nur ein {@code Runnable} für das Objekt {@code o} (zur Zeit) ausgeführt wird und höchstens ein weiteres
 * wartet; weitere werden abgelehnt oder ersetzen (beim Überschreiben) das wartende.
 *
 * @param <O>
 * @param <R>
 */
public abstract class AbstractObjectOneWorkExecutor<O, R extends AbstractObjectOneWorkExecutor.RuntimeData> extends AbstractObjectSpecificExecutor<O, O, R> {

	/**
	 * Wenn <code>true</code>, wird zusätzliche Arbeit für ein Objekt abgelehnt, solange bereits Arbeit für das Objekt registriert ist
	 * (außer bei überschreibender Arbeit, sofern die Laufzeitdaten nicht selbst blockieren).<br>
	 * Wenn <code>false</code>, wird zusätzliche Arbeit nur abgelehnt, wenn für das Objekt bereits ein Runnable vor dem Flush wartet und
	 * die Arbeit nicht überschreibend ist.
	 */
	protected final boolean blockUntilFlush;

	/**
	 * Threads currently inside an executeOverride or submitOverride call. addRunnable treats work
	 * as overriding only when the calling thread is in this set, so the decision goes by thread,
	 * not by task.
	 */
	protected final Collection<Thread> overridingWork;

	/**
	 *
	 * @param blockUntilFlush
	 * @param threadFactory
	 * @deprecated Ersetzt durch
	 *             (blockUntilFlush, maximumPoolSize, threadFactory) ==> {@link #AbstractObjectOneWorkExecutor(boolean, int, Adept2ThreadFactory)}
	 */
	@Deprecated(since = "14.4.0", forRemoval = true)
	protected AbstractObjectOneWorkExecutor(boolean blockUntilFlush, Adept2ThreadFactory threadFactory) {
		super(threadFactory);
		this.blockUntilFlush = blockUntilFlush;
		this.overridingWork = ConcurrentHashMap.newKeySet();
	}

	protected AbstractObjectOneWorkExecutor(boolean blockUntilFlush, int maxPoolSize, Adept2ThreadFactory threadFactory) {
		super(maxPoolSize, threadFactory);
		this.blockUntilFlush = blockUntilFlush;
		this.overridingWork = ConcurrentHashMap.newKeySet();
	}

	protected AbstractObjectOneWorkExecutor(boolean blockUntilFlush, int corePoolSize, int maxPoolSize, Adept2ThreadFactory threadFactory) {
		super(corePoolSize, maxPoolSize, threadFactory);
		this.blockUntilFlush = blockUntilFlush;
		this.overridingWork = ConcurrentHashMap.newKeySet();
	}

	/**
	 *
	 * @param blockUntilFlush
	 * @param corePoolSize
	 * @param maxPoolSize
	 * @param prestart
	 * @param threadFactory
	 * @deprecated replaced by
	 *             (blockUntilFlush, corePoolSize, maxPoolSize, threadFactory) ==> {@link #AbstractObjectOneWorkExecutor(boolean, int, int, Adept2ThreadFactory)}
	 */
	@Deprecated(since = "14.4.0", forRemoval = true)
	protected AbstractObjectOneWorkExecutor(boolean blockUntilFlush, int corePoolSize, int maxPoolSize, boolean prestart,
			Adept2ThreadFactory threadFactory) {
		super(corePoolSize, maxPoolSize, prestart, threadFactory);
		this.blockUntilFlush = blockUntilFlush;
		this.overridingWork = ConcurrentHashMap.newKeySet();
	}

	protected AbstractObjectOneWorkExecutor(boolean blockUntilFlush, int corePoolSize, int maxPoolSize, Adept2ThreadFactory threadFactory,
			int queueLimitPoolStatistics, Level minLogLevelPoolStatistics) {
		super(corePoolSize, maxPoolSize, threadFactory, queueLimitPoolStatistics, minLogLevelPoolStatistics);
		this.blockUntilFlush = blockUntilFlush;
		this.overridingWork = ConcurrentHashMap.newKeySet();
	}

	/**
	 *
	 * @param blockUntilFlush
	 * @param corePoolSize
	 * @param maxPoolSize
	 * @param prestart
	 * @param threadFactory
	 * @param queueLimitPoolStatistics
	 * @param minLogLevelPoolStatistics
	 * @deprecated replaced by
	 *             (blockUntilFlush, corePoolSize, maxPoolSize, threadFactory, queueLimitPoolStatistics, minLogLevelPoolStatistics) ==> {@link #AbstractObjectOneWorkExecutor(boolean, int, int, Adept2ThreadFactory, int, Level)}
	 */
	@Deprecated(since = "14.4.0", forRemoval = true)
	protected AbstractObjectOneWorkExecutor(boolean blockUntilFlush, int corePoolSize, int maxPoolSize, boolean prestart,
			Adept2ThreadFactory threadFactory, int queueLimitPoolStatistics, Level minLogLevelPoolStatistics) {
		super(corePoolSize, maxPoolSize, prestart, threadFactory, queueLimitPoolStatistics, minLogLevelPoolStatistics);
		this.blockUntilFlush = blockUntilFlush;
		this.overridingWork = ConcurrentHashMap.newKeySet();
	}

	protected AbstractObjectOneWorkExecutor(boolean blockUntilFlush, int corePoolSize, int maxPoolSize,
			Comparator<? super Runnable> comparator, Adept2ThreadFactory threadFactory, Level minLogLevelPoolStatistics) {
		super(corePoolSize, maxPoolSize, comparator, threadFactory, minLogLevelPoolStatistics);
		this.blockUntilFlush = blockUntilFlush;
		this.overridingWork = ConcurrentHashMap.newKeySet();
	}

	/**
	 *
	 * @param blockUntilFlush
	 * @param corePoolSize
	 * @param maxPoolSize
	 * @param prestart
	 * @param comparator
	 * @param threadFactory
	 * @param minLogLevelPoolStatistics
	 * @deprecated replaced by
	 *             (blockUntilFlush, corePoolSize, maxPoolSize, comparator, threadFactory, minLogLevelPoolStatistics) ==> {@link #AbstractObjectOneWorkExecutor(boolean, int, int, Comparator, Adept2ThreadFactory, Level)}
	 */
	@Deprecated(since = "14.4.0", forRemoval = true)
	protected AbstractObjectOneWorkExecutor(boolean blockUntilFlush, int corePoolSize, int maxPoolSize, boolean prestart,
			Comparator<? super Runnable> comparator, Adept2ThreadFactory threadFactory, Level minLogLevelPoolStatistics) {
		super(corePoolSize, maxPoolSize, prestart, comparator, threadFactory, minLogLevelPoolStatistics);
		this.blockUntilFlush = blockUntilFlush;
		this.overridingWork = ConcurrentHashMap.newKeySet();
	}

	protected AbstractObjectOneWorkExecutor(boolean blockUntilFlush, int corePoolSize, int maxPoolSize,
			Comparator<? super Runnable> comparator, Adept2ThreadFactory threadFactory, int queueLimitPoolStatistics,
			Level minLogLevelPoolStatistics) {
		super(corePoolSize, maxPoolSize, comparator, threadFactory, queueLimitPoolStatistics, minLogLevelPoolStatistics);
		this.blockUntilFlush = blockUntilFlush;
		this.overridingWork = ConcurrentHashMap.newKeySet();
	}

	/**
	 *
	 * @param blockUntilFlush
	 * @param corePoolSize
	 * @param maxPoolSize
	 * @param prestart
	 * @param comparator
	 * @param threadFactory
	 * @param queueLimitPoolStatistics
	 * @param minLogLevelPoolStatistics
	 * @deprecated replaced by
	 *             (blockUntilFlush, corePoolSize, maxPoolSize, comparator, threadFactory, queueLimitPoolStatistics, minLogLevelPoolStatistics) ==> {@link #AbstractObjectOneWorkExecutor(boolean, int, int, Comparator, Adept2ThreadFactory, int, Level)}
	 */
	@Deprecated(since = "14.4.0", forRemoval = true)
	protected AbstractObjectOneWorkExecutor(boolean blockUntilFlush, int corePoolSize, int maxPoolSize, boolean prestart,
			Comparator<? super Runnable> comparator, Adept2ThreadFactory threadFactory, int queueLimitPoolStatistics,
			Level minLogLevelPoolStatistics) {
		super(corePoolSize, maxPoolSize, prestart, comparator, threadFactory, queueLimitPoolStatistics, minLogLevelPoolStatistics);
		this.blockUntilFlush = blockUntilFlush;
		this.overridingWork = ConcurrentHashMap.newKeySet();
	}

	/**
	 * A {@link Runnable} can inform the registration mechanism, that the thread that it is currently running on is used to force an
	 * asynchronous method to be executed directly and immediately on outstanding work. Override should be allowed by any
	 * registration implementation.
	 *
	 * @param object
	 * @param task
	 */
	public void executeOverride(O object, Runnable task) {
		Thread current = Thread.currentThread();
		// The thread must be registered before delegating, because addRunnable runs within
		// super.execute and checks the set at that point.
		overridingWork.add(current);
		try {
			super.execute(object, task);
		} finally {
			// The finally block removes the thread even if the call throws. Otherwise later
			// ordinary calls from the same thread would count as overriding.
			overridingWork.remove(current);
		}
	}

	/**
	 * A {@link Runnable} can inform the registration mechanism, that the thread that it is currently running on is used to force an
	 * asynchronous method to be executed directly and immediately on outstanding work. Override should be allowed by any
	 * registration implementation.
	 *
	 * @param object
	 * @param task
	 */
	public Future<?> submitOverride(O object, Runnable task) {
		Thread current = Thread.currentThread();
		overridingWork.add(current);
		try {
			return super.submit(object, task);
		} finally {
			overridingWork.remove(current);
		}
	}

	/**
	 * A {@link Runnable} can inform the registration mechanism, that the thread that it is currently running on is used to force an
	 * asynchronous method to be executed directly and immediately on outstanding work. Override should be allowed by any
	 * registration implementation.
	 *
	 * @param <T>
	 * @param object
	 * @param task
	 */
	public <T> Future<T> submitOverride(O object, Callable<T> task) {
		Thread current = Thread.currentThread();
		overridingWork.add(current);
		try {
			return super.submit(object, task);
		} finally {
			overridingWork.remove(current);
		}
	}

	@Override
	protected O getIndexObjectFor(O object) {
		// Each object is its own index, so work is grouped per object according to the key rules
		// of the objects map.
		return object;
	}

	@Override
	protected ObjectRunnable<O, O> addRunnable(O registeredObject, O indexObject, Runnable r) {
		ObjectRunnable<O, O> ret = null;
		Pair<ObjectRunnable<O, O>, R> currentWork = objects.get(indexObject);

		// This must be read before any branch. Both the refusal rules and the log text depend on
		// it.
		boolean overridden = this.overridingWork.contains(Thread.currentThread());
		// if no flush execute immediately except if the blocking flag is set and work exists for object
		if (flushPending.get() <= 0) {
			// Only one task may wait before a flush. A second one is refused, or it replaces the
			// waiting one when overriding.
			if (currentWork != null) {
				// Runnable fuer Objekt bereits registriert, neuen Runnable in pending registrieren
				// ist das Ausfuehren uebersprungen worden (refusing) pruefen, ob fuer den neuen Runnable gecanceled werden muss
				// gecanceled werden muss nur dann, wenn der neue Runnable nicht direkt nach dem regulaeren dran kommt
				R rtData = currentWork.getSecond();

				// Refuse when a task is already waiting and this call is not overriding. With
				// blockUntilFlush set, also refuse while any work exists, unless overriding and
				// the entry's own blockUntilFlush is false. For example: executor flag false, task
				// waiting, overriding: accepted. Executor flag true, overriding, entry flag false:
				// accepted. Executor flag true, overriding, entry flag true: refused.
				if ((rtData.hasPendingBeforeFlush() && !overridden) || (blockUntilFlush && (!overridden || rtData.blockUntilFlush))) {
					if (logger.isLoggable(Level.FINE)) {
						String msg = "Refusing additional work (task '%s') for object '%s' (index object '%s'). There is already work registered for this object.";
						msg = String.format(msg, r, registeredObject, indexObject);
						logger.fine(msg);
					}

					// A refused task that is a RunnableFuture is cancelled without interrupt, so
					// anyone holding its future sees a cancellation rather than waiting forever. A
					// plain Runnable is just dropped.
					if (r instanceof RunnableFuture) {
						((RunnableFuture<?>) r).cancel(false);

						if (logger.isLoggable(Level.FINER)) {
							String msg = "Cancelled refused work (task '%s') for object '%s' (index object '%s').";
							msg = String.format(msg, r, registeredObject, indexObject);
							logger.finer(msg);
						}
					} else {
						if (logger.isLoggable(Level.FINEST)) {
							String msg = "Cannot cancel refused work (task '%s') for object '%s' (index object '%s'), the task is no RunnableFuture.";
							msg = String.format(msg, r, registeredObject, indexObject);
							logger.finest(msg);
						}
					}
				} else {
					// Fall. Blockierung nicht aktiv oder erlaubt und pending nicht aktiv oder ueberschreibar

					// canceled pending Runnable
					if (rtData.hasPendingBeforeFlush()) {
						// The replaced waiting task is cancelled before the new one takes its
						// slot. Otherwise its future would never complete.
						if (rtData.getPendingBeforeFlush() instanceof RunnableFuture) {
							((RunnableFuture<?>) rtData.getPendingBeforeFlush()).cancel(false);

							if (logger.isLoggable(Level.FINER)) {
								String msg = "Cancelled overridden work (task '%s') for object '%s' (index object '%s').";
								msg = String.format(msg, rtData.getPendingBeforeFlush(), registeredObject, indexObject);
								logger.finer(msg);
							}
						} else {
							if (logger.isLoggable(Level.FINEST)) {
								String msg = "Cannot cancel overridden work (task '%s') for object '%s' (index object '%s'), the task is no RunnableFuture.";
								msg = String.format(msg, rtData.getPendingBeforeFlush(), registeredObject, indexObject);
								logger.finest(msg);
							}
						}
					}
					// RuntimeData is immutable, so the returned instance must be put back into
					// objects, as both branches below do.
					rtData = addNewPendingBeforeFlush(r, rtData);
					// The entry survived but has no runnable, as with entries registered during a
					// flush. A new runnable is created and returned. In the else branch null is
					// returned and the existing runnable is kept.
					if (currentWork.getFirst() == null) {
						// kein Runnable mehr vorhanden, aber Objekt noch in objects
						// neuen Runnable erzeugen + objects mit ihm returnen
						ret = createObjectOneWorkRunnable(registeredObject);

						objects.put(indexObject, new Pair<>(ret, rtData));
					} else {
						// betroffenen Runnable behalten
						objects.put(indexObject, new Pair<>(currentWork.getFirst(), rtData));
					}

					if (logger.isLoggable(Level.FINE)) {
						String msg = "Added%s additional work (task '%s') for object '%s' (index object '%s') to be executed after the currently running work has finished.";
						msg = String.format(msg, overridden ? " (overriding)" : "", r, registeredObject, indexObject);
						logger.fine(msg);
					}
				}
			} else {
				// Runnable fuer Objekt noch nicht registriert ==> neuen Runnable fuer sofortige Ausfuehrung erzeugen,
				// die RTInfo ist pendingBeforeFlush
				ret = createObjectOneWorkRunnable(registeredObject);
				// This is the first work for the object. The returned runnable is the only one for
				// this index object.
				R rtData = createPendingBeforeFlush(r);

				objects.put(indexObject, new Pair<>(ret, rtData));
				if (logger.isLoggable(Level.FINE)) {
					String msg = "Added new work (task '%s') for object '%s' (index object '%s') to be executed shortly by '%s'.";
					msg = String.format(msg, r, registeredObject, indexObject, ret);
					logger.fine(msg);
				}
			}
		} else {
			// is flush pending ==> pending an pendingAfterFlush anhaengen

			if (currentWork != null) {
				R rtData = currentWork.getSecond();

				// refuse new work if there is already work pending after the flush, unless overriding
				if (rtData.hasPendingAfterFlush() && !overridden) {
					if (logger.isLoggable(Level.FINE)) {
						String msg = "Refusing additional work (task '%s') for object '%s' (index object '%s') to be executed after the pending flush. There is already work registered for this object after the flush.";
						msg = String.format(msg, r, registeredObject, indexObject);
						logger.fine(msg);
					}

					if (r instanceof RunnableFuture) {
						((RunnableFuture<?>) r).cancel(false);

						if (logger.isLoggable(Level.FINER)) {
							String msg = "Cancelled refused work (task '%s') for object '%s' (index object '%s') to be executed after the pending flush.";
							msg = String.format(msg, r, registeredObject, indexObject);
							logger.finer(msg);
						}
					} else {
						if (logger.isLoggable(Level.FINEST)) {
							String msg = "Cannot cancel refused work (task '%s') for object '%s' (index object '%s') to be executed after the pending flush, the task is no RunnableFuture.";
							msg = String.format(msg, r, registeredObject, indexObject);
							logger.finest(msg);
						}
					}

				} else {
					// fall: nothing pending after flush OR can override pending after flush
					if (rtData.hasPendingAfterFlush()) {
						// The replaced after-flush task is cancelled so its future does not stay
						// open.
						if (rtData.getPendingAfterFlush() instanceof RunnableFuture) {
							((RunnableFuture<?>) rtData.getPendingAfterFlush()).cancel(false);

							if (logger.isLoggable(Level.FINER)) {
								String msg = "Cancelled overridden work (task '%s') for object '%s' (index object '%s').";
								msg = String.format(msg, rtData.getPendingAfterFlush(), registeredObject, indexObject);
								logger.finer(msg);
							}
						} else {
							if (logger.isLoggable(Level.FINEST)) {
								String msg = "Cannot cancel overridden work (task '%s') for object '%s' (index object '%s'), the task is no RunnableFuture.";
								msg = String.format(msg, rtData.getPendingAfterFlush(), registeredObject, indexObject);
								logger.finest(msg);
							}
						}
					}

					// The runnable is kept as is, even if it is null. restartPendingWork creates
					// one when it is missing.
					rtData = addNewPendingAfterFlush(rtData, r);
					objects.put(indexObject, new Pair<>(currentWork.getFirst(), rtData));
					if (logger.isLoggable(Level.FINE)) {
						String msg = "Added%s additional work (task '%s') for object '%s' (index object '%s') to be executed after the pending flush.";
						msg = String.format(msg, overridden ? " (overriding)" : "", r, registeredObject, indexObject);
						logger.fine(msg);
					}
				}
			} else {
				// nothing currently pending
				// don't create work yet, just save runnable
				R rtData = createPendingAfterFlush(r);
				// ret is still null here. The entry holds only the task, and no runnable exists
				// until restartPendingWork finds the after-flush work and creates one.
				objects.put(indexObject, new Pair<>(ret, rtData));
				if (logger.isLoggable(Level.FINE)) {
					String msg = "Added new work (task '%s') for object '%s' (index object '%s') to be executed by '%s' after the pending flush.";
					msg = String.format(msg, r, registeredObject, indexObject, ret);
					logger.fine(msg);
				}
			}
		}

		return ret;
	}

	@Override
	protected void clearAbortedPendingWork(boolean shutdownRequest) {
		// When not shutting down, entries with after-flush work must survive so restartPendingWork
		// can start them. On shutdown every entry is dropped.
		if (!shutdownRequest) {
			// remove all entries without pendingAfterFlush (they were only waiting for beforeFlush to be executed)

			Iterator<Map.Entry<O, Pair<ObjectRunnable<O, O>, R>>> it = objects.entrySet().iterator();
			while (it.hasNext()) {
				// Eintraege ohne Laufzeitdaten werden ebenfalls entfernt
				Pair<ObjectRunnable<O, O>, R> pair = it.next().getValue();
				// A null pair has no runtime data and is removed too. Note that getSecond() is not
				// checked for null.
				if (pair == null || !pair.getSecond().hasPendingAfterFlush()) {
					it.remove();
				}
			}
		} else {
			objects.clear();
		}
	}

	/**
	 *
	 * <p>
	 * <b>Important:</b> When cancelling the {@code Runnable}s of the current flush, the results will not be awaited, but blocked for
	 * {@link #submit(Callable)}'s return value map.
	 *
	 * @param shutdownRequest
	 * @param pending
	 * @param c
	 * @param alreadyExecuted
	 */
	@Override
	protected <T> Pair<Future<T>, Map<O, R>> cancelAndFlush(boolean shutdownRequest, Map<O, R> pending, Callable<T> c,
			Collection<ObjectRunnable<O, O>> alreadyExecuted) {

		// Copying into a new set widens the element type to ObjectRunnable<?, O>, as the flush
		// callable requires.
		Collection<ObjectRunnable<?, O>> or = new HashSet<>();
		or.addAll(alreadyExecuted);
		// create flusher
		Callable<T> flusher = new ObjectSpecificFlushCallable<>(c, or, pending != null, this, logger);
		// submit flusher
		Future<T> ret = submit(flusher);

		if (logger.isLoggable(Level.FINE)) {
			String msg = "Added flush runnable '%s' for execution. %swaiting pending tasks.";
			// The prefix joins the following word to give "Awaiting pending tasks." or "Not
			// awaiting pending tasks."
			msg = String.format(msg, flusher, pending != null ? "A" : "Not a");
			logger.fine(msg);
		}

		// cancel pending if flush pending
		if (pending != null) {
			Iterator<Map.Entry<O, R>> iterator = pending.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<O, R> entry = iterator.next();

				// cancel pending work before flush
				Runnable runnable = entry.getValue().getPendingBeforeFlush();
				// Any waiting task counts as aborted work, even one that cannot be cancelled. Here
				// cancel(true) interrupts, unlike the cancel(false) used when refusing or
				// replacing tasks.
				boolean abortedWork = runnable != null;
				if (runnable instanceof RunnableFuture) {
					((RunnableFuture<?>) runnable).cancel(true);

					if (logger.isLoggable(Level.FINER)) {
						String msg = "Cancelled RunnableFuture '%s' of index object '%s' pending for before flush.";
						msg = String.format(msg, runnable, entry.getKey());
						logger.finer(msg);
					}
				} else if (logger.isLoggable(Level.FINER)) {
					String msg = "Cannot cancel runnable '%s' of index object '%s' pending for before flush since it is no RunnableFuture.";
					msg = String.format(msg, runnable, entry.getKey());
					logger.finer(msg);
				}

				// if executor shutting down also cancel pending work after flush
				if (shutdownRequest) {
					runnable = entry.getValue().getPendingAfterFlush();
					// After-flush work counts as aborted only on shutdown. Otherwise it stays
					// queued for restartPendingWork.
					abortedWork = abortedWork || runnable != null;
					if (runnable instanceof RunnableFuture) {
						((RunnableFuture<?>) runnable).cancel(true);

						if (logger.isLoggable(Level.FINER)) {
							String msg = "Cancelled RunnableFuture '%s' of index object '%s' pending for after flush.";
							msg = String.format(msg, runnable, entry.getKey());
							logger.finer(msg);
						}
					} else if (logger.isLoggable(Level.FINER)) {
						String msg = "Cannot cancel runnable '%s' of index object '%s' pending for after flush since it is no RunnableFuture.";
						msg = String.format(msg, runnable, entry.getKey());
						logger.finer(msg);
					}
				}

				// remove entry if there was no outstanding work to wait for or entry was to be cancelled
				if (!abortedWork) {
					iterator.remove();
				}
			}
		}
		// pending is returned as modified in place. A null pending is passed through unchanged.
		return new Pair<>(ret, pending);
	}

	@Override
	protected void restartPendingWork() {
		// Iterate over a copy of the keys, because the loop puts into and removes from objects.
		Collection<O> copy = new HashSet<>(objects.keySet());
		for (O entry : copy) {
			Pair<ObjectRunnable<O, O>, R> pendingWork = objects.get(entry);
			R rtData = pendingWork.getSecond();
			// has pending after flush?
			if (rtData.hasPendingAfterFlush()) {
				// The subclass decides how after-flush work turns into current work. The result
				// must be stored back, as done below.
				rtData = switchPendingAfterFlush(rtData);

				// wenn kein Runnable vorhanden ist, muss er erzeugt und gestartet werden.

				ObjectRunnable<O, O> objRunnable;
				if (pendingWork.getFirst() == null) {
					// nur neuen fuer Ausfuehrung der angesammelten RTInfos erzeugen, wenn er bisher nicht schon existiert
					objRunnable = createObjectOneWorkRunnable(entry);
					if (logger.isLoggable(Level.FINEST)) {
						String msg = "Created new object runnable '%s' for work of object '%s' (index object '%s') when restarting.";
						msg = String.format(msg, objRunnable, objRunnable.getRegisteredObject(), objRunnable.getIndexObject());
						logger.finest(msg);
					}
				} else {
					objRunnable = pendingWork.getFirst();

					if (logger.isLoggable(Level.FINEST)) {
						String msg = "Reusing existing object runnable '%s' for work of object '%s' (index object '%s') when restarting.";
						msg = String.format(msg, objRunnable, objRunnable.getRegisteredObject(), objRunnable.getIndexObject());
						logger.finest(msg);
					}
				}

				objects.put(entry, new Pair<>(objRunnable, rtData));
				// A reused runnable is executed again as well, so after a flush each entry with
				// after-flush work gets exactly one execute call here.
				execute(objRunnable);

				if (logger.isLoggable(Level.FINER)) {
					String msg = "Restarted pending work for object '%s' (index object '%s') with object runnable '%s'.";
					msg = String.format(msg, objRunnable.getRegisteredObject(), objRunnable.getIndexObject(), objRunnable);
					logger.finer(msg);
				}
			} else {
				// Entries that hold only before-flush work are left untouched.
				if (!rtData.hasPendingWork()) {
					// it is in there but nothing to do, so just remove it
					objects.remove(entry);
					if (logger.isLoggable(Level.FINE)) {
						String msg = "Found (index) object '%s' in work map but no corresponding work (object runnable). Removed object.";
						msg = String.format(msg, entry);
						logger.fine(msg);
					}
				}
			}
		}
	}

	@Override
	protected void executeShutdown(Runnable shutdown) {
		// Shutdown goes through plain execute, bypassing the per-object registration in
		// addRunnable.
		execute(shutdown);
	}

	@Override
	protected List<Runnable> getOutstandingRunnables(Map<O, R> outstandingWork) {
		// The capacity allows two tasks per entry, since each entry holds at most one before-flush
		// and one after-flush task.
		List<Runnable> ret = new ArrayList<>(2 * outstandingWork.size());
		for (R rtData : outstandingWork.values()) {
			if (rtData.hasPendingBeforeFlush()) {
				ret.add(rtData.getPendingBeforeFlush());
			}
			if (rtData.hasPendingAfterFlush()) {
				ret.add(rtData.getPendingAfterFlush());
			}
		}
		return ret;
	}

	protected ObjectOneWorkRunnable<O, R> createObjectOneWorkRunnable(O object) {
		// The runnable shares abortCount and flushPending with this executor, so it sees aborts
		// and flushes as they happen.
		return new ObjectOneWorkRunnable<>(object, this, abortCount, flushPending, logger);
	}

	/**
	 * Erzeugt eine Informations-Struktur fuer die {@link #objects}. {@code pendingBeforeFlush} gibt an, ob es ein Runnable gibt, der auf
	 * Ausfuehrung wartet und noch kein Flush registriert wurde.
	 *
	 * @param r
	 * @return
	 */
	protected abstract R createPendingBeforeFlush(Runnable r);

	/**
	 * Erzeugt eine Informations-Struktur fuer die {@link #objects}. {@code pendingAfterFlush} gibt an, ob es Tasks gibt, die
	 * registriert wurden, als bereits ein Flush anstand. Diese Tasks werden erst nach dem Flush ausgefuehrt.
	 *
	 * @param r
	 * @return
	 */
	protected abstract R createPendingAfterFlush(Runnable r);

	/**
	 *
	 * @param r
	 * @param info
	 * @return
	 */
	protected abstract R addNewPendingBeforeFlush(Runnable r, R info);

	/**
	 *
	 * @param info
	 * @param r
	 * @return
	 */
	protected abstract R addNewPendingAfterFlush(R info, Runnable r);

	/**
	 *
	 * @param info
	 * @return
	 */
	protected abstract R removePendingBeforeFlush(R info);

	/**
	 *
	 * @param info
	 * @return
	 */
	protected abstract R switchPendingAfterFlush(R info);

	/**
	 * This holds at most one task waiting before a flush and one waiting after it, plus an
	 * entry-level blocking flag. It is immutable: every change builds a new instance that must be
	 * put back into objects.
	 */
	public static class RuntimeData {
		protected final Runnable pendingBeforeFlush;
		protected final Runnable pendingAfterFlush;
		/**
		 * This only matters when the executor's own blockUntilFlush is true. In that case it makes
		 * even overriding work be refused for this entry.
		 */
		protected final boolean blockUntilFlush;

		public RuntimeData(Runnable pendingBeforeFlush, Runnable pendingAfterFlush) {
			this(pendingBeforeFlush, pendingAfterFlush, false);
		}

		public RuntimeData(Runnable pendingBeforeFlush, Runnable pendingAfterFlush, boolean blockUntilFlush) {
			this.pendingBeforeFlush = pendingBeforeFlush;
			this.pendingAfterFlush = pendingAfterFlush;
			this.blockUntilFlush = blockUntilFlush;
		}

		/**
		 * This replaces the before-flush task and keeps the after-flush task and the flag.
		 */
		public RuntimeData(Runnable pendingBeforeFlush, RuntimeData rtData) {
			this.pendingBeforeFlush = pendingBeforeFlush;
			this.pendingAfterFlush = rtData.pendingAfterFlush;
			this.blockUntilFlush = rtData.blockUntilFlush;
		}

		/**
		 * This clears the before-flush task, keeps the after-flush task, and sets the flag anew.
		 */
		public RuntimeData(RuntimeData rtData, boolean blockUntilFlush) {
			this.pendingBeforeFlush = null;
			this.pendingAfterFlush = rtData.pendingAfterFlush;
			this.blockUntilFlush = blockUntilFlush;
		}

		/**
		 * This replaces the after-flush task and keeps the before-flush task and the flag.
		 */
		public RuntimeData(RuntimeData rtData, Runnable pendingAfterFlush) {
			this.pendingBeforeFlush = rtData.pendingBeforeFlush;
			this.pendingAfterFlush = pendingAfterFlush;
			this.blockUntilFlush = rtData.blockUntilFlush;
		}

		public boolean hasPendingBeforeFlush() {
			if (pendingBeforeFlush != null) {
				return true;
			}

			return false;
		}

		public Runnable getPendingBeforeFlush() {
			return pendingBeforeFlush;
		}

		public boolean hasPendingAfterFlush() {
			if (pendingAfterFlush != null) {
				return true;
			}

			return false;
		}

		public Runnable getPendingAfterFlush() {
			return pendingAfterFlush;
		}

		/**
		 * This returns false only when both slots are null. restartPendingWork removes such
		 * entries.
		 */
		public boolean hasPendingWork() {
			if (!hasPendingBeforeFlush() && !hasPendingAfterFlush()) {
				return false;
			}

			return true;
		}

		public boolean blockUntilFlush() {
			return blockUntilFlush;
		}
	}
}
