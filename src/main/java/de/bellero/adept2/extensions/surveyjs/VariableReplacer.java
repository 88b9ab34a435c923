package de.bellero.adept2.extensions.surveyjs;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.extensions.surveyjs.common.SurveyJsActData;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills ${Type.key} placeholders and calculated-value expressions in a SurveyJS form from the
 * agent, node, instance and execution data in actData. All changes are made in place on the given
 * JSON.
 */
public class VariableReplacer {

   /**
    * Each of these may hold a string or a JSON object. In an object, every string value is
    * processed.
    */
   protected static final String[] REPLACE_IN_SIMPLE_FIELDS =
      { "title", "description", "value", "defaultValue", "text", "placeholder", "html", "optionsCaption" };
   /**
    * Only string entries of these arrays are processed.
    */
   protected static final String[] REPLACE_IN_ARRAY_FIELDS = { "columns", "rows", "choices" };

   /**
    * Pattern for replacing variables of the format <code>${type.key}</code> with their content.
    * <p>
    * Supported types:
    * <ul>
    * <li>Agent
    * <li>Node
    * <li>Instance
    * <li>Execution
    * </ul>
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   public static final Pattern VAR_PATTERN = Pattern.compile("\\$\\{(Agent|Node|Instance|Execution)\\.([^\\}]+)\\}");

   /**
    * Matches a full expression name of the form Type.key, where the key may itself contain dots.
    */
   protected static final Pattern VAR_PATTERN_EXPRESSION_NAME = Pattern.compile("^(Agent|Node|Instance|Execution)\\.(.+)$");

   protected final SurveyJsActData actData;
   protected final Locale locale;

   /**
    * Constructor
    *
    * @param actData
    *           The activity data storage including instance data for variable replacement.
    */
   public VariableReplacer(SurveyJsActData actData) {

      // The locale is taken from the agent and is null when there is no agent. actData itself must
      // not be null.
      this(actData, Optional.ofNullable(actData.getAgent()).map(a -> a.getLocale()).orElse(null));
   }

   /**
    * Constructor
    *
    * @param actData
    *           The activity data storage including instance data for variable replacement.
    * @param locale
    *           The user's locale.
    */
   public VariableReplacer(SurveyJsActData actData, Locale locale) {

      this.actData = actData;
      this.locale = locale;
   }

   /**
    * Replaces all variables of the format <code>${type.key}</code> with their content in the given SurveyJS question.
    * <p>
    * Considers fields "title", "description", "value", "defaultValue", "text", "placeholder", "html", "optionsCaption", "columns",
    * "rows" and "choices".
    * <p>
    * Supported types for variables:
    * <ul>
    * <li>Agent -> Agent executing this activity (mind administrative substitution)
    * <li>Node -> Current activity
    * <li>Instance -> Current process instance
    * <li>Execution -> Current execution context
    * </ul>
    *
    * @param question
    *           The SurveyJS question to replace variables in.
    * @return The given question where all variables have been replaced.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   public JSONObject replaceQuestionFields(JSONObject question) {
      // The question is changed in place, and the same instance is returned.
      JSONObject ret = question;
      for (String field : VariableReplacer.REPLACE_IN_SIMPLE_FIELDS) {
         checkAndReplaceVar(field, ret);
      }

      for (String field : VariableReplacer.REPLACE_IN_ARRAY_FIELDS) {
         checkAndReplaceArray(field, ret);
      }
      return ret;
   }

   /**
    * Extract all variables of the format <code>${type.key}</code> in the given SurveyJS question.
    * <p>
    * Considers fields "title", "description", "value", "defaultValue", "text", "placeholder", "html", "optionsCaption", "columns",
    * "rows" and "choices".
    * <p>
    * Supported types for variables:
    * <ul>
    * <li>Agent -> Agent executing this activity (mind administrative substitution)
    * <li>Node -> Current activity
    * <li>Instance -> Current process instance
    * <li>Execution -> Current execution context
    * </ul>
    *
    * @param question
    *           The SurveyJS question to query.
    * @return The contained variables by their field.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   public static Map<String, Collection<String>> extractVariableFromQuestionFields(JSONObject question) {
      Map<String, Collection<String>> ret = new HashMap<>();

      for (String field : VariableReplacer.REPLACE_IN_SIMPLE_FIELDS) {
         Collection<String> vars = extractVariables(field, question);
         // Only fields that contain at least one variable appear in the map, so an empty map means
         // the question has none.
         if (!vars.isEmpty()) {
            ret.put(field, vars);
         }
      }

      for (String field : VariableReplacer.REPLACE_IN_ARRAY_FIELDS) {
         Collection<String> vars = extractVariablesFromArray(field, question);
         if (!vars.isEmpty()) {
            ret.put(field, vars);
         }
      }

      return ret;
   }

   /**
    * Replace the expressions of the calculated values by the values of the variables named by the calculated values.
    *
    * @param survey
    *           The SurveyJS form containing the calculated values
    */
   public void updateExpressionsValues(JSONObject survey) {
      // Without "calculatedValues" nothing changes. getJSONArray throws if the key holds something
      // other than an array.
      JSONArray calcValues = survey.has("calculatedValues") ? survey.getJSONArray("calculatedValues") : null;
      replaceValues(calcValues, "name", "expression");
   }

   /**
    * Checks if a field is a valid JSON array, and iterates over all its entries. In case of String values, the String is passed
    * to be checked for variables that should be replaced.
    *
    * @param fieldName
    *           Name of the field that is to be inspected.
    * @param question
    *           The SurveyJS question containing the variables to replace.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   private void checkAndReplaceArray(String fieldName, JSONObject question) {
      JSONArray arr = question.optJSONArray(fieldName);
      if (null != arr) {
         for (int i = 0; arr.length() > i; i++) {
            Object entry = arr.get(i);
            // Only string entries are rewritten. Objects and numbers in the array are left as they
            // are.
            if (entry instanceof String s) {
               arr.put(i, replaceVariables(s));
            }
         }
      }
   }

   /**
    * Checks if a field is a valid JSON array, and iterates over all its entries. In case of String values, the variables
    * contained in the String are collected.
    *
    * @param fieldName
    *           Name of the field that is to be inspected.
    * @param question
    *           The SurveyJS question containing the variables to extract.
    * @return The variables contained in the array.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   private static Collection<String> extractVariablesFromArray(String fieldName, JSONObject question) {
      JSONArray arr = question.optJSONArray(fieldName);
      Collection<String> ret;
      if (null != arr) {
         ret = new HashSet<>();
         for (int i = 0; arr.length() > i; i++) {
            Object entry = arr.get(i);
            if (entry instanceof String s) {
               ret.addAll(extractVariables(s));
            }
         }
      } else {
         ret = Collections.emptySet();
      }
      return ret;
   }

   /**
    * Checks if a field is a String or JSON object, and passes provided Strings to be checked for variables. <br/>
    * JSON objects will be inspected for all fields that are Strings themselves. For each of these, the <code>replaceVariables
    * </code> method will be applied.
    *
    * @param fieldName
    *           Name of the field that is to be inspected.
    * @param object
    *           The SurveyJS element containing the variables to replace.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   private void checkAndReplaceVar(String fieldName, JSONObject object) {
      Object field = object.opt(fieldName);
      if (field instanceof String) {
         object.put(fieldName, replaceVariables((String) field));
      } else if (field instanceof JSONObject) {
         JSONObject json = (JSONObject) field;
         // Copies the keys first so the puts below never run against the live key set being
         // iterated.
         Collection<String> keys = new HashSet<>(json.keySet());
         for (String key : keys) {
            Object value = json.opt(key);
            if (value instanceof String) {
               json.put(key, replaceVariables((String) value));
            }
         }
      }
   }

   /**
    * Checks if a field is a String or JSON object, and passes provided Strings to be checked for variables. <br/>
    * JSON objects will be inspected for all fields that are Strings themselves. For each of these, the <code>extractVariables
    * </code> method will be applied.
    *
    * @param fieldName
    *           Name of the field that is to be inspected.
    * @param object
    *           The SurveyJS element containing the variables to extract.
    * @return The variables contained in the field.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   private static Collection<String> extractVariables(String fieldName, JSONObject object) {
      Object field = object.opt(fieldName);
      Collection<String> ret;
      if (field instanceof String) {
         ret = extractVariables((String) field);
      } else if (field instanceof JSONObject) {
         JSONObject json = (JSONObject) field;
         Collection<String> keys = new HashSet<>(json.keySet());
         ret = new HashSet<>();
         for (String key : keys) {
            Object value = json.opt(key);
            if (value instanceof String) {
               ret.addAll(extractVariables((String) value));
            }
         }
      } else {
         ret = Collections.emptySet();
      }
      return ret;
   }

   /**
    * Replaces all variables of the format <code>${type.key}</code> with their content in the given String.
    * <p>
    * Supported types for variables:
    * <ul>
    * <li>Agent -> Agent executing this activity (mind administrative substitution)
    * <li>Node -> Current activity
    * <li>Instance -> Current process instance
    * <li>Execution -> Current execution context
    * </ul>
    *
    * @param fieldValue
    *           The String to replace variables in.
    * @return A String that has all variables replaced.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   private String replaceVariables(String fieldValue) {
      StringBuffer stringBuffer = new StringBuffer();
      Matcher matcher = VAR_PATTERN.matcher(fieldValue);
      while (matcher.find()) {
         String attrGroup = matcher.group(1);
         String attrName = matcher.group(2);
         // false here because text placeholders receive the raw value without quotes.
         String attrValue = getAttributeValue(attrGroup, attrName, false);
         if (null != attrValue) {
            // quoteReplacement keeps any $ or backslash in the value from being read as a group
            // reference by appendReplacement.
            matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(attrValue));
         } else {
            String msg = "The attribute '%s.%s' does not exist or is not set.";
            msg = String.format(msg, attrGroup, attrName);
            actData.getLogger().warning(msg);
            // An unset or unknown variable is removed from the text and logged instead of left in
            // place.
            matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(""));
         }
      }
      // Appends the text after the last match. With no match the input is returned unchanged.
      matcher.appendTail(stringBuffer);

      return stringBuffer.toString();
   }

   /**
    * Finds all variables of the format <code>${type.key}</code> in the given String.
    * <p>
    * Supported types for variables:
    * <ul>
    * <li>Agent -> Agent executing this activity (mind administrative substitution)
    * <li>Node -> Current activity
    * <li>Instance -> Current process instance
    * <li>Execution -> Current execution context
    * </ul>
    *
    * @param fieldValue
    *           The String to get the variables from.
    * @return The variables contained in the String.
    */
   @Deprecated(since = "15.0.0", forRemoval = true)
   private static Collection<String> extractVariables(String fieldValue) {
      Collection<String> ret = new HashSet<>();
      Matcher matcher = VAR_PATTERN.matcher(fieldValue);
      while (matcher.find()) {
         // Collects the whole placeholder text, for example "${Node.name}", and duplicates
         // collapse in the set.
         ret.add(matcher.group());
      }
      return ret;
   }

   /**
    * Replace the values in the array of JSON objects with the value of attributes so that they can be used in a calculation.
    * The field <code>keyName</code> of each JSON object holds the variable name, the field <code>entryName</code> receives the
    * value of the variable. Since the variables start with the type of variable followed by a dot, the patterns
    * holds the type in its first group, and the name in the second. For example <code>Instance.zipCode</code> will hold
    * <code>Instance</code> in its first group, and <code>zipCode</code> into the second.
    * <p>
    * Note that the method invokes <code>getAttributeValue</code> to retrieve the value of parsed variables.
    * </p>
    *
    * @param arr
    *           The array of to alter.
    * @param keyName
    *           The key that represents the field name in the JSON objects that are passed
    * @param entryName
    *           The field name that is to change in the JSON objects
    */
   private void replaceValues(JSONArray arr, String keyName, String entryName) {
      if (null == arr) {
         return;
      }
      for (int i = 0; arr.length() > i; i++) {
         JSONObject entry = arr.getJSONObject(i);
         // getString throws a JSONException if an entry lacks the name key or it is not a string.
         String name = entry.getString(keyName);
         Matcher matcher = VAR_PATTERN_EXPRESSION_NAME.matcher(name);
         // The pattern is anchored, so find only succeeds when the whole name is Type.rest. For
         // "Instance.a.b" it yields "Instance" and "a.b".
         if (matcher.find()) {
            // Passes true so string values come back as quoted literals for use inside an
            // expression. For example, name "Agent.userName" with user name abc sets the
            // expression to 'abc', while "Agent.id" stays an unquoted number.
            String attrValue = getAttributeValue(matcher.group(1), matcher.group(2), true);
            if (null != attrValue) {
               // An unknown or unset variable leaves the existing expression untouched, unlike
               // replaceVariables, which substitutes an empty string.
               entry.put(entryName, attrValue);
            }
         }
      }
   }

   /**
    * Retrieves the value of a variable used in a SurveyJS question. The values that can replace the individual variables are
    * described by the <code>getX</code> methods. The parameter <code>attrGroup</code> defines which <code>getX</code> method has
    * to be used, e.g. <i>Agent.name</i> will invoke <code>getAgentAttribute</code>. While the parameter <code>attrName</code>
    * represents the value to parse, e.g. in case of <i>Instance.logId</i>, invoke <code>getInstanceAttribute(.., "logId")</code>.
    *
    * @param attrGroup
    *           The key to the variable value
    * @param attrName
    *           The name of the variable to parse
    * @param quoteStrings
    *           A flag to quote returned values. Only values known to be strings are quoted.
    * @return The value of the variable or <code>null</code> if it does not exist or is not set.
    */
   private String getAttributeValue(String attrGroup, String attrName, boolean quoteStrings) {
      String attrValue = null;

      switch (attrGroup) {
         case "Agent":
            attrValue = getAgentAttribute(actData.getAgent(), attrName, quoteStrings);
            break;
         case "Node":
         {
            EBPInstanceReference ebpIr = actData.getEbpInstanceReference();
            ActivityInstance actInst = actData.getActivityInstance();
            // Node and Instance values need the EBP instance reference. Without it the variable
            // counts as unset.
            attrValue = null != ebpIr ? getNodeAttribute(ebpIr, actInst, attrName, quoteStrings) : null;
            break;
         }
         case "Instance":
         {
            EBPInstanceReference ebpIr = actData.getEbpInstanceReference();
            ActivityInstance actInst = actData.getActivityInstance();
            attrValue = null != ebpIr ? getInstanceAttribute(ebpIr, actInst, attrName, quoteStrings) : null;
            break;
         }
         case "Execution":
            attrValue = getExecutionAttribute(attrName, quoteStrings);
            break;
         // An unknown type yields null, which callers treat as unset.
         default:
            break;
      }

      return attrValue;
   }

   /**
    * Get the requested attribute of the agent.
    *
    * @param agent
    *           The agent with parameters
    * @param attrName
    *           The name of the attribute
    * @param quoteStrings
    *           A flag to quote returned values. Only values known to be strings are quoted.
    * @return The attribute as string format
    */
   private String getAgentAttribute(RichAgent agent, String attrName, boolean quoteStrings) {
      String attrValue = null;
      boolean isString = true;

      if (null != agent) {
         switch (attrName) {
            case "id":
               // Numeric ids set isString to false, so they are never quoted.
               attrValue = Long.toString(agent.getQualifiedAgent().getAgentID());
               isString = false;
               break;
            case "userName":
               attrValue = agent.getQualifiedAgent().getAgentUserName();
               break;
            case "fullName":
               attrValue = agent.getUserReadableName();
               break;
            case "email":
               attrValue = agent.getMailAddress();
               break;
            case "orgPosId":
               attrValue = Long.toString(agent.getQualifiedAgent().getOrgPositionID());
               isString = false;
               break;
            case "orgPosName":
               attrValue = agent.getQualifiedAgent().getOrgPositionName();
               break;
            default:
               // Any other name is looked up in the additional attributes. An additional attribute
               // named "locale", "language" or "country" therefore takes precedence over the
               // locale fallback below.
               attrValue = agent.getAdditionalAttributes().get(attrName);
               break;
         }
      }
      // The locale fallback also applies when there is no agent, provided a locale was given.
      if (null == attrValue && null != locale) {
         switch (attrName) {
            // Potential shadowing of properties by additional attributes stated before
            case "locale":
               attrValue = locale.toString();
               break;
            case "language":
               attrValue = locale.getLanguage();
               break;
            case "country":
               attrValue = locale.getCountry();
               break;
            default:
               break;
         }
      }

      return qouteAttributeValue(quoteStrings, attrValue, isString);
   }

   /**
    * Get the requested attribute of the current node.
    *
    * @param ebpIr
    *           The parameters for the EPB instance
    * @param actInst
    *           The activity's parameters
    * @param attrName
    *           The name of the attribute
    * @param quoteStrings
    *           A flag to quote returned values. Only values known to be strings are quoted.
    * @return The attribute as string format
    */
   private String getNodeAttribute(EBPInstanceReference ebpIr, ActivityInstance actInst, String attrName, boolean quoteStrings) {
      String attrValue = null;
      boolean isString = true;

      switch (attrName) {
         case "id":
            // id and iteration are numbers and are never quoted. name and description are quoted
            // when requested.
            attrValue = Integer.toString(ebpIr.getNodeID());
            isString = false;
            break;
         case "name":
            attrValue = actInst.getName();
            break;
         case "description":
            attrValue = actInst.getDescription();
            break;
         case "iteration":
            attrValue = Integer.toString(ebpIr.getNodeIteration());
            isString = false;
            break;
         default:
            break;
      }

      return qouteAttributeValue(quoteStrings, attrValue, isString);
   }

   /**
    * Get the requested parameter of the current process instance and its parameters.
    *
    * @param ebpIr
    *           The parameters for the EPB instance
    * @param actInst
    *           The activity's parameters
    * @param attrName
    *           The name of the attribute
    * @param quoteStrings
    *           A flag to quote returned values. Only values known to be strings are quoted.
    * @return The attribute as string format
    */
   private String getInstanceAttribute(EBPInstanceReference ebpIr, ActivityInstance actInst, String attrName,
      boolean quoteStrings) {
      String attrValue = null;
      // isString stays true for every attribute here, so ids are quoted like names when
      // quoteStrings is set.
      boolean isString = true;
      switch (attrName) {
         case "id":
            attrValue = ebpIr.getInstanceID().toString();
            break;
         case "logId":
            attrValue = ebpIr.getInstanceLogId().toString();
            break;
         case "name":
            attrValue = actInst.getProcessInstanceName();
            break;
         case "baseTemplateId":
            attrValue = ebpIr.getBaseTemplateID().toString();
            break;
         default:
            break;
      }
      return qouteAttributeValue(quoteStrings, attrValue, isString);
   }

   /**
    * Get the requested attribute of the execution context.
    *
    * @param attrName
    *           The name of the attribute
    * @param quoteStrings
    *           A flag to quote returned values. Only values known to be strings are quoted.
    * @return The attribute as string format
    */
   private String getExecutionAttribute(String attrName, boolean quoteStrings) {
      String attrValue = null;
      boolean isString = true;
      switch (attrName) {
         case "isViewOnly":
            // Booleans are left marked as strings, so with quoteStrings "true" becomes 'true'.
            attrValue = Boolean.toString(actData.getIsViewOnly());
            break;
         case "isResumed":
            attrValue = Boolean.toString(actData.isResumed());
            break;
         case "savepoint":
            attrValue = actData.getSavepoint();
            break;
         default:
            break;
      }
      return qouteAttributeValue(quoteStrings, attrValue, isString);
   }

   /**
    * Quote and escape strings in the attribute value if the <code>quoteStrings</code> flag is set to <code>true</code> and the
    * <code>isString</code> flag is also <code>true</code>
    *
    * @param quoteStrings
    *           The flag to quote a string value
    * @param attrValue
    *           The attribute to inspect
    * @param isString
    *           A flag if the variable is a string
    * @return The string attribute bordered by single quotes with escaped quotes inside, or the unchanged attribute
    */
   private String qouteAttributeValue(boolean quoteStrings, String attrValue, boolean isString) {
      String value = attrValue;
      if (quoteStrings && isString && attrValue != null) {
         // Only single quotes are escaped, using a backslash. For example, it's becomes 'it\'s'.
         value = "'" + attrValue.replace("'", "\\'") + "'";
      }
      return value;
   }
}
