/*
 * Converts values between Java method calls and user-defined (UDT) process data. Results that are
 * byte arrays are copied into a new ADEPT2UDTValue under the parameter's UDT name, and every other
 * result goes to the superclass conversion. In the other direction, the UDT content is read back
 * as a serialised object. If that reading fails with an IOException, the raw byte array is handed
 * to the method instead. A class that cannot be found is logged and turned into an
 * ApplicationEnvironmentException.
 */
package de.bellero.adept2.extensions.javasupport.environments;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ComponentObjectInputStream;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.logging.Level;

/**
 * A generic Java method execution environment which writes byte-array results into user-defined values and reads
 * user-defined values as serialised objects (or as raw byte arrays, if they cannot be deserialised).
 */
public class JavaByteArrayReturnEE extends GenericJavaMethodExecutionEnvironment
{
    /**
     * Constructor of {@link JavaByteArrayReturnEE}.
     * 
     * @param activityInstance
     *            The activity instance associated with this ExecutionEnvironment.
     */
    public JavaByteArrayReturnEE(ActivityInstance activityInstance)
    {
        super(activityInstance);
    }

    @Override
    protected UDTValue objectToUserdefined(Object value, ProcessModelParameter parameter, boolean output)
    {
        UDTValue ret;
        // test if output is of type byte[]
        if (value instanceof byte[])
        {
            // Copying element by element into a freshly allocated array means the UDT never shares
            // the array object returned by the method.
            byte[] byteArray = new byte[Array.getLength(value)];
            // copy values
            for (int i = 0; i < byteArray.length; i++)
            {
                byteArray[i] = Array.getByte(value, i);
            }
            // Only the parameter's UDT name is used here, and the output flag is not consulted in
            // this branch.
            ret = new ADEPT2UDTValue(parameter.getUDTName(), byteArray);
            
        } else
        {
            ret = super.objectToUserdefined(value, parameter, output);
        }
        return ret;
    }

    @Override
    protected Object userdefinedToNativeTypedValue(UDTValue value, ProcessModelParameter parameter, boolean output)
    {
        Object ret;
        try
        {
            // Any IOException while opening or reading the stream falls through to the raw-bytes
            // branch, so a byte[] parameter still receives UDT content that is not a serialised
            // object.
            ComponentObjectInputStream ois = new ComponentObjectInputStream(value.getValueAsStream());
            ret = ois.readObject();
            
        } catch (IOException e)
        {
            ret = value.getValueAsArray();
            
        } catch (ClassNotFoundException cnfe)
        {
            String errorMessage = String.format("Unable to convert the value of a UDTValue ('%1$s') "
                    + "to an object because the corresponding class is not found.", parameter.getName());
            logger.log(Level.SEVERE, errorMessage, cnfe);
            // Unlike the IOException case there is no fallback here, and the activity aborts with
            // this code.
            throw new ApplicationEnvironmentException(errorMessage, -402200L);
        }
        return ret;
    }

}
