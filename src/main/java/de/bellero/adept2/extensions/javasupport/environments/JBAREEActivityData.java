/*
 * Converts activity parameter values between Java objects and user-defined-type values, adding
 * handling for byte arrays on top of the inherited conversions. objectToUserdefined copies a
 * byte[] into a new ADEPT2UDTValue tagged with the parameter's UDT name, and hands any other value
 * to the superclass. userdefinedToNativeTypedValue deserialises the object held in a UDTValue and
 * adds it to the inherited closeables collection when it is AutoCloseable. A failure to write or
 * read the stream, or to find the class, is raised as an ApplicationFailedException or
 * ApplicationEnvironmentException whose message names the parameter.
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

public class JBAREEActivityData extends GJMEEActivityData
{
    /**
     * Only passes its arguments on; all state is held by the superclass.
     */
    public JBAREEActivityData( ActivityInstance activityInstance, DataContext dc, Logger logger )
    {
        super( activityInstance, dc, logger );
    }

    /**
     * Converts a byte array into a UDTValue; other values are converted as usual.
     */
    @Override
    public UDTValue objectToUserdefined( Object objectValue,
                                         ProcessModelParameter pmp,
                                         boolean inputParam )
    {
        try
        {
            // only a byte array is converted here, anything else goes the usual way
            if( !( objectValue instanceof byte[] ) )
                throw new IllegalArgumentException();
            // create a new byte array and copy the data over
            byte[] byteArr = new byte[Array.getLength( objectValue )];
            for( int i = 0; i < byteArr.length; ++i )
                byteArr[i] = Array.getByte( objectValue, i );
            // create the new UDTValue
            return new ADEPT2UDTValue( byteArr, pmp.getUDTName() );
        }
        catch( IOException e )
        {
            // Reached when constructing the ADEPT2UDTValue fails; %1$s becomes the parameter name,
            // e.g. 'myParam'.
            String msg = "Unable to create a UDTValue ('%1$s') from a byte array, an IOException occurred.";
            msg = String.format( msg, pmp.getName() );
            throw new ApplicationFailedException( msg,
                                                  "ADEPT2:ExecEnvironment:UDTStreamWritingFailed",
                                                  890000 );
        }
        catch( IllegalArgumentException e )
        {
            // not a byte array -> continue normal processing
            return super.objectToUserdefined( objectValue, pmp, inputParam );
        }
    }

    /**
     * Deserialises the object stored in the UDTValue and registers it for
     * closing if it is closeable.
     */
    public Object userdefinedToNativeTypedValue( UDTValue udtValue,
                                                 ProcessModelParameter pmp,
                                                 boolean inputParam )
    {
        Object value;
        // The try-with-resources closes the stream before the value is inspected, so the stream
        // itself is never registered in closeables.
        try( ObjectInputStream ois = new ComponentObjectInputStream( udtValue.getInputStream() ) )
        {
            value = ois.readObject();
        }
        catch( IOException e )
        {
            String msg = "Unable to convert the value of a UDTValue ('%1$s') to an object because an IOException occurred when reading from the input stream.";
            msg = String.format( msg, pmp.getName() );
            throw new ApplicationFailedException( msg,
                                                  "ADEPT2:ExecEnvironment:UDTInputStreamReadingFailed",
                                                  810000 );
        }
        catch( ClassNotFoundException e )
        {
            String msg = "Unable to convert the value of a UDTValue ('%1$s') to an object because the corresponding class is not found.";
            msg = String.format( msg, pmp.getName() );
            throw new ApplicationEnvironmentException( msg, -402200L );
        }
        // A closeable value is added to the inherited closeables collection. Any other value, a
        // stored null included, is returned as read without being registered.
        if( value instanceof AutoCloseable )
            closeables.add( (AutoCloseable)value );
        return value;
    }
}
