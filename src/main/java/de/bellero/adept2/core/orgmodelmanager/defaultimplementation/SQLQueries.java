/*
 * Holds the SQL text of the org model manager as String.format templates. The %s and %n$s slots
 * take table and column names, and in several statements raw ids via %d and trailing clause
 * fragments; ? marks are left for JDBC bind parameters. Only the login query is built per call,
 * because its length depends on how many hash algorithms are in use. The dynamic policy script
 * statements are built once, at class initialisation, from the table name in SQLTableNames, so
 * changing that field later does not alter them.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.List;

class SQLQueries
{

    /*------- Model Explorer Queries -------*/

    static final String ModelExplorer_cacheAttributes = "SELECT me.id_, me.attrName, me.dataType, me.sizeHint, me.readOnly, mp.omExtension, mp.mappedTo, mp.writeBack FROM %1$s me LEFT OUTER JOIN %2$s mp ON me.id_ = mp.id_ ORDER BY me.id_, mp.priority";

    static final String ModelChangeOperations_insertAttributeMeta = "INSERT INTO %1$s (id_, attrName, dataType, sizeHint, readOnly) VALUES (?, ?, ?, ?, ?)";

    static final String ModelChangeOperations_insertAttributeMap = "INSERT INTO %1$s (id_, omExtension, mappedTo, priority, writeBack) VALUES (?, ?, ?, ?, ?)";

    /**
     * Resolves the attribute id by name through a subquery on the meta table (%2$s), while %1$s is
     * the mapping table. Bind order is mappedTo, priority, writeBack, omExtension, attrName. This
     * differs from the id-based variant, whose order is priority, mappedTo, writeBack, id,
     * omExtension.
     */
    static final String ModelChangeOperations_modifyAttributeMapName = "UPDATE %1$s SET mappedTo = ?, priority = ?, writeBack = ? WHERE omExtension = ? AND id_ = (SELECT id_ FROM %2$s WHERE attrName = ?)";

    static final String ModelChangeOperations_modifyAttributeMapId = "UPDATE %1$s SET priority = ?, mappedTo = ?, writeBack = ? WHERE id_ = ? AND omExtension = ?";

    static final String ModelChangeOperations_getId = "SELECT id_, readOnly FROM %1$s WHERE attrName = ?";

    static final String ModelChangeOperations_getAttributeMap = "SELECT id_, omExtension, writeBack, priority FROM %1$s WHERE id_ = ? ORDER BY priority";

    static final String ModelChangeOperations_deleteAttributeMeta = "DELETE FROM %1$s WHERE attrName = '%2$s'";

    static final String ModelExplorer_checkEntity = "SELECT id, enabled FROM %s WHERE id = ?";

    static final String ModelExplorer_getEntity = "SELECT * FROM %s WHERE id = ?";

    /**
     * The second %s is pasted directly after the table name, so it must be empty or begin with a
     * space, as a WHERE clause would.
     */
    static final String ModelExplorer_getEntityCount = "SELECT count(*) FROM %s%s";

    static final String ModelExplorer_checkRelationNM = "SELECT * FROM %s WHERE %s = ? AND %s = ?";

    /**
     * Positional slots are reused: %4$s and %5$s are the two relation columns, used in both the
     * joins and the filter. A match therefore also requires both linked entities to have enabled =
     * 1.
     */
    static final String ModelExplorer_checkRelationNM_exclDis = "SELECT * FROM %1$s R JOIN %2$s E1 ON R.%4$s = E1.id JOIN %3$s E2 ON R.%5$s = E2.id WHERE R.%4$s = ? AND R.%5$s = ? AND E1.enabled = 1 AND E2.enabled = 1";

    static final String ModelExplorer_checkRelation1M = "SELECT id FROM %s WHERE id = ? AND %s = ?";

    static final String ModelExplorer_checkRelation1M_exclDis = "SELECT E.id FROM %s E JOIN %s R ON E.%s = R.id WHERE E.id = ? AND R.id = ? AND E.enabled = 1 AND R.enabled = 1";

    static final String ModelExplorer_checkIsInRelation1M = "SELECT id FROM %s WHERE id = ? AND %s IS NOT NULL";

    /**
     * Argument order for both n:m lookups is: left entity table, relation table, left column,
     * right entity table, right column, the known id, then a fragment appended to the WHERE clause
     * (empty or starting with a space). Right-to-left fixes E2 and returns E1 rows; left-to-right
     * does the reverse.
     */
    static final String ModelExplorer_getRelatedEntitiesNMRightToLeft = "SELECT E1.* FROM %s E1 JOIN %s R ON E1.id = R.%s JOIN %s E2 ON E2.id = R.%s WHERE E2.id = %d%s ORDER BY E1.id";

    static final String ModelExplorer_getRelatedEntitiesNMLeftToRight = "SELECT E2.* FROM %s E1 JOIN %s R ON E1.id = R.%s JOIN %s E2 ON E2.id = R.%s WHERE E1.id = %d%s ORDER BY E2.id";

    /**
     * For 1:m, E2 carries the column %s that points at E1.id. Left-to-right from one E1 row
     * therefore yields its many E2 rows, and right-to-left from an E2 row yields the single E1 it
     * points to.
     */
    static final String ModelExplorer_getRelatedEntities1MLeftToRight = "SELECT E2.* FROM %s E1 JOIN %s E2 ON E1.id = E2.%s WHERE E1.id = %d%s ORDER BY E2.id";

    static final String ModelExplorer_getRelatedEntities1MRightToLeft = "SELECT E1.* FROM %s E1 JOIN %s E2 ON E1.id = E2.%s WHERE E2.id = %d%s ORDER BY E1.id";

    /*------- change operations-------*/

    static final String ModelChangeOperations_createEntity = "INSERT INTO %s (%s) VALUES (%s)";

    static final String ModelChangeOperations_updateEntity = "UPDATE %s SET %s WHERE id = %d";

    static final String ModelChangeOperations_deleteEntity = "DELETE FROM %s WHERE id = %d";

    static final String ModelChangeOperations_deleteEntities = "DELETE FROM %s WHERE %s = %s";

    static final String ModelChangeOperations_addRelationNM = "INSERT INTO %s (%s, %s) VALUES( ?, ? )";

    static final String ModelChangeOperations_deleteRelationNM = "DELETE FROM %s WHERE %s = %d AND %s = %d";

    static final String ModelChangeOperations_addRelation1M = "UPDATE %s SET %s = ? WHERE id = ?";

    static final String ModelChangeOperations_addRelation1M_detectCycle = "SELECT id FROM %s WHERE id = ?";

    static final String ModelChangeOperations_deleteRelation1M = "UPDATE %s SET %s = null WHERE id = %d";

    /*------- Authentication -------*/

    static final String Authentication_getUsedHashAlgorithms = "SELECT internal_hashalg FROM OM_Agent";

    static final String Authentication_setPassword = "UPDATE OM_Agent SET password = ?, internal_hashalg = ? WHERE id = ?";

    /**
     * Builds the login query for one user name and hashAlgs candidate hashes. When caseSensitive
     * is false, both the column and the bound name are wrapped in UPPER(...). For hashAlgs = 2 the
     * tail reads AND ((password = ? AND internal_hashalg = ?) OR (password = ? AND
     * internal_hashalg = ?)). That gives 1 + 2 * hashAlgs parameters: the name first, then hash
     * and algorithm pairs.
     */
    static String getAuthenticateName(boolean caseSensitive, int hashAlgs)
    {
        StringBuilder ret = new StringBuilder("SELECT ");

        ret.append("id").append(", ").append("enabled").append(", ").append("userName");
        ret.append(", ").append("internal_hashalg").append(" FROM OM_Agent WHERE ");
        if (!caseSensitive)
            ret.append("UPPER(");
        ret.append("userName");
        if (!caseSensitive)
            ret.append(')');
        ret.append(" = ");
        if (!caseSensitive)
            ret.append("UPPER(");
        ret.append("?");
        if (!caseSensitive)
            ret.append(')');
        ret.append(" AND (");
        // one password/hash algorithm condition per used hash algorithm
        ret.append(StringTools.repeat("(password = ? AND internal_hashalg = ?)", " OR ", hashAlgs));
        ret.append(')');
        return ret.toString();
    }

    /**
     * @return Returns a list of key-value pairs of table name (String), create statement (String) for the organizational model recursion tables.
     */
    static List<Pair<String, String>> getOMRecursionTablesCreates()
    {
        List<Pair<String, String>> ret = new ArrayList<>(6);
        // Each helper table holds one row per (origin, id) pair together with its depth. The {type
        // ...} markers stay in the text and are not resolved by this method. Names and order match
        // SQLTableNames.OM_RecursionTables.
        Pair<String, String> pair = new Pair<>("OMMRT_Org_Unit_Subordinati_ltr", "CREATE TABLE OMMRT_Org_Unit_Subordinati_ltr (depth {type INTEGER} NOT NULL, origin {type BIGINT} NOT NULL, id {type BIGINT} NOT NULL, CONSTRAINT OMMRT_Org_Unit_ltr_PK PRIMARY KEY (origin, id))");
        ret.add(pair);
        pair = new Pair<>("OMMRT_Org_Unit_Subordinati_rtl", "CREATE TABLE OMMRT_Org_Unit_Subordinati_rtl (depth {type INTEGER} NOT NULL, origin {type BIGINT} NOT NULL, id {type BIGINT} NOT NULL, CONSTRAINT OMMRT_Org_Unit_rtl_PK PRIMARY KEY (origin, id))");
        ret.add(pair);
        pair = new Pair<>("OMMRT_Project_Group_Subord_ltr", "CREATE TABLE OMMRT_Project_Group_Subord_ltr (depth {type INTEGER} NOT NULL, origin {type BIGINT} NOT NULL, id {type BIGINT} NOT NULL, CONSTRAINT OMMRT_Proj_Group_ltr_PK PRIMARY KEY (origin, id))");
        ret.add(pair);
        pair = new Pair<>("OMMRT_Project_Group_Subord_rtl", "CREATE TABLE OMMRT_Project_Group_Subord_rtl (depth {type INTEGER} NOT NULL, origin {type BIGINT} NOT NULL, id {type BIGINT} NOT NULL, CONSTRAINT OMMRT_Proj_Group_rtl_PK PRIMARY KEY (origin, id))");
        ret.add(pair);
        pair = new Pair<>("OMMRT_Role_Specialisation_ltr", "CREATE TABLE OMMRT_Role_Specialisation_ltr (depth {type INTEGER} NOT NULL, origin {type BIGINT} NOT NULL, id {type BIGINT} NOT NULL, CONSTRAINT OMMRT_Role_Spec_ltr_PK PRIMARY KEY (origin, id))");
        ret.add(pair);
        pair = new Pair<>("OMMRT_Role_Specialisation_rtl", "CREATE TABLE OMMRT_Role_Specialisation_rtl (depth {type INTEGER} NOT NULL, origin {type BIGINT} NOT NULL, id {type BIGINT} NOT NULL, CONSTRAINT OMMRT_Role_Spec_rtl_PK PRIMARY KEY (origin, id))");
        ret.add(pair);
        return ret;
    }

    static String SELECT_ALL_DYNAMIC_POLICY_SCRIPT_SERVICES = new StringBuilder("SELECT ").append("scriptType").append(", ").append("ind")
            .append(", ").append("serviceUris").append(", ").append("contactTime").append(" FROM ")
            .append(SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE).append(" ORDER BY ").append("scriptType").append(", ").append("ind").toString();

    /**
     * Moves one row to a new index: bind the new ind first, then the scriptType and current ind
     * that identify the row.
     */
    static String UPDATE_DYNAMIC_POLICY_SCRIPT_SERVICE_INDEX = new StringBuilder("UPDATE ").append(SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE).append(" SET ")
            .append("ind").append(" = ? WHERE ").append("scriptType").append(" = ? AND ").append("ind").append(" = ?")
            .toString();

    static String INSERT_DYNAMIC_POLICY_SCRIPT_SERVICE = new StringBuilder("INSERT INTO ").append(SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE).append(" (")
            .append("scriptType").append(", ").append("ind").append(", ").append("serviceUris").append(", ")
            .append("contactTime").append(") VALUES (?, ?, ?, ?)").toString();

    static String DELETE_DYNAMIC_POLICY_SCRIPT_SERVICE = new StringBuilder("DELETE FROM ").append(SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE).append(" WHERE ")
            .append("scriptType").append(" = ? AND ").append("ind").append(" = ?").toString();

    static String DELETE_DYNAMIC_POLICY_SCRIPT_SERVICES = new StringBuilder("DELETE FROM ").append(SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE).append(" WHERE ")
            .append("scriptType").append(" = ?").toString();

}
