/*
 * Execution environment that behaves like GenericJavaMethodExecutionEnvironment but creates
 * JBAREEActivityData, so value conversion for its activities goes through that class. The
 * constructor only passes the activity instance to the superclass.
 */
package de.bellero.adept2.extensions.javasupport.environments;

import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.DataContext;

import java.util.logging.Logger;

/**
 * 
 * Provides ExecutionEnvironment for Java-Byte arrays are used as output parameter values of Java methods and have to 
 * be translated to exploitable ADEPT2 values, i.e., instances of
 * {@link de.bellero.adept2.model.datamanagement.ADEPT2UDTValue}. 
 */
public class JavaByteArrayReturnEE extends GenericJavaMethodExecutionEnvironment
{
    public JavaByteArrayReturnEE( ActivityInstance activityInstance )
    {
        super( activityInstance );
    }
    
    /**
     * This method instantiates a JBAREEActivityData object by
     * associating the passed <code>DataContext</code> to the promoted
     * <code>ActivityInstance</code>.
     * 
     * @param dc
     *        the <code>DataContext</code> assigned to the
     *        <code>ActivityInstance</code> promoted.
     * 
     * @return the created <code>ActivityData</code> for this
     *         <code>ActivityInstance</code>.
     */
    @Override
    protected ActivityData createActivityData( ActivityInstance ai, DataContext dc, Logger l )
    {
        // The instance, data context and logger are passed through unchanged, and a new object is
        // built on every call.
        return new JBAREEActivityData( ai, dc, l );
    }
}
