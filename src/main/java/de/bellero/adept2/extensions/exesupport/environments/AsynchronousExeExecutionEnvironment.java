/*
 * Reuses GenericExeExecutionEnvironment for running the program. Close, reset, signal, suspend and
 * kill all return false, and resuming from a save point throws UnsupportedOperationException.
 */
package de.bellero.adept2.extensions.exesupport.environments;

import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;

public class AsynchronousExeExecutionEnvironment
extends GenericExeExecutionEnvironment
{
	
	/**
	 * Creates a new asynchronous EXE execution environment.
	 *
	 * @param actInst the activity instance
	 */
	public AsynchronousExeExecutionEnvironment(ActivityInstance actInst)
	{
		super(actInst);
	}

	public void initResume(String savePoint, SessionContext sessionContext)
	{
		// Every call fails, so an instance of this environment cannot be resumed from a save
		// point.
		throw new UnsupportedOperationException();
	}

	public boolean close()
	{
		return false;
	}

	@Override
	protected void terminateExeApplication(Object[] outputParameters)
	{
		
	}

	@Override
	public boolean reset()
	{
		return false;
	}

	@Override
	public boolean signal(int signal)
	{
		return false;
	}

	@Override
	public boolean suspend()
	{
		return false;
	}

	@Override
	public boolean kill()
	{
		return false;
	}
}
