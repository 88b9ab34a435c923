/*
 * SQL text for a database-backed data manager, kept as package-private constants plus a few
 * builders that splice placeholder or ID lists into templates. Data values are stored per
 * savepoint (DM_Savepoint joined to DM_DataValue). A savepoint row starts with valid = 0 and is
 * flagged valid = 1 later, so reads either pick the newest validated value or the value written
 * for one node and iteration. Other groups cover the per-instance data element catalogue, external
 * values, instance data containers with their child tables, data types and user-defined functions.
 * Callers prepare these strings and bind parameters by position, so the order of the ? markers is
 * part of each constant's contract.
 */
package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.util.StringTools;

import java.util.Collection;
import java.util.UUID;

/**
 * Holds only static members; every query string is final, so callers share the same text and
 * supply all values through bound parameters or the builder methods.
 */
class DbDataManagerSQLHelper
{
	/**
	 * Binds instance hi, instance lo and data element ID in that order; returns the declared type
	 * of one element of one instance.
	 */
	static final String	SelectDataElementType						= "SELECT type FROM dataElements de WHERE de.instanceID_hi = ? AND de.instanceID_lo = ? AND de.dataElementID = ?";

	/**
	 * Adds no parameters, so queries filled with it bind only the leading instance and element
	 * values.
	 */
	static final String	WhereValid								= "sp.valid = 1";
	/**
	 * Adds two parameters, node and iteration, after whatever the template binds first; restricts
	 * to savepoints not yet validated.
	 */
	static final String	WhereNode								= "sp.valid = 0 AND sp.nodeID = ? AND sp.iteration = ?";

	/**
	 * The %1$s slot takes a filter; rows come newest first, so the first row read is the latest
	 * matching value together with its valid flag.
	 */
	private static final String	SelectIsNull								= "SELECT isNull_, valid FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND %1$s ORDER BY sp.createTime DESC";
	/**
	 * Binds instance hi, lo and data element ID, three parameters in all.
	 */
	static final String	SelectIsNullValid						= String.format( SelectIsNull, WhereValid );
	/**
	 * This filter has no valid condition, so validated and unvalidated savepoints of the node both
	 * match; binds five parameters, the last two being node and iteration.
	 */
	static final String	SelectIsNullNode						= String.format( SelectIsNull, "sp.nodeID = ? AND sp.iteration = ?" );
	/**
	 * %1$s receives the placeholder list for the element IDs; binds instance hi, lo, node,
	 * iteration and savepoint name, then one value per element placeholder.
	 */
	private static final String	SelectIsNullSavepoint	= "SELECT dv.isNull_ AS value, dv.dataElementID AS id FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName = ? AND dv.dataElementID IN (%1$s)";
	/**
	 * A NULL savepointName marks the implicit savepoint, so this variant has one parameter fewer
	 * than the named one.
	 */
	private static final String	SelectIsNullImplicitSavepoint	= "SELECT dv.isNull_ AS value, dv.dataElementID AS id FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName IS NULL AND dv.dataElementID IN (%1$s)";

	static final String	SelectDataElements					= "SELECT dataElementID, type FROM dataElements WHERE instanceID_hi = ? AND instanceID_lo = ?";
	static final String	InsertDataElement					= "INSERT INTO dataElements(instanceID_hi, instanceID_lo, dataElementID, type) VALUES(?, ?, ?, ?)";
	static final String	DeleteDataElement					= "DELETE FROM dataElements " + " WHERE instanceID_hi = ? AND instanceID_lo = ? AND dataElementID = ?";
	/**
	 * Returns the full value history of one element, each row carrying the savepoint's node,
	 * iteration, time, agent, position and valid flag, newest first.
	 */
	static final String	SelectValuesDe						= "SELECT sp.nodeID, sp.iteration, sp.createTime, sp.agent, sp.orgPosition, sp.valid, "
																												+ "dv.isNull_, dv.IntegerValue, dv.BooleanValue, dv.FloatValue, dv.StringValue, dv.BLOBValue "
																												+ "FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID "
																												+ "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? ORDER BY sp.createTime DESC";

	/**
	 * Same shape as the savepoint history but read from externalDataValues, which holds its own
	 * time, agent and position columns instead of a savepoint reference.
	 */
	static final String	SelectExternalValuesDe		= "SELECT createTime, agent, orgPosition, isNull_, "
																												+ "IntegerValue, BooleanValue, FloatValue, StringValue, BLOBValue "
																												+ "FROM externalDataValues " + " WHERE instanceID_hi = ? AND instanceID_lo = ? AND dataElementID = ? "
																												+ " ORDER BY createTime DESC";

	/**
	 * Removes only the data element catalogue rows of an instance; savepoints are removed by the
	 * separate statement below, keyed on the same hi and lo pair.
	 */
	static final String	DeleteInstance						= "DELETE FROM dataElements " + " WHERE instanceID_hi = ? AND instanceID_lo = ?";
	static final String	DeleteSavepointsInstance	= "DELETE FROM DM_Savepoint WHERE instanceID_hi = ? AND instanceID_lo = ?";


	/**
	 * ID_ is supplied by the caller, and the same value is later bound as idc_ID in every child
	 * insert below.
	 */
	static final String	InsertDataContainer								= "INSERT INTO DM_InstanceDataContainer"
																														+ "(ID_, instanceLogId_hi, instanceLogId_lo, instanceId_hi, instanceId_lo,"
																														+ "nodeId, nodeIteration, readOnly, isIdc)"
																														+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
	static final String	InsertDataContainerParams					= "INSERT INTO DM_IdcParameter(idc_ID, paramName, inputParam, dataType,"
																														+ " BooleanValue, IntegerValue, FloatValue, StringValue, BLOBValue, udtType)"
																														+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	static final String	InsertDataContainerUa							= "INSERT INTO DM_IdcUserAttribute(idc_ID, uaKey, uaValue) VALUES(?, ?, ?)";
	static final String	InsertDataContainerPd							= "INSERT INTO DM_IdcPlugin(idc_ID, pluginID, pluginExtensionPointID, dataKey, dataValue)"
																														+ " VALUES(?, ?, ?, ?, ?)";
	/**
	 * The savepoint ID_ is also supplied by the caller and reused as sp_ID when inserting its
	 * parameters.
	 */
	static final String	InsertDataContainerSp							= "INSERT INTO DM_IdcSavepoint(ID_, idc_ID, savepointName, sessionState)"
																														+ " VALUES(?, ?, ?, ?)";
	static final String	InsertDataContainerSpParam				= "INSERT INTO DM_IdcSpParameter(sp_ID, paramName, dataType, BooleanValue,"
																														+ " IntegerValue, FloatValue, StringValue, BLOBValue, udtType)"
																														+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Looks containers up by the log ID pair, not by instance ID.
	 */
	static final String	SelectDataContainer								= "SELECT ID_, instanceId_hi, instanceId_lo, nodeId, nodeIteration, readOnly, isIdc "
																														+ "FROM DM_InstanceDataContainer "
																														+ "WHERE instanceLogId_hi = ? AND instanceLogId_lo = ?";
	static final String	SelectDataContainerId							= "SELECT ID_ FROM DM_InstanceDataContainer WHERE instanceLogId_hi = ? AND instanceLogId_lo = ?";
	static final String	SelectDataContainerParams					= "SELECT p.paramName, p.inputParam, p.dataType, p.udtType AS type,"
																														+ " p.BooleanValue, p.IntegerValue, p.FloatValue, p.StringValue, p.BLOBValue"
																														+ " FROM DM_IdcParameter p JOIN DM_InstanceDataContainer d"
																														+ " ON p.idc_ID = d.ID_ WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ?";
	/**
	 * The RIGHT JOIN keeps a container row even when it has no user attributes, and the LEFT JOIN
	 * keeps it when it has no plugin data, leaving those columns NULL; with both present, each
	 * attribute is paired with each plugin row, so the same entry can appear in several rows.
	 */
	static final String	SelectDataContainerUaPd						= "SELECT u.uaKey, u.uaValue, p.pluginID, p.pluginExtensionPointID, p.dataKey, p.dataValue "
																														+ "FROM DM_IdcUserAttribute u RIGHT JOIN DM_InstanceDataContainer d"
																														+ " ON u.idc_ID = d.ID_ "
																														+ "LEFT JOIN DM_IdcPlugin p ON p.idc_ID = d.ID_ "
																														+ "WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ?";
	/**
	 * Ordered by savepoint ID so a reader can walk these rows alongside
	 * SelectDataContainerSpParams, which is ordered by the same key.
	 */
	static final String	SelectDataContainerSp							= "SELECT s.ID_, s.savepointName, s.sessionState FROM DM_IdcSavepoint s JOIN DM_InstanceDataContainer d"
																														+ " ON s.idc_ID = d.ID_ WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ? ORDER BY s.ID_";
	static final String	SelectDataContainerSpParams				= "SELECT p.sp_ID, p.paramName, p.dataType, p.udtType AS type,"
																														+ " p.BooleanValue,p.IntegerValue, p.FloatValue, p.StringValue, p.BLOBValue"
																														+ " FROM DM_IdcSpParameter p JOIN DM_IdcSavepoint s ON p.sp_ID = s.ID_"
																														+ " JOIN DM_InstanceDataContainer d ON s.idc_ID = d.ID_"
																														+ " WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ? ORDER BY p.sp_ID";
	/**
	 * These five deletes all bind the container ID_; the child tables match it through idc_ID.
	 */
	static final String	DeleteDataContainer								= "DELETE FROM DM_InstanceDataContainer WHERE ID_ = ?";
	static final String	DeleteDataContainerParams					= "DELETE FROM DM_IdcParameter WHERE idc_ID = ?";
	static final String	DeleteDataContainerSp							= "DELETE FROM DM_IdcSavepoint WHERE idc_ID = ?";
	static final String	DeleteDataContainerPd							= "DELETE FROM DM_IdcPlugin WHERE idc_ID = ?";
	static final String	DeleteDataContainerUa							= "DELETE FROM DM_IdcUserAttribute WHERE idc_ID = ?";

	/**
	 * Binds savepoint ID and data element ID; a returned row means that savepoint holds a value
	 * for the element, and its valid flag tells whether it has been validated.
	 */
	static final String	SelectHasWrittenNodeDe				= "SELECT sp.valid FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID "
																										+ "WHERE sp.ID_ = ? AND dv.dataElementID = ?";
	/**
	 * Same check for every element at once: one row per data element stored under the savepoint.
	 */
	static final String	SelectHasWrittenNode					= "SELECT sp.valid, dv.dataElementID "
																										+ "FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID "
																										+ "WHERE sp.ID_ = ?";
	/**
	 * Both statements share the parameter order, with the value columns first and savepoint_ID and
	 * dataElementID last, so one binding routine can serve either.
	 */
	static final String	InsertValue										= "INSERT INTO DM_DataValue(isNull_, BooleanValue, IntegerValue, FloatValue, StringValue, BLOBValue, savepoint_ID, dataElementID) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
	static final String	UpdateValue										= "UPDATE DM_DataValue SET isNull_ = ?, BooleanValue = ?, IntegerValue = ?, FloatValue = ?, StringValue = ?, BLOBValue = ? WHERE savepoint_ID = ? AND dataElementID = ?";

	/**
	 * %1$s is the value column to read and %2$s the savepoint filter; the join to dataElements
	 * supplies the element's type next to the value, newest savepoint first.
	 */
	private static final String	SelectValue										= "SELECT dv.isNull_, dv.%1$s, de.type AS type FROM dataElements de JOIN DM_Savepoint sp ON de.instanceID_hi = sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID AND de.dataElementID = dv.dataElementID WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND %2$s ORDER BY sp.createTime DESC";

	/**
	 * Binds six parameters: instance hi, lo, element ID, node, iteration and the valid flag; it
	 * has no ORDER BY, so when several savepoints match, the row order is left to the database.
	 */
	static final String	SelectValueNode								= "SELECT de.type, dv.isNull_, dv.BooleanValue,dv.IntegerValue, dv.FloatValue, dv.StringValue, dv.BLOBValue FROM dataElements de JOIN DM_Savepoint sp ON de.instanceID_hi = sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID AND de.dataElementID = dv.dataElementID WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND sp.nodeID = ? AND sp.iteration = ? AND sp.valid = ?";

	/**
	 * Unfinished prefix: the derived table maxTime finds, per element and instance, the latest
	 * savepoint createTime, and the outer join then keeps only the value stored at that time. A
	 * builder must append the ID list, a closing parenthesis and one of the Where suffixes.
	 */
	private static final String	SelectValues									= "SELECT de.instanceID_hi, de.instanceID_lo, de.dataElementID, de.type AS type, dv.isNull_, dv.IntegerValue, dv.BooleanValue, dv.FloatValue, dv.StringValue, dv.BLOBValue FROM dataElements de JOIN DM_Savepoint sp ON de.instanceID_hi = sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID AND de.dataElementID = dv.dataElementID JOIN (SELECT MAX(spi.createTime) AS crTime, dvi.dataElementID, spi.instanceID_hi, spi.instanceID_lo FROM DM_Savepoint spi JOIN DM_DataValue dvi ON spi.ID_ = dvi.savepoint_ID WHERE spi.instanceID_hi = ? AND spi.instanceID_lo = ? AND dvi.dataElementID IN (";

	/**
	 * Same prefix without an instance condition inside the derived table, so the instance filter
	 * is appended by selectValuesForMultipleInstances.
	 */
	private static final String	SelectValuesMultInsts					= "SELECT de.instanceID_hi, de.instanceID_lo, de.dataElementID, de.type AS type, dv.isNull_, dv.IntegerValue, dv.BooleanValue, dv.FloatValue, dv.StringValue, dv.BLOBValue FROM dataElements de JOIN DM_Savepoint sp ON de.instanceID_hi = sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID AND de.dataElementID = dv.dataElementID JOIN (SELECT MAX(spi.createTime) AS crTime, dvi.dataElementID, spi.instanceID_hi, spi.instanceID_lo FROM DM_Savepoint spi JOIN DM_DataValue dvi ON spi.ID_ = dvi.savepoint_ID WHERE dvi.dataElementID IN (";
	/**
	 * Closes the derived table with valid = 1, groups per element and instance, and joins maxTime
	 * back on time, element and both instance columns; it adds no parameters.
	 */
	private static final String	WhereValidValues							= " AND spi.valid = 1 GROUP BY dvi.dataElementID, spi.instanceID_hi, spi.instanceID_lo) maxTime ON maxTime.crTime = sp.createTime AND maxTime.dataElementID = dv.dataElementID AND maxTime.instanceID_hi = sp.instanceID_hi AND maxTime.instanceID_lo = sp.instanceID_lo";
	/**
	 * Sorting by instance then element lets a reader group the rows instance by instance.
	 */
	private static final String	OrderByInstIdDeId							= " ORDER BY de.instanceID_hi, de.instanceID_lo, de.dataElementID";
	/**
	 * Node variant of the suffix: two more parameters, node and iteration, follow the instance
	 * pair bound inside the prefix, and the valid flag is not checked.
	 */
	private static final String	WhereValuesNode								= " AND spi.nodeID = ? AND spi.iteration = ? GROUP BY dvi.dataElementID, spi.instanceID_hi, spi.instanceID_lo) maxTime ON maxTime.crTime = sp.createTime AND maxTime.dataElementID = dv.dataElementID AND maxTime.instanceID_hi = sp.instanceID_hi AND maxTime.instanceID_lo = sp.instanceID_lo";

	/**
	 * Shared filter binding instance hi, lo, node and iteration in that order.
	 */
	private static final String	WhereSavepoint								= "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ?";
	/**
	 * Flips the valid flag that InsertSavepoint and UpdateSavepoint set to 0; binds the four
	 * savepoint keys and then the name.
	 */
	static final String 	ValidateSavepoint								= "UPDATE DM_Savepoint SET valid = 1 WHERE instanceID_hi = ? AND instanceID_lo = ? AND nodeID = ? AND iteration = ?"
																									  		+ " AND savepointName = ?";
	/**
	 * Implicit variant matching savepointName IS NULL; four parameters.
	 */
	static final String 	ValidateImplicitSavepoint				= "UPDATE DM_Savepoint SET valid = 1 WHERE instanceID_hi = ? AND instanceID_lo = ? AND nodeID = ? AND iteration = ?"
                                  									+ " AND savepointName IS NULL";

	/**
	 * Binds savepoint ID then data element ID.
	 */
	static final String	DeleteInvalidValue						= "DELETE FROM DM_DataValue WHERE savepoint_ID = ? AND dataElementID = ?";

	/**
	 * Binds element ID first, then instance hi, lo, node and iteration; the subquery only accepts
	 * an unvalidated implicit savepoint, so values already validated stay in place.
	 */
	static final String 	DeleteInvalidValueNodeImplicitSavepoint	= "DELETE FROM DM_DataValue"
																											+ " WHERE dataElementID = ?"
			  																						+ " AND savepoint_ID = (SELECT ID_ FROM DM_Savepoint sp"
                                                						+ " WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ?"
                                                						+ " AND sp.nodeID = ? AND sp.iteration = ? AND savepointName IS NULL AND valid = 0)";

	/**
	 * Named variant; the savepoint name is the sixth parameter, after element, instance hi, lo,
	 * node and iteration.
	 */
	static final String	DeleteInvalidValueNodeSavepoint				= "DELETE FROM DM_DataValue WHERE dataElementID = ? AND savepoint_ID = (SELECT ID_ FROM DM_Savepoint sp WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? AND savepointName = ? AND valid = 0)";

	/**
	 * Discards every unvalidated savepoint of one node iteration, leaving validated ones.
	 */
	static final String	DeleteInvalidSavepointsNode						= "DELETE FROM DM_Savepoint " + " WHERE instanceID_hi = ? AND instanceID_lo = ? AND nodeID = ? AND iteration = ? AND valid = 0";

	/**
	 * Deletes unvalidated savepoints of the node iteration whose createTime is later than that of
	 * the savepoint with the given name; binds instance hi, lo, node, iteration, then the name
	 * used by the inner lookup. The named savepoint itself is kept, since its time is not greater
	 * than its own.
	 */
	static final String 	DeleteInvalidUntilSavepoint				= "DELETE FROM DM_Savepoint WHERE ID_ IN"
																											+ " (SELECT ID_ FROM DM_Savepoint sp1 WHERE sp1.instanceID_hi = ? AND sp1.instanceID_lo = ?"
            																					+ " AND sp1.nodeID = ? AND sp1.iteration = ? AND sp1.valid = 0"
																											+ " AND sp1.createTime >" 
																											+ " (SELECT sp2.createTime FROM DM_Savepoint sp2"
																				                + " WHERE sp1.instanceID_hi = sp2.instanceID_hi"
																				                + " AND sp1.instanceID_lo = sp2.instanceID_lo"
																												        + " AND sp1.nodeID = sp2.nodeID AND sp1.iteration = sp2.iteration"
																												        + " and sp2.savepointName = ?)"
            																					+ ")";

  /**
   * Implicit variant: the reference time comes from the savepoint with a NULL name, so only four
   * parameters are bound.
   */
  static final String	DeleteInvalidUntilImplicitSavepoint				= "DELETE FROM DM_Savepoint WHERE ID_ IN (SELECT ID_ FROM DM_Savepoint sp1"
            																	+ " WHERE sp1.instanceID_hi = ? AND sp1.instanceID_lo = ? AND sp1.nodeID = ? AND sp1.iteration = ? AND sp1.valid = 0"
																									+ " AND sp1.createTime >"
																									+ " (SELECT sp2.createTime FROM DM_Savepoint sp2 WHERE sp1.instanceID_hi = sp2.instanceID_hi"
            																					+ " AND sp1.instanceID_lo = sp2.instanceID_lo"
																									+ " AND sp1.nodeID = sp2.nodeID AND sp1.iteration = sp2.iteration and sp2.savepointName IS NULL)" 
                                                	+ ")";

	private static final String	WhereExternal											= "WHERE ev.instanceID_hi = ? AND ev.instanceID_lo = ? AND ev.dataElementID = ?";
	/**
	 * Reads only externalDataValues, newest first; binds instance hi, lo and element ID.
	 */
	static final String	SelectIsNullExternal							= "SELECT isNull_ AS value FROM externalDataValues ev " + WhereExternal + " ORDER BY createTime DESC";

	/**
	 * Joins dataElements on all three key columns to return the element's type with each external
	 * value.
	 */
	static final String	SelectValueExternal								= "SELECT isNull_, IntegerValue, BooleanValue, "
																												+ "FloatValue, StringValue, BLOBValue, de.type AS type "
																												+ "FROM dataElements de JOIN externalDataValues ev "
																												+ "ON de.instanceID_hi = ev.instanceID_hi AND de.instanceID_lo = ev.instanceID_lo "
																												+ "AND de.dataElementID = ev.dataElementID "
																												+ WhereExternal + " ORDER BY createTime DESC";

	/**
	 * Twelve parameters in column order; unlike savepoint values, the time, agent and position are
	 * stored on the value row itself.
	 */
	static final String	InsertValueExternal								= "INSERT INTO externalDataValues"
																												+ "(instanceID_hi, instanceID_lo, dataElementID,"
																												+ " createTime, agent, orgPosition, isNull_, BooleanValue,"
																												+ " IntegerValue, FloatValue, StringValue, BLOBValue)"
																												+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Despite the External suffix, the queries built with this filter read validated savepoint
	 * values from DM_Savepoint and DM_DataValue, not externalDataValues.
	 */
	private static final String	WhereValidExternal								= "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND sp.Valid = 1";
	static final String	SelectIsNullValidExternal					= "SELECT dv.isNull_ AS value FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID "
																												+ WhereValidExternal + " ORDER BY sp.createTime DESC";

	static final String	SelectValueValidExternal					= "SELECT isNull_, IntegerValue, BooleanValue, FloatValue, "
																												+ "StringValue, BLOBValue, de.type AS type "
																												+ "FROM dataElements de JOIN DM_Savepoint sp "
																												+ "ON de.instanceID_hi = sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo "
																												+ "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID AND de.dataElementID = dv.dataElementID "
																												+ WhereValidExternal + " ORDER BY sp.createTime DESC";

	static final String	SelectSavepoint										= "SELECT ID_ FROM DM_Savepoint sp " + WhereSavepoint;
	/**
	 * Binds the four savepoint keys then the name; newest first, so the first ID is the most
	 * recent savepoint with that name.
	 */
	static final String	SelectSavepointId									= SelectSavepoint + " AND sp.savepointName = ? ORDER BY sp.createTime DESC";
	/**
	 * Implicit variant with four parameters.
	 */
	static final String	SelectImplicitSavepointId					= SelectSavepoint + " AND sp.savepointName IS NULL ORDER BY sp.createTime DESC";
	/**
	 * Lists named savepoints of one node iteration oldest first; implicit savepoints are excluded
	 * by the IS NOT NULL test, and the Desc variant below returns the same list reversed.
	 */
	static final String	SelectSavepointsAsc								= "SELECT savepointName FROM DM_Savepoint sp " + WhereSavepoint
																												+ " AND savepointName IS NOT NULL ORDER BY createTime ASC";
	static final String	SelectSavepointsDesc							= "SELECT savepointName FROM DM_Savepoint sp " + WhereSavepoint
  																											+ " AND savepointName IS NOT NULL ORDER BY createTime DESC";

	/**
	 * Reusing a savepoint moves its createTime forward and resets valid to 0, so it must be
	 * validated again before WhereValid reads see it.
	 */
	static final String	UpdateSavepoint										= "UPDATE DM_Savepoint SET createTime = ?, agent = ?, orgPosition = ?, valid = 0 WHERE ID_ = ?";

	/**
	 * Binds the four savepoint keys and then the name.
	 */
	static final String	SelectSpSessionState							= "SELECT sessionState FROM DM_SessionState ss JOIN DM_Savepoint sp ON ss.savepoint_ID = sp.ID_ "
																												+ WhereSavepoint + " AND sp.savepointName = ?";
	static final String	SelectSpSessionStateImplicitSavepoint	= "SELECT sessionState FROM DM_SessionState ss JOIN DM_Savepoint sp ON ss.savepoint_ID = sp.ID_ "
																												+ WhereSavepoint + " AND sp.savepointName IS NULL";
	/**
	 * Direct lookup by savepoint ID when the caller already holds it.
	 */
	static final String	SelectSessionState								= "SELECT sessionState FROM  DM_SessionState WHERE savepoint_ID = ?";

	/**
	 * Only nine values are bound; valid is fixed at 0 in the SQL, so every new savepoint starts
	 * unvalidated.
	 */
	static final String	InsertSavepoint										= "INSERT INTO DM_Savepoint (ID_,  instanceID_hi, instanceID_lo, nodeID, iteration, createTime, agent, "
																												+ "orgPosition, savepointName, valid) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, 0)";
	static final String	InsertSessionState						= "INSERT INTO DM_SessionState (sessionState, savepoint_ID) VALUES(?, ?)";

	static final String	UpdateSessionState						= "UPDATE DM_SessionState SET sessionState = ? WHERE savepoint_ID = ?";
	static final String	DeleteSessionState						= "DELETE FROM DM_SessionState WHERE savepoint_ID = ?";

	/**
	 * The LEFT OUTER JOIN keeps a registered type with no elements and reports cnt = 0; a type
	 * missing from dataTypes yields no row at all.
	 */
	static final String	SelectDataTypeCount						= "SELECT dt.dataType, COUNT(de.dataElementID) as cnt "
																											+ "FROM dataTypes dt LEFT OUTER JOIN dataElements de ON dt.dataType = de.type "
																											+ "WHERE dt.dataType = ? " + "GROUP BY dt.dataType";
	/**
	 * isUserDefined is fixed at 1 here, and DeleteDataType only removes rows with that flag, so
	 * built-in types are never deleted by it.
	 */
	static final String	InsertDataType						= "INSERT INTO dataTypes(dataType, isUserDefined) VALUES(?, 1)";
	static final String	DeleteDataType						= "DELETE FROM dataTypes " + "WHERE dataType = ? AND isUserDefined = 1";
	static final String	InsertUDF									= "INSERT INTO userDefinedFunctions(userDefinedtype, functionName, returnType, body, implLang) VALUES(?, ?, ?, ?, ?)";
	/**
	 * Returns a single count row, 0 when the function is not defined for the type.
	 */
	static final String	ExistsUDF									= "SELECT COUNT(userDefinedtype) as cnt FROM userDefinedFunctions WHERE userDefinedtype = ? AND functionName = ?";
	static final String	DeleteUDF									= "DELETE FROM userDefinedFunctions WHERE userDefinedtype = ? AND functionName = ?";
	static final String	SelectUDF									= "SELECT returnType, body, implLang FROM userDefinedFunctions WHERE userDefinedtype = ? AND functionName = ?";

	/////////////////////// Static methods /////////////////////////
	static String selectIsNullDe( final int amount, final boolean implSavepoint )
	{
		// With amount = 3 and a named savepoint, the caller binds five keys (instance hi, lo,
		// node, iteration, name) and then one element ID per placeholder produced here, eight in
		// all; the implicit form needs seven.
		final String deIds = StringTools.repeat( "?", ",", amount );
		String ret;
		// Chooses the template whose savepoint test is IS NULL, so no name parameter is expected.
		if ( implSavepoint )
		{
			ret = String.format( SelectIsNullImplicitSavepoint, deIds );
		}
		else
		{
			ret = String.format( SelectIsNullSavepoint, deIds );
		}
		return ret;
	}

	/**
	 * valid true selects validated rows and binds three parameters (instance hi, lo, element);
	 * false selects the node's unvalidated rows and binds five, ending with node and iteration.
	 * valueCol names the single value column returned after isNull_.
	 */
	static String selectValue( final String valueCol, final boolean valid )
	{
		return String.format( SelectValue, valueCol, ( valid ? WhereValid : WhereNode ) );
	}


	/**
	 * The element IDs are written into the SQL text, not bound, so only the instance hi and lo
	 * inside the derived table are parameters.
	 */
	static String selectValidValues( final Collection<Integer> dataElementIds )
	{
		return SelectValues + StringTools.join( ", ", dataElementIds.toArray() ) + ")" + WhereValidValues;
	}


	static String selectValuesNode( final Collection<Integer> dataElementIds )
	{
		// Same as selectValidValues with the node suffix, so the caller binds instance hi, lo,
		// node and iteration.
		return SelectValues + StringTools.join( ", ", dataElementIds.toArray() ) + ")" + WhereValuesNode;
	}


	/**
	 * Data element IDs are bound first, then two values per instance in collection order; for 2
	 * elements and 3 instances that is two element IDs followed by six hi and lo values, eight in
	 * all.
	 */
	static String selectValuesForMultipleInstances( final Collection<Integer> deIds, final Collection<UUID> instIds )
	{
		final StringBuilder inClause = new StringBuilder( SelectValuesMultInsts );
		// One placeholder per data element, filling the IN list opened at the end of
		// SelectValuesMultInsts.
		inClause.append( StringTools.repeat( "?", ",", deIds.size() ) );
		inClause.append( ')' );
		// With an empty instance collection no instance condition is added, so the query covers
		// every instance holding the listed elements.
		if ( 0 < instIds.size() )
		{
			inClause.append( " AND (" );
			// Each instance contributes a parenthesised hi and lo pair, and the pairs are joined
			// by OR inside the outer parentheses.
			inClause.append( StringTools.repeat( "(spi.instanceID_hi = ? AND spi.instanceID_lo = ?)", " OR ", instIds.size() ) );
			inClause.append( ")" );
		}

		// Appended after the instance filter because this suffix closes the derived table;
		// appending it earlier would put the filter outside the subquery.
		inClause.append( WhereValidValues );
		// Ordering comes last, after the maxTime join condition, as SQL requires.
		inClause.append( OrderByInstIdDeId );

		return inClause.toString();
	}

}
