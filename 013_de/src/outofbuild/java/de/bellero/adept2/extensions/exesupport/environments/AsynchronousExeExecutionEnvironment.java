package de.bellero.adept2.extensions.exesupport.environments;

import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;

/**
 * Execution environment for asynchronous EXE activities.
 * 
 */
public class AsynchronousExeExecutionEnvironment extends GenericExeExecutionEnvironment
{

    /**
     * Creates a new asynchronous exe execution environment.
     *
     * @param activityInstance the activity instance to be executed
     */
    public AsynchronousExeExecutionEnvironment(ActivityInstance activityInstance)
    {
        super(activityInstance);
    }

    /**
     * There is nothing to restore on resume; the save point and session are ignored.
     */
    @Override
    public void initResume(int savePointID, SessionContext sessionContext)
    {
        // nothing
    }


    /**
     * This and the following control operations do nothing and always return false.
     */
    @Override
    public boolean close()
    {
        return false;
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

    /**
     * Empty: the given output parameters are not used here.
     */
    @Override
    protected void terminateExeApplication(Object[] outputParameters)
    {
        // nothing
    }
}
