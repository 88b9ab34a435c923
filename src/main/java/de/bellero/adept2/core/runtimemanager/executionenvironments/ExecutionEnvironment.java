package de.bellero.adept2.core.runtimemanager.executionenvironments;

import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ComponentObjectInputStream;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.IsNotSupportedException;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.StreamTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Basic implementation of an execution environment. The application state is managed using the runtime environment.
 * It makes use of the activity data for accessing the data of the activity.
 */
public abstract class ExecutionEnvironment
    implements ExecutableComponent
{
    /** An internal convention for saving the local savepoint in the savepoint of the runtime environment. */
    public static final String SUSPEND_SAVEPOINT = "SUSPENDED";
    
    /**
     * This field and the next ones up to actData are set only by init; sessionContext is null
     * until then.
     */
    protected Logger logger;
    
    protected final ActivityInstance activityInstance;
    
    protected ActivityInstance localisedActInst;
    
    protected SessionContext sessionContext;
    
    protected ActivityData actData;
    
    protected final Cleanup<RuntimeException> cleanup;
    
    
    /**
     * Base constructor setting class attributes corresponding to parameters
     * 
     * @param activityInstance
     *            The activity instance for which the component shall be executed.
     */
    public ExecutionEnvironment(ActivityInstance activityInstance)
    {
        ArgChecks.notNull(
            activityInstance,
            "activityInstance");
        this.activityInstance = activityInstance;
        // Tasks registered on this object are run by cleanup().
        this.cleanup = Cleanup.register(this);
    }
    
    
    /**
     * Gathers the required information to {@link #actData access activity data} during the run, logging via
     * {@link #logger}, information about the {@link #localisedActInst localised activity}, and the
     * {@link #sessionContext session context}.
     * 
     * @param sessContext
     *            The provided session context.
     */
    @Override
    public void init(SessionContext sessContext)
    {
        Logger adLogger;
        ArgChecks.notNull(
            sessContext,
            "sessContext");
        this.sessionContext = sessContext;
        this.localisedActInst = sessContext.getRuntimeEnvironment()
            .getLocalisedActivityInstance();
        this.logger = sessContext.getRuntimeEnvironment()
            .getLogger();
        adLogger = this.logger;
        // Activity data is created only on the first init. A later init replaces the logger and
        // session context but keeps the first data context and logger in actData.
        if (this.actData == null)
        {
            this.actData = this.createActivityData(
                this.activityInstance,
                sessContext.getDataContext(),
                adLogger);
            // Registered once together with the creation, so cleanup() closes the activity data
            // exactly once.
            this.cleanup.addTask(
                "ExecEnvActivityDataClosing",
                this.actData);
        }
    }
    
    
    /**
     * Called for resume; the standard implementation does nothing.
     * 
     * @param savepointId
     *            The savepoint corresponding to the resume operation.
     * @param sessContext
     *            The session context corresponding to the resume operation.
     */
    @Override
    public void initResume(String savepointId, SessionContext sessContext)
    {
    }
    
    
    /**
     * Factory method to create activity data, which this execution environment shall use. The default implementation
     * creates an instance of {@link ActivityData}.
     * 
     * @param actInst
     *            The {@link ActivityInstance} for which the ActivityData shall be created.
     * @param dataCont
     *            The {@link DataContext} which the ActivityData needs.
     * @param adLogger
     *            The {@link Logger} to be used by the ActivityData.
     * @return
     *         The {@link ActivityData} instance to be used.
     */
    protected ActivityData createActivityData(ActivityInstance actInst, DataContext dataCont, Logger adLogger)
    {
        // Subclasses override this to supply their own ActivityData subtype; init calls it at most
        // once.
        return new ActivityData(actInst, dataCont, adLogger);
    }
    
    
    /**
     * Run method responsible for the actual execution of the activity.
     */
    @Override
    public abstract void run();
    
    
    /**
     * The standard implementation does not support closing.
     * 
     * @return <code>false</code>.
     */
    @Override
    public boolean close()
    {
        return false;
    }
    
    
    /**
     * The standard implementation does not support resetting.
     * 
     * @return <code>false</code>.
     */
    @Override
    public boolean reset()
    {
        return false;
    }
    
    
    /**
     * The standard implementation does not support signalling.
     * 
     * @return <code>false</code>.
     */
    @Override
    public boolean signal(int signal)
    {
        return false;
    }
    
    
    /**
     * The standard implementation does not support suspending.
     * 
     * @return <code>false</code>.
     */
    @Override
    public boolean suspend()
    {
        return false;
    }
    
    
    /**
     * The standard implementation does not support killing.
     * 
     * @return <code>false</code>.
     */
    @Override
    public boolean kill()
    {
        return false;
    }
    
    
    /**
     * The standard implementation does not support transaction management.
     */
    @Override
    public Vote prepareCommit()
        throws IsNotSupportedException
    {
        // The transaction methods throw instead of returning a default, so a caller cannot mistake
        // an unsupported call for a vote or a commit.
        String msg = "Transaction management is not supported in the abstract "
            + "execution environment de.bellero.adept2.core.runtimeenvironment.executionenvironments.ExecutionEnvironment.";
        throw new IsNotSupportedException(
            msg);
    }
    
    
    /**
     * The standard implementation does not support transaction management.
     */
    @Override
    public void commit()
        throws IsNotSupportedException
    {
        String msg = "Transaction management is not supported in the abstract "
            + "execution environment de.bellero.adept2.core.runtimeenvironment.executionenvironments.ExecutionEnvironment.";
        throw new IsNotSupportedException(
            msg);
    }
    
    
    /**
     * The standard implementation does not support transaction management.
     */
    @Override
    public boolean rollback()
        throws IsNotSupportedException
    {
        String msg = "Transaction management is not supported in the abstract "
            + "execution environment de.bellero.adept2.core.runtimeenvironment.executionenvironments.ExecutionEnvironment.";
        throw new IsNotSupportedException(
            msg);
    }
    
    
    /**
     * Runs all registered cleanup tasks of the execution environment.
     */
    @Override
    public void cleanup()
    {
        this.cleanup.clean();
    }
    
    
    /**
     * Extracts the state of the last savepoint from the runtime environment and returns it as serializable. In case no
     * state exists, the method returns null.
     * 
     * @return The state as a serializable, or null if no state exists.
     * @throws IOException
     *             If the state exists, but there is an IOException trying to convert the bytes into an object.
     */
    protected Serializable getApplicationState()
        throws IOException
    {
        // Valid only after init, because sessionContext is null before that.
        return this.getApplicationState(
            this.sessionContext.getRuntimeEnvironment()
                .getLastSavepoint());
    }
    
    
    /**
     * Extracts the state of the last savepoint from the runtime environment and returns it as byte array.
     * 
     * @return The state as a byte array, or null if no state exists.
     */
    protected byte[] getRawApplicationState()
    {
        return this.getRawApplicationState(
            this.sessionContext.getRuntimeEnvironment()
                .getLastSavepoint());
    }
    
    
    /**
     * Extracts the state of the passed savepoint from the runtime environment and returns it as serializable. In case
     * no state exists, the method returns null.
     * 
     * @param savepoint
     *            The id corresponding to the savepoint, that is to read.
     * @return The state as a serializable, or null if no state exists.
     * @throws IOException
     *             If the state exists, but there is an IOException trying to convert the bytes into an object.
     */
    protected Serializable getApplicationState(String savepoint)
        throws IOException
    {
        Serializable ret = null;
        RuntimeEnvironment re = this.sessionContext.getRuntimeEnvironment();
        // A null state gives a null result. An empty array fails with an IOException while the
        // stream header is read.
        byte[] state = re.getApplicationState(savepoint);
        if (state != null)
        {
            try
            {
                try (ObjectInputStream ois =
                    new ComponentObjectInputStream(new ByteArrayInputStream(state));)
                {
                    // A null that was stored as an object also comes back as null.
                    ret = (Serializable) ois.readObject();
                }
            }
            catch (ClassNotFoundException cnfe)
            {
                // The ClassNotFoundException is logged with its stack trace here because the
                // IOException thrown below carries only its message, not the cause.
                String msg = "Did not find class of serialised object state";
                this.logger.log(
                    Level.WARNING,
                    msg,
                    cnfe);
                msg = "Did not find class of serialised object state: %s.";
                throw new IOException(
                    String.format(
                        msg,
                        cnfe.getMessage()));
            }
        }
        return ret;
    }
    
    
    /**
     * Extracts the state of the passed savepoint from the runtime environment and returns it as byte array. In case
     * no state exists, returns null.
     * 
     * @param savepoint
     *            The id corresponding to the savepoint, that is to read.
     * @return The state as a byte array, or null if no state exists.
     */
    protected byte[] getRawApplicationState(String savepoint)
    {
        return this.sessionContext.getRuntimeEnvironment()
            .getApplicationState(savepoint);
    }
    
    
    /**
     * Converts the passed state into bytes and stores it as application state in the runtime environment.
     * 
     * @param appState
     *            The state to be stored.
     * @throws IOException
     *             If there is any problem converting the object.
     */
    protected void setApplicationState(Serializable appState)
        throws IOException
    {
        byte[] stateBytes = null;
        // A null state is stored as null bytes, which getApplicationState then reads back as null.
        if (appState != null)
        {
            stateBytes = StreamTools.toByteArray(appState);
        }
        this.sessionContext.getRuntimeEnvironment()
            .setApplicationState(stateBytes);
    }
    
    
    /**
     * Stores the passed byte array as application state in the runtime environment.
     * 
     * @param appState
     *            The state to be stored.
     */
    protected void setRawApplicationState(byte[] appState)
    {
        this.sessionContext.getRuntimeEnvironment()
            .setApplicationState(appState);
    }
    
    
    /**
     * Converts the passed state into bytes and stores it as savepoint with the given id in the runtime environment.
     * 
     * @param savepoint
     *            The savepoint under which the state should be saved.
     * @param appState
     *            The state to be stored.
     * @throws IOException
     *             If there is any problem with converting the object.
     */
    protected void setApplicationState(String savepoint, Serializable appState)
        throws IOException
    {
        // The state must be written before the savepoint is set so that the savepoint contains it.
        this.setApplicationState(appState);
        this.sessionContext.getRuntimeEnvironment()
            .setSavepoint(
                savepoint,
                false);
    }
    
    
    /**
     * Stores the given byte array as savepoint under the given id, in the runtime environment.
     * 
     * @param savepoint
     *            The savepoint under which the state should be saved.
     * @param appState
     *            The state to be stored.
     */
    protected void setRawApplicationState(String savepoint, byte[] appState)
    {
        // The same order as the serialising variant: state first, then the savepoint.
        this.sessionContext.getRuntimeEnvironment()
            .setApplicationState(appState);
        this.sessionContext.getRuntimeEnvironment()
            .setSavepoint(
                savepoint,
                false);
    }
    
    
    /**
     * Checks whether a GUI context is available which is an instance of the specified class.
     * 
     * @param <T>
     *            Type of the GUI context required by the execution environment.
     * @param guiContextType
     *            The required context type.
     * @return Returns the GUI context if of the right type.
     */
    protected <T extends GUIContext> T requireGUIContext(Class<T> guiContextType)
    {
        ArgChecks.notNull(
            guiContextType,
            "guiContextType");
        GUIContext guiContext = this.sessionContext.getGUIContext();
        // A missing GUI context and one of the wrong type both throw the same exception type and
        // code; only the message differs.
        if (guiContext == null)
        {
            String msg = "A GUI context is required but none is provided.";
            throw new ApplicationEnvironmentException(
                msg,
                -500000L);
        }
        if (!guiContextType.isInstance(guiContext))
        {
            String msg =
                "A GUI context of the type %s is required but one of the type %s is provided.";
            msg = String.format(
                msg,
                guiContextType.getSimpleName(),
                guiContext.getClass()
                    .getSimpleName());
            throw new ApplicationEnvironmentException(
                msg,
                -500000L);
        }
        // Cannot fail after the isInstance check above.
        return guiContextType.cast(guiContext);
    }
    
}
