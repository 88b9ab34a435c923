package de.bellero.adept2.util.threading.executor;

import de.bellero.adept2.util.threading.Adept2ThreadFactory;

import java.util.logging.Level;

/**
 * {@link AbstractObjectOneWorkExecutor} with the plain {@link AbstractObjectOneWorkExecutor.RuntimeData}: for each
 * object at most one task runs and at most one waits (before and one after a pending flush).
 *
 * @param <O> the type of the objects the work is bound to
 */
public class ObjectOneWorkExecutor<O> extends AbstractObjectOneWorkExecutor<O, AbstractObjectOneWorkExecutor.RuntimeData> {

	public ObjectOneWorkExecutor(boolean blockUntilFlush, int corePoolSize, int maxPoolSize, Adept2ThreadFactory threadFactory) {
		super(blockUntilFlush, corePoolSize, maxPoolSize, threadFactory);
	}

	public ObjectOneWorkExecutor(boolean blockUntilFlush, int corePoolSize, int maxPoolSize, Adept2ThreadFactory threadFactory,
			int queueLimitPoolStatistics, Level minLogLevelPoolStatistics) {
		super(blockUntilFlush, corePoolSize, maxPoolSize, threadFactory, queueLimitPoolStatistics, minLogLevelPoolStatistics);
	}

	@Override
	protected RuntimeData createPendingBeforeFlush(Runnable r) {
		return new RuntimeData(r, (Runnable) null);
	}

	@Override
	protected RuntimeData createPendingAfterFlush(Runnable r) {
		return new RuntimeData((Runnable) null, r);
	}

	@Override
	protected RuntimeData addNewPendingBeforeFlush(Runnable r, RuntimeData info) {
		return new RuntimeData(r, info);
	}

	@Override
	protected RuntimeData addNewPendingAfterFlush(RuntimeData info, Runnable r) {
		return new RuntimeData(info, r);
	}

	@Override
	protected RuntimeData removePendingBeforeFlush(RuntimeData info) {
		return new RuntimeData(info, blockUntilFlush);
	}

	@Override
	protected RuntimeData switchPendingAfterFlush(RuntimeData info) {
		return new RuntimeData(info.getPendingAfterFlush(), (Runnable) null);
	}
}
