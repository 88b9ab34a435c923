/*
 * Builds all lookup prefixes for one activity instance once, in the constructor, at the component,
 * operation and activity level. The override arrays feed the lookup loops, and getOverridingType
 * turns the prefix that matched back into its level.
 */
package de.bellero.adept2.core.runtimemanager.registry;

import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;

// Holds the names of an activity and the configuration key prefixes derived from them. Local
// keys carry the namespace and override keys do not. With namespace "ns", component "EC",
// operation "op" and activity "act", confECPrfx is "ns$EC#", confOpPrfx is "ns$EC$op#" and
// confActPrfx is "ns$EC$op$act#". Likewise ovrdECPrfx is "EC#", ovrdOpPrfx is "EC$op#" and
// ovrdActPrfx is "EC$op$act#".
public class ActivityName {
	final String confName;
	final String confNamePrfx;
	final String ecName;
	final String confECPrfx;
	final String[] ovrdECPrfxs;
	final String ovrdECPrfx;
	final String operationName;
	final String confOpPrfx;
	final String[] ovrdOpPrfxs;
	final String ovrdOpPrfx;
	final String activityName;
	final String confActPrfx;
	final String[] ovrdActPrfxs;
	final String ovrdActPrfx;

	ActivityName(ActivityInstance activity) {
		confName = activity.getConfigurationName();
		ecName = activity.getExecutableComponentName();

		operationName = activity.getOperationName();
		activityName = activity.getActivityName();

		// This local shadows the field so that a null namespace formats as an empty string. In
		// that case confNamePrfx stays null and confECPrfx becomes "$EC#".
		String confName;
		if (this.confName != null) {
			confName = this.confName;
			// Example: namespace "ns" gives "ns#".
			confNamePrfx = String.format("%1$s%2$c", this.confName, '#');
		} else {
			confName = "";
			confNamePrfx = null;
		}

		// The argument indices reorder the output: %3$c places the '$' before the component name,
		// so this gives "ns$EC#".
		confECPrfx = String.format("%1$s%3$c%2$s%4$c", confName, ecName, '$', '#');
		confOpPrfx = String.format("%1$s%4$c%2$s%4$c%3$s%5$c", confName, ecName,
				operationName, '$', '#');
		confActPrfx = String.format("%1$s%5$c%2$s%5$c%3$s%5$c%4$s%6$c", confName, ecName,
				operationName, activityName, '$', '#');

		// Override prefixes never include the namespace, so they are the same in every
		// configuration; a null component name would print as "null#".
		ovrdECPrfx = String.format("%1$s%2$c", ecName, '#');
		ovrdOpPrfx = String.format("%1$s%3$c%2$s%4$c", ecName, operationName, '$', '#');
		ovrdActPrfx = String.format("%1$s%4$c%2$s%4$c%3$s%5$c", ecName, operationName,
				activityName, '$', '#');

		// Each array lists the override prefixes from the most specific level down to the
		// component level. The override loops take the first prefix that yields a usable
		// value.
		ovrdECPrfxs = new String[] { ovrdECPrfx };
		// Example: an operation-level lookup tries "EC$op#" first and then falls back to "EC#".
		ovrdOpPrfxs = new String[] { ovrdOpPrfx, ovrdECPrfx };
		ovrdActPrfxs = new String[] { ovrdActPrfx, ovrdOpPrfx, ovrdECPrfx };
	}

	/**
	 * Maps an override prefix back to the level it stands for. Any other string yields null.
	 */
	ActivityConstants.ActivityModelEntityType getOverridingType(String overridePrefix) {
		// The argument is compared with this instance's own strings, so a prefix built by an
		// ActivityName with a different component name yields null.
		if (ovrdECPrfx.equals(overridePrefix)) {
			return ActivityConstants.ActivityModelEntityType.ECD;
		} else if (ovrdOpPrfx.equals(overridePrefix)) {
			return ActivityConstants.ActivityModelEntityType.OPERATION;
		} else if (ovrdActPrfx.equals(overridePrefix)) {
			return ActivityConstants.ActivityModelEntityType.ATD;
		}

		return null;
	}

	/**
	 * Equality and hash use only the component, operation and activity names, never the
	 * configuration name.
	 */
	@Override
	public boolean equals(Object other) {
		boolean ret = false;
		if (other instanceof ActivityName) {
			ActivityName otherName = (ActivityName) other;
			// The three names are dereferenced directly, so an instance whose component, operation
			// or activity name is null throws NullPointerException here and in hashCode.
			ret = ecName.equals(otherName.ecName) && operationName.equals(otherName.operationName)
					&& activityName.equals(otherName.activityName);
		}

		return ret;
	}

	@Override
	public int hashCode() {
		// XOR keeps the hash consistent with equals. It ignores the order of the names, so swapped
		// names hash alike.
		return ecName.hashCode() ^ operationName.hashCode() ^ activityName.hashCode();
	}

	@Override
	public String toString() {
		// Uses '#' between all three names, for example "EC#op#act", unlike the '$' inside the key
		// prefixes; the configuration name is left out.
		return String.format("%s#%s#%s", ecName, operationName, activityName);
	}
}
