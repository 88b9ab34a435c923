/*
 * Holds the SQL text for a database-backed data manager: the blob pool, data element definitions,
 * savepoints and their values, external values, instance data containers, session state, data
 * types and user-defined functions. Most members are fixed strings with JDBC `?` placeholders. The
 * rest are templates completed by builder methods through String.format, or by String.replace for
 * the implicit-savepoint variants. Some builders ask an ExtendedConnection for dialect-specific
 * fragments. Callers bind parameters in placeholder order, and for generated statements that count
 * depends on the arguments passed to the builder.
 */
package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.util.Collection;
import java.util.Map;

/**
 * Static-only holder with package visibility; nothing here keeps state between calls, so every
 * method returns a fresh string built from its arguments.
 */
class DbDataManagerSQLHelper
{

    /**
     * Binds the hash only; a match returns the pool row's ID, hash and content, and no match means
     * that content has not been pooled yet.
     */
    static final String SelectBlobIdByHash = "SELECT ID_, hash, blob FROM DM_BlobPool WHERE hash = ?";

    /**
     * Refreshing lastStored moves the time expression that the blob cleanup delete compares
     * against, so a pool row just touched here is not removed by that delete.
     */
    static final String UpdateBlobTimeUsed = "UPDATE DM_BlobPool SET lastStored = CURRENT_TIMESTAMP WHERE ID_ = ?";

    /**
     * Binds ID_, hash and content in that order; lastStored is set by the database clock, the same
     * clock the cleanup delete compares with.
     */
    static final String InsertBlob = "INSERT INTO DM_BlobPool(ID_, hash, blob, lastStored) VALUES(?, ?, ?, CURRENT_TIMESTAMP)";

    /**
     * Binds instance high, instance low and element ID; returns the element's type and
     * user-defined type name.
     */
    static final String SelectDataElementType = "SELECT dataType, udtName"
            + " FROM dataElements de WHERE de.instanceID_hi = ? AND de.instanceID_lo = ? AND de.dataElementID = ?";

    /**
     * Builds the pool cleanup DELETE from positional arguments: %1 is the key column, %2 the
     * referencing column, %3 the pool table, %4 to %9 the six tables that reference the pool, %10
     * a connection-specific expression built from lastStored and 10000, and %11 a prefix
     * condition. A pool row goes only when none of the six tables points at it, its ID is positive
     * and the current timestamp is past %10. The UNION ALL sits inside NOT EXISTS, so one
     * referencing row in any table is enough to keep the pool row.
     */
    private static String getDeleteBlobId(ExtendedConnection con, String cond) {
        // %11 is spliced directly after WHERE and before NOT EXISTS, so it must be empty or end
        // with " AND "; anything else produces invalid SQL.
        return String.format("DELETE FROM %3$s"
                + " WHERE %11$sNOT EXISTS (SELECT %2$s FROM %4$s dv WHERE %3$s.%1$s = dv.%2$s "
                + "UNION ALL SELECT %2$s FROM %5$s edv WHERE %3$s.%1$s = edv.%2$s "
                + "UNION ALL SELECT %2$s FROM %6$s ss WHERE %3$s.%1$s = ss.%2$s "
                + "UNION ALL SELECT %2$s FROM %7$s ip WHERE %3$s.%1$s = ip.%2$s "
                + "UNION ALL SELECT %2$s FROM %8$s isp WHERE %3$s.%1$s = isp.%2$s "
                + "UNION ALL SELECT %2$s FROM %9$s ispp WHERE %3$s.%1$s = ispp.%2$s) "
                + "AND 0 < %1$s AND CURRENT_TIMESTAMP > %10$s",
                "ID_", "blob_ID", "DM_BlobPool", // DELETE 1
                "DM_DataValue", "externalDataValues", "DM_SessionState", // DeleteBlob 4
                "DM_IdcParameter", "DM_IdcSavepoint", "DM_IdcSpParameter", // DeleteBlob 7
                con.getTimeDifference("lastStored", 10000L), // DeleteBlob 10
                cond);
    }

    /**
     * Empty prefix, so the statement covers every unreferenced, expired pool row and adds no
     * placeholder of its own.
     */
    static String getDeleteBlobIdGeneral(ExtendedConnection con) {
        return getDeleteBlobId(con, "");
    }

    /**
     * The prefix makes the WHERE start with "ID_ = ? AND NOT EXISTS", so the pool ID is the first
     * parameter to bind.
     */
    static String getDeleteSpecificBlobId(ExtendedConnection con) {
        return getDeleteBlobId(con, "ID_ = ? AND ");
    }

    /**
     * %1$s takes the filter; the three fixed parameters (instance high, instance low, element ID)
     * come before the filter's own. Rows are newest first, so the first row is the latest matching
     * savepoint.
     */
    private static final String SelectIsNull = "SELECT isNull_, valid FROM DM_Savepoint sp"
            + " JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.instanceID_hi = ?"
            + " AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND %1$s ORDER BY sp.createTime DESC";

    /**
     * Has no placeholders; it is shared by the isNull query and selectValue, which both alias the
     * savepoint table as sp.
     */
    static final String WhereValid = "sp.valid = 1";

    /**
     * Binds only the three fixed parameters and reads isNull from valid savepoints.
     */
    static final String SelectIsNullValid = String.format(SelectIsNull, WhereValid);

    /**
     * Adds node ID and iteration as the fourth and fifth parameters and limits rows to invalid
     * savepoints.
     */
    static final String WhereNodeInvalid = "sp.valid = 0 AND sp.nodeID = ? AND sp.iteration = ?";

    /**
     * Binds five parameters like WhereNodeInvalid, but it does not filter on valid, so savepoints
     * of the node iteration count whatever their validity.
     */
    static final String SelectIsNullNode = String.format(SelectIsNull, "sp.nodeID = ? AND sp.iteration = ?");

    /**
     * Binds instance high, instance low, node, iteration and savepoint name, then one element ID
     * per IN-list placeholder; each row pairs an element ID with its isNull flag.
     */
    private static final String SelectIsNullSavepoint = "SELECT dv.isNull_ AS nullVal, dv.dataElementID AS id"
            + " FROM DM_Savepoint sp"
            + " JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.instanceID_hi = ?"
            + " AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName = ?"
            + " AND dv.dataElementID IN (%1$s)";

    /**
     * The replacement drops the name placeholder, leaving four fixed parameters before the element
     * IDs. It only takes effect while the template contains that exact text; if the clause is
     * reworded, replace leaves the string unchanged and the name placeholder stays.
     */
    private static final String SelectIsNullImplicitSavepoint = SelectIsNullSavepoint.replace("AND sp.savepointName = ?",
            "AND sp.savepointName IS NULL");

    /**
     * The IN list is filled with placeholders made by StringTools.repeat from "?", "," and amount.
     * The caller binds the four or five fixed parameters first, then one element ID per generated
     * placeholder; implSavepoint picks the variant without the name parameter.
     */
    static String selectIsNullDe(int amount, boolean implSavepoint) {
        final String deIds = StringTools.repeat("?", ",", amount);
        final String ret;
        if(implSavepoint) {
            ret = String.format(SelectIsNullImplicitSavepoint, deIds);
        } else {
            ret = String.format(SelectIsNullSavepoint, deIds);
        }
        return ret;
    }

    /**
     * %1$s is a column expression chosen by the caller and %2$s is the filter. The blob pool is
     * outer-joined, so values without a blob still return a row with null pool columns. Newest
     * savepoint first.
     */
    private static final String SelectValue = "SELECT de.udtName, dv.isNull_,"
            + " %1$s FROM dataElements de JOIN DM_Savepoint sp ON de.instanceID_hi"
            + " = sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo JOIN"
            + " DM_DataValue dv ON sp.ID_ = dv.savepoint_ID AND de.dataElementID = dv.dataElementID"
            + " LEFT OUTER JOIN DM_BlobPool bp ON dv.blob_ID = bp.ID_"
            + " WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ?"
            + " AND %2$s ORDER BY sp.createTime DESC";

    /**
     * With valid true the statement binds three parameters and reads valid savepoints. With false
     * it binds five and reads only invalid savepoints of that node iteration. valueCol is inserted
     * verbatim and may only use the aliases de, sp, dv and bp.
     */
    static String selectValue(String valueCol, boolean valid) {
        return String.format(SelectValue, valueCol, valid ? WhereValid : WhereNodeInvalid);
    }

    /**
     * Binds the instance ID pair and lists every element defined for that instance with its types.
     */
    static final String SelectDataElements = "SELECT dataElementID, dataType, udtName"
            + " FROM dataElements WHERE instanceID_hi = ? AND instanceID_lo = ?";

    /**
     * Binds the instance pair, element ID, data type and user-defined type name, in that order.
     */
    static final String InsertDataElement = "INSERT INTO dataElements(instanceID_hi, instanceID_lo, dataElementID, dataType, udtName)"
            + " VALUES(?, ?, ?, ?, ?)";

    static final String DeleteDataElement = "DELETE FROM dataElements "
            + " WHERE instanceID_hi = ? AND instanceID_lo = ? AND dataElementID = ?";

    /**
     * Full write history of one element, newest first, with savepoint metadata; the blob column is
     * the pool hash, not the content.
     */
    static final String SelectValuesDe = "SELECT sp.nodeID, sp.iteration, sp.createTime, sp.agent,"
            + " sp.orgPosition, sp.valid, dv.isNull_, dv.BooleanValue, dv.IntegerValue, dv.FloatValue,"
            + " dv.StringValue, dv.uriValue, bp.hash AS blob FROM"
            + " DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID LEFT OUTER JOIN DM_BlobPool bp"
            + " ON dv.blob_ID = bp.ID_"
            + " WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ?"
            + " ORDER BY sp.createTime DESC";

    /**
     * Same history for externally written values, whose time, agent and position are stored on the
     * value row itself; blob again carries the hash.
     */
    static final String SelectExternalValuesDe = "SELECT edv.createTime, edv.agent, edv.orgPosition,"
            + " edv.isNull_, edv.BooleanValue, edv.IntegerValue, edv.FloatValue, edv.StringValue, edv.uriValue,"
            + " bp.hash AS blob FROM externalDataValues edv LEFT OUTER JOIN DM_BlobPool bp ON edv.blob_ID = bp.ID_"
            + " WHERE instanceID_hi = ? AND instanceID_lo = ? AND dataElementID = ? ORDER BY createTime DESC";

    /**
     * Removes element definitions only; the instance's savepoints are removed by
     * DeleteSavepointsInstance.
     */
    static final String DeleteInstance = "DELETE FROM dataElements "
            + " WHERE instanceID_hi = ? AND instanceID_lo = ?";

    static final String DeleteSavepointsInstance = "DELETE FROM DM_Savepoint"
            + " WHERE instanceID_hi = ? AND instanceID_lo = ?";

    /**
     * The container ID is supplied by the caller, and the other DM_Idc tables reference it through
     * idc_ID.
     */
    static final String InsertDataContainer = "INSERT INTO DM_InstanceDataContainer("
            + "ID_, instanceLogId_hi, instanceLogId_lo, instanceId_hi, instanceId_lo,"
            + "nodeId, nodeIteration, readOnly, isIdc)"
            + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Binds eleven values; blob_ID refers to a pool row, which keeps that row from the cleanup
     * delete while this parameter exists.
     */
    static final String InsertDataContainerParams = "INSERT INTO DM_IdcParameter("
            + "idc_ID, paramName, inputParam, dataType, BooleanValue, IntegerValue, FloatValue,"
            + " StringValue, uriValue, blob_ID, udtType)"
            + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    static final String InsertDataContainerUa = "INSERT INTO DM_IdcUserAttribute(idc_ID, uaKey, uaValue)"
            + " VALUES(?, ?, ?)";

    static final String InsertDataContainerPd = "INSERT INTO DM_IdcPlugin(idc_ID, pluginID, pluginExtensionPointID, dataKey,"
            + " dataValue)"
            + " VALUES(?, ?, ?, ?, ?)";

    /**
     * The savepoint ID is supplied by the caller because DM_IdcSpParameter rows reference it
     * through sp_ID.
     */
    static final String InsertDataContainerSp = "INSERT INTO DM_IdcSavepoint(ID_, idc_ID, savepointName, blob_ID)"
            + " VALUES(?, ?, ?, ?)";

    /**
     * blob_ID here is one of the six references the pool cleanup checks.
     */
    static final String InsertDataContainerSpParam = "INSERT INTO DM_IdcSpParameter(sp_ID, paramName,"
            + " dataType, BooleanValue, IntegerValue, FloatValue, StringValue, uriValue, blob_ID, udtType)"
            + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Containers are looked up by the instance log ID pair, not by the instance ID pair they also
     * store.
     */
    static final String SelectDataContainer = "SELECT ID_, instanceId_hi, instanceId_lo,"
            + " nodeId, nodeIteration, readOnly, isIdc FROM DM_InstanceDataContainer"
            + " WHERE instanceLogId_hi = ? AND instanceLogId_lo = ?";


    static final String SelectDataContainerId =
            "SELECT ID_ FROM DM_InstanceDataContainer WHERE instanceLogId_hi = ? AND instanceLogId_lo = ?";


    /**
     * Returns pool content rather than the hash, and aliases udtType as udtName so rows carry the
     * same column name as the value queries.
     */
    static final String SelectDataContainerParams = "SELECT p.paramName, p.inputParam,"
            + " p.dataType, p.udtType AS udtName, p.BooleanValue, p.IntegerValue, p.FloatValue, p.StringValue,"
            + " p.uriValue, bp.blob"
            + " FROM DM_IdcParameter p"
            + " JOIN DM_InstanceDataContainer d ON p.idc_ID = d.ID_"
            + " LEFT OUTER JOIN DM_BlobPool bp ON p.blob_ID = bp.ID_"
            + " WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ?";

    /**
     * The RIGHT JOIN keeps the container row even without user attributes, leaving those columns
     * null, and the LEFT JOIN does the same for plugin data. Both join only on the container, so
     * each attribute row pairs with each plugin row: two attributes and three plugin entries give
     * six rows. Row counts therefore do not equal attribute or plugin counts.
     */
    static final String SelectDataContainerUaPd = "SELECT u.uaKey, u.uaValue, p.pluginID,"
            + " p.pluginExtensionPointID, p.dataKey, p.dataValue"
            + " FROM DM_IdcUserAttribute u"
            + " RIGHT JOIN DM_InstanceDataContainer d ON u.idc_ID = d.ID_"
            + " LEFT JOIN DM_IdcPlugin p ON p.idc_ID = d.ID_"
            + " WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ?";

    /**
     * Ordered by savepoint ID, the same key the savepoint parameter query below sorts on, so both
     * result sets come back in matching order.
     */
    static final String SelectDataContainerSp = "SELECT s.ID_, s.savepointName, bp.blob"
            + " FROM DM_IdcSavepoint s"
            + " JOIN DM_InstanceDataContainer d ON s.idc_ID = d.ID_"
            + " LEFT OUTER JOIN DM_BlobPool bp ON s.blob_ID = bp.ID_"
            + " WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ?"
            + " ORDER BY s.ID_";

    /**
     * Same as SelectDataContainerSp but also reads the sessionState column of the savepoint row.
     */
    @Deprecated
    static final String SelectDataContainerSpBm = "SELECT s.ID_, s.savepointName, bp.blob, s.sessionState"
            + " FROM DM_IdcSavepoint s"
            + " JOIN DM_InstanceDataContainer d ON s.idc_ID = d.ID_"
            + " LEFT OUTER JOIN DM_BlobPool bp ON s.blob_ID = bp.ID_"
            + " WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ?"
            + " ORDER BY s.ID_";

    /**
     * Sorted by sp_ID so parameters arrive grouped per savepoint, in the order of
     * SelectDataContainerSp.
     */
    static final String SelectDataContainerSpParams = "SELECT p.sp_ID, p.paramName, p.dataType,"
            + " p.udtType AS udtName, p.BooleanValue, p.IntegerValue, p.FloatValue, p.StringValue,"
            + " p.uriValue, bp.blob FROM DM_IdcSpParameter p JOIN DM_IdcSavepoint s ON p.sp_ID = s.ID_"
            + " JOIN DM_InstanceDataContainer d"
            + " ON s.idc_ID = d.ID_ LEFT OUTER JOIN DM_BlobPool bp ON p.blob_ID = bp.ID_"
            + " WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ?"
            + " ORDER BY p.sp_ID";

    /**
     * Removes the container row by its own ID; the four child deletes below take the same ID
     * through idc_ID.
     */
    static final String DeleteDataContainer = "DELETE FROM DM_InstanceDataContainer"
            + " WHERE ID_ = ?";

    static final String DeleteDataContainerParams = "DELETE FROM DM_IdcParameter"
            + " WHERE idc_ID = ?";

    static final String DeleteDataContainerSp = "DELETE FROM DM_IdcSavepoint"
            + " WHERE idc_ID = ?";

    static final String DeleteDataContainerPd = "DELETE FROM DM_IdcPlugin"
            + " WHERE idc_ID = ?";

    static final String DeleteDataContainerUa = "DELETE FROM DM_IdcUserAttribute"
            + " WHERE idc_ID = ?";

    /**
     * Binds savepoint ID and element ID; a row means that savepoint holds a value for the element,
     * returned with the savepoint's validity and the value's pool reference.
     */
    static final String SelectHasWrittenNodeDe = "SELECT sp.valid, dv.blob_ID FROM DM_Savepoint sp"
            + " JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID"
            + " WHERE sp.ID_ = ? AND dv.dataElementID = ?";

    /**
     * Lists every element written in one savepoint with its validity and pool reference.
     */
    static final String SelectHasWrittenNode = "SELECT sp.valid, dv.dataElementID, dv.blob_ID FROM DM_Savepoint sp "
            + "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID "
            + "WHERE sp.ID_ = ?";

    /**
     * The first seven columns and the two keys appear in the same order as in UpdateValue, so the
     * same binding sequence fills either statement.
     */
    static final String InsertValue = "INSERT INTO DM_DataValue(isNull_, BooleanValue,"
            + " IntegerValue, FloatValue, StringValue, uriValue, blob_ID,"
            + " savepoint_ID, dataElementID)"
            + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Matched by savepoint and element, so the statement changes at most the value row stored
     * under that pair.
     */
    static final String UpdateValue = "UPDATE DM_DataValue SET isNull_ = ?, BooleanValue = ?,"
            + " IntegerValue = ?, FloatValue = ?, StringValue = ?, uriValue = ?, blob_ID = ?"
            + " WHERE savepoint_ID = ? AND dataElementID = ?";

    /**
     * Binds instance pair, element, node, iteration and then the valid flag as a sixth value, so
     * one statement serves both valid and invalid savepoints.
     */
    static final String SelectValueNode = "SELECT de.dataType, de.udtName, dv.isNull_, dv.BooleanValue,"
            + " dv.IntegerValue, dv.FloatValue, dv.StringValue, dv.uriValue, bp.blob"
            + " FROM dataElements de"
            + " JOIN DM_Savepoint sp ON de.instanceID_hi = sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo"
            + " JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID AND de.dataElementID = dv.dataElementID"
            + " LEFT OUTER JOIN DM_BlobPool bp ON dv.blob_ID = bp.ID_"
            + " WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ?"
            + " AND sp.nodeID = ? AND sp.iteration = ? AND sp.valid = ?";

    /**
     * Template: the inner query finds, per element and instance, the latest createTime among
     * savepoints matching instance filter %1, element list %2 and condition %3. The outer joins
     * fetch the value stored at that time with its type and pool content, and %4 is appended
     * verbatim after the last join. Element IDs are inlined as literals, so only the placeholders
     * in %1 and %3 are bound.
     */
    private static final String SELECT_VALUES = "SELECT de.instanceID_hi, de.instanceID_lo, de.dataElementID,"
            + " de.dataType, de.udtName, dv.isNull_, dv.BooleanValue, dv.IntegerValue, dv.FloatValue, dv.StringValue,"
            + " dv.uriValue, bp.blob"
            + " FROM (SELECT MAX(spi.createTime) AS crTime, dvi.dataElementID, spi.instanceID_hi, spi.instanceID_lo"
            + " FROM DM_Savepoint spi JOIN DM_DataValue dvi ON spi.ID_ = dvi.savepoint_ID"
            + " WHERE (%1$s) AND dvi.dataElementID IN (%2$s) AND %3$s"
            + " GROUP BY dvi.dataElementID, spi.instanceID_hi, spi.instanceID_lo) maxTime"
            + " JOIN DM_Savepoint sp ON maxTime.crTime = sp.createTime AND maxTime.instanceID_hi = sp.instanceID_hi AND maxTime.instanceID_lo = sp.instanceID_lo"
            + " JOIN DM_DataValue dv ON maxTime.dataElementID = dv.dataElementID AND sp.ID_ = dv.savepoint_ID"
            + " JOIN dataElements de ON sp.instanceID_hi = de.instanceID_hi AND sp.instanceID_lo = de.instanceID_lo AND dv.dataElementID = de.dataElementID"
            + " LEFT OUTER JOIN DM_BlobPool bp ON dv.blob_ID = bp.ID_%4$s";
    /**
     * Template: CTE mt keeps the latest valid createTime per instance and element for filter %1
     * and element list %2, and da loads those values with pool content. The first branch returns
     * full values flagged sizeValid 1 for elements in %3 or rows matching %4. The second returns
     * the same keys with value columns nulled and sizeValid 0 for rows matching %5. Only %1
     * carries placeholders, and the result is sorted by instance and element.
     */
    private static final String SELECT_VALID_VALUES_SIZES =
            "WITH mt (maxTime, instHi, instLo, deId) AS ("
                    + "SELECT MAX(spi.createTime), spi.instanceID_hi, spi.instanceID_lo, "
                    + "dvi.dataElementID "
                    + "FROM "
                    + "DM_Savepoint spi JOIN DM_DataValue "
                    + "dvi ON spi.ID_=dvi.savepoint_ID "
                    + "WHERE (%1$s) AND dvi.dataElementID IN (%2$s) "
                    + "AND spi.valid=1 "
                    + "GROUP BY dvi.dataElementID, spi.instanceID_hi, spi.instanceID_lo"
                    + "), "
                    + "da (crTime, instHi, instLo, deId, udtName, isNull_, BooleanValue, "
                    + "IntegerValue, FloatValue, StringValue, uriValue, blob) AS ("
                    + "SELECT "
                    + "sp.createTime, de.instanceID_hi, de.instanceID_lo, "
                    + "de.dataElementID, de.udtName, dv.isNull_, dv.BooleanValue, dv.IntegerValue, dv.FloatValue, "
                    + "dv.StringValue, dv.uriValue, bp.blob "
                    + "FROM "
                    + "mt "
                    + "JOIN "
                    + "DM_Savepoint sp ON "
                    + "mt.maxTime=sp.createTime AND mt.instHi=sp.instanceID_hi AND "
                    + "mt.instLo=sp.instanceID_lo "
                    + "JOIN "
                    + "DM_DataValue dv ON "
                    + "mt.deId=dv.dataElementID "
                    + "AND sp.ID_=dv.savepoint_ID "
                    + "JOIN "
                    + "dataElements de ON "
                    + "sp.instanceID_hi=de.instanceID_hi AND "
                    + "sp.instanceID_lo=de.instanceID_lo AND "
                    + "dv.dataElementID=de.dataElementID "
                    + "LEFT OUTER JOIN DM_BlobPool bp ON dv.blob_ID=bp.ID_"
                    + ")"
                    + " (SELECT"
                    + " da.instHi, da.instLo, da.deId, da.udtName, da.isNull_, da.BooleanValue, da.IntegerValue,"
                    + " da.FloatValue, da.StringValue, da.uriValue, da.blob, 1 AS sizeValid"
                    + " FROM da WHERE"
                    + " da.deId IN (%3$s)"
                    + " OR (%4$s)"
                    + " UNION ALL SELECT"
                    + " da.instHi, da.instLo, da.deId, da.udtName, da.isNull_, null, null, null, null,"
                    + " null, null, 0 AS sizeValid"
                    + " FROM da WHERE %5$s"
                    + ") %6$s"
                    + "ORDER BY instHi, instLo, deId";

    /**
     * Has no placeholders, so nothing extra is bound after the instance pair.
     */
    private static final String VALID_VALUES_CONDITION = "spi.valid = 1";

    /**
     * Its two placeholders come after the instance pair, so the bind order is instance high,
     * instance low, node, iteration.
     */
    private static final String NODE_VALUES_CONDITION = "spi.nodeID = ? AND spi.iteration = ?";

    /**
     * Fixes the instance filter to one ID pair, joins the element IDs with ", " into the literal
     * IN list, and leaves the trailing clause empty, so the result is unsorted.
     */
    private static String prepareValuesForInstance(Collection<Integer> dataElementIds, String condition) {
        return String.format(SELECT_VALUES, "spi.instanceID_hi = ? AND spi.instanceID_lo = ?",
                StringTools.join(", ", dataElementIds.toArray()), condition, "");
    }

    /**
     * Latest valid value per requested element of one instance; binds two parameters.
     */
    static String selectValidValues(Collection<Integer> dataElementIds) {
        return prepareValuesForInstance(dataElementIds, VALID_VALUES_CONDITION);
    }

    /**
     * Latest value per requested element written in one node iteration, regardless of validity;
     * binds four parameters.
     */
    static String selectValuesNode(Collection<Integer> dataElementIds) {
        return prepareValuesForInstance(dataElementIds, NODE_VALUES_CONDITION);
    }

    /**
     * Each instance adds a parenthesized pair of placeholders joined with OR, so the caller binds
     * high and low for each instance in turn; rows are sorted by instance and element.
     */
    @Deprecated(since = "16.0.0", forRemoval = true)
    static String selectValuesForMultipleInstances(Collection<Integer> deIds, int instIdAmount) {

        String instSel;
        if(1 > instIdAmount) {
            instSel = "";
        } else {
            instSel = StringTools.repeat("(spi.instanceID_hi = ? AND spi.instanceID_lo = ?)", " OR ", instIdAmount);
        }
        return String.format(SELECT_VALUES, instSel, StringTools.join(", ", deIds.toArray()),
                VALID_VALUES_CONDITION, " ORDER BY de.instanceID_hi, de.instanceID_lo, de.dataElementID");
    }

    /**
     * Builds the size-aware multi-instance query from a map of element ID to data type and
     * optional size limit. No instances gives the filter TRUE, otherwise one placeholder pair per
     * instance. Elements without a limit go into the unconditional list, and limited ones into
     * matching below and above terms. Example: {5 → (STRING, 100), 8 → (other, null)} gives all
     * "5,8", noLimit "8", below "da.deId=5 AND 100>=" plus the string length expression, and above
     * the same with "<".
     */
    static String selectValuesForMultipleInstances(ExtendedConnection eCon,
            Map<Integer, Pair<ProcessConstants.AdeptDataType, Long>> deIds, int instIdAmount) {

        String instSel;
        if(1 > instIdAmount) {
            instSel = "TRUE";
        } else {
            instSel = StringTools.repeat("(spi.instanceID_hi=? AND spi.instanceID_lo=?)", " OR ", instIdAmount);
        }

        StringBuilder all = new StringBuilder();
        StringBuilder noLimit = new StringBuilder();
        StringBuilder belowLimit = new StringBuilder();
        StringBuilder aboveLimit = new StringBuilder();

        // The boolean picks the connection's length expression for the string column or for the
        // blob column of da.
        final String stringLen = eCon.getLengthFunction(true, "da.StringValue");
        final String udtLen = eCon.getLengthFunction(false, "da.blob");
        // Map iteration order only sets the order of the list entries and OR terms, which does not
        // change the result.
        for(Map.Entry<Integer, Pair<ProcessConstants.AdeptDataType, Long>> deId : deIds.entrySet()) {
            all.append(deId.getKey().intValue()).append(',');
            // A null limit means the element's full value is always returned.
            if(null != deId.getValue().getSecond()) { // has size limit
                StringBuilder step = new StringBuilder("da.deId=");
                step.append(deId.getKey().intValue()).append(" AND ");
                step.append(deId.getValue().getSecond().longValue());

                // The same "da.deId=N AND limit" prefix goes into both builders, so a value
                // exactly at its limit passes through >= and is returned in full.
                belowLimit.append(step).append(">=");
                aboveLimit.append(step).append("<");

                // Only STRING measures the string column; every other type measures the blob
                // column.
                if(ProcessConstants.AdeptDataType.STRING == deId.getValue().getFirst()) {
                    step = new StringBuilder(stringLen);
                } else {
                    step = new StringBuilder(udtLen);
                }
                // Each term ends with " OR " so the next element's term can follow; the last one
                // is trimmed after the loop.
                step.append(" OR ");
                belowLimit.append(step);
                aboveLimit.append(step);
            } else {
                noLimit.append(deId.getKey().intValue()).append(',');
            }
        }

        // delete last comma from list
        all.deleteCharAt(all.length() - 1);
        // The preceding removal of the last comma requires deIds to be non-empty, since an empty
        // map makes that index -1 and deleteCharAt throws StringIndexOutOfBoundsException. An
        // empty noLimit becomes "NULL", giving IN (NULL), which matches no row but keeps the SQL
        // valid.
        if(0 < noLimit.length()) {
            noLimit.deleteCharAt(noLimit.length() - 1);
        } else {
            noLimit.append("NULL");
        }

        // delete last " OR " or fill with constant 1=0, otherwise it is invalid SQL
        if(0 >= belowLimit.length()) {
            // 1=0 is always false, so with no size-limited elements only the noLimit list can
            // select rows and the sizeValid 0 branch is empty.
            belowLimit.append("1=0");
            aboveLimit.append("1=0");
        } else {
            // Removes the trailing " OR ". Both builders receive one term per limited element, so
            // checking only belowLimit's length covers both.
            belowLimit.delete(belowLimit.length() - 4, belowLimit.length());
            aboveLimit.delete(aboveLimit.length() - 4, aboveLimit.length());
        }

        // Arguments fill %1 to %6 in order; %6 is empty, so the ORDER BY follows the closing
        // parenthesis directly.
        return String.format(SELECT_VALID_VALUES_SIZES, instSel, all.toString(),
                noLimit.toString(), belowLimit.toString(), aboveLimit.toString(), "");
    }

    /**
     * Four parameters: instance high, instance low, node ID and iteration, with the savepoint
     * table aliased sp.
     */
    private static final String WhereSavepoint = "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ?"
            + " AND sp.nodeID = ? AND sp.iteration = ?";

    /**
     * Marks the named savepoint of a node iteration valid; binds the four savepoint keys and then
     * the name.
     */
    static final String ValidateSavepoint = "UPDATE DM_Savepoint SET valid = 1 "
            + "WHERE instanceID_hi = ? AND instanceID_lo = ? AND nodeID = ? AND iteration = ? AND savepointName = ?";

    /**
     * Same as ValidateSavepoint for the unnamed savepoint, so only four parameters are bound.
     */
    static final String ValidateImplicitSavepoint = "UPDATE DM_Savepoint SET valid = 1 "
            + "WHERE instanceID_hi = ? AND instanceID_lo = ? AND nodeID = ? AND iteration = ? AND savepointName IS NULL";

    static final String DeleteInvalidValue = "DELETE FROM DM_DataValue WHERE savepoint_ID = ? AND dataElementID = ?";

    /**
     * Template: %1$s completes the savepointName test. Bind the four savepoint keys, then the
     * element ID, then the name only in the "= ?" variant. It returns the invalid value's
     * savepoint, type and pool reference.
     */
    private static final String SelectBlobId_InvalidValueNodeTempl = "SELECT dv.savepoint_ID, de.dataType, dv.blob_ID"
            + " FROM DM_DataValue dv"
            + " JOIN DM_Savepoint sp ON dv.savepoint_ID = sp.ID_"
            + " JOIN dataElements de ON sp.instanceID_hi = de.instanceID_hi AND sp.instanceID_lo = de.instanceID_lo"
            + " AND dv.dataElementID = de.dataElementID "
            + WhereSavepoint
            + " AND dv.dataElementID = ? AND valid = 0 AND savepointName %1$s";
    static final String SelectBlobId_InvalidValueNodeImplSp = String.format(SelectBlobId_InvalidValueNodeTempl, "IS NULL");
    static final String SelectBlobId_InvalidValueNodeSp = String.format(SelectBlobId_InvalidValueNodeTempl, "= ?");

    /**
     * Removes every invalid savepoint of the node iteration, whatever its name.
     */
    static final String DeleteInvalidSavepointsNode = "DELETE FROM DM_Savepoint "
            + " WHERE instanceID_hi = ? AND instanceID_lo = ? AND nodeID = ? AND iteration = ? AND valid = 0";

    /**
     * Deletes invalid savepoints of the same node iteration created strictly after the named one;
     * the named savepoint itself stays. The scalar subquery must yield at most one row. If no
     * savepoint has that name, the comparison is against NULL and nothing is deleted.
     */
    static final String DeleteInvalidUntilSavepoint = "DELETE FROM DM_Savepoint WHERE ID_ IN (SELECT ID_ FROM DM_Savepoint sp1"
            + " WHERE sp1.instanceID_hi = ? AND sp1.instanceID_lo = ? AND sp1.nodeID = ? AND sp1.iteration = ?"
            + " AND sp1.valid = 0 AND sp1.createTime > (SELECT sp2.createTime FROM DM_Savepoint sp2 WHERE sp1.instanceID_hi = sp2.instanceID_hi"
            + " AND sp1.instanceID_lo = sp2.instanceID_lo AND sp1.nodeID = sp2.nodeID AND sp1.iteration = sp2.iteration and sp2.savepointName = ?))";
    /**
     * Same replace approach as the implicit isNull query: it only works while the template holds
     * that exact text.
     */
    static final String DeleteInvalidUntilImplicitSavepoint = DeleteInvalidUntilSavepoint.replace("sp2.savepointName = ?",
            "sp2.savepointName IS NULL");

    /**
     * Three parameters: instance high, instance low and element ID.
     */
    private static final String WhereExternal = "WHERE ev.instanceID_hi = ? AND ev.instanceID_lo = ?"
            + " AND ev.dataElementID = ?";
    /**
     * Newest external value first, so the first row gives the current null state.
     */
    static final String SelectIsNullExternal = "SELECT isNull_ AS nullVal FROM externalDataValues ev"
            + " " + WhereExternal + " ORDER BY createTime DESC";
    /**
     * Joins the element definition to return its type with the latest external value; pool content
     * is outer-joined and null when the value has no blob.
     */
    static final String SelectValueExternal = "SELECT ev.isNull_, ev.BooleanValue, ev.IntegerValue, ev.FloatValue,"
            + " ev.StringValue, ev.uriValue, bp.blob, de.dataType, de.udtName"
            + " FROM dataElements de"
            + " JOIN externalDataValues ev ON de.instanceID_hi = ev.instanceID_hi"
            + " AND de.instanceID_lo = ev.instanceID_lo AND de.dataElementID = ev.dataElementID"
            + " LEFT OUTER JOIN DM_BlobPool bp ON ev.blob_ID = bp.ID_"
            + " " + WhereExternal + " ORDER BY createTime DESC";
    /**
     * Unlike pool inserts, createTime is bound by the caller rather than taken from the database
     * clock.
     */
    static final String InsertValueExternal = "INSERT INTO externalDataValues(instanceID_hi,"
            + " instanceID_lo, dataElementID, createTime, agent, orgPosition, isNull_, BooleanValue,"
            + " IntegerValue, FloatValue, StringValue, uriValue, blob_ID)"
            + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Filters savepoint values, not external ones, on the instance pair, element ID and valid
     * savepoints.
     */
    private static final String WhereValidExternal = "WHERE sp.instanceID_hi = ?"
            + " AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND sp.Valid = 1";
    /**
     * Newest valid savepoint first; binds three parameters.
     */
    static final String SelectIsNullValidExternal = "SELECT dv.isNull_ AS nullVal FROM DM_Savepoint sp"
            + " JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID"
            + " " + WhereValidExternal + " ORDER BY sp.createTime DESC";
    static final String SelectValueValidExternal = "SELECT dv.isNull_, dv.BooleanValue,"
            + " dv.IntegerValue, dv.FloatValue, dv.StringValue, dv.uriValue, bp.blob, de.dataType,de.udtName"
            + " FROM dataElements de"
            + " JOIN DM_Savepoint sp ON de.instanceID_hi = sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo"
            + " JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID AND de.dataElementID = dv.dataElementID"
            + " LEFT OUTER JOIN DM_BlobPool bp ON dv.blob_ID = bp.ID_"
            + " " + WhereValidExternal + " ORDER BY sp.createTime DESC";

    
    /**
     * Returns every savepoint ID of the node iteration, named or not, in no defined order.
     */
    static final String SelectSavepoint = "SELECT ID_ FROM DM_Savepoint sp"
            + " " + WhereSavepoint;

    /**
     * Newest first, so the first row is the latest savepoint with that name; binds five
     * parameters.
     */
    static final String SelectSavepointId = "SELECT ID_ FROM DM_Savepoint sp"
            + " " + WhereSavepoint + " AND sp.savepointName = ? ORDER BY sp.createTime DESC";

    static final String SelectImplicitSavepointId = "SELECT ID_ FROM DM_Savepoint sp"
            + " " + WhereSavepoint + " AND sp.savepointName IS NULL ORDER BY sp.createTime DESC";

    /**
     * Only named savepoints, oldest first; SelectSavepointsDesc returns the same set newest first.
     */
    static final String SelectSavepointsAsc = "SELECT savepointName FROM DM_Savepoint sp"
            + " " + WhereSavepoint + " AND savepointName IS NOT NULL ORDER BY createTime ASC";

    static final String SelectSavepointsDesc = "SELECT savepointName FROM DM_Savepoint sp"
            + " " + WhereSavepoint + " AND savepointName IS NOT NULL ORDER BY createTime DESC";

    /**
     * Rewriting a savepoint resets valid to 0, so it must be validated again with
     * ValidateSavepoint or ValidateImplicitSavepoint.
     */
    static final String UpdateSavepoint = "UPDATE DM_Savepoint SET createTime = ?,"
            + " agent = ?, orgPosition = ?, valid = 0 WHERE ID_ = ?";

    /**
     * The outer join leaves the blob null when the session state row has no pool entry; binds the
     * four savepoint keys and then the name.
     */
    static final String SelectSpSessionState = "SELECT bp.blob FROM DM_SessionState ss"
            + " JOIN DM_Savepoint sp ON ss.savepoint_ID = sp.ID_"
            + " LEFT OUTER JOIN DM_BlobPool bp ON ss.blob_ID = bp.ID_"
            + " WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ?"
            + " AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName = ?";

    @Deprecated
    static final String SelectSpSessionStateBm = "SELECT bp.blob, ss.sessionState FROM DM_SessionState ss"
            + " JOIN DM_Savepoint sp ON ss.savepoint_ID = sp.ID_"
            + " LEFT OUTER JOIN DM_BlobPool bp ON ss.blob_ID = bp.ID_"
            + " WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ?"
            + " AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName = ?";

    /**
     * Same as SelectSpSessionState for the unnamed savepoint, binding four parameters.
     */
    static final String SelectSpSessionStateImplicitSavepoint = "SELECT bp.blob FROM DM_SessionState ss"
            + " JOIN DM_Savepoint sp ON ss.savepoint_ID = sp.ID_"
            + " LEFT OUTER JOIN DM_BlobPool bp ON ss.blob_ID = bp.ID_"
            + " WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ?"
            + " AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName IS NULL";

    @Deprecated
    static final String SelectSpSessionStateImplicitSavepointBm = "SELECT bp.blob, ss.sessionState FROM DM_SessionState ss"
            + " JOIN DM_Savepoint sp ON ss.savepoint_ID = sp.ID_"
            + " LEFT OUTER JOIN DM_BlobPool bp ON ss.blob_ID = bp.ID_"
            + " WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ?"
            + " AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName IS NULL";

    /**
     * Returns the pool reference held by a savepoint's session state, one of the six references
     * the cleanup delete checks.
     */
    static final String SelectBlobIdOfSessionState = "SELECT ss.blob_ID FROM DM_SessionState ss"
            + " WHERE ss.savepoint_ID = ?";

    /**
     * Binds nine values, with the ID supplied by the caller; every new savepoint starts invalid
     * until it is validated.
     */
    static final String InsertSavepoint = "INSERT INTO DM_Savepoint (ID_, "
            + " instanceID_hi, instanceID_lo, nodeID, iteration, createTime, agent, orgPosition,"
            + " savepointName, valid)"
            + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, 0)";

    static final String InsertSessionState = "INSERT INTO DM_SessionState"
            + " (savepoint_ID, blob_ID)"
            + " VALUES(?, ?)";

    static final String UpdateSessionState = "UPDATE DM_SessionState SET"
            + " blob_ID = ? WHERE savepoint_ID = ?";

    static final String DeleteSessionState = "DELETE FROM DM_SessionState"
            + " WHERE savepoint_ID = ?";

    /**
     * The outer join keeps an existing type with a count of 0 when no element uses it; a type
     * missing from dataTypes returns no row.
     */
    static final String SelectDataTypeCount =
            "SELECT dt.dataType, COUNT(de.dataElementID) as cnt FROM dataTypes dt"
                    + " LEFT OUTER JOIN dataElements de ON dt.dataType = de.udtName"
                    + " WHERE dt.dataType = ? GROUP BY dt.dataType";

    /**
     * Every type added here is flagged user-defined, which is the only kind DeleteDataType
     * removes.
     */
    static final String InsertDataType =
            "INSERT INTO dataTypes(dataType, isUserDefined) VALUES(?, 1)";

    static final String DeleteDataType =
            "DELETE FROM dataTypes WHERE dataType = ? AND isUserDefined = 1";

    static final String InsertUDF =
            "INSERT INTO userDefinedFunctions(userDefinedtype, functionName, returnType, body, implLang)"
                    + " VALUES(?, ?, ?, ?, ?)";

    /**
     * The count is 0 or more for the type and function name pair; a positive count means the
     * function exists.
     */
    static final String ExistsUDF = "SELECT COUNT(userDefinedtype) as cnt FROM userDefinedFunctions"
            + " WHERE userDefinedtype = ? AND functionName = ?";

    static final String DeleteUDF =
            "DELETE FROM userDefinedFunctions WHERE userDefinedtype = ? AND functionName = ?";

    static final String SelectUDF =
            "SELECT returnType, body, implLang FROM userDefinedFunctions"
                    + " WHERE userDefinedtype = ? AND functionName = ?";

}
