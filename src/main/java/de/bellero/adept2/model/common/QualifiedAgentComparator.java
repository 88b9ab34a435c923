/*
 * Compares qualified agents for sorted collections. Matching agent and org position IDs give
 * equality at once; otherwise case-insensitive user name, then org position name, then agent ID,
 * then org position ID decide, and the first non-zero result wins.
 */
package de.bellero.adept2.model.common;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.util.types.SerialisableComparator;

import java.util.Comparator;

/**
 * Orders qualified agents by user name and org position name (ignoring case), then by their IDs,
 * so that the order is consistent with {@link QualifiedAgent#equals(Object)}.
 */
public class QualifiedAgentComparator implements SerialisableComparator<QualifiedAgent>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null names sort before all others instead of throwing.
	 */
	private static final Comparator<String> NAMES = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);

	@Override
	public int compare(QualifiedAgent a1, QualifiedAgent a2)
	{
		if (a1.getAgentID() == a2.getAgentID() && a1.getOrgPositionID() == a2.getOrgPositionID())
			return 0;
		int ret = NAMES.compare(a1.getAgentUserName(), a2.getAgentUserName());
		if (ret == 0)
			ret = NAMES.compare(a1.getOrgPositionName(), a2.getOrgPositionName());
		if (ret == 0)
			ret = Long.compare(a1.getAgentID(), a2.getAgentID());
		if (ret == 0)
			ret = Long.compare(a1.getOrgPositionID(), a2.getOrgPositionID());
		return ret;
	}
}
