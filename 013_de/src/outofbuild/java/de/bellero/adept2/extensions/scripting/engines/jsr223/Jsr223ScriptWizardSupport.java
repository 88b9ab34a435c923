package de.bellero.adept2.extensions.scripting.engines.jsr223;

import de.bellero.adept2.extensions.scripting.common.ProcessContextField;
import de.bellero.adept2.extensions.scripting.common.ScriptWizardSupport;

/**
 * JSR223 implementation of {@link ScriptWizardSupport}.
 */
public class Jsr223ScriptWizardSupport implements ScriptWizardSupport {

    /*
     * @see de.bellero.adept2.extensions.scripting.common.ScriptWizardSupport#isIdentifierValid(java.lang.String)
     */
    @Override
    public boolean isIdentifierValid(String parameterName) {

        // Only ASCII letters, digits, '_' and '$' are accepted. An empty name returns true because
        // the loop never runs.
        for (int i = 0; i < parameterName.length(); i++) {
            if (i == 0) {
                // first character
                if (!isJavaScriptIdentifierStart(parameterName.charAt(i))) {
                    return false;
                }
            } else if (!isJavaScriptIdentifierPart(parameterName.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /*
     * @see de.bellero.adept2.extensions.scripting.common.ScriptWizardSupport#mendIdentifier(java.lang.String)
     */
    @Override
    public String mendIdentifier(String parameterName) {
        // The name must be non-empty: charAt(0) throws on an empty string.
        StringBuilder newParamNameBuilder = new StringBuilder();
        int index = 0;
        char c = parameterName.charAt(index);
        // A leading digit is kept behind '_' ("1abc" becomes "_1abc"). Other invalid first
        // characters become '_', and a valid first letter is lower-cased.
        if (!isJavaScriptIdentifierStart(c)) {
            if (isJavaScriptIdentifierPart(c)) {
                newParamNameBuilder.append('_');
                c = Character.toUpperCase(c);
            } else { // for non-identifier-parts
                c = '_';
            }
        } else {
            c = Character.toLowerCase(c);
        }
        newParamNameBuilder.append(c);
        index++;
        boolean camelCase = false; // signals if the next character shall be upper case (after a space!)
        // proceed with rest
        for (; index < parameterName.length(); index++) {
            c = parameterName.charAt(index);
            if (!isJavaScriptIdentifierPart(c)) {
                // Whitespace is dropped and upper-cases the next valid character, e.g. "my value"
                // becomes "myValue". Other invalid characters become '_', e.g. "a-b" becomes
                // "a_b".
                if (Character.isWhitespace(c)) {
                    camelCase = true; // act camel-case style if we process a space!
                    // intentionally not replacing white-space
                    continue;
                }
                camelCase = false;
                c = '_';
            } else {
                // apply camel case style
                if (camelCase) {
                    c = Character.toUpperCase(c);
                    camelCase = false;
                }
            }
            newParamNameBuilder.append(c);
        }

        // returning null indicates no change
        if (!parameterName.contentEquals(newParamNameBuilder)) {
            return newParamNameBuilder.toString();
        }
        return null;
    }

    /**
     * Determines whether the given character is a possible JavaScript identifier start character.
     * 
     * @param c the character to be checked
     * 
     * @return whether it is a possible identifier start
     */
    private static boolean isJavaScriptIdentifierStart(char c) {
        return ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == '$');
    }

    /**
     * Determines whether the given character is a possible JavaScript identifier part character.
     * 
     * @param c the character to be checked
     * 
     * @return whether it is a possible identifier part
     */
    private static boolean isJavaScriptIdentifierPart(char c) {
        return isJavaScriptIdentifierStart(c) || (c >= '0' && c <= '9');
    }

    /*
     * @see de.bellero.adept2.extensions.scripting.common.ScriptWizardSupport#toParameterAccess(java.lang.String)
     */
    @Override
    public String toParameterAccess(String parameterName) {
        return "$" + parameterName;
    }

    /*
     * @see de.bellero.adept2.extensions.scripting.common.ScriptWizardSupport#toUnpackUdtValue(java.lang.String)
     */
    @Override
    public String toUnpackUdtValue(String parameterName) {
        // Produces e.g. "unpack($order)", calling the "unpack" function bound by
        // Jsr223ScriptEngineAdapter.
        return "unpack(" + this.toParameterAccess(parameterName) + ")";
    }

    /*
     * @see de.bellero.adept2.extensions.scripting.common.ScriptWizardSupport#toProcessContextAccess(de.bellero.adept2.extensions.scripting.common.
     * ProcessContextField)
     */
    @Override
    public String toProcessContextAccess(ProcessContextField field) {
        // _process and _conf are bound as Java maps here, so access goes through get, e.g.
        // _process.get("name"). The name is inserted as is.
        String result = "%s.get(\"%s\")";
        return String.format(result, "_process", field.fieldName());
    }

    /*
     * @see de.bellero.adept2.extensions.scripting.common.ScriptWizardSupport#toScriptConfigurationAccess(java.lang.String)
     */
    @Override
    public String toScriptConfigurationAccess(String configurationName) {
        String result = "%s.get(\"%s\")";
        return String.format(result, "_conf", configurationName);
    }

}
