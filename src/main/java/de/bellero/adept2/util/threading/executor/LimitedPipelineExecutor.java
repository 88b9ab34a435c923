/*
 * Configures the pipelining executor so that each object serves as its own index object, giving
 * every distinct object a pipeline of its own. The thread limit and the factory are passed
 * unchanged to the superclass.
 */
package de.bellero.adept2.util.threading.executor;

import de.bellero.adept2.util.threading.Adept2ThreadFactory;

/**
 * Pipelining executor with a limited number of threads, whose objects are their own index objects: the
 * tasks of one object run one after the other, the tasks of different objects in parallel.
 *
 * @param <O> the type of the objects
 */
public class LimitedPipelineExecutor<O> extends AbstractPipeliningExecutor<O, O> {

	/**
	 * @param maxPoolSize the maximum number of threads
	 * @param threadFactory the factory of the threads
	 */
	public LimitedPipelineExecutor(int maxPoolSize, Adept2ThreadFactory threadFactory) {
		super(maxPoolSize, threadFactory);
	}

	@Override
	protected O getIndexObjectFor(O object) {
		// This is an identity mapping: two objects share a pipeline only if the executor's work
		// map treats them as the same key.
		return object;
	}
}
