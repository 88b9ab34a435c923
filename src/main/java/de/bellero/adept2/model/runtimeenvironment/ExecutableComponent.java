package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.model.execution.Vote;

/**
 * An executable component: the implementation of an activity that the runtime manager runs. The runtime manager initialises it
 * (or resumes it at a savepoint), runs it and controls it through the other methods; the component reports back through the
 * {@link RuntimeEnvironment} of its {@link SessionContext}.
 */
public interface ExecutableComponent
{
	/**
	 * The signals a component understands; components declare their signals in sub-interfaces.
	 */
	public interface Signals
	{
	}

	public void init(SessionContext sessionContext);

	public void initResume(String savepointID, SessionContext sessionContext);

	public void run();

	/** @return true if the component closes */
	public boolean close();

	/** @return true if the component resets */
	public boolean reset();

	/** @return true if the component accepts the signal */
	public boolean signal(int signal);

	/** @return true if the component suspends */
	public boolean suspend();

	/** @return true if the component terminates */
	public boolean kill();

	public Vote prepareCommit() throws IsNotSupportedException;

	public void commit() throws IsNotSupportedException;

	public boolean rollback() throws IsNotSupportedException;

	/** Frees the resources of the component after its execution. */
	public void cleanup();
}
