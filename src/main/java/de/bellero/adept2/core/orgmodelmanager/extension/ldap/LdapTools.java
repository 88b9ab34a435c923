package de.bellero.adept2.core.orgmodelmanager.extension.ldap;

import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.RelationType;
import de.bellero.adept2.util.types.Pair;

/**
 * Class for general stuff.
 */
public class LdapTools
{
    /** Used for entity uids of auto-generated org positions to allow a distinction between auto-generated and "real" ones. */
    static final String GENERATED_ORG_POS_NAME_PREFIX = "AutoGenFor:";

    // AutoGenFor:<agent token>(#<agentId>)
    static String createOpUid(long agentId)
    {
        // For agentId 42 this gives "AutoGenFor:" + agent token + "(#42)". The leading '#' is what
        // parseOpUid uses to tell an id from a DN.
        String ret = "%s%s(#%s)";
        ret = String.format(ret, GENERATED_ORG_POS_NAME_PREFIX, EntityType.AGENT.policyToken(), agentId);
        return ret;
    }

    // AutoGenFor:<agent token>(<agentDN>)
    static String createOpUid(String agentDn)
    {
        // No '#' precedes the DN, so parseOpUid reads the content as a DN.
        String ret = "%s%s(%s)";
        ret = String.format(ret, GENERATED_ORG_POS_NAME_PREFIX, EntityType.AGENT.policyToken(), agentDn);
        return ret;
    }

    // AutoGenFor:<affiliation>(<org unit token>(#<orgUnitId>)+<agent token>(#<agentId>))
    static String createOpUid(long agentId, long orgUnitId)
    {
        // The org unit comes before the agent. parseOpUid relies on this order and on the tuple
        // starting with the org unit token.
        String ret = "%s%s(%s(#%d)+%s(#%d))";
        ret = String.format(ret, GENERATED_ORG_POS_NAME_PREFIX, RelationType.ORG_POSITION_AFFILIATION, EntityType.ORG_UNIT.policyToken(), orgUnitId, EntityType.AGENT.policyToken(), agentId);
        return ret;
    }

    // AutoGenFor:<affiliation>(<orgUnitDN>+<agentDN>)
    static String createOpUid(String agentDN, String orgUnitDN)
    {
        // The org unit DN comes first even though the agent DN is the first parameter. parseOpUid
        // splits at '+' and expects exactly two parts.
        String ret = "%s%s(%s+%s)";
        ret = String.format(ret, GENERATED_ORG_POS_NAME_PREFIX, RelationType.ORG_POSITION_AFFILIATION, orgUnitDN, agentDN);
        return ret;
    }

    /**
     * Parses the given uid of an auto-generated org position.
     * @param opUid The org position's uid.
     * @return The pair of the agent part and the org unit part (the latter may be null), each a pair of the id and the
     *         distinguished name with one of them being null; null if the uid is not of an auto-generated org position.
     */
    static Pair<Pair<Long, String>, Pair<Long, String>> parseOpUid(String opUid)
    {
        Pair<Long, String> first = null;
        Pair<Long, String> second = null;
        // The prefix must start the uid. Anything else, including null, yields null.
        if (opUid != null && opUid.indexOf(GENERATED_ORG_POS_NAME_PREFIX) == 0)
        {
            // The agent token must follow the prefix directly.
            if (GENERATED_ORG_POS_NAME_PREFIX.length() == opUid.indexOf(EntityType.AGENT.policyToken()))
            {
                // The content is taken between the first '(' and the last ')', so parentheses
                // inside the DN are kept.
                String agentDN = opUid.substring(opUid.indexOf('(') + 1, opUid.lastIndexOf(')'));
                if (agentDN.startsWith("#"))
                {
                    // Long.parseLong throws NumberFormatException if the text after '#' is not a
                    // number.
                    first = Pair.pair(Long.parseLong(agentDN.substring(1)), null);
                }
                else
                {
                    first = Pair.pair(null, agentDN);
                }
            }
            else if (GENERATED_ORG_POS_NAME_PREFIX.length() == opUid.indexOf(RelationType.ORG_POSITION_AFFILIATION.toString()))
            {
                String tuple = opUid.substring(opUid.indexOf('(') + 1, opUid.lastIndexOf(')'));
                String[] elems = tuple.split("\\+");
                // Any other part count leaves first null, so the method returns null.
                if (2 == elems.length)
                {
                    String orgUnitDN = elems[0];
                    String agentDN = elems[1];

                    if (tuple.startsWith(EntityType.ORG_UNIT.policyToken()))
                    {
                        // For example, "<agent token>(#7)" gives "7".
                        agentDN = agentDN.substring(agentDN.indexOf('#') + 1, agentDN.lastIndexOf(')'));
                        first = Pair.pair(Long.parseLong(agentDN), null);

                        orgUnitDN = orgUnitDN.substring(orgUnitDN.indexOf('#') + 1, orgUnitDN.lastIndexOf(')'));
                        second = Pair.pair(Long.parseLong(orgUnitDN), null);
                    }
                    else
                    {
                        first = Pair.pair(null, agentDN);
                        second = Pair.pair(null, orgUnitDN);
                    }
                }
            }
        }

        // The result is null unless the agent part was parsed. The org unit part is null only for
        // agent-only uids.
        Pair<Pair<Long, String>, Pair<Long, String>> ret = null;
        if (null != first) ret = Pair.pair(first, second);

        return ret;
    }

}
