package de.bellero.adept2.extensions.htmltemplates;

import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts parameter names and type keys from %type:name% placeholders in an HTML form.
 */
public class HTMLTemplateTools
{
  /**
   * This method parses the given form for output parameters and returns them in
   * a map from parameter name to type
   * 
   * @param form to be parsed
   * @return map where the keys are parameter names and the values are
   *         parameter types
   */
  public static Map<String, AdeptDataType> parseOutputParameters(String form)
  {
    Map<String, AdeptDataType> params = new HashMap<String, AdeptDataType>();
    // An output field is an input tag whose value placeholder repeats its own name through
    // backreference \1. For example, <input name="x" value="%s:x%"/> yields x mapped to
    // fromTypeKey("s"). The type key must be a single letter.
    Pattern pattern = Pattern.compile(
        "<input .*?name=\"(.*?)\".*?" + "value=\"%([a-z]):\\1%\".*?/>",
        Pattern.CASE_INSENSITIVE);
    
    Matcher matcher = pattern.matcher(form);
    
    while (matcher.find())
    {
      String name = matcher.group(1);
      String typeKey = matcher.group(2);
      // If a name appears more than once, the last match decides its type.
      params.put(name, ParameterRefTools.fromTypeKey(typeKey));
    }
    
    return params;
  }
  
  /**
   * This method parses the given form for input parameters and returns them in
   * a map from parameter name to type
   * 
   * @param form to be parsed
   * @return map where the keys are parameter names and the values are
   *         parameter types
   */
  public static Map<String, AdeptDataType> parseInputParameters(String form)
  {
    Map<String, AdeptDataType> params = new HashMap<String, AdeptDataType>();
    // Groups 2 and 4 of this shared pattern hold the type key and the name, so changing the
    // pattern's groups breaks this method.
    Pattern pattern = ParameterRefTools.PARAMETER_REF_PATTERN;
    
    Matcher matcher = pattern.matcher(form);
    
    while (matcher.find())
    {
      // m.group(0) is the entire match incl. prefix, %, type, colon, etc.
      
      String name = matcher.group(4);
      String typeKey = matcher.group(2);
      // A name used with several type keys keeps the last one found.
      params.put(name, ParameterRefTools.fromTypeKey(typeKey));
    }
    
    return params;
  }

} // !class HTMLTemplateTools
