/*
 * Reads and writes activity-repository resources in SQL: released resources at the latest or a
 * given revision, and per-branch development copies, each with its binary data. The collection
 * reads are thin wrappers that drain a RemoteIterator from the matching *Iterator method. Each of
 * those opens an iterator transaction, runs the query and hands the open result set to
 * ResDescResSetIterator or ChngResDescResSetIterator. Single-row reads and the writes open a
 * transaction on the session's transaction manager, bind parameters in the query's placeholder
 * order, call finishTransaction on success and closeTransaction in finally.
 * readResourceDescriptor, readChangeableResourceDescriptor and writeResource hold the column
 * mapping these methods share.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.defaultimplementation.storage.ResourceStorage;
import de.bellero.adept2.core.transactionmanager.ManagedExtendedConnection;
import de.bellero.adept2.core.transactionmanager.ManagedPreparedStatement;
import de.bellero.adept2.core.transactionmanager.ManagedResultSet;
import de.bellero.adept2.model.activitymodel.ChangeableResourceDescriptor;
import de.bellero.adept2.model.common.Branch;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.ResourceDescriptor;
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
 * ResourceStorage for a proxy for an SQL-based Activity Repository.
 */
public class SQLResourceStorage
        extends AbstractSQLSubStorage
        implements ResourceStorage {

    /**
     * Creates a new SQLResourceStorage.
     *
     * @param storage The {@link SQLActivityRepositoryStorage} this SQLResourceStorage belongs to
     * @param iteratorAliveTime The alive time of iterators to work, if possible
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    public SQLResourceStorage(SQLActivityRepositoryStorage storage, long iteratorAliveTime) {
        // Passes the single alive time as both the initial time and the per-call extension, so an
        // iterator built this way is extended by the same span it started with.
        this(storage, iteratorAliveTime, iteratorAliveTime);
    }

    /**
     * Creates a new SQLResourceStorage.
     *
     * @param storage The {@link SQLActivityRepositoryStorage} this SQLResourceStorage belongs to
     * @param initialIteratorAliveTime The initial alive time of iterators to work, if possible
     * @param iteratorAliveTimeExtension The extension on every call to the iterators to work, if possible
     */
    public SQLResourceStorage(
            SQLActivityRepositoryStorage storage,
            long initialIteratorAliveTime,
            long iteratorAliveTimeExtension) {
        // Both alive times are kept by the superclass and are passed unchanged to every iterator
        // this class creates.
        super(storage, initialIteratorAliveTime, iteratorAliveTimeExtension);
    }

    // === access for latest revision ===

    @Override
    public Collection<ResourceDescriptor> getLatestResources(SessionToken session, boolean productionOnly) {
        // Drains the iterator from getLatestResourcesIterator into one collection;
        // try-with-resources closes the iterator whether getAll succeeds or fails.
        try {
            Collection<ResourceDescriptor> ret = null; // to prevent warnings

            try (RemoteIterator<List<ResourceDescriptor>> it =
                    getLatestResourcesIterator(session, productionOnly)) {
                // read all descriptors
                ret = it.getAll();
            } catch (IOException ioe) {
                // A failure while closing is only logged at INFO, because ret already holds the
                // data and the caller still gets it. The catch also covers the try body, so an
                // IOException raised before ret is assigned leaves it null.
                Logger logger = getStorage().getLogger();
                if (logger.isLoggable(Level.INFO)) {
                    String msg = "There have been problems closing the latest resources iterator.";
                    msg += " It may occupy resources.";
                    logger.log(Level.INFO, msg, ioe);
                }
            }

            return ret;
        } catch (DataConsistencyException dce) {
            // DataConsistencyException and DataSourceException raised while reading rows are
            // wrapped with the generic database message, so callers only ever see
            // InternalServiceException here.
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dce);
        } catch (DataSourceException dse) {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
    }

    @Override
    public RemoteIterator<List<ResourceDescriptor>> getLatestResourcesIterator(
            SessionToken session, boolean productionOnly) {
        // The returned iterator owns the open result set; callers close it, as the collection
        // methods of this class do with try-with-resources.
        ArgChecks.notNull(session, "session");

        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;
        boolean successful = false;
        try {
            // On a successful return the iterator transaction is not finished here, because the
            // iterator keeps reading from rs; it is finished only when building the iterator
            // failed.
            con = getTxManager().startIteratorTransaction(session);
            try {
                // get parameter from database
                String query;
                // productionOnly picks between two fixed query strings; neither takes parameters,
                // so the statement is executed exactly as prepared.
                if (productionOnly) {
                    query = Queries.ResourceQuery.getLatestResources_prodOnly;
                } else {
                    query = Queries.ResourceQuery.getLatestResources;
                }
                pstmt = con.prepareStatement(query);
                rs = pstmt.executeQuery();

                // prepare the iterator
                RemoteIterator<List<ResourceDescriptor>> ret = new ResDescResSetIterator(
                        rs, initialIteratorAliveTime, iteratorAliveTimeExtension, this, logger);

                // Set only once the iterator exists; any exception before this point leaves it
                // false, so the inner finally finishes the iterator transaction.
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
            // Runs on every exit, after the inner finally, whether or not the iterator was built;
            // the successful flag does not affect this call.
            getTxManager().closeIteratorTransaction(rs, pstmt, session);
        }
    }

    @Override
    public ResourceDescriptor getLatestResourceDescriptor(SessionToken session, UUID id) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(id, "id");

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // Read methods pass true as the second argument to startTransaction, while the
            // modifying methods further down pass false.
            ExtendedConnection con = getTxManager().startTransaction(session, true);

            // get parameter from database
            pstmt = con.prepareStatement(Queries.ResourceQuery.getLatestResource);
            // The latest-resource query has two placeholders for the same id. setUUID's return
            // value is taken as the last column it filled, so the next col += 1 lands on the
            // following placeholder; the second call's result is unused because nothing is bound
            // after it.
            int col = 0;
            col += 1; col = setUUID(pstmt, col, id);
            col += 1; setUUID(pstmt, col, id);
            rs = pstmt.executeQuery();

            // process result
            if (!rs.next()) {
                // The factory builds the exception rather than throwing it. UnknownEntityException
                // is not in the catch list, so it leaves the method unwrapped, skipping
                // finishTransaction, while the finally block still runs closeTransaction.
                throw newEntityNotExistingException(id);
            }
            ResourceDescriptor result = readResourceDescriptor(rs);
            
            // finishTransaction runs only on the success path; closeTransaction in the finally
            // block runs on every exit, this one included.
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
    public byte[] getLatestResource(SessionToken session, UUID id) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(id, "id");

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            ExtendedConnection con = getTxManager().startTransaction(session, true);

            // get parameter from database
            pstmt = con.prepareStatement(Queries.ResourceQuery.getLatestResource);
            int col = 0;
            col += 1; col = setUUID(pstmt, col, id);
            col += 1; setUUID(pstmt, col, id);
            rs = pstmt.executeQuery();

            // process result
            if (!rs.next()) {
                throw newEntityNotExistingException(id);
            }
            // readResource returns whatever ResultSet.getBytes yields, which is null when the data
            // column is SQL NULL.
            byte[] result = readResource(rs);
            
            getTxManager().finishTransaction(rs, pstmt, session);
            return result;
        } catch (SQLException ex) {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        } finally {
            getTxManager().closeTransaction(rs, pstmt, session);
        }
    }


    // === access for revisions ===

    @Override
    public List<ResourceDescriptor> getResourceRevisionHistory(SessionToken session, UUID id) {
        // Same drain-and-close pattern as getLatestResources, over the revision history iterator
        // of one resource id.
        try {
            List<ResourceDescriptor> ret = null;
            
            try (RemoteIterator<List<ResourceDescriptor>> it =
                    getResourceRevisionHistoryIterator(session, id)) {
                ret = it.getAll();
            } catch (IOException ioe) {
                Logger logger = getStorage().getLogger();
                if (logger.isLoggable(Level.INFO)) {
                    String msg = "There have been problems closing the resource revision history iterator.";
                    msg += " It may occupy resources.";
                    logger.log(Level.INFO, msg, ioe);
                }
            }
            
            return ret;
        } catch (DataConsistencyException dce) {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dce);
        } catch (DataSourceException dse) {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
    }

    @Override
    public RemoteIterator<List<ResourceDescriptor>> getResourceRevisionHistoryIterator(
            SessionToken session, UUID id) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(id, "id");

        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;
        boolean successful = false;
        try {
            con = getTxManager().startIteratorTransaction(session);
            try {
                // get parameter from database
                pstmt = con.prepareStatement(Queries.ResourceQuery.getResourceRevisionHistory);
                int col = 0;
                // The history query has a single placeholder, so setUUID's returned column is not
                // needed.
                col += 1; setUUID(pstmt, col, id);
                rs = pstmt.executeQuery();

                // prepare the iterator
                RemoteIterator<List<ResourceDescriptor>> ret = new ResDescResSetIterator(
                        rs, initialIteratorAliveTime, iteratorAliveTimeExtension, this, logger);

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
    public Collection<ResourceDescriptor> getResourcesOfRevision(SessionToken session, long revisionNo) {
        // Drains getResourcesOfRevisionIterator; the revision check inside that method can throw
        // before any iterator exists, and that exception passes through unwrapped.
        try {
            Collection<ResourceDescriptor> ret = null;
            
            try (RemoteIterator<List<ResourceDescriptor>> it =
                    getResourcesOfRevisionIterator(session, revisionNo)) {
                ret = it.getAll();
            } catch (IOException ioe) {
                Logger logger = getStorage().getLogger();
                if (logger.isLoggable(Level.INFO)) {
                    String msg = "There have been problems closing the resources of revision iterator.";
                    msg += " It may occupy resources.";
                    logger.log(Level.INFO, msg, ioe);
                }
            }
            
            return ret;
        } catch (DataConsistencyException dce) {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dce);
        } catch (DataSourceException dse) {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
    }

    @Override
    public RemoteIterator<List<ResourceDescriptor>> getResourcesOfRevisionIterator(
            SessionToken session, long revisionNo) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(revisionNo, "revisionNo");

        // check revision number
        ensureRevisionExists(session, revisionNo);

        // The revision check above runs before the iterator transaction is opened, so a failure
        // there leaves no connection to clean up.
        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;
        boolean successful = false;
        try {
            con = getTxManager().startIteratorTransaction(session);
            try {
                // get parameter from database
                pstmt = con.prepareStatement(Queries.ResourceQuery.getResourcesOfRevision);
                int col = 0;
                // The revision number is the query's only parameter.
                col += 1; pstmt.setLong(col, revisionNo);
                rs = pstmt.executeQuery();

                // prepare the iterator
                RemoteIterator<List<ResourceDescriptor>> ret = new ResDescResSetIterator(
                        rs, initialIteratorAliveTime, iteratorAliveTimeExtension, this, logger);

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
    public ResourceDescriptor getResourceDescriptorRevision(SessionToken session, UUID id, long revisionNo) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(id, "id");
        ArgChecks.notNegative(revisionNo, "revisionNo");

        // check revision number
        ensureRevisionExists(session, revisionNo);

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            ExtendedConnection con = getTxManager().startTransaction(session, true);

            // get parameter from database
            pstmt = con.prepareStatement(Queries.ResourceQuery.getResourceRevision);
            // Four placeholders in order: id, id, revision, revision. With revisionNo 5 and a UUID
            // taking one column that is the id at positions 1 and 2 and 5 at positions 3 and 4;
            // the running col keeps the order right whatever width setUUID uses.
            int col = 0;
            col += 1; col = setUUID(pstmt, col, id);
            col += 1; col = setUUID(pstmt, col, id);
            col += 1; pstmt.setLong(col, revisionNo);
            col += 1; pstmt.setLong(col, revisionNo);
            rs = pstmt.executeQuery();

            // process result
            if (!rs.next()) {
                // The two-argument factory puts the revision into the message, giving for revision
                // 5 "... does not exist in revision #5!".
                throw newEntityNotExistingException(id, revisionNo);
            }
            ResourceDescriptor result = readResourceDescriptor(rs);
            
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
    public byte[] getResourceRevision(SessionToken session, UUID id, long revisionNo) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(id, "id");
        ArgChecks.notNegative(revisionNo, "revisionNo");

        // check revision number
        ensureRevisionExists(session, revisionNo);

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            ExtendedConnection con = getTxManager().startTransaction(session, true);

            // get parameter from database
            pstmt = con.prepareStatement(Queries.ResourceQuery.getResourceRevision);
            int col = 0;
            col += 1; col = setUUID(pstmt, col, id);
            col += 1; col = setUUID(pstmt, col, id);
            col += 1; pstmt.setLong(col, revisionNo);
            col += 1; pstmt.setLong(col, revisionNo);
            rs = pstmt.executeQuery();

            // process result
            if (!rs.next()) {
                throw newEntityNotExistingException(id, revisionNo);
            }
            byte[] result = readResource(rs);
            
            getTxManager().finishTransaction(rs, pstmt, session);
            return result;
        } catch (SQLException ex) {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        } finally {
            getTxManager().closeTransaction(rs, pstmt, session);
        }
    }


    // === access for development revisions ===

    @Override
    public Collection<ChangeableResourceDescriptor> getDevelopmentResources(
            SessionToken session, long branchNo, boolean changedOnly) {
        // Same drain-and-close pattern, but the elements are ChangeableResourceDescriptor objects
        // built by ChngResDescResSetIterator.
        try {
            Collection<ChangeableResourceDescriptor> ret = null;
            
            try (RemoteIterator<List<ChangeableResourceDescriptor>> it =
                    getDevelopmentResourcesIterator(session, branchNo, changedOnly)) {
                ret = it.getAll();
            } catch (IOException ioe) {
                Logger logger = getStorage().getLogger();
                if (logger.isLoggable(Level.INFO)) {
                    String msg = "There have been problems closing the development resources iterator.";
                    msg += " It may occupy resources.";
                    logger.log(Level.INFO, msg, ioe);
                }
            }
            
            return ret;
        } catch (DataConsistencyException dce) {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dce);
        } catch (DataSourceException dse) {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, dse);
        }
    }

    @Override
    public RemoteIterator<List<ChangeableResourceDescriptor>> getDevelopmentResourcesIterator(
            SessionToken session, long branchNo, boolean changedOnly) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(branchNo, "branchNo");

        // also, make sure that the branch exists and get its data to determine the base revision
        Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

        // The branch is loaded before the transaction starts, so a missing branch fails without
        // opening the iterator transaction; its base revision is used only by the full query.
        ManagedExtendedConnection con = null;
        ManagedPreparedStatement pstmt = null;
        ManagedResultSet rs = null;
        boolean successful = false;
        try {
            con = getTxManager().startIteratorTransaction(session);
            try {
                // get statement depending on flag changedOnly
                if (changedOnly) {
                    // The changedOnly query takes just the branch number and does not use the base
                    // revision.
                    pstmt = con.prepareStatement(Queries.ResourceQuery.getDevelopmentResources_changedOnly);
                    int col = 0;
                    col += 1; pstmt.setLong(col, branchNo);
                } else {
                    // get parameter from database
                    String query = Queries.ResourceQuery.getDevelopmentResources(con.getEXCEPTKeyword());
                    // The full query text is built around the keyword the connection reports for
                    // EXCEPT, so it depends on the database in use. Its placeholders are branch,
                    // base revision, branch: branch 3 on base revision 12 binds 3, 12, 3.
                    pstmt = con.prepareStatement(query);
                    int col = 0;
                    col += 1; pstmt.setLong(col, branchNo);
                    col += 1; pstmt.setLong(col, branch.getBaseRevision().getRevision());
                    col += 1; pstmt.setLong(col, branchNo);
                }
                rs = pstmt.executeQuery();

                // prepare the iterator
                RemoteIterator<List<ChangeableResourceDescriptor>> ret = new ChngResDescResSetIterator(
                        rs, initialIteratorAliveTime, iteratorAliveTimeExtension, this, logger);

                // As in the other iterator methods, setting this flag keeps the inner finally from
                // finishing the transaction the new iterator still reads through.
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
    public ChangeableResourceDescriptor getDevelopmentResourceDescriptor(
            SessionToken session, UUID id, long branchNo) {
        // Unlike the other branch reads, the branch lookup here also serves ensureResourceExists
        // with a branch number.
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(id, "id");
        ArgChecks.notNegative(branchNo, "branchNo");

        // also, make sure that the branch exists and get its data to determine the base revision
        Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            ExtendedConnection con = getTxManager().startTransaction(session, true);

            // get parameter from database
            pstmt = con.prepareStatement(Queries.ResourceQuery.getDevelopmentResource(con.getEXCEPTKeyword()));
            // Six placeholders: id, id, branch, base revision, id, branch. With branch 3 on base
            // revision 12 the longs bound are 3, 12 and 3, and the id fills the other three slots.
            int col = 0;
            col += 1; col = setUUID(pstmt, col, id);
            col += 1; col = setUUID(pstmt, col, id);
            col += 1; pstmt.setLong(col, branchNo);
            col += 1; pstmt.setLong(col, branch.getBaseRevision().getRevision());
            col += 1; col = setUUID(pstmt, col, id);
            col += 1; pstmt.setLong(col, branchNo);
            rs = pstmt.executeQuery();

            // process result
            if (!rs.next()) {
                // The Dev message names the branch as well, so branch 3 gives "... or in branch
                // #3)!".
                throw newEntityNotExistingExceptionDev(id, branchNo);
            }
            // A ChangeableResourceDescriptor is built here, where the other lookups build a plain
            // ResourceDescriptor.
            ChangeableResourceDescriptor result = readChangeableResourceDescriptor(rs);

            // close resources now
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
    public byte[] getDevelopmentResource(SessionToken session, UUID id, long branchNo) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(id, "id");
        ArgChecks.notNegative(branchNo, "branchNo");

        // also, make sure that the branch exists and get its data to determine the base revision
        Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            ExtendedConnection con = getTxManager().startTransaction(session, true);

            // get parameter from database
            pstmt = con.prepareStatement(Queries.ResourceQuery.getDevelopmentResource(con.getEXCEPTKeyword()));
            int col = 0;
            col += 1; col = setUUID(pstmt, col, id);
            col += 1; col = setUUID(pstmt, col, id);
            col += 1; pstmt.setLong(col, branchNo);
            col += 1; pstmt.setLong(col, branch.getBaseRevision().getRevision());
            col += 1; col = setUUID(pstmt, col, id);
            col += 1; pstmt.setLong(col, branchNo);
            rs = pstmt.executeQuery();

            // process result
            if (!rs.next()) {
                throw newEntityNotExistingExceptionDev(id, branchNo);
            }
            byte[] result = readResource(rs);
           
            // close resources now
            getTxManager().finishTransaction(rs, pstmt, session);
            return result;
        } catch (SQLException ex) {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        } finally {
            getTxManager().closeTransaction(rs, pstmt, session);
        }
    }


    // === modification of development revisions ===

    @Override
    public void storeDevelopmentResourceDescriptor(
            SessionToken session,
            ResourceDescriptor descriptor,
            byte[] resource,
            long branchNo) {
        // resource is not checked: null means keep the stored data on the update path, or copy the
        // base revision's data on the insert path.
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(descriptor, "descriptor");
        ArgChecks.notNegative(branchNo, "branchNo");

        // make sure that the branch exists and get its data to determine the base revision
        Branch branch = getStorage().getRevisionStorage().getBranchData(session, branchNo);

        // Branch data is read before the write transaction so the base revision is known on both
        // paths.
        PreparedStatement pstmt = null;
        try {
            // resourceChangedInBranch runs on this same connection, so its check belongs to the
            // transaction opened here.
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            // check whether the Resource has already changed in the branch
            if (resourceChangedInBranch(con, descriptor.getID(), branchNo)) {
                // update entity
                pstmt = con.prepareStatement(Queries.ResourceQuery.storeDevelopmentResource_update);
                int col = 0;
                // writeResource binds the descriptor fields from column 1 and returns the last
                // column it filled; the branch number then goes to the next one. The revision
                // written is the branch's base revision passed in, together with
                // State.IN_DEVELOPMENT.
                col += 1; col = writeResource(
                        pstmt, col, descriptor, branch.getBaseRevision(), branch, State.IN_DEVELOPMENT);
                col += 1; pstmt.setLong(col, branchNo);
                pstmt.executeUpdate();
                // The first statement is closed here because pstmt is reused for the data update,
                // and only the statement left in pstmt reaches finishTransaction and
                // closeTransaction.
                pstmt = getTxManager().close(pstmt);

                // update binary data only if a new one is provided
                if (resource != null) {
                    // Binding order for the data update is data, id, branch.
                    pstmt = con.prepareStatement(Queries.ResourceQuery.storeDevelopmentResource_updateData);
                    col = 0;
                    col += 1; pstmt.setBytes(col, resource);
                    col += 1; col = setUUID(pstmt, col, descriptor.getID());
                    col += 1; pstmt.setLong(col, branchNo);
                    pstmt.executeUpdate();
                }
            } else {
                // insert new revision
                pstmt = con.prepareStatement(Queries.ResourceQuery.storeDevelopmentResource_insert);

                // copy binary data if necessary
                if (resource == null) {
                    try {
                        // With no data supplied for a resource not yet changed in the branch, the
                        // data of the base revision is copied. getResourceRevision runs with the
                        // same session while this transaction is open.
                        resource = getResourceRevision(
                                session, descriptor.getID(), branch.getBaseRevision().getRevision());
                    } catch (UnknownEntityException ex) {
                        // An UnknownEntityException means the resource has no row in the base
                        // revision, so an empty array is stored as its data.
                        resource = new byte[0];
                    }
                }

                // store resource
                int col = 0;
                // Insert placeholders are the writeResource columns, then the data, then the value
                // from nextID.
                col += 1; col = writeResource(
                        pstmt, col, descriptor, branch.getBaseRevision(), branch, State.IN_DEVELOPMENT);
                col += 1; pstmt.setBytes(col, resource);
                // nextID is called with the name AR_ResID and the value it returns is bound as the
                // last parameter.
                col += 1; pstmt.setLong(col, con.nextID("AR_ResID"));
                pstmt.executeUpdate();
            }
            
            // Only the statement still held in pstmt is passed; on the update path the first
            // statement was closed above.
            getTxManager().finishTransaction(pstmt, session);
        } catch (SQLException | IOException ex) {
            String msg = "An error occurred while accessing the database in the activity repository!";
            throw new InternalServiceException(msg, ex);
        } finally {
            getTxManager().closeTransaction(pstmt, session);
        }
    }

    @Override
    public void revertDevelopmentResource(SessionToken session, UUID id, long branchNo) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(id, "id");
        ArgChecks.notNegative(branchNo, "branchNo");

        // update the resource now
        PreparedStatement pstmt = null;
        try {
            ExtendedConnection con = getTxManager().startTransaction(session, false);
            pstmt = con.prepareStatement(Queries.ResourceQuery.revertDevelopmentResource);
            int col = 0;
            // The branch number is bound before the id in this statement. No branch lookup
            // precedes it, unlike storeDevelopmentResourceDescriptor.
            col += 1; pstmt.setLong(col, branchNo);
            col += 1; setUUID(pstmt, col, id);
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
    public void updateDevelopmentResources(SessionToken session, long branchNo, long newBaseRevisionNo) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(branchNo, "branchNo");
        ArgChecks.notNegative(newBaseRevisionNo, "newBaseRevisionNo");

        PreparedStatement pstmt = null;
        try {
            ExtendedConnection con = getTxManager().startTransaction(session, false);

            pstmt = con.prepareStatement(Queries.ResourceQuery.updateDevelopmentResources);
            int col = 0;
            // A single statement runs for the whole branch with no resource id; the new base
            // revision is bound first, then the branch number.
            col += 1; pstmt.setLong(col, newBaseRevisionNo);
            col += 1; pstmt.setLong(col, branchNo);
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
    public void releaseDevelopmentResources(SessionToken session, long branchNo, long newRevisionNo) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNegative(branchNo, "branchNo");
        ArgChecks.notNegative(newRevisionNo, "newRevisionNo");

        PreparedStatement pstmt = null;
        try {
            ExtendedConnection con = getTxManager().startTransaction(session, false);
            pstmt = con.prepareStatement(Queries.ResourceQuery.releaseDevelopmentResources);
            int col = 0;
            // Same shape as updateDevelopmentResources: the new revision number first, then the
            // branch, and no id, so one statement covers the branch.
            col += 1; pstmt.setLong(col, newRevisionNo);
            col += 1; pstmt.setLong(col, branchNo);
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
    public void outdateResource(SessionToken session, UUID id) {
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(id, "id");

        PreparedStatement pstmt = null;
        try {
            ExtendedConnection con = getTxManager().startTransaction(session, false);
            pstmt = con.prepareStatement(Queries.ResourceQuery.outdateResource);
            int col = 0;
            // Only the id is bound; neither a revision nor a branch takes part.
            col += 1; setUUID(pstmt, col, id);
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
     * The descriptor is read only for its side effect: getLatestResourceDescriptor throws
     * UnknownEntityException when the query yields no row, and the result is discarded.
     */
    void ensureResourceExists(SessionToken session, UUID id) {
        // call this to ensure the resource exists
        getLatestResourceDescriptor(session, id);
    }

    /**
     * Branch variant: it goes through getDevelopmentResourceDescriptor, which first loads the
     * branch via getBranchData and then throws UnknownEntityException when the query yields no
     * row.
     */
    void ensureResourceExists(SessionToken session, UUID id, long branchNo) {
        // call this to ensure the resource exists
        getDevelopmentResourceDescriptor(session, id, branchNo);
    }

    // === private methods ===

    private UnknownEntityException newEntityNotExistingException(UUID id) {
        // These factories return rather than throw, so callers write throw
        // newEntityNotExistingException(...) and the compiler sees that path end. An unknown id
        // gives "The Resource '<id>' does not exist (as released or outdated)!".
        String msg = "The Resource '%s' does not exist (as released or outdated)!";
        msg = String.format(msg, id);
        return new UnknownEntityException(msg);
    }

    private UnknownEntityException newEntityNotExistingExceptionDev(UUID id, long branchNo) {
        String msg = "The Resource '%s' does not exist (as released, outdated or in branch #%d)!";
        msg = String.format(msg, id, branchNo);
        return new UnknownEntityException(msg);
    }

    private UnknownEntityException newEntityNotExistingException(UUID id, long revisionNo) {
        // Overloads on a long second argument; the Dev factory above has the same signature shape
        // and is told apart only by its name.
        String msg = "The Resource '%s' does not exist in revision #%d!";
        msg = String.format(msg, id, revisionNo);
        return new UnknownEntityException(msg);
    }

    /**
     * Takes the caller's connection instead of opening its own transaction, and lets SQLException
     * propagate so the caller wraps it.
     */
    private boolean resourceChangedInBranch(Connection con, UUID id, long branchNo)  throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // get parameter from database
            pstmt = con.prepareStatement(Queries.ResourceQuery.resourceChangedInBranch);
            int col = 0;
            col += 1; col = setUUID(pstmt, col, id);
            col += 1; pstmt.setLong(col, branchNo);
            rs = pstmt.executeQuery();
            // The first row is read without checking next(); its first column is compared with
            // zero, so any value of 1 or more counts as changed in the branch.
            rs.next();
            boolean result = rs.getInt(1) > 0;
            // On success both are closed explicitly; closeQuietly in the finally block covers the
            // exception path.
            rs = getTxManager().close(rs);
            pstmt = getTxManager().close(pstmt);
            return result;
        } finally {
            getTxManager().closeQuietly(rs, pstmt);
        }
    }

    /**
     * Package-private so other classes in this package can map rows. It reads columns id, name,
     * description and revision, plus whatever getState, getPluginData and getUserAttributes read.
     */
    ResourceDescriptor readResourceDescriptor(ResultSet rs)
            throws SQLException, XMLFormatException, IOException {
        UUID id = getUUID(rs, "id");
        String name = rs.getString("name");
        // description goes through getStringNN, while name uses plain getString.
        String description = getStringNN(rs, "description");
        long revisionNo = rs.getLong("revision");
        State state = getState(rs);
        PluginDataContainer pluginData = getPluginData(rs);
        Map<String,String> userAttributes = getUserAttributes(rs);
        return getModelFactory().createResourceDescriptor(
                id, name, description, revisionNo, state, pluginData, userAttributes);
    }

    /**
     * Same column mapping as readResourceDescriptor; only the factory method differs, producing
     * the changeable descriptor used for development rows.
     */
    ChangeableResourceDescriptor readChangeableResourceDescriptor(ResultSet rs)
            throws SQLException, XMLFormatException, IOException {
        UUID id = getUUID(rs, "id");
        String name = rs.getString("name");
        String description = getStringNN(rs, "description");
        long revisionNo = rs.getLong("revision");
        State state = getState(rs);
        PluginDataContainer pluginData = getPluginData(rs);
        Map<String,String> userAttributes = getUserAttributes(rs);
        return getModelFactory().createChangeableResourceDescriptor(
                id, name, description, revisionNo, state, pluginData, userAttributes);
    }

    private byte[] readResource(ResultSet rs) throws SQLException {
        return rs.getBytes("data");
    }

    private int writeResource(
            PreparedStatement pstmt,
            int firstColumn,
            ResourceDescriptor descriptor,
            Revision revision,
            Branch branch,
            State state)
            throws SQLException, IOException {
        // col starts one before firstColumn so every bind can use the same col += 1 step. With
        // firstColumn 1: name 1, description 2, revision 3, branch 4, state 5, plugin data 6, user
        // attributes 7, and the id from 8 on.
        int col = firstColumn - 1;
        col += 1; pstmt.setString(col, descriptor.getName());
        col += 1; pstmt.setString(col, descriptor.getDescription());
        col += 1; pstmt.setLong(col, revision.getRevision());
        col += 1; setBranch(pstmt, col, branch);
        col += 1; setState(pstmt, col, state);
        col += 1; setPluginData(pstmt, col, descriptor);
        col += 1; setUserAttributes(pstmt, col, descriptor.getUserAttributes());
        // The id is bound last and col becomes the last column setUUID filled, which is returned;
        // callers add 1 to reach their next placeholder.
        col += 1; col = setUUID(pstmt, col, descriptor.getID());
        return col;
    }


}
