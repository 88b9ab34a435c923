package de.bellero.adept2.core.orgmodelmanager.extension;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares two org model extensions by their authentication priority, higher priorities first. Distinct extensions with
 * equal priorities are ordered by identity hash code.
 */
public class AuthPrioComparator implements Comparator<OrgModelExtension>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(OrgModelExtension o1, OrgModelExtension o2) {
        // The priority difference puts the higher priority first: 5 against 3 gives -2, so the
        // extension with 5 sorts before the one with 3.
        int ret = o2.getAuthenticationPriority() - o1.getAuthenticationPriority();
        // Ties between distinct extensions are ordered by identity hash code, so a sorted set or map
        // keeps both extensions and drops neither.
        if (ret == 0 && o1 != o2) {
            ret = Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
        }
        return ret;
    }
}
