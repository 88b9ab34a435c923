package de.bellero.adept2.core.orgmodelmanager.password;

import com.nulabinc.zxcvbn.StandardDictionaries;
import com.nulabinc.zxcvbn.StandardKeyboards;
import com.nulabinc.zxcvbn.Strength;
import com.nulabinc.zxcvbn.Zxcvbn;
import com.nulabinc.zxcvbn.ZxcvbnBuilder;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.PasswordStrengthEstimator;
import de.bellero.adept2.model.orgmodel.PasswordStrength;
import de.bellero.adept2.model.orgmodel.PasswordStrength.PasswordQuality;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.configuration2.Configuration;

/**
 * Maps zxcvbn scores to password qualities as configured. By default, scores 2 to 4 are ACCEPTED
 * and 0 to 1 are FORCE_ACCEPTED.
 */
@ConfigurationDescription(
		properties = {
			@Property(name = ZxcvbnPasswordStrengthEstimator.CONF_PASSWORD_QUALITY_ACCEPTED, defaultValue = "2, 3, 4", description = "The zxcvbn scores that will be mapped to password quality ACCEPTED."),
			@Property(name = ZxcvbnPasswordStrengthEstimator.CONF_PASSWORD_QUALITY_FORCE_ACCEPTED, defaultValue = "0, 1", description = "The zxcvbn scores that will be mapped to password quality FORCE_ACCEPTED."),
			@Property(name = ZxcvbnPasswordStrengthEstimator.CONF_PASSWORD_QUALITY_REFUSED, description = "The zxcvbn scores that will be mapped to password quality REFUSED."),
			@Property(name = ZxcvbnPasswordStrengthEstimator.CONF_USE_ADDITIONAL_DICTIONARIES, type = Property.Type.BOOLEAN, defaultValue = "true", description = "Whether additional dictionaries should be used for password strength estimation."),
			@Property(name = ZxcvbnPasswordStrengthEstimator.CONF_USE_ADDITIONAL_KEYBOARDS, type = Property.Type.BOOLEAN, defaultValue = "true", description = "Whether additional keyboards should be used for password strength estimation.")				
		})
public class ZxcvbnPasswordStrengthEstimator implements PasswordStrengthEstimator {

	/** the name of the configuration entry that contains the accepted zxcvbn scores */
	public static final String CONF_PASSWORD_QUALITY_ACCEPTED = "PasswordQuality.Accepted";

	/** the name of the configuration entry that contains the force accepted zxcvbn scores */
	public static final String CONF_PASSWORD_QUALITY_FORCE_ACCEPTED = "PasswordQuality.ForceAccepted";

	/** the name of the configuration entry that contains the refused zxcvbn scores */
	public static final String CONF_PASSWORD_QUALITY_REFUSED = "PasswordQuality.Refused";

	/** the name of a boolean configuration entry defining whether custom dictionaries should be used for password strength estimation */
	public static final String CONF_USE_ADDITIONAL_DICTIONARIES = "UseAdditionalDictionaries";

	/**
	 * the name of a boolean configuration entry defining whether custom keyboards should be used for password strength estimation
	 */
	public static final String CONF_USE_ADDITIONAL_KEYBOARDS = "UseAdditionalKeyboards";


	// Maps a score to its quality. A score listed in several entries keeps the quality loaded
	// last, and a score listed nowhere maps to null.
	protected final Map<Integer, PasswordStrength.PasswordQuality> passwordQualities;

	protected final Zxcvbn zxcvbn;


	public ZxcvbnPasswordStrengthEstimator(Configuration configuration, OrgModelManager orgModelManager)
			throws ConfigurationException {

		// Updated before each loading step so that an IOException is reported with the step that
		// failed.
		String msg = null;
		passwordQualities = new HashMap<>();

		// read the scores that map to password quality accepted
		String confEntry = CONF_PASSWORD_QUALITY_ACCEPTED;
		Collection<String> scores = ConfigurationTools.getList(configuration, confEntry);
		loadPasswordQuality(confEntry, scores, PasswordQuality.ACCEPTED);

		// read the scores that map to password quality force accepted
		confEntry = CONF_PASSWORD_QUALITY_FORCE_ACCEPTED;
		scores = ConfigurationTools.getList(configuration, confEntry);
		loadPasswordQuality(confEntry, scores, PasswordQuality.FORCE_ACCEPTED);

		// read the scores that map to password quality refused (can be empty)
		confEntry = CONF_PASSWORD_QUALITY_REFUSED;
		scores = ConfigurationTools.getList(configuration, confEntry);
		// Loaded last, so REFUSED overrides a score also listed under ACCEPTED or FORCE_ACCEPTED.
		loadPasswordQuality(confEntry, scores, PasswordQuality.REFUSED);


		try {
			// load the zxcvbn password strength estimator with default dictionaries
			ZxcvbnBuilder zxcvbnBuilder = new ZxcvbnBuilder();
			msg = "Unable to load all standard dictionaries for zxcvbn.";
			zxcvbnBuilder.dictionaries(StandardDictionaries.loadAllDictionaries());

			// load additional dictionaries from custom Java class (if configured to do so)
			if (configuration.getBoolean(CONF_USE_ADDITIONAL_DICTIONARIES)) {
				msg = "Unable to load all additional dictionaries for zxcvbn";
				zxcvbnBuilder.dictionaries(AbstractAddDictionaries.loadAllDictionaries());
			}

			msg = "Unable to load all standard keyboards for zxcvbn.";
			zxcvbnBuilder.keyboards(StandardKeyboards.loadAllKeyboards());

			// load additional keyboards from custom Java class (if configured to do so)
			if (configuration.getBoolean(CONF_USE_ADDITIONAL_KEYBOARDS)) {
				msg = "Unable to load all additional keyboards for zxcvbn";
				zxcvbnBuilder.keyboards(AbstractAddKeyboards.loadAllKeyboards());
			}

			this.zxcvbn = zxcvbnBuilder.build();
		}
		catch (IOException e) {
			throw new ConfigurationException(msg, e);
		}
	}

	// The registry is not used; this only delegates.
	public ZxcvbnPasswordStrengthEstimator(Configuration configuration, OrgModelManager orgModelManager, Registry registry) 
			throws ConfigurationException 
	{
		this(configuration, orgModelManager);
	}


	// Each value is trimmed, so " 3" is read as 3. A non-numeric value aborts with the entry name
	// and the value. The range is not checked, so a score outside zxcvbn's range is stored but
	// never matched.
	private void loadPasswordQuality(String confEntry, Collection<String> scores, PasswordQuality passwordQuality)
			throws ConfigurationException {

		for (String s : scores) {
			try {
				Integer score = Integer.valueOf(s.trim());
				this.passwordQualities.put(score, passwordQuality);
			}
			catch (NumberFormatException e) {

				String msg = "The mapping for password quality %s could not be read from the configuration entry '%s' since '%s' is no valid number.";
				msg = String.format(msg, passwordQuality, confEntry, s);

				throw new ConfigurationException(msg, e);
			}
		}
	}


	@Override
	public Pair<PasswordQuality, PasswordStrength> estimatePasswordStrength(String password,
			Collection<String> blacklist, Locale locale) {

		Strength strength;

		// is there a blacklist given
		if (blacklist != null && !blacklist.isEmpty()) {

			// measure takes a List, so any other collection is first transformed into one.
			if (!(blacklist instanceof List))
				blacklist = CollectionTools.transformList(blacklist, Function.identity());

			strength = this.zxcvbn.measure(password, (List) blacklist);
		}
		else {
			strength = this.zxcvbn.measure(password);
		}

		// The result is null when the score was not mapped in the configuration.
		PasswordQuality passwordQuality = this.passwordQualities.get(strength.getScore());
		// The locale only selects the language of the warning and suggestion texts.
		PasswordStrength passwordStrength = new ZxcvbnPasswordStrength(strength, locale);

		return new SerialisablePair<PasswordQuality, PasswordStrength>(passwordQuality, passwordStrength);
	}
}
