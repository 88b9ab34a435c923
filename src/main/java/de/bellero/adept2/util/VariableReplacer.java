package de.bellero.adept2.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces variables of the format <code>${key}</code> in a text by their values.
 */
public final class VariableReplacer {

	/** A variable <code>${key}</code>; the key is group 1. */
	public static final Pattern VAR_PATTERN = Pattern.compile("\\$\\{([^\\}]+)\\}");

	private VariableReplacer() {
	}

	/**
	 * Replaces each variable <code>${key}</code> whose key has a value in the map by that value. Variables without a
	 * value stay as they are.
	 *
	 * @param text the text, may be {@code null}
	 * @param values the values by key
	 * @return the text with the variables replaced
	 */
	public static String replace(String text, Map<String, String> values) {
		if (text == null) {
			return null;
		}
		Matcher m = VAR_PATTERN.matcher(text);
		StringBuilder sb = new StringBuilder(text.length());
		while (m.find()) {
			String value = values.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
