/*
 * Extends the runtime's activity data with two services for a JasperReports step: reading an input
 * that may come either from a process input parameter or from the activity instance configuration,
 * and turning a process value into the Java type that a Jasper report parameter declares.
 * Conversion is chosen first by the declared class, then, for user-defined values, by the UDT
 * name: JSON, XML, file or image, list, or any other serialised object. Resources that stay open
 * inside a returned value are added to the inherited closeables collection instead of being closed
 * here. Every conversion failure is reported as an ApplicationEnvironmentException that names the
 * Jasper parameter.
 */
package de.bellero.adept2.extensions.jasperreports.component;

import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.extensions.datatypes.ListUdt;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ComponentObjectInputStream;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.data.JsonDataSource;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Adding support for UDTValue type to {@link ActivityData}.
 *
 */
public class JrActivityData extends ActivityData
{
  public JrActivityData( ActivityInstance actInst, DataContext dc, Logger logger )
  {
    super( actInst, dc, logger );
  }

  /**
   * Returns the value of the named input parameter if the activity declares one and it holds a
   * non-null value; otherwise it falls back to the activity instance configuration entry of the
   * same name and type. A declared parameter whose data type differs from type is rejected with an
   * IllegalArgumentException before any value is read. The final cast throws ClassCastException
   * when the value found is not a valueType.
   */
  @Override
  public <T> T getDualInputValue( String name, ProcessConstants.AdeptDataType type, Class<T> valueType )
  {
    ArgChecks.notNull( name, "name" );
    ArgChecks.notNull( type, "type" );
    ArgChecks.notNull( valueType, "valueType" );

    Object value = null;
    // A null result means no such input parameter is declared, which sends the lookup straight to
    // the configuration fallback.
    ProcessModelParameter inParam = getInputParam( name );
    if( null != inParam )
    {
      if( type != inParam.getDataType() )
      {
        String msg = "The input parameter '%s' is not of type %s!";
        throw new IllegalArgumentException( String.format( msg, name, type ) );
      }

      value = getInputValue( requireInputParam( name ), false, false );
    }

    // Reached both when no parameter is declared and when the declared one is empty, so an unset
    // input always falls back to the configured value.
    if( null == value )
      value = getActInstConfValue( name, type, false, null );

    return valueType.cast( value );
  }

  /**
   * Converts the given process value to the type expected by the given Jasper parameter.
   *
   * @param value - the value
   * @param jrParam - the jasper parameter
   * @return - the converted value
   */
  @SuppressWarnings("null")
  protected Object convertToJrTypedValue( Object value, JRParameter jrParam )
  {
    Object ret;

    Class<?> valueClass = jrParam.getValueClass();
    // Pass-through test: if the declared class is one of the base value types or any supertype of
    // them, such as Object, Number or CharSequence, the value is returned unchanged. For example,
    // a Number parameter accepts a Double as it is, while a Float parameter is not assignable from
    // Double and goes on to the conversions below.
    if( !valueClass.isAssignableFrom( Boolean.class ) &&
        !valueClass.isAssignableFrom( Double.class ) &&
        !valueClass.isAssignableFrom( Long.class ) &&
        !valueClass.isAssignableFrom( String.class ) &&
        !valueClass.isAssignableFrom( Date.class ) &&
        !valueClass.isAssignableFrom( URI.class ) &&
        !valueClass.isAssignableFrom( UDTValue.class ) )
    {
      // Each numeric, date and URL conversion expects the process value to already be of the
      // matching base type (Double, Long, Date or URI) and casts it, so any other type ends in a
      // ClassCastException. Integer and Short keep only the low bits of the Long, so 4294967297
      // becomes 1 as an Integer. BigDecimal is built from the double's exact binary value, so 0.1
      // does not become exactly 0.1.
      if( valueClass.isAssignableFrom( Float.class ) )
        ret = Float.valueOf( ((Double) value).floatValue() );
      else if( valueClass.isAssignableFrom( Integer.class ) )
        ret = Integer.valueOf( ((Long) value).intValue() );
      else if( valueClass.isAssignableFrom( Short.class ) )
        ret = Short.valueOf( ((Long) value).shortValue() );
      else if( valueClass.isAssignableFrom( BigDecimal.class ) )
        ret = new BigDecimal( ((Double) value).doubleValue() );
      else if( valueClass.isAssignableFrom( java.sql.Date.class ) )
        ret = new java.sql.Date( ((Date) value).getTime() );
      else if( valueClass.isAssignableFrom( Time.class ) )
        ret = new Time( ((Date) value).getTime() );
      else if( valueClass.isAssignableFrom( Timestamp.class ) )
        ret = Timestamp.from( ((Date) value).toInstant() );
      else if( valueClass.isAssignableFrom( URL.class ) )
      {
        try
        {
          // A URI whose scheme has no URL protocol handler makes toURL throw
          // MalformedURLException, which is reported with the parameter name.
          ret = ((URI) value).toURL();
        }
        catch( MalformedURLException mue )
        {
          String msg = "The URI '%1$s' cannot be converted to URL (which is the type expected by the Jasper "
                       + "parameter '%2$s'). Either change the value of the URI or change the type.";
          msg = String.format( msg, ((URI) value).toASCIIString(), jrParam.getName() );
          throw new ApplicationEnvironmentException( msg, -30010L, mue );
        }
      }
      else if( value instanceof UDTValue )
      {
        // From here on the UDT name, not the declared class alone, selects the conversion. The
        // JSON case is tested first, so a JSON value can only become a JsonDataSource or a
        // JSONObject.
        UDTValue udtValue = (UDTValue) value;
        String udtName = udtValue.getUserDefinedType();
        if( udtName.equals( "application/json" ) )
        {
          // These JSON checks need an exact class match, unlike the isAssignableFrom checks
          // elsewhere, so a parameter declared as JRDataSource gets the unsupported-type error for
          // a JSON value.
          if( JsonDataSource.class.equals( valueClass ) )
          {
            // The stream is closed when this block ends, so the data source is created and
            // advanced once to its first record while the stream is still open. On an empty
            // document next() just returns false, and the source is still returned.
            try( InputStream is = udtValue.getInputStream() )
            {
              ret = new JsonDataSource( is );
              ((JRDataSource) ret).next();
            }
            catch( IOException | JRException | JRRuntimeException jre )
            {
              String msg = "Failed to create/position the data source '%1$s' for Jasper parameter '%2$s'.";
              msg = String.format( msg, JsonDataSource.class.getName(), jrParam.getName() );
              throw new ApplicationEnvironmentException( msg, -30110L, jre );
            }
          }
          else if( JSONObject.class.equals( valueClass ) )
          {
            // The whole JSON object is parsed from the stream before the stream is closed.
            try( InputStream is = udtValue.getInputStream() )
            {
              ret = new JSONObject( new JSONTokener( is ) );
            }
            catch( IOException | JSONException je )
            {
              String msg = "Failed to create a %1$s from value of (UDT) Jasper parameter '%2$s'.";
              msg = String.format( msg, JSONObject.class.getName(), jrParam.getName() );
              throw new ApplicationEnvironmentException( msg, -30040L, je );
            }
          }
          else
          {
            String msg = "The Jasper parameter '%1$s' is of type '%2$s' but the process parameter is %3$s with UDT "
                         + "name '%4$s'. This is not supported. The Jasper parameter needs to be of type %5$s or %6$s.";
            msg = String.format( msg, jrParam.getName(), jrParam.getValueClassName(),
                                 ProcessConstants.AdeptDataType.USERDEFINED, udtName, JsonDataSource.class.getName(),
                                 JSONObject.class.getName() );
            throw new ApplicationEnvironmentException( msg, -30020L );
          }
        }
        else if( JRXmlDataSource.class.equals( valueClass ) )
        {
          // Any non-JSON UDT value reaches this case when the parameter is exactly
          // JRXmlDataSource. The source is advanced once with next(), like the JSON source.
          try( InputStream is = udtValue.getInputStream() )
          {
            ret = new JRXmlDataSource( is );
            ((JRDataSource) ret).next();
          }
          catch( IOException | JRException | JRRuntimeException jre )
          {
            String msg = "Failed to create/position the data source '%1$s' for Jasper parameter '%2$s'.";
            msg = String.format( msg, JRDataSource.class.getName(), jrParam.getName() );
            throw new ApplicationEnvironmentException( msg, -30110L, jre );
          }
        }
        else if( FileUDT.class.equals( valueClass ) || Image.class.equals( valueClass ) )
        {
          // Both FileUDT and Image parameters need a value whose UDT name is File, and this is
          // checked before any wrapper is created.
          if( !udtName.equals( "File" ) )
          {
            String msg = "Jasper parameter '%1$s' is expected to be of type '%2$s'. The corresponding process parameter "
                         + "is %3$s with name '%4$s'. It has to have the UDT name '%5$s'. Please change the type "
                         + "and the value provision.";
            msg = String.format( msg, jrParam.getName(), jrParam.getValueClassName(), ProcessConstants.AdeptDataType.USERDEFINED,
                                 udtName, "File" );
            throw new ApplicationEnvironmentException( msg, -30030L );
          }

          try
          {
            // close records whether the FileUDT is used up here. It becomes true only once the
            // image stream has opened, so the FileUDT is closed after decoding. When the FileUDT
            // itself is returned, or opening the stream fails, close stays false and the FileUDT
            // is put into closeables instead.
            boolean close = false;
            FileUDT udt = new FileUDT( udtValue, true );
            try
            {
              if( Image.class.equals( valueClass ) )
              {
                try( InputStream is = udt.getInputStream() )
                {
                  close = true;
                  // ImageIO.read returns null when no registered reader recognises the data, so an
                  // Image parameter can receive null.
                  ret = ImageIO.read( is );
                }
                catch( IOException ioe )
                {
                  String msg = "Failed to deserialise java.awt.Image from FileUDT parameter representing Jasper parameter '%1$s'.";
                  msg = String.format( msg, jrParam.getName() );
                  throw new ApplicationEnvironmentException( msg, -30065L, ioe );
                }
              }
              else
                ret = udt;
            }
            finally
            {
              if( close )
                udt.close();
              else
                this.closeables.add( udt );
            }
          }
          catch( IOException | RuntimeException e )
          {
            String msg = "The UDT value for the Jasper parameter '%1$s' cannot be converted to FileUDT.";
            msg = String.format( msg, jrParam.getName() );
            throw new ApplicationEnvironmentException( msg, -30010L, e );
          }
        }
        else if( SystemDataConstants.isListUdt( udtName ) || SystemDataConstants.isSerialisedList( udtName ) )
        {
          List<?> list;
          if( SystemDataConstants.isListUdt( udtName ) )
          {
            // The ListUdt wrapper is closed right after getListPlain, so only the plain list
            // outlives this block.
            try( ListUdt listUdt = new ListUdt( udtValue ); )
            {
              list = listUdt.getListPlain();
            }
            catch( IOException | XMLFormatException e )
            {
              String msg = "Failed to create list UDT for Jasper parameter '%1$s' from parameter with UDT name '%2$s'.";
              msg = String.format( msg, jrParam.getName(), udtName );
              throw new ApplicationEnvironmentException( msg, -30050L, e );
            }
          }
          else
          {
            // De-serialise a list of objects.
            try
            {
              // The deserialised object is cast to List, so a stream holding another type fails
              // with ClassCastException rather than with the deserialisation error below.
              list = (List<?>) ComponentObjectInputStream.fromInputStream( udtValue.getInputStream() );
            }
            catch( IOException | ClassNotFoundException e )
            {
              String msg = "Failed to deserialise list UDT for Jasper parameter '%1$s' from parameter with UDT name '%2$s'.";
              msg = String.format( msg, jrParam.getName(), udtName );
              throw new ApplicationEnvironmentException( msg, -30060L, e );
            }
          }

          // Targets are tried in the order List, Set, JRBeanCollectionDataSource, so a parameter
          // of type Collection or Iterable gets the list itself. AutoCloseable elements are
          // registered because they stay reachable through the returned value.
          if( valueClass.isAssignableFrom( List.class ) )
          {
            list.stream().filter( e -> e instanceof AutoCloseable ).map( c -> (AutoCloseable) c ).forEach( this.closeables::add );
            ret = list;
          }
          else if( valueClass.isAssignableFrom( Set.class ) )
          {
            list.stream().filter( e -> e instanceof AutoCloseable ).map( c -> (AutoCloseable) c ).forEach( this.closeables::add );
            // The HashSet drops elements that are equal to each other, so a list [a, a, b] becomes
            // a set of two elements.
            ret = new HashSet<>( list );
          }
          else if( valueClass.isAssignableFrom( JRBeanCollectionDataSource.class ) )
          {
            list.stream().filter( e -> e instanceof AutoCloseable ).map( c -> (AutoCloseable) c ).forEach( this.closeables::add );
            try
            {
              // The bean data source is advanced to its first element right away. For an empty
              // list next() returns false, and the source is still returned.
              ret = new JRBeanCollectionDataSource( (Collection<?>) list );
              ((JRBeanCollectionDataSource) ret).next();
            }
            catch( JRRuntimeException jre )
            {
              String msg = "Failed to position the data source '%1$s' for Jasper parameter '%2$s'.";
              msg = String.format( msg, JRBeanCollectionDataSource.class.getName(), jrParam.getName() );
              throw new ApplicationEnvironmentException( msg, -30110L, jre );
            }
          }
          else
          {
            // No element is registered for an unsupported target. The list is passed to
            // IoTools.closeLogged before the error is thrown.
            IoTools.closeLogged( this.logger, list );
            String msg = "Jasper parameter '%1$s' is of type '%2$s' but the corresponding process parameter is %3$s "
                         + "with UDT name '%4$s'. This list type cannot be converted to '%2$s'. Either change the type "
                         + "of the Jasper or the process parameter.";
            msg = String.format( msg, jrParam.getName(), jrParam.getValueClassName(), ProcessConstants.AdeptDataType.USERDEFINED,
                                 udtName );
            throw new ApplicationEnvironmentException( msg, -30020L );
          }
        }
        else
        {
          try
          {
            // Any other UDT name is treated as one serialised Java object.
            ret = ComponentObjectInputStream.fromInputStream( udtValue.getInputStream() );
          }
          catch( IOException | ClassNotFoundException e )
          {
            String msg = "Failed to deserialise UDT for Jasper parameter '%1$s' from parameter with UDT name '%2$s'.";
            msg = String.format( msg, jrParam.getName(), udtName );
            throw new ApplicationEnvironmentException( msg, -30060L, e );
          }

          // The object is registered before the type check, which is why the incompatible case
          // below has to remove it again.
          if( ret instanceof AutoCloseable )
            this.closeables.add( (AutoCloseable) ret );

          // Wrap the single value for collection and data source parameters.
          if( valueClass.isAssignableFrom( List.class ) )
            ret = Collections.singletonList( ret );
          else if( valueClass.isAssignableFrom( Set.class ) )
            ret = Collections.singleton( ret );
          else if( valueClass.isAssignableFrom( JRBeanCollectionDataSource.class ) )
          {
            // This check comes after List and Set, so a JRDataSource parameter gets a data source
            // over a one-element set. A Collection parameter has already matched the List check
            // and got an immutable one-element list.
            ret = new JRBeanCollectionDataSource( Collections.singleton( ret ) );
          }
          else if( valueClass.isInstance( ret ) )
          {
            // Already of the expected type.
          }
          else
          {
            // Close and remove the previously collected closeable so it is not closed again when the step terminates.
            if( this.closeables.remove( ret ) )
              IoTools.closeLogged( this.logger, (AutoCloseable) ret );

            String msg = "Jasper parameter '%1$s' is of type '%2$s' but the corresponding process parameter is %3$s "
                         + "with UDT name '%4$s' which is a serialised instance of '%5$s'. "
                         + "These types are incompatible. Either change the type of the Jasper or (the value of) the process parameter.";
            msg = String.format( msg, jrParam.getName(), jrParam.getValueClassName(), ProcessConstants.AdeptDataType.USERDEFINED,
                                 udtName, ret.getClass().getName() );
            throw new ApplicationEnvironmentException( msg, -30020L );
          }
        }
      }
      else
      {
        // Reached when the declared class needs a conversion that none of the cases above covers
        // and the value is not a UDTValue, for example a List parameter fed a plain Long.
        String msg = "The Jasper parameter '%1$s' is of type '%2$s' but the process parameter is %3$s with the value '%4$s' "
                     + "and is expected to be '%5$s' before conversion. Either the mapping to %3$s is wrong or the value "
                     + "has been unexpectedly converted before this final conversion. Please check the implementation.";
        msg = String.format( msg, jrParam.getName(), jrParam.getValueClassName(), ProcessConstants.AdeptDataType.USERDEFINED,
                             value.toString(), UDTValue.class.getName() );
        throw new ApplicationEnvironmentException( msg, -30020L );
      }
    }
    else
      ret = value;

    return ret;
  }
}
