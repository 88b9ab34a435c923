/*
 * Checks and repairs parameter names with the same JavaScript identifier rules as the Rhino wizard
 * support. It also produces script text for JSR 223 bindings: $name variables, unpack($name) for
 * UDT values, and Map get calls on _process and _conf.
 */
package de.bellero.adept2.extensions.scripting.engines.jsr223;

import de.bellero.adept2.extensions.scripting.common.ProcessContextField;
import de.bellero.adept2.extensions.scripting.common.ScriptWizardSupport;

/**
 * Script wizard support for a Jsr223 engine.
 */
public class Jsr223ScriptWizardSupport implements ScriptWizardSupport {

  @Override
  public boolean isIdentifierValid(String parameterName) {
    // An empty name is valid since the loop never runs; only ASCII letters, _ and $ may start a
    // name, and digits may also follow.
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
    // charAt(0) needs a non-empty name.
    char c = parameterName.charAt(index);
    if (!isJavaScriptIdentifierStart(c)) {
      // A leading digit, as in "1st", is kept behind an added underscore, giving "_1st"; other
      // invalid starts become '_', and valid letters are lowercased.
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
        // Whitespace is removed and uppercases the next valid character, so "order total" becomes
        // "orderTotal"; any other invalid character becomes '_' and cancels the pending capital.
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

    // Returns null when the mended name equals the input.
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
    return new StringBuilder().append("$").append(parameterName).toString(); //$NON-NLS-1$
  }

  @Override
  public String toUnpackUdtValue(String parameterName) {
    // Wraps the parameter access in a call to the unpack function that the JSR 223 adapter binds,
    // so "order" gives unpack($order).
    return new StringBuilder().append("unpack(")
        .append(toParameterAccess(parameterName)).append(")").toString();
  }

  @Override
  public String toProcessContextAccess(ProcessContextField field) {
    // Uses Map.get because _process and _conf are bound as Java maps here, e.g.
    // _process.get("id").
    String result = "%s.get(\"%s\")"; //$NON-NLS-1$
    return String.format(result, "_process", field.fieldName()); //$NON-NLS-1$
  }

  @Override
  public String toScriptConfigurationAccess(String configurationName) {
    String result = "%s.get(\"%s\")"; //$NON-NLS-1$
    return String.format(result, "_conf", configurationName); //$NON-NLS-1$
  }

}
