/*
 * Adapts argument conversion for user-defined values. A byte array passed to or returned from a
 * method becomes a UDT value directly, and a UDT value becomes a Java object by deserializing its
 * stream. All other cases go to the inherited GJMEEActivityData conversions. Deserialized objects
 * that need closing are recorded in the inherited closeables collection.
 */
package de.bellero.adept2.extensions.javasupport.environments;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.ComponentObjectInputStream;
import de.bellero.adept2.model.runtimeenvironment.DataContext;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Array;
import java.util.logging.Logger;

/**
 * The JBA-specific version of the activity data, which implement custom conversion methods between method
 * parameters and client-stubs
 *
 */
public class JBAREEActivityData extends GJMEEActivityData
{

    /**
     * Constructor.
     * @param activityInstance The instance being executed
     * @param dataContext The data context to use
     * @param logger The logger to use.
     */
    public JBAREEActivityData(ActivityInstance activityInstance,
            DataContext dataContext, Logger logger)
    {
        super(activityInstance, dataContext, logger);
    }

    @Override
    public UDTValue objectToUserdefined(final Object value,
            final ProcessModelParameter parameter, boolean output)
    {
        UDTValue ret;
        try
        {
            // Throws an IllegalArgumentException if the value is no byte
            // array, in that case the generic implementation is used.
            if (!(value instanceof byte[]))
            {
                throw new IllegalArgumentException();
            }
            // The bytes are copied element by element into a new array, so the caller's array is
            // not the one handed to the UDT value.
            byte[] byteArray = new byte[Array.getLength(value)];
            for (int i = 0; i < byteArray.length; ++i)
            {
                byteArray[i] = Array.getByte(value, i);
            }
            // The parameter's UDT name is attached to the bytes; an IOException while building the
            // value becomes the ApplicationFailedException below.
            ret = new ADEPT2UDTValue(byteArray, parameter.getUDTName());
        }
        catch(IOException ioe)
        {
            String msg =
                    "Unable to create a UDTValue ('%1$s') from a byte array, "
                            + "an IOException occurred.";
            msg = String.format(msg, parameter.getName());
            throw new ApplicationFailedException(
                    msg,
                    "ADEPT2:ExecEnvironment:UDTStreamWritingFailed",
                    890000);
        }
        catch(IllegalArgumentException iae)
        {
            ret = super.objectToUserdefined(value, parameter, output);
        }
        return ret;
    }

    /**
     * Deserializes with ComponentObjectInputStream, and try-with-resources closes the stream
     * before the result is returned. An unreadable stream fails the application, while an unknown
     * class raises an environment error.
     */
    @Override
    public Object userdefinedToNativeTypedValue(final UDTValue value,
            final ProcessModelParameter parameter, final boolean output)
    {
        Object ret;
        try (ObjectInputStream ois =
                new ComponentObjectInputStream(value.getInputStream()))
        {
            ret = ois.readObject();
        }
        catch(IOException ioe)
        {
            String msg =
                    "Unable to convert the value of a UDTValue ('%1$s') to an object because an IOException occurred when reading from the input stream.";
            msg = String.format(msg, parameter.getName());
            throw new ApplicationFailedException(
                    msg,
                    "ADEPT2:ExecEnvironment:UDTInputStreamReadingFailed",
                    810000);
        }
        catch(ClassNotFoundException cnfe)
        {
            String msg =
                    "Unable to convert the value of a UDTValue ('%1$s') to an object because the corresponding class is not found.";
            msg = String.format(msg, parameter.getName());
            throw new ApplicationEnvironmentException(msg, -402200);
        }
        // Objects that need closing are kept in the inherited closeables collection instead of
        // being closed here, since they are returned for use by the caller.
        if(ret instanceof AutoCloseable)
        {
            this.closeables.add((AutoCloseable) ret);
        }
        return ret;
    }

}
