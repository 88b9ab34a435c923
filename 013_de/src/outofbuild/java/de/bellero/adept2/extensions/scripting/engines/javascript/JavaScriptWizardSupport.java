package de.bellero.adept2.extensions.scripting.engines.javascript;

import de.bellero.adept2.extensions.scripting.common.ProcessContextField;
import de.bellero.adept2.extensions.scripting.common.ScriptWizardSupport;

/**
 * JavaScript implementation of {@link ScriptWizardSupport}.
 */
public class JavaScriptWizardSupport implements ScriptWizardSupport {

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
        // A leading digit is kept behind '_' ("1abc" becomes "_1abc"). Any other invalid first
        // character becomes '_', and a valid first letter is lower-cased ("Name" becomes "name").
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
                // Whitespace is dropped and the next valid character is upper-cased, e.g. "my
                // value" becomes "myValue".
                if (Character.isWhitespace(c)) {
                    camelCase = true; // act camel-case style if we process a space!
                    // intentionally not replacing white-space
                    continue;
                }
                // Other invalid characters become '_' and cancel a pending upper-casing, e.g. "a
                // -b" becomes "a_b".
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
     * @see de.bellero.adept2.extensions.scripting.common.ScriptWizardSupport#toProcessContextAccess(de.bellero.adept2.extensions.scripting.common.
     * ProcessContextField)
     */
    @Override
    public String toProcessContextAccess(ProcessContextField field) {
        // Produces e.g. _process["name"], matching the JS object bound as _process. The field name
        // is inserted as is.
        String result = "%s[\"%s\"]";
        return String.format(result, "_process", field.fieldName());
    }

    /*
     * @see de.bellero.adept2.extensions.scripting.common.ScriptWizardSupport#toScriptConfigurationAccess(java.lang.String)
     */
    @Override
    public String toScriptConfigurationAccess(String configurationName) {
        String result = "%s[\"%s\"]";
        return String.format(result, "_conf", configurationName);
    }

}
