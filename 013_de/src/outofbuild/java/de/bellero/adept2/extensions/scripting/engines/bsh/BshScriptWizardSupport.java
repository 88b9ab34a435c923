package de.bellero.adept2.extensions.scripting.engines.bsh;

import de.bellero.adept2.extensions.scripting.common.ProcessContextField;
import de.bellero.adept2.extensions.scripting.common.ScriptWizardSupport;

/**
 * A wizard support for the BeanShell ({@code bsh}) scripting engine.
 */
public class BshScriptWizardSupport implements ScriptWizardSupport
{

  /**
   * An empty name is invalid. A null name throws NullPointerException on length().
   */
  @Override
  public boolean isIdentifierValid(String parameterName)
  {
    // Verify length.
    if ((parameterName.length() == 0) || !Character.isJavaIdentifierStart(parameterName.charAt(0)))
      return false;
    // Ensure all characters are allowed Java identifier characters.
    for (int i = 1; i < parameterName.length(); i++)
      if (!Character.isJavaIdentifierPart(parameterName.charAt(i)))
        return false;
    // It passed the Java validation, so it should pass the BeanShell one.
    return true;
  }


  /**
   * An empty name throws StringIndexOutOfBoundsException at charAt(0). A valid first character is
   * lower-cased. A digit-like first character gets a '_' prefix. Any other first character becomes
   * '_'. Whitespace is dropped and upper-cases the next kept character. Other invalid characters
   * become '_'. Examples: "2nd value" becomes "_2ndValue", and "Total-Sum" becomes "total_Sum".
   */
  @Override
  public String mendIdentifier(String parameterName)
  {
    StringBuilder newParamNameBuilder = new StringBuilder();
    // Try to create a valid identifier. Naming convention: names should be lower-camel-case.
    int index = 0;
    char c = parameterName.charAt(index);
    if (!Character.isJavaIdentifierStart(c))
    {
      if (Character.isJavaIdentifierPart(c))
      {
        newParamNameBuilder.append('_');
        c = Character.toUpperCase(c);
      }
      else
      {
        c = '_';
      }
    }
    else
    {
      c = Character.toLowerCase(c);
    }
    newParamNameBuilder.append(c);
    index++;
    boolean camelCase = false;
    while (index < parameterName.length())
    {
      c = parameterName.charAt(index);
      if (!Character.isJavaIdentifierPart(c))
      {
        if (Character.isWhitespace(c))
        {
          camelCase = true;
          index++;
          continue;
        }
        camelCase = false;
        c = '_';
      }
      else
      {
        if (camelCase)
        {
          c = Character.toUpperCase(c);
          camelCase = false;
        }
      }
      newParamNameBuilder.append(c);
      index++;
    }
    // Callers must treat null as "already valid", not as a failure.
    if (!parameterName.contentEquals(newParamNameBuilder))
      // Only replace the parameter name if it's not exactly what we already have.
      return newParamNameBuilder.toString();
    else
      // Return null to signal that no replacement is needed.
      return null;
  }


  @Override
  public String toParameterAccess(String parameterName)
  {
    // Must match the "$" prefix under which the BeanShell adapter binds parameters.
    return "$" + parameterName;
  }


  @Override
  public String toProcessContextAccess(ProcessContextField field)
  {
    // Yields for example _process{"amount"}, read from the "_process" map the adapter binds.
    String result = "%s{\"%s\"}";
    return String.format(result, "_process", field.fieldName());
  }


  @Override
  public String toScriptConfigurationAccess(String configurationName)
  {
    String result = "%s{\"%s\"}";
    return String.format(result, "_conf", configurationName);
  }

}
