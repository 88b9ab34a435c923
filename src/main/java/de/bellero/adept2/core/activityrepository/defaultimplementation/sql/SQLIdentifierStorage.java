/*
 * Reads and writes activity-repository identifiers in SQL tables: the latest released versions,
 * the versions as of a revision, one identifier's revision history, and the copies being edited in
 * a development branch. Each bulk getter drains its iterator counterpart, which opens an iterator
 * transaction and wraps the live result set in an IdentifierResSetIterator. Single-row reads and
 * all writes follow one pattern: start a transaction, bind parameters, execute, then
 * finishTransaction on success and closeTransaction in finally. Rows become Identifier objects
 * through readIdentifier, and branch copies are written column by column through writeIdentifier.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.IdentifierStorage;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.ManagedPreparedStatement;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.Revision;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.UnknownEntityException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The transaction manager, model factory and the column helpers such as setUUID, getState and
 * setPluginData all come from AbstractSQLSubStorage. Branch data is taken from the shared
 * storage's revision storage.
 */
public class SQLIdentifierStorage extends AbstractSQLSubStorage implements IdentifierStorage {

   /**
    * Refer to {@link AbstractSQLSubStorage#AbstractSQLSubStorage(SQLActivityRepositoryStorage, long, long)}.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   public SQLIdentifierStorage(SQLActivityRepositoryStorage storage, long iteratorAliveTime) {
      // The deprecated form uses one alive time both as the initial lifetime and as the extension
      // gained per touch.
      this(storage, iteratorAliveTime, iteratorAliveTime);
   }

   /**
    * Constructor.
    * 
    * @param storage reference to the shared central storage object
    * @param initialIteratorAliveTime the initial time during which iterators may be open without being touched
    *           via {@link RemoteIterator#touch()}
    * @param iteratorAliveTimeExtension the extension time that iterators gain with each touch
    */
   public SQLIdentifierStorage(SQLActivityRepositoryStorage storage, long initialIteratorAliveTime,
      long iteratorAliveTimeExtension) {
      super(storage, initialIteratorAliveTime, iteratorAliveTimeExtension);
   }

   /**
    * Collects every latest identifier in memory by draining getLatestIdentifiersIterator.
    * Data-source and consistency failures become InternalServiceException.
    */
   @Override
   public Collection<Identifier> getLatestIdentifiers(SessionToken session, boolean productionOnly) {
      Collection<Identifier> ret = null;
      // try-with-resources closes the iterator on every path. Because ret is assigned before close
      // runs, an IOException from close is only logged, and the collected values are still
      // returned.
      try (RemoteIterator<List<Identifier>> it = getLatestIdentifiersIterator(session, productionOnly);) {
         ret = it.getAll();
      } catch (IOException ioe) {
         Logger logger = getStorage().getLogger();
         if (logger.isLoggable(Level.INFO)) {
            final String msg = "There have been problems closing the latest identifiers iterator. It may occupy resources.";
            logger.log(Level.INFO, msg, ioe);
         }
      } catch (DataConsistencyException dce) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, dce);
      } catch (DataSourceException dse) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, dse);
      }
      return ret;
   }

   @Override
   public RemoteIterator<List<Identifier>> getLatestIdentifiersIterator(SessionToken session, boolean productionOnly) {
      // Returns an open iterator that keeps its connection and result set until the caller closes
      // it or its alive time runs out. Callers must close it.
      ArgChecks.notNull(session, "session");

      ManagedExtendedConnection con = null;
      ManagedPreparedStatement pstmt = null;
      ManagedResultSet rs = null;

      // successful is set only once the iterator has been built. If anything fails earlier, the
      // inner finally ends the iterator transaction so the connection is not left open.
      boolean successful = false;
      try {
         con = getTxManager().startIteratorTransaction(session);

         try {

            String query;
            // productionOnly only picks which of the two prepared query texts is run. Both take no
            // parameters.
            if (productionOnly) {
               query = Queries.IdentifierQuery.getLatestIdentifiers_prodOnly;
            } else {
               query = Queries.IdentifierQuery.getLatestIdentifiers;
            }
            pstmt = con.prepareStatement(query);

            rs = pstmt.executeQuery();

            // The iterator gets the result set, both alive times, this storage and the logger, and
            // hands rows out in List batches.
            RemoteIterator<List<Identifier>> ret = new IdentifierResSetIterator(rs, this.initialIteratorAliveTime,
               this.iteratorAliveTimeExtension, this, this.logger);
            successful = true;
            return ret;
         } finally {
            if (!successful) {
               con = getTxManager().finishIteratorTransaction(con);
            }
         }
      } catch (SQLException ex) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, ex);
      } catch (DataSourceException dse) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, dse);
      } finally {
         // Runs on every exit, both the successful return and the thrown exceptions, with
         // whichever of rs and pstmt were created so far (possibly null).
         getTxManager().closeIteratorTransaction(rs, pstmt, session);
      }
   }

   @Override
   public Identifier getLatestIdentifier(SessionToken session, UUID id) {
      // Single-row read inside a read-only transaction. A missing identifier ends in
      // UnknownEntityException rather than a null result.
      ArgChecks.notNull(session, "session");
      ArgChecks.notNull(id, "id");

      PreparedStatement pstmt = null;
      ResultSet rs = null;
      try {
         boolean readOnly = true;
         ExtendedConnection con = getTxManager().startTransaction(session, readOnly);

         pstmt = con.prepareStatement(Queries.IdentifierQuery.getLatestIdentifier);

         // Column convention used throughout: col holds the last bound index, so it is incremented
         // before each bind, and setUUID returns the last index it used. From 0, the first id goes
         // to index 1, and the second id goes one past whatever setUUID returned.
         int col = 0;
         col++;
         col = setUUID(pstmt, col, id);
         col++;
         col = setUUID(pstmt, col, id);

         rs = pstmt.executeQuery();

         // Only the first row is read. Any further rows the query yields are ignored.
         if (!rs.next()) {
            throw newEntityNotExistingException(id);
         }

         Identifier result = readIdentifier(rs);

         // The transaction is finished only on success. If readIdentifier throws, only the
         // closeTransaction in finally runs.
         getTxManager().finishTransaction(rs, pstmt, session);

         return result;
      } catch (SQLException | XMLFormatException | IOException ex) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, ex);
      } finally {
         getTxManager().closeTransaction(rs, pstmt, session);
      }
   }

   @Override
   public List<Identifier> getIdentifierRevisionHistory(SessionToken session, UUID id) {
      // Same drain-and-close pattern as getLatestIdentifiers, over all stored revisions of one
      // identifier.
      List<Identifier> ret = null;
      try (RemoteIterator<List<Identifier>> it = getIdentifierRevisionHistoryIterator(session, id);) {
         ret = it.getAll();
      } catch (IOException ioe) {
         Logger logger = getStorage().getLogger();
         if (logger.isLoggable(Level.INFO)) {
            final String msg =
               "There have been problems closing the identifier revision history iterator. It may occupy resources.";
            logger.log(Level.INFO, msg, ioe);
         }
      } catch (DataConsistencyException dce) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, dce);
      } catch (DataSourceException dse) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, dse);
      }
      return ret;
   }

   @Override
   public RemoteIterator<List<Identifier>> getIdentifierRevisionHistoryIterator(SessionToken session, UUID id) {
      ArgChecks.notNull(session, "session");
      ArgChecks.notNull(id, "id");

      ManagedExtendedConnection con = null;
      ManagedPreparedStatement pstmt = null;
      ManagedResultSet rs = null;

      boolean successful = false;
      try {
         con = getTxManager().startIteratorTransaction(session);

         try {
            pstmt = con.prepareStatement(Queries.IdentifierQuery.getIdentifierRevisionHistory);

            int col = 0;
            col++;
            // setUUID's return value is not needed here because no parameter follows the id.
            setUUID(pstmt, col, id);

            rs = pstmt.executeQuery();

            RemoteIterator<List<Identifier>> ret = new IdentifierResSetIterator(rs, this.initialIteratorAliveTime,
               this.iteratorAliveTimeExtension, this, this.logger);
            successful = true;
            return ret;
         } finally {
            if (!successful) {
               con = getTxManager().finishIteratorTransaction(con);
            }
         }
      } catch (SQLException ex) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, ex);
      } catch (DataSourceException dse) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, dse);
      } finally {
         getTxManager().closeIteratorTransaction(rs, pstmt, session);
      }
   }

   @Override
   public Collection<Identifier> getIdentifiersOfRevision(SessionToken session, long revisionNo) {
      // Drains getIdentifiersOfRevisionIterator into memory, with the same close and error
      // handling as the other bulk getters.
      Collection<Identifier> ret = null;
      try (RemoteIterator<List<Identifier>> it = getIdentifiersOfRevisionIterator(session, revisionNo);) {
         ret = it.getAll();
      } catch (IOException ioe) {
         Logger logger = getStorage().getLogger();
         if (logger.isLoggable(Level.INFO)) {
            final String msg =
               "There have been problems closing the identifiers of revision iterator. It may occupy resources.";
            logger.log(Level.INFO, msg, ioe);
         }
      } catch (DataConsistencyException dce) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, dce);
      } catch (DataSourceException dse) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, dse);
      }
      return ret;
   }

   @Override
   public RemoteIterator<List<Identifier>> getIdentifiersOfRevisionIterator(SessionToken session, long revisionNo) {
      ArgChecks.notNull(session, "session");
      ArgChecks.notNegative(revisionNo, "revisionNo");

      // The revision check runs before the iterator transaction is opened, so an unknown revision
      // fails without a connection being taken here.
      ensureRevisionExists(session, revisionNo);

      ManagedExtendedConnection con = null;
      ManagedPreparedStatement pstmt = null;
      ManagedResultSet rs = null;

      boolean successful = false;
      try {
         con = getTxManager().startIteratorTransaction(session);

         try {
            pstmt = con.prepareStatement(Queries.IdentifierQuery.getIdentifiersOfRevision);
            // The revision number is the only parameter, so it is bound directly at index 1.
            pstmt.setLong(1, revisionNo);

            rs = pstmt.executeQuery();

            RemoteIterator<List<Identifier>> ret = new IdentifierResSetIterator(rs, this.initialIteratorAliveTime,
               this.iteratorAliveTimeExtension, this, this.logger);
            successful = true;
            return ret;
         } finally {
            if (!successful) {
               con = getTxManager().finishIteratorTransaction(con);
            }
         }
      } catch (SQLException ex) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, ex);
      } catch (DataSourceException dse) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, dse);
      } finally {
         getTxManager().closeIteratorTransaction(rs, pstmt, session);
      }
   }

   @Override
   public Identifier getIdentifierRevision(SessionToken session, UUID id, long revisionNo) {
      ArgChecks.notNull(session, "session");
      ArgChecks.notNull(id, "id");
      ArgChecks.notNegative(revisionNo, "revisionNo");

      // Like getLatestIdentifier, but restricted to a given revision. The query binds the id twice
      // and then the revision number twice, in that order.
      ensureRevisionExists(session, revisionNo);

      PreparedStatement pstmt = null;
      ResultSet rs = null;
      try {
         boolean readOnly = true;
         ExtendedConnection con = getTxManager().startTransaction(session, readOnly);

         pstmt = con.prepareStatement(Queries.IdentifierQuery.getIdentifierRevision);

         int col = 0;
         col++;
         col = setUUID(pstmt, col, id);
         col++;
         col = setUUID(pstmt, col, id);
         col++;
         pstmt.setLong(col, revisionNo);
         col++;
         pstmt.setLong(col, revisionNo);

         rs = pstmt.executeQuery();

         // The exception message names both the id and the revision, so it differs from the
         // latest-version case.
         if (!rs.next()) {
            throw newEntityNotExistingException(id, revisionNo);
         }

         Identifier result = readIdentifier(rs);

         getTxManager().finishTransaction(rs, pstmt, session);

         return result;
      } catch (SQLException | XMLFormatException | IOException ex) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, ex);
      } finally {
         getTxManager().closeTransaction(rs, pstmt, session);
      }
   }

   @Override
   public Collection<Identifier> getDevelopmentIdentifiers(SessionToken session, long branchNo, boolean changedOnly) {
      // Drains getDevelopmentIdentifiersIterator. changedOnly is passed through unchanged.
      Collection<Identifier> ret = null;
      try (RemoteIterator<List<Identifier>> it = getDevelopmentIdentifiersIterator(session, branchNo, changedOnly);) {
         ret = it.getAll();
      } catch (IOException ioe) {
         Logger logger = getStorage().getLogger();
         if (logger.isLoggable(Level.INFO)) {
            final String msg =
               "There have been problems closing the development identifiers iterator. It may occupy resources.";
            logger.log(Level.INFO, msg, ioe);
         }
      } catch (DataConsistencyException dce) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, dce);
      } catch (DataSourceException dse) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, dse);
      }
      return ret;
   }

   @Override
   public RemoteIterator<List<Identifier>> getDevelopmentIdentifiersIterator(SessionToken session, long branchNo,
      boolean changedOnly) {
      ArgChecks.notNull(session, "session");
      ArgChecks.notNegative(branchNo, "branchNo");

      // Branch data is loaded before the transaction starts. Only the full query uses it, for the
      // branch's base revision.
      Branch branch = this.getStorage().getRevisionStorage().getBranchData(session, branchNo);

      ManagedExtendedConnection con = null;
      ManagedPreparedStatement pstmt = null;
      ManagedResultSet rs = null;

      boolean successful = false;
      try {
         con = getTxManager().startIteratorTransaction(session);

         try {
            // With changedOnly, only the rows stored for this branch are selected, and the branch
            // number is the single parameter.
            if (changedOnly) {
               pstmt = con.prepareStatement(Queries.IdentifierQuery.getDevelopmentIdentifiers_changedOnly);

               int col = 0;
               col++;
               pstmt.setLong(col, branchNo);
            } else {

               // the keyword for the set difference depends on the database
               String query = Queries.IdentifierQuery.getDevelopmentIdentifiers(con.getEXCEPTKeyword());
               // The full view binds branchNo, the branch's base revision and branchNo again. For
               // example, branch 4 based on revision 17 binds 4, 17, 4.
               pstmt = con.prepareStatement(query);

               int col = 0;
               col++;
               pstmt.setLong(col, branchNo);
               col++;
               pstmt.setLong(col, branch.getBaseRevision().getRevision());
               col++;
               pstmt.setLong(col, branchNo);
            }

            rs = pstmt.executeQuery();

            RemoteIterator<List<Identifier>> ret = new IdentifierResSetIterator(rs, this.initialIteratorAliveTime,
               this.iteratorAliveTimeExtension, this, this.logger);
            successful = true;
            return ret;
         } finally {
            if (!successful) {
               con = getTxManager().finishIteratorTransaction(con);
            }
         }
      } catch (SQLException ex) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, ex);
      } catch (DataSourceException dse) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, dse);
      } finally {
         getTxManager().closeIteratorTransaction(rs, pstmt, session);
      }
   }

   @Override
   public Identifier getDevelopmentIdentifier(SessionToken session, UUID id, long branchNo) {
      ArgChecks.notNull(session, "session");
      ArgChecks.notNull(id, "id");
      ArgChecks.notNegative(branchNo, "branchNo");

      // The branch is resolved first because its base revision is one of the bound parameters.
      Branch branch = this.getStorage().getRevisionStorage().getBranchData(session, branchNo);

      PreparedStatement pstmt = null;
      ResultSet rs = null;
      try {
         boolean readOnly = true;
         ExtendedConnection con = getTxManager().startTransaction(session, readOnly);

         // the keyword for the set difference depends on the database
         String query = Queries.IdentifierQuery.getDevelopmentIdentifier(con.getEXCEPTKeyword());
         pstmt = con.prepareStatement(query);

         // Bind order must match the generated query text: id, id, branchNo, base revision, id,
         // branchNo.
         int col = 0;
         col++;
         col = setUUID(pstmt, col, id);
         col++;
         col = setUUID(pstmt, col, id);
         col++;
         pstmt.setLong(col, branchNo);
         col++;
         pstmt.setLong(col, branch.getBaseRevision().getRevision());
         col++;
         col = setUUID(pstmt, col, id);
         col++;
         pstmt.setLong(col, branchNo);
         rs = pstmt.executeQuery();

         if (!rs.next()) {
            // The helper only builds the exception. The throw happens here, and the message covers
            // the released, outdated and branch cases together.
            throw throwEntityNotExistingExceptionDev(id, branchNo);
         }

         Identifier result = readIdentifier(rs);

         getTxManager().finishTransaction(rs, pstmt, session);

         return result;
      } catch (SQLException | XMLFormatException | IOException ex) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, ex);
      } finally {
         getTxManager().closeTransaction(rs, pstmt, session);
      }
   }

   @Override
   public void storeDevelopmentIdentifier(SessionToken session, Identifier identifier, long branchNo) {
      ArgChecks.notNull(session, "session");
      ArgChecks.notNull(identifier, "identifier");
      ArgChecks.notNegative(branchNo, "branchNo");

      // The branch supplies both the base revision stored with the copy and the branch column
      // value written by writeIdentifier.
      Branch branch = this.getStorage().getRevisionStorage().getBranchData(session, branchNo);

      PreparedStatement pstmt = null;
      try {
         boolean readOnly = false;
         ExtendedConnection con = getTxManager().startTransaction(session, readOnly);

         int col = 0;
         // An existing row for this id and branch is updated, otherwise a new one is inserted. The
         // check runs on the same write transaction's connection.
         if (identifierChangedInBranch(con, identifier.getID(), branchNo)) {
            // identifier already exists for branch -> update
            pstmt = con.prepareStatement(Queries.IdentifierQuery.storeDevelopmentIdentifier_update);

            col++;
            // In the update, writeIdentifier binds the content columns and the id, and branchNo
            // follows as the last parameter. Every stored copy gets the branch's base revision and
            // State.IN_DEVELOPMENT.
            col = writeIdentifier(pstmt, col, identifier, branch.getBaseRevision(), branch, State.IN_DEVELOPMENT);
            col++;
            pstmt.setLong(col, branchNo);
         } else {
            // identifier does not exist for branch -> insert
            pstmt = con.prepareStatement(Queries.IdentifierQuery.storeDevelopmentIdentifier_insert);

            col++;
            col = writeIdentifier(pstmt, col, identifier, branch.getBaseRevision(), branch, State.IN_DEVELOPMENT);
            col++;
            // The insert needs a fresh surrogate key, drawn from the connection's AR_IdID
            // sequence. It is bound after all identifier columns.
            pstmt.setLong(col, con.nextID("AR_IdID"));
         }
         pstmt.executeUpdate();

         // Only a statement is passed because this write opens no result set.
         getTxManager().finishTransaction(pstmt, session);
      } catch (SQLException | IOException ex) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, ex);
      } finally {
         getTxManager().closeTransaction(pstmt, session);
      }
   }

   @Override
   public void revertDevelopmentIdentifier(SessionToken session, UUID id, long branchNo) {
      ArgChecks.notNull(session, "session");
      ArgChecks.notNull(id, "id");
      ArgChecks.notNegative(branchNo, "branchNo");

      PreparedStatement pstmt = null;
      try {
         boolean readOnly = false;
         ExtendedConnection con = getTxManager().startTransaction(session, readOnly);

         // Binds branchNo first and then the id, matching the order of the revert statement's
         // parameters.
         pstmt = con.prepareStatement(Queries.IdentifierQuery.revertDevelopmentIdentifier);

         int col = 0;
         col++;
         pstmt.setLong(col, branchNo);
         col++;
         setUUID(pstmt, col, id);
         pstmt.executeUpdate();

         getTxManager().finishTransaction(pstmt, session);
      } catch (SQLException ex) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, ex);
      } finally {
         getTxManager().closeTransaction(pstmt, session);
      }
   }

   @Override
   public void updateDevelopmentIdentifiers(SessionToken session, long branchNo, long newBaseRevisionNo) {
      ArgChecks.notNull(session, "session");
      ArgChecks.notNegative(branchNo, "branchNo");
      ArgChecks.notNegative(newBaseRevisionNo, "newBaseRevisionNo");

      PreparedStatement pstmt = null;
      try {
         boolean readOnly = false;
         ExtendedConnection con = getTxManager().startTransaction(session, readOnly);

         // A single statement updates every development row of the branch: the new base revision
         // first, then the branch number.
         pstmt = con.prepareStatement(Queries.IdentifierQuery.updateDevelopmentIdentifiers);

         int col = 0;
         col++;
         pstmt.setLong(col, newBaseRevisionNo);
         col++;
         pstmt.setLong(col, branchNo);
         pstmt.executeUpdate();

         getTxManager().finishTransaction(pstmt, session);
      } catch (SQLException ex) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, ex);
      } finally {
         getTxManager().closeTransaction(pstmt, session);
      }
   }

   @Override
   public void releaseDevelopmentIdentifiers(SessionToken session, long branchNo, long newRevisionNo) {
      ArgChecks.notNull(session, "session");
      ArgChecks.notNegative(branchNo, "branchNo");
      ArgChecks.notNegative(newRevisionNo, "newRevisionNo");

      PreparedStatement pstmt = null;
      try {
         boolean readOnly = false;
         ExtendedConnection con = getTxManager().startTransaction(session, readOnly);

         // Binds the new revision number and then the branch, so the branch's development rows are
         // released in one statement.
         pstmt = con.prepareStatement(Queries.IdentifierQuery.releaseDevelopmentIdentifiers);

         int col = 0;
         col++;
         pstmt.setLong(col, newRevisionNo);
         col++;
         pstmt.setLong(col, branchNo);
         pstmt.executeUpdate();

         getTxManager().finishTransaction(pstmt, session);
      } catch (SQLException ex) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, ex);
      } finally {
         getTxManager().closeTransaction(pstmt, session);
      }
   }

   @Override
   public void outdateIdentifier(SessionToken session, UUID id) {
      ArgChecks.notNull(session, "session");
      ArgChecks.notNull(id, "id");

      PreparedStatement pstmt = null;
      try {
         boolean readOnly = false;
         ExtendedConnection con = getTxManager().startTransaction(session, readOnly);

         // The id is the only parameter, so setUUID's return value is not used.
         pstmt = con.prepareStatement(Queries.IdentifierQuery.outdateIdentifier);

         int col = 0;
         col++;
         setUUID(pstmt, col, id);
         pstmt.executeUpdate();

         getTxManager().finishTransaction(pstmt, session);
      } catch (SQLException ex) {
         String msg = "An error occurred while accessing the database in the activity repository!";
         throw new InternalServiceException(msg, ex);
      } finally {
         getTxManager().closeTransaction(pstmt, session);
      }
   }

   /**
    * The result is discarded. The call exists only for its UnknownEntityException when no latest
    * version exists.
    */
   void ensureIdentifierExists(SessionToken session, UUID id) {
      getLatestIdentifier(session, id);
   }

   /**
    * Branch-aware check: it passes if the id is found through getDevelopmentIdentifier for that
    * branch, and throws UnknownEntityException otherwise.
    */
   void ensureIdentifierExists(SessionToken session, UUID id, long branchNo) {
      getDevelopmentIdentifier(session, id, branchNo);
   }

   /**
    * Builds the exception for a missing latest version. Callers throw it themselves.
    */
   private UnknownEntityException newEntityNotExistingException(UUID id) {
      String msg = "The Identifier '%s' does not exist!";
      msg = String.format(msg, id);
      return new UnknownEntityException(msg);
   }

   /**
    * Despite its name it only builds the exception, and its message names the branch number.
    */
   private UnknownEntityException throwEntityNotExistingExceptionDev(UUID id, long branchNo) {
      String msg = "The Identifier '%s' does not exist (as released, outdated or in branch #%d)!";
      msg = String.format(msg, id, branchNo);
      return new UnknownEntityException(msg);
   }

   /**
    * Builds the exception for an identifier that is missing in one revision, naming both the id
    * and the revision number.
    */
   private UnknownEntityException newEntityNotExistingException(UUID id, long revisionNo) {
      String msg = "The Identifier '%s' does not exist in revision #%d!";
      msg = String.format(msg, id, revisionNo);
      return new UnknownEntityException(msg);
   }

   /**
    * Reads column 1 of the first row as a count, and any value above zero means the branch already
    * holds a copy of the id. The caller's connection is used, so no transaction is started or
    * finished here.
    */
   private boolean identifierChangedInBranch(Connection con, UUID id, long branchNo) throws SQLException {
      PreparedStatement pstmt = null;
      ResultSet rs = null;

      try {
         pstmt = con.prepareStatement(Queries.IdentifierQuery.identifierChangedInBranch);

         int col = 0;
         col++;
         col = setUUID(pstmt, col, id);
         col++;
         pstmt.setLong(col, branchNo);
         rs = pstmt.executeQuery();
         rs.next();
         boolean result = rs.getInt(1) > 0;

         // On success both are closed explicitly and replaced with the values close returns,
         // before closeQuietly in finally handles whatever is still held.
         rs = getTxManager().close(rs);
         pstmt = getTxManager().close(pstmt);

         return result;
      } finally {
         getTxManager().closeQuietly(rs, pstmt);
      }
   }

   /**
    * Package-private, so other classes in this package can map a result-set row the same way.
    * Columns are read by name, so their position in the query does not matter. The description is
    * read through getStringNN.
    */
   Identifier readIdentifier(ResultSet rs) throws SQLException, XMLFormatException, IOException {
      UUID id = getUUID(rs, "id");
      String name = rs.getString("name");
      String description = getStringNN(rs, "description");
      long revisionNo = rs.getLong("revision");
      State state = getState(rs);
      PluginDataContainer pluginData = getPluginData(rs);
      Map<String, String> userAttributes = getUserAttributes(rs);

      return getModelFactory().createIdentifier(id, name, description, revisionNo, state, pluginData, userAttributes);
   }

   /**
    * Binds, in order, name, description, revision number, branch, state, plugin data, user
    * attributes and finally the id, and returns the last index used. With firstColumn 1, name goes
    * to 1 and user attributes to 7, and the id starts at 8.
    */
   private int writeIdentifier(PreparedStatement pstmt, int firstColumn, Identifier identifier, Revision revision,
         Branch branch, State state) throws SQLException, IOException {
      // Starting one below firstColumn lets every bind follow the same increment-then-set step.
      int col = firstColumn - 1;

      col++;
      pstmt.setString(col, identifier.getName());
      col++;
      pstmt.setString(col, identifier.getDescription());
      col++;
      pstmt.setLong(col, revision.getRevision());
      col++;
      setBranch(pstmt, col, branch);
      col++;
      setState(pstmt, col, state);
      col++;
      setPluginData(pstmt, col, identifier);
      col++;
      setUserAttributes(pstmt, col, identifier.getUserAttributes());
      col++;
      col = setUUID(pstmt, col, identifier.getID());

      return col;
   }

}
