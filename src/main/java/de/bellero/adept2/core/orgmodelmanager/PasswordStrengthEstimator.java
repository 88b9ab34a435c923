package de.bellero.adept2.core.orgmodelmanager;

import de.bellero.adept2.model.orgmodel.PasswordStrength;
import de.bellero.adept2.model.orgmodel.PasswordStrength.PasswordQuality;
import de.bellero.adept2.util.types.Pair;

import java.util.Collection;
import java.util.Locale;

/**
 * Estimates the strength of passwords for the password policy of the org model manager.
 */
public interface PasswordStrengthEstimator
{
	/**
	 * @param password the password to rate
	 * @param blacklist words the password should not be built from (e.g. the user's names)
	 * @param locale the locale of the feedback texts
	 * @return the quality class and the detailed strength of the password
	 */
	Pair<PasswordQuality, PasswordStrength> estimatePasswordStrength(String password, Collection<String> blacklist,
			Locale locale);
}
