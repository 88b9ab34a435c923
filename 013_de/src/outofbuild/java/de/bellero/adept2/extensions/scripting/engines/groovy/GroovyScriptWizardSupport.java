/*
 * Checks and repairs script parameter names against Java identifier rules and builds Groovy
 * snippets for the wizard. mendIdentifier rewrites names that isIdentifierValid would reject, and
 * the to… methods produce the "$"-prefixed parameter access, the unpack call, and the _process and
 * _conf map lookups that GroovyScriptEngineAdapter binds.
 */
package de.bellero.adept2.extensions.scripting.engines.groovy;

import de.bellero.adept2.extensions.scripting.common.ProcessContextField;
import de.bellero.adept2.extensions.scripting.common.ScriptWizardSupport;

/**
 * Support for the scripting engine Groovy.
 */
public class GroovyScriptWizardSupport implements ScriptWizardSupport {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isIdentifierValid(String parameterName) {
		// Java identifier rules:
		// A Java identifier is any word that starts with a java letter, $ or _, and is followed by any number of letters,
		// numbers, $, or _.

		if (parameterName.length() == 0 || !Character.isJavaIdentifierStart(parameterName.charAt(0))) {
			return false;
		} else {
			for (int i = 1; i < parameterName.length(); i++) {
				if (!Character.isJavaIdentifierPart(parameterName.charAt(i))) {
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String mendIdentifier(String parameterName) {
		StringBuilder newParamNameBuilder = new StringBuilder();
		int index = 0;
		// Requires a non-empty name, since charAt(0) fails on an empty string.
		char c = parameterName.charAt(index);

		// A character that may continue but not start an identifier gets a "_" prefix and is
		// uppercased, e.g. "9" becomes "_9"; any other invalid one becomes "_"; a valid start is
		// lowercased.
		if (!Character.isJavaIdentifierStart(c)) {
			if (Character.isJavaIdentifierPart(c)) {
				newParamNameBuilder.append('_');
				c = Character.toUpperCase(c);
			} else {
				c = '_';
			}
		} else {
			c = Character.toLowerCase(c);
		}

		newParamNameBuilder.append(c);
		index++;

		boolean camelCase = false;
		for (; index < parameterName.length(); index++) {
			c = parameterName.charAt(index);

			if (!Character.isJavaIdentifierPart(c)) {
				// Whitespace is dropped and the next valid character uppercased, e.g. "my value"
				// becomes "myValue"; other invalid characters become "_", so "a-b" becomes "a_b".
				if (Character.isWhitespace(c)) {
					camelCase = true;
					continue;
				} else {
					camelCase = false;
					c = '_';
				}
			} else {
				if (camelCase) {
					c = Character.toUpperCase(c);
					camelCase = false;
				}
			}

			newParamNameBuilder.append(c);
		}

		// Returns null when nothing changed, e.g. "total" yields null.
		if (!parameterName.contentEquals(newParamNameBuilder)) {
			return newParamNameBuilder.toString();
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toParameterAccess(String parameterName) {
		return "$" + parameterName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toUnpackUdtValue(String parameterName) {
		return "unpack(" + this.toParameterAccess(parameterName) + ")";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toProcessContextAccess(ProcessContextField field) {
		String result = "%s['%s']";
		// For field name "x" this yields "_process['x']".
		return String.format(result, "_process", field.fieldName());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toScriptConfigurationAccess(String configurationName) {
		String result = "%s['%s']";
		return String.format(result, "_conf", configurationName);
	}
}
