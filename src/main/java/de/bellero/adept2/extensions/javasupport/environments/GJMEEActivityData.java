/*
 * Maps process parameters to Java types and values for the generic Java method execution
 * environment. The mapping is driven by an optional native data type string, read from each
 * parameter's configuration under GenericJavaMethodExecutionEnvironment.PATC_NATIVE_DATA_TYPE.
 * getCorrespondingJavaClass chooses the Java class for a parameter. The ...ToNativeTypedValue
 * methods turn stored integer, float and date values into that type, and the objectTo... methods
 * turn native values back into Long, Double or Date. Every method falls back to the ActivityData
 * implementation when no native type is found.
 */
package de.bellero.adept2.extensions.javasupport.environments;

import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.util.time.CalendarTools;

import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

public class GJMEEActivityData extends ActivityData
{
    public GJMEEActivityData( ActivityInstance activityInstance,
                              DataContext dc,
                              Logger logger )
    {
        super( activityInstance, dc, logger );
    }

    /**
     * Callers treat a null result as "no native type configured" and then defer to the superclass.
     */
    private String getNativeDataType( Parameter parameter,
                                      boolean runtime )
    {
        return parameter.getConfiguration().getString( GenericJavaMethodExecutionEnvironment.PATC_NATIVE_DATA_TYPE );
    }

    @Override
    public Class< ? > getCorrespondingJavaClass( Parameter parameter,
                                                 boolean runtime )
    {
        Class< ? > result;
        // The native data type configured for the parameter, if any.
        String nativeDataType = getNativeDataType( parameter, runtime );
        String dataType = null;
        if ( nativeDataType == null )
        {
            // Without a native type, the name of the parameter's data type is used instead; it
            // matches below only if it equals a primitive keyword or a loadable class name,
            // otherwise the ClassNotFoundException path hands the decision to the superclass.
            dataType = parameter.getDataType().name();
        }
        else
        {
            dataType = nativeDataType;
        }
        // Primitives:
        if ( dataType.equals( "boolean" ) )
        {
            // Only the exact lowercase keywords map to primitive class objects such as
            // boolean.class; "Boolean" or "java.lang.Boolean" fall through to Class.forName
            // instead.
            result = Boolean.TYPE;
        }
        else if ( dataType.equals( "char" ) )
        {
            result = Character.TYPE;
        }
        else if ( dataType.equals( "byte" ) )
        {
            result = Byte.TYPE;
        }
        else if ( dataType.equals( "short" ) )
        {
            result = Short.TYPE;
        }
        else if ( dataType.equals( "int" ) )
        {
            result = Integer.TYPE;
        }
        else if ( dataType.equals( "long" ) )
        {
            result = Long.TYPE;
        }
        else if ( dataType.equals( "float" ) )
        {
            result = Float.TYPE;
        }
        else if ( dataType.equals( "double" ) )
        {
            result = Double.TYPE;
        }
        else
        {
            // Declared classes:
            try
            {
                // Class.forName needs a fully qualified name: "java.lang.Integer" yields
                // Integer.class, while the short form "Integer" throws ClassNotFoundException and
                // is resolved by the superclass.
                result = Class.forName( dataType );
            }
            catch ( ClassNotFoundException e )
            {
                result = super.getCorrespondingJavaClass( parameter, runtime );
            }
        }
        return result;
    }

    @Override
    public Object integerToNativeTypedValue( Long integer,
                                             ProcessModelParameter pmp,
                                             boolean inputParam )
    {
        Object result;
        String nativeDataType = getNativeDataType( pmp, inputParam );
        // Unlike getCorrespondingJavaClass, the conversions accept the primitive keyword, the
        // simple wrapper name and the qualified wrapper name alike, so "int", "Integer" and
        // "java.lang.Integer" all produce an Integer.
        if ( nativeDataType != null )
        {
            if ( nativeDataType.equals( "boolean" ) || nativeDataType.equals( "Boolean" )
                    || nativeDataType.equals( "java.lang.Boolean" ) )
            {
                // Any nonzero value becomes true: 5 and -1 both give true, and only 0 gives false.
                result = integer != 0;
            }
            else if ( nativeDataType.equals( "char" ) || nativeDataType.equals( "Character" )
                    || nativeDataType.equals( "java.lang.Character" ) )
            {
                // The long is cut to an int and then to a 16-bit char, so 65 becomes 'A' and 65601
                // also becomes 'A'.
                result = (char)integer.intValue();
            }
            else if ( nativeDataType.equals( "byte" ) || nativeDataType.equals( "Byte" )
                    || nativeDataType.equals( "java.lang.Byte" ) )
            {
                // byteValue keeps only the low 8 bits: 300 becomes 44 and 200 becomes -56.
                result = integer.byteValue();
            }
            else if ( nativeDataType.equals( "short" ) || nativeDataType.equals( "Short" )
                    || nativeDataType.equals( "java.lang.Short" ) )
            {
                // shortValue keeps only the low 16 bits, so 70000 becomes 4464.
                result = integer.shortValue();
            }
            else if ( nativeDataType.equals( "int" ) || nativeDataType.equals( "Integer" )
                    || nativeDataType.equals( "java.lang.Integer" ) )
            {
                result = integer.intValue();
            }
            else if ( nativeDataType.equals( "long" ) || nativeDataType.equals( "Long" )
                    || nativeDataType.equals( "java.lang.Long" ) )
            {
                result = integer;
            }
            else
            {
                // For any other configured type the Long is returned unchanged and only a warning
                // is logged, so the caller still gets a Long.
                result = integer;
                logger.warning( String.format( "Parameter '%s' (%s) can not be converted to native data type '%s'.",
                                               pmp.getName(),
                                               pmp.getDataType(),
                                               nativeDataType ) );
            }
        }
        else
        {
            result = super.integerToNativeTypedValue( integer, pmp, inputParam );
        }
        return result;
    }

    @Override
    public Object floatToNativeTypedValue( Double fp,
                                           ProcessModelParameter pmp,
                                           boolean inputParam )
    {
        Object result;
        String nativeDataType = getNativeDataType( pmp, inputParam );
        if ( nativeDataType != null )
        {
            if ( nativeDataType.equals( "float" ) || nativeDataType.equals( "Float" )
                    || nativeDataType.equals( "java.lang.Float" ) )
            {
                // floatValue rounds to single precision, so 0.1 becomes the nearest float, about
                // 0.10000000149 when widened again.
                result = fp.floatValue();
            }
            else if ( nativeDataType.equals( "double" ) || nativeDataType.equals( "Double" )
                    || nativeDataType.equals( "java.lang.Double" ) )
            {
                result = fp;
            }
            else
            {
                result = fp;
                logger.warning( String.format( "Parameter '%s' (%s) can not be converted to native data type '%s'.",
                                               pmp.getName(),
                                               pmp.getDataType(),
                                               nativeDataType ) );
            }
        }
        else
        {
            // There was no PATC_NATIVE_DATA_TYPE set for this parameter.
            result = super.floatToNativeTypedValue( fp, pmp, inputParam );
        }
        return result;
    }

    @Override
    public Object dateToNativeTypedValue( Date date,
                                          ProcessModelParameter pmp,
                                          boolean inputParam )
    {
        Object result;
        String nativeDataType = getNativeDataType( pmp, inputParam );
        if ( nativeDataType != null )
        {
            if ( nativeDataType.equals( "long" ) || nativeDataType.equals( "Long" )
                    || nativeDataType.equals( "java.lang.Long" ) )
            {
                // The date is handed over as epoch milliseconds.
                result = date.getTime();
            }
            else if ( nativeDataType.equals( "java.util.Date" ) )
            {
                result = date;
            }
            else if ( nativeDataType.equals( "java.util.Calendar" ) )
            {
                // A new calendar is built on every call and then set to the date's instant, so
                // each call returns its own Calendar object.
                result = CalendarTools.createUtcCalendar( false );
                ( (Calendar)result ).setTime( date );
            }
            else
            {
                result = date;
                logger.warning( String.format( "Parameter '%s' (%s) can not be converted to native data type '%s'.",
                                               pmp.getName(),
                                               pmp.getDataType(),
                                               nativeDataType ) );
            }
        }
        else
        {
            // There was no PATC_NATIVE_DATA_TYPE set for this parameter.
            result = super.dateToNativeTypedValue( date, pmp, inputParam );
        }
        return result;
    }

    @Override
    public Long objectToInteger( Object obj,
                                 ProcessModelParameter pmp,
                                 boolean srcLoc )
    {
        Long result = null;
        String nativeDataType = getNativeDataType( pmp, srcLoc );
        // Here an empty type string counts as absent and goes to the superclass, whereas the
        // ...ToNativeTypedValue methods treat an empty string as an unknown type and log a
        // warning.
        if ( nativeDataType != null && nativeDataType.length() > 0 )
        {
            if ( nativeDataType.equals( "boolean" ) || nativeDataType.equals( "Boolean" )
                    || nativeDataType.equals( "java.lang.Boolean" ) )
            {
                // obj must be of the configured type or the cast throws ClassCastException; true
                // maps to 1 and false to 0, the inverse of integerToNativeTypedValue.
                result = ( (Boolean)obj ) ? 1L : 0L;
            }
            else if ( nativeDataType.equals( "char" ) || nativeDataType.equals( "Character" )
                    || nativeDataType.equals( "java.lang.Character" ) )
            {
                // The char's UTF-16 code unit becomes the number, so 'A' gives 65.
                result = (long)( (Character)obj ).charValue();
            }
            else if ( nativeDataType.equals( "byte" ) || nativeDataType.equals( "Byte" )
                    || nativeDataType.equals( "java.lang.Byte" ) )
            {
                // Widening keeps the sign: a byte of -56 gives -56, so a value of 200 sent out as
                // a byte comes back as -56.
                result = ( (Byte)obj ).longValue();
            }
            else if ( nativeDataType.equals( "short" ) || nativeDataType.equals( "Short" )
                    || nativeDataType.equals( "java.lang.Short" ) )
            {
                result = ( (Short)obj ).longValue();
            }
            else if ( nativeDataType.equals( "int" ) || nativeDataType.equals( "Integer" )
                    || nativeDataType.equals( "java.lang.Integer" ) )
            {
                result = ( (Integer)obj ).longValue();
            }
            else if ( nativeDataType.equals( "long" ) || nativeDataType.equals( "Long" )
                    || nativeDataType.equals( "java.lang.Long" ) )
            {
                result = (Long)obj;
            }
            else
            {
                // For an unsupported type, result stays null and only a warning is logged, so
                // callers receive null rather than an exception.
                logger.warning( String.format( "Parameter '%s' (native data type '%s' can not be converted to %s.",
                                               pmp.getName(),
                                               nativeDataType,
                                               pmp.getDataType() ) );
            }
        }
        else
        {
            result = super.objectToInteger( obj, pmp, srcLoc );
        }
        return result;
    }

    @Override
    public Double objectToFloat( Object obj,
                                 ProcessModelParameter pmp,
                                 boolean srcLoc )
    {
        Double result = null;
        String nativeDataType = getNativeDataType( pmp, srcLoc );
        if ( nativeDataType != null && nativeDataType.length() > 0 )
        {
            if ( nativeDataType.equals( "float" ) || nativeDataType.equals( "Float" )
                    || nativeDataType.equals( "java.lang.Float" ) )
            {
                // The widened double keeps the float's rounding error and does not restore lost
                // precision.
                result = ( (Float)obj ).doubleValue();
            }
            else if ( nativeDataType.equals( "double" ) || nativeDataType.equals( "Double" )
                    || nativeDataType.equals( "java.lang.Double" ) )
            {
                result = (Double)obj;
            }
            else
            {
                // As in objectToInteger, an unsupported type leaves result null after the warning.
                logger.warning( String.format( "Parameter '%1$s' (native data type '%2$s' can not be converted to FLOAT.",
                                               pmp.getName(),
                                               nativeDataType ) );
            }
        }
        else
        {
            // There was no PATC_NATIVE_DATA_TYPE set for this parameter.
            result = super.objectToFloat( obj, pmp, srcLoc );
        }
        return result;
    }

    @Override
    public Date objectToDate( Object obj,
                              ProcessModelParameter pmp,
                              boolean srcLoc )
    {
        Date result = null;
        String nativeDataType = getNativeDataType( pmp, srcLoc );
        if ( nativeDataType != null && nativeDataType.length() > 0 )
        {
            if ( nativeDataType.equals( "long" ) || nativeDataType.equals( "Long" )
                    || nativeDataType.equals( "java.lang.Long" ) )
            {
                // A Long of epoch milliseconds becomes a new Date; a null obj fails on unboxing
                // with a NullPointerException.
                result = new Date( (Long)obj );
            }
            else if ( nativeDataType.equals( "java.util.Date" ) )
            {
                result = (Date)obj;
            }
            else if ( nativeDataType.equals( "java.util.Calendar" ) )
            {
                // getTime gives the calendar's instant as a Date, whatever time zone the calendar
                // uses.
                result = ( (Calendar)obj ).getTime();
            }
            else
            {
                // An unsupported type yields null plus a warning.
                logger.warning( String.format( "Parameter '%s' (native data type '%s' can not be converted to %s.",
                                               pmp.getName(),
                                               nativeDataType,
                                               pmp.getDataType() ) );
            }
        }
        else
        {
            // There was no PATC_NATIVE_DATA_TYPE set for this parameter.
            result = super.objectToDate( obj, pmp, srcLoc );
        }
        return result;
    }

}
