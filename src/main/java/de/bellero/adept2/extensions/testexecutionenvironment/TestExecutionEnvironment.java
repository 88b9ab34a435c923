/*
 * Runs an inner executable component, fetched from the runtime registry, between an
 * input-parameter form and an output-parameter form, while acting as the runtime environment that
 * component calls back into. Control calls such as close, reset, suspend and kill go to the inner
 * component in the RUNNING phase and otherwise to the open parameter form. Callbacks are passed on
 * to the outer runtime environment from the session context, and most are first checked against
 * the thread recorded when the inner session context was built. The phase, data context and either
 * the form values or the inner component's bytes are serialised behind a magic number and read
 * back on resume. Expected order: init or initResume, then run, which calls initialise and, on
 * normal return, finish.
 */
package de.bellero.adept2.extensions.testexecutionenvironment;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.dbaccess.drivermanager.DriverManager;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.executionenvironments.SystemExecutionEnvironment;
import de.bellero.adept2.core.runtimemanager.registry.ComponentCreator;
import de.bellero.adept2.core.runtimemanager.registry.RuntimeRegistry;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.InvalidExecutorThreadException;
import de.bellero.adept2.model.runtimeenvironment.IsNotSupportedException;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TestExecutionEnvironment extends SystemExecutionEnvironment implements RuntimeEnvironment
{
  /**
   * Obtained in init; finish sets it to null, so control calls after finish in the RUNNING phase
   * would hit a null reference.
   */
  protected ExecutableComponent innerComponent;
  
  
  /**
   * Phase of the wrapper; it is written first in the saved state and decides which fields follow
   * it.
   */
  public static enum CurrentState
  {
    INPUT_PARAMETERS,
    RUNNING,
    OUTPUT_PARAMETERS
  }
  
  /**
   * Outcome set by form close actions and by callbacks from the inner component; run repeats the
   * inner component while it is RESET.
   */
  protected static enum ApplicationResult
  {
    EXECUTED,
    SUSPENDED,
    RESET,
    SKIPPED,
    FAILED
  }
  
  /**
   * Set by initResume; cleared once a parameter form has taken over the restored values.
   */
  protected boolean resume;
  
  /**
   * Savepoint id given to initResume, used both to read the stored state and to resume the inner
   * component.
   */
  protected String savepoint;
  
  private CurrentState currentState;
  
  private ApplicationResult applicationResult;
  
  private RuntimeEnvironment runtimeEnvironment;
  
  private TestEEDataContext dataContext;
  
  private GUIContext guiContext;
  
  /**
   * Written first by setApplicationState and checked by openStream, so a byte array lacking it is
   * rejected before any object is read.
   */
  private final static int MAGIC_NUMBER = 1676834283;
  
  /**
   * Form values read from a state saved during a parameter phase; handed to the next form and then
   * cleared.
   */
  private Map<String,ParameterValue> restoredParameterValues;
  
  /**
   * Stays null until the input form closes with EXECUTE (PRODUCTION) or EXECUTE_TEST
   * (COMPONENT_TEST); passed into the inner session context and saved in the RUNNING phase.
   */
  private ProcessConstants.ExecutionMode executionMode = null;
  
  /**
   * Set while a parameter form is in use; close, reset, suspend, kill and rollback fall back to it
   * outside RUNNING, and setApplicationState reads its values in a parameter phase.
   */
  private FormGenerator parameterForm;
  
  /** The thread allowed to call back into this runtime environment. */
  private Thread thread;
  
  /**
   * Constructor for the TestExecutionEnvironment.
   * 
   * @param activityInstance
   *          The given ActivityInstance specifying the DataContext to be employed.
   * @param registry
   *          Grants access to services needed by TestExecutionEnvironment
   */
  public TestExecutionEnvironment(ActivityInstance activityInstance, Registry registry)
  {
    super(activityInstance, registry);
    restoredParameterValues = null;
    resume = false;
  }
  
  /**
   * Takes a session token from the session context's client session factory, looks up the
   * RuntimeRegistry service and asks it for the component; each of the three failures becomes an
   * ApplicationEnvironmentException with code 200001.
   */
  protected ExecutableComponent getComponentToExecute(ActivityInstance activityInstance)
  {
    ClientSessionFactory csf;
    try
    {
      csf = sessionContext.getClientSessionFactory();
      SessionToken session = csf.getSessionToken();
      RuntimeRegistry rr = registry.getServiceOfType(session, "RuntimeRegistry",
          RuntimeRegistry.class);
      // The cast means the calling thread must implement ComponentCreator, otherwise a
      // ClassCastException is thrown here.
      ExecutableComponent ret = rr.getComponent(session, activityInstance, (ComponentCreator) Thread.currentThread());
      
      return ret;
    }
    catch(ServiceNotKnownException snke)
    {
      String msg = String.format(
          "Failed to get Executable Component for activity '%s' " + "since the runtime registry is"
              + " not available. This is usually caused by a wrong client configuration.",
          activityInstance);
      throw new ApplicationEnvironmentException(msg, 200001L, snke);
    }
    catch(ConfigurationException e)
    {
      String message = String.format("Failed to get Executable Component for activity '%s' due to configuration or instantiation problems!",
          activityInstance);
      logger.log(Level.SEVERE, message, e);
      
      throw new ApplicationEnvironmentException(message, 200001L,e);
    }
    catch(InterruptedException ie)
    {
      String msg = String.format(
                "Failed to get Executable Component for activity '%s' " + "since interrupted while waiting for the component to be initialised.",
                activityInstance);
      throw new ApplicationEnvironmentException(msg, 200001L, ie);
    }
  }

  /**
   * Initialises the TestExecutionEnvironment and retrieves the inner ExecutableComponent.
   * 
   * @param sessionContext
   *          Session Context for the Test Execution Environment. Contains the real RuntimeEnvironment for Activity.
   */
  @Override
  public void init(SessionContext sessionContext)
  {
    super.init(sessionContext);
    
    // Outer environment that receives saved state, savepoints, signals and the final closed or
    // suspended notice.
    runtimeEnvironment = sessionContext.getRuntimeEnvironment();
    
    innerComponent = getComponentToExecute(activityInstance);
    
    logger.info(String.format("Inner Component to be executed: %s", innerComponent.getClass()
        .getName()));
  }
  
  /**
   * Initialises the TestExecutionEnvironment and marks it to be resumed from the given savepoint.
   * 
   * @param savepointId
   *          Identifier for the Savepoint to restore the application state from.
   * @param sessionContext
   *          Session Context for the Test Execution Environment. Contains the real RuntimeEnvironment for Activity.
   */
  public void initResume(String savepointId, SessionContext sessionContext)
  {
    // Nothing is restored here; the flags only make initialise read the savepoint when run is
    // called.
    this.init(sessionContext);
    
    resume = true;
    savepoint = savepointId;
  }
  
  /**
   * Returns true when a form was closed, false when there is neither a running component nor a
   * form.
   */
  public boolean close()
  {
    if(currentState == CurrentState.RUNNING)
      return innerComponent.close();
    else
      if(parameterForm != null)
      {
        parameterForm.close();
        return true;
      }
    return false;
  }

  public boolean reset()
  {
    if(currentState == CurrentState.RUNNING)
      return innerComponent.reset();
    else
      if(parameterForm != null)
      {
        parameterForm.reset();
        return true;
      }
    return false;
  }

  /**
   * Signals reach only a running component; in the parameter phases they are refused.
   */
  public boolean signal(int signal)
  {
    if(currentState == CurrentState.RUNNING)
      return innerComponent.signal(signal);
    else
      return false;
  }

  public boolean suspend()
  {
    if(currentState == CurrentState.RUNNING)
      return innerComponent.suspend();
    else
      if(parameterForm != null)
      {
        parameterForm.suspend();
        return true;
      }
    return false;
  }

  public boolean kill()
  {
    if(currentState == CurrentState.RUNNING)
      return innerComponent.kill();
    else
      if(parameterForm != null)
      {
        parameterForm.kill();
        return true;
      }
    return false;
  }

  /**
   * Outside RUNNING there is no work to commit, so the vote is always ROLLBACK.
   */
  public Vote prepareCommit() throws IsNotSupportedException
  {
    if(currentState == CurrentState.RUNNING)
      return innerComponent.prepareCommit();
    else
      return Vote.ROLLBACK;
  }

  /**
   * Outside RUNNING a rollback kills the open form.
   */
  public boolean rollback() throws IsNotSupportedException
  {
    if(currentState == CurrentState.RUNNING)
      return innerComponent.rollback();
    else
      if(parameterForm != null)
      {
        parameterForm.kill();
        return true;
      }
    return false;
  }

  public void commit() throws IsNotSupportedException
  {
    if(currentState == CurrentState.RUNNING)
      innerComponent.commit();
    else
      throw new IsNotSupportedException("Inner Component of TestExecutionEnvironment is not running, but commit requested");
  }

  protected void initialise()
  {
    // Set before restore so a resumed run can overwrite it with the saved phase.
    currentState = CurrentState.INPUT_PARAMETERS; // order is very important!
    
    // get the applicationState before preparing the inner DataContext !!

    if(resume)
    {
      // Must run before prepareDataContext: restore replaces dataContext, which prepareDataContext
      // then reattaches to the session's data context instead of creating a new one.
      restore(savepoint, false);
      logger.info("ApplicationState successfully restored");
    }
    
    prepareDataContext();
    
    // The input form appears only for a fresh start or a state saved during input, and only when
    // the EBP reference type is not NULL.
    if(currentState == CurrentState.INPUT_PARAMETERS && sessionContext.getEBPInstanceReference().getType() != EBPType.NULL)
    {
      TestEESWTContext swtContext = TestEESWTContext.createSWTContext("Input Parameters");
      parameterForm = new FormGenerator(activityInstance, swtContext, dataContext, runtimeEnvironment);
      swtContext.setForm(parameterForm);
      if(resume)
        parameterForm.restoreState(restoredParameterValues);
      // Clearing resume here makes the code below call init, not initResume, on the inner
      // component.
      resume = false;
      restoredParameterValues = null;
      // Returns the action the form was closed with; true selects the input variant of the form.
      AbstractFormGenerator.CloseAction closeAction = parameterForm.display(true);
      swtContext.close();
      switch(closeAction)
      {
        case EXECUTE:
          applicationResult = ApplicationResult.EXECUTED;
          executionMode = ProcessConstants.ExecutionMode.PRODUCTION;
          break;
        case EXECUTE_TEST:
          applicationResult = ApplicationResult.EXECUTED;
          executionMode = ProcessConstants.ExecutionMode.COMPONENT_TEST;
          break;
        // SKIPPED stops run from starting the inner component, but finish still shows the output
        // form.
        case SKIP:
          applicationResult = ApplicationResult.SKIPPED;
          parameterForm = null;
          return;
        case FAIL:
          applicationResult = ApplicationResult.FAILED;
          throw new ApplicationFailedException("FAIL Signalled.", 
                                               "ADEPT2:TestExecutionEnvironment:Failed", 0L);
        case KILL:
          applicationResult = ApplicationResult.FAILED;
          throw new ApplicationFailedException("KILL Signalled.", 
                                               "ADEPT2:TestExecutionEnvironment:ApplicationKilled", 1400000L);
        // The state is saved while the phase is still INPUT_PARAMETERS, so the form values are
        // stored; run then skips the inner component and finish reports a suspension.
        case SUSPEND:
          applicationResult = ApplicationResult.SUSPENDED;
          setApplicationState(null);
          runtimeEnvironment.setSavepoint("1", false);
          return;
        case RESET:
          break;
      }
      parameterForm = null;
    }
    
    logger.info(String.format("Execution of inner Component of Activity '%s'" + "initialised.",
        activityInstance.getName()));
    
    // Resumed from RUNNING: no form was shown, resume is still true, so initResume is called.
    // Resumed from OUTPUT_PARAMETERS: neither branch runs, and finish shows the output form with
    // the restored values.
    if(resume && currentState == CurrentState.RUNNING)
    {
      logger.info(new StringBuilder("Restoring application state of '").append(activityInstance.getName()).append("'.").toString());
      innerComponent.initResume(savepoint, getInnerSessionContext());
    }
    else
    {
      if(!resume)
        innerComponent.init(getInnerSessionContext());
    }
  }
  
  /**
   * On resume the restored context already exists, so only the session's data context is attached
   * as its child.
   */
  private void prepareDataContext()
  {
    if(dataContext == null)
      dataContext = new TestEEDataContext(sessionContext.getDataContext(), activityInstance);
    else
      dataContext.setChildDataContext(sessionContext.getDataContext(), activityInstance);
  }
  
  /**
   * Reads the object stream header and the leading int; any failure is logged and becomes an
   * ApplicationEnvironmentException with code 0, and on success the stream is positioned after the
   * magic number.
   */
  private ObjectInputStream openStream(InputStream stream)
  {
    ObjectInputStream objectIn = null;
    try
    {
      objectIn = new ObjectInputStream(stream);
    }
    catch(StreamCorruptedException e)
    {
      String message = "Stream used for deserialisation is not a valid ObjectStream.";
      logger.log(Level.SEVERE, message, e);
      
      throw new ApplicationEnvironmentException(message, 0);
    }
    catch(IOException e)
    {
      String message = String.format(
          "IOException encountered while deserialising " + "activity '%s'.", activityInstance);
      logger.log(Level.SEVERE, message, e);
      
      throw new ApplicationEnvironmentException(message, 0);
    }
    
    // Check magic number
    int magicNumber;
    try
    {
      magicNumber = objectIn.readInt();
      if(magicNumber != MAGIC_NUMBER)
      {
        String message = "Stream used for deserialisation doesn't start with the correct"
            + " Magic Number!";
        logger.log(Level.SEVERE, message);
        
        objectIn.close();
        throw new ApplicationEnvironmentException(message, 0);
      }
      return objectIn;
    }
    catch(EOFException e)
    {
      String message = "Stream used for deserialisation doesn't contain the" + " magic number.";
      logger.log(Level.SEVERE, message, e);
      
      throw new ApplicationEnvironmentException(message, 0);
    }
    catch(IOException e)
    {
      String message = String.format(
          "IOException encountered while deserialising " + "activity '%s'.", activityInstance);
      logger.log(Level.SEVERE, message, e);
      
      throw new ApplicationEnvironmentException(message, 0);
    }
  }
  
  @SuppressWarnings("unchecked")
  private byte[] restore(String savepoint, boolean applicationState)
  {
    byte[] bytes = runtimeEnvironment.getApplicationState(savepoint);
    
    ObjectInputStream objectIn = openStream(new ByteArrayInputStream(bytes));
    
    try
    {
      try
      {
        // Values go into locals first, so a failing read leaves the fields unchanged.
        CurrentState currentState = (CurrentState)objectIn.readObject();
        // Always EXECUTED, so a resumed run proceeds past the result check in run.
        ApplicationResult applicationResult = ApplicationResult.EXECUTED;
        TestEEDataContext dataContext = new TestEEDataContext(objectIn);
        Map<String,ParameterValue> restoredParameterValues = null;
        ProcessConstants.ExecutionMode executionMode = null;
        byte[] ret = null;
        
        if(currentState == CurrentState.INPUT_PARAMETERS
            || currentState == CurrentState.OUTPUT_PARAMETERS)
          restoredParameterValues = (Map<String,ParameterValue>)objectIn.readObject();
        else
        {
          executionMode = (ProcessConstants.ExecutionMode)objectIn.readObject();

          int size = objectIn.readInt();
          // -1 marks that no inner state was stored; then null is returned.
          if(size != -1)
          {
            byte[] innerBytes = new byte[size];
            objectIn.readFully(innerBytes);
            if(applicationState)
              ret = innerBytes;
          }
        }
        
        if(!applicationState)
        {
          this.currentState = currentState;
          this.applicationResult = applicationResult;
          this.dataContext = dataContext;
          this.restoredParameterValues = restoredParameterValues;
          this.executionMode = executionMode;
        }
        
        return ret;
      }
      finally
      {
        // Closes the stream on success and on every read failure.
        objectIn.close();
      }
    }
    catch(IOException e)
    {
      String message = String.format(
          "IOException encountered while deserialising " + "activity '%s'.", activityInstance);
      logger.log(Level.SEVERE, message, e);
      
      throw new ApplicationEnvironmentException(message, 0);
    }
    catch(ClassNotFoundException e)
    {
      String message = String.format(
          "ClassNotFoundException encountered while deserialising " + "activity '%s'.",
          activityInstance);
      logger.log(Level.SEVERE, message, e);
      
      throw new ApplicationEnvironmentException(message, 0);
    }
  }
  
  /**
   * Runs the inner component only when the input step produced EXECUTED and the phase is input or
   * running; exceptions are logged and rethrown, which skips finish.
   */
  public void run()
  {
    if(sessionContext == null)
    {
      String message = String.format("'%s' does not have a valid session context before executing.",
          activityInstance.getName());
      logger.severe(message);
      
      throw new ApplicationFailedException(message, "ADEPT2:ComponentExecutor:ApplicationEnvironmentException", -300000L);
    }
    
    initialise();
    
    try
    {
      if(applicationResult == ApplicationResult.EXECUTED)
        if(currentState == CurrentState.INPUT_PARAMETERS || currentState == CurrentState.RUNNING)
        {
          currentState = CurrentState.RUNNING;
          // The applicationReset callback sets RESET, so the inner component runs again;
          // applicationClosed or applicationSuspended end the loop, and a run that returns without
          // a callback leaves EXECUTED and also ends it.
          do
            innerComponent.run();
          while(applicationResult == ApplicationResult.RESET);
        }
    }
    catch(ApplicationEnvironmentException aee)
    {
      logger.log(Level.SEVERE, String.format(
          "ApplicationEnvironmentException " + "occurred in inner Component at '%s'. Setting "
              + "application failed (%s).", activityInstance.getName(), aee.getErrorCode()), aee);
      
      throw aee;
    }
    catch(ApplicationFailedException afe)
    {
      logger.log(Level.SEVERE, String.format(
          "ApplicationFailedException occurred in " + "inner Component at '%s'. Setting "
              + "application failed (%s).", activityInstance.getName(), afe.getErrorCode()), afe);
      
      throw afe;
    }
    
    catch(RuntimeException re)
    {
      // Positional specifiers put the activity name first, the fixed code second and the exception
      // third.
      logger.log(Level.SEVERE, String.format(
          "RuntimeException '%3$s' occurred in inner Component at '%1$s'. Setting"
              + " application failed (%2$s).", activityInstance.getName(),
          1600000L, re), re);
      
      throw re;
    }
    finish();
  }
  
  /**
   * Shows the output form after an executed or skipped run, flushes the data context, drops the
   * inner component and reports suspended or closed to the outer environment.
   */
  protected void finish()
  {
    if(applicationResult == ApplicationResult.EXECUTED || applicationResult == ApplicationResult.SKIPPED)
    {
      if(sessionContext.getEBPInstanceReference().getType() != EBPType.NULL)
      {
        currentState = CurrentState.OUTPUT_PARAMETERS;
        // The inner component's GUI context is closed before the output form opens.
        if(guiContext != null)
          guiContext.close();
        TestEESWTContext swtContext = TestEESWTContext.createSWTContext("Output Parameters");
        parameterForm = new FormGenerator(activityInstance, swtContext, dataContext, runtimeEnvironment);
        swtContext.setForm(parameterForm);
        if(resume)
          parameterForm.restoreState(restoredParameterValues);
        resume = false;
        restoredParameterValues = null;
        AbstractFormGenerator.CloseAction closeAction = parameterForm.display(false);
        swtContext.close();
        switch(closeAction)
        {
          case EXECUTE:
            break;
          case EXECUTE_TEST:
            break;
          case SKIP:
            break;
          case FAIL:
            applicationResult = ApplicationResult.FAILED;
            throw new ApplicationFailedException("FAIL Signalled.", 
                                                 "ADEPT2:TestExecutionEnvironment:Failed", 0L);
          case KILL:
            applicationResult = ApplicationResult.FAILED;
            throw new ApplicationFailedException("KILL Signalled.", 
                                                 "ADEPT2:TestExecutionEnvironment:ApplicationKilled", 1400000L);
          // State is saved in the OUTPUT_PARAMETERS phase, so the form values are stored, and a
          // later resume goes straight to this form.
          case SUSPEND:
            applicationResult = ApplicationResult.SUSPENDED;
            setApplicationState(null);
            runtimeEnvironment.setSavepoint("1", false);
            break;
          case RESET:
            break;
        }
        parameterForm = null;
      }
      // Reached for EXECUTE, EXECUTE_TEST, SKIP, RESET and SUSPEND; FAIL and KILL throw first and
      // skip the flush.
      dataContext.flush();
    }
    logger.info(String.format("Execution of inner Component of Activity '%s' finished.", activityInstance.getName()));
    innerComponent = null;
    // Any result other than SUSPENDED, including RESET, is reported as closed.
    if(applicationResult == ApplicationResult.SUSPENDED)
      runtimeEnvironment.applicationSuspended();
    else
    {
      runtimeEnvironment.applicationClosed();
    }
  }
  
  protected SessionContext getInnerSessionContext()
  {
    // Records the only thread that checkValidExecutorThread will accept, so this must run on the
    // thread that later makes the callbacks.
    thread = Thread.currentThread();
    RuntimeEnvironmentFactory sessionContextFactory;
    try
    {
      sessionContextFactory = registry.getModelFactory("RuntimeEnvironmentFactory",
          RuntimeEnvironmentFactory.class);
    }
    catch(ServiceNotKnownException snke)
    {
      String msg = String.format(
          "Could not retrieve inner session context for wrapped activity '%s' since the runtime"
              + " environment factory is not available. This is usually caused by a"
              + " wrong client configuration.", activityInstance);
      throw new ApplicationEnvironmentException(msg, 200001L, snke);
    }
    
    guiContext = sessionContext.getGUIContext();
    
    // Create the SessionContext to be given to the ExecutableComponent
    SessionContext innerSessionContext = sessionContextFactory.getWrappedSessionContext(
        sessionContext, dataContext ,executionMode,guiContext,this,Thread.currentThread());
    
    return innerSessionContext;
  }
  
  @Override
  public void applicationClosed()
  {
    checkValidExecutorThread();
    // Ends the reset loop in run.
    applicationResult = ApplicationResult.EXECUTED;
  }
  
  @Override
  public void applicationSignalled(int signal)
  {
    checkValidExecutorThread();
    runtimeEnvironment.applicationSignalled(signal);
  }

  @Override
  public void applicationSuspended()
  {
    checkValidExecutorThread();
    applicationResult = ApplicationResult.SUSPENDED;
  }
  
  /**
   * The timeout is ignored.
   */
  public void applicationSuspended(long timeout)
  {
    applicationSuspended();
  }

  @Override
  public void applicationReset()
  {
    checkValidExecutorThread();
    applicationResult = ApplicationResult.RESET;
  }

  public void applicationResetTo(String sp)
  {
    // The savepoint is ignored; every reset reruns the inner component from its start.
    applicationReset();
  }

  public void applicationResetToPreviousSavepoint()
  {
    applicationReset();
  }

  @Override
  public Logger getLogger()
  {
    checkValidExecutorThread();
    return runtimeEnvironment.getLogger();
  }

  public DriverManager getDriverManager()
  {
    checkValidExecutorThread();
    // Uses the LibDir configuration value of the inherited activity data.
    return DriverManager.getInstance(this.actData.getConfString("LibDir"));
  }

  @Override
  public ActivityInstance getLocalisedActivityInstance()
  {
    checkValidExecutorThread();
    return runtimeEnvironment.getLocalisedActivityInstance();
  }

  @Override
  public boolean dispatch()
  {
    checkValidExecutorThread();
    return runtimeEnvironment.dispatch();
  }

  @Override
  public byte[] getApplicationState(String savepoint)
  {
    checkValidExecutorThread();
    // Returns only the inner component's bytes from the wrapped state: null if none were stored or
    // the state was saved in a parameter phase.
    return restore(savepoint, true);
  }

  @Override
  public String getLastSavepoint()
  {
    checkValidExecutorThread();
    return runtimeEnvironment.getLastSavepoint();
  }

  /**
   * Wraps the inner bytes with this wrapper's phase and data context before storing them in the
   * outer environment; it performs no thread check.
   */
  @Override
  public void setApplicationState(byte[] applicationState)
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ObjectOutputStream stream = new ObjectOutputStream(out);
      stream.writeInt(MAGIC_NUMBER);
      stream.writeObject(currentState);
      dataContext.store(stream);
      
      // In a parameter phase the given bytes are dropped and the form values are saved instead, so
      // parameterForm must be set then.
      if(currentState == CurrentState.INPUT_PARAMETERS
          || currentState == CurrentState.OUTPUT_PARAMETERS)
      {
        Map<String,ParameterValue> savedState = parameterForm.saveState();
        stream.writeObject(savedState);
      }
      else
      {
        stream.writeObject(executionMode);

        // Null inner state is written as length -1, matching the check in restore.
        if(applicationState == null)
          stream.writeInt(-1);
        else
        {
          stream.writeInt(applicationState.length);
          stream.write(applicationState);
        }
      }
      
      stream.close();
      runtimeEnvironment.setApplicationState(out.toByteArray());
    }
    catch(IOException e)
    {
      String message = String.format("IOException encountered while serialising Activity '%s'",
          activityInstance);
      logger.log(Level.SEVERE, message, e);
      
      throw new ApplicationEnvironmentException(message, 0, e);
    }
  }

  @Override
  public void setSavepoint(String savepoint, boolean flush)
  {
    checkValidExecutorThread();
    runtimeEnvironment.setSavepoint(savepoint, flush);
  }
  
  /**
   * Before getInnerSessionContext has run the recorded thread is null, so every check fails.
   */
  private void checkValidExecutorThread() throws InvalidExecutorThreadException
  {
    if (!Thread.currentThread().equals(thread))
    {
      logger.severe("Invalid Executor Thread: "+Thread.currentThread().getName());
      throw new InvalidExecutorThreadException();
    }
  }
}
