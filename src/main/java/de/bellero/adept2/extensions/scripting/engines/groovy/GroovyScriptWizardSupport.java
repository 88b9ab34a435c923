/*
 * Checks and repairs parameter names so they are valid Java-style identifiers, and builds the
 * Groovy snippets a script uses to reach its data: a "$" prefix for parameters, an unpack(...)
 * call around UDT values, and map lookups on the _process and _conf variables that
 * GroovyScriptEngineAdapter binds.
 */
package de.bellero.adept2.extensions.scripting.engines.groovy;

import de.bellero.adept2.extensions.scripting.common.ProcessContextField;
import de.bellero.adept2.extensions.scripting.common.ScriptWizardSupport;

public class GroovyScriptWizardSupport implements ScriptWizardSupport {

	@Override
	public boolean isIdentifierValid(String parameterName) {
		// The length check runs first so that charAt(0) is never reached on an empty name.
		if ((parameterName.length() == 0) || (!Character.isJavaIdentifierStart(parameterName.charAt(0)))) {
			return false;
		}
		for (int i = 1; i < parameterName.length(); i++) {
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
		// Needs a non-empty name, because charAt(0) throws on an empty string.
		char c = parameterName.charAt(index);
		if (!Character.isJavaIdentifierStart(c)) {
			// A character that may continue but not start an identifier, such as a digit, gets a
			// leading underscore, so "1st value" becomes "_1stValue".
			if (Character.isJavaIdentifierPart(c)) {
				newParamNameBuilder.append('_');
				c = Character.toUpperCase(c);
			} else {
				c = '_';
			}
		} else {
			// A valid first character is lowercased, so "Order Id" becomes "orderId".
			c = Character.toLowerCase(c);
		}

		newParamNameBuilder.append(c);

		index++;

		boolean camelCase = false;
		for (; index < parameterName.length(); index++) {
			c = parameterName.charAt(index);
			if (!Character.isJavaIdentifierPart(c)) {
				// Whitespace is dropped and capitalises the next valid character; any other
				// invalid character becomes '_' and cancels that pending capital, so "a-b" becomes
				// "a_b".
				if (Character.isWhitespace(c)) {
					camelCase = true;
					continue;
				}
				camelCase = false;
				c = '_';
			} else {
				if (camelCase) {
					c = Character.toUpperCase(c);
					camelCase = false;
				}
			}

			newParamNameBuilder.append(c);
		}

		// Returns null when nothing changed, so "count" gives null while "Count" gives "count".
		if (!parameterName.contentEquals(newParamNameBuilder)) {
			return newParamNameBuilder.toString();
		} else {
			return null;
		}
	}

	@Override
	public String toParameterAccess(String parameterName) {
		return "$" + parameterName;
	}

	@Override
	public String toUnpackUdtValue(String parameterName) {
		return "unpack(" + toParameterAccess(parameterName) + ")";
	}

	@Override
	public String toProcessContextAccess(ProcessContextField field) {
		String result;

		result = "%s['%s']";
		// For a field named "id" this yields _process['id'].
		return String.format(result, "_process", field.fieldName());
	}

	@Override
	public String toScriptConfigurationAccess(String configurationName) {
		String result;

		result = "%s['%s']";
		return String.format(result, "_conf", configurationName);
	}

}
