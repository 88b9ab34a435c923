/*
 * Scans an HTML form string with regular expressions and builds maps from parameter name to data
 * type, converting each one-letter type key through ParameterRefTools. Input references come from
 * the shared reference pattern; a name found twice keeps its last type.
 */
package de.bellero.adept2.extensions.htmltemplates;

import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLTemplateTools {

    public static Map<String, AdeptDataType> parseOutputParameters(String form) {
        Map<String, AdeptDataType> params = new HashMap<String, ProcessConstants.AdeptDataType>();

        // Matches an input tag whose value is %<letter>:<name>% with the same name as its name
        // attribute, e.g. name="amount" value="%i:amount%" maps amount from key i.
        Pattern p = Pattern.compile("<input .*?name=\"(.*?)\".*?value=\"%([a-z]):\\1%\".*?/>", Pattern.CASE_INSENSITIVE);
        Matcher matcher = p.matcher(form);

        while (matcher.find()) {
            String name = matcher.group(1);
            String typeKey = matcher.group(2);
            params.put(name, ParameterRefTools.fromTypeKey(typeKey));
        }

        return params;
    }

    public static Map<String, ProcessConstants.AdeptDataType> parseInputParameters(String form) {
        Map<String, AdeptDataType> params = new HashMap<String, AdeptDataType>();

        Pattern p = ParameterRefTools.PARAMETER_REF_PATTERN;
        Matcher matcher = p.matcher(form);

        while (matcher.find()) {
            String name = matcher.group(2);
            String typeKey = matcher.group(1);
            params.put(name, ParameterRefTools.fromTypeKey(typeKey));
        }

        return params;
    }
}
