/*
 * Database-backed process-aware data access. It reads and writes the values that process nodes
 * exchange through data elements, keyed by instance log ID, node ID, iteration and savepoint in
 * the DM_Savepoint and DM_DataValue tables. Reads either build whole views for a node
 * (createDataContainer, getPublicDataContext, getObsoleteDataContainer) or fetch one typed value,
 * preferring the row in the reading node's scope and falling back to the globally valid one.
 * Writes go through savepoint rows and the inner storeValue, which queues inserts, updates and
 * deletes per data element and releases replaced blobs; flushDataContainer does this for every
 * unsaved savepoint of a container and then stores session state. New savepoints start with valid
 * = 0 and are later validated after the mandatory-output checks, dropped, or dropped back to an
 * earlier savepoint. Public methods bracket their work with sessionActive and sessionFinished,
 * either directly or through the overload they delegate to.
 */
package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ExtendedPreparedStatement;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.MandatoryParameterValueNotSetException;
import de.bellero.adept2.model.datamanagement.ServerUDTInputStream;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.ValidationFailedException;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultReadableDataContainer;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.logmanagement.LogEntrySet;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The implementation of the ProcessAwareAccess Business Method of the Database Data Manager.
 */
@Deprecated
public class DbProcessAwareAccessBm extends DbDataAccessBm implements ProcessAwareAccess {

    /** Handle to a session state manager. */
    protected final DbSessionStateManager ssm;

    /** Handle to a factory for execution objects. */
    protected final ExecutionFactory      exFact;


    /**
     * Constructor of the DbProcessAwareAccessBm.
     *
     * @param dataManager
     *            Instance of data manager.
     * @param ssm
     *            Instance of session state manager.
     * @param exFact
     *            Handle to a factory for execution objects.
     */
    public DbProcessAwareAccessBm(final DbDataManager dataManager, final DbSessionStateManager ssm, final ExecutionFactory exFact) {

        // Hands the data manager to the base class. The dataManager field used below for log-ID
        // lookup, blob pool cleanup and class-specific loggers is not declared in this class, so
        // it comes from the base class.
        super(dataManager, ProcessAwareAccess.class);

        // The session state manager supplies savepoint names and stores and reads per-savepoint
        // session state. The container builder, flushDataContainer and getObsoleteDataContainer
        // all use it.
        this.ssm = ssm;
        // The execution factory is used only by getPublicDataContext, to build the
        // ParameterDataContext it returns.
        this.exFact = exFact;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#getDataContainer(de.bellero.adept2
     * .base.sessionmanagement.SessionToken, de.bellero.adept2.model.processmodel.Instance, int)
     */
    @Override
    public DataContainer getDataContainer(final SessionToken session, final Instance instance, final int nodeID) {

        // Marks the session active for this call. The matching sessionFinished runs in the finally
        // block whether the container is built, null is returned or an exception escapes.
        sessionActive(session);

        try {
            // false selects the ordinary READ and WRITE mappings, so system_read and system_write
            // parameters are left out; getNodeDataContainer passes true instead. Only
            // IllegalArgumentException is turned into null; InternalServiceException from a
            // database failure still reaches the caller.
            return createDataContainer(instance, nodeID, false);
        }
        catch (IllegalArgumentException e) {
            // Invalid arguments yield no data container.
            return null;
        }
        finally {

            // Must stay in finally so that a failed database read still releases the session mark
            // set above.
            sessionFinished(session);
        }
    }

    /**
     * Creates a data container for the node with the given ID from the given instance.
     *
     * @param instance
     *            The instance for which the data container should be retrieved.
     * @param nodeID
     *            The node id from the instance for which the data container should be retrieved.
     * @param systemAccess
     *            whether a data container of the node containing included and omitted system
     *            parameters should be created
     * @return The corresponding data container.
     */
    private DbDataContainer createDataContainer(final Instance instance, final int nodeID, final boolean systemAccess) {
        // System access: system_read and system_write parameters are included!

        // Prepare all args for creating the DC.
        final UUID instanceID = instance.getID();
        // Every DM_ table row is keyed by the log ID, not the instance ID. Its two 64-bit halves
        // are bound to the instanceID_hi and instanceID_lo columns in each query below.
        final UUID instanceLogId = instance.getLogID();
        // The node's current iteration selects which execution's output values and savepoints are
        // loaded. Earlier iterations are reached only through getObsoleteDataContainer.
        final int iteration = instance.getNodeIteration(nodeID);

        // Get references to the parameter mapping for reading
        AccessType accessType = systemAccess ? AccessType.SYSTEM_READ : AccessType.READ;
        // The first map goes from data element ID to (parameter name, type) and decides which
        // DM_DataValue rows are read. The second maps every parameter name to its type, including
        // parameters without a data element. Those parameters therefore get a type but never a
        // value.
        Pair<Map<Integer, Pair<String, AdeptDataType>>, Map<String, AdeptDataType>> paramTypes = getParameterMapping(
            instance, nodeID, accessType);

        final Map<Integer, Pair<String, AdeptDataType>> inParamMapping = paramTypes.getFirst();
        final Map<String, AdeptDataType> inputTypes = paramTypes.getSecond();
        // Keys are parameter names. An entry is added only for rows whose isNull_ flag is false,
        // so a stored null leaves the name absent rather than mapped to null.
        final Map<String, Serializable> inputValues = new HashMap<String, Serializable>(inParamMapping.size());

        final DbDataContainer container;

        // Three nested try/finally blocks release the resources of savepoint, output and input
        // values in reverse order of creation, whether the container is built or an exception
        // escapes.
        try {
            // Get references to the parameter mapping for writing
            accessType = systemAccess ? AccessType.SYSTEM_WRITE : AccessType.WRITE;
            paramTypes = getParameterMapping(instance, nodeID, accessType);

            final Map<Integer, Pair<String, AdeptDataType>> outParamMapping = paramTypes.getFirst();
            final Map<String, AdeptDataType> outputTypes = paramTypes.getSecond();
            final Map<String, Serializable> outputValues = new HashMap<String, Serializable>(outParamMapping.size());

            try {

                // Session state bytes per savepoint name, filled in the order the session state
                // manager lists the savepoints.
                final Map<String, byte[]> spSessionStates = new HashMap<String, byte[]>();
                // Output values per savepoint. Only the last savepoint gets outputValues; every
                // earlier one maps to null.
                final Map<String, Map<String, Serializable>> spOutParamValues = new HashMap<String, Map<String, Serializable>>(1);

                try {
                    // When neither direction has a data element, no value queries are issued. This
                    // flag also chooses the argument passed to getConnection below.
                    boolean hasParameters = !inParamMapping.isEmpty() || !outParamMapping.isEmpty();

                    List<String> savepoints = null;
                    byte[] sessionState = null;

                    // The connection is bound to this try block through IoTools.Quiet. The flag
                    // passed to getConnection is true exactly when no parameter values are read.
                    try (IoTools.Quiet<ExtendedConnection> quietCon = IoTools.quiet(logger, getDataSource().getConnection(!hasParameters))) {
                        ExtendedConnection con = quietCon.getWrapped();

                        if (hasParameters) {
                            if (!inParamMapping.isEmpty()) {

                                // The input query is bound only to the two log ID halves, not to a
                                // node or iteration. Unlike the output query below, it reads
                                // values across the whole instance for the given data element IDs.
                                String sql = DbDataManagerSQLHelper.selectValidValues(inParamMapping.keySet());

                                // Read values of input parameters.
                                try (IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet(logger, con.prepareStatement(sql))) {
                                    PreparedStatement stmt = quietPs.getWrapped();
                                    // Fetch size 50 is a JDBC hint for row batching. It does not
                                    // limit how many rows come back.
                                    stmt.setFetchSize(50);
                                    stmt.setLong(1, instanceLogId.getMostSignificantBits());
                                    stmt.setLong(2, instanceLogId.getLeastSignificantBits());

                                    try (IoTools.Quiet<ResultSet> quietRs = IoTools.quiet(logger, stmt.executeQuery())) {
                                        ResultSet rs = quietRs.getWrapped();

                                        while (rs.next()) {

                                            // Rows flagged isNull_ are skipped, so the parameter
                                            // is left out of inputValues instead of being stored
                                            // as null.
                                            if (!rs.getBoolean("isNull_")) {

                                                int dataElementID = rs.getInt("dataElementID");
                                                // The query was built from inParamMapping's keys, so
                                                // each returned dataElementID is expected to resolve
                                                // here. getValueFrom decodes the row for that type,
                                                // and the second element of its pair is the value.
                                                Pair<String, AdeptDataType> typePair = inParamMapping.get(dataElementID);

                                                inputValues.put(typePair.getFirst(),
                                                    getValueFrom(rs, typePair.getSecond()).getSecond());
                                            }
                                        }
                                    }
                                }
                            }

                            if (!outParamMapping.isEmpty()) {

                                // Output values are read from this node's own scope: besides the
                                // log ID halves, the query is bound to node ID (3) and iteration
                                // (4).
                                String sql = DbDataManagerSQLHelper.selectValuesNode(outParamMapping.keySet());

                                // Read values of output parameters.
                                try (IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet(logger, con.prepareStatement(sql))) {
                                    PreparedStatement stmt = quietPs.getWrapped();
                                    stmt.setFetchSize(50);
                                    stmt.setLong(1, instanceLogId.getMostSignificantBits());
                                    stmt.setLong(2, instanceLogId.getLeastSignificantBits());
                                    stmt.setInt(3, nodeID);
                                    stmt.setInt(4, iteration);

                                    try (IoTools.Quiet<ResultSet> quietRs = IoTools.quiet(logger, stmt.executeQuery())) {
                                        ResultSet rs = quietRs.getWrapped();

                                        while (rs.next()) {

                                            if (!rs.getBoolean("isNull_")) {

                                                int dataElementID = rs.getInt("dataElementID");
                                                Pair<String, AdeptDataType> typePair = outParamMapping.get(dataElementID);

                                                outputValues.put(typePair.getFirst(),
                                                    getValueFrom(rs, typePair.getSecond()).getSecond());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Savepoint names for this node iteration. They are read even when no
                        // parameters exist, so parameterless nodes still get their savepoints and
                        // session states.
                        savepoints = ssm.getSavepoints(con, instanceLogId, nodeID, iteration);

                        for (int i = 0; i < savepoints.size(); i++) {
                            final String sp = savepoints.get(i);
                            byte[] sessionState1 = ssm
                                .retrieveSessionState(con, sp, instanceLogId, nodeID, iteration);
                            spSessionStates.put(sp, sessionState1);
                            // True only at the final index. With savepoints [a, b, c], a and b map
                            // to null and c maps to outputValues, so the output values attach to
                            // the last savepoint.
                            if (savepoints.size() - 1 <= i) {
                                spOutParamValues.put(sp, outputValues);
                            }
                            else {
                                spOutParamValues.put(sp, null);
                            }
                        }
                        // Retrieve saved session state
                        sessionState = ssm.retrieveSessionState(con, null, instanceLogId, nodeID, iteration);
                        // Ends the transaction that the reads ran in before the connection is
                        // closed at the end of the try block.
                        con.commit();
                    }
                    catch (SQLException ex) {
                        // Any SQL failure is logged as severe and rethrown as
                        // InternalServiceException. getDataContainer does not catch it, so it
                        // reaches the caller.
                        String msg = "Database access failed.";
                        logger.log(Level.SEVERE, msg, ex);
                        throw new InternalServiceException(msg, ex);
                    }

                    final Logger lgr = dataManager.getClassSpecificJulLogger(DataContainer.class);
                    // Built only after the connection block has completed. It carries the node
                    // identity, the types and values of both directions, the current and
                    // per-savepoint session states, and the savepoint list.
                    container = new DbDataContainer(instanceID, nodeID, iteration, inputTypes, inputValues,
                        outputTypes, outputValues, sessionState, savepoints, spSessionStates,
                        spOutParamValues, null, lgr);
                }
                finally {

                    // Only savepoints that hold a map are visited. Since only the last one holds
                    // outputValues, those values go to closeLogged here and again in the next
                    // finally block.
                    for (Map<String, Serializable> spvs : spOutParamValues.values()) {

                        if (spvs != null) {
                            IoTools.closeLogged(logger, spvs.values());
                        }
                    }
                }
            }
            finally {
                IoTools.closeLogged(logger, outputValues.values());
            }
        }
        finally {
            // Input values were collected first and are released last, on success and on failure
            // alike.
            IoTools.closeLogged(logger, inputValues.values());
        }

        // Reached only if construction succeeded; any exception above propagates after the cleanup
        // blocks have run.
        return container;
    }

    /**
     * Retrieves the parameter mapping (connector mappings + data elements) for the given node.
     *
     * @param instance
     *            The process instance for which the parameter mapping should be searched.
     * @param nodeID
     *            The id of the node for which the parameter mapping should be determined.
     * @param accessType
     *            The access type for which the parameter mapping should be determined.
     *
     * @return The parameter mapping for the node.
     */
    private Pair<Map<Integer, Pair<String, AdeptDataType>>, Map<String, AdeptDataType>> getParameterMapping(
            final Instance instance, final int nodeID, final AccessType accessType) {

        // Holds only parameters wired to a data element, keyed by data element ID so that query
        // rows can be mapped back to parameter names.
        Map<Integer, Pair<String, AdeptDataType>> paramMapping = new HashMap<Integer, Pair<String, AdeptDataType>>();

        // Parameter name to connector ID for the requested access type. For plain nodes it may
        // have been filled by the data-element fallback in getConnectorMapping.
        Map<String, Integer> connMapping = getConnectorMapping(instance, nodeID, accessType);
        Map<String, AdeptDataType> paramTypes = new HashMap<String, AdeptDataType>(
            connMapping.size());

        for (Map.Entry<String, Integer> entry : connMapping.entrySet()) {

            String paramName = entry.getKey();
            int connectorID = entry.getValue();

            // Resolve the type from the parameter if no data element is connected
            DataElement dataElement = instance.getTemplate().getDataElement(nodeID, connectorID);
            // No data element behind the connector, yet the parameter still needs a type, so it is
            // taken from the process model parameter. Example: a parameter named note on an
            // unconnected connector yields paramTypes {note -> its declared type} and no entry in
            // paramMapping.
            if (dataElement == null) {

                Node node = instance.getTemplate().getNode(nodeID);
                Parameter inParam = ProcessModelTools.getProcessModelParameter(paramName, node,
                    accessType);

                paramTypes.put(paramName, inParam.getDataType());

                continue;
            }

            AdeptDataType dataType = dataElement.getDataType();

            // Both maps use the data element's type. A value read for element ID n is therefore
            // decoded with the same type the container reports for that parameter.
            paramMapping.put(dataElement.getID(), new Pair<String, AdeptDataType>(paramName, dataType));
            paramTypes.put(paramName, dataType);
        }

        return new Pair<Map<Integer, Pair<String, AdeptDataType>>, Map<String, AdeptDataType>>(
            paramMapping, paramTypes);
    }

    /**
     * Retrieves the connector mapping for the given node.
     *
     * @param instance
     *            The process instance for which the connector mapping should be searched.
     * @param nodeID
     *            The id of the node for which the connector mapping should be determined.
     * @param access
     *            The access type for which the connector mapping should be determined.
     *
     * @return The connector mapping for the node.
     */
    private Map<String, Integer> getConnectorMapping(final Instance instance, final int nodeID,
            final AccessType access) {

        final Node node = instance.getTemplate().getNode(nodeID);
        // The node's mapping is copied into a new HashMap, so the fallback below can add entries
        // without touching the map the node returned.
        final Map<String, Integer> connectorMapping = new HashMap<String, Integer>(
            node.getConnectorMapping(access));

        // Fall back to the data elements of the node if no connectors are connected
        if (node.getExecutableBusinessProcess() == null
            && connectorMapping.isEmpty()
            && AccessType.SYSTEM_READ != access
            && AccessType.SYSTEM_WRITE != access) {

            // Reached only for nodes with no executable business process, no connectors for this
            // access and a non-system access type. Each data element of the node is then keyed by
            // its name. Example: a plain node writing elements 3 (total) and 5 (flag) gets {total
            // -> connector of 3, flag -> connector of 5}.
            int[] ids = instance.getTemplate().getDataElementsForNode(nodeID, access);
            for (int id : ids) {
                DataElement dataElement = instance.getTemplate().getDataElement(id);

                // The connector is looked up per data element pair. Elsewhere this class compares
                // such lookups against Integer.MIN_VALUE to detect a node that is not connected to
                // an element.
                Integer connector = instance.getTemplate().getConnector(nodeID, id, access);

                connectorMapping.put(dataElement.getName(), connector);
            }

            // Both return paths hand back the same map; the fallback only changes its contents.
            return connectorMapping;
        }

        return connectorMapping;
    }

    /**
     * @see de.bellero.adept2.core.datamanager.ProcessAwareAccess#flushSavepoint(de.bellero.adept2.base.sessionmanagement.SessionToken,
     *      de.bellero.adept2.model.processmodel.Instance, int, int,
     *      de.bellero.adept2.model.datamanagement.DataContainer, java.lang.String)
     */
    @Override
    public void flushSavepoint(final SessionToken session, final Instance instance, final int writingNodeId,
            final int writerIteration, final DataContainer dataContainer, final String savepoint)
            throws InvalidDataContainerException {

        // Unlike flushDataContainer, this method requires a non-empty savepoint name.
        ArgChecks.notEmpty(savepoint, "savepoint");

        // Nothing is written unless the named savepoint is still unsaved. If it is, null is passed
        // on, which flushes every unsaved savepoint of the container, not only the named one.
        if (dataContainer.getUnsavedSavepoints().contains(savepoint)) {
            flushDataContainer(session, instance, writingNodeId, writerIteration, dataContainer, null);
        }
    }

    /**
     * Flush the given data container to the database
     *
     * @param session
     *            The session token used
     * @param instance
     *            The process instance for which the data container should be flushed.
     * @param writingNodeId
     *            The id of the node for which the parameter values should be flushed.
     * @param writerIteration
     *            The iteration of the node which flushes the data
     * @param dataContainer
     *            The data container that should be flushed.
     * @param savepoint
     *            The savepoint.
     * @return The name of the flushed savepoint.
     *
     * @throws InvalidDataContainerException
     *             If the data container does not belong to the given instance.
     */
    @Override
    public String flushDataContainer(final SessionToken session, final Instance instance, final int writingNodeId,
            final int writerIteration, final DataContainer dataContainer, final String savepoint) throws InvalidDataContainerException {

        // null means flush all unsaved savepoints; a non-null name must not be empty.
        ArgChecks.nullOrNotEmpty(savepoint, "savepoint");

        String spName = savepoint;
        UUID instanceID = instance.getID();
        UUID instanceLogID = instance.getLogID();

        // These three identity checks run before the session is marked active. A container from
        // another instance, node or iteration is rejected with a severe log entry and
        // InvalidDataContainerException, without session bookkeeping.
        if (!instanceID.equals(dataContainer.getInstanceID())) {

            String msg = String.format("instance id %s not equal to dc.instanceID %s", instanceID,
                    dataContainer.getInstanceID());
            logger.severe(msg);
            throw new InvalidDataContainerException(dataContainer, instanceID, writingNodeId, writerIteration);
        }

        if (writingNodeId != dataContainer.getNodeID()) {

            String msg = String
                    .format("nodeID %s not equal to dc.nodeID %s", writingNodeId, dataContainer.getNodeID());
            logger.severe(msg);
            throw new InvalidDataContainerException(dataContainer, instanceID, writingNodeId, writerIteration);
        }

        if (writerIteration != dataContainer.getNodeIteration()) {

            String msg = String.format("iteration %s not equal to dc.iteration %s", writerIteration,
                    dataContainer.getNodeIteration());
            logger.severe(msg);
            throw new InvalidDataContainerException(dataContainer, instanceID, writingNodeId, writerIteration);
        }

        sessionActive(session);

        try {
            List<String> unsavedSps;

            // With no name given, all unsaved savepoints are flushed and the last name in that
            // list is returned. Example: unsaved [s1, s2] returns s2. An empty list writes nothing
            // and returns the container's last savepoint without opening a connection.
            if (savepoint == null) {
                unsavedSps = dataContainer.getUnsavedSavepoints();

                if (unsavedSps.isEmpty()) {
                    return dataContainer.getLastSavepoint(session);
                }

                spName = unsavedSps.get(unsavedSps.size() - 1);
            }
            else {
                // A name the container does not know yet is registered on it first, so that its
                // unsaved values can be fetched under that name. Only this one savepoint is
                // flushed.
                if (!dataContainer.getSavepoints(session).contains(savepoint)) {
                    dataContainer.setSavepoint(session, savepoint);
                }
                unsavedSps = Collections.singletonList(savepoint);
            }

            // One write connection covers every savepoint of this flush. It is committed once,
            // after all savepoints and session states have been written.
            try (IoTools.Quiet<ExtendedConnection> quietCon = IoTools.quiet(logger, getDataSource().getConnection(false))) {
                ExtendedConnection con = quietCon.getWrapped();
                // The database savepoints and the data elements already written in each of them.
                final Map<String, Pair<Long, Boolean>> dbSps;
                // For each savepoint name, the data element IDs already stored in it, with the
                // savepoint's validity and the stored value's blob ID. They are loaded once here
                // so that storeValue can choose between insert and update without a query per
                // element.
                final Map<String, Map<Integer, Pair<Boolean, Long>>> hasWritten;
                try (IoTools.Quiet<PreparedStatement> quietSelSp = IoTools.quiet(logger, con.prepareStatement("SELECT ID_ FROM DM_Savepoint sp WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName = ? ORDER BY sp.createTime DESC"));
                     IoTools.Quiet<PreparedStatement> quietSelImplSp = 
                              IoTools.quiet(logger, con.prepareStatement("SELECT ID_ FROM DM_Savepoint sp WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName IS NULL ORDER BY sp.createTime DESC"));
                     IoTools.Quiet<PreparedStatement> quietInsert = 
                              IoTools.quiet(logger, con.prepareStatement("INSERT INTO DM_Savepoint (ID_,  instanceID_hi, instanceID_lo, nodeID, iteration, createTime, agent, orgPosition, savepointName, valid) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, 0)"));
                     IoTools.Quiet<PreparedStatement> quietUpdate = 
                              IoTools.quiet(logger, con.prepareStatement("UPDATE DM_Savepoint SET createTime = ?, agent = ?, orgPosition = ?, valid = 0 WHERE ID_ = ?"))) {
                    // These four statements serve createSavepoint: lookup by name, lookup of the
                    // nameless savepoint (newest first in both), insert of a new row with valid =
                    // 0, and refresh of an existing row, which also resets valid to 0.
                    PreparedStatement selWriterSp = quietSelSp.getWrapped();
                    PreparedStatement selImplSp = quietSelImplSp.getWrapped();
                    PreparedStatement insertSp = quietInsert.getWrapped();
                    PreparedStatement updtSp = quietUpdate.getWrapped();
                    try (IoTools.Quiet<PreparedStatement> quietHasWrittenStmt = IoTools.quiet(logger, con.prepareStatement("SELECT sp.valid, dv.dataElementID, dv.blob_ID FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.ID_ = ?"))) {
                        PreparedStatement hasWrittenStmt = quietHasWrittenStmt.getWrapped();
                        dbSps = new HashMap<String, Pair<Long, Boolean>>(unsavedSps.size());
                        hasWritten = new HashMap<String, Map<Integer, Pair<Boolean, Long>>>(unsavedSps.size());

                        // Each unsaved savepoint, including a null one, is mapped to a database
                        // row. The lookup statement depends on the name because SQL needs IS NULL
                        // rather than = ? to match a missing name.
                        for (String uSp : unsavedSps) {

                            Pair<Long, Boolean> dbSp;

                            if (uSp != null) {
                                dbSp = createSavepoint(session, con, selWriterSp, insertSp, updtSp, uSp, instanceLogID,
                                    writingNodeId, writerIteration);
                            }
                            else {
                                dbSp = createSavepoint(session, con, selImplSp, insertSp, updtSp, uSp, instanceLogID,
                                    writingNodeId, writerIteration);
                            }

                            // HashMap allows a null key, so the nameless savepoint is tracked
                            // exactly like the named ones.
                            dbSps.put(uSp, dbSp);
                            // Keyed by the same name as dbSps. The savepoint row ID returned by
                            // createSavepoint selects every value row already present in that
                            // savepoint.
                            hasWritten.put(uSp, getWrittenDataElements(hasWrittenStmt, dbSp.getFirst().longValue()));
                        }
                    }
                }

                // Store the unsaved values and session states of each savepoint
                try (IoTools.Quiet<ExtendedPreparedStatement> quietInsert = IoTools.quiet(logger, con.prepareStatement("INSERT INTO DM_DataValue(isNull_, BooleanValue, IntegerValue, FloatValue, StringValue, uriValue, blob_ID, savepoint_ID, dataElementID) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)"));
                        IoTools.Quiet<ExtendedPreparedStatement> quietUpdate = IoTools.quiet(logger, con.prepareStatement("UPDATE DM_DataValue SET isNull_ = ?, BooleanValue = ?, IntegerValue = ?, FloatValue = ?, StringValue = ?, uriValue = ?, blob_ID = ? WHERE savepoint_ID = ? AND dataElementID = ?"));
                        IoTools.Quiet<PreparedStatement> quietDiscard = IoTools.quiet(logger, con.prepareStatement("DELETE FROM DM_DataValue WHERE savepoint_ID = ? AND dataElementID = ?"));
                        IoTools.Quiet<PreparedStatement> quietCheckDe = IoTools.quiet(logger, con.prepareStatement("SELECT dataType, udtName FROM dataElements de WHERE de.instanceID_hi = ? AND de.instanceID_lo = ? AND de.dataElementID = ?"));
                        IoTools.Quiet<PreparedStatement> quietHasWrittenStmt = IoTools.quiet(logger, con.prepareStatement("SELECT sp.valid, dv.blob_ID FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.ID_ = ? AND dv.dataElementID = ?"))) {

                    // These five statements are shared by all savepoints and data elements.
                    // storeValue only queues into the insert, update and discard batches, which
                    // are executed per savepoint below.
                    final ExtendedPreparedStatement insert = quietInsert.getWrapped();
                    final ExtendedPreparedStatement update = quietUpdate.getWrapped();
                    final PreparedStatement discard = quietDiscard.getWrapped();
                    final PreparedStatement checkDe = quietCheckDe.getWrapped();
                    final PreparedStatement hasWrittenStmt = quietHasWrittenStmt.getWrapped();
                    // The per-element existence query needs only one row to answer.
                    hasWrittenStmt.setMaxRows(1);

                    // Walks the database savepoints in HashMap order, not in the container's
                    // savepoint order. Each savepoint's values and session state are written
                    // independently of the others.
                    for (Map.Entry<String, Pair<Long, Boolean>> dbSp : dbSps.entrySet()) {

                        long spId = dbSp.getValue().getFirst().longValue();
                        String spName1 = dbSp.getKey();

                        // Ignored parameters are cleared in this savepoint and values holds the
                        // new ones. Their union is the set of names to process; a name that
                        // appears in both is handled as ignored.
                        Collection<String> ignored = dataContainer.getUnsavedIgnoredParameters(spName1);
                        Map<String, Serializable> values = dataContainer.getUnsavedValues(spName1);
                        byte[] sessionState = dataContainer.getUnsavedSessionState(spName1);

                        Collection<String> unsaved = new HashSet<String>(ignored.size() + values.size());
                        unsaved.addAll(ignored);
                        unsaved.addAll(values.keySet());

                        for (String name : unsaved) {
                            final Template template = instance.getTemplate();
                            final Node node = template.getNode(writingNodeId);
                            // The parameter is resolved to a data element through the node's WRITE
                            // connector. For nodes without an executable business process, a data
                            // element whose name matches replaces it, the last match winning. The
                            // connector result is kept only when no name matches.
                            int connector = node.getConnector(name, AccessType.WRITE);
                            DataElement dataElement = template.getDataElement(
                                writingNodeId, connector);

                            if (node.getExecutableBusinessProcess() == null) {
                                for (int id : template.getDataElementsForNode(writingNodeId,
                                    AccessType.WRITE)) {
                                    DataElement temp = template.getDataElement(id);

                                    if (temp.getName().equals(name)) {
                                        dataElement = temp;
                                    }
                                }
                            }

                            // No data element was found, so the value is not stored. A severe
                            // entry is logged unless the connector is among the template's
                            // disabled WRITE connectors, where skipping is silent.
                            if (dataElement == null) {
                                int[] disabledConnectors = template.getDisabledConnectors(writingNodeId, AccessType.WRITE);

                                boolean isDisabled = false;
                                for (int disabled : disabledConnectors) {
                                    if (connector == disabled) {
                                        isDisabled = true;
                                        break;
                                    }
                                }

                                if (!isDisabled) {
                                    String msg = "The parameter '%s' of node #%s in template '%s' (%s) will be not flushed, "
                                            + "since no matching data element could be found! "
                                            + "This is a severe problem since the parameter is not disabled!";
                                    msg = String.format(msg, name, writingNodeId, template.getName(), template.getID());
                                    logger.severe(msg);
                                }

                                continue;
                            }

                            AdeptDataType type = dataElement.getDataType();
                            int dataElementID = dataElement.getID();

                            final Object value;

                            try {
                                // An ignored parameter is stored as null. storeValue then queues a
                                // delete of the existing row in this savepoint, or nothing if none
                                // exists.
                                if (ignored.contains(name)) {
                                    value = null;
                                    
                                    storeValue(insert, update, discard, checkDe, hasWrittenStmt, spId,
                                        dbSp.getKey(), instanceID, instanceLogID, dataElementID, type, value,
                                        hasWritten.get(spName1));
                                }
                                else {
                                    // May itself be null if the container holds null for this
                                    // name, which storeValue treats exactly like an ignored
                                    // parameter.
                                    value = values.get(name);
    
                                    storeValue(insert, update, discard, checkDe, hasWrittenStmt, spId,
                                        dbSp.getKey(), instanceID, instanceLogID, dataElementID, type, value,
                                        hasWritten.get(spName1));
                                }
                            }
                            catch (InvalidDataTypeException typeError) {
                                // A type mismatch for one parameter is logged and that parameter
                                // is skipped. The remaining parameters and the batches of this
                                // savepoint are still written.
                                String msg = "An unexpected InvalidDataTypeException occurred during flush while storing the "
                                        + "output parameter values in the process aware access!";
                                logger.log(Level.SEVERE, msg, typeError);
                            }
                        }

                        // The batches are executed once per savepoint, after all of its parameters
                        // have been queued, in the order insert, update, discard.
                        insert.executeBatch();
                        update.executeBatch();
                        discard.executeBatch();

                        // The savepoint's session state is stored against its row ID, together
                        // with the Boolean that createSavepoint returned as the second element of
                        // its pair.
                        ssm.storeSessionState(con, spId, dbSp.getValue().getSecond().booleanValue(),
                            sessionState);
                    }
                    
                    // Only named savepoints are reported to the container. The nameless one is
                    // removed from a copy, so the list the container handed out is not changed.
                    if (unsavedSps.contains(null)) {
                        // An immediate savepoint was set and now actually written to the database by
                        // this method.
                        unsavedSps = new ArrayList<String>(unsavedSps);
                        unsavedSps.remove(null);
                    }

                    // Tells the container which savepoints no longer hold unsaved data. This
                    // happens inside the connection block, before the commit below.
                    dataContainer.savedSavepoints(unsavedSps.toArray(new String[unsavedSps.size()]));
                }

                con.commit();
            }
            catch (IOException e) {
                // I/O and SQL failures are both rethrown as InternalServiceException with the same
                // message. The commit above is then skipped.
                String msg = "Database access failed when flushing data container.";
                throw new InternalServiceException(msg, e);
            }
            catch (SQLException e) {
                String msg = "Database access failed when flushing data container.";
                throw new InternalServiceException(msg, e);
            }

            // A given name is returned unchanged; otherwise the last unsaved savepoint chosen
            // above is returned.
            return spName;
        }
        finally {

            sessionFinished(session);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#getPublicDataContext(de.bellero
     * .adept2.base.sessionmanagement.SessionToken,
     * de.bellero.adept2.model.processmodel.Instance, int)
     */
    @Override
    public ParameterDataContext getPublicDataContext(final SessionToken session, final Instance instance,
            final int nodeID) {

        sessionActive(session);

        try {
            // Public data element names mapped to values and to types. Both maps are filled only
            // from rows the query returns.
            final Map<String, Serializable> dataValues = new HashMap<String, Serializable>();
            final Map<String, AdeptDataType> dataTypes = new HashMap<String, AdeptDataType>();

            try {

                final Template template = instance.getTemplate();
                final List<Integer> publicDataElementIDs = new ArrayList<Integer>();

                // Retrieve the dataElementIDs for all publicDataElements
                for (DataElement dataElement : template.getDataElements()) {
                    // The selection uses only the template's public flag; the node ID passed in is
                    // not used to narrow it.
                    if (dataElement.isPublic()) {
                        publicDataElementIDs.add(Integer.valueOf(dataElement.getID()));
                    }
                }

                // With no public data elements, no connection is opened and a context with empty
                // maps is returned.
                if (!publicDataElementIDs.isEmpty()) {

                    String sql = DbDataManagerSQLHelper.selectValidValues(publicDataElementIDs);

                    // Retrieve the values for the given publicElements
                    try (IoTools.Quiet<ExtendedConnection> quietCon = IoTools.quiet(logger, getDataSource().getConnection(true))) {
                        ExtendedConnection con = quietCon.getWrapped();
                        final UUID instanceLogID = instance.getLogID();

                        try (IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet(logger, con.prepareStatement(sql))) {
                            PreparedStatement stmt = quietPs.getWrapped();
                            stmt.setFetchSize(50);
                            stmt.setLong(1, instanceLogID.getMostSignificantBits());
                            stmt.setLong(2, instanceLogID.getLeastSignificantBits());
                            
                            try (IoTools.Quiet<ResultSet> quietRs = IoTools.quiet(logger, stmt.executeQuery())) {
                                ResultSet rs = quietRs.getWrapped();

                                while (rs.next()) {
                                    DataElement dataElement = template.getDataElement(rs.getInt("dataElementID"));

                                    // The type is recorded for every returned row. A public
                                    // element whose stored value is null therefore appears with
                                    // its type but without a value.
                                    dataTypes.put(dataElement.getName(), dataElement.getDataType());

                                    if (!rs.getBoolean("isNull_")) {
                                        dataValues.put(dataElement.getName(),
                                            getValueFrom(rs, dataElement.getDataType()).getSecond());
                                    }
                                }
                            }
                            
                            con.commit();
                        }
                    }
                    catch (SQLException e) {
                        throw new InternalServiceException("Database access failed.", e);
                    }
                }

                Logger lgr = dataManager.getClassSpecificJulLogger(ParameterDataContext.class);
                // The context is built from the two maps, with a class-specific logger from the
                // data manager.
                return exFact.createParameterDataContext(dataTypes, dataValues, null, null, null, lgr);
            }
            finally {
                // Values are released after the context has been created, on success and on
                // failure alike.
                IoTools.closeLogged(logger, dataValues.values());
            }
        }
        finally {

            sessionFinished(session);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#getNodeDataContainer(de.bellero
     * .adept2.base.sessionmanagement.SessionToken,
     * de.bellero.adept2.model.processmodel.Instance, int)
     */
    @Override
    public InputDataContainer getNodeDataContainer(final SessionToken session, final Instance instance, final int nodeID) {

        sessionActive(session);

        try {
            // true switches the mappings to SYSTEM_READ and SYSTEM_WRITE, so the container also
            // holds system parameters. For these access types the name-based fallback in
            // getConnectorMapping is never used.
            return createDataContainer(instance, nodeID, true);
        }
        catch (IllegalArgumentException e) {
            // Invalid arguments yield no data container.
            return null;
        }
        finally {

            sessionFinished(session);
        }
    }

    /**
     * Retrieves the obsolete data container from the database which represents the situation before
     * the last execution of the specified node (in the specified iteration).
     *
     * @param session
     *            The session of the user.
     * @param execHist
     *            A handle to a read-only execution history.
     * @param instance
     *            The process instance in the context of which the data container should be
     *            retrieved.
     * @param nodeID
     *            The ID of the node for which the data container should be retrieved.
     * @param iteration
     *            The iteration of the node for which the data container should be retrieved.
     * @return The data representation of the data container.
     *
     * @throws InvalidActivityStateException
     *             if the node does not exist or the iteration has not yet been reached.
     * @see ProcessAwareAccess#getObsoleteDataContainer(SessionToken, ExecutionHistory, Instance,
     *      int, int)
     */
    @Override
    public DataContainer getObsoleteDataContainer(final SessionToken session, final ExecutionHistory execHist,
            final Instance instance, final int nodeID, final int iteration) throws InvalidActivityStateException {

        // These argument checks run before the session is marked, so a null argument fails without
        // session bookkeeping.
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(execHist, "execHist");
        ArgChecks.notNull(instance, "instance");

        sessionActive(session);

        try {
            DataContainer ret = null;
            final UUID instID = instance.getID();
            final UUID instLogId = instance.getLogID();

            // Fails for an unknown node or for an iteration beyond the node's current one. The
            // current iteration itself is allowed: a node at iteration 2 accepts 2 or below and
            // rejects 3.
            if (instance.getTemplate().getNode(nodeID) == null) {
                String msg = "The node #%d does not exist in the process instance %s!";
                msg = String.format(msg, nodeID, instID);
                throw new InvalidActivityStateException(msg);
            }
            if (iteration > instance.getNodeIteration(nodeID)) {
                String msg = "The node #%d never reached iteration #%d in the process instance %s!";
                msg = String.format(msg, nodeID, iteration, instID);
                throw new InvalidActivityStateException(msg);
            }

            final Map<String, Serializable> inParamValues = new HashMap<String, Serializable>();
            final Map<String, AdeptDataType> inParamTypes = new HashMap<String, AdeptDataType>();
            final Map<String, Serializable> outParamValues = new HashMap<String, Serializable>();
            final Map<String, AdeptDataType> outParamTypes = new HashMap<String, AdeptDataType>();
            final Template template = instance.getTemplate();
            final Node node = template.getNode(nodeID);
            // Remembers the data element handled most recently, so that a type mismatch can be
            // reported by its name.
            String dataElementName = null;

            try {
                // First step is to find the source data for the input parameters, which - in case
                // of a reused node - are not to be found in the current iteration of that node, but
                // in an execution of that node before the current iteration. This involves using
                // the execution history.
                LogEntrySet prevSteps = execHist
                    .readPreviousSteps(session, instLogId, nodeID, iteration);

                // Without log entries there is nothing to trace input values back to, so the call
                // fails with an internal error.
                if (prevSteps == null) {
                    String msg = "The execution log does not contain any entries for node #%d at iteration %d in process instance %s!";
                    msg = String.format(msg, nodeID, iteration, instance.getID());
                    throw new InternalServiceException(msg);
                }

                // Read connectors come straight from the node, without the data-element fallback
                // that getConnectorMapping applies to plain nodes.
                Map<String, Integer> readCons = node.getConnectorMapping(AccessType.READ);

                try (IoTools.Quiet<ExtendedConnection> quietCon = IoTools.quiet(logger, getDataSource().getConnection(true))) {
                    ExtendedConnection con = quietCon.getWrapped();
                    try (IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet(logger, con.prepareStatement("SELECT de.dataType, de.udtName, dv.isNull_, dv.BooleanValue, dv.IntegerValue, dv.FloatValue, dv.StringValue, dv.uriValue, bp.blob FROM dataElements de JOIN DM_Savepoint sp ON de.instanceID_hi = sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID AND de.dataElementID = dv.dataElementID LEFT OUTER JOIN DM_BlobPool bp ON dv.blob_ID = bp.ID_ WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND sp.nodeID = ? AND sp.iteration = ? AND sp.valid = ?"))) {
                        PreparedStatement selValue = quietPs.getWrapped();
                        // Limits the value lookup to one row. This one statement is reused for
                        // every input and output element, and naiveRetrieveValue rebinds all of
                        // its parameters on each call.
                        selValue.setMaxRows(1);

                        for (Map.Entry<String, Integer> entry : readCons.entrySet()) {

                            String paramName = entry.getKey();
                            int connectorID = entry.getValue();
                            final DataElement dataElement = template.getDataElement(nodeID, connectorID);

                            // Connected input: its value is what the first qualifying earlier step
                            // wrote, or null when none did. The name is put into inParamValues in
                            // both cases.
                            if (dataElement != null) {

                                dataElementName = dataElement.getName();

                                // retrieve the source step for the data of this parameter!
                                Serializable value = readDataElement(session, selValue, prevSteps, instance,
                                    nodeID, iteration, dataElement.getID(), dataElement.getDataType());

                                inParamValues.put(paramName, value);
                                inParamTypes.put(paramName, dataElement.getDataType());

                            }
                            else {
                                // Determine data type from process model parameter, not from data
                                // element
                                ProcessModelParameter param = node.getExecutableBusinessProcess()
                                    .getParameter(paramName, AccessType.READ);

                                // Unconnected input: only its type is recorded, taken from the
                                // READ parameter of the same name on the node's executable
                                // business process.
                                inParamTypes.put(paramName, param.getDataType());
                            }
                        }

                        // Output values come from this node's own iteration, not from earlier
                        // steps.
                        Map<String, Integer> writeCons = node.getConnectorMapping(AccessType.WRITE);

                        for (Map.Entry<String, Integer> entry : writeCons.entrySet()) {

                            String paramName = entry.getKey();
                            int connectorID = entry.getValue();
                            final DataElement dataElement = template.getDataElement(nodeID, connectorID);

                            if (dataElement != null) {

                                dataElementName = dataElement.getName();

                                // determine (potential) output parameters:
                                outParamTypes.put(paramName, dataElement.getDataType());

                                // Read the value from the node-bounded data values
                                try {
                                    // Only validated rows of this exact node iteration count. A
                                    // stored null yields a null entry, while no row at all leaves
                                    // the name out through the catch below.
                                    Serializable value = naiveRetrieveValue(selValue, instID,
                                        instLogId, nodeID, iteration, dataElement.getID(),
                                        dataElement.getDataType());

                                    outParamValues.put(paramName, value);
                                }
                                catch (NothingWrittenException nothingWritten) {
                                    // Nothing written ==> parameter not filled
                                    continue;
                                }

                            }
                            else {
                                // Determine data type from process model parameter, not from data
                                // element
                                ProcessModelParameter param = node.getExecutableBusinessProcess()
                                    .getParameter(paramName, AccessType.WRITE);

                                // Unconnected output: its type comes from the WRITE parameter of
                                // the same name.
                                outParamTypes.put(paramName, param.getDataType());
                            }
                        }

                        // Get the name of the last valid savepoint of the node
                        String sp = ssm.getLastSavepoint(con, instLogId, nodeID, iteration);
                        // The last savepoint name and the full list are read through the same
                        // connection before any container is built.
                        List<String> savepoints = ssm.getSavepoints(con, instLogId, nodeID, iteration);

                        Logger lgr = dataManager
                            .getClassSpecificJulLogger(DataContainer.class);

                        // Session state is attached in only two cases. If the last savepoint's
                        // name equals the decimal text of Integer.MAX_VALUE, that savepoint's own
                        // state is used. Otherwise, if a savepoint named AdditionalViewOnlyData
                        // exists, its state is used. In both cases the container reports the last
                        // savepoint's name.
                        if (sp != null) {

                            if (Integer.toString(Integer.MAX_VALUE).equals(sp)) {

                                byte[] state = ssm.retrieveSessionState(con, sp, instLogId, nodeID,
                                    iteration);
                                ret = new DefaultReadableDataContainer(inParamTypes, inParamValues,
                                    outParamTypes, outParamValues, instID, nodeID, iteration, sp, state,
                                    lgr);

                            }
                            else if (savepoints.contains("AdditionalViewOnlyData")) {

                                byte[] state = ssm.retrieveSessionState(con,
                                    "AdditionalViewOnlyData", instLogId, nodeID, iteration);
                                ret = new DefaultReadableDataContainer(inParamTypes, inParamValues,
                                    outParamTypes, outParamValues, instID, nodeID, iteration, sp, state,
                                    lgr);
                            }
                        }

                        con.commit();

                        // All other cases, including no savepoint at all, yield a container with
                        // values and types but without a savepoint or session state.
                        if (ret == null) {

                            ret = new DefaultReadableDataContainer(inParamTypes, inParamValues,
                                outParamTypes, outParamValues, instID, nodeID, iteration, lgr);
                        }
                    }
                }
                catch (SQLException e) {
                    String msg = "Database access failed while retrieving data container.";
                    throw new InternalServiceException(msg, e);
                }
            }
            catch (InvalidDataTypeException ex) {
                // The name is that of the data element handled most recently, the one whose read
                // raised the mismatch.
                String msg = "The actual type of the data element '%s' did not match the one found in the database.";
                msg = String.format(msg, dataElementName);
                throw new InternalServiceException(msg, ex);
            }
            catch (DataSourceException ex) {
                // DataSourceException from naiveRetrieveValue, raised directly or through
                // readDataElement, is wrapped like an SQL failure. InvalidActivityStateException
                // from readDataElement is not caught here and reaches the caller.
                throw new InternalServiceException(
                    "An error occurred accessing one of the involved data sources.", ex);
            }
            finally {

                // Close the streams which potentially have been opened in the out parameter values
                IoTools.closeLogged(logger, outParamValues.values());

                // Close the streams which potentially have been opened in the in parameter values
                IoTools.closeLogged(logger, inParamValues.values());
            }

            // Never null here: the block above assigns a container on every path that completes
            // normally.
            return ret;
        }
        finally {

            sessionFinished(session);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#discardValue(de.bellero.adept2
     * .base.sessionmanagement.SessionToken, java.util.UUID, int, int, int)
     */
    @Override
    public void discardValue(final SessionToken session, final UUID instanceLogID, final int discardingNodeID,
            final int discarderIteration, final int dataElementID) {

        // Without a savepoint name, the value written under the nameless savepoint of that node
        // iteration is discarded.
        discardValue(session, instanceLogID, discardingNodeID, discarderIteration, dataElementID,
            null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#discardValue(de.bellero.adept2
     * .base.sessionmanagement.SessionToken, java.util.UUID, int, int, int, java.lang.String)
     */
    @Override
    public void discardValue(final SessionToken session, final UUID instanceLogID, final int discardingNodeID,
            final int discarderIteration, final int dataElementID, final String savepoint) {

        ArgChecks.notNull(instanceLogID, "instanceLogID");
        ArgChecks.nullOrNotEmpty(savepoint, "savepoint");

        sessionActive(session);

        Long spId = null;
        Long blobId = null;

        try (IoTools.Quiet<ExtendedConnection> quietCon = IoTools.quiet(logger, getDataSource().getConnection(false))) {
            ExtendedConnection con = quietCon.getWrapped();

            // The query text depends on whether a name was given. The named variant takes the name
            // as a sixth parameter, which is bound below.
            try (IoTools.Quiet<PreparedStatement> quietPs = savepoint == null ?
                    IoTools.quiet(logger, con.prepareStatement (DbDataManagerSQLHelper.SelectBlobId_InvalidValueNodeImplSp)) : 
                    IoTools.quiet(logger, con.prepareStatement (DbDataManagerSQLHelper.SelectBlobId_InvalidValueNodeSp))) {
                
                PreparedStatement stmt = quietPs.getWrapped();
                stmt.setLong(1, instanceLogID.getMostSignificantBits());
                stmt.setLong(2, instanceLogID.getLeastSignificantBits());
                stmt.setInt(3, discardingNodeID);
                stmt.setInt(4, discarderIteration);
                stmt.setInt(5, dataElementID);

                if (savepoint != null) {
                    stmt.setString(6, savepoint);
                }

                // Integer.MIN_VALUE is only a starting value; it is read only after a row has
                // overwritten it.
                int dataType = Integer.MIN_VALUE;

                try (IoTools.Quiet<ResultSet> quietRs = IoTools.quiet(logger, stmt.executeQuery())) {
                    ResultSet rs = quietRs.getWrapped();

                    // Only the first row is used. It names the savepoint holding the value and
                    // gives the element's type code.
                    if (rs.next()) {

                        spId = rs.getLong("savepoint_ID");
                        dataType = rs.getInt("dataType");
                        // Only user-defined values carry a blob reference. getLong returns 0 for
                        // SQL NULL, so wasNull is needed to tell a missing blob from a blob with
                        // ID 0.
                        if (AdeptDataType.USERDEFINED.getCode() == dataType) {

                            blobId = rs.getLong("blob_ID");
                            if (rs.wasNull()) {
                                blobId = null;
                            }
                        }
                    }
                }
            }

            // When no row matched, nothing is deleted, but the connection is still committed.
            if (spId != null) {

                try (IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet(logger, con.prepareStatement("DELETE FROM DM_DataValue WHERE savepoint_ID = ? AND dataElementID = ?"))) {
                    PreparedStatement stmt = quietPs.getWrapped();
                    stmt.setLong(1, spId);
                    stmt.setLong(2, dataElementID);
                    stmt.executeUpdate();
                    if (blobId != null) {
                        // The blob is released right after the row delete has executed and before
                        // the commit below.
                        dataManager.cleanupBlobPool(blobId.longValue());
                    }
                }
            }
            con.commit();
        }
        catch (SQLException e) {
            String msg = "Database access failed when discarding a written value.";
            throw new InternalServiceException(msg, e);

        }
        finally {
            sessionFinished(session);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#isNull(de.bellero.adept2.base
     * .sessionmanagement.SessionToken, java.util.UUID, int, int, int)
     */
    @Override
    public boolean isNull(final SessionToken session, final UUID instanceID, final int readingNodeID,
            final int readerIteration, final int dataElementID) {

        sessionActive(session);

        try (IoTools.Quiet<ExtendedConnection> quietCon = IoTools.quiet(logger, getDataSource().getConnection(true))) {
            ExtendedConnection con = quietCon.getWrapped();
            // Defaults for the case of no node-scope row: the value counts as null and the global
            // scope is consulted.
            boolean isNull = true;
            boolean tryNext = true;
            // Callers pass the instance ID, but the tables are keyed by the log ID, so it is
            // looked up first through the same connection.
            final UUID instanceLogID = dataManager.getLogIDForInstanceID(con, instanceID);

            try (IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet(logger, con.prepareStatement(DbDataManagerSQLHelper.SelectIsNullNode))) {
                PreparedStatement stmt = quietPs.getWrapped();
                stmt.setMaxRows(1);
                stmt.setLong(1, instanceLogID.getMostSignificantBits());
                stmt.setLong(2, instanceLogID.getLeastSignificantBits());
                stmt.setInt(3, dataElementID);
                stmt.setInt(4, readingNodeID);
                stmt.setInt(5, readerIteration);

                try (IoTools.Quiet<ResultSet> quietRs = IoTools.quiet(logger, stmt.executeQuery())) {
                    ResultSet rs = quietRs.getWrapped();

                    if (rs.next()) {

                        // A node-scope row decides alone unless it is both unvalidated and null.
                        // Example: valid 1 and null returns true; valid 0 and non-null returns
                        // false; valid 0 and null falls through to the global lookup.
                        isNull = rs.getBoolean("isNull_");
                        // Only try the global valid value if the value in the node scope is
                        // not valid and null
                        tryNext = (rs.getByte("valid") == 0) && isNull;
                    }
                }
            }

            if (tryNext) {

                // Search in global scope
                try (IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet(logger, con.prepareStatement(DbDataManagerSQLHelper.SelectIsNullValid))) {
                     PreparedStatement stmt = quietPs.getWrapped();
                     
                    stmt.setLong(1, instanceLogID.getMostSignificantBits());
                    stmt.setLong(2, instanceLogID.getLeastSignificantBits());
                    stmt.setInt(3, dataElementID);
                    
                    // Having no global row also counts as null, so an element that was never
                    // written anywhere reports true.
                    try (IoTools.Quiet<ResultSet> quietRs = IoTools.quiet(logger, stmt.executeQuery())) {
                        ResultSet rs = quietRs.getWrapped();

                        // Treat missing output as equivalent to a 'null' value.
                        isNull = !rs.next() || rs.getBoolean(1);
                    }
                }
            }

            con.commit();
            return isNull;
        }
        catch (SQLException e) {
            String msg = "Database access failed when checking for NULL.";
            throw new InternalServiceException(msg, e);
        }
        finally {

            sessionFinished(session);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#retrieveBoolean(de.bellero
     * .adept2.base.sessionmanagement.SessionToken, java.util.UUID, int, int, int)
     */
    @Override
    public boolean retrieveBoolean(final SessionToken session, final UUID instanceID, final int readingNodeID,
            final int readerIteration, final int dataElementID) throws InvalidDataTypeException {

        sessionActive(session);

        try {
            // retrieveValue throws IllegalStateException for a null value, so anything reaching
            // this check is non-null. The instanceof test only catches a value decoded to another
            // class.
            Object obj = retrieveValue(instanceID, readingNodeID, readerIteration, dataElementID,
                AdeptDataType.BOOLEAN);

            if (!(obj instanceof Boolean)) {
                throw new InternalServiceException("Value could not be retrieved.");
            }

            return (Boolean) obj;
        }
        finally {

            sessionFinished(session);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#retrieveDate(de.bellero.adept2
     * .base.sessionmanagement.SessionToken, java.util.UUID, int, int, int)
     */
    @Override
    public Date retrieveDate(final SessionToken session, final UUID instanceID, final int readingNodeID,
            final int readerIteration, final int dataElementID) throws InvalidDataTypeException {

        sessionActive(session);

        try {
            Object obj = retrieveValue(instanceID, readingNodeID, readerIteration, dataElementID,
                AdeptDataType.DATE);

            // A value decoded to anything but a Date is reported as an internal error, not as a
            // type mismatch.
            if (!(obj instanceof Date)) {
                throw new InternalServiceException("Value could not be retrieved.");
            }

            return (Date) obj;
        }
        finally {

            sessionFinished(session);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#retrieveFloat(de.bellero.adept2
     * .base.sessionmanagement.SessionToken, java.util.UUID, int, int, int)
     */
    @Override
    public double retrieveFloat(final SessionToken session, final UUID instanceID, final int readingNodeID,
            final int readerIteration, final int dataElementID) throws InvalidDataTypeException {

        sessionActive(session);

        try {
            Object obj = retrieveValue(instanceID, readingNodeID, readerIteration, dataElementID,
                AdeptDataType.FLOAT);

            // FLOAT values are expected to arrive as Double; anything else is treated as an
            // internal error.
            if (!(obj instanceof Double)) {
                throw new InternalServiceException("Value could not be retrieved.");
            }

            return ((Double) obj).doubleValue();
        }
        finally {

            sessionFinished(session);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#retrieveInteger(de.bellero
     * .adept2.base.sessionmanagement.SessionToken, java.util.UUID, int, int, int)
     */
    @Override
    public long retrieveInteger(final SessionToken session, final UUID instanceID, final int readingNodeID,
            final int readerIteration, final int dataElementID) throws InvalidDataTypeException {

        sessionActive(session);

        try {
            Object obj = retrieveValue(instanceID, readingNodeID, readerIteration, dataElementID,
                AdeptDataType.INTEGER);

            // INTEGER values are expected as Long, matching the long return type.
            if (!(obj instanceof Long)) {
                throw new InternalServiceException("Value could not be retrieved.");
            }

            return ((Long) obj).longValue();
        }
        finally {

            sessionFinished(session);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#retrieveString(de.bellero
     * .adept2.base.sessionmanagement.SessionToken, java.util.UUID, int, int, int)
     */
    @Override
    public String retrieveString(final SessionToken session, final UUID instanceID, final int readingNodeID,
            final int readerIteration, final int dataElementID) throws InvalidDataTypeException {

        sessionActive(session);

        try {
            Object obj = retrieveValue(instanceID, readingNodeID, readerIteration, dataElementID,
                AdeptDataType.STRING);

            if (!(obj instanceof String)) {
                throw new InternalServiceException("Value could not be retrieved.");
            }

            return (String) obj;
        }
        finally {

            sessionFinished(session);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#retrieveUDT(de.bellero.adept2
     * .base.sessionmanagement.SessionToken, java.util.UUID, int, int, int)
     */
    @Override
    public UDTValue retrieveUDT(final SessionToken session, final UUID instanceID, final int readingNodeID,
            final int readerIteration, final int dataElementID) throws InvalidDataTypeException {

        sessionActive(session);

        try {
            Object obj = retrieveValue(instanceID, readingNodeID, readerIteration, dataElementID,
                AdeptDataType.USERDEFINED);

            // UDTValue is AutoCloseable, as its use in a try-with-resources in
            // retrieveUDTIncrementally shows, so the caller of this method takes over closing it.
            if (!(obj instanceof UDTValue)) {
                throw new InternalServiceException("Value could not be retrieved.");
            }

            return (UDTValue) obj;
        }
        finally {

            sessionFinished(session);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#retrieveUDTIncrementally(de.
     * bellero.adept2.base.sessionmanagement.SessionToken, java.util.UUID, int, int, int)
     */
    @Override
    public ServerUDTInputStream retrieveUDTIncrementally(final SessionToken session, final UUID instanceID,
            final int readingNodeID, final int readerIteration, final int dataElementID) throws InvalidDataTypeException {

        // retrieveUDT marks and releases the session itself, so this method makes no session calls
        // of its own.
        UDTValue value = retrieveUDT(session, instanceID, readingNodeID, readerIteration,
            dataElementID);

        // The value is closed when this block ends, after the stream has been created from it with
        // the data manager's initial alive time and its extension step.
        try (UDTValue val = value) {
            return new ServerUDTInputStream(val, dataManager.INITIAL_SERVER_STREAM_ALIVE_TIME, dataManager.SERVER_STREAM_ALIVE_TIME_EXTENSION);
        }
        catch (IOException ioe) {

            String msg = "Failed to retrieve input stream for the value of the UDT '%1$s' (data element %2$,d, process instance %3$s, reading node %4$,d, reader iteration %5$,d).";
            // Resource variables are out of scope in a catch clause, so the message uses the outer
            // reference value.
            msg = String.format(msg, value.getUserDefinedType(), dataElementID, instanceID,
                readingNodeID, readerIteration);

            throw new InternalServiceException(msg, ioe);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#retrieveURI(de.bellero.adept2
     * .base.sessionmanagement.SessionToken, java.util.UUID, int, int, int)
     */
    @Override
    public URI retrieveURI(final SessionToken session, final UUID instanceID, final int readingNodeID,
            final int readerIteration, final int dataElementID) throws InvalidDataTypeException {

        sessionActive(session);

        try {
            Object obj = retrieveValue(instanceID, readingNodeID, readerIteration, dataElementID,
                AdeptDataType.URI);

            if (!(obj instanceof URI)) {
                throw new InternalServiceException("Value could not be retrieved.");
            }

            return (URI) obj;
        }
        finally {

            sessionFinished(session);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#storeBoolean(de.bellero.adept2
     * .base.sessionmanagement.SessionToken, java.util.UUID, int, int, int, boolean)
     */
    @Override
    public void storeBoolean(final SessionToken session, final UUID instanceID, final int writingNodeID,
            final int writerIteration, final int dataElementID, final boolean value) throws InvalidDataTypeException {

        // Delegates with a null savepoint, which writes into the nameless savepoint of that node
        // iteration.
        storeBoolean(session, instanceID, writingNodeID, writerIteration, dataElementID, null, value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#storeBoolean(de.bellero.adept2
     * .base.sessionmanagement.SessionToken, java.util.UUID, int, int, int, java.lang.String,
     * boolean)
     */
    @Override
    public void storeBoolean(final SessionToken session, final UUID instanceID, final int writingNodeID,
            final int writerIteration, final int dataElementID, final String savepoint, final boolean value)
            throws InvalidDataTypeException {

        sessionActive(session);

        try {
            // A primitive is boxed, so unlike the object-valued store methods no null check is
            // needed.
            storeValue(session, instanceID, writingNodeID, writerIteration, dataElementID, savepoint, 
                AdeptDataType.BOOLEAN, Boolean.valueOf(value));
        }
        finally {

            sessionFinished(session);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#storeDate(de.bellero.adept2.
     * base.sessionmanagement.SessionToken, java.util.UUID, int, int, int, java.util.Date)
     */
    @Override
    public void storeDate(final SessionToken session, final UUID instanceID, final int writingNodeID,
            final int writerIteration, final int dataElementID, final Date value) throws InvalidDataTypeException {

        // Delegates with a null savepoint, as the other single-value store overloads do.
        storeDate(session, instanceID, writingNodeID, writerIteration, dataElementID, null, value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#storeDate(de.bellero.adept2.
     * base.sessionmanagement.SessionToken, java.util.UUID, int, int, int, java.lang.String,
     * java.util.Date)
     */
    @Override
    public void storeDate(final SessionToken session, final UUID instanceID, final int writingNodeID,
            final int writerIteration, final int dataElementID, final String savepoint, final Date value)
            throws InvalidDataTypeException {

        // Object-valued stores reject null up front; a stored value is removed through
        // discardValue instead.
        ArgChecks.notNull(value, "value");

        sessionActive(session);

        try {
            storeValue(session, instanceID, writingNodeID, writerIteration, dataElementID, savepoint,
                AdeptDataType.DATE, value);
        }
        finally {

            sessionFinished(session);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#storeFloat(de.bellero.adept2
     * .base.sessionmanagement.SessionToken, java.util.UUID, int, int, int, double)
     */
    @Override
    public void storeFloat(final SessionToken session, final UUID instanceID, final int writingNodeID,
            final int writerIteration, final int dataElementID, final double value) throws InvalidDataTypeException {

        // Delegates with a null savepoint to the named overload.
        storeFloat(session, instanceID, writingNodeID, writerIteration, dataElementID, null, value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#storeFloat(de.bellero.adept2
     * .base.sessionmanagement.SessionToken, java.util.UUID, int, int, int, java.lang.String,
     * double)
     */
    @Override
    public void storeFloat(final SessionToken session, final UUID instanceID, final int writingNodeID,
            final int writerIteration, final int dataElementID, final String savepoint, final double value)
            throws InvalidDataTypeException {

        sessionActive(session);

        try {
            // Boxed to Double, the class retrieveFloat later expects to get back.
            storeValue(session, instanceID, writingNodeID, writerIteration, dataElementID, savepoint,
                    AdeptDataType.FLOAT,Double.valueOf(value));
        }
        finally {

            sessionFinished(session);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#storeInteger(de.bellero.adept2
     * .base.sessionmanagement.SessionToken, java.util.UUID, int, int, int, long)
     */
    @Override
    public void storeInteger(final SessionToken session, final UUID instanceID, final int writingNodeID,
            final int writerIteration, final int dataElementID, final long value) throws InvalidDataTypeException {

        // Delegates with a null savepoint to the named overload.
        storeInteger(session, instanceID, writingNodeID, writerIteration, dataElementID, null, value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#storeInteger(de.bellero.adept2
     * .base.sessionmanagement.SessionToken, java.util.UUID, int, int, int, java.lang.String,
     * long)
     */
    @Override
    public void storeInteger(final SessionToken session, final UUID instanceID, final int writingNodeID,
            final int writerIteration, final int dataElementID, final String savepoint, final long value)
            throws InvalidDataTypeException {

        sessionActive(session);

        try {
            // Boxed to Long, the class retrieveInteger later expects to get back.
            storeValue(session, instanceID, writingNodeID, writerIteration, dataElementID, savepoint,
                    AdeptDataType.INTEGER, Long.valueOf(value));
        }
        finally {

            sessionFinished(session);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#storeString(de.bellero.adept2
     * .base.sessionmanagement.SessionToken, java.util.UUID, int, int, int, java.lang.String)
     */
    @Override
    public void storeString(final SessionToken session, final UUID instanceID, final int writingNodeID,
            final int writerIteration, final int dataElementID, final String value) throws InvalidDataTypeException {

        // Delegates with a null savepoint to the named overload.
        storeString(session, instanceID, writingNodeID, writerIteration, dataElementID, null, value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#storeString(de.bellero.adept2
     * .base.sessionmanagement.SessionToken, java.util.UUID, int, int, int, java.lang.String,
     * java.lang.String)
     */
    @Override
    public void storeString(final SessionToken session, final UUID instanceID, final int writingNodeID,
            final int writerIteration, final int dataElementID, final String savepoint, final String value)
            throws InvalidDataTypeException {

        // A null string is rejected before the session is marked.
        ArgChecks.notNull(value, "value");

        sessionActive(session);

        try {
            storeValue(session, instanceID, writingNodeID, writerIteration, dataElementID, savepoint,
                AdeptDataType.STRING, value);
        }
        finally {

            sessionFinished(session);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#storeUDT(de.bellero.adept2
     * .base.sessionmanagement.SessionToken, java.util.UUID, int, int, int,
     * de.bellero.adept2.model.datamanagement.UDTValue)
     */
    @Override
    public void storeUDT(final SessionToken session, final UUID instanceID, final int writingNodeID,
            final int writerIteration, final int dataElementID, final UDTValue value) throws InvalidDataTypeException {

        // Delegates with a null savepoint to the named overload.
        storeUDT(session, instanceID, writingNodeID, writerIteration, dataElementID, null, value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#storeUDT(de.bellero.adept2
     * .base.sessionmanagement.SessionToken, java.util.UUID, int, int, int, java.lang.String,
     * de.bellero.adept2.model.datamanagement.UDTValue)
     */
    @Override
    public void storeUDT(final SessionToken session, final UUID instanceID, final int writingNodeID,
            final int writerIteration, final int dataElementID, final String savepoint, final UDTValue value)
            throws InvalidDataTypeException {

        ArgChecks.notNull(value, "value");

        sessionActive(session);

        try {
            // User-defined values may be backed by a blob; the inner storeValue releases the blob
            // of any value they replace.
            storeValue(session, instanceID, writingNodeID, writerIteration, dataElementID, savepoint,
                AdeptDataType.USERDEFINED, value);
        }
        finally {

            sessionFinished(session);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#storeURI(de.bellero.adept2
     * .base.sessionmanagement.SessionToken, java.util.UUID, int, int, int, java.net.URI)
     */
    @Override
    public void storeURI(final SessionToken session, final UUID instanceID, final int writingNodeID,
            final int writerIteration, final int dataElementID, final URI value) throws InvalidDataTypeException {

        // Delegates with a null savepoint to the named overload.
        storeURI(session, instanceID, writingNodeID, writerIteration, dataElementID, null, value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#storeURI(de.bellero.adept2
     * .base.sessionmanagement.SessionToken, java.util.UUID, int, int, int, java.lang.String,
     * java.net.URI)
     */
    @Override
    public void storeURI(final SessionToken session, final UUID instanceID, final int writingNodeID,
            final int writerIteration, final int dataElementID, final String savepoint, final URI value)
            throws InvalidDataTypeException {

        ArgChecks.notNull(value, "value");

        sessionActive(session);

        try {
            storeValue(session, instanceID, writingNodeID, writerIteration, dataElementID, savepoint, 
                    AdeptDataType.URI, value);
        }
        finally {

            sessionFinished(session);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.bellero.adept2.core.datamanager.ProcessAwareAccess#validateWrittenValues(de.
     * bellero.adept2.base.sessionmanagement.SessionToken,
     * de.bellero.adept2.model.processmodel.Instance, int, int, java.lang.String)
     */
    @Override
    public void validateWrittenValues(final SessionToken session, final Instance instance, final int nodeId,
            final int nodeIteration, final String savepoint) throws ValidationFailedException {

        ArgChecks.notNull(instance, "instance");
        // null validates the nameless savepoint; an empty name is rejected.
        ArgChecks.nullOrNotEmpty(savepoint, "savepoint");

        sessionActive(session);

        try {
            final Node node = instance.getTemplate().getNode(nodeId);
            final ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();

            // Check mandatory output parameters are set.
            if (ebp != null) {
                // Mandatory outputs of the executable business process are checked only when the
                // node has one. If this check or the system check below throws, no savepoint is
                // marked valid.
                checkMandatoryParameters(session, ebp.getParameters(AccessType.WRITE), AccessType.WRITE, instance,
                    node, nodeIteration, savepoint);
            }

            final Collection<ProcessModelParameter> systemWriteParams = node.getSystemParameters(AccessType.SYSTEM_WRITE);
            // System write parameters are checked for every node, with or without an executable
            // business process.
            checkMandatoryParameters(session, systemWriteParams, AccessType.SYSTEM_WRITE, instance, node, nodeIteration,
                savepoint);

            final UUID instanceLogId = instance.getLogID();

            try (IoTools.Quiet<ExtendedConnection> quietCon = IoTools.quiet(logger, getDataSource().getConnection(false))) {
                ExtendedConnection con = quietCon.getWrapped();
                String sql;
    
                // Sets valid = 1 on the matching savepoint rows. naiveRetrieveValue reads only
                // rows with valid = 1, and the drop methods delete only rows with valid = 0. If no
                // row matches, the update changes nothing and no error is raised.
                if (savepoint != null) {
                    sql = "UPDATE DM_Savepoint SET valid = 1 WHERE instanceID_hi = ? AND instanceID_lo = ? AND nodeID = ? AND iteration = ? AND savepointName = ?";
                }
                else {
                    sql = "UPDATE DM_Savepoint SET valid = 1 WHERE instanceID_hi = ? AND instanceID_lo = ? AND nodeID = ? AND iteration = ? AND savepointName IS NULL";
                }
    
                try (IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet(logger, con.prepareStatement(sql))) {
                    PreparedStatement stmt = quietPs.getWrapped();
                    stmt.setLong(1, instanceLogId.getMostSignificantBits());
                    stmt.setLong(2, instanceLogId.getLeastSignificantBits());
                    stmt.setInt(3, nodeId);
                    stmt.setInt(4, nodeIteration);
    
                    if (savepoint != null) {
                        stmt.setString(5, savepoint);
                    }
    
                    stmt.executeUpdate();
                }
                con.commit();
            }
            catch (SQLException e) {
                String msg = "Database access failed when validating written values.";
                throw new InternalServiceException(msg, e);
            }
        }
        finally {

            sessionFinished(session);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#dropWrittenValues(de.bellero
     * .adept2.base.sessionmanagement.SessionToken,
     * de.bellero.adept2.model.processmodel.Instance, int, int)
     */
    @Override
    public void dropWrittenValues(final SessionToken session, final Instance instance, final int nodeID,
            final int nodeIteration) {

        ArgChecks.notNull(instance, "instance");

        sessionActive(session);

        try {
            try(IoTools.Quiet<ExtendedConnection> quietCon = IoTools.quiet(logger, getDataSource().getConnection(false))) {
                ExtendedConnection con = quietCon.getWrapped();
                final UUID instanceLogID = instance.getLogID();

                try (IoTools.Quiet<PreparedStatement> quietPs = 
                        IoTools.quiet(logger, con.prepareStatement("DELETE FROM DM_Savepoint  WHERE instanceID_hi = ? AND instanceID_lo = ? AND nodeID = ? AND iteration = ? AND valid = 0"))) {
                    PreparedStatement stmt = quietPs.getWrapped();
                    stmt.setLong(1, instanceLogID.getMostSignificantBits());
                    stmt.setLong(2, instanceLogID.getLeastSignificantBits());
                    stmt.setInt(3, nodeID);
                    stmt.setInt(4, nodeIteration);
                    // Deletes every unvalidated savepoint of this node iteration; savepoints with
                    // valid = 1 are kept.
                    stmt.executeUpdate();
                }
                con.commit();
            }
            catch (SQLException e) {
                String msg = "Database access failed when dropping all savepoints.";
                throw new InternalServiceException(msg, e);
            }
            // Runs only after a successful commit, since an SQL failure leaves the method through
            // the exception above.
            dataManager.cleanupBlobPool();
        }
        finally {
            sessionFinished(session);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.core.datamanager.ProcessAwareAccess#dropWrittenValuesBackTo(de.bellero
     * .adept2.base.sessionmanagement.SessionToken,
     * de.bellero.adept2.model.processmodel.Instance, int, int, java.lang.String)
     */
    @Override
    public boolean dropWrittenValuesBackTo(final SessionToken session, final Instance instance, final int nodeID,
            final int nodeIteration, final String savepoint) {

        ArgChecks.notNull(instance, "instance");

        boolean ret = false;

        sessionActive(session);

        try {
            try (IoTools.Quiet<ExtendedConnection> quietCon = IoTools.quiet(logger, getDataSource().getConnection(false))) {
                ExtendedConnection con = quietCon.getWrapped();
                final UUID instanceLogID = instance.getLogID();

                String sql;

                // Deletes unvalidated savepoints created strictly after the reference savepoint,
                // the named one or the nameless one; the reference and all validated savepoints
                // stay. If no reference row exists, the subquery yields NULL and nothing matches.
                // Example: unvalidated a (t1), b (t2), c (t3) with reference b deletes only c.
                if (savepoint != null) {
                    sql = "DELETE FROM DM_Savepoint WHERE ID_ IN (SELECT ID_ FROM DM_Savepoint sp1 WHERE sp1.instanceID_hi = ? AND sp1.instanceID_lo = ? AND sp1.nodeID = ? AND sp1.iteration = ? AND sp1.valid = 0 AND sp1.createTime > (SELECT sp2.createTime FROM DM_Savepoint sp2 WHERE sp1.instanceID_hi = sp2.instanceID_hi AND sp1.instanceID_lo = sp2.instanceID_lo AND sp1.nodeID = sp2.nodeID AND sp1.iteration = sp2.iteration and sp2.savepointName = ?))";
                }
                else {
                    sql = "DELETE FROM DM_Savepoint WHERE ID_ IN (SELECT ID_ FROM DM_Savepoint sp1 WHERE sp1.instanceID_hi = ? AND sp1.instanceID_lo = ? AND sp1.nodeID = ? AND sp1.iteration = ? AND sp1.valid = 0 AND sp1.createTime > (SELECT sp2.createTime FROM DM_Savepoint sp2 WHERE sp1.instanceID_hi = sp2.instanceID_hi AND sp1.instanceID_lo = sp2.instanceID_lo AND sp1.nodeID = sp2.nodeID AND sp1.iteration = sp2.iteration and sp2.savepointName IS NULL))";
                }

                try (IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet(logger, con.prepareStatement(sql))) {
                    PreparedStatement stmt = quietPs.getWrapped();
                    stmt.setLong(1, instanceLogID.getMostSignificantBits());
                    stmt.setLong(2, instanceLogID.getLeastSignificantBits());
                    stmt.setInt(3, nodeID);
                    stmt.setInt(4, nodeIteration);

                    if (savepoint != null) {
                        stmt.setString(5, savepoint);
                    }

                    stmt.executeUpdate();
                }

                // Check whether any savepoint remains for this node iteration
                try (IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet(logger, con.prepareStatement("SELECT ID_ FROM DM_Savepoint sp WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ?"))) {
                    PreparedStatement stmt = quietPs.getWrapped();
                    // One row is enough to know whether anything is left for this node iteration.
                    stmt.setMaxRows(1);
                    stmt.setLong(1, instanceLogID.getMostSignificantBits());
                    stmt.setLong(2, instanceLogID.getLeastSignificantBits());
                    stmt.setInt(3, nodeID);
                    stmt.setInt(4, nodeIteration);

                    try (IoTools.Quiet<ResultSet> quietRs = IoTools.quiet(logger, stmt.executeQuery())) {
                        ResultSet rs = quietRs.getWrapped();

                        // true means no savepoint remains at all, whether validated or not.
                        ret = !rs.next();
                    }
                    con.commit();
                }
            }
            catch (SQLException e) {
                String msg = "Database access failed when dropping non-validated savepoints until %s.";
                msg = String.format(msg, savepoint);
                throw new InternalServiceException(msg, e);
            }

            // With nothing left, the full drop runs, which also cleans the blob pool; otherwise
            // the pool is cleaned directly. dropWrittenValues marks and releases the session again
            // while this call still holds it.
            if (ret) {
                // All values should have been cleared from the node
                dropWrittenValues(session, instance, nodeID, nodeIteration);
            }
            else {
                dataManager.cleanupBlobPool();
            }
        }
        finally {
            sessionFinished(session);
        }

        return ret;
    }

    /**
     * Checks whether all mandatory output parameters have a value when leaving the node.
     *
     * @param session
     *            The session of a user.
     * @param outParams
     *            The output parameters to check.
     * @param accessType
     *            The access type of the output parameters.
     * @param instance
     *            The instance of the node.
     * @param node
     *            The node itself.
     * @param nodeIteration
     *            The iteration of the node.
     * @param savepoint
     *            The savepoint.
     *
     * @throws MandatoryParameterValueNotSetException
     *             if a mandatory parameter has no value
     */
    private void checkMandatoryParameters(final SessionToken session,
            final Collection<ProcessModelParameter> outParams, final AccessType accessType, final Instance instance,
            final Node node, final int nodeIteration, final String savepoint)
            throws MandatoryParameterValueNotSetException {

        // Returns before marking the session or opening a connection when there are no parameters
        // to check.
        if (outParams.isEmpty()) {
            return;
        }
        sessionActive(session);

        try (IoTools.Quiet<ExtendedConnection> quietCon = IoTools.quiet(logger, getDataSource().getConnection(true))) {
            ExtendedConnection con = quietCon.getWrapped();
            final Map<Integer, ProcessModelParameter> mandDEsAndParameter = new HashMap<Integer, ProcessModelParameter>();

            for (ProcessModelParameter outParam : outParams) {
                // Optional and virtual parameters need no value
                if (outParam.isOptional() || outParam.isVirtual()) {
                    continue;
                }

                final int connectorID = node.getConnector(outParam.getName(), accessType);

                // A parameter with no connector (Integer.MIN_VALUE) or with a disabled connector
                // cannot receive a value and is not required.
                if (connectorID == Integer.MIN_VALUE
                        || isConnectorDisabled(instance.getTemplate().getDisabledConnectors(node.getID(), accessType), connectorID)) {
                    continue;
                }

                final DataElement dataElement = instance.getTemplate().getDataElement(node.getID(), connectorID);

                // Keyed by data element ID; if two parameters share one element, only the last one
                // is kept and reported.
                mandDEsAndParameter.put(Integer.valueOf(dataElement.getID()), outParam);
            }

            // Nothing mandatory is left. The method returns inside the try, so the finally still
            // ends the session, but no commit is made.
            if (mandDEsAndParameter.isEmpty()) {
                return;
            }

            // The SQL is built with one placeholder per mandatory element. The boolean is true
            // when no savepoint name was given.
            String sql = DbDataManagerSQLHelper.selectIsNullDe(mandDEsAndParameter.size(), savepoint == null);

            // Placeholders are filled in order: the log ID halves, node ID, iteration, the
            // optional savepoint name, then one per data element. Example: with a name and 3
            // elements, the IDs go to indices 6, 7 and 8.
            int lastIndex = 1;
            try (IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet(logger, con.prepareStatement(sql))) {
                PreparedStatement stmt = quietPs.getWrapped();
                stmt.setLong(lastIndex++, instance.getLogID().getMostSignificantBits());
                stmt.setLong(lastIndex++, instance.getLogID().getLeastSignificantBits());
                stmt.setInt(lastIndex++, node.getID());
                stmt.setInt(lastIndex++, nodeIteration);
            
                if (savepoint != null) {
                    stmt.setString(lastIndex++, savepoint);
                }
            
                for (int i = 0; i < mandDEsAndParameter.size(); i++) {
                    // keySet iteration order is the same here as when building the remaining-ID
                    // set below, since the map is not changed in between.
                    stmt.setInt(lastIndex++, (Integer) mandDEsAndParameter.keySet().toArray()[i]);
                }
            
                try (IoTools.Quiet<ResultSet> quietRs = IoTools.quiet(logger, stmt.executeQuery())) {
                    ResultSet rs = quietRs.getWrapped();
            
                    // Starts with every mandatory ID. IDs that come back as rows are removed, so
                    // whatever remains has no row at all in the checked savepoint.
                    final Set<Integer> dataElementIDs = new HashSet<Integer>();
                    
                    for (Integer dataElementID : mandDEsAndParameter.keySet()) {
                        dataElementIDs.add(dataElementID);
                    }
            
                    ProcessModelParameter unprovidedPMP = null;
                    Integer unprovidedDataElementID = -1;
            
                    // The first row flagged nullVal stops the scan and names the offending
                    // parameter. Each row carries the data element ID in the column id.
                    while (rs.next()) {
                        final int dataElementID = rs.getInt("id");
                        dataElementIDs.remove(dataElementID);
            
                        if (rs.getBoolean("nullVal")) {
                            unprovidedPMP = mandDEsAndParameter.get(dataElementID);
                            unprovidedDataElementID = dataElementID;
                            break;
                        }
                    }
            
                    // Missing rows and null rows both fail the check. When only missing rows
                    // exist, the first remaining ID in set order is reported. Example: mandatory
                    // {4, 7} and one row (4, not null) leaves 7, which is reported.
                    if (!dataElementIDs.isEmpty() || unprovidedPMP != null) {
                        
                        if (unprovidedPMP == null) {
                            unprovidedDataElementID = (Integer) dataElementIDs.toArray()[0];
                            unprovidedPMP = mandDEsAndParameter.get(unprovidedDataElementID);
                        }
                        
                        throw new MandatoryParameterValueNotSetException(instance.getID(), node.getID(), 
                                nodeIteration, unprovidedDataElementID, unprovidedPMP.getName(),
                                unprovidedPMP.getIdentifierID(), unprovidedPMP.getDataType(), accessType);
                    }
                }
            }

            // Reached only when every mandatory element has a non-null row.
            con.commit();
        }
        catch (SQLException e) {
            String msg = "Database access failed when checking for NULL.";
            throw new InternalServiceException(msg, e);
        }
        finally {
            sessionFinished(session);
        }
    }

    /**
     * A linear scan of the template's disabled connectors; an empty array means nothing is
     * disabled.
     */
    private boolean isConnectorDisabled(int[] disabledConnectors, int connectorID) {
        boolean ret = false;

        for (int disabled : disabledConnectors) {
            if (disabled == connectorID) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Retrieves a value of the given type and the given data element from the given node of a
     * certain instance.
     *
     * @param instanceID
     *            The instance ID where the data is stored.
     * @param readingNodeID
     *            The ID of the node to retrieve the value from.
     * @param readerIteration
     *            The iteration of the reading node.
     * @param dataElementID
     *            The ID of the data element.
     * @param expectedType
     *            The type the value is expected to be.
     *
     * @return The retrieved value.
     *
     * @throws InvalidDataTypeException
     *             if the type of the data element is not of the given type.
     */
    private Object retrieveValue(final UUID instanceID, final int readingNodeID, final int readerIteration,
            final int dataElementID, final AdeptDataType expectedType) throws InvalidDataTypeException {

        Object result = null;

        // Only tries to read the value for readingNode at readerIteration.
        // If there is no data value found at this position, the global validated value
        // is used (if it is not null).

        try (IoTools.Quiet<ExtendedConnection> quietCon = IoTools.quiet(logger, getDataSource().getConnection(true))) {
            ExtendedConnection con = quietCon.getWrapped();

            boolean next = false;
            // The tables are keyed by the log ID, so the instance ID is translated first through
            // the same connection.
            final UUID instanceLogID = dataManager.getLogIDForInstanceID(con, instanceID);

            // When the element does not exist or fails the type check, the call ends with
            // InternalServiceException from the else branch below.
            if (checkDataElementAndType(con, instanceID, instanceLogID, dataElementID, expectedType)) {
                // Check last written value
                String valCol = getDBField(expectedType);
                // User-defined values also need the uriValue column, so the column list is
                // extended before both queries are built.
                if (AdeptDataType.USERDEFINED == expectedType) {
                    valCol += ", uriValue";
                }

                // false builds the node-scope query, bound to the log ID halves, element, node and
                // iteration. The global query below is built with true and binds only the first
                // three.
                try (IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet(logger, con.prepareStatement(DbDataManagerSQLHelper.selectValue(valCol, false)))) {
                    PreparedStatement stmt = quietPs.getWrapped();
                    stmt.setMaxRows(1);
                    stmt.setLong(1, instanceLogID.getMostSignificantBits());
                    stmt.setLong(2, instanceLogID.getLeastSignificantBits());
                    stmt.setInt(3, dataElementID);
                    stmt.setInt(4, readingNodeID);
                    stmt.setInt(5, readerIteration);

                    try (IoTools.Quiet<ResultSet> quietRs = IoTools.quiet(logger, stmt.executeQuery())) {
                        ResultSet rs = quietRs.getWrapped();
                        // A row in the node scope takes precedence over the global valid value.
                        if (rs.next()) {
                            // A node-scope row ends the search even when it stores null. The
                            // result then stays null and the call fails below.
                            next = true;

                            if (!rs.getBoolean("isNull_")) {
                                result = getValueFrom(rs, expectedType).getSecond();
                            }
                        }
                    }
                }

                if (!next) {

                    try (IoTools.Quiet<PreparedStatement> quietPs = IoTools.quiet(logger, con.prepareStatement(DbDataManagerSQLHelper.selectValue(valCol, true)))) {
                         PreparedStatement stmt = quietPs.getWrapped();
                        stmt.setMaxRows(1);
                        stmt.setLong(1, instanceLogID.getMostSignificantBits());
                        stmt.setLong(2, instanceLogID.getLeastSignificantBits());
                        stmt.setInt(3, dataElementID);
    
                        try (IoTools.Quiet<ResultSet> quietRs = IoTools.quiet(logger, stmt.executeQuery())) {
                            ResultSet rs = quietRs.getWrapped();
                            // Fall back to the global valid value.
                            if (rs.next() && !rs.getBoolean("isNull_")) {
                                result = getValueFrom(rs, expectedType).getSecond();
                            }
                        }
                    }
                }

                con.commit();

                // null covers both a stored null and having no row in either scope. Callers never
                // get null back; they get an IllegalStateException, which the typed retrieve
                // methods let pass.
                if (result != null) {
                    return result;
                }
                else {

                    String msg = "Data element value is null and cannot be returned.";
                    throw new IllegalStateException(msg);
                }
            }
            else { 
                String msg = "Data element does not exist.";
                throw new InternalServiceException(msg);
            }
        }
        catch (SQLException e) {
            String msg = "Database access failed when retrieving value.";
            throw new InternalServiceException(msg, e);
        }
    }

    /**
     * Reads the given data element as of the given point in the execution history, if the given
     * execution history does not contain any steps at all or if the data element has not been
     * written before the read the method will return <code>null</code>.
     *
     * @param session
     *            The session of the user.
     * @param selValue
     *            The precompiled SQL statement selecting a data value.
     * @param prevSteps
     *            The execution history to look for data values.
     * @param instance
     *            The instance containing the data element.
     * @param readingNodeID
     *            The ID of the reading node.
     * @param readingIteration
     *            The iteration of the reading node.
     * @param readDataElementID
     *            The data element to read.
     * @param expectedDataType
     *            The expected type of the read data element.
     * @return The data element value from the point in time specified by the given execution
     *         history.
     * @throws InvalidActivityStateException
     *             If the reading node was never completed or was not completed in the requested
     *             iteration.
     * @throws InvalidDataTypeException
     *             If an unexpected type of the data element was encountered.
     * @throws DataSourceException
     *             In case of errors while interacting with the data source.
     */
    private Serializable readDataElement(SessionToken session, PreparedStatement selValue, LogEntrySet prevSteps,
            Instance instance, int readingNodeID, int readingIteration, int readDataElementID, AdeptDataType expectedDataType)
            throws InvalidActivityStateException, InvalidDataTypeException, DataSourceException {

        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(selValue, "selValue");
        ArgChecks.notNull(prevSteps, "prevSteps");
        ArgChecks.notNull(instance, "instance");
        ArgChecks.notNull(expectedDataType, "expectedDataType");

        final Template template = instance.getTemplate();

        // An unknown reading node is an IllegalArgumentException; an iteration beyond the current
        // one is an InvalidActivityStateException.
        if (template.getNode(readingNodeID) == null) {
            String msg = "The (reading) node #%d does not exist in the process instance %s!";
            msg = String.format(msg, readingNodeID, instance.getID());
            throw new IllegalArgumentException(msg);
        }
        if (readingIteration > instance.getNodeIteration(readingNodeID)) {
            String msg = "The (reading) node #%d never reached iteration #%d in the process instance %s!";
            msg = String.format(msg, readingNodeID, readingIteration, instance.getID());
            throw new InvalidActivityStateException(msg);
        }

        // For the node's current iteration, the node must be completed or enquired. Earlier
        // iterations are accepted without a state check.
        if (readingIteration == instance.getNodeIteration(readingNodeID)) {

            if (NodeState.NS_COMPLETED != instance.getNodeState(readingNodeID)
                    && NodeState.NS_ENQUIRED != instance.getNodeState(readingNodeID)) {

                String msg = "The (reading) node #%d never completed iteration #%d in the process instance %s!";
                msg = String.format(msg, readingNodeID, readingIteration, instance.getID());
                throw new InvalidActivityStateException(msg);
            }
        }

        // The data element must exist in the template and the reading node must have a READ
        // connector to it; Integer.MIN_VALUE from getConnector means there is none.
        if (template.getDataElement(readDataElementID) == null) {
            String msg = "The data element #%d does not exist in the process instance %s!";
            msg = String.format(msg, readDataElementID, instance.getID());
            throw new IllegalArgumentException(msg);
        }

        if (Integer.MIN_VALUE == template.getConnector(readingNodeID, readDataElementID, AccessType.READ)) {
            String msg = "The node #%d does never read the data element #%d in the process instance %s!";
            msg = String.format(msg, readingNodeID, readDataElementID, instance.getID());
            throw new IllegalArgumentException(msg);
        }

        final UUID instanceLogID = instance.getLogID();
        // Walks the previous steps in cursor order. The first step whose node has a WRITE
        // connector to the element and a validated value row wins, even when that value is null.
        LogEntrySet.Cursor cursor = prevSteps.getCursor();

        while (cursor.nextEntry()) {

            int stepNodeID = cursor.getInteger("nodeID");
            int stepNodeIteration = cursor.getInteger("iteration");

            // Steps whose node cannot write the element are skipped without a query.
            if (Integer.MIN_VALUE != template.getConnector(stepNodeID, readDataElementID, AccessType.WRITE)) {
                try {
                    Serializable value = naiveRetrieveValue(selValue, instance.getID(), instanceLogID,
                        stepNodeID, stepNodeIteration, readDataElementID, expectedDataType);
                    
                    return value;
                }
                catch (NothingWrittenException nothingWritten) {
                    // Continue the loop...
                }
            }
        }

        // No previous step has written the data element.
        return null;
    }

    /**
     * An internal exception indicating that no value was written for a certain node iteration.
     */
    static class NothingWrittenException extends Exception {

        /**
         * Every Throwable is Serializable, so this checked exception declares a fixed
         * serialVersionUID.
         */
        private static final long serialVersionUID = 306435934487271177L;
    }

    /**
     * Retrieves the value of the given data element as written by the given node iteration.
     *
     * @param selValue
     *            The precompiled SQL statement selecting a data value.
     * @param instanceID
     *            The ID of the instance containing the data element.
     * @param instanceLogID
     *            The log ID of the instance containing the data element.
     * @param nodeID
     *            The ID of the node to read the value from.
     * @param iteration
     *            The iteration of the node to read the value from.
     * @param dataElementID
     *            The ID of the date element.
     * @param expectedDataType
     *            The expected data type.
     * @return The value.
     * @throws InvalidDataTypeException
     *             If the data element or the stored value is of an unexpected type.
     * @throws NothingWrittenException
     *             If the node in the requested iteration was not writing the data element.
     * @throws DataSourceException
     *             In case of any problems accessing the underlying data source(s).
     */
    private Serializable naiveRetrieveValue(PreparedStatement selValue, UUID instanceID, UUID instanceLogID,
            int nodeID, int iteration, int dataElementID, AdeptDataType expectedDataType) throws InvalidDataTypeException,
            NothingWrittenException, DataSourceException {

        try {
            // All six parameters are rebound on every call, since callers reuse one statement
            // across elements and steps.
            selValue.setLong(1, instanceLogID.getMostSignificantBits());
            selValue.setLong(2, instanceLogID.getLeastSignificantBits());
            selValue.setInt(3, dataElementID);
            selValue.setInt(4, nodeID);
            selValue.setInt(5, iteration);
            // Only validated savepoints count as written.
            selValue.setByte(6, (byte) 1); // valid
            
            try (IoTools.Quiet<ResultSet> quietRs = IoTools.quiet(logger, selValue.executeQuery())) {
                ResultSet rs = quietRs.getWrapped();
                if (rs.next()) {
            
                    // The stored type code is converted and compared with the expected type before
                    // any value column is read.
                    AdeptDataType actualDataType = AdeptDataType.valueOf(rs.getInt("dataType"));
            
                    if (actualDataType != expectedDataType) {
                        throw new InvalidDataTypeException(instanceID, dataElementID,
                            expectedDataType, actualDataType);
                    }

                    Serializable value;

                    // A stored null is returned as null and means written but empty. This differs
                    // from the exception below, which means nothing was written.
                    if (!rs.getBoolean("isNull_")) {
                        value = getValueFrom(rs, expectedDataType).getSecond();
                    }
                    else {
                        value = null;
                    }

                    return value;
                }
            }

            // No matching row is signalled by an exception, so that null can keep meaning a
            // written null.
            throw new NothingWrittenException();
        }
        catch (SQLException ex) {

            throw new DataSourceException("The data element value could not be retrieved from the database!",
                ex);
        }
    }

    /**
     * Stores a value to the given node of a certain instance.
     *
     * @param session
     *            session of the user that triggered this change.
     * @param instanceId
     *            The instance ID where the data is stored.
     * @param writingNodeId
     *            The ID of the node to store the value to.
     * @param writerIteration
     *            The iteration of the writing node.
     * @param dataElementID
     *            The data element ID of the value.
     * @param savepoint
     *            The name of the savepoint.
     * @param expectedType
     *            The type the value is expected to be.
     * @param value
     *            The value that has to be stored.
     *
     * @throws InvalidDataTypeException
     *             if the type of the data element is not of the given type.
     */
    private void storeValue(final SessionToken session, final UUID instanceId, final int writingNodeId,
            final int writerIteration, final int dataElementID, final String savepoint,
            final AdeptDataType expectedType, final Object value) throws InvalidDataTypeException {

        ArgChecks.notNull(instanceId, "instanceId");
        ArgChecks.nullOrNotEmpty(savepoint, "savepoint");
        
        // One write connection per call; the savepoint and the value change are committed together
        // at the end.
        try (IoTools.Quiet<ExtendedConnection> quietCon = IoTools.quiet(logger, getDataSource().getConnection(false))) {
            ExtendedConnection con = quietCon.getWrapped();
            final UUID instanceLogId = dataManager.getLogIDForInstanceID(con, instanceId);

            // Creates or reuses the savepoint row for this name (null for the nameless one) in
            // this node iteration. Its ID ties the value row written below to it.
            Pair<Long, Boolean> sp = createSavepoint(session, con, savepoint, instanceLogId, writingNodeId,
                    writerIteration);
            final long spId = sp.getFirst().longValue();

            final UUID instanceLogID = dataManager.getLogIDForInstanceID(con, instanceId);
            
            try (IoTools.Quiet<ExtendedPreparedStatement> quietIns = IoTools.quiet(logger, con.prepareStatement("INSERT INTO DM_DataValue(isNull_, BooleanValue, IntegerValue, FloatValue, StringValue, uriValue, blob_ID, savepoint_ID, dataElementID) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)"))) {
                 ExtendedPreparedStatement insertVal = quietIns.getWrapped();
                try (IoTools.Quiet<ExtendedPreparedStatement> quietUpd = IoTools.quiet(logger, con.prepareStatement("UPDATE DM_DataValue SET isNull_ = ?, BooleanValue = ?, IntegerValue = ?, FloatValue = ?, StringValue = ?, uriValue = ?, blob_ID = ? WHERE savepoint_ID = ? AND dataElementID = ?"))) {
                     ExtendedPreparedStatement updateVal = quietUpd.getWrapped();
                    try (IoTools.Quiet<PreparedStatement> quietDel = IoTools.quiet(logger, con.prepareStatement("DELETE FROM DM_DataValue WHERE savepoint_ID = ? AND dataElementID = ?"))) {
                         PreparedStatement discardVal = quietDel.getWrapped();
                        try (IoTools.Quiet<PreparedStatement> quietDe = IoTools.quiet(logger, con.prepareStatement("SELECT dataType, udtName FROM dataElements de WHERE de.instanceID_hi = ? AND de.instanceID_lo = ? AND de.dataElementID = ?"))) {
                             PreparedStatement checkDe = quietDe.getWrapped();
                            try (IoTools.Quiet<PreparedStatement> quietWrtn = IoTools.quiet(logger, con.prepareStatement("SELECT sp.valid, dv.blob_ID FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.ID_ = ? AND dv.dataElementID = ?"))) {
                                 PreparedStatement hasWritten = quietWrtn.getWrapped();
                                 // One row is enough for the existence check, which the inner
                                 // storeValue runs because no preloaded map is passed.
                                 hasWritten.setMaxRows(1);
        
                                 // Passing null for the map makes the inner method query per
                                 // element instead of using preloaded rows.
                                 storeValue(insertVal, updateVal, discardVal, checkDe, hasWritten, spId, savepoint,
                                    instanceId, instanceLogID, dataElementID, expectedType, value, null);
                                 // Executed before the commit. After this single call, at most one
                                 // of the three batches holds an entry.
                                 insertVal.executeBatch();
                                 updateVal.executeBatch();
                                 discardVal.executeBatch();    
                            }
                        }
                    }
                }
            }
    
            con.commit();
        }
        catch (SQLException sqlError) {
            String msg = "Database access failed when storing value.";
            throw new InternalServiceException(msg, sqlError);
        }
    }

    /**
     * Queues one data element write for savepoint sp into the insert, update or discard batch, or
     * into none; the caller must execute the batches. Whether a row already exists comes from
     * hasWritten when given, otherwise from hasWrittenStmt.
     */
    private void storeValue(ExtendedPreparedStatement insert, ExtendedPreparedStatement update, PreparedStatement discard, 
            PreparedStatement checkDe, PreparedStatement hasWrittenStmt, long sp, String spName, UUID instanceID,
            UUID instanceLogID, int dataElementID, AdeptDataType expectedType, Object value,
            Map<Integer, Pair<Boolean, Long>> hasWritten) throws InvalidDataTypeException, SQLException {

        ArgChecks.notNull(insert, "insert");
        ArgChecks.notNull(update, "update");
        ArgChecks.notNull(checkDe, "checkDe");
        ArgChecks.notNull(hasWrittenStmt, "hasWrittenStmt");
        ArgChecks.nullOrNotEmpty(spName, "spName");
        try {
            // The element must exist with the expected type; otherwise an internal error is raised
            // before anything is queued.
            if (!checkDataElementAndType(checkDe, instanceID, instanceLogID,
                dataElementID, expectedType)) {
                throw new InternalServiceException("Tried to store data to a non-existing dataElement.");
            }

            // whether a value has already been written in the savepoint
            boolean written = false;
            // blobId of the value already written in the savepoint
            Long oldBlobId = null;

            // With a preloaded map, a missing entry means this savepoint has no value row for the
            // element.
            if (hasWritten == null) {
                Pair<Boolean, Long> pair = hasWrittenValue(hasWrittenStmt, sp, dataElementID);
                written = pair.getFirst().booleanValue();
                oldBlobId = pair.getSecond();
            }
            else {
                Pair<Boolean, Long> pair = hasWritten.get(dataElementID);
                if (pair != null) {
                    written = true;
                    oldBlobId = pair.getSecond();
                }
            }

            if (written) {
                // discard the value if the value is null
                if (value == null) {
                    discard.setLong(1, sp);
                    discard.setInt(2, dataElementID);
                    discard.addBatch();

                    if (oldBlobId != null) {
                        // The old blob is released at once, while the delete of its row is only
                        // queued.
                        dataManager.cleanupBlobPool(oldBlobId.longValue());
                    }
                }
                else {
                    // Parameter 1 is isNull_. setParametersForValue fills the value columns from
                    // index 2 and returns the blob ID it used, if any. Insert and update list
                    // their columns in the same order, so indices 8 and 9 are savepoint_ID and
                    // dataElementID in both.
                    update.setBoolean(1, false);
                    Long newBlobId = setParametersForValue(value, expectedType, update, 2, false);

                    if (oldBlobId != null) {
                        // The old blob is released when the new value has no blob or a different
                        // one; a value that reuses the same blob ID keeps it.
                        if (newBlobId == null || oldBlobId.longValue() != newBlobId.longValue()) {
                            dataManager.cleanupBlobPool(oldBlobId.longValue());
                        }
                    }
                    update.setLong(8, sp);
                    update.setInt(9, dataElementID);
                    update.addBatch();
                }
            }
            else {
                if (value != null) {
                    insert.setBoolean(1, false);
                    Long newBlobId = setParametersForValue(value, expectedType, insert, 2, false);

                    if (oldBlobId != null) {
                        if (newBlobId == null || oldBlobId.longValue() != newBlobId.longValue()) {
                            dataManager.cleanupBlobPool(oldBlobId.longValue());
                        }
                    }
                    insert.setLong(8, sp);
                    insert.setInt(9, dataElementID);
                    insert.addBatch();
                }
            }
        }
        catch (IOException e) {
            // I/O failures while preparing a value are wrapped; SQL failures pass through to the
            // caller as SQLException.
            throw new InternalServiceException("Value could not be written to the database. ", e);
        }
    }

    /**
     * Identifies which data elements were written in the given savepoint.
     *
     * @param hasWritten
     *            The precompiled SQL statement to execute.
     * @param sp
     *            The savepoint to search.
     * @return A map from data element ID to the validity of the savepoint and the ID of the blob
     *         of the written value.
     * @throws SQLException
     *             If the database access fails.
     */
    private Map<Integer, Pair<Boolean, Long>> getWrittenDataElements(final PreparedStatement hasWritten,
            final long sp) throws SQLException {

        // An immutable empty map is returned when the savepoint has no value rows; the callers
        // here only read from it.
        Map<Integer, Pair<Boolean, Long>> ret = Collections.emptyMap();

        hasWritten.setLong(1, sp);

        try (IoTools.Quiet<ResultSet> quietRs = IoTools.quiet(logger, hasWritten.executeQuery())) {
            ResultSet rs = quietRs.getWrapped();
            boolean next = rs.next();

            if (next) {
                ret = new HashMap<Integer, Pair<Boolean, Long>>();

                do {
                    // getLong returns 0 for SQL NULL, so wasNull turns a missing blob into null.
                    Long blobId = rs.getLong("blob_ID");

                    if (rs.wasNull()) {
                        blobId = null;
                    }

                    // Validity belongs to the savepoint, so every entry of the map carries the
                    // same flag.
                    ret.put(rs.getInt("dataElementID"),
                        new Pair<Boolean, Long>(rs.getBoolean("valid"), blobId));
                }
                while (next = rs.next());
            }
        }

        return ret;
    }

    /**
     * Searches a data element written in the given savepoint.
     *
     * @param hasWritten
     *            The precompiled SQL statement to execute.
     * @param sp
     *            The savepoint to search.
     * @param dataElementID
     *            The data element to search for.
     * @return Whether a value has been written and the ID of the blob of the written value.
     */
    private Pair<Boolean, Long> hasWrittenValue(PreparedStatement hasWritten, long sp, int dataElementID)
            throws SQLException {

        final boolean hasWrittenValue;
        Long blobId;

        hasWritten.setLong(1, sp);
        hasWritten.setInt(2, dataElementID);

        try (IoTools.Quiet<ResultSet> quietRs = IoTools.quiet(logger, hasWritten.executeQuery())) {
            ResultSet rs = quietRs.getWrapped();

            // The first row decides; with no row the result is (false, null).
            if (rs.next()) {
                hasWrittenValue = true;
                blobId = rs.getLong("blob_ID");
                if (rs.wasNull()) {
                    blobId = null;
                }
            }
            else {
                hasWrittenValue = false;
                blobId = null;
            }
        }

        return new Pair<Boolean, Long>(Boolean.valueOf(hasWrittenValue), blobId);
    }
}
