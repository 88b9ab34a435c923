/*
 * Checks and repairs BeanShell identifiers and builds the script snippets that read values under
 * the names BshScriptEngineAdapter binds: a "$" prefix for parameters, and map indexing on
 * _process and _conf for process context and configuration entries.
 */
package de.bellero.adept2.extensions.scripting.engines.bsh;

import de.bellero.adept2.extensions.scripting.common.ProcessContextField;
import de.bellero.adept2.extensions.scripting.common.ScriptWizardSupport;

/**
 * {@link ScriptWizardSupport} implementation for the BeanShell scripting language.
 */
public class BshScriptWizardSupport implements ScriptWizardSupport {

	@Override
	public boolean isIdentifierValid(String parameterName) {
		// An empty name fails at once, because no start character exists.
		if (parameterName.length() == 0 || !Character.isJavaIdentifierStart(parameterName.charAt(0))) {
			return false;
		}
		for (int i=1; i< parameterName.length(); i++) {
			if (!Character.isJavaIdentifierPart(parameterName.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String mendIdentifier(String parameterName) {
		StringBuilder newParamNameBuilder = new StringBuilder();
		int index = 0;
		// Expects a non-empty name, since the first character is read unconditionally.
		char c = parameterName.charAt(index);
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
		++index;
		boolean camelCase = false;
		// Whitespace is dropped and capitalizes the next kept character; other invalid characters
		// become '_'. For example, "1st value" becomes "_1stValue".
		while (index < parameterName.length()) {
			c = parameterName.charAt(index);
			if (!Character.isJavaIdentifierPart(c)) {
				if (Character.isWhitespace(c)) {
					camelCase = true;
					++index;
					continue;
				} else {
					camelCase = false;
					c = '_';
				}
			} else if(camelCase) {
				c = Character.toUpperCase(c);
				camelCase = false;
			}
			newParamNameBuilder.append(c);
			++index;
		}
		// Returns null when the rules change nothing, such as for "value"; "Name" changes because
		// its first letter is lowered.
		if (!parameterName.contentEquals(newParamNameBuilder)) {
			return newParamNameBuilder.toString();
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String toParameterAccess(String parameterName) {
		return new StringBuilder("$").append(parameterName).toString();
	}

	/** {@inheritDoc} */
	@Override
	public String toProcessContextAccess(ProcessContextField field) {
		String result = "%s{\"%s\"}";
		return String.format(result, "_process", field.fieldName());
	}

	/** {@inheritDoc} */
	@Override
	public String toScriptConfigurationAccess(String configurationName) {
		String result = "%s{\"%s\"}";
		return String.format(result, "_conf", configurationName);
	}

}
