/*
 * Maps org model entity and relation types to the fixed names of their tables, metadata tables,
 * mapping tables and id sequences, and holds a few standalone names used by the SQL statements.
 * The lookups are plain switches with no shared state. For an unlisted entity type, the table and
 * sequence lookups log a severe message and return a derived name. The meta table lookup inherits
 * that fallback, while the mapping and meta-sequence lookups throw IllegalArgumentException.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

/**
 * This class provides methods to access/get table/sequence names for entities, meta-tables, mapping-tables and relations. The names are defined here.
 *
 */
public class SQLTableNames
{
    /**
     * Used only by the fallback branches that report a type without a defined name.
     */
    protected static final Logger logger = LoggerTools.getLogger(SQLTableNames.class);

    /** Array of table names of the helper tables used with recursion. */
    static String[] OM_RecursionTables = new String[] { "OMMRT_Org_Unit_Subordinati_ltr", "OMMRT_Org_Unit_Subordinati_rtl", "OMMRT_Project_Group_Subord_ltr",
            "OMMRT_Project_Group_Subord_rtl", "OMMRT_Role_Specialisation_ltr", "OMMRT_Role_Specialisation_rtl" };

    /** Name of the sync run sequence */
    final static String SEQ_SYNC_RUN_ID = "OM_SyncRunID";
    /**
     * SQLQueries reads this name once, when its own static statements are built, so those
     * statements keep the value in effect at that moment.
     */
    static String DYNAMIC_POLICY_SCRIPT_SERVICE = "OM_DynScriptService";

    /**
     * A null entityType makes the switch throw NullPointerException before any case is tried.
     * Unlisted types do not fail: the severe message is logged and the type's policy token is
     * returned as the table name.
     */
    public static String getTableNameFor(final EntityType entityType)
    {
        switch (entityType)
        {
            case AGENT:
                return "OM_Agent";
            case ORG_POSITION:
                return "OM_OrgPosition";

            case ORG_UNIT:
                return "OM_OrgUnit";
            case ORG_GROUP:
                return "OM_OrgGroup";
            case PROJECT_GROUP:
                return "OM_ProjectGroup";
            case ABILITY:
                return "OM_Ability";
            case ROLE:
                return "OM_Role";
            case SUBSTITUTION_RULE:
                return "OM_SubstitutionRule";
            default:
                logger.severe(new StringBuilder("No table name defined for ").append(entityType).append("! Using policy token instead.").toString());
                return entityType.policyToken();
        }
    }

    /**
     * Returns the name of the metadata table for the given entity.
     * 
     * @param entType The entity type.
     * @return The table name
     */
    static String getMetaTableNameFor(final EntityType entType)
    {
        // Appends "Meta" to the entity table name; for example, ORG_UNIT gives OM_OrgUnitMeta. For
        // an unlisted type the suffix is added to the policy-token fallback.
        return String.format("%1$sMeta", getTableNameFor(entType));
    }

    /**
     * Gets the mapping table name for the given entity type.
     * 
     * @param entType The entity type.
     * @return The mapping table name for the given entity type.
     */
    static String getMappingTableNameFor(final EntityType entType)
    {
        // determine table name
        String ret;
        // Unlike getTableNameFor, there is no fallback here: an unlisted type throws
        // IllegalArgumentException naming the constant.
        switch (entType)
        {
            case AGENT:
                ret = "OM_AgMetaMapTo";
                break;
            case ORG_POSITION:
                ret = "OM_OPMetaMapTo";
                break;
            case ORG_UNIT:
                ret = "OM_OUMetaMapTo";
                break;
            case ORG_GROUP:
                ret = "OM_OGMetaMapTo";
                break;
            case PROJECT_GROUP:
                ret = "OM_PGMetaMapTo";
                break;
            case ABILITY:
                ret = "OM_AbMetaMapTo";
                break;
            case ROLE:
                ret = "OM_RoMetaMapTo";
                break;
            case SUBSTITUTION_RULE:
                ret = "OM_SRMetaMapTo";
                break;
            default:
                throw new IllegalArgumentException(String.format("'%1$s' is not a valid entity type", entType.name()));
        }
        return ret;
    }

    /**
     * Only n:m relations have a link table. For the 1:m kinds the link is a column on the entity
     * table, as the 1:m queries in SQLQueries assume, so asking for their table throws
     * IllegalArgumentException.
     */
    static String getTableNameFor(final RelationType relType)
    {
        switch (relType)
        {
            case ORG_POSITION_OCCUPATION:
                return "OM_OrgPositionOccupation";
            case ORG_POSITION_DESCRIPTION:
                return "OM_OrgPositionDescription";
            case ORG_POSITION_AFFILIATION:
            case ORG_UNIT_SUBORDINATION:
            case ORG_UNIT_MANAGEMENT:
            case ORG_GROUP_MANAGEMENT:
            case PROJECT_GROUP_SUBORDINATION:
            case PROJECT_GROUP_MANAGEMENT:
            case ROLE_SPECIALISATION:
            case ORG_POSITION_SUBSTITUTION:
            case ORG_POSITION_SUBSTITUTE:
            case ROLE_SUBSTITUTION:
                // 1:m should never be accessed here
                throw new IllegalArgumentException("1:m relations don't have/need their own table!");

            // m:n relations
            case ORG_GROUP_INVOLVEMENT:
                return "OM_OrgGroupInv";
            case PROJECT_INVOLVEMENT_ORG_POSITION:
                return "OM_ProjectInvOrgPosition";
            case PROJECT_INVOLVEMENT_ORG_UNIT:
                return "OM_ProjectInvOrgUnit";
            case AGENT_ABILITY:
                return "OM_AgentAbility";
            case ROLE_DESCRIPTION:
                return "OM_RoleDescription";
            default:
                logger.severe(new StringBuilder("No table name defined for ").append(relType).append("! Using display name instead.").toString());
                // The fallback is the enum constant name with underscores stripped, so a constant
                // named FOO_BAR would yield FOOBAR.
                return relType.name().replace("_", "");
        }
    }

    /**
     * Follows the same fallback rule as the entity table lookup: unlisted types are logged and get
     * their policy token as the sequence name.
     */
    static String getSequenceNameFor(final EntityType entityType)
    {
        switch (entityType)
        {
            case AGENT:
                return "OM_AgentID";
            case ORG_POSITION:
                return "OM_OrgPositionID";
            case ORG_UNIT:
                return "OM_OrgUnitID";
            case ORG_GROUP:
                return "OM_OrgGroupID";
            case PROJECT_GROUP:
                return "OM_ProjectGroupID";
            case ABILITY:
                return "OM_AbilityID";
            case ROLE:
                return "OM_RoleID";
            case SUBSTITUTION_RULE:
                return "OM_SubstitutionRuleID";
            default:
                logger.severe(new StringBuilder("No sequence name defined for ").append(entityType).append("! Using policy token instead.").toString());
                return entityType.policyToken();
        }
    }

    /**
     * Returns the name of the metadata table id sequence for the given entity.
     * 
     * @param entType The entity type.
     * @return The meta table sequence name
     */
    static String getSeqNameMetaFor(final EntityType entType)
    {
        // Meta-table id sequences have no fallback, so an unlisted type throws. This matches
        // getMappingTableNameFor but not getMetaTableNameFor.
        switch (entType)
        {
            case AGENT:
                return "OM_AgentMetaID";
            case ORG_POSITION:
                return "OM_OrgPositionMetaID";
            case ORG_UNIT:
                return "OM_OrgUnitMetaID";
            case ORG_GROUP:
                return "OM_OrgGroupMetaID";
            case PROJECT_GROUP:
                return "OM_ProjectGroupMetaID";
            case ABILITY:
                return "OM_AbilityMetaID";
            case ROLE:
                return "OM_RoleMetaID";
            case SUBSTITUTION_RULE:
                return "OM_SubstitutionRuleMetaID";
            default:
                throw new IllegalArgumentException(String.format("'%1$s' is not a valid entity type", entType.name()));
        }
    }
}
