/*
 * Checks and repairs parameter names so they are valid JavaScript identifiers. It also produces
 * the script text that reads parameters, process context fields and configuration values in the
 * form the Rhino adapter binds them: $name variables and bracket lookups on _process and _conf.
 */
package de.bellero.adept2.extensions.scripting.engines.javascript;

import de.bellero.adept2.extensions.scripting.common.ProcessContextField;
import de.bellero.adept2.extensions.scripting.common.ScriptWizardSupport;

/**
 * Script wizard support for JavaScript.
 */
public class JavaScriptWizardSupport implements ScriptWizardSupport {

  @Override
  public boolean isIdentifierValid(String parameterName) {
    // Only ASCII letters, underscore and dollar may start a name, and digits may follow; an empty
    // name passes because the loop never runs.
    for (int i = 0; i < parameterName.length(); i++) {
      if (i == 0) {
        if (!isJavaScriptIdentifierStart(parameterName.charAt(i))) {
          return false;
        }
      } else if (!isJavaScriptIdentifierPart(parameterName.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String mendIdentifier(String parameterName) {
    StringBuilder newParamNameBuilder = new StringBuilder();

    int index = 0;
    // The first character is read unguarded, so the name must not be empty.
    char c = parameterName.charAt(index);
    if (!isJavaScriptIdentifierStart(c)) {
      // A leading digit keeps its place behind an added underscore, while any other invalid first
      // character is replaced; a valid first letter is lowercased, so "Amount" becomes "amount".
      if (isJavaScriptIdentifierPart(c)) {
        // prepend a _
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
      if (!isJavaScriptIdentifierPart(c)) {
        // Whitespace is dropped and capitalises the next valid character, and other invalid
        // characters become underscores: "2nd value" gives "_2ndValue" and "net-sum" gives
        // "net_sum".
        if (Character.isWhitespace(c)) {
          camelCase = true;
          continue;
        }
        camelCase = false;
        c = '_';
      } else {
        if (camelCase) {
          c = Character.toUpperCase(c); // will be used for camelCase spaces
          camelCase = false;
        }
      }
      newParamNameBuilder.append(c);
    }

    // Null signals that the name was already acceptable and needs no change.
    if (!parameterName.contentEquals(newParamNameBuilder)) {
      return newParamNameBuilder.toString();
    }
    return null;
  }

  private static boolean isJavaScriptIdentifierStart(char c) {
    if ((c >= 'a' && c <= 'z')
        || (c >= 'A' && c <= 'Z')
        || (c == '_') || (c == '$')) {
      return true;
    }
    return false;
  }

  private static boolean isJavaScriptIdentifierPart(char c) {
    if (isJavaScriptIdentifierStart(c) || (c >= '0' && c <= '9')) {
      return true;
    }
    return false;
  }

  @Override
  public String toParameterAccess(String parameterName) {
    return new StringBuilder().append("$").append(parameterName).toString();
  }

  @Override
  public String toProcessContextAccess(ProcessContextField field) {
    // Bracket syntax fits the NativeObject bound as _process, e.g. _process["id"] for field id.
    String result = "%s[\"%s\"]";
    return String.format(result, "_process", field.fieldName());
  }

  @Override
  public String toScriptConfigurationAccess(String configurationName) {
    String result = "%s[\"%s\"]";
    return String.format(result, "_conf", configurationName);
  }

}
