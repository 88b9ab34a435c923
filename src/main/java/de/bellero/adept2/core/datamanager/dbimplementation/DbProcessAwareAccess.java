/*
 * Stores and reads the values of process data elements for node iterations of process instances in
 * a relational database, addressing each instance by its log ID split into high and low 64-bit
 * halves. Written values live in DM_DataValue rows attached to DM_Savepoint rows, which start at
 * valid = 0. validateWrittenValues sets valid = 1 after checking mandatory outputs, and the drop
 * methods delete rows still at 0. Reads build data containers by mapping node parameters to data
 * elements through connectors (getParameterMapping, getConnectorMapping), loading the stored
 * values and then attaching savepoints and session states from the shared DbSessionStateManager.
 * Public entry points bracket their work with the superclass's sessionActive and sessionFinished,
 * open a connection per operation, commit it, and report database failures as
 * InternalServiceException.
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
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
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
import de.bellero.adept2.util.io.IoTools.Quiet;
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
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements ProcessAwareAccess on top of DbDataAccess. The methods below rely on the inherited
 * logger, getDataSource, dataManager, getValueFrom, getDBField, checkDataElementAndType and
 * createSavepoint members, none of which are declared in this class.
 */
public class DbProcessAwareAccess extends DbDataAccess implements ProcessAwareAccess {

	/**
	 * Source of savepoint names and session-state bytes per node iteration. createDataContainer,
	 * flushDataContainer and getObsoleteDataContainer call it with the same connection they use
	 * for the value queries, so its reads and writes fall into that connection's transaction and
	 * commit.
	 */
	protected final DbSessionStateManager ssm;
	/**
	 * Used solely by getPublicDataContext to build the returned ParameterDataContext.
	 */
	protected final ExecutionFactory      exFact;

	public DbProcessAwareAccess( DbDataManager dataManager, DbSessionStateManager ssm, ExecutionFactory exFact )
	{
		// The interface class is handed to DbDataAccess together with the data manager; the two
		// collaborators are kept in final fields for the lifetime of this object.
		super( dataManager, ProcessAwareAccess.class );
		this.ssm = ssm;
		this.exFact = exFact;
	}

	/**
	 * Builds a container for the node's READ and WRITE parameters in its current iteration. An
	 * IllegalArgumentException thrown anywhere while building it becomes a null return, so callers
	 * must be ready for null. The session is marked finished on every path, including that one.
	 */
	@Override
	public DataContainer getDataContainer( SessionToken session, Instance instance, int nodeID )
	{
		super.sessionActive( session );
		try {
			return createDataContainer( instance, nodeID, false );
		}
		catch( IllegalArgumentException e ) {
			return null;
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * Assembles a DbDataContainer in three stages. It maps parameters to data elements for the
	 * read side and the write side, queries the stored values, then attaches the node iteration's
	 * savepoints and session states. systemAccess switches the mappings to
	 * SYSTEM_READ/SYSTEM_WRITE. Input values are the instance-wide valid values of the read data
	 * elements; output values are those this node wrote in its current iteration. The nested
	 * finally blocks close the gathered values after the container has been constructed, and also
	 * when building fails.
	 */
	private DbDataContainer createDataContainer( Instance instance, int nodeID, boolean systemAccess )
	{
		UUID instanceID = instance.getID();
		UUID instanceLogId = instance.getLogID();
		// Current iteration of the node. Output values, savepoints and session states are all
		// looked up for this iteration only, never for earlier ones.
		int iteration = instance.getNodeIteration( nodeID );

		// get the mapping form parameter names to data element IDs as well as the data types
		AccessType accType = systemAccess ? AccessType.SYSTEM_READ : AccessType.READ;
		// First map: data element ID to (parameter name, type), for parameters bound to a data
		// element only; it decides which rows are queried. Second map: every parameter name to its
		// type, unbound ones included; it is handed to the container as the type table.
		Pair<Map<Integer, Pair<String, AdeptDataType>>, Map<String, AdeptDataType>> paramTypes;
		paramTypes = getParameterMapping( instance, nodeID, accType );
		Map<Integer, Pair<String, AdeptDataType>> inParamMapping = paramTypes.getFirst();
		Map<String, AdeptDataType> inputTypes = paramTypes.getSecond();

		// retrieve all parameter values for READ and WRITE
		Map<String, Serializable> inputValues = new HashMap<>( inParamMapping.size() );
		// Each try level owns one value map, so that map's finally runs even when a later step
		// throws. For example, the input values are closed when the write mapping or a query
		// fails.
		try {
			// The local is reassigned for the write side. The input maps were already taken out of
			// paramTypes above, so the reassignment only affects the write-side lookup that
			// follows.
			accType = systemAccess ? AccessType.SYSTEM_WRITE : AccessType.WRITE;
			paramTypes = getParameterMapping( instance, nodeID, accType );
			Map<Integer, Pair<String, AdeptDataType>> outParamMapping = paramTypes.getFirst();
			Map<String, AdeptDataType> outputTypes = paramTypes.getSecond();
			Map<String, Serializable> outputValues = new HashMap<>( outParamMapping.size() );
			try {
				// get the values of the parameters if there are any
				Map<String, byte[]> spSessionStates = new HashMap<>();
				// Savepoint name to its output values. The savepoint loop below fills it, and only
				// the last savepoint receives a non-null map.
				Map<String, Map<String, Serializable>> spOutParamValues = new HashMap<>( 1 );
				try {
					// Gather all input and output values but only get them if there are associated parameters
					List<String> savepoints;
					byte[] sessionState;
					// When neither side has a bound data element, both value queries are skipped.
					// Savepoints and session states are still read, so a container with empty
					// value maps is returned.
					boolean hasParameters = !inParamMapping.isEmpty() || !outParamMapping.isEmpty();
					// The argument to getConnection is the negation of hasParameters. The
					// connection is used for reads here and is committed after the savepoint
					// stage.
					try( Quiet<ExtendedConnection> qCon = IoTools.quiet( logger, getDataSource().getConnection( !hasParameters ) ) ) {
						ExtendedConnection con = qCon.getWrapped();
						if( hasParameters ) {
							// Get all valid input values
							if( !inParamMapping.isEmpty() ) {
								// The generated SQL is restricted to the data element IDs of the
								// input mapping; positions 1 and 2 take the log ID halves.
								String sql = DbDataManagerSQLHelper.selectValidValues( inParamMapping.keySet() );
								try( Quiet<PreparedStatement> qps = IoTools.quiet( logger, con.prepareStatement( sql ) ) ) {
									PreparedStatement stmt = qps.getWrapped();
									// Fetch size is a driver hint to pull 50 rows per round trip;
									// it does not limit the result.
									stmt.setFetchSize( 50 );
									// The log UUID is bound as two longs, matching the
									// instanceID_hi/instanceID_lo column pairs used throughout
									// this class.
									stmt.setLong( 1, instanceLogId.getMostSignificantBits() );
									stmt.setLong( 2, instanceLogId.getLeastSignificantBits() );
									try( Quiet<ResultSet> qrs = IoTools.quiet( logger, stmt.executeQuery() ) ) {
										ResultSet rs = qrs.getWrapped();
										while( rs.next() ) {
											// Rows flagged isNull_ are skipped. A null-valued
											// parameter is therefore absent from inputValues
											// rather than mapped to null, while its type stays
											// known through inputTypes.
											if( !rs.getBoolean( "isNull_" ) ) {
												// The dataElementID column is resolved through the
												// same mapping whose keys restricted the query.
												// getValueFrom returns a pair whose second element
												// is the decoded value.
												Pair<String, AdeptDataType> typePair = inParamMapping.get( rs.getInt( "dataElementID" ) );
												inputValues.put( typePair.getFirst(), getValueFrom( rs, typePair.getSecond() ).getSecond() );
											}
										}
									}
								}
							}

							// Get the output values written by the node in this iteration
							if( !outParamMapping.isEmpty() ) {
								// Besides the log ID halves, this query binds the node ID at
								// position 3 and the iteration at position 4, so only values
								// stored for this node iteration are returned.
								String sql = DbDataManagerSQLHelper.selectValuesNode( outParamMapping.keySet() );
								try( Quiet<PreparedStatement> qps = IoTools.quiet( logger, con.prepareStatement( sql ) ) ) {
									PreparedStatement stmt = qps.getWrapped();
									stmt.setFetchSize( 50 );
									stmt.setLong( 1, instanceLogId.getMostSignificantBits() );
									stmt.setLong( 2, instanceLogId.getLeastSignificantBits() );
									stmt.setInt( 3, nodeID );
									stmt.setInt( 4, iteration );
									try( Quiet<ResultSet> qrs = IoTools.quiet( logger, stmt.executeQuery() ) ) {
										ResultSet rs = qrs.getWrapped();
										while( rs.next() ) {
											if( !rs.getBoolean( "isNull_" ) ) {
												Pair<String, AdeptDataType> typePair = outParamMapping.get( rs.getInt( "dataElementID" ) );
												outputValues.put( typePair.getFirst(), getValueFrom( rs, typePair.getSecond() ).getSecond() );
											}
										}
									}
								}
							}
						}

						// retrieve the savepoints of the node iteration and their session states
						savepoints = ssm.getSavepoints( con, instanceLogId, nodeID, iteration );
						// Walks the savepoints in the order getSavepoints returns them and fetches
						// each one's session state. Only the last index gets outputValues; earlier
						// ones get null. With [s1, s2, s3], i=0 and i=1 fail (3-1) <= i, so s1 and
						// s2 map to null, while i=2 passes and s3 maps to outputValues. An empty
						// list leaves both maps empty.
						for( int i = 0; i < savepoints.size(); ++i ) {
							String sp = savepoints.get( i );
							byte[] sessionState1 = ssm.retrieveSessionState( con, sp, instanceLogId, nodeID, iteration );
							spSessionStates.put( sp, sessionState1 );
							if( (savepoints.size() - 1) <= i ) {
								spOutParamValues.put( sp, outputValues );
							}
							else {
								spOutParamValues.put( sp, null );
							}
						}
						// A null savepoint name selects the session state of the unnamed
						// savepoint, which is kept apart from the named ones collected above.
						sessionState = ssm.retrieveSessionState( con, null, instanceLogId, nodeID, iteration );
						// The commit ends the read transaction before the connection is released;
						// the container is constructed only after it succeeds.
						con.commit();
					}
					catch( SQLException ex ) {
						String msg = "Creating %1$sdata container for node %2$,d (iteration %3$,d) of instance %4$s ('%5$s') failed due to a database problem.";
						msg = String.format( msg, (systemAccess ? "system " : ""), nodeID, instance.getNodeIteration( nodeID ), instance.getID(),
								instance.getName() );
						// Any SQLException from the value, savepoint or session-state reads
						// surfaces as InternalServiceException. The message names system access
						// when systemAccess is set.
						throw new InternalServiceException( msg, ex );
					}

					// generate the container
					Logger lgr = dataManager.getClassSpecificJulLogger( DataContainer.class );
					// The container receives the value maps themselves along with the savepoints
					// and states, plus a DataContainer-specific logger obtained from the data
					// manager.
					DbDataContainer container = new DbDataContainer( instanceID, nodeID, iteration, inputTypes, inputValues,
							outputTypes, outputValues, sessionState, savepoints, spSessionStates, spOutParamValues, null, lgr );

					// give it back to the caller
					return container;
				}
				finally {
					// Closes the values held by the per-savepoint maps. Null entries stand for
					// savepoints without output values and are skipped.
					for( Map<String, Serializable> spv : spOutParamValues.values() ) {
						if( spv != null ) {
							IoTools.closeLogged( logger, spv.values() );
						}
					}
				}
			}
			finally {
				// Runs after the finally above, since nested finally blocks unwind from the
				// innermost outward; the input values are closed last, at the outermost level.
				IoTools.closeLogged( logger, outputValues.values() );
			}
		}
		finally {
			IoTools.closeLogged( logger, inputValues.values() );
		}
	}

	/**
	 * Resolves each parameter of the node for accessType to its data element through the connector
	 * mapping. A parameter whose connector is bound to a data element goes into both maps; one
	 * without a bound element gets its type from the process model parameter and goes into the
	 * type map only. Example: a on connector 3, bound to data element 7 of type STRING, and b on
	 * connector 4, unbound and of type INTEGER, give ({7: (a, STRING)}, {a: STRING, b: INTEGER}).
	 */
	private Pair<Map<Integer, Pair<String, AdeptDataType>>, Map<String, AdeptDataType>> getParameterMapping( Instance instance, int nodeID,
			AccessType accessType )
	{
		Map<Integer, Pair<String, AdeptDataType>> paramMapping = new HashMap<>();

		// get the connector mapping. If we can't find a data element for a connector we can not access the values...
		Map<String, Integer> connMapping = getConnectorMapping( instance, nodeID, accessType );
		Map<String, AdeptDataType> paramTypes = new HashMap<>( connMapping.size() );
		for( Entry<String, Integer> entry : connMapping.entrySet() ) {
			String paramName = entry.getKey();
			int connectorID = entry.getValue();

			// find the corresponding dataElement.
			DataElement dataElement = instance.getTemplate().getDataElement( nodeID, connectorID );
			if( dataElement == null ) {
				// add the type via the correct process model parameter
				Node node = instance.getTemplate().getNode( nodeID );
				// For an unbound parameter, the type comes from the parameter definition that
				// ProcessModelTools finds on the node by name and access type.
				Parameter inParam = ProcessModelTools.getProcessModelParameter( paramName, node, accessType );
				paramTypes.put( paramName, inParam.getDataType() );
			}
			else {
				AdeptDataType dataType = dataElement.getDataType();
				paramMapping.put( dataElement.getID(), new Pair<>( paramName, dataType ) );
				paramTypes.put( paramName, dataType );
			}
		}

		return new Pair<>( paramMapping, paramTypes );
	}

	/**
	 * Returns parameter name to connector ID for the node and access type. The node's mapping is
	 * copied into a new HashMap, so the additions below do not alter the node. Entries are
	 * synthesized only when the node has no executable business process, its mapping is empty and
	 * access is plain READ or WRITE; the system access types are excluded by the condition.
	 */
	private Map<String, Integer> getConnectorMapping( Instance instance, int nodeID, AccessType access )
	{
		Node node = instance.getTemplate().getNode( nodeID );

		// get a copy of all connectors mapped to the node for the given access type
		Map<String, Integer> connectorMapping = new HashMap<>( node.getConnectorMapping( access ) );

		// Example: a process-related node with no executable business process and no READ
		// connectors gets one entry per data element the template lists as read by it.
		if( node.getExecutableBusinessProcess() == null && connectorMapping.isEmpty()
				&& AccessType.SYSTEM_READ != access && AccessType.SYSTEM_WRITE != access ) {
			// we have a process related node (i.e. no execution ebp) and access type read/write
			// Thus we add for each data element read/written the corresponding connector using the name as name
			for( int id : instance.getTemplate().getDataElementsForNode( nodeID, access ) ) {
				DataElement dataElement = instance.getTemplate().getDataElement( id );
				Integer connector = instance.getTemplate().getConnector( nodeID, id, access );
				// The data element's name becomes the parameter name. flushDataContainer later
				// matches data elements by this name for nodes without an executable business
				// process.
				connectorMapping.put( dataElement.getName(), connector );
			}
		}

		return connectorMapping;
	}

	/**
	 * Flushes only when the named savepoint is still unsaved on the container; otherwise nothing
	 * happens and no session bracket is opened. The flush is delegated with a null savepoint,
	 * which flushDataContainer treats as every unsaved savepoint of the container, not only the
	 * named one. The name it returns is discarded.
	 */
	@Override
	public void flushSavepoint( SessionToken session, Instance instance, int writingNodeId, int writerIteration, DataContainer dataContainer,
			String savepoint ) throws InvalidDataContainerException
	{
		// check the savepoint
		ArgChecks.notEmpty( savepoint, "savepoint" );

		if( dataContainer.getUnsavedSavepoints().contains( savepoint ) ) {
			flushDataContainer( session, instance, writingNodeId, writerIteration, dataContainer, null );
		}
	}

	/**
	 * Persists the container's unsaved changes for one node iteration in a single transaction. It
	 * first checks that the container belongs to this instance, node and iteration. It then
	 * creates or refreshes the DM_Savepoint rows through insert and update statements that both
	 * set valid = 0, and records which data elements each row already holds. Finally, per
	 * savepoint, it batches inserts, updates and deletes and stores the session state. The result
	 * is the last flushed savepoint name or, when nothing was unsaved, the container's last
	 * savepoint.
	 */
	@Override
	public String flushDataContainer( SessionToken session, Instance instance, int writingNodeId, int writerIteration,
			DataContainer dataContainer, String savepoint ) throws InvalidDataContainerException
	{
		// check the savepoint that either null or something
		ArgChecks.nullOrNotEmpty( savepoint, "savepoint" );

		// With an explicit savepoint the same name is returned; the null case reassigns it below.
		String ret = savepoint;

		UUID instanceId = instance.getID();
		UUID instanceLogId = instance.getLogID();
		// The three identity checks log and throw before sessionActive is called, so a mismatched
		// container opens no session bracket and touches no database.
		if( !instanceId.equals( dataContainer.getInstanceID() ) ) {
			// wrong data container
			String msg = "Flushing data container for node %1$,d (iteration %2$,d) of instance %3$s ('%4$s') for savepoint '%5$s' failed since the instance ID of the data container %6$s does not match the ID of the actual instance.";
			msg = String.format( msg, writingNodeId, writerIteration, instance.getID(), instance.getName(), savepoint,
					dataContainer.getInstanceID() );
			logger.severe( msg );
			throw new InvalidDataContainerException( dataContainer, instanceId, writingNodeId, writerIteration );
		}
		if( writingNodeId != dataContainer.getNodeID() ) {
			// wrong data container
			String msg = "Flushing data container for node %1$,d (iteration %2$,d) of instance %3$s ('%4$s') for savepoint '%5$s' failed since the node ID of the data container %6$s does not match the ID of the actual node.";
			msg = String.format( msg, writingNodeId, writerIteration, instance.getID(), instance.getName(), savepoint, dataContainer.getNodeID() );
			logger.severe( msg );
			throw new InvalidDataContainerException( dataContainer, instanceId, writingNodeId, writerIteration );
		}
		if( writerIteration != dataContainer.getNodeIteration() ) {
			// wrong data container
			String msg = "Flushing data container for node %1$,d (iteration %2$,d) of instance %3$s ('%4$s') for savepoint '%5$s' failed since the node iteration of the data container %6$s does not match the actual node iteration.";
			msg = String.format( msg, writingNodeId, writerIteration, instance.getID(), instance.getName(), savepoint,
					dataContainer.getNodeIteration() );
			logger.severe( msg );
			throw new InvalidDataContainerException( dataContainer, instanceId, writingNodeId, writerIteration );
		}

		// From here on every exit, including the early return for an empty unsaved list, passes
		// through sessionFinished.
		super.sessionActive( session );
		try {
			// Without a savepoint all unsaved savepoints are flushed
			List<String> unsavedSps;
			// Null means flushing every savepoint the container reports as unsaved, in the order
			// of its list.
			if( savepoint == null ) {
				unsavedSps = dataContainer.getUnsavedSavepoints();
				if( unsavedSps.isEmpty() ) {
					// we have currently 'no current' savepoint. Thus we can just return the last known savepoint
					return dataContainer.getLastSavepoint( session );
				}
				// The result is the last unsaved name. With unsaved [s1, s2], both are flushed and
				// s2 is returned.
				ret = unsavedSps.get( unsavedSps.size() - 1 );
			}
			else {
				// set the savepoint if it is not known yet
				if( !dataContainer.getSavepoints( session ).contains( savepoint ) ) {
					// An unknown explicit name is first registered on the container, so
					// savedSavepoints below receives a name the container already holds.
					dataContainer.setSavepoint( session, savepoint );
				}
				// Only the named savepoint is flushed in this branch, even if the container has
				// other unsaved savepoints.
				unsavedSps = Collections.singletonList( savepoint );
			}

			// Now get all properties we changed
			try( Quiet<ExtendedConnection> qCon = IoTools.quiet( logger, getDataSource().getConnection( false ) ) ) {
				ExtendedConnection con = qCon.getWrapped();
				Map<String, Pair<Long, Boolean>> dbSps;
				Map<String, Map<Integer, Pair<Boolean, Long>>> hasWritten;
				// The first pass prepares the savepoint statements once and reuses them for every
				// savepoint: a lookup by name, a lookup of the unnamed savepoint (newest
				// createTime first in both), an insert and an update that both leave valid at 0,
				// and a query of the values already attached to a savepoint row.
				try (
						Quiet<PreparedStatement> qSelSp = IoTools.quiet( logger,
								con.prepareStatement( "SELECT ID_ FROM DM_Savepoint sp WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName = ? ORDER BY sp.createTime DESC" ) );
						Quiet<PreparedStatement> qSelImplSp = IoTools.quiet( logger,
								con.prepareStatement( "SELECT ID_ FROM DM_Savepoint sp WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName IS NULL ORDER BY sp.createTime DESC" ) );
						Quiet<PreparedStatement> qInsert = IoTools.quiet( logger,
								con.prepareStatement( "INSERT INTO DM_Savepoint (ID_,  instanceID_hi, instanceID_lo, nodeID, iteration, createTime, agent, orgPosition, savepointName, valid) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, 0)" ) );
						Quiet<PreparedStatement> qUpdate = IoTools.quiet( logger,
								con.prepareStatement( "UPDATE DM_Savepoint SET createTime = ?, agent = ?, orgPosition = ?, valid = 0 WHERE ID_ = ?" ) );
						Quiet<PreparedStatement> qHasWrittenStmt = IoTools.quiet( logger,
								con.prepareStatement( "SELECT sp.valid, dv.dataElementID, dv.blob_ID FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.ID_ = ?" ) ) ) {
					// dbSps maps each savepoint name, possibly null, to the pair returned by
					// createSavepoint; its first element is the row ID used for values and the
					// session state. hasWritten maps the same names to the data elements already
					// stored under that row.
					dbSps = new HashMap<>( unsavedSps.size() );
					hasWritten = new HashMap<>( unsavedSps.size() );
					for( String uSp : unsavedSps ) {
						// create or update the savepoint in the database
						Pair<Long, Boolean> dbSp;
						// A null name needs the IS NULL lookup, because in SQL an equality
						// comparison with a bound null matches no row.
						if( uSp != null ) {
							dbSp = createSavepoint( session, con, qSelSp.getWrapped(), qInsert.getWrapped(), qUpdate.getWrapped(), uSp, instanceLogId,
									writingNodeId, writerIteration );
						}
						else {
							dbSp = createSavepoint( session, con, qSelImplSp.getWrapped(), qInsert.getWrapped(), qUpdate.getWrapped(), uSp,
									instanceLogId, writingNodeId, writerIteration );
						}
						dbSps.put( uSp, dbSp );

						// we get all data elements we wrote to this savepoint
						hasWritten.put( uSp, getWrittenDataElements( qHasWrittenStmt.getWrapped(), dbSp.getFirst() ) );
					}
				}

				// Second pass: value statements are batched per savepoint. checkDe confirms that
				// each data element belongs to the instance with the expected type before its
				// value is queued.
				try (
						Quiet<ExtendedPreparedStatement> qInsert = IoTools.quiet( logger,
								con.prepareStatement( "INSERT INTO DM_DataValue(isNull_, BooleanValue, IntegerValue, FloatValue, StringValue, uriValue, blob_ID, savepoint_ID, dataElementID) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)" ) );
						Quiet<ExtendedPreparedStatement> qUpdate = IoTools.quiet( logger,
								con.prepareStatement( "UPDATE DM_DataValue SET isNull_ = ?, BooleanValue = ?, IntegerValue = ?, FloatValue = ?, StringValue = ?, uriValue = ?, blob_ID = ? WHERE savepoint_ID = ? AND dataElementID = ?" ) );
						Quiet<PreparedStatement> qDiscard = IoTools.quiet( logger,
								con.prepareStatement( "DELETE FROM DM_DataValue WHERE savepoint_ID = ? AND dataElementID = ?" ) );
						Quiet<PreparedStatement> qCheckDe = IoTools.quiet( logger,
								con.prepareStatement( "SELECT dataType, udtName FROM dataElements de WHERE de.instanceID_hi = ? AND de.instanceID_lo = ? AND de.dataElementID = ?" ) );
						Quiet<PreparedStatement> qHasWrittenStmt = IoTools.quiet( logger,
								con.prepareStatement( "SELECT sp.valid, dv.blob_ID FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.ID_ = ? AND dv.dataElementID = ?" ) ) ) {
					ExtendedPreparedStatement insert = qInsert.getWrapped();
					ExtendedPreparedStatement update = qUpdate.getWrapped();
					PreparedStatement discard = qDiscard.getWrapped();
					PreparedStatement checkDe = qCheckDe.getWrapped();
					PreparedStatement hasWrittenStmt = qHasWrittenStmt.getWrapped();
					// A single row is enough to tell whether a value exists for a savepoint and
					// data element.
					hasWrittenStmt.setMaxRows( 1 );
					// then store the values
					for( Entry<String, Pair<Long, Boolean>> dbSp : dbSps.entrySet() ) {

						// get the sp ID for values and session state
						long spId = dbSp.getValue().getFirst();
						String spName = dbSp.getKey();

						// Next we get the values to store
						Collection<String> ignored = dataContainer.getUnsavedIgnoredParameters( spName );
						// Ignored parameters, unsaved values and the session state are read per
						// savepoint name, so each savepoint row receives only its own changes.
						Map<String, Serializable> values = dataContainer.getUnsavedValues( spName );
						byte[] sessionState = dataContainer.getUnsavedSessionState( spName );

						// merge all writer parameters to one set
						Collection<String> unsaved = new HashSet<>( ignored.size() + values.size() );
						// A name present in both collections is handled as ignored, because the
						// ignored check below comes first. Ignored names are passed on with a null
						// value, which deletes an existing row or writes nothing.
						unsaved.addAll( ignored );
						unsaved.addAll( values.keySet() );
						for( String name : unsaved ) {
							// get the connector
							Template template = instance.getTemplate();
							Node node = template.getNode( writingNodeId );
							// The connector is looked up by parameter name on the writing node,
							// and template.getDataElement resolves it to the bound data element,
							// which may be null.
							int connector = node.getConnector( name, AccessType.WRITE );
							DataElement dataElement = template.getDataElement( writingNodeId, connector );
							// Nodes without an executable business process use data element names
							// as parameter names (see getConnectorMapping), so the element is
							// matched by name among those the node writes. If several match, the
							// last one in the loop wins.
							if( node.getExecutableBusinessProcess() == null ) {
								// evaluate the real data element
								for( int id : template.getDataElementsForNode( writingNodeId, AccessType.WRITE ) ) {
									DataElement temp = template.getDataElement( id );
									if( temp.getName().equals( name ) ) {
										dataElement = temp;
									}
								}
							}
							// Unbound parameters are skipped. A severe log entry is written only
							// when the connector is not among the node's disabled WRITE
							// connectors; disabled ones are skipped silently.
							if( dataElement == null ) {
								// check if the parameter is disabled
								boolean isDisabled = false;
								for( int disabled : template.getDisabledConnectors( writingNodeId, AccessType.WRITE ) ) {
									if( connector == disabled ) {
										isDisabled = true;
										break;
									}
								}
								if( !isDisabled ) {
									String msg = "The parameter '%1$s' of node %2$,d (iteration %3$,d) of instance %4$s ('%5$s') will not be flushed for savepoint '%6$s' since no corresponding data element could be found. This is a severe problem since the parameter is not disabled!";
									msg = String.format( msg, name, writingNodeId, writerIteration, instance.getID(), instance.getName(), savepoint );
									logger.severe( msg );
								}

								// since we have no dataElement we can not store any value to the database
								continue;
							}
							AdeptDataType type = dataElement.getDataType();
							int dataElementID = dataElement.getID();

							// A type mismatch for one parameter is logged and skipped. The
							// remaining parameters of this savepoint and of later savepoints are
							// still flushed and committed.
							try {
								if( ignored.contains( name ) ) {
									storeValue( insert, update, discard, checkDe, hasWrittenStmt, spId, dbSp.getKey(), instanceId, instanceLogId,
											dataElementID, type, null, hasWritten.get( spName ) );
								}
								else {
									storeValue( insert, update, discard, checkDe, hasWrittenStmt, spId, dbSp.getKey(), instanceId, instanceLogId,
											dataElementID, type, values.get( name ), hasWritten.get( spName ) );
								}
							}
							catch( InvalidDataTypeException ex ) {
								String msg = "The parameter '%1$s' of node %2$,d (iteration %3$,d) of instance %4$s ('%5$s') could not be flushed for savepoint '%6$s' due to an unexpected InvalidDataTypeException.";
								msg = String.format( msg, name, writingNodeId, writerIteration, instance.getID(), instance.getName(), savepoint );
								logger.log( Level.SEVERE, msg, ex );
							}
						}

						// we have added all parameters now and execute the batches
						insert.executeBatch();
						update.executeBatch();
						discard.executeBatch();

						// And finally store the session state for the given sp
						ssm.storeSessionState( con, spId, dbSp.getValue().getSecond(), sessionState );
					}

					// The unnamed savepoint is left out of the names reported to the container.
					// Copying into an ArrayList first means neither the list obtained from the
					// container nor a singleton list is modified by the removal.
					if( unsavedSps.contains( null ) ) {
						// change to array list since the given list may be a single ton
						unsavedSps = new ArrayList<>( unsavedSps );
						unsavedSps.remove( null );
					}
					// Tells the container which named savepoints were flushed; this call precedes
					// the commit below.
					dataContainer.savedSavepoints( unsavedSps.toArray( new String[unsavedSps.size()] ) );
				}

				// One commit covers the savepoint rows, values, deletions and session states of
				// every flushed savepoint.
				con.commit();
				return ret;
			}
			catch( IOException ex ) {
				String msg = "Flushing data container for node %1$,d (iteration %2$,d) of instance %3$s ('%4$s') for savepoint '%5$s' failed due to a problem with BLOB handling.";
				msg = String.format( msg, writingNodeId, writerIteration, instance.getID(), instance.getName(), savepoint );
				throw new InternalServiceException( msg, ex );
			}
			catch( SQLException ex ) {
				String msg = "Flushing data container for node %1$,d (iteration %2$,d) of instance %3$s ('%4$s') for savepoint '%5$s' failed due to a database problem.";
				msg = String.format( msg, writingNodeId, writerIteration, instance.getID(), instance.getName(), savepoint );
				throw new InternalServiceException( msg, ex );
			}
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * Builds a ParameterDataContext over every public data element of the instance's template,
	 * using the instance-wide valid values. When the template has no public elements, the database
	 * is not queried and an empty context is returned. nodeID is used only in the error message.
	 */
	@Override
	public ParameterDataContext getPublicDataContext( SessionToken session, Instance instance, int nodeID )
	{
		super.sessionActive( session );
		try {
			Map<String, Serializable> dataValues = new HashMap<>();
			Map<String, AdeptDataType> dataTypes = new HashMap<>();
			try {
				Template template = instance.getTemplate();
				List<Integer> publicDataElementIDs = new java.util.ArrayList<>();
				for( DataElement dataElement : template.getDataElements() ) {
					if( dataElement.isPublic() ) {
						publicDataElementIDs.add( dataElement.getID() );
					}
				}

				if( !publicDataElementIDs.isEmpty() ) {
					// The same valid-value query that supplies container inputs, restricted here
					// to the public data element IDs.
					String sql = DbDataManagerSQLHelper.selectValidValues( publicDataElementIDs );
					try( Quiet<ExtendedConnection> qCon = IoTools.quiet( logger, getDataSource().getConnection( true ) ) ) {
						ExtendedConnection con = qCon.getWrapped();

						// get instance log ID
						UUID instanceLogID = instance.getLogID();
						try( Quiet<PreparedStatement> qps = IoTools.quiet( logger, con.prepareStatement( sql ) ) ) {
							PreparedStatement stmt = qps.getWrapped();
							stmt.setFetchSize( 50 );
							stmt.setLong( 1, instanceLogID.getMostSignificantBits() );
							stmt.setLong( 2, instanceLogID.getLeastSignificantBits() );
							try( Quiet<ResultSet> qrs = IoTools.quiet( logger, stmt.executeQuery() ) ) {
								ResultSet rs = qrs.getWrapped();
								while( rs.next() ) {
									// The type is recorded for every returned row, the value only
									// for non-null rows. A null public value therefore appears in
									// dataTypes but not in dataValues, and an element without a
									// returned row appears in neither map.
									DataElement dataElementRow = template.getDataElement( rs.getInt( "dataElementID" ) );
									dataTypes.put( dataElementRow.getName(), dataElementRow.getDataType() );
									if( !rs.getBoolean( "isNull_" ) ) {
										dataValues.put( dataElementRow.getName(),
												getValueFrom( rs, dataElementRow.getDataType() ).getSecond() );
									}
								}
							}
						}
						con.commit();
					}
					catch( SQLException ex ) {
						String msg = "Retrieving public data container for node %1$,d of instance %2$s ('%3$s') failed due to a database problem.";
						msg = String.format( msg, nodeID, instance.getID(), instance.getName() );
						throw new InternalServiceException( msg, ex );
					}
				}

				Logger lgr = dataManager.getClassSpecificJulLogger( ParameterDataContext.class );
				// The context is created from the two maps and a ParameterDataContext-specific
				// logger; the values in dataValues are closed in the finally below after creation.
				return exFact.createParameterDataContext( dataTypes, dataValues, null, null, null, lgr );
			}
			finally {
				IoTools.closeLogged( logger, dataValues.values() );
			}
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * Like getDataContainer but with the SYSTEM_READ and SYSTEM_WRITE mappings of the node. An
	 * IllegalArgumentException again becomes a null return.
	 */
	@Override
	public InputDataContainer getNodeDataContainer( SessionToken session, Instance instance, int nodeID )
	{
		super.sessionActive( session );
		try {
			return createDataContainer( instance, nodeID, true );
		}
		catch( IllegalArgumentException e ) {
			return null;
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * Rebuilds a read-only view of a node iteration that may lie in the past. Inputs come from
	 * readDataElement, which searches the steps execHist returns for this iteration for a writer
	 * of each element. Outputs are what this node iteration stored in valid savepoints. Parameters
	 * without a data element receive only a type, taken from the executable business process. A
	 * session state is attached in two savepoint cases only; otherwise the container carries none.
	 */
	@Override
	public DataContainer getObsoleteDataContainer( SessionToken session, ExecutionHistory execHist, Instance instance, int nodeID,
			int iteration ) throws InvalidActivityStateException
	{
		ArgChecks.notNull( session, "session" );
		ArgChecks.notNull( execHist, "execHist" );
		ArgChecks.notNull( instance, "instance" );

		super.sessionActive( session );
		try {
			DataContainer ret = null;

			// for easier access
			UUID instID = instance.getID();
			UUID instLogId = instance.getLogID();

			// check that the node exists and reached the iteration
			if( instance.getTemplate().getNode( nodeID ) == null ) {
				String msg = "Retrieving obsolete data container for node %1$,d (iteration %2$,d) of instance %3$s ('%4$s') failed. The node does not exist.";
				msg = String.format( msg, nodeID, iteration, instance.getID(), instance.getName() );
				throw new InvalidActivityStateException( msg );
			}
			// An iteration equal to the current one passes here; readDataElement additionally
			// requires the node to be completed or enquired in that case.
			if( iteration > instance.getNodeIteration( nodeID ) ) {
				String msg = "Retrieving obsolete data container for node %1$,d (iteration %2$,d) of instance %3$s ('%4$s') failed. The node never reached the iteration.";
				msg = String.format( msg, nodeID, iteration, instance.getID(), instance.getName() );
				throw new InvalidActivityStateException( msg );
			}

			// get the values of the parameters if there are any
			Map<String, Serializable> inParamValues = new HashMap<>();
			Map<String, AdeptDataType> inParamTypes = new HashMap<>();
			Map<String, Serializable> outParamValues = new HashMap<>();
			Map<String, AdeptDataType> outParamTypes = new HashMap<>();

			// we load the last valid parameter values
			Template template = instance.getTemplate();
			Node node = template.getNode( nodeID );
			// Holds the most recently processed data element name, so a type-mismatch message
			// names the element being read when the exception was thrown.
			String dataElementName = null;
			try {
				LogEntrySet prevSteps = execHist.readPreviousSteps( session, instLogId, nodeID, iteration );
				// A node iteration without log entries cannot be reconstructed and is reported as
				// InternalServiceException.
				if( prevSteps == null ) {
					String msg = "Retrieving obsolete data container for node %1$,d (iteration %2$,d) of instance %3$s ('%4$s') failed. The execution log does not contain entries for this node iteration.";
					msg = String.format( msg, nodeID, iteration, instance.getID(), instance.getName() );
					throw new InternalServiceException( msg );
				}

				// The node's own READ mapping is used directly, without the by-name entries that
				// getConnectorMapping adds for nodes lacking an executable business process.
				Map<String, Integer> readCons = node.getConnectorMapping( AccessType.READ );
				try( Quiet<ExtendedConnection> qCon = IoTools.quiet( logger, getDataSource().getConnection( true ) ) ) {
					ExtendedConnection con = qCon.getWrapped();
					// One statement serves inputs and outputs alike. It joins the data element's
					// stored type with the value of a given node iteration, filters sp.valid on
					// the sixth parameter (bound to 1 in naiveRetrieveValue) and fetches the BLOB
					// through a left join, so values without a BLOB still return a row.
					try (
							Quiet<PreparedStatement> qps = IoTools.quiet( logger,
									con.prepareStatement( "SELECT de.dataType, de.udtName, dv.isNull_, dv.BooleanValue, dv.IntegerValue, dv.FloatValue, dv.StringValue, dv.uriValue, bp.blob FROM dataElements de JOIN DM_Savepoint sp ON de.instanceID_hi = sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID AND de.dataElementID = dv.dataElementID LEFT OUTER JOIN DM_BlobPool bp ON dv.blob_ID = bp.ID_ WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND sp.nodeID = ? AND sp.iteration = ? AND sp.valid = ?" ) ) ) {
						PreparedStatement selValue = qps.getWrapped();
						selValue.setMaxRows( 1 ); // only the first entry is interesting
						for( Entry<String, Integer> entry : readCons.entrySet() ) {
							String paramName = entry.getKey();
							int connectorID = entry.getValue();

							DataElement dataElement = template.getDataElement( nodeID, connectorID );
							if( dataElement != null ) {
								dataElementName = dataElement.getName();
								Serializable value = readDataElement( session, selValue, prevSteps, instance, nodeID, iteration, dataElement.getID(),
										dataElement.getDataType() );
								// readDataElement returns null when no earlier step stored a row
								// or the stored value is null; the null is kept under the
								// parameter name.
								inParamValues.put( paramName, value );
								inParamTypes.put( paramName, dataElement.getDataType() );
							}
							else {
								ProcessModelParameter param = node.getExecutableBusinessProcess().getParameter( paramName, AccessType.READ );
								inParamTypes.put( paramName, param.getDataType() );
							}
						}

						// and now all written values
						Map<String, Integer> writeCons = node.getConnectorMapping( AccessType.WRITE );
						for( Entry<String, Integer> entry : writeCons.entrySet() ) {
							String paramName = entry.getKey();
							int connectorID = entry.getValue();

							DataElement dataElement = template.getDataElement( nodeID, connectorID );
							if( dataElement != null ) {
								dataElementName = dataElement.getName();
								outParamTypes.put( paramName, dataElement.getDataType() );

								try {
									// Outputs are read for this node and iteration directly, from
									// valid savepoints only. No row throws
									// NothingWrittenException, and the parameter is then left
									// without a value but keeps its type.
									Serializable value = naiveRetrieveValue( selValue, instID, instLogId, nodeID, iteration, dataElement.getID(),
											dataElement.getDataType() );
									outParamValues.put( paramName, value );
								}
								catch( NothingWrittenException ex ) {
									// nothing written. We do nothing in this case...
								}
							}
							else {
								ProcessModelParameter param = node.getExecutableBusinessProcess().getParameter( paramName, AccessType.WRITE );
								outParamTypes.put( paramName, param.getDataType() );
							}
						}

						// Finally create the data container
						String sp = ssm.getLastSavepoint( con, instLogId, nodeID, iteration );
						List<String> savepoints = ssm.getSavepoints( con, instLogId, nodeID, iteration );
						Logger lgr = dataManager.getClassSpecificJulLogger( DataContainer.class );

						if( sp != null ) {
							// First case: the last savepoint's name equals the decimal text of
							// Integer.MAX_VALUE, 2147483647. That savepoint's own session state is
							// used.
							if( Integer.toString( Integer.MAX_VALUE ).equals( sp ) ) {
								byte[] state = ssm.retrieveSessionState( con, sp, instLogId, nodeID, iteration );
								ret = new DefaultReadableDataContainer( inParamTypes, inParamValues, outParamTypes, outParamValues, instID, nodeID,
										iteration, sp, state, lgr );
							}
							else if( savepoints.contains( "AdditionalViewOnlyData" ) ) {
								// Second case: a savepoint named AdditionalViewOnlyData exists for
								// the iteration. Its session state is attached, while the
								// container still reports sp as its savepoint.
								byte[] state = ssm.retrieveSessionState( con, "AdditionalViewOnlyData", instLogId, nodeID, iteration );
								ret = new DefaultReadableDataContainer( inParamTypes, inParamValues, outParamTypes, outParamValues, instID, nodeID,
										iteration, sp, state, lgr );
							}
						}
						// Committed before the fallback below, which needs no database access.
						con.commit();

						// Reached when there is no last savepoint or neither of the two cases
						// applies.
						if( ret == null ) {
							// container without savepoint and session state
							ret = new DefaultReadableDataContainer( inParamTypes, inParamValues, outParamTypes, outParamValues, instID, nodeID,
									iteration, lgr );
						}
					}
				}
				catch( SQLException ex ) {
					String msg = "Failed to access to database to retrieve obsolete data container for node %1$,d (iteration %2$,d) of instance %3$s ('%4$s').";
					msg = String.format( msg, nodeID, iteration, instance.getID(), instance.getName() );
					throw new InternalServiceException( msg, ex );
				}
			}
			catch( InvalidDataTypeException ex ) {
				// Raised by naiveRetrieveValue when the stored data type code differs from the
				// template's type; dataElementName was set just before the failing read.
				String msg = "Retrieving obsolete data container for node %1$,d (iteration %2$,d) of instance %3$s ('%4$s') failed. The actual type of the data element '%5$s' does not match the one in the database.";
				msg = String.format( msg, nodeID, iteration, instance.getID(), instance.getName(), dataElementName );
				throw new InternalServiceException( msg, ex );
			}
			catch( DataSourceException ex ) {
				String msg = "Retrieving obsolete data container for node %1$,d (iteration %2$,d) of instance %3$s ('%4$s') failed due to a data source problem.";
				msg = String.format( msg, nodeID, iteration, instance.getID(), instance.getName() );
				throw new InternalServiceException( msg, ex );
			}
			finally {
				// Values are closed on every exit, including after the container has been built
				// from these maps.
				IoTools.closeLogged( logger, outParamValues.values() );
				IoTools.closeLogged( logger, inParamValues.values() );
			}

			return ret;
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * Targets the unnamed savepoint by passing null.
	 */
	@Override
	public void discardValue( SessionToken session, UUID instanceLogID, int discardingNodeID, int discarderIteration, int dataElementID )
	{
		this.discardValue( session, instanceLogID, discardingNodeID, discarderIteration, dataElementID, null );
	}

	/**
	 * Deletes one stored value of a data element written by the node iteration, either in the
	 * named savepoint or, for null, in the unnamed one. The lookup runs one of two SQL helper
	 * queries; when it returns no row, nothing is deleted but the transaction is still committed.
	 * For user-defined types, the BLOB ID is read first so its pool entry can be cleaned after the
	 * value row is deleted.
	 */
	@Override
	public void discardValue( SessionToken session, UUID instanceLogID, int discardingNodeID, int discarderIteration, int dataElementID,
			String savepoint )
	{
		// first some argument checks
		ArgChecks.notNull( instanceLogID, "instanceLogID" );
		ArgChecks.nullOrNotEmpty( savepoint, "savepoint" );

		super.sessionActive( session );
		try {
			// for later removal of the values we have to get them
			Long savepointId = null;
			Long blobId = null;
			try( Quiet<ExtendedConnection> qCon = IoTools.quiet( logger, getDataSource().getConnection( false ) ) ) {
				ExtendedConnection con = qCon.getWrapped();

				// first we get the internal IDs for the data access
				try (
						Quiet<PreparedStatement> qps = (savepoint == null)
								? IoTools.quiet( logger, con.prepareStatement( DbDataManagerSQLHelper.SelectBlobId_InvalidValueNodeImplSp ) )
								: IoTools.quiet( logger, con.prepareStatement( DbDataManagerSQLHelper.SelectBlobId_InvalidValueNodeSp ) ) ) {
					PreparedStatement stmt = qps.getWrapped();
					stmt.setLong( 1, instanceLogID.getMostSignificantBits() );
					stmt.setLong( 2, instanceLogID.getLeastSignificantBits() );
					stmt.setInt( 3, discardingNodeID );
					stmt.setInt( 4, discarderIteration );
					stmt.setInt( 5, dataElementID );
					// Only the named-savepoint query has a sixth parameter.
					if( savepoint != null ) {
						stmt.setString( 6, savepoint );
					}
					// Placeholder until a row supplies the code; it is only compared against the
					// USERDEFINED code.
					int dataType = Integer.MIN_VALUE;
					try( Quiet<ResultSet> qrs = IoTools.quiet( logger, stmt.executeQuery() ) ) {
						ResultSet rs = qrs.getWrapped();
						// If the query returns several rows, only the first is used.
						if( rs.next() ) {
							// We get the data type of the element
							savepointId = rs.getLong( "savepoint_ID" );
							dataType = rs.getInt( "dataType" );
							if( AdeptDataType.USERDEFINED.getCode() == dataType ) {
								// and the corresponding BLOB as well
								blobId = rs.getLong( "blob_ID" );
								// getLong returns 0 for SQL NULL, so wasNull separates a missing
								// BLOB from an ID of 0.
								if( rs.wasNull() ) {
									blobId = null;
								}
							}
						}
					}
				}

				// if savepointId is not null then we found the value
				if( savepointId != null ) {
					// A non-null savepointId means the lookup found the value. The delete is keyed
					// by savepoint row and data element.
					try( Quiet<PreparedStatement> qps = IoTools.quiet( logger,
							con.prepareStatement( "DELETE FROM DM_DataValue WHERE savepoint_ID = ? AND dataElementID = ?" ) ) ) {
						PreparedStatement stmt = qps.getWrapped();
						stmt.setLong( 1, savepointId );
						stmt.setLong( 2, dataElementID );
						stmt.executeUpdate();

						// Now clean up the blob pool if there was one
						if( blobId != null ) {
							// The pool entry is cleaned through the data manager before the commit
							// below.
							dataManager.cleanupBlobPool( blobId );
						}
					}
				}
				con.commit();
			}
			catch( SQLException ex ) {
				String msg = "Failed to access to database to discard value of data element %1$,d of node %2$,d (iteration %3$,d) of instance with log ID %4$s of savepoint '%5$s'.";
				msg = String.format( msg, dataElementID, discardingNodeID, discarderIteration, instanceLogID, savepoint );
				throw new InternalServiceException( msg, ex );
			}
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * Tells whether the reading node iteration sees a null value, in two steps. First, the row
	 * stored for this node iteration decides, unless it is null and belongs to an invalid
	 * savepoint (valid = 0). Otherwise the instance-wide valid value decides, and a missing row
	 * counts as null. Examples: a non-null value in an invalid savepoint returns false at once; a
	 * null value in a valid savepoint returns true at once; a null value in an invalid savepoint
	 * falls through to the second query.
	 */
	@Override
	public boolean isNull( SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID )
	{
		super.sessionActive( session );
		try {
			boolean isNull = true;
			try( Quiet<ExtendedConnection> qCon = IoTools.quiet( logger, getDataSource().getConnection( true ) ) ) {
				ExtendedConnection con = qCon.getWrapped();

				// first check whether the node has written the dataElement
				boolean tryNext = true;
				// The instance ID is mapped to its log ID on the same connection, because the
				// value tables are keyed by log ID.
				UUID instanceLogID = dataManager.getLogIDForInstanceID( con, instanceID );
				try( Quiet<PreparedStatement> qps = IoTools.quiet( logger, con.prepareStatement( DbDataManagerSQLHelper.SelectIsNullNode ) ) ) {
					PreparedStatement stmt = qps.getWrapped();
					// One row is enough to decide.
					stmt.setMaxRows( 1 );
					stmt.setLong( 1, instanceLogID.getMostSignificantBits() );
					stmt.setLong( 2, instanceLogID.getLeastSignificantBits() );
					stmt.setInt( 3, dataElementID );
					stmt.setInt( 4, readingNodeID );
					stmt.setInt( 5, readerIteration );
					try( Quiet<ResultSet> qrs = IoTools.quiet( logger, stmt.executeQuery() ) ) {
						ResultSet rs = qrs.getWrapped();
						if( rs.next() ) {
							isNull = rs.getBoolean( "isNull_" );
							// With no row, tryNext keeps its initial true, so the instance-wide
							// query also runs when the node iteration stored nothing.
							tryNext = (rs.getByte( "valid" ) == 0) && isNull;
						}
					}
				}

				if( tryNext ) {
					// Then try whether another node valid has written a value
					try( Quiet<PreparedStatement> qps = IoTools.quiet( logger, con.prepareStatement( DbDataManagerSQLHelper.SelectIsNullValid ) ) ) {
						PreparedStatement stmt = qps.getWrapped();
						stmt.setMaxRows( 1 );
						stmt.setLong( 1, instanceLogID.getMostSignificantBits() );
						stmt.setLong( 2, instanceLogID.getLeastSignificantBits() );
						stmt.setInt( 3, dataElementID );
						try( Quiet<ResultSet> qrs = IoTools.quiet( logger, stmt.executeQuery() ) ) {
							ResultSet rs = qrs.getWrapped();
							// No row and a row flagged null both yield true.
							isNull = !rs.next() || rs.getBoolean( "isNull_" );
						}
					}
				}
				con.commit();
			}
			catch( SQLException ex ) {
				String msg = "Failed to access database to retrieve whether value of data element %1$,d for node %2$,d (iteration %3$,d) of instance %4$s is null.";
				msg = String.format( msg, dataElementID, readingNodeID, readerIteration, instanceID );
				throw new InternalServiceException( msg, ex );
			}
			return isNull;
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * Delegates to retrieveValue, which throws instead of returning null, so obj is non-null here.
	 * A value of any class other than Boolean becomes an InternalServiceException naming that
	 * class.
	 */
	@Override
	public boolean retrieveBoolean( SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID )
			throws InvalidDataTypeException
	{
		super.sessionActive( session );
		try {
			Object obj = retrieveValue( instanceID, readingNodeID, readerIteration, dataElementID, AdeptDataType.BOOLEAN );
			if( !(obj instanceof Boolean) ) {
				String msg = "Failed to retrieve value of data element %1$,d for node %2$,d (iteration %3$,d) of instance %4$s since it is no Boolean but a '%5$s'.";
				msg = String.format( msg, dataElementID, readingNodeID, readerIteration, instanceID, obj.getClass() );
				throw new InternalServiceException( msg );
			}
			return ((Boolean) obj);
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * Same pattern as retrieveBoolean; DATE values must arrive as java.util.Date.
	 */
	@Override
	public Date retrieveDate( SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID )
			throws InvalidDataTypeException
	{
		super.sessionActive( session );
		try {
			Object obj = retrieveValue( instanceID, readingNodeID, readerIteration, dataElementID, AdeptDataType.DATE );
			if( !(obj instanceof Date) ) {
				String msg = "Failed to retrieve value of data element %1$,d for node %2$,d (iteration %3$,d) of instance %4$s since it is no Date but a '%5$s'.";
				msg = String.format( msg, dataElementID, readingNodeID, readerIteration, instanceID, obj.getClass() );
				throw new InternalServiceException( msg );
			}
			return ((Date) obj);
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * FLOAT values must arrive as Double and are unboxed to the double result.
	 */
	@Override
	public double retrieveFloat( SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID )
			throws InvalidDataTypeException
	{
		super.sessionActive( session );
		try {
			Object obj = retrieveValue( instanceID, readingNodeID, readerIteration, dataElementID, AdeptDataType.FLOAT );
			if( !(obj instanceof Double) ) {
				String msg = "Failed to retrieve value of data element %1$,d for node %2$,d (iteration %3$,d) of instance %4$s since it is no Double but a '%5$s'.";
				msg = String.format( msg, dataElementID, readingNodeID, readerIteration, instanceID, obj.getClass() );
				throw new InternalServiceException( msg );
			}
			return ((Double) obj);
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * INTEGER values must arrive as Long and are unboxed to the long result.
	 */
	@Override
	public long retrieveInteger( SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID )
			throws InvalidDataTypeException
	{
		super.sessionActive( session );
		try {
			Object obj = retrieveValue( instanceID, readingNodeID, readerIteration, dataElementID, AdeptDataType.INTEGER );
			if( !(obj instanceof Long) ) {
				String msg = "Failed to retrieve value of data element %1$,d for node %2$,d (iteration %3$,d) of instance %4$s since it is no Long but a '%5$s'.";
				msg = String.format( msg, dataElementID, readingNodeID, readerIteration, instanceID, obj.getClass() );
				throw new InternalServiceException( msg );
			}
			return ((Long) obj);
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * STRING values must arrive as String.
	 */
	@Override
	public String retrieveString( SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID )
			throws InvalidDataTypeException
	{
		super.sessionActive( session );
		try {
			Object obj = retrieveValue( instanceID, readingNodeID, readerIteration, dataElementID, AdeptDataType.STRING );
			if( !(obj instanceof String) ) {
				String msg = "Failed to retrieve value of data element %1$,d for node %2$,d (iteration %3$,d) of instance %4$s since it is no String but a '%5$s'.";
				msg = String.format( msg, dataElementID, readingNodeID, readerIteration, instanceID, obj.getClass() );
				throw new InternalServiceException( msg );
			}
			return ((String) obj);
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * USERDEFINED values must arrive as UDTValue, which is returned as is.
	 */
	@Override
	public UDTValue retrieveUDT( SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID )
			throws InvalidDataTypeException
	{
		super.sessionActive( session );
		try {
			Object obj = retrieveValue( instanceID, readingNodeID, readerIteration, dataElementID, AdeptDataType.USERDEFINED );
			if( !(obj instanceof UDTValue) ) {
				String msg = "Failed to retrieve value of data element %1$,d for node %2$,d (iteration %3$,d) of instance %4$s since it is no UDTValue but a '%5$s'.";
				msg = String.format( msg, dataElementID, readingNodeID, readerIteration, instanceID, obj.getClass() );
				throw new InternalServiceException( msg );
			}
			return ((UDTValue) obj);
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * Wraps the UDT value in a ServerUDTInputStream using the data manager's initial alive time
	 * and extension. The session bracket comes from retrieveUDT. The try-with-resources closes the
	 * fetched UDTValue after the stream has been constructed, and an IOException from construction
	 * or closing is wrapped.
	 */
	@Override
	public ServerUDTInputStream retrieveUDTIncrementally( SessionToken session, UUID instanceID, int readingNodeID, int readerIteration,
			int dataElementID ) throws InvalidDataTypeException
	{
		UDTValue value = retrieveUDT( session, instanceID, readingNodeID, readerIteration, dataElementID );
		try( UDTValue val = value ) {
			// The stream is constructed inside the try, so the value is closed after construction
			// returns and before the stream reaches the caller.
			return new ServerUDTInputStream( val, dataManager.INITIAL_SERVER_STREAM_ALIVE_TIME, dataManager.SERVER_STREAM_ALIVE_TIME_EXTENSION );
		}
		catch( IOException ioe ) {
			String msg = "Failed to retrieve input stream for the value of the UDT '%1$s' (data element %2$,d, process instance %3$s, reading node %4$,d, "
					+ "reader iteration %5$,d).";
			msg = String.format( msg, value.getUserDefinedType(), dataElementID, instanceID, readingNodeID, readerIteration );
			throw new InternalServiceException( msg, ioe );
		}
	}

	/**
	 * URI values must arrive as java.net.URI.
	 */
	@Override
	public URI retrieveURI( SessionToken session, UUID instanceID, int readingNodeID, int readerIteration, int dataElementID )
			throws InvalidDataTypeException
	{
		super.sessionActive( session );
		try {
			Object obj = retrieveValue( instanceID, readingNodeID, readerIteration, dataElementID, AdeptDataType.URI );
			if( !(obj instanceof URI) ) {
				String msg = "Failed to retrieve value of data element %1$,d for node %2$,d (iteration %3$,d) of instance %4$s since it is no URI but a '%5$s'.";
				msg = String.format( msg, dataElementID, readingNodeID, readerIteration, instanceID, obj.getClass() );
				throw new InternalServiceException( msg );
			}
			return ((URI) obj);
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * Overload without a savepoint; null targets the unnamed savepoint.
	 */
	@Override
	public void storeBoolean( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, boolean value )
			throws InvalidDataTypeException
	{
		this.storeBoolean( session, instanceID, writingNodeID, writerIteration, dataElementID, null, value );
	}

	/**
	 * The primitive is boxed into Boolean for storeValue. A primitive cannot be null, so there is
	 * no argument check, unlike the object-valued overloads.
	 */
	@Override
	public void storeBoolean( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String savepoint,
			boolean value ) throws InvalidDataTypeException
	{
		super.sessionActive( session );
		try {
			storeValue( session, instanceID, writingNodeID, writerIteration, dataElementID, //
					savepoint, AdeptDataType.BOOLEAN, value );
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * Forwards with a null savepoint, the unnamed one.
	 */
	@Override
	public void storeDate( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, Date value )
			throws InvalidDataTypeException
	{
		this.storeDate( session, instanceID, writingNodeID, writerIteration, dataElementID, null, value );

	}

	/**
	 * A null Date is rejected up front. In the lower storeValue, a null value would delete an
	 * existing row or write nothing instead of storing.
	 */
	@Override
	public void storeDate( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String savepoint,
			Date value ) throws InvalidDataTypeException
	{
		// first some argument checks
		ArgChecks.notNull( value, "value" );

		super.sessionActive( session );
		try {
			storeValue( session, instanceID, writingNodeID, writerIteration, dataElementID, //
					savepoint, AdeptDataType.DATE, value );
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * Forwards with a null savepoint, the unnamed one.
	 */
	@Override
	public void storeFloat( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, double value )
			throws InvalidDataTypeException
	{
		this.storeFloat( session, instanceID, writingNodeID, writerIteration, dataElementID, null, value );
	}

	/**
	 * The double is boxed into Double and stored as FLOAT; as a primitive it needs no null check.
	 */
	@Override
	public void storeFloat( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String savepoint,
			double value ) throws InvalidDataTypeException
	{
		super.sessionActive( session );
		try {
			storeValue( session, instanceID, writingNodeID, writerIteration, dataElementID, //
					savepoint, AdeptDataType.FLOAT, value );
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * Forwards with a null savepoint, the unnamed one.
	 */
	@Override
	public void storeInteger( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, long value )
			throws InvalidDataTypeException
	{
		this.storeInteger( session, instanceID, writingNodeID, writerIteration, dataElementID, null, value );
	}

	/**
	 * The long is boxed into Long and stored as INTEGER; as a primitive it needs no null check.
	 */
	@Override
	public void storeInteger( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String savepoint,
			long value ) throws InvalidDataTypeException
	{
		super.sessionActive( session );
		try {
			storeValue( session, instanceID, writingNodeID, writerIteration, dataElementID, //
					savepoint, AdeptDataType.INTEGER, value );
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * Forwards with a null savepoint, the unnamed one.
	 */
	@Override
	public void storeString( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String value )
			throws InvalidDataTypeException
	{
		this.storeString( session, instanceID, writingNodeID, writerIteration, dataElementID, null, value );
	}

	/**
	 * A null String is rejected, since the lower storeValue treats null as discarding the value.
	 */
	@Override
	public void storeString( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String savepoint,
			String value ) throws InvalidDataTypeException
	{
		// first some argument checks
		ArgChecks.notNull( value, "value" );

		super.sessionActive( session );
		try {
			storeValue( session, instanceID, writingNodeID, writerIteration, dataElementID, //
					savepoint, AdeptDataType.STRING, value );
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * Forwards with a null savepoint, the unnamed one.
	 */
	@Override
	public void storeUDT( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, UDTValue value )
			throws InvalidDataTypeException
	{
		this.storeUDT( session, instanceID, writingNodeID, writerIteration, dataElementID, null, value );
	}

	/**
	 * A null UDTValue is rejected, since the lower storeValue treats null as discarding the value;
	 * a non-null one may allocate a BLOB pool entry.
	 */
	@Override
	public void storeUDT( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String savepoint,
			UDTValue value ) throws InvalidDataTypeException
	{
		// first some argument checks
		ArgChecks.notNull( value, "value" );

		super.sessionActive( session );
		try {
			storeValue( session, instanceID, writingNodeID, writerIteration, dataElementID, //
					savepoint, AdeptDataType.USERDEFINED, value );
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * Forwards with a null savepoint, the unnamed one.
	 */
	@Override
	public void storeURI( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, URI value )
			throws InvalidDataTypeException
	{
		this.storeURI( session, instanceID, writingNodeID, writerIteration, dataElementID, null, value );
	}

	/**
	 * A null URI is rejected, since the lower storeValue treats null as discarding the value.
	 */
	@Override
	public void storeURI( SessionToken session, UUID instanceID, int writingNodeID, int writerIteration, int dataElementID, String savepoint, URI value )
			throws InvalidDataTypeException
	{
		// first some argument checks
		ArgChecks.notNull( value, "value" );

		super.sessionActive( session );
		try {
			storeValue( session, instanceID, writingNodeID, writerIteration, dataElementID, //
					savepoint, AdeptDataType.URI, value );
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * Checks mandatory outputs, then marks the matching savepoint rows of the node iteration as
	 * valid. WRITE parameters are checked only when the node has an executable business process;
	 * the node's SYSTEM_WRITE parameters are checked in every case. A failed check throws before
	 * the update, so the rows stay at valid = 0 and dropWrittenValues can still remove them.
	 */
	@Override
	public void validateWrittenValues( SessionToken session, Instance instance, int nodeId, int nodeIteration, String savepoint )
			throws ValidationFailedException
	{
		// first some argument checks
		ArgChecks.notNull( instance, "instance" );
		ArgChecks.nullOrNotEmpty( savepoint, "savepoint" );

		super.sessionActive( session );
		try {
			//check whether mandatory parameters were set?
			Node node = instance.getTemplate().getNode( nodeId );
			ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
			if( ebp != null ) {
				Collection<ProcessModelParameter> params = ebp.getParameters( AccessType.WRITE );
				checkMandatoryParameters( session, params, AccessType.WRITE, instance, node, nodeIteration, savepoint );

			}
			// System parameters are checked even for nodes without an executable business process.
			Collection<ProcessModelParameter> systemParams = node.getSystemParameters( AccessType.SYSTEM_WRITE );
			checkMandatoryParameters( session, systemParams, AccessType.SYSTEM_WRITE, instance, node, nodeIteration, savepoint );

			UUID instanceLogId = instance.getLogID();
			try( Quiet<ExtendedConnection> qCon = IoTools.quiet( logger, getDataSource().getConnection( false ) ) ) {
				ExtendedConnection con = qCon.getWrapped();
				// Null selects the unnamed savepoint through IS NULL. Every matching row of the
				// node iteration is set to valid = 1.
				try(
						Quiet<PreparedStatement> qps = (savepoint != null)
								? IoTools.quiet( logger, con.prepareStatement(
										"UPDATE DM_Savepoint SET valid = 1 WHERE instanceID_hi = ? AND instanceID_lo = ? AND nodeID = ? AND iteration = ? AND savepointName = ?" ) )
								: IoTools.quiet( logger, con.prepareStatement(
										"UPDATE DM_Savepoint SET valid = 1 WHERE instanceID_hi = ? AND instanceID_lo = ? AND nodeID = ? AND iteration = ? AND savepointName IS NULL" ) ) ) {
					PreparedStatement stmt = qps.getWrapped();
					stmt.setLong( 1, instanceLogId.getMostSignificantBits() );
					stmt.setLong( 2, instanceLogId.getLeastSignificantBits() );
					stmt.setInt( 3, nodeId );
					stmt.setInt( 4, nodeIteration );
					if( savepoint != null ) {
						stmt.setString( 5, savepoint );
					}
					stmt.executeUpdate();
					con.commit();
				}
			}
			catch( SQLException ex ) {
				String msg = "Failed to access database for validating values written by node %1$,d (iteration %2$,d) of instance %3$s ('%4$s') for savepoint '%5$s'.";
				msg = String.format( msg, nodeId, nodeIteration, instance.getID(), instance.getName(), savepoint );
				throw new InternalServiceException( msg, ex );
			}
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * Deletes every savepoint row of the node iteration that is still at valid = 0; validated rows
	 * remain. The data manager's argument-free cleanupBlobPool runs after the commit, outside the
	 * transaction.
	 */
	@Override
	public void dropWrittenValues( SessionToken session, Instance instance, int nodeID, int nodeIteration )
	{
		// first some argument checks
		ArgChecks.notNull( instance, "instance" );

		super.sessionActive( session );
		try {
			try( Quiet<ExtendedConnection> qCon = IoTools.quiet( logger, getDataSource().getConnection( false ) ) ) {
				ExtendedConnection con = qCon.getWrapped();

				// get instance log ID
				UUID instanceLogID = instance.getLogID();
				// The valid = 0 condition limits the delete to savepoints not yet confirmed by
				// validateWrittenValues.
				String sql = "DELETE FROM DM_Savepoint  WHERE instanceID_hi = ? AND instanceID_lo = ? AND nodeID = ? AND iteration = ? AND valid = 0";
				try( Quiet<PreparedStatement> qps = IoTools.quiet( logger, con.prepareStatement( sql ) ) ) {
					PreparedStatement stmt = qps.getWrapped();
					stmt.setLong( 1, instanceLogID.getMostSignificantBits() );
					stmt.setLong( 2, instanceLogID.getLeastSignificantBits() );
					stmt.setInt( 3, nodeID );
					stmt.setInt( 4, nodeIteration );
					stmt.executeUpdate();
				}
				con.commit();
			}
			catch( SQLException ex ) {
				String msg = "Failed to access database for dropping values written by node %1$,d (iteration %2$,d) of instance %3$s ('%4$s').";
				msg = String.format( msg, nodeID, nodeIteration, instance.getID(), instance.getName() );
				throw new InternalServiceException( msg, ex );
			}
			// Skipped when the delete fails, because the SQLException is rethrown above.
			dataManager.cleanupBlobPool();
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * Removes the node iteration's unvalidated savepoints created after the given one (or after
	 * the unnamed one, for null), then reports whether no savepoint row remains. Example: invalid
	 * savepoints A, B and C created in that order; going back to A deletes B and C, A remains, and
	 * false is returned. If the reference savepoint is missing, the subquery yields NULL,
	 * createTime > NULL is never true, and nothing is deleted.
	 */
	@Override
	public boolean dropWrittenValuesBackTo( SessionToken session, Instance instance, int nodeID, int nodeIteration, String savepoint )
	{
		// first some argument checks
		ArgChecks.notNull( instance, "instance" );

		boolean ret = false;
		super.sessionActive( session );
		try {
			try( Quiet<ExtendedConnection> qCon = IoTools.quiet( logger, getDataSource().getConnection( false ) ) ) {
				ExtendedConnection con = qCon.getWrapped();

				// get instance log ID
				UUID instanceLogID = instance.getLogID();

				// drop the values
				String sql;
				// The reference savepoint itself is kept because the comparison is strictly
				// greater; rows with valid = 1 are excluded by the valid = 0 condition.
				try( Quiet<PreparedStatement> qps = IoTools.quiet( logger, (savepoint != null)
						? con.prepareStatement(
								"DELETE FROM DM_Savepoint WHERE ID_ IN (SELECT ID_ FROM DM_Savepoint sp1 WHERE sp1.instanceID_hi = ? AND sp1.instanceID_lo = ? AND sp1.nodeID = ? AND sp1.iteration = ? AND sp1.valid = 0 AND sp1.createTime > (SELECT sp2.createTime FROM DM_Savepoint sp2 WHERE sp1.instanceID_hi = sp2.instanceID_hi AND sp1.instanceID_lo = sp2.instanceID_lo AND sp1.nodeID = sp2.nodeID AND sp1.iteration = sp2.iteration and sp2.savepointName = ?))" )
						: con.prepareStatement(
								"DELETE FROM DM_Savepoint WHERE ID_ IN (SELECT ID_ FROM DM_Savepoint sp1 WHERE sp1.instanceID_hi = ? AND sp1.instanceID_lo = ? AND sp1.nodeID = ? AND sp1.iteration = ? AND sp1.valid = 0 AND sp1.createTime > (SELECT sp2.createTime FROM DM_Savepoint sp2 WHERE sp1.instanceID_hi = sp2.instanceID_hi AND sp1.instanceID_lo = sp2.instanceID_lo AND sp1.nodeID = sp2.nodeID AND sp1.iteration = sp2.iteration and sp2.savepointName IS NULL))" ) ) ) {
					PreparedStatement stmt = qps.getWrapped();
					stmt.setLong( 1, instanceLogID.getMostSignificantBits() );
					stmt.setLong( 2, instanceLogID.getLeastSignificantBits() );
					stmt.setInt( 3, nodeID );
					stmt.setInt( 4, nodeIteration );
					if( savepoint != null ) {
						stmt.setString( 5, savepoint );
					}
					stmt.executeUpdate();
				}

				// now we check whether all values are gone
				sql = "SELECT ID_ FROM DM_Savepoint sp WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ?";
				// Any remaining row of the iteration, valid or not, makes the result false.
				try( Quiet<PreparedStatement> qps = IoTools.quiet( logger, con.prepareStatement( sql ) ) ) {
					PreparedStatement stmt = qps.getWrapped();
					stmt.setMaxRows( 1 );
					stmt.setLong( 1, instanceLogID.getMostSignificantBits() );
					stmt.setLong( 2, instanceLogID.getLeastSignificantBits() );
					stmt.setInt( 3, nodeID );
					stmt.setInt( 4, nodeIteration );
					try( Quiet<ResultSet> qrs = IoTools.quiet( logger, stmt.executeQuery() ) ) {
						ResultSet rs = qrs.getWrapped();
						ret = !rs.next();
					}
				}
				con.commit();
			}
			catch( SQLException ex ) {
				String msg = "Failed to access database for dropping non-validated values written by node %1$,d (iteration %2$,d) of instance %3$s ('%4$s') "
						+ "for savepoint '%5$s'.";
				msg = String.format( msg, nodeID, nodeIteration, instance.getID(), instance.getName(), savepoint );
				throw new InternalServiceException( msg, ex );
			}

			// When nothing remains, dropWrittenValues runs, which also performs the BLOB pool
			// cleanup; otherwise the cleanup is called directly.
			if( ret ) {
				this.dropWrittenValues( session, instance, nodeID, nodeIteration );
			}
			else {
				dataManager.cleanupBlobPool();
			}

			return ret;
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * Throws MandatoryParameterValueNotSetException when a mandatory, non-virtual parameter with
	 * an enabled connector has no stored value, or a null one, for the node iteration and
	 * savepoint. It collects data element ID to parameter, queries all of them in one statement,
	 * removes each returned ID from a set and stops at the first null. Example: mandatory elements
	 * {5, 8} with only 5 returned as non-null leave 8 in the set, and the exception names 8.
	 */
	private void checkMandatoryParameters( SessionToken session, Collection<ProcessModelParameter> outParams, AccessType accessType, Instance instance,
			Node node, int nodeIteration, String savepoint ) throws MandatoryParameterValueNotSetException
	{
		// if we have no parameter finish here
		if( outParams.isEmpty() ) {
			return;
		}

		super.sessionActive( session );
		try {
			// check if values were written
			try( Quiet<ExtendedConnection> qCon = IoTools.quiet( logger, getDataSource().getConnection( true ) ) ) {
				ExtendedConnection con = qCon.getWrapped();
				Map<Integer, ProcessModelParameter> mandDEsAndParameter = new HashMap<>();

				// collect the data elements of all mandatory parameters with enabled connectors
				for( ProcessModelParameter outParam : outParams ) {
					// Optional and virtual parameters need no value.
					if( outParam.isOptional() || outParam.isVirtual() ) {
						continue;
					}

					// determine connector
					int connectorID = node.getConnector( outParam.getName(), accessType );
					// Parameters whose connector lookup yields Integer.MIN_VALUE are excluded, as
					// are those whose connector is disabled for this access type.
					if( connectorID == Integer.MIN_VALUE
							|| isConnectorDisabled( instance.getTemplate().getDisabledConnectors( node.getID(), accessType ), connectorID ) ) {
						continue;
					}

					// get data element ID belonging to the connector / parameter
					DataElement dataElement = instance.getTemplate().getDataElement( node.getID(), connectorID );
					// Keyed by data element ID, so two parameters bound to the same element
					// collapse into one entry holding the later parameter.
					mandDEsAndParameter.put( dataElement.getID(), outParam );
				}

				// Nothing to check: returns before any statement is prepared.
				if( mandDEsAndParameter.isEmpty() ) {
					return;
				}

				// check whether the given mandatory data elements are to null
				String sql = DbDataManagerSQLHelper.selectIsNullDe( mandDEsAndParameter.size(), savepoint == null );
				// Running position. With a named savepoint and three elements, the IDs go to
				// positions 6, 7 and 8; without a savepoint they go to 5, 6 and 7.
				int lastIndex = 1;
				try( Quiet<PreparedStatement> qps = IoTools.quiet( logger, con.prepareStatement( sql ) ) ) {
					PreparedStatement stmt = qps.getWrapped();
					stmt.setLong( lastIndex++, instance.getLogID().getMostSignificantBits() );
					stmt.setLong( lastIndex++, instance.getLogID().getLeastSignificantBits() );
					stmt.setInt( lastIndex++, node.getID() );
					stmt.setInt( lastIndex++, nodeIteration );
					if( savepoint != null ) {
						stmt.setString( lastIndex++, savepoint );
					}

					// set the rest of the parameters
					for( int i = 0; i < mandDEsAndParameter.size(); i++ ) {
						// keySet().toArray() is rebuilt on each pass. The map is not modified in
						// between, so the order stays the same across passes.
						stmt.setInt( lastIndex++, (int) mandDEsAndParameter.keySet().toArray()[i] );
					}

					// check rs for results
					try( Quiet<ResultSet> qrs = IoTools.quiet( logger, stmt.executeQuery() ) ) {
						ResultSet rs = qrs.getWrapped();
						Set<Integer> dataElementIDs = new HashSet<>();
						for( Integer dataElementID : mandDEsAndParameter.keySet() ) {
							dataElementIDs.add( dataElementID );
						}
						ProcessModelParameter unprovidedPMP = null;
						// -1 is a placeholder that is replaced before the exception is thrown.
						Integer unprovidedDataElementID = -1;
						// remove found data elements from the set
						while( rs.next() ) {
							int dataElementID = rs.getInt( "id" );
							dataElementIDs.remove( dataElementID );
							// The first row flagged null ends the scan and names that element;
							// later rows are not read.
							if( rs.getBoolean( "nullVal" ) ) {
								unprovidedPMP = mandDEsAndParameter.get( dataElementID );
								unprovidedDataElementID = dataElementID;
								break;
							}
						}

						if( !dataElementIDs.isEmpty() || unprovidedPMP != null ) {
							if( unprovidedPMP == null ) {
								//we need to get mandatory data element ID from dataElementIDs
								unprovidedDataElementID = (int) dataElementIDs.toArray()[0];
								unprovidedPMP = mandDEsAndParameter.get( unprovidedDataElementID );
							}
							throw new MandatoryParameterValueNotSetException( instance.getID(), node.getID(), nodeIteration, unprovidedDataElementID,
									unprovidedPMP.getName(), unprovidedPMP.getIdentifierID(), unprovidedPMP.getDataType(), accessType );
						}
					}
				}
				con.commit();
			}
			catch( SQLException ex ) {
				String msg = "Failed to access database for checking whether all mandatory output parameters of access type %1$s of node %2$,d (iteration %3$,d)"
						+ " of instance %4$s ('%5$s') have been written for savepoint '%6$s'.";
				msg = String.format( msg, accessType, node.getID(), nodeIteration, instance.getID(), instance.getName(), savepoint );
				throw new InternalServiceException( msg, ex );
			}
		}
		finally {
			super.sessionFinished( session );
		}
	}

	/**
	 * Linear scan over the disabled connector IDs; an empty array gives false.
	 */
	private boolean isConnectorDisabled( int[] disabledConnectors, int connectorID )
	{
		boolean ret = false;
		for( int disabled : disabledConnectors ) {
			if( disabled == connectorID ) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Reads one value for a reading node iteration. It first tries the row the node iteration
	 * itself stored and falls back to the instance-wide valid value only when there is no such
	 * row. The data element must exist with expectedType. A result still null at the end throws
	 * IllegalStateException, whether nothing was found or the chosen row is flagged null. Example:
	 * a null row for this node iteration yields null without the fallback and therefore throws.
	 */
	private Object retrieveValue( UUID instanceID, int readingNodeID, int readerIteration, int dataElementID, AdeptDataType expectedType )
			throws InvalidDataTypeException
	{
		Object result;
		try( Quiet<ExtendedConnection> qCon = IoTools.quiet( logger, getDataSource().getConnection( true ) ) ) {
			ExtendedConnection con = qCon.getWrapped();

			// get instance log ID
			UUID instanceLogID = dataManager.getLogIDForInstanceID( con, instanceID );

			// check whether the given data element exists and has the correct type
			if( !checkDataElementAndType( con, instanceID, instanceLogID, dataElementID, expectedType ) ) {
				String msg = "Retrieving value of data element %1$,d of expected data type %2$s for node %3$,d (iteration %4$,d) of instance %5$s failed. "
						+ "The data element does not exist.";
				msg = String.format( msg, dataElementID, expectedType, readingNodeID, readerIteration, instanceID );
				throw new InternalServiceException( msg );
			}

			boolean next = false;
			// Name of the value column for the type, handed to the SQL builder for both queries.
			String valCol = getDBField( expectedType );
			result = null;
			// selectValue with false binds log ID, data element, node and iteration; with true it
			// binds only log ID and data element.
			try( Quiet<PreparedStatement> qps = IoTools.quiet( logger, con.prepareStatement( DbDataManagerSQLHelper.selectValue( valCol, false ) ) ) ) {
				PreparedStatement stmt = qps.getWrapped();
				stmt.setMaxRows( 1 );
				stmt.setLong( 1, instanceLogID.getMostSignificantBits() );
				stmt.setLong( 2, instanceLogID.getLeastSignificantBits() );
				stmt.setInt( 3, dataElementID );
				stmt.setInt( 4, readingNodeID );
				stmt.setInt( 5, readerIteration );
				try( Quiet<ResultSet> qrs = IoTools.quiet( logger, stmt.executeQuery() ) ) {
					ResultSet rs = qrs.getWrapped();
					if( rs.next() ) {
						next = true;

						// first we check if the value is null
						if( !rs.getBoolean( "isNull_" ) ) {
							result = getValueFrom( rs, expectedType ).getSecond();
						}
					}
				}
			}

			// The fallback runs only when the node iteration had no row at all; a row flagged null
			// does not trigger it.
			if( !next ) {
				try( Quiet<PreparedStatement> qps = IoTools.quiet( logger, con.prepareStatement( DbDataManagerSQLHelper.selectValue( valCol, true ) ) ) ) {
					PreparedStatement stmt = qps.getWrapped();
					stmt.setMaxRows( 1 );
					stmt.setLong( 1, instanceLogID.getMostSignificantBits() );
					stmt.setLong( 2, instanceLogID.getLeastSignificantBits() );
					stmt.setInt( 3, dataElementID );
					try( Quiet<ResultSet> qrs = IoTools.quiet( logger, stmt.executeQuery() ) ) {
						ResultSet rs = qrs.getWrapped();
						if( rs.next() && !rs.getBoolean( "isNull_" ) ) {
							result = getValueFrom( rs, expectedType ).getSecond();
						}
					}
				}
			}

			con.commit();

			// Some sanity check that we actually got a result
			if( result == null ) {
				String msg = "Retrieving value of data element %1$,d of expected data type %2$s for node %3$,d (iteration %4$,d) of instance %5$s failed. "
						+ "Value is null.";
				msg = String.format( msg, dataElementID, expectedType, readingNodeID, readerIteration, instanceID );
				// The typed retrieve methods rely on this, since their instanceof checks call
				// getClass on the result in the message.
				throw new IllegalStateException( msg );
			}
		}
		catch( SQLException ex ) {
			String msg = "Retrieving value of data element %1$,d of expected data type %2$s for node %3$,d (iteration %4$,d) in instance %5$s failed. "
					+ "Failed to access database.";
			msg = String.format( msg, dataElementID, expectedType, readingNodeID, readerIteration, instanceID );
			throw new InternalServiceException( msg, ex );
		}

		return result;
	}

	/**
	 * Finds the value a reading node iteration saw for a data element by asking earlier steps.
	 * After checking the node, the iteration, the completion state, the data element and the read
	 * connector, it walks prevSteps with a cursor. For each step whose node has a WRITE connector
	 * to the element, it looks up that step's value in valid savepoints. The first step with a
	 * stored row wins, even when its value is null; if no step has a row, null is returned.
	 */
	private Serializable readDataElement( SessionToken session, PreparedStatement selValue, LogEntrySet prevSteps, Instance instance, int readingNodeID,
			int readingIteration, int readDataElementID, AdeptDataType expectedDataType )
					throws InvalidActivityStateException, InvalidDataTypeException, DataSourceException
	{
		// check arguments
		ArgChecks.notNull( session, "session" );
		ArgChecks.notNull( selValue, "selValue" );
		ArgChecks.notNull( prevSteps, "prevSteps" );
		ArgChecks.notNull( instance, "instance" );
		ArgChecks.notNull( expectedDataType, "expectedDataType" );

		Template template = instance.getTemplate();

		// checking whether the node exists and has completed the iteration
		if( template.getNode( readingNodeID ) == null ) {
			String msg = "Reading data element %1$,d of expected data type %2$s for node %3$,d (iteration %4$,d) of instance %5$s ('%6$s') failed. "
					+ "The node does not exist.";
			msg = String.format( msg, readDataElementID, expectedDataType, readingNodeID, readingIteration, instance.getID(), instance.getName() );
			throw new IllegalArgumentException( msg );
		}
		// An iteration beyond the one the node has reached is rejected as an activity-state
		// problem, while a missing node or data element is treated as an argument problem.
		if( readingIteration > instance.getNodeIteration( readingNodeID ) ) {
			String msg = "Reading data element %1$,d of expected data type %2$s for node %3$,d (iteration %4$,d) of instance %5$s ('%6$s') failed. "
					+ "The node never reached the iteration.";
			msg = String.format( msg, readDataElementID, expectedDataType, readingNodeID, readingIteration, instance.getID(), instance.getName() );
			throw new InvalidActivityStateException( msg );
		}
		// For the current iteration the node must be completed or enquired; earlier iterations are
		// accepted without checking the state.
		if( readingIteration == instance.getNodeIteration( readingNodeID ) ) {
			ProcessConstants.NodeState state2 = instance.getNodeState( readingNodeID );
			if( ProcessConstants.NodeState.NS_COMPLETED != state2 && ProcessConstants.NodeState.NS_ENQUIRED != state2 ) {
				String msg = "Reading data element %1$,d of expected data type %2$s for node %3$,d (iteration %4$,d) of instance %5$s ('%6$s') failed. "
						+ "The node never completed the iteration.";
				msg = String.format( msg, readDataElementID, expectedDataType, readingNodeID, readingIteration, instance.getID(), instance.getName() );
				throw new InvalidActivityStateException( msg );
			}
		}

		// checking whether the data element id does exist
		if( template.getDataElement( readDataElementID ) == null ) {
			String msg = "Reading data element %1$,d of expected data type %2$s for node %3$,d (iteration %4$,d) of instance %5$s ('%6$s') failed. "
					+ "The data element does not exist.";
			msg = String.format( msg, readDataElementID, expectedDataType, readingNodeID, readingIteration, instance.getID(), instance.getName() );
			throw new IllegalArgumentException( msg );
		}

		// check whether node has a connection to the data element id
		if( Integer.MIN_VALUE == template.getConnector( readingNodeID, readDataElementID, AccessType.READ ) ) {
			// Integer.MIN_VALUE from getConnector is treated as no READ connection between node
			// and element.
			String msg = "Reading data element %1$,d of expected data type %2$s for node %3$,d (iteration %4$,d) of instance %5$s ('%6$s') failed. "
					+ "The node does not read the data element.";
			msg = String.format( msg, readDataElementID, expectedDataType, readingNodeID, readingIteration, instance.getID(), instance.getName() );
			throw new IllegalArgumentException( msg );
		}

		// for easier access
		UUID instanceLogID = instance.getLogID();

		// Iterate through the previous steps. We try to find a node that has written the value.
		Serializable value;
		// Steps are visited in the order the cursor yields them, and the first writer with a row
		// returns at once.
		LogEntrySet.Cursor cursor = prevSteps.getCursor();
		while( cursor.nextEntry() ) {
			// get the data of the next node
			int stepNodeID = cursor.getInteger( "nodeID" );
			int stepNodeIteration = cursor.getInteger( "iteration" );

			// check whether is has written the value
			if( Integer.MIN_VALUE != template.getConnector( stepNodeID, readDataElementID, AccessType.WRITE ) ) {
				// NothingWrittenException means this step stored no row, so the search moves on. A
				// type mismatch or data source failure propagates instead.
				try {
					value = naiveRetrieveValue( selValue, instance.getID(), instanceLogID, stepNodeID, stepNodeIteration, readDataElementID,
							expectedDataType );
					return value;
				}
				catch( NothingWrittenException ex ) {
					// this node has not written it, continue with the next step
				}
			}
		}

		// didn't find any value
		value = null;
		return value;
	}

	/**
	 * Checked exception without message or cause. naiveRetrieveValue throws it when no row
	 * matches, letting callers tell a missing value apart from a stored null, which is returned as
	 * null.
	 */
	static class NothingWrittenException extends Exception {
		private static final long serialVersionUID = 306435934487271177L;
	}

	/**
	 * Retrieves the value for the (potentially) non-owner of the process.
	 */
	private Serializable naiveRetrieveValue( PreparedStatement selValue, UUID instanceID, UUID instanceLogID, int nodeID, int iteration,
			int dataElementID, AdeptDataType expectedDataType ) throws InvalidDataTypeException, NothingWrittenException, DataSourceException
	{
		// execute the statement
		try {
			// Rebinds the caller's reused statement on each call: the log ID halves, the data
			// element, the node, the iteration and 1 at position 6. In getObsoleteDataContainer's
			// query, position 6 is sp.valid, so only validated savepoints count.
			selValue.setLong( 1, instanceLogID.getMostSignificantBits() );
			selValue.setLong( 2, instanceLogID.getLeastSignificantBits() );
			selValue.setInt( 3, dataElementID );
			selValue.setInt( 4, nodeID );
			selValue.setInt( 5, iteration );
			selValue.setByte( 6, (byte) 1 );
			try( Quiet<ResultSet> qrs = IoTools.quiet( logger, selValue.executeQuery() ) ) {
				ResultSet rs = qrs.getWrapped();
				if( !rs.next() ) {
					// nothing written
					throw new NothingWrittenException();
				}

				// Actually reading the value
				AdeptDataType actualDataType = AdeptDataType.valueOf( rs.getInt( "dataType" ) );
				// The stored type code must match exactly; otherwise InvalidDataTypeException
				// reports the expected and actual types.
				if( actualDataType != expectedDataType ) {
					throw new InvalidDataTypeException( instanceID, dataElementID, expectedDataType, actualDataType );
				}

				Serializable value;
				if( !rs.getBoolean( "isNull_" ) ) {
					value = getValueFrom( rs, expectedDataType ).getSecond();
				}
				else {
					value = null;
				}
				return value;
			}
		}
		catch( SQLException ex ) {
			String msg = "Failed to naively retrieve value of data element %1$,d for node %2$,d (iteration %3$,d) of instance %4$s (logID: %5$s) of data type %6$s.";
			msg = String.format( msg, dataElementID, nodeID, iteration, instanceID, instanceLogID, expectedDataType );
			// SQL failures become DataSourceException, which getObsoleteDataContainer turns into
			// InternalServiceException.
			throw new DataSourceException( msg, ex );
		}
	}

	/**
	 * Writes one value in its own transaction. It resolves the log ID, lets the inherited
	 * createSavepoint create or reuse the savepoint row, prepares the value statements, queues at
	 * most one insert, update or delete through the batch-level storeValue, runs the batches and
	 * commits. Passing null for hasWritten makes the lower method query per element whether a row
	 * exists.
	 */
	private void storeValue( SessionToken session, UUID instanceId, int writingNodeId, int writerIteration, int dataElementID, String savepoint,
			AdeptDataType expectedType, Object value ) throws InvalidDataTypeException
	{
		ArgChecks.notNull( instanceId, "instanceId" );
		ArgChecks.nullOrNotEmpty( savepoint, "savepoint" );

		try( Quiet<ExtendedConnection> qCon = IoTools.quiet( logger, getDataSource().getConnection( false ) ) ) {
			ExtendedConnection con = qCon.getWrapped();

			// create or reuse the savepoint
			Pair<Long, Boolean> sp;
			UUID instanceLogId = dataManager.getLogIDForInstanceID( con, instanceId );
			// spId, the first element of the pair, addresses the value rows below.
			sp = createSavepoint( session, con, savepoint, instanceLogId, writingNodeId, writerIteration );
			long spId = sp.getFirst();

			UUID instanceLogID = dataManager.getLogIDForInstanceID( con, instanceId );
			try (
					Quiet<ExtendedPreparedStatement> qins = IoTools.quiet( logger,
							con.prepareStatement( "INSERT INTO DM_DataValue(isNull_, BooleanValue, IntegerValue, FloatValue, StringValue, uriValue, blob_ID, savepoint_ID, dataElementID) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)" ) );
					Quiet<ExtendedPreparedStatement> qupd = IoTools.quiet( logger,
							con.prepareStatement( "UPDATE DM_DataValue SET isNull_ = ?, BooleanValue = ?, IntegerValue = ?, FloatValue = ?, StringValue = ?, uriValue = ?, blob_ID = ? WHERE savepoint_ID = ? AND dataElementID = ?" ) );
					Quiet<PreparedStatement> qdel = IoTools.quiet( logger,
							con.prepareStatement( "DELETE FROM DM_DataValue WHERE savepoint_ID = ? AND dataElementID = ?" ) );
					Quiet<PreparedStatement> qde = IoTools.quiet( logger,
							con.prepareStatement( "SELECT dataType, udtName FROM dataElements de WHERE de.instanceID_hi = ? AND de.instanceID_lo = ? AND de.dataElementID = ?" ) );
					Quiet<PreparedStatement> qwrtn = IoTools.quiet( logger,
							con.prepareStatement( "SELECT sp.valid, dv.blob_ID FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.ID_ = ? AND dv.dataElementID = ?" ) ) ) {
				ExtendedPreparedStatement insertVal = qins.getWrapped();
				ExtendedPreparedStatement updateVal = qupd.getWrapped();
				PreparedStatement discardVal = qdel.getWrapped();
				PreparedStatement hasWritten = qwrtn.getWrapped();
				hasWritten.setMaxRows( 1 ); // we are interested only in the same data element id and dataValueID
				storeValue( insertVal, updateVal, discardVal, qde.getWrapped(), hasWritten, spId, savepoint, instanceId, instanceLogID, dataElementID,
						expectedType, value, null );
				// At most one of the three batches holds an entry; all three are executed before
				// the commit.
				insertVal.executeBatch();
				updateVal.executeBatch();
				discardVal.executeBatch();
			}

			con.commit();
		}
		catch( SQLException ex ) {
			String msg = "Failed to store value of output parameter of node %1$,d (iteration %2$,d) to data element %3$,d of instance %4$s of data type %5$s "
					+ "and savepoint '%6$s'.";
			msg = String.format( msg, writingNodeId, writerIteration, dataElementID, instanceId, expectedType, savepoint );
			throw new InternalServiceException( msg, ex );
		}
	}

	/**
	 * Supplies all needed statements for storing the data into the database.
	 * 
	 * @param insert         A PreparedStatement for inserting a new data element into the database.
	 * @param update         A PreparedStatement for updating an old data element into the database.
	 * @param discard        A PreparedStatement for deleting an old data element from the database.
	 * @param checkDe        A PreparedStatement for checking the existence of the given data element.
	 * @param hasWrittenStmt A PreparedStatement for checking whether the data element has been already written.
	 * @param sp             The ID within the database of the save point we currently write the data element to.
	 * @param spName         The save point we currently write the data element to (just used for debug purpose).
	 * @param instanceID     The process instance ID (just used for debug purpose).
	 * @param instanceLogID  The process instance log ID (just used for debug purpose).
	 * @param dataElementID  The database ID of the data element.
	 * @param expectedType   The data type the data element is expected to be of.
	 * @param value          The value to be stored.
	 * @param hasWritten     The data elements already written to the save point or null to query them via hasWrittenStmt.
	 * @throws InvalidDataTypeException Thrown if the data stored is not suitable for the data element.
	 * @throws SQLException             Thrown if access to database was not possible.
	 */
	private void storeValue( ExtendedPreparedStatement insert, ExtendedPreparedStatement update, PreparedStatement discard, PreparedStatement checkDe,
			PreparedStatement hasWrittenStmt, long sp, String spName, UUID instanceID, UUID instanceLogID, int dataElementID, AdeptDataType expectedType,
			Object value, Map<Integer, Pair<Boolean, Long>> hasWritten ) throws InvalidDataTypeException, SQLException
	{
		// now set all the required fields for the value but check whether the data element belongs to the process instance
		ArgChecks.notNull( insert, "insert" );
		ArgChecks.notNull( update, "update" );
		ArgChecks.notNull( checkDe, "checkDe" );
		ArgChecks.notNull( hasWrittenStmt, "hasWrittenStmt" );
		ArgChecks.nullOrNotEmpty( spName, "spName" );
		try {
			// The element must belong to the instance with expectedType; otherwise nothing is
			// queued and InternalServiceException is thrown.
			if( !checkDataElementAndType( checkDe, instanceID, instanceLogID, dataElementID, expectedType ) ) {
				String msg = "Failed to store value of data element %1$,d of instance %2$s (logID: %3$s) of data type %4$s and savepoint '%5$s' (%6$,d) "
						+ "since the data element does not exist.";
				msg = String.format( msg, dataElementID, instanceID, instanceLogID, expectedType, spName, sp );
				throw new InternalServiceException( msg );
			}

			// if we already wrote the value, we have to update it.
			boolean written = false;
			Long oldBlobId = null;
			// Without a prefetched map, whether a row exists is queried per element. With the map
			// from flushDataContainer, a present key means written, and its pair carries the old
			// BLOB ID.
			if( hasWritten == null ) {
				Pair<Boolean, Long> pair = hasWrittenValue( hasWrittenStmt, sp, dataElementID );
				written = pair.getFirst();
				oldBlobId = pair.getSecond();
			}
			else {
				Pair<Boolean, Long> pair = hasWritten.get( dataElementID );
				if( pair != null ) {
					written = true;
					oldBlobId = pair.getSecond();
				}
			}

			// and store the property (or update it)
			if( written ) {
				// Outcome table: written and null deletes the row and its old BLOB; written and
				// non-null updates; not written and non-null inserts; not written and null queues
				// nothing.
				if( value == null ) {
					// Don't write anything since we ignore the parameter. Just remove old values
					discard.setLong( 1, sp );
					discard.setInt( 2, dataElementID );
					discard.addBatch();

					if( oldBlobId != null ) {
						// now remove the old value from the blob pool as well
						dataManager.cleanupBlobPool( oldBlobId );
					}
				}
				else {
					// setParametersForValue fills positions 2 through 7 from the value and returns
					// the BLOB ID it used, or null. Positions 8 and 9 are the row key set below.
					update.setBoolean( 1, false ); // update cannot set a value to null
					Long newBlobId = setParametersForValue( value, expectedType, update, 2, false );

					// now clean up the blob pool if it is necessary
					if( oldBlobId != null && (newBlobId == null || oldBlobId.longValue() != newBlobId.longValue()) ) {
						// The old BLOB is dropped when the new value has no BLOB or a different
						// one. Old 42 with new 57 cleans 42; old 42 with new 42 keeps it.
						dataManager.cleanupBlobPool( oldBlobId );
					}

					// set now the last parameters
					update.setLong( 8, sp );
					update.setInt( 9, dataElementID );
					update.addBatch();
				}
			}
			else if( value != null ) {
				insert.setBoolean( 1, false );
				Long newBlobId = setParametersForValue( value, expectedType, insert, 2, false );

				// now clean up the blob pool if it is necessary
				if( oldBlobId != null && (newBlobId == null || oldBlobId.longValue() != newBlobId.longValue()) ) {
					dataManager.cleanupBlobPool( oldBlobId );
				}

				// and last set the parameters
				insert.setLong( 8, sp );
				insert.setInt( 9, dataElementID );
				insert.addBatch();
			}
			// if value == null we do not write anything
		}
		catch( IOException ex ) {
			// IOException from the calls in the try block is reported as a byte[] conversion
			// problem and wrapped in InternalServiceException.
			String msg = "Failed to store BLOB value to data element %1$,d of instance %2$s (logID: %3$s) of data type %4$s and savepoint '%5$s' (%6$,d) "
					+ "due to problems with the byte[] conversion.";
			msg = String.format( msg, dataElementID, instanceID, instanceLogID, expectedType, spName, sp );
			throw new InternalServiceException( msg, ex );
		}
	}

	/**
	 * Maps each data element with a value row under savepoint sp to (the savepoint's valid flag,
	 * BLOB ID or null). Without rows, the immutable empty map is returned; callers only read from
	 * it.
	 */
	private Map<Integer, Pair<Boolean, Long>> getWrittenDataElements( PreparedStatement hasWritten, long sp ) throws SQLException
	{
		Map<Integer, Pair<Boolean, Long>> ret = Collections.emptyMap();
		// we get all data elements we wrote to this savepoint
		hasWritten.setLong( 1, sp );
		try( Quiet<ResultSet> qrs = IoTools.quiet( logger, hasWritten.executeQuery() ) ) {
			ResultSet rs = qrs.getWrapped();
			if( rs.next() ) {
				ret = new HashMap<>();
				do {
					// getLong yields 0 for SQL NULL; wasNull turns that back into null.
					Long blobId = rs.getLong( "blob_ID" );
					if( rs.wasNull() ) {
						blobId = null;
					}
					ret.put( rs.getInt( "dataElementID" ), new Pair<>( rs.getBoolean( "valid" ), blobId ) );
				}
				while( rs.next() );
			}
		}
		return ret;
	}

	/**
	 * Returns (true, BLOB ID or null) when the savepoint holds a row for the data element,
	 * otherwise (false, null). Positions 1 and 2 are rebound on each call, so one statement can
	 * serve many elements.
	 */
	private Pair<Boolean, Long> hasWrittenValue( PreparedStatement hasWritten, long sp, int dataElemId ) throws SQLException
	{
		// check whether the data element was written to this savepoint
		hasWritten.setLong( 1, sp );
		hasWritten.setInt( 2, dataElemId );

		boolean hasWrittenValue;
		Long blobId;
		try( Quiet<ResultSet> qrs = IoTools.quiet( logger, hasWritten.executeQuery() ) ) {
			ResultSet rs = qrs.getWrapped();

			// If we found a value we do an update and not an insert
			if( rs.next() ) {
				hasWrittenValue = true;
				blobId = rs.getLong( "blob_ID" );
				if( rs.wasNull() ) {
					blobId = null;
				}
			}
			else {
				hasWrittenValue = false;
				blobId = null;
			}
		}

		return new Pair<>( hasWrittenValue, blobId );
	}
}
