package de.bellero.adept2.model.orgmodel;

import de.bellero.adept2.util.i18n.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.GlobalMessagesLoader;

public final class PasswordUtils {

	private static final String FIRST_NAME = "firstName";
	private static final String LAST_NAME = "lastName";
	private static final String PHONE = "phone";

	/**
	 * Returns a list of strings that should not be used in a password. This
	 * includes user specific data, that is the corresponding user name,
	 * email-address, name, and phone number. This data is usually readily
	 * available and thus may not be used for a password.
	 * 
	 * @param entities The entity objects holding the attributes specific to a user.
	 * 
	 * @return A list of strings not allowed to be used as a password.
	 */
	public static List<String> getBlacklist(Entity... entities) {
		// A null entities array gives an empty list, and null entities in it contribute nothing.
		List<String> blacklist = new ArrayList<>();
		if (entities != null) {
			for (Entity entity : entities) {
				addAttributes(blacklist, entity, "userName", "email", FIRST_NAME, LAST_NAME,
						PHONE);
			}
		}
		return blacklist;
	}
	
	private static void addAttributes(List<String> blacklist, Entity entity, String... attributeNames) {
		for (String attributeName : attributeNames) {
			String attribute = getAttribute(entity, attributeName);
			// Duplicates are skipped, so each string appears once, in first-seen order.
			if ((attribute != null) && !blacklist.contains(attribute)) {
				blacklist.add(attribute);
			}
		}
	}

	private static String getAttribute(Entity entity, String attributeName) {
		String attribute = null;
		if (entity != null) {
			if (entity.containsAttribute(attributeName)) {
				attribute = entity.getString(attributeName);
			}
		}
		return attribute;
	}

	/**
	 * Maps score Integer.MIN_VALUE to "unknown" and 0 to 4 to labels from weak to very strong. Any
	 * other score gives an empty string.
	 */
	public static String getPasswordStrength(Locale locale, int score, String password) {
		Messages messages = GlobalMessagesLoader.forLocale(locale);
		String strength;
		switch (score) {
		case Integer.MIN_VALUE:
			strength = messages.getString("PSE.Unknown");
			break;
		case 0:
			strength = messages.getString("PSE.Weak");
			break;
		case 1:
			strength = messages.getString("PSE.Fair");
			break;
		case 2:
			strength = messages.getString("PSE.Good");
			break;
		case 3:
			strength = messages.getString("PSE.Strong");
			break;
		case 4:
			strength = messages.getString("PSE.VeryStrong");
			break;
		default:
			strength = "";
		}
		// A null or blank password always yields an empty string, whatever the score.
		if (password == null || password.isBlank()) {
			return "";
		}
		return strength;
	}
}
