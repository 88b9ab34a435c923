/*
 * Wraps one ExecutableComponent, whose class is named by the "ComponentURI" configuration entry
 * and instantiated by reflection, and forwards the lifecycle calls to it. The constructor creates
 * the component right away. init or initResume then stores the session context and, for a resume,
 * the savepoint. run uses that context to start the inner component with init or initResume, runs
 * it, and clears the context in finish. The control calls from close through commit pass straight
 * to the inner component. run needs a prior init or initResume, and after a normal finish it needs
 * another one before it can run again.
 */
package de.bellero.adept2.core.runtimemanager.executionenvironments;

import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Vote;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;
import de.bellero.adept2.model.runtimeenvironment.IsNotSupportedException;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;

/**
 * {@link ExecutionEnvironment} implementation. 
 * Loads a single {@link ExecutableComponent}. 
 */
public class IDExecutionEnvironment extends ExecutionEnvironment {
    
    /** The wrapped {@link ExecutableComponent} that is executed. */
    protected ExecutableComponent innerComponent;
    /** The wrapped {@link SessionContext}. */
    protected SessionContext innerSessionContext;
    /** Tells us if it is a resumed activity or not. */
    protected boolean resume = false;
    /** Contains the Savepoint for a resumed activity. */
    protected String savepoint;
    
    /**
     * Instantiates a new id execution environment.
     *
     * @param actInstance the act instance
     */
    public IDExecutionEnvironment(ActivityInstance actInstance) {
        super(actInstance);
        // The component is created eagerly, so a bad class name or a class that cannot be
        // instantiated fails construction with ApplicationEnvironmentException, before init is
        // ever called.
        innerComponent = getComponentToExecute(actInstance);
        logger.info(String.format("Inner Component to be executed: %s", innerComponent.getClass().getName()));
    }

    /**
     * Retrieves class of the configured inner component and creates an new instance of it.
     * 
     * @param actInstance the {@link ActivityInstance} which is to be executed
     * @return A new instance of the class stated at the configuration parameter "ComponentURI" 
     */
    protected ExecutableComponent getComponentToExecute(ActivityInstance actInstance) {
        // The configured value is used as a fully qualified class name.
        String componentURI = actInstance.getConfiguration().getString("ComponentURI");
        
        logger.severe("QA Notice: Used ComponentURI which is deprecated.");

        logger.info(String.format("Trying to get Instance for Class '%s'", componentURI));
        
        Class<?> clazz;
        try {
            // getClass() returns the runtime class, so a subclass resolves the name through its
            // own class loader.
            clazz = getClass().getClassLoader().loadClass(componentURI);
        } catch (ClassNotFoundException e) {
            String message = String.format("Could not find the an implementation for the inner Component '%s' "
                    + "(ActivityInstance: '%s').", componentURI, actInstance.getName());
            logger.log(Level.SEVERE, message, e);
            throw new ApplicationEnvironmentException(message, 0L, e);
        }
        
        // Checked before any constructor lookup, so a class of the wrong type fails here with a
        // clear message instead of a ClassCastException at the cast below.
        if(!ExecutableComponent.class.isAssignableFrom(clazz)) {
            String message = String.format("The configured class ('%s') for the ActivityInstance '%s' does not implement the "
                    + "ExecutableComponent interface!", clazz.getName(), actInstance.getName());
            logger.severe(message);
            throw new ApplicationEnvironmentException(message, 0L);
        }
        
        Constructor<?> constructor;
        // getConstructor only finds a public constructor with no parameters, so a class with only
        // parameterised or non-public constructors ends in the NoSuchMethodException branch.
        try {
            // find default constructor
            constructor = clazz.getConstructor();
        } catch (SecurityException e) {
            String message = String.format("SecurityException while trying to get the required empty constructor for '%s'.",
                            clazz.getName());
            logger.log(Level.SEVERE, message, e);
            throw new ApplicationEnvironmentException(message, 0L, e);
        } catch (NoSuchMethodException e) {
            String message = String.format("No empty public constructor found for '%s'.", clazz.getName());
            logger.log(Level.SEVERE, message, e);
            throw new ApplicationEnvironmentException(message, 0L, e);
        }
        
        try{
            // Each reflection failure below is logged and rethrown as
            // ApplicationEnvironmentException with the original exception as its cause, and
            // IllegalAccess, IllegalArgument and InvocationTarget failures each carry their own
            // error code.
            return (ExecutableComponent)constructor.newInstance();
        } catch (IllegalAccessException e) {
            String message = String.format("An IllegalAccessException occurred while trying to instantiate '%s'!\n"
                    + "The empty constructor needs public access.", clazz.getName());
            logger.log(Level.SEVERE, message, e);
            throw new ApplicationEnvironmentException(message, 1100002L,  e);
        } catch (IllegalArgumentException e) {
            String message = String.format("An IllegalArgumentException occurred while calling the empty constructor for class '%s'!",
                    clazz.getName());
            logger.log(Level.SEVERE, message, e);
            throw new ApplicationEnvironmentException(message, 1100001L, e);
        } catch (InstantiationException e) {
            String message = String.format("InstantiationException while trying to instantiate class '%s'!\n"
                    + "Configured interface or abstract class? Compile errors? No usable constructor?", clazz.getName());
            logger.log(Level.SEVERE, message, e);
            throw new ApplicationEnvironmentException(message, 0L, e);
        } catch (InvocationTargetException e) {
            String message = String.format("An exception occurred while calling the empty constructor for class '%s'.", clazz.getName());
            logger.log(Level.SEVERE, message, e);
            throw new ApplicationEnvironmentException(message, 1100003L, e);
        }
    }


    @Override
    public void init(SessionContext sessContext) {
        super.init(sessContext);
        // A non-null value here is what run checks to know that initialisation has happened.
        innerSessionContext = sessContext;
    }
    
    @Override
    public void initResume(String savepointId, SessionContext sessContext) {
        // Reuses init so the context is stored the same way, and then marks the resume. The
        // savepoint is only handed to the component later, when initialise runs.
        init(sessContext);
        resume = true;
        savepoint = savepointId;
    }

    @Override
    public void run() {
       // Fails fast if run is called before init or initResume, or again after a finished run,
       // because finish clears the context.
       if (innerSessionContext != null) {
           // Must run before innerComponent.run so the component has its session context, or its
           // savepoint if resuming.
           initialise();
           try {
               innerComponent.run();
           } catch (ApplicationEnvironmentException aee) {
               // wrapped invocation, just log, but rethrow
               logger.log(Level.SEVERE, String.format("ApplicationEnvironmentException occurred in inner Component at '%s'. Setting application failed (%s).", 
                       activityInstance.getName(), aee.getErrorCode()), aee);
               // The exception is rethrown unchanged so the caller still sees its type and error
               // code. These two catch clauses must come before the RuntimeException one, or that
               // broader clause would make them unreachable.
               throw aee;
           } catch (ApplicationFailedException afe) {
               // wrapped invocation, just log, but rethrow
               logger.log(Level.SEVERE, String.format("ApplicationFailedException occurred in inner Component at '%s'. Setting application failed (%s).", 
                       activityInstance.getName(), afe.getErrorCode()), afe);
               throw afe;
           } catch (RuntimeException re) {
               // RuntimeException without any details. To prevent this, use ApplicationEnvironmentException or ApplicationFailedException 
               logger.log(Level.SEVERE, String.format("RuntimeException '%3$s' occurred in inner Component at '%1$s'. Setting application failed (%2$s).",
                       activityInstance.getName(), 1600000L, re), re);
               throw re;
           }
           // Only reached on normal completion. If the component throws, finish is skipped and the
           // session context stays set.
           finish();
       } else {
           String message = String.format("'%s' does not have a valid session context before executing.", activityInstance.getName());
           logger.severe(message);
           // Thrown when no context is present, carrying the error ID string and code -300000.
           throw new ApplicationFailedException(message, "ADEPT2:ComponentExecutor:ApplicationEnvironmentException",
                   -300000L);
       }
    }

    @Override
    public boolean close() {
        // The result is exactly the inner component's answer, and the same holds for reset,
        // signal, suspend and kill below.
        return innerComponent.close();
    }

    @Override
    public boolean reset() {
        return innerComponent.reset();
    }

    @Override
    public boolean signal(int signal) {
        return innerComponent.signal(signal);
    }

    @Override
    public boolean suspend() {
        return innerComponent.suspend();
    }
    
    @Override
    public boolean kill() {
        return innerComponent.kill();
    }

    @Override
    public Vote prepareCommit() throws IsNotSupportedException {
        // Any IsNotSupportedException from the inner component propagates unchanged, as it does
        // for rollback and commit.
        return innerComponent.prepareCommit();
    }

    @Override
    public boolean rollback() throws IsNotSupportedException {
        return innerComponent.rollback();
    }
    

    @Override
    public void commit() throws IsNotSupportedException {
        innerComponent.commit();
    }
    
    /**
     * Initializes the inner {@link ExecutableComponent}.
     */
    protected void initialise(){
        logger.info(String.format("Execution of inner Component of ActivityInstance '%s'"
				+ "initialised.", activityInstance.getName()));
        // The resume flag set by initResume decides whether the component restores from the stored
        // savepoint or starts fresh.
        if (resume) {
        	logger.info("Restoring application state of '" + activityInstance.getName() + "'.");
            innerComponent.initResume(savepoint, innerSessionContext);
		} else {
		    innerComponent.init(innerSessionContext);
		}
    }
    
    /**
     * Finishes the execution of the inner {@link ExecutableComponent}.
     */
    protected void finish(){
        // Clearing the context after logging means any further run must be preceded by a fresh
        // init or initResume.
        logger.info(String.format("Execution of inner Component of ActivityInstance '%s'"
        		+ " finished.", activityInstance.getName()));        
        // Unset the session context
        innerSessionContext = null;
    }
}
