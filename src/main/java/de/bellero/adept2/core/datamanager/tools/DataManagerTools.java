/*
 * Builds short, readable text for the latest values of a process instance's data elements.
 * getDisplayStringsFor walks the instance template's data elements in sorted order and produces
 * one padded "name [id] = value" line for each. getDisplayStringFor fetches a single latest value
 * through ProcessUnawareAccess using the retrieval call that matches the element's declared type.
 * toDisplayString formats any fetched value by its runtime type and caps the result at maxLength.
 * Each overload without a Logger parameter forwards to its Logger variant, passing the class
 * logger.
 */
package de.bellero.adept2.core.datamanager.tools;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.extensions.datatypes.ListUdt;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DataElementComparator;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility methods for the data manager.
 *
 */
public class DataManagerTools
{
   /**
    * Only the deprecated overloads use this logger, as their fallback.
    */
   @Deprecated( since = "15.0.0", forRemoval = true )
   protected static final Logger logger = LoggerTools.getLogger( DataManagerTools.class );

   public static final Integer MAX_DISPLAYSTRING_LENGTH = 10000;

   @Deprecated( since = "15.0.0", forRemoval = true )
   public static String getDisplayStringFor( SessionToken session, ProcessUnawareAccess pua, UUID instanceID, int dataElementID,
                                            ProcessConstants.AdeptDataType dataType, int maxLength )
      throws InvalidDataTypeException
   {
      return getDisplayStringFor( session, pua, instanceID, dataElementID, dataType, maxLength, logger );
   }

   /**
    * A null latest value is detected before any typed retrieval and shows as "(null)". Otherwise
    * the declared dataType chooses the retrieve call. An unknown type is logged and returns a
    * placeholder without reaching toDisplayString.
    */
   public static String getDisplayStringFor( SessionToken session, ProcessUnawareAccess pua, UUID instanceID, int dataElementID,
                                             ProcessConstants.AdeptDataType dataType, int maxLength, Logger lgr )
      throws InvalidDataTypeException
   {
      Object value;
      // Declared outside the try so the finally block can close it. It stays null for
      // non-user-defined types and for null values.
      UDTValue udt = null;

      try
      {
         if( pua.isLatestValueNull( session, instanceID, dataElementID ) )
         {
            value = null;
         }
         else
         {
            switch( dataType )
            {
               case INTEGER:
                  value = pua.retrieveLatestIntegerValue( session, instanceID, dataElementID );
                  break;

               case FLOAT:
                  value = pua.retrieveLatestFloatValue( session, instanceID, dataElementID );
                  break;

               case STRING:
                  value = pua.retrieveLatestStringValue( session, instanceID, dataElementID );
                  break;

               case BOOLEAN:
                  value = pua.retrieveLatestBooleanValue( session, instanceID, dataElementID );
                  break;

               case DATE:
                  value = pua.retrieveLatestDateValue( session, instanceID, dataElementID );
                  break;

               case URI:
                  value = pua.retrieveLatestURIValue( session, instanceID, dataElementID );
                  break;

               case USERDEFINED:
                  // One expression assigns both value and udt, so the retrieved UDT is formatted
                  // and then closed in the finally block.
                  udt = (UDTValue) (value = pua.retrieveLatestUDTValue( session, instanceID, dataElementID ));
                  break;

               default:
                  lgr.severe( "Unknown data type: " + dataType );
                  return "(unknown data type)";
            }
         }

         return toDisplayString( value, maxLength, lgr );
      }
      finally
      {
         // Runs on every exit path, including the early unknown-type return and any exception
         // thrown while formatting.
         IoTools.closeLogged( lgr, udt );
      }
   }

   @Deprecated( since = "15.0.0", forRemoval = true )
   public static String getDisplayStringsFor( SessionToken session, ProcessUnawareAccess pua, Instance instance, int maxLength )
      throws InvalidDataTypeException
   {
      return getDisplayStringsFor( session, pua, instance, maxLength, logger );
   }

   /**
    * Builds one line per data element of the instance's template and returns an empty string when
    * the template has no data elements.
    */
   public static String getDisplayStringsFor( SessionToken session, ProcessUnawareAccess pua, Instance instance,
                                              int maxLength, Logger lgr )
      throws InvalidDataTypeException
   {
      StringBuilder sb = new StringBuilder();
      UUID instanceId = instance.getID();

      Set<DataElement> dataElements = instance.getTemplate().getDataElements();
      // This guard is required because max().getAsInt() throws on an empty stream.
      if( !dataElements.isEmpty() )
      {
         int nameLength = dataElements.stream().mapToInt( de -> de.getName().length() ).max().getAsInt();
         // This is the number of digits in the largest data element ID, not the ID itself.
         int idlength = Integer.toString( dataElements.stream().mapToInt( de -> de.getID() ).max().getAsInt() ).length();

         // The extra 4 columns cover " [" and "]" plus one spare column. For example, a longest
         // name "amount" (6) and a largest ID 12 (2 digits) give a width of 12, so "amount [12]"
         // (11 characters) is padded to 12 before "= " is appended.
         int length = nameLength + idlength + 4;

         for( DataElement de : DataElementComparator.getSortedDataElements( dataElements ) )
         {
            sb.append( StringTools.rpad( de.getName() + " [" + de.getID() + "]", length ) ).append( "= " );
            sb.append( getDisplayStringFor( session, pua, instanceId, de.getID(),
                                            de.getDataType(), maxLength, lgr ) );
            sb.append( "\n" );
         }
      }

      return sb.toString();
   }

   @Deprecated( since = "15.0.0", forRemoval = true )
   public static String toDisplayString( Object valueObject, int maxLength )
   {
      return toDisplayString( valueObject, maxLength, logger );
   }

   /**
    * Dispatches on the value's runtime type. A UDTValue whose user-defined type is null counts as
    * null. Results longer than maxLength are cut to exactly maxLength characters, so maxLength
    * must be at least 3 or the final substring throws. Early placeholder returns skip that cap.
    */
   public static String toDisplayString( Object valueObject, int maxLength, Logger lgr )
   {
      String valueString;

      if( valueObject == null || valueObject instanceof UDTValue && ((UDTValue) valueObject).getUserDefinedType() == null )
      {
         valueString = "(null)";
      }
      else if( valueObject instanceof Boolean )
      {
         valueString = valueObject.toString();
      }
      else if( valueObject instanceof Long )
      {
         valueString = valueObject.toString();
      }
      else if( valueObject instanceof Double )
      {
         valueString = valueObject.toString();
      }
      else if( valueObject instanceof String )
      {
         valueString = valueObject.toString();
      }
      else if( valueObject instanceof Date )
      {
         StringBuilder sb = new StringBuilder();

         // The first part is the UTC instant in ISO form. The parenthesised part is the same
         // moment in the default time zone, with its offset.
         sb.append( DateTimeFormatter.ISO_INSTANT.format( ((Date) valueObject).toInstant() ) );
         sb.append( " (" );
         // A new SimpleDateFormat is created on every call because instances are not thread-safe.
         DateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss Z" );
         sb.append( dateFormat.format( valueObject ) );
         sb.append( ")" );

         valueString = sb.toString();
      }
      else if( valueObject instanceof URI )
      {
         valueString = valueObject.toString();
      }
      else if( valueObject instanceof UDTValue )
      {
         UDTValue udtValue = (UDTValue) valueObject;

         // Try-with-resources closes the stream on every path. An IOException from opening or
         // closing it yields the placeholder at the outer catch.
         try( InputStream stream = udtValue.getInputStream() )
         {
            // A serialised list is read back as an object and shown through its toString. Any
            // failure is logged and returns a placeholder.
            if( SystemDataConstants.isSerialisedList( udtValue.getUserDefinedType() ) )
            {
               try
               {
                  valueString = StreamTools.fromInputStream( stream ).toString();
               }
               catch( IOException | ClassNotFoundException | RuntimeException ex )
               {
                  String msg = "Failed to deserialise the list.";
                  lgr.log( Level.SEVERE, msg, ex );
                  return "<failed to retrieve value>";
               }
            }
            else if( SystemDataConstants.isListUdt( udtValue.getUserDefinedType() ) )
            {
               // A list UDT is parsed from the stream. Parse or I/O failures are logged and return
               // a placeholder.
               try( ListUdt udt = new ListUdt( stream ) )
               {
                  valueString = udt.getList().toString();
               }
               catch( IOException | XMLFormatException | RuntimeException ex )
               {
                  String msg = "Failed to deserialise the list.";
                  lgr.log( Level.SEVERE, msg, ex );
                  return "<failed to retrieve value>";
               }
            }
            else if( FileUDT.class.getSimpleName().equals( udtValue.getUserDefinedType() ) || "File".equals( udtValue.getUserDefinedType() ) )
            {
               try
               {
                  FileUDT.FileMetaData metaData = FileUDT.getFileUdtMetaData( udtValue );
                  return (metaData == null ? "<failed to retrieve value>" : metaData.getFileName() + " (" + metaData.getSize() + ")");
               }
               catch( IOException | RuntimeException e )
               {
                  return "<not a valid file UDT>";
               }
            }
            else
            {
               // Reading one byte beyond maxLength shows whether the content is longer than can be
               // displayed.
               byte[] buffer = new byte[maxLength + 1];
               int result;

               try
               {
                  result = stream.read( buffer ); // read at most maxLength + 1 from the stream
               }
               catch( IOException e )
               {
                  String msg = "Failed to read from the UDT value.";
                  lgr.log( Level.SEVERE, msg, e );
                  return "<failed to retrieve value>";
               }

               // A return of -1 means the stream was empty from the start.
               if( result == -1 )
               {
                  valueString = "(empty)";
               }
               else
               {
                  // The whole buffer is decoded, including any unfilled zero bytes. Those bytes
                  // are control characters and are removed at the replaceAll below, together with
                  // newlines and tabs.
                  valueString = new String( buffer, StandardCharsets.UTF_8 );

                  if( result > maxLength )
                  {
                     valueString += "...";
                  }

                  valueString = valueString.replaceAll( "\\p{Cntrl}", "" );
               }
            }
         }
         catch( IOException ioe )
         {
            valueString = "<failed to retrieve value>";
         }
      }
      else
      {
         // Any other runtime type, such as an Integer, throws instead of returning a placeholder.
         throw new RuntimeException( valueObject.getClass() + " not supported" );
      }

      // For example, with maxLength 5 and a UDT stream "abcdefgh", six bytes are read, giving
      // "abcdef...". That string is 9 characters long, so it is cut to "ab...".
      if( valueString.length() > maxLength )
         valueString = valueString.substring( 0, maxLength - 3 ) + "...";

      return valueString;
   }

}
