/*
 * Runs an activity by calling a Java method through reflection. run reads the class and method
 * names from the activity configuration. It then checks that output parameters bound to method
 * arguments have matching user-defined input parameters. Next it creates an instance with a public
 * no-argument constructor when one exists, invokes the method, and hands the result and the
 * arguments to the activity data before reporting the application closed. Reflection failures
 * become ApplicationFailedException and configuration errors ApplicationEnvironmentException. The
 * lifecycle callbacks all return false.
 */
package de.bellero.adept2.extensions.javasupport.environments;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**************************************************
 * The class <code>GenericJavaMethodExecutionEnvironment</code> represents a
 * generic execution environment for running Java code by using reflection.
 **************************************************/
public class GenericJavaMethodExecutionEnvironment extends ExecutionEnvironment
{
    /* Java methods are supported by ADEPT2 as activity operations of kind "Generic Java Operation". */
    public final static String GENERIC_JAVA_OPERATTION_NAME = "Generic Java Operation";

    /** The implicit parameter associated with the fully qualified name of the java class */
    public final static String ATC_CLASS_NAME = "ClassName";

    /** The implicit parameter associated with the name of the java method */
    public final static String ATC_METHOD_NAME = "MethodName";

    /** The implicit parameter associated with the number position of output parameter */
    public final static String PATC_POSITION = "position";

    /** The parameter configuration key holding the native Java data type of a parameter. */
    public final static String PATC_NATIVE_DATA_TYPE = "NativeDataType"; 

    /**************************************************
     * Constructor where the parent <code>ActivityInstance</code> of the
     * current <code>ActivityData</code> are passed over.
     **************************************************/
    public GenericJavaMethodExecutionEnvironment( ActivityInstance ai )
    {
        // actData, sessionContext, activityInstance and logger, used below, are inherited from the
        // base class.
        super( ai );
    }

    /**************************************************
     * This method instantiates a GJMEEActivityData object by
     * associating the passed <code>DataContext</code> to the promoted
     * <code>ActivityInstance</code>.
     * 
     * @param dc
     *            the <code>DataContext</code> assigned to the
     *            <code>ActivityInstance</code> promoted.
     * 
     * @return the created <code>ActivityData</code> for this
     *         <code>ActivityInstance</code>.
     **************************************************/
    protected ActivityData createActivityData( ActivityInstance ai,
                                               DataContext dc,
                                               Logger l )
    {
        // Each activity gets a GJMEEActivityData, which supplies the input types and values and
        // receives the outputs in run.
        return new GJMEEActivityData( ai, dc, l );
    }

    /**************************************************
     * Loads the configured class, invokes the configured method with the
     * input values and writes the output values.
     **************************************************/
    public void run()
    {
        // The runtime environment is fetched up front so it can be told once the call has
        // completed.
        Object res = null;
        RuntimeEnvironment re = sessionContext.getRuntimeEnvironment();

        // The class name must be configured; the method name falls back to the activity's
        // operation name when absent.
        String className = actData.requireConfString( ATC_CLASS_NAME );
        String methodName = actData.getConfString( ATC_METHOD_NAME, activityInstance.getOperationName() );

        Object javaObject = null;
        // ptypes and opParams line up index by index: ptypes[i] selects the overload and
        // opParams[i] is passed as argument i.
        Class[] ptypes = actData.getInputTypes();
        Object[] opParams = actData.getInputValues();

        // Check output parameters
        checkOutputParameterTypes( ptypes.length );

        // The output check above runs outside this try. Its ApplicationEnvironmentException
        // therefore reaches the caller unchanged, and no class is loaded when it fails.
        try
        {
            Class< ? > cField = Class.forName( className );
            // getMethod finds public methods only, inherited ones included, and needs exact
            // parameter types: a method taking int is not found for Integer.class.
            Method mField = cField.getMethod( methodName, ptypes );
            try
            {
                // Construction failures are only logged, leaving javaObject null so that a static
                // method can still be called.
                javaObject = createObject( cField, ptypes, opParams );
            }
            catch ( IllegalAccessException iae )
            {
                String errorMessage = "Insufficient rights to access constructor for '" + className
                        + "'. Trying to call method statically.";
                // All three construction failures are handled the same way: log at SEVERE and
                // continue with no instance.
                logger.log( Level.SEVERE, errorMessage, iae );
            }
            catch ( InstantiationException ie )
            {
                String errorMessage = "Class '" + className + "' cannot be instantiated. Trying "
                        + "to call method statically.";
                logger.log( Level.SEVERE, errorMessage, ie );
            }
            catch ( InvocationTargetException ite )
            {
                String errorMessage = "Constructor of class '" + className + "' threw an '" + ite
                        + "'. Trying to call method statically.";
                logger.log( Level.SEVERE, errorMessage, ite );
            }
            // An instance method without an instance stops here. The IllegalArgumentException is
            // caught below and reported as a missing instance.
            if ( javaObject == null && !Modifier.isStatic( mField.getModifiers() ) )
            {
                throw new IllegalArgumentException( "No instance available for non-static method." );
            }
            // For a static method javaObject is ignored, null or not. Method.invoke also throws
            // IllegalArgumentException for a wrong argument count or type, which ends in the same
            // handler.
            res = mField.invoke( javaObject, opParams );

            // The result and the argument array, whose objects the method may have changed, go to
            // the activity data to be written to the outputs.
            actData.writeOutputValues( res, opParams );
            actData.closeUnknown( opParams );

            // Reached only after a successful call and output write; every failure path skips it.
            re.applicationClosed();
        }
        catch ( ClassNotFoundException cnfe )
        {
            String errorMessage = "Java class '" + className + "' not found in classpath. " + "Application failed.";
            logger.log( Level.SEVERE, errorMessage, cnfe );
            // Each reflection failure is logged and rethrown as ApplicationFailedException with
            // its own tag and numeric code, keeping the original exception as cause.
            throw new ApplicationFailedException( errorMessage, "ADEPT2:GenericJavaMethodExecEnvironment:ClassNotFound",
                                                  0L, cnfe );
        }
        catch ( NoSuchMethodException nsme )
        {
            String errorMessage = String.format( "Java method '%1$s.%2$s' does not exist with the specified parameters. Application failed.",
                                                 className,
                                                 methodName );
            logger.log( Level.SEVERE, errorMessage, nsme );
            throw new ApplicationFailedException( errorMessage,
                                                  "ADEPT2:GenericJavaMethodExecEnvironment:NoSuchMethod",
                                                  1100000L, nsme );
        }
        catch ( IllegalArgumentException iae )
        {
            String errorMessage = String.format( "The method '%1$s.%2$s' does not have a valid instance to be called on. Application failed.",
                                                 className,
                                                 methodName );
            logger.log( Level.SEVERE, errorMessage, iae );
            throw new ApplicationFailedException( errorMessage,
                                                  "ADEPT2:GenericJavaMethodExecEnvironment:IllegalArgument",
                                                  1100001L, iae );
        }
        catch ( IllegalAccessException iae )
        {
            String errorMessage = String.format( "Insufficient rights to access '%1$s.%2$s'. Application failed.",
                                                 className,
                                                 methodName );
            logger.log( Level.SEVERE, errorMessage, iae );
            throw new ApplicationFailedException( errorMessage,
                                                  "ADEPT2:GenericJavaMethodExecEnvironment:IllegalAccess",
                                                  1100002L, iae );
        }
        catch ( InvocationTargetException ite )
        {
            String errorMessage = String.format( "Method '%1$s.%2$s' threw an InvocationTargetException. Application failed.",
                                                 className,
                                                 methodName );
            logger.log( Level.SEVERE, errorMessage, ite );
            throw new ApplicationFailedException( errorMessage,
                                                  "ADEPT2:GenericJavaMethodExecEnvironment:InvocationTarget",
                                                  1100003L, ite );
        }
    }

    /**************************************************
     * Closes the current activityInstance. Called by the runtime system when
     * the execution of an activity finished with success.
     * 
     * @return false
     **************************************************/
    public boolean close()
    {
        return false;
    }

    /**************************************************
     * Resets the current {@link ActivityInstance}. Called by the runtime system
     * when an already started activity is reset.
     * 
     * @return <b>true</b> if the {@link ActivityInstance} was successfully
     *         resetted, <b>false</b> otherwise.
     **************************************************/
    public boolean reset()
    {
        return false;
    }

    /**************************************************
     * Signals the current {@link ActivityInstance}. Called by the runtime
     * system when a signal occured and the corresponding activity is running.
     * 
     * @param code
     *            the currently issued signal code.
     * @return <b>true</b> if the {@link ActivityInstance} was successfully
     *         signaled, <b>false</b> otherwise.
     **************************************************/
    public boolean signal( int code )
    {
        return false;
    }

    /**************************************************
     * Suspends the current {@link ActivityInstance}. Called by the runtime
     * system when the execution of an activity finished with failure.
     * 
     * @return <b>true</b> if the {@link ActivityInstance} was successfully
     *         suspended, <b>false</b> otherwise.
     **************************************************/
    public boolean suspend()
    {
        return false;
    }

    /** Kills the current {@link ActivityInstance}. */
    public boolean kill()
    {

        return false;
    }
    

    /**
     * Check output parameters of referred java method.
     * 
     * @param numberOfOperationParameters
     *            the number of parameters of the java method.
     */
    protected void checkOutputParameterTypes( int numberOfOperationParameters )
    {
        // Walks every output parameter of the activity; the first failing check aborts the run.
        Iterator< ProcessModelParameter > it = actData.getOutputParams().iterator();
        while ( it.hasNext() )
        {
            ProcessModelParameter outputPatc = it.next();
            // Attribute POSITION
            String pos = outputPatc.getConfiguration().getString( PATC_POSITION );
            if ( pos != null )
            {
                // A position that is not a number throws NumberFormatException out of run.
                int position = Integer.parseInt( pos );
                // Only positions 1 to n refer to method arguments. The result at 0, virtual
                // parameters at -1 and positions beyond the argument count are not checked. With
                // two arguments, an output at position 2 named "list" needs a user-defined input
                // named "list".
                if ( position > 0 && position <= numberOfOperationParameters )
                {
                    String parameterName = outputPatc.getName() ;
                    // An output bound to an argument must be user-defined; any other type stops
                    // the activity with code 1100004.
                    if ( outputPatc.getDataType() != ProcessConstants.AdeptDataType.USERDEFINED )
                    {
                        String errorMessage = String.format( "Output parameter '%1s' must be of type AdeptDataType.USERDEFINED",
                                                             parameterName );
                        logger.log( Level.SEVERE, errorMessage );
                        throw new ApplicationEnvironmentException( errorMessage,
                                                                   1100004L );
                    }
                    // Check input parameters
                    ProcessModelParameter correspondingInputParameter = actData.getInputParam( parameterName );
                    // The input parameter is looked up by the output's name, so both must carry
                    // the same name.
                    if ( correspondingInputParameter == null )
                    {
                        String errorMessage = "For the output parameter '" + parameterName
                                + "' does not exist a corresponding input parameter. This "
                                + "is illegal for a Java-method.";
                        logger.log( Level.SEVERE, errorMessage );
                        throw new ApplicationEnvironmentException( errorMessage,
                                                                   1100005L );
                    }
                    pos = correspondingInputParameter.getConfiguration().getString( PATC_POSITION );
                    int correspondingPosition = - 1;
                    if ( pos != null )
                    {
                        correspondingPosition = Integer.parseInt( pos );
                    }
                    else
                    {
                        logger.info( "No position set for parameter " + correspondingInputParameter.getName() );
                    }
                    // This comparison takes effect only when assertions are enabled. A missing
                    // input position stays -1 and then never matches.
                    assert ( correspondingPosition == position ) : String.format( "The output parameter '%1s' "
                            + "and its corresponding input parameter have different positions!",parameterName );

                    // Corresponding Input parameter type
                    if ( correspondingInputParameter.getDataType() != ProcessConstants.AdeptDataType.USERDEFINED )
                    {
                        // The matching input must be user-defined too; this case uses code 1100004
                        // as well.
                        String errorMessage = String.format( "The corresponding input parameter to the "
                                + "output parameter '%1s' must be of type AdeptDataType.USERDEFINED!",
                                                             parameterName );
                        logger.log( Level.SEVERE, errorMessage );
                        throw new ApplicationEnvironmentException( errorMessage,
                                                                   1100004L );
                    }
                }
            }
            else
            {
                // Outputs without a position are only logged and skipped.
                logger.info( "No position set for parameter " + outputPatc.getName() );
            }
        }
    }
    
    /**
     * Creates an object of the given class by its public default constructor.
     * 
     * @param cField
     *            class of which an object should be created.
     * @param ptypes
     *            the parameter types.
     * @param parameters
     *            the parameters.
     * @return the object created or <code>null</code> if the class has no
     *         public default constructor.
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    protected Object createObject( Class< ? > cField,
                                   Class< ? >[] ptypes,
                                   Object[] parameters ) throws InstantiationException, IllegalAccessException,
            InvocationTargetException
    {
        Object result;
        Constructor< ? > cons = null;
        try
        {
            // try default constructor
            cons = cField.getConstructor();
            // Only the public no-argument constructor is tried. Exceptions from it propagate to
            // run, which logs them.
            result = cons.newInstance();
        }
        catch ( NoSuchMethodException nsme )
        {
            // A missing constructor is not an error: null tells run to try a static call.
            result = null;
        }
        return result;
    }
}
