package de.bellero.adept2.extensions.surveyjs.model;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single question in a Survey.
 */
public class Question {

  /**
   * The question itself as JSONObject.
   */
  protected final JSONObject question;

  /**
   * Creates a new question based on a JSONObject.
   *
   * @param question Question as JSONObject.
   */
  public Question(JSONObject question) {
    // Keeps the given object itself, so later changes to it show through all getters.
    this.question = question;
  }

  /**
   * @return Type of the question (e.g. dropdown).
   */
  public String getType() {
    // Returns null rather than throwing when no type is set.
    return question.optString("type", null);
  }

  /**
   * @return Name of the question.
   */
  public String getName() {
    // Throws JSONException when "name" is absent.
    return question.getString("name");
  }

  /**
   * @return Title of the question defined in JSON.
   */
  public String getTitle() {
    return getLocalisedValue("title");
  }

  /**
   * @param locale Locale to get title for. May be empty or null.
   * @return Title of the question defined in JSON.
   */
  public String getTitle(String locale) {
    return getLocalisedValue("title", locale);
  }

  /**
   * @return {@code true} if this question is a single checkbox. {@code false} otherwise.
   */
  public boolean isSingleCheckbox() {
    // A checkbox with exactly one choice counts as a single checkbox.
    return "checkbox".equals(getType()) && 1 == getChoices().size();
  }

  /**
   * @return {@code true} if this questions allows for multiple selection of choices.
   */
  public boolean isMultiSelect() {
    return question.has("multiSelect") && question.getBoolean("multiSelect");
  }

  /**
   * @return Whether this questions has a custom value name.
   */
  public boolean hasValueName() {
    return question.has("valueName");
  }

  /**
   * @return Custom value name of the question.
   */
  public String getValueName() {
    return question.optString("valueName");
  }

  /**
   * @return Whether this question has a comment field.
   */
  public boolean hasComment() {
    return question.has("hasComment") && question.getBoolean("hasComment");
  }

  /**
   * @return {@code true} if this is a file upload that supports multiple files. {@code false} otherwise.
   */
  public boolean isListFileQuestion() {
    return question.has("allowMultiple") && question.getBoolean("allowMultiple");
  }

  /**
   * @return Whether this question is read-only.
   */
  public boolean isReadOnly() {
    // With an enableIf expression, the question counts as read-only regardless of readOnly. The
    // *Cond variant returns null instead, so the caller can evaluate it.
    return getConditionOrPropertyValue("enableIf", Boolean.TRUE, "readOnly", false);
  }

  /**
   * Returns {@code null} if the question has an *enableIf*-expression, otherwise its *readOnly*-property value
   * (default {@code false}).
   *
   * @return {@code null} if an *enableIf*-expression is defined, otherwise the *readOnly*-property value.
   */
  public Boolean isReadOnlyCond() {
    return getConditionOrPropertyValue("enableIf", null, "readOnly", false);
  }

  /**
   * @return Whether this question is required.
   */
  public boolean isRequired() {
    // With a requiredIf expression, the question counts as not required.
    return getConditionOrPropertyValue("requiredIf", Boolean.FALSE, "isRequired", false);
  }

  /**
   * Returns {@code null} if the question has a *requiredIf*-expression, otherwise its *isRequired*-property value
   * (default {@code false}).
   *
   * @return {@code null} if a *requiredIf*-expression is defined, otherwise the *isRequired*-property value.
   */
  public Boolean isRequiredCond() {
    return getConditionOrPropertyValue("requiredIf", null, "isRequired", false);
  }

  /**
   * @return Whether this question is visible.
   */
  public boolean isVisible() {
    // With a visibleIf expression, the question counts as hidden.
    return getConditionOrPropertyValue("visibleIf", Boolean.FALSE, "visible", true);
  }

  /**
   * Returns {@code null} if the question has a *visibleIf*-expression, otherwise its *visible*-property value
   * (default {@code true}).
   *
   * @return {@code null} if a *visibleIf*-expression is defined, otherwise the *visible*-property value.
   */
  public Boolean isVisibleCond() {
    return getConditionOrPropertyValue("visibleIf", null, "visible", true);
  }

  /**
   * Returns the given value if the question has an *..If*-expression, otherwise its *...*-property value.
   *
   * @param condProp Property name of the expression.
   * @param condDefValue Return value if the expression is defined.
   * @param propName Property name of the value.
   * @param propDefValue Return value if neither the expression nor the property is defined.
   * @return {@code condDefValue} if the expression is defined, otherwise the property value.
   */
  protected Boolean getConditionOrPropertyValue(String condProp, Boolean condDefValue, String propName,
      boolean propDefValue) {
    // The expression's presence wins over an explicit property value.
    return question.has(condProp) ? condDefValue : question.optBoolean(propName, propDefValue);
  }

  /**
   * @return {@code true} if this is a file upload that stores the file content as text. {@code false} otherwise.
   */
  public boolean isStoreDataAsTextFileQuestion() {
    // An absent storeDataAsText counts as true.
    return !question.has("storeDataAsText") || question.getBoolean("storeDataAsText");
  }

  /**
   * @return List with file types (MIME types or file extensions) allowed for upload.
   */
  public List<String> getAcceptedFileTypes() {
    List<String> ret;
    // Returns an immutable empty list when no types are given.
    if (question.has("acceptedTypes"))
      ret = ArrayTools.toList(ConfigurationTools.parseCSVString(question.getString("acceptedTypes"), ","));
    else
      ret = Collections.emptyList();
    return ret;
  }

  /**
   * Maximum accepted file size, in bytes.
   *
   * @return Maximum accepted file size, in bytes.
   */
  public int getMaxFileSize() {
    // Returns 0 when maxSize is absent or not numeric.
    return question.optInt("maxSize");
  }

  /**
   * Returns the value of the given property.
   *
   * @param prop Property for which to get the value.
   * @return Value of the given property.
   * @see #getLocalisedValue(String, String)
   */
  public String getLocalisedValue(String prop) {
    return getLocalisedValue(prop, null);
  }

  /**
   * Returns the value of the given property and locale.
   *
   * @param prop Property for which to get the value.
   * @param locale Locale to get the value for. If not required, provide anything, including {@code null} or empty
   *        string.
   * @return Value of the given property and locale.
   * @see #getLocalisedValue(String)
   */
  public String getLocalisedValue(String prop, String locale) {
    String ret = null;
    // The value may be plain or an object keyed by locale. For example, {"default":"A","de":"B"}
    // with locale "fr" yields "A". An absent property yields null.
    if (question.has(prop)) {
      Object valueOrLocalisation = question.get(prop);
      if (valueOrLocalisation instanceof JSONObject) {
        // Only null maps to "default". An empty locale is looked up as "" and then falls back to
        // "default".
        if (null == locale)
          locale = "default";
        ret = ((JSONObject)valueOrLocalisation).optString(locale, null);
        if (null == ret && !"default".equals(locale))
          ret = ((JSONObject)valueOrLocalisation).optString("default", null);
      } else {
        // Non-object values such as numbers or booleans are returned as text.
        ret = valueOrLocalisation.toString();
      }
    }
    return ret;
  }

  /**
   * Returns either the InputType or, if that is not defined, the InputMask of the question.
   *
   * @return Either the InputType or, if that is not defined, the InputMask of the question.
   */
  public String getInputType() {
    return getInputType(null);
  }
  
  /**
   * Returns the InputType, InputMask or the passed default value if neither are set.
   *
   * @param defaultInputType Default value if neither InputType nor InputMask are set.
   * @return Either the InputType, if that is defined, the InputMask of the question or the default value.
   */
  public String getInputType(String defaultInputType) {
    String ret = question.optString("inputType", defaultInputType);
    // Identity, not equals: optString hands back the default object itself only when inputType is
    // absent. An explicit inputType equal to the default therefore still wins over inputMask.
    if (defaultInputType == ret) {
      String inputMask = question.optString("inputMask", null);
      // A mask of "none" counts as no mask.
      if (null != inputMask && ! "none".equals(inputMask))
        ret = inputMask;
    }
    return ret;
  }

  /**
   * Returns the input format pattern of the question. Can either be a simple String that is identified by a simple
   * comparison or a regex pattern.
   *
   * @return Input format pattern of the question.
   */
  public Pair<Boolean, String> getInputFormat() {
    Pair<Boolean, String> ret     = null;
    Object                inpFormat = question.opt("inputFormat");
    if (null != inpFormat) {
      // A plain string means exact comparison (FALSE). An object with "regex" means a regex
      // (TRUE). Anything else yields null.
      if (inpFormat instanceof String)
        ret = new Pair<>(Boolean.FALSE, (String)inpFormat);
      else if (inpFormat instanceof JSONObject) {
        JSONObject jo = (JSONObject)inpFormat;
        if (jo.has("regex"))
          ret = new Pair<>(Boolean.TRUE, jo.getString("regex"));
      }
    }
    return ret;
  }

  /**
   * @return All choices for a dropdown or a checkbox question. May be empty if none are defined.
   */
  public List<String> getChoices() {
    return getValuesFromValTextMap("choices");
  }

  /**
   * @return All values for a rating question. May be empty if none are defined.
   */
  public List<String> getRateValues() {
    return getValuesFromValTextMap("rateValues");
  }

  /**
   * Returns the values from a key-value store defined via JSONObjects for the given mapping.
   *
   * @param mappingName Name of the mapping to extract values from.
   * @return List with values from the defined map. May be empty but not {@code null}.
   */
  private List<String> getValuesFromValTextMap(String mappingName) {
    List<String> ret;
    if (question.has(mappingName)) {
      JSONArray jArr = question.getJSONArray(mappingName);
      ret = new ArrayList<>(jArr.length());
      // Choices may be plain values or {value,text} objects, and only the value is kept as a
      // string. An object without "value" throws JSONException.
      for (Object choice : jArr) {
        if (choice instanceof JSONObject)
          ret.add(((JSONObject)choice).get("value").toString());
        else
          ret.add(choice.toString());
      }
    } else {
      // Immutable, so callers must not add to the result.
      ret = Collections.emptyList();
    }
    return ret;
  }

  /**
   * Returns row names for a matrix or multi-matrix question. Preserves different types, i.e. plain strings or JSON
   * objects.
   *
   * @return Row names for a matrix or multi-matrix question.
   */
  public JSONArray getRowNames() {
    return question.optJSONArray("rows");
  }

  /**
   * Returns row names for a matrix or multi-matrix question. Extracts row names defined via structured JSON objects
   * to plain row names.
   *
   * @return Row names for a matrix or multi-matrix question.
   */
  public JSONArray getPlainRowNames() {
    JSONArray ret = getRowNames();
    // A null or empty array is returned unchanged.
    if (null != ret && !ret.isEmpty()) {
      JSONArray plainNames = new JSONArray();
      for (int i = 0; ret.length() > i; ++i) {
        // Entries that are neither strings nor objects are dropped. An object without "value"
        // yields "".
        Object o = ret.opt(i);
        if (o instanceof String)
          plainNames.put(o);
        else if (o instanceof JSONObject)
          plainNames.put(((JSONObject)o).optString("value"));
      }
      ret = plainNames; 
    }
    return ret;
  }

  /**
   * @param defCellType Default cell type envisaged for the question, if none is explicitly defined. Returned columns
   *        without explicit cell type, will have this value as cell type.
   * @return All column definitions for a matrix question. May be empty if none are defined. If no column type defined
   *         in the definition JSON, it will default to the given defCellType.
   */
  public List<Column> getColumns(String defCellType) {
    List<Column> ret;
    if (question.has("columns")) {
      JSONArray jArr = question.getJSONArray("columns");
      ret = new ArrayList<>(jArr.length());
      // Every column must be a JSONObject, otherwise ClassCastException.
      for (Object column : jArr)
        ret.add(new Column((JSONObject)column, defCellType, this));
    } else {
      ret = Collections.emptyList();
    }
    return ret;
  }

  /**
   * Get all templates for paneldynamic question (i.e. list questions).
   *
   * @return All templates for the question.
   */
  public List<Question> getTemplates() {
    List<Question> ret;
    if (question.has("templateElements")) {
      JSONArray jArr = question.getJSONArray("templateElements");
      ret = new ArrayList<>(jArr.length());
      // Every template element must be a JSONObject, otherwise ClassCastException.
      for (Object element : jArr)
        ret.add(new Question((JSONObject) element));
    } else {
      ret = Collections.emptyList();
    }
    return ret;
  }

  /**
   * Return a single subquestion (i.e. panel, column) by name.
   *
   * @param name Name of the subquestion to obtain, must not be {@code null}.
   * @return Requested subquestion with the requested name or {@code null} if not found.
   */
  public Question getSubquestion(String name) {
    ArgChecks.notNull(name, "name");
    Question ret = null;
    for (Question sub : getSubquestions()) {
      // Returns the first match. A subquestion without a name makes getName throw.
      if (name.equals(sub.getName())) {
        ret = sub;
        break;
      }
    }
    return ret;
  }

  /**
   * Return the list of subquestions (i.e. panels and columns).
   *
   * @return The list of subquestions.
   */
  public List<? extends Question> getSubquestions() {
    List<? extends Question> ret;
    // Any type other than paneldynamic is treated as a matrix. Without "columns" the result is
    // empty.
    if ("paneldynamic".equals(getType()))
      ret = getTemplates();
    else
      ret = getColumns("dropdown");
    return ret;
  }

  /**
   * {@inheritDoc}
   * This method delegates to the wrapped JSON object.
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // The wrapped object is null only when the constructor was given null.
    return null != question ? question.toString() : null;
  }

}
