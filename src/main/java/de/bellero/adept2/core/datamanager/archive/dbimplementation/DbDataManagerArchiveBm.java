package de.bellero.adept2.core.datamanager.archive.dbimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ExtendedPreparedStatement;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.io.IoTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Iterator;

import lombok.SneakyThrows;

/**
 * Version of the database data manager archive which stores data element values with BLOB optimisation.
 */
@Deprecated
public class DbDataManagerArchiveBm extends DbDataManagerArchive
{
   /**
    * Create a BLOB optimising database data manager.
    * 
    * @param dataSource
    *           the database to use.
    * @param logService
    *           log service instance
    */
   public DbDataManagerArchiveBm( JDBCDataSource dataSource, LogService logService )
   {
      super( dataSource, logService );
   }

   @Deprecated
   @Override
   protected void storeDataElement( ExtendedPreparedStatement insertElementStmt, ExtendedPreparedStatement insertDataValueStmt,
         ExtendedPreparedStatement insertExternalValueStmt, DbArchiveDataElement element ) throws SQLException, IOException
   {
      // non value-specific values
      insertElementStmt.clearParameters();
      int index = 1;
      // The instance ID is stored as its two 64-bit halves, most significant first, in all three
      // statements.
      insertElementStmt.setLong( index++, element.getInstanceID().getMostSignificantBits() );
      insertElementStmt.setLong( index++, element.getInstanceID().getLeastSignificantBits() );
      insertElementStmt.setInt( index++, element.getDataElementID() );

      insertElementStmt.setLong( index++, element.getType().getCode() );
      // The user-defined type name is only set for USERDEFINED elements; for every other type the
      // column is null.
      if ( AdeptDataType.USERDEFINED == element.getType() )
      {
         insertElementStmt.setString( index++, element.getUserDefinedType() );
      }
      else
      {
         insertElementStmt.setNull( index++, Types.VARCHAR );
      }
      insertElementStmt.setBoolean( index++, isNull( element ) );
      if ( !isNull( element ) )
      {
         // The latest-null flag is only set for a non-null element; otherwise it is null.
         insertElementStmt.setBoolean( index++, isLatestNull( element ) );
         // The element row stores the first valid value. Every value is also stored as its own row
         // below.
         DbArchiveDataValue firstValue = getFirstValidValue( element );
         setParametersForValue( firstValue.getValue(), element.getType(), insertElementStmt, index++, firstValue.isFullBlob );
      }
      else
      {
         insertElementStmt.setNull( index++ );
         // A null element has no type here, so every one of the six value slots becomes null.
         setParametersForValue( null, null, insertElementStmt, index++, true );
      }
      Iterator<DbArchiveExternalValue> iter = element.getExternalValues();
      index += 5; // skip over the other five value slots
      // Only the first external value goes into the element row. All external values are written
      // separately further down.
      if ( iter.hasNext() )
      {
         DbArchiveExternalValue externalValue = iter.next();
         insertElementStmt.setBoolean( index++, externalValue.isNull() );
         setParametersForValue( externalValue.getValue(), element.getType(), insertElementStmt, index, externalValue.isFullBlob );
      }
      else
      {
         insertElementStmt.setNull( index++ );
         setParametersForValue( null, null, insertElementStmt, index, true );
      }
      // Rows are only added to the batch here. Nothing in this class executes the batches, so
      // insertOrRetrieveBlobValue can commit its pool row before the batched rows that refer to it
      // are run.
      insertElementStmt.addBatch();

      Iterator<DbArchiveDataValue> values = element.getDataValues();
      while ( values.hasNext() )
      {
         storeDataValue( insertDataValueStmt, element, values.next() );
      }

      Iterator<DbArchiveExternalValue> externalValues = element.getExternalValues();
      while ( externalValues.hasNext() )
      {
         storeExternalValue( insertExternalValueStmt, element, externalValues.next() );
      }
   }

   /**
    * Store the given external value in the archive database.
    */
   private void storeExternalValue( ExtendedPreparedStatement insertExternalValueStmt, DbArchiveDataElement element,
         DbArchiveExternalValue externalValue ) throws SQLException, IOException
   {
      // The statement is reused for every row of the batch, so leftover parameters from the
      // previous row must be cleared.
      insertExternalValueStmt.clearParameters();
      int index = 1;

      insertExternalValueStmt.setLong( index++, element.getInstanceID().getMostSignificantBits() );
      insertExternalValueStmt.setLong( index++, element.getInstanceID().getLeastSignificantBits() );
      insertExternalValueStmt.setInt( index++, element.getDataElementID() );

      // Timestamps are written with a UTC calendar, so the stored times do not depend on the JVM's
      // default time zone.
      insertExternalValueStmt.setTimestamp( index++, externalValue.getCreateTime(), JDBCTools.createUTCCalendar() );
      insertExternalValueStmt.setInt( index++, externalValue.getAgent() );
      insertExternalValueStmt.setInt( index++, externalValue.getOrgPosition() );
      insertExternalValueStmt.setBoolean( index++, externalValue.isNull() );

      setParametersForValue( externalValue.getValue(), element.getType(), insertExternalValueStmt, index, externalValue.isFullBlob );

      insertExternalValueStmt.addBatch();
   }

   /**
    * Store the given data value in the archive database.
    */
   private void storeDataValue( ExtendedPreparedStatement insertDataValueStmt, DbArchiveDataElement element, DbArchiveDataValue dataValue )
         throws SQLException, IOException
   {
      insertDataValueStmt.clearParameters();
      int index = 1;

      insertDataValueStmt.setLong( index++, element.getInstanceID().getMostSignificantBits() );
      insertDataValueStmt.setLong( index++, element.getInstanceID().getLeastSignificantBits() );
      insertDataValueStmt.setInt( index++, element.getDataElementID() );

      insertDataValueStmt.setInt( index++, dataValue.getNodeID() );
      insertDataValueStmt.setInt( index++, dataValue.getIteration() );
      insertDataValueStmt.setTimestamp( index++, dataValue.getCreateTime(), JDBCTools.createUTCCalendar() );
      insertDataValueStmt.setInt( index++, dataValue.getAgent() );
      insertDataValueStmt.setInt( index++, dataValue.getOrgPosition() );
      // The valid flag keeps invalidated values in the archive while marking them.
      insertDataValueStmt.setBoolean( index++, dataValue.isValid() );
      insertDataValueStmt.setBoolean( index++, dataValue.isNull() );

      setParametersForValue( dataValue.getValue(), element.getType(), insertDataValueStmt, index, dataValue.isFullBlob );

      insertDataValueStmt.addBatch();
   }

   /**
    * Set the parameters defining the given data element value in the given insertion statement. There are always six
    * slots for a value, but depending on the type the value ends up in a different one of them; all other slots are
    * set to {@code null}.
    * 
    * @param value
    *           the effective data element value to set.
    * @param elementType
    *           the type of the data element, used to determine where to put the element.
    * @param insertElemStmt
    *           the statement to store the parameter into.
    * @param offset
    *           the index to start with when setting the statement's parameters.
    * @param fullBlob
    *           indicates, whether the whole {@code value} should be stored into the BLOB pool, or whether just an
    *           optimised consolidated BLOB should be stored. Ignored for all but user-defined {@code byte[]} values.
    * @throws SQLException
    *            if something went wrong with the SQL statements.
    * @throws IOException
    *            if serialising the value failed.
    */
   private void setParametersForValue( Object value, AdeptDataType elementType, ExtendedPreparedStatement insertElemStmt, int offset,
         boolean fullBlob ) throws SQLException, IOException
   {
      // INTEGER and DATE share slot offset+0; a date is stored as epoch milliseconds. The element
      // type is needed to tell the two apart. A value whose class does not match its type leaves
      // all six slots null.
      if ( elementType == AdeptDataType.INTEGER && value instanceof Long )
      {
         insertElemStmt.setLong( offset + 0, ( (Long) value ).longValue() );
      }
      else if ( elementType == AdeptDataType.DATE && value instanceof Date )
      {
         insertElemStmt.setLong( offset + 0, ( (Date) value ).getTime() );
      }
      else
      {
         insertElemStmt.setNull( offset + 0, Types.BIGINT );
      }

      if ( elementType == AdeptDataType.FLOAT && value instanceof Double )
      {
         insertElemStmt.setDouble( offset + 1, ( (Double) value ).doubleValue() );
      }
      else
      {
         insertElemStmt.setNull( offset + 1, Types.DOUBLE );
      }

      if ( elementType == AdeptDataType.BOOLEAN && value instanceof Boolean )
      {
         insertElemStmt.setBoolean( offset + 2, ( (Boolean) value ).booleanValue() );
      }
      else
      {
         insertElemStmt.setNull( offset + 2 );
      }

      if ( elementType == AdeptDataType.STRING && value instanceof String )
      {
         insertElemStmt.setString( offset + 3, (String) value );
      }
      else
      {
         insertElemStmt.setNull( offset + 3, Types.VARCHAR );
      }

      if ( elementType == AdeptDataType.URI && value instanceof URI )
      {
         // A URI is written as its Java-serialised bytes into the binary slot offset+4.
         byte[] uriBytes = StreamTools.toByteArray( (Serializable) value );
         InputStream inputStream = new ByteArrayInputStream( uriBytes );
         insertElemStmt.setBinaryStream( offset + 4, inputStream, uriBytes.length );
      }
      else
      {
         insertElemStmt.setNull( offset + 4 );
      }

      if ( elementType == AdeptDataType.USERDEFINED && value instanceof byte[] )
      {
         // With fullBlob the whole value goes into the pool, or its existing pool row is reused
         // for identical content. Otherwise only the ID from getBlobId is stored.
         long blobId = fullBlob ? insertOrRetrieveBlobValue( insertElemStmt.getConnection(), (byte[]) value ) : getBlobId( (byte[]) value );
         insertElemStmt.setLong( offset + 5, blobId );
      }
      else
      {
         insertElemStmt.setNull( offset + 5, Types.BIGINT );
      }
   }

   /**
    * Insert the given BLOB data value into the BLOB pool, if no entry with the same hash exists there yet. Hereby all
    * executed queries and statements have to be done on the given connection, in order to exploit a transactional
    * context. The nested {@code inputStream} is used to insert the actual data, without having to turn the byte[] into
    * a Blob first, which we do not want to do for not-that-small BLOBS.
    * 
    * @param connection
    *           the connection to use for database access.
    * @param value
    *           the data to store.
    * @return the database row ID of the BLOB's pool entry, 0 for an empty value.
    * @throws IOException
    *            if reading the value failed.
    * @throws SQLException
    *            if something went wrong with the SQL statements.
    */
   @SneakyThrows
   private long insertOrRetrieveBlobValue( ExtendedConnection connection, byte[] value ) throws IOException, SQLException
   {
      long retval;
      if ( value.length == 0 )
      {
         // An empty value gets no hash and no pool row; 0 stands for it.
         retval = 0;
      }
      else
      {
         try ( InputStream inputStream = new ByteArrayInputStream( value ) )
         {
            byte[] hash = StreamTools.getSHA512Digest( inputStream );
            // The digest read the stream to its end. Resetting a ByteArrayInputStream returns it
            // to position 0, so the same stream can supply the BLOB content for the insert below.
            inputStream.reset();
            ArrayTools.ByteArrayWrapper baw = new ArrayTools.ByteArrayWrapper( hash );
            // The pool lock is taken per content hash, so two threads storing equal data cannot
            // both miss the lookup and insert the same hash twice. It is held until after the
            // commit, so the next thread's query sees the new row.
            blobPoolSynchronisation.getLockForObject( true, baw );
            try
            {
               boolean commit = false;
               try ( IoTools.Quiet<PreparedStatement> quiet = IoTools.quiet( logger,
                     connection.prepareStatement( "SELECT ID_, hash, blob FROM DMArch_BlobPool WHERE hash = ?", ResultSet.TYPE_FORWARD_ONLY,
                           ResultSet.CONCUR_UPDATABLE ) ) )
               {
                  PreparedStatement pstmt = quiet.getWrapped();
                  // At most two rows are fetched, and only the first one is read.
                  pstmt.setMaxRows( 2 );
                  pstmt.setBytes( 1, hash );
                  try ( IoTools.Quiet<ResultSet> quiet2 = IoTools.quiet( logger, pstmt.executeQuery() ) )
                  {
                     ResultSet rs = quiet2.getWrapped();
                     if ( rs.next() )
                     {
                        retval = rs.getLong( "ID_" );
                     }
                     else
                     {
                        // A new pool row takes its ID from the "DM_BlobId" sequence, not from the
                        // hash.
                        retval = connection.nextID( "DM_BlobId" );
                        rs.moveToInsertRow();
                        rs.updateLong( "ID_", retval );
                        rs.updateBytes( "hash", hash );
                        rs.updateBinaryStream( "blob", inputStream );
                        rs.insertRow();
                        commit = true;
                     }
                  }
               }
               // Commit only when a row was inserted, because a hash that was found needs no
               // write. The commit ends the connection's current transaction as a whole, not just
               // this insert.
               if ( commit )
               {
                  connection.commit();
               }
            }
            finally
            {
               try
               {
                  // Unlocking in finally keeps the hash from staying locked when the lookup or
                  // insert throws.
                  blobPoolSynchronisation.unlockObject( true, baw );
               }
               catch ( LockException le )
               {
                  String msg = "Cannot unlock the following hash, since apparently the current thread does not have the lock. This is a programming error, since the thread acquired the lock recently.\n";
                  msg += baw.toString();
                  throw new InternalServiceException( msg, le );
               }
            }
         }
         catch ( NoSuchAlgorithmException nsae )
         {
            // A missing SHA-512 implementation cannot be handled here, so it is rethrown
            // unchecked.
            throw new RuntimeException( nsae );
         }
         catch ( InterruptedException ie )
         {
            String msg = "Interrupted while waiting to lock for inserting/retrieving a pooled BLOB.";
            throw new InternalServiceException( msg, ie );
         }
      }
      return retval;
   }
}
