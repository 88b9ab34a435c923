/*
 * Substitutes parameter values into a parameterised org policy string, taking one of three paths.
 * A script with a parameter declaration is parsed and resolved by ScriptTools. A script without
 * one has each reference replaced by a Java-style literal. Any other text is treated as rule text,
 * where values become policy tokens from OrgModelTools.
 */
package de.bellero.adept2.model.orgmodel;

import de.bellero.adept2.model.common.paramref.ParameterRefReplacer;
import de.bellero.adept2.model.common.systemdata.AbstractSystemDataFormatter;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.scripts.Script;
import de.bellero.adept2.model.scripts.ScriptException;
import de.bellero.adept2.model.scripts.ScriptTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;

import java.io.Serializable;
import java.net.URI;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.text.StringEscapeUtils;

public class OrgPolicySystemDataFormatter extends AbstractSystemDataFormatter {

	public OrgPolicySystemDataFormatter() {
	}

	@Override
	public String format(String parameterisedString, Map<String, Serializable> parameterValues, Locale locale) {
		ArgChecks.notNull(parameterisedString, "parameterisedString");
		ArgChecks.notNull(parameterValues, "parameterValues");

		if (ScriptTools.isScript(parameterisedString)) {
			if (ScriptTools.hasParameterDeclaration(parameterisedString)) {
				try {
					Script script = ScriptTools.parseScriptDeclaration(parameterisedString);
					return ScriptTools.resolveParameterReferences(script, parameterValues).toString();
				} catch (ScriptException ex) {
					String msg = "The parameter references in the script org policy could not be resolved.";
					LoggerTools.getLogger(this).log(Level.SEVERE, msg, ex);
					return parameterisedString;
				}
			} else {
				ParameterRefReplacer replacer = SystemDataTools.getReplacer(parameterisedString);
				while (replacer.findNext()) {
					// The presence check runs before get, because get alone cannot tell a missing
					// key from a key mapped to null. A null value is then written as the literal
					// null.
					ensureValuePresent(replacer.getName(), parameterValues);
					Serializable value = parameterValues.get(replacer.getName());
					if (value == null) {
						replacer.replaceWith("null");
					} else {
						ensureCorrectType(replacer.getDataType(), replacer.getUdtName(), value);
						String repl;
						switch (replacer.getDataType()) {
						case INTEGER:
							repl = ConfigurationTools.toString(((Long) value).longValue());
							break;
						case FLOAT:
							repl = ConfigurationTools.toString(((Double) value).doubleValue());
							break;
						// Strings are escaped Java-style and put in double quotes. For example,
						// a"b becomes "a\"b".
						case STRING:
							repl = new StringBuilder("\"").append(StringEscapeUtils.escapeJava((String) value))
									.append("\"").toString();
							break;
						case BOOLEAN:
							repl = ConfigurationTools.toString(((Boolean) value).booleanValue());
							break;
						case DATE:
							repl = ConfigurationTools.toString((Date) value);
							break;
						case URI:
							repl = ConfigurationTools.toString((URI) value);
							break;
						// Any data type not handled above ends here with an AssertionError instead
						// of producing text.
						default:
							throw new AssertionError("unhandled data type: " + replacer.getDataType());
						}
						replacer.replaceWith(repl);
					}
				}
				return replacer.getProcessedString();
			}
		} else {
			ParameterRefReplacer replacer = SystemDataTools.getReplacer(parameterisedString);
			while (replacer.findNext()) {
				ensureValuePresent(replacer.getName(), parameterValues);
				Serializable value = parameterValues.get(replacer.getName());
				// In rule text, a null value leaves its reference unreplaced, because replaceWith
				// is never called for it.
				if (value != null) {
					ensureCorrectType(replacer.getDataType(), replacer.getUdtName(), value);
					// A STRING value is inserted unquoted unless the text before the reference
					// ends in a comparison operator symbol, optionally followed by whitespace. In
					// that case toPolicyToken quotes it, so O'Brien becomes 'O''Brien'.
					if (replacer.getDataType() == ProcessConstants.AdeptDataType.STRING
							&& !OrgModelTools.parameterUsedAsValue(replacer)) {
						replacer.replaceWith((String) value);
					} else {
						// Timestamps are formatted as yyyy-MM-dd HH:mm:ss in UTC. Other types use
						// toString.
						replacer.replaceWith(OrgModelTools.toPolicyToken(value));
					}
				}
			}
			return replacer.getProcessedString();
		}
	}
}
