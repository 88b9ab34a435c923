package de.bellero.adept2.extensions.sqlsupport.eventsource.sharing;

import static de.bellero.adept2.base.dbaccess.JDBCTools.createUTCCalendar;
import static de.bellero.adept2.extensions.sqlsupport.common.DatabaseComponentHelpers.typeCodeToAdeptDataType;
import static de.bellero.adept2.util.LoggerTools.logVirtualMachineErrorSafely;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.eventmanager.common.AbstractSharedEventSource;
import de.bellero.adept2.core.eventmanager.common.DefaultEventManager;
import de.bellero.adept2.core.eventmanager.dbevents.MemoryResultSetImpl;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.MemoryResultSetEvent;
import de.bellero.adept2.model.events.sources.MemoryResultSetSource;
import de.bellero.adept2.model.events.sources.SharingSource;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * This event source allows polling JDBC-accessible databases for new data. These data are then handed to interested
 * {@link de.bellero.adept2.model.events.sources.ActEventSource}s.
 */
public class SharedDBEventSource extends AbstractSharedEventSource<MemoryResultSetEvent, SharingDBActEventSource>
        implements MemoryResultSetSource {

    private static final String VM_ERROR_OUTPUT = "VirtualMachineError in SharedDBEventSource, polling will continue.";

    /** The unique type of this source */
    public static final String SOURCE_TYPE = "SharedDBSource";

    /** The source configuration */
    protected SourceConfiguration dsConf;
    /** The parsed SQL statement. {@code null} if not parsed yet. */
    protected PollingSQL parsedSQL;
    /** The data types of the keys in the order of the key columns of the parsed SQL statement. */
    protected AdeptDataType[] keyColumnTypes;
    /** Map indicating the maximum number of results that can be handled for a source ID */
    protected final Map<String, Integer> maxResults = new HashMap<>();

    /**
     * Creates a new event source with the given configuration, obtaining event information from the provided event
     * manager.
     * 
     * @param conf    the configuration
     * @param manager the event manager to obtain event information from
     * @param registry the registry to obtain services from
     */
    public SharedDBEventSource(Configuration conf, DefaultEventManager manager, Registry registry) {
        super(conf, manager, registry, SharingDBActEventSource.class, "DBMemoryResultSetEvent", SOURCE_TYPE);
    }

    /*
     * (non-Javadoc)
     * @see de.bellero.adept2.core.eventmanager.common.AbstractSharedEventSource#parseConfiguration(org.apache.commons.configuration2.Configuration)
     */
    @Override
    protected void parseConfiguration(Configuration conf) throws ConfigurationException {
        // Parsing failures of the statement are rethrown as ConfigurationException with the source
        // name, so this source cannot be set up with an unparsable statement.
        dsConf = new SourceConfiguration(conf);
        try {
            parsedSQL = new PollingSQLParser(dsConf.getStatement()).parse();
        } catch (ParseException pe) {
            String msg = "Cannot parse SQL statement of configuration of shared DB event source: '%s'.";
            msg = String.format(msg, getHierarchicalSourceName());
            throw new ConfigurationException(msg, pe);
        }
        // keyColumnTypes keeps the order of getAllKeyColumnParamRefs. getValues reads them by
        // position, starting at column 1.
        final List<ParameterRef> allKeyColumns = parsedSQL.getAllKeyColumnParamRefs();
        keyColumnTypes = new AdeptDataType[allKeyColumns.size()];
        for (int i = 0; i < allKeyColumns.size(); i++) {
            final ParameterRef keyColumn = allKeyColumns.get(i);
            this.keyColumnTypes[i] = keyColumn.getDataType();
        }
    }

    /*
     * (non-Javadoc)
     * @see de.bellero.adept2.core.eventmanager.common.AbstractEventSource#getPollTime()
     */
    @Override
    public long getPollTime() {
        long ret = 0;
        // Returns 0 until the configuration has been parsed.
        if (dsConf != null) {
            ret = dsConf.getPollTime();
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     * @see de.bellero.adept2.core.eventmanager.common.AbstractEventSource#getStartTime()
     */
    @Override
    public long getStartTime() {
        long ret = -1;
        // Returns -1 until the configuration has been parsed.
        if (dsConf != null) {
            ret = dsConf.getStartTime();
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    @SuppressWarnings("null")
    public void run() {
        Connection connection = null;

        // Although we use an unmodifiable map, we want a consistent view of it
        // for the complete run method
        Map<List<Serializable>, Collection<SharingDBActEventSource>> srcCopy;
        Map<String, Integer> maxResultsCopy;
        // Sources and maxResults are copied under the read lock, so sources added or removed
        // during this poll do not affect it. The lock is not held during the database access or
        // the event handling.
        this.sourceLock.readLock().lock();
        try {
            // Deep copy to decouple from master
            srcCopy = new HashMap<>(this.sources.size());
            for (Entry<List<Serializable>, List<SharingDBActEventSource>> entry : this.sources.entrySet()) {
                srcCopy.put(Collections.unmodifiableList(entry.getKey()),
                        Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
            }
            srcCopy = Collections.unmodifiableMap(srcCopy);
            // Copy as well or read lock really inhibits any changes in cost of synchronisation
            maxResultsCopy = Collections.unmodifiableMap(new HashMap<>(maxResults));
        } finally {
            this.sourceLock.readLock().unlock();
        }

        // Avoid doing more costly stuff in case sources where removed
        final int sourceAmount = srcCopy.size();
        // No sources means nothing to poll, so return before a connection is opened.
        if (sourceAmount <= 0) {
            return;
        }
        final String hierSrcName = getHierarchicalSourceName();

        long now = System.currentTimeMillis();
        if (this.logger.isLoggable(Level.FINER)) {
            String msg = "Polling event '%s' at %,d.";
            this.logger.finer(String.format(msg, hierSrcName, now));
        }

        PollingStatementBuilder builder = null;
        PreparedStatement currStmt = null;
        ResultSet rs = null;
        final String stmtString = dsConf.getStatement();
        try {
            int length;
            int params;
            int inParams;
            // A configured DataSource takes precedence over the plain JDBC settings.
            if (dsConf.getDataSource() != null) {
                // DataSource configured, needs to be accessible
                final ExtendedConnection eCon = this.eventManager.getConnection(dsConf.getDataSource(), true);
                connection = eCon;
                length = eCon.getMaxStatementLength();
                params = eCon.getMaxParameterCount();
                inParams = eCon.getMaxInOperatorParameterCount();
            } else {
                // We have to create the connection on the fly
                connection = this.eventManager.getConnection(dsConf.getJdbcDriver(), dsConf.getJdbcConnectionURL(),
                        dsConf.getJdbcUserName(), dsConf.getJdbcPassword());
                // Only the connection created here is set read-only. A DataSource connection gets
                // its limits from the ExtendedConnection instead of the configuration.
                connection.setReadOnly(true);
                length = dsConf.getMaxStatementLength();
                params = dsConf.getMaxParameterCount();
                inParams = dsConf.getMaxInOperatorParameterCount();
            }
            builder = new PollingStatementBuilder(parsedSQL, connection, length, params, inParams, logger);

            // Get this data for all event sources to handle
            final List<DataContext> data = new ArrayList<>(sourceAmount);
            // One data context per registered source, in the iteration order of srcCopy. The
            // batches below take consecutive slices of this list.
            for (Collection<SharingDBActEventSource> srcColl : srcCopy.values()) {
                for (SharingSource<?> source : srcColl) {
                    data.add(source.getDataContext());
                }
            }

            String[] labels = null;
            AdeptDataType[] types = null;
            // Pending event handlings and their events for logging possible exceptions
            // Event field may be null
            final Collection<Pair<Future<Boolean>, Event>> futures = new ArrayList<>(sourceAmount);
            // Sources are polled in batches of at most builder.getMaxEvents() data contexts per
            // statement. For example, with 100 and 250 the batches cover indices 0 to 99, 100 to
            // 199 and 200 to 249 of data.
            for (int i = 0; i < Math.ceil((double)data.size() / builder.getMaxEvents()); i++) {
                int lower = i * builder.getMaxEvents();
                int upper = Math.min((i + 1) * builder.getMaxEvents(), data.size());
                // Events are grouped by key values within one batch only.
                final Map<List<Serializable>, MemoryResultSetImpl> events = new HashMap<>(upper - lower);
                
                // currStmt is reassigned for each batch. Only the last statement is closed in the
                // finally block.
                currStmt = builder.prepareStatement(data.subList(lower, upper));
                rs = currStmt.executeQuery();
                // Retrieve data. Iterate over all rows as for each event one row is required with key columns and data columns
                // During this step create event objects
                final ResultSetMetaData metaData = rs.getMetaData();
                final int size = metaData.getColumnCount();
                // Cache static values in case this statement returns multiple rows
                if (labels == null) {
                    labels = new String[size];
                    types = new AdeptDataType[size];
                    for (int x = 0; x < size; x++) {
                        labels[x] = metaData.getColumnLabel(x + 1);
                        try {
                            types[x] = typeCodeToAdeptDataType(metaData.getColumnType(x + 1));
                        } catch (IllegalArgumentException e) {
                            String msg = "The column '%s' of result set for statement '%s' is of type '%s' which cannot be converted to an ADEPT data type. This is requried. Please check the SQL statement and or the columns.";
                            msg = String.format(msg, labels[x], stmtString, metaData.getColumnType(x + 1));
                            // A column type without an ADEPT mapping becomes an SQLException, so
                            // it is logged by the SQLException handler below and the next poll
                            // still runs.
                            throw new SQLException(msg);
                        }
                    }
                }
                while (rs.next()) { // Get all results and create actual events to process
                    // Key values are read from the leading result columns, one per entry of
                    // keyColumnTypes and in that order, so the SELECT must list the key columns
                    // first. Rows are grouped by these values, and a group is only handled if the
                    // list equals a key from getSourceKeys.
                    List<Serializable> sourceKeys = this.getValues(rs, keyColumnTypes);
                    MemoryResultSetImpl current;
                    if (events.containsKey(sourceKeys)) {
                        current = events.get(sourceKeys);
                        // A row for an already known key is appended to the existing result set.
                        // The key list just read is dropped, and closing it releases anything its
                        // values hold.
                        IoTools.closeLogged(this.logger, sourceKeys);
                    } else {
                        // New result set
                        current = new MemoryResultSetImpl(labels, types, this.logger);
                        events.put(sourceKeys, current);
                    }
                    current.addValues(this.getValues(rs, types));
                }
                // The result set is closed before handling the events
                rs.close();
                // The manager's URIs are fetched once per batch and passed to every handling.
                final URI[] uris = this.eventManager.getURIs();
                Event event = null;
                for (Entry<List<Serializable>, MemoryResultSetImpl> entry : events.entrySet()) {
                    // The wrapper keeps equals of the key list, so the lookup in srcCopy is
                    // unaffected.
                    List<Serializable> sourceKeys = Collections.unmodifiableList(entry.getKey());
                    // First check if source still exists
                    if (srcCopy.containsKey(sourceKeys)) {
                        // Handle event concurrently
                        Callable<Boolean> conc = new MemoryResultSetHandling(sourceKeys, entry.getValue(), srcCopy.get(sourceKeys),
                                maxResultsCopy, uris, getEventType(), getType(), getID(), hierSrcName, stmtString, this.logger);
                        // Handling runs on the event manager's executor, so this thread can move
                        // on to the next batch. The futures are only awaited after all batches are
                        // done.
                        Future<Boolean> future = this.eventManager.getHandlerExecutorService().submit(conc);
                        // Add to collection to ensure exceptions are logged
                        futures.add(new Pair<>(future, event));
                    } else {
                        // Release resources
                        IoTools.closeLogged(this.logger, sourceKeys);
                    }
                }
            }            
            // Release builder and connection before waiting for the event handlings
            builder.close();
            builder = null;
            connection.close();

            // Check all futures for exceptions
            for (Pair<Future<Boolean>, Event> futurePair : futures) {
                Event event = futurePair.getSecond();
                try {
                    // get() rethrows a failure of the handler as ExecutionException. Each failure
                    // is logged on its own and does not stop waiting for the remaining handlers.
                    futurePair.getFirst().get(); // Checks for exceptions
                    if (this.logger.isLoggable(Level.FINER)) {
                        this.logger.finer(String.format("Handled event '%s/%s' at %,d.", hierSrcName, event != null? event.getID() : null, now));
                    }
                } catch (ExecutionException ee) {
                    // Handler failures of the expected type are logged with their cause. Anything
                    // else is logged with the whole ExecutionException.
                    if (ee.getCause() instanceof EventHandlingException) {
                        String msg = "Handling the event '%s/%s' for select statement '%s' concurrently failed. Polling will continue.";
                        msg = String.format(msg, hierSrcName, event != null? event.getID() : null, stmtString);
                        this.logger.log(Level.INFO, msg, ee.getCause());
                    } else {
                        String msg = "An unknown exception occurred when handling the event '%s/%s' for select statement '%s' concurrently. Polling will continue.";
                        msg = String.format(msg, hierSrcName, event != null? event.getID() : null, stmtString);
                        this.logger.log(Level.INFO, msg, ee);
                    }
                } catch (InterruptedException ie) {
                    String msg = "Interrupted while waiting for the event '%s/%s' for select statement '%s'. Aborting waiting for current event handler.";
                    msg = String.format(msg, hierSrcName, event != null? event.getID() : null, stmtString);
                    this.logger.log(Level.WARNING, msg, ie);
                }
            }
        } catch (ServiceNotKnownException snke) {
            String msg = "Retrieving the connection to the configured data source for event source '%s' having select statement '%s' failed. Polling will continue.";
            msg = String.format(msg, hierSrcName, stmtString);
            this.logger.log(Level.INFO, msg, snke);
        } catch (ConfigurationException ce) {
            String msg = "Retrieving the connection to the configured JDBC-database for event source '%s' having select statement '%s' failed. Polling will continue.";
            msg = String.format(msg, hierSrcName, stmtString);
            this.logger.log(Level.WARNING, msg, ce);
        } catch (SQLException sqle) {
            String msg = "Accessing the database for select statement '%s' for event source '%s' failed. Polling will continue.";
            msg = String.format(msg, stmtString, hierSrcName);
            this.logger.log(Level.INFO, msg, sqle);
        } catch (URISyntaxException urise) {
            String msg = "Converting a string from the result set of select statement '%s' for event source '%s' to URI failed. Polling will continue.";
            msg = String.format(msg, stmtString, hierSrcName);
            this.logger.log(Level.INFO, msg, urise);
        } catch (IOException ioe) {
            String msg = "Creating a UDTValue from bytes of select statement '%s' for event source '%s' failed. Polling will continue.";
            msg = String.format(msg, stmtString, hierSrcName);
            this.logger.log(Level.INFO, msg, ioe);
        } catch (InvalidDataTypeException idte) {
            String msg = "Retrieving the value of a required parameter for polling the configured JDBC-database for event source '%s' having select statement '%s' failed. Polling will continue.";
            msg = String.format(msg, hierSrcName, stmtString);
            this.logger.log(Level.SEVERE, msg, idte);
        } catch (NoSuchParameterException nspe) {
            String msg = "Retrieving the value of a required parameter for polling the configured JDBC-database for event source '%s' having select statement '%s' failed. Polling will continue.";
            msg = String.format(msg, hierSrcName, stmtString);
            this.logger.log(Level.SEVERE, msg, nspe);
        } catch (RuntimeException re) {
            String msg = "An unexpected runtime exception occurred when polling for and/or handling event source '%s/%s/%s' having select statement '%s'. Polling will continue.";
            msg = String.format(msg, getEventType(), getType(), getID(), stmtString);
            this.logger.log(Level.SEVERE, msg, re);
        } catch (VirtualMachineError vme) {
            logVirtualMachineErrorSafely(vme, VM_ERROR_OUTPUT);
        } catch (Error er) {
            String msg = "An unexpected error occurred when polling for and/or handling event source '%s/%s/%s' having select statement '%s'. Polling will continue.";
            msg = String.format(msg, getEventType(), getType(), getID(), stmtString);
            this.logger.log(Level.SEVERE, msg, er);
        } finally {
            // Release all remaining resources quietly
            if (builder != null) {
                try {
                    builder.close();
                } catch (SQLException e) {}
            }
            // Closes whatever is still open after an exception. On the normal path the connection
            // and result set have already been closed.
            JDBCTools.closeQuietly(connection, currStmt, rs);
        }
    }

    /*
     * (non-Javadoc)
     * @see de.bellero.adept2.model.events.sources.SharingSourceConsumer#supportsSharingSource(de.bellero.adept2.model.events.sources.SharingSource)
     */
    @Override
    public boolean supportsSharingSource(SharingSource<?> source) {
        // Both the inherited check and an equal configuration are required.
        return super.supportsSharingSource(source) && this.checkSupportAndGetMaxResults(source) != null;
    }

    /**
     * Helper method to check whether the configuration of the given source equals this eventsources configuration and
     * additionally, returning the maximum results of the source configuration.
     * 
     * @param source the sharing source to check for support
     * @return the maximum number of results to hand-back at once or {@code null} in case the source configuration does
     *         not match this configuration
     */
    protected Integer checkSupportAndGetMaxResults(SharingSource<?> source) {
        Integer ret = null;
        // Returns null for anything but a SharingDBActEventSource, which excludes such sources
        // from sharing.
        if (source instanceof SharingDBActEventSource) {
            SharingDBActEventSource sdbases = (SharingDBActEventSource)source;
            Configuration conf = sdbases.getConfiguration();
            try {
                SourceConfiguration sourceConfiguration = new SourceConfiguration(conf);
                // Sharing requires a source configuration equal to this one. Its maximum result
                // count is only taken in that case.
                if (sourceConfiguration.equals(this.dsConf)) {
                    ret = sourceConfiguration.getMaxResults();
                }
            } catch (ConfigurationException ce) {
                String msg = "Cannot determine support of SharedDBEventSource '%s' for SharingDBActEventSource '%s' due to problems with its configuration. Assuming it to be incompatible.";
                msg = String.format(msg, getHierarchicalSourceName(), source.getHierarchicalSourceName());
                this.logger.log(Level.FINE, msg, ce);
            }
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     * @see de.bellero.adept2.core.eventmanager.common.AbstractSharedEventSource#addedSharingSourceLocked(java.util.List, de.bellero.adept2.model.events.sources.SharingSource)
     */
    @Override
    protected boolean addedSharingSourceLocked(List<Serializable> sourceKeys, SharingDBActEventSource source) {
        Integer current = this.checkSupportAndGetMaxResults(source);
        boolean ret;
        // A source with a non-matching configuration is refused, and no maxResults entry is made
        // for it.
        if (current != null) {
            // Entries are keyed by source ID. The entry is removed again in
            // removingSharingSourceLocked.
            this.maxResults.put(source.getID(), current);
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /*
     * (non-Javadoc)
     * @see de.bellero.adept2.core.eventmanager.common.AbstractSharedEventSource#removingSharingSourceLocked(java.util.List, de.bellero.adept2.model.events.sources.SharingSource)
     */
    @Override
    protected void removingSharingSourceLocked(List<Serializable> sourceKeys, SharingSource<?> source) {
        // Keeps maxResults limited to sources that are currently registered.
        this.maxResults.remove(source.getID());
    }

    /**
     * Convenience method to extract the key values from a {@link SharingDBActEventSource}.
     * 
     * @param source the source to extract the key values for
     * @return the key values provided by the given source
     * @throws NoSuchParameterException raised in case the source does not contain requested parameter
     * @throws InvalidDataTypeException raised in case the value cannot be converted to expected type
     */
    @Override
    protected List<Serializable> getSourceKeys(SharingDBActEventSource source)
            throws InvalidDataTypeException, NoSuchParameterException {
        final SerialisableDataContext dataContext = source.getDataContext();
        // Extract actual parameter values from the context
        final List<ParameterRef> keyColumns = parsedSQL.getAllKeyColumnParamRefs();
        final List<Serializable> ret = new ArrayList<>(keyColumns.size());
        for (ParameterRef param : keyColumns) {
            final String paramName = param.getName();
            // A null key is rejected because it could never match a key read from a result row.
            if (dataContext.isNull(paramName)) {
                // Null is not accepted as key value
                final String msg = "The value of the parameter '%s' of type '%s' is used as a key and therefore must not be null!";
                throw new IllegalArgumentException(String.format(msg, paramName, param.getDataType()));
            }
            final Object value;
            // Each key is retrieved with the getter for its declared ADEPT data type. A type
            // without a case here fails with an AssertionError.
            switch (param.getDataType()) {
                case INTEGER:
                    value = dataContext.retrieveIntegerParameterValue(paramName);
                    break;
                case FLOAT:
                    value = dataContext.retrieveFloatParameterValue(paramName);
                    break;
                case STRING:
                    value = dataContext.retrieveStringParameterValue(paramName);
                    break;
                case BOOLEAN:
                    value = dataContext.retrieveBooleanParameterValue(paramName);
                    break;
                case DATE:
                    value = dataContext.retrieveDateParameterValue(paramName);
                    break;
                case URI:
                    value = dataContext.retrieveURIParameterValue(paramName);
                    break;
                case USERDEFINED:
                    value = dataContext.retrieveUDTParameterValue(paramName);
                    break;
                default:
                    throw new AssertionError(param.getDataType() + " not supported/implemented");
            }
            ((List) ret).add(value);
        }
        // Unmodifiable because the list is used as a map key and must not change afterwards.
        return Collections.unmodifiableList(ret);
    }

    /**
     * Retrieve the current values from the result set by position for the given types, returning them as a {@link Serializable}
     * List.
     * 
     * @param rs the result set to read the data from
     * @param types the data types to read
     * @return the values read, null values will be passed as null
     * @throws SQLException in case the result set does not contain a value of the required type
     * @throws URISyntaxException in case of a parsing error when transforming to {@link URI}
     * @throws IOException in case of read I/O failure from {@link ADEPT2UDTValue}
     */
    protected List<Serializable> getValues(ResultSet rs, AdeptDataType[] types) throws SQLException, URISyntaxException, IOException {
        List<Serializable> ret = new ArrayList<>(types.length);
        for (int i = 0; i < types.length; i++) {
            Object value;
            // Values are read by position, so types[i] describes column i + 1.
            switch (types[i]) {
                case INTEGER:
                    value = rs.getLong(i + 1);
                    break;
                case FLOAT:
                    value = rs.getDouble(i + 1);
                    break;
                case STRING:
                    value = rs.getString(i + 1);
                    break;
                case BOOLEAN:
                    value = rs.getBoolean(i + 1);
                    break;
                case DATE:
                    // The JDBC column type picks the getter: DATE, TIME, or a timestamp for
                    // anything else. A UTC calendar is passed so values are not shifted by the
                    // default time zone of the JVM.
                    int typeCode = rs.getMetaData().getColumnType(i + 1);
                    if (typeCode == Types.DATE) {
                        value = rs.getDate(i + 1, createUTCCalendar());
                    } else if (typeCode == Types.TIME) {
                        value = rs.getTime(i + 1, createUTCCalendar());
                    } else {
                        value = rs.getTimestamp(i + 1, createUTCCalendar());
                    }
                    break;
                case URI:
                    value = rs.getString(i + 1);
                    // A null string stays null instead of being parsed. A string that is not a
                    // valid URI raises URISyntaxException, which ends the current poll.
                    if (value != null) {
                        value = new URI((String) value);
                    }
                    break;
                case USERDEFINED:
                    // Do not load in memory
                    value = new ADEPT2UDTValue(rs.getBinaryStream(i + 1), "<unknown>");
                    break;
                default:
                    throw new AssertionError(types[i] + " not supported/implemented");
            }
            // getLong, getDouble and getBoolean return 0, 0.0 or false for SQL NULL, so wasNull is
            // checked after every read to turn these back into null. For every type, a NULL column
            // always yields null.
            if (rs.wasNull()) {
                value = null;
            }
            ((List) ret).add(value);
        }
        return ret;
    }
}
