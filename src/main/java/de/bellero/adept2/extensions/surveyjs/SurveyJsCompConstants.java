/*
 * Holds the fixed strings of a SurveyJS form component: its implementation and operation names,
 * the keys of its configuration and parameter settings, the values used for date input types, and
 * the field names of the JSON metadata that goes with a survey. It also holds a map from supported
 * locales to language codes. It has no methods or mutable state, and every member is a public
 * static final constant.
 */
package de.bellero.adept2.extensions.surveyjs;

import java.util.Locale;
import java.util.Map;

public class SurveyJsCompConstants
{
  // implementation and operation
  public static final String EC_NAME = "de.bellero.form.SurveyJS";
  public static final String OP_NAME = "Survey";
  public static final String OP_GENERATED = "Generated Survey";

  // Actual parameters
  public static final String PARAM_SURVEY_DATA = "Survey Data";

  // Configuration parameters
  public static final String CONF_SURVEY_DEFINITION = "Survey Definition";
  public static final String CONF_SURVEY_DEFINITION_URL = "Survey Definition URL";
  public static final String CONF_USE_WEB_FORM_DESIGN = "Use Web Form Design";
  public static final String CONF_SHOW_ABORT_BUTTON = "Show Abort Button";
  public static final String CONF_GOOGLE_API_KEY = "GoogleAPIKey";
  public static final String SURVEY_TEMPLATE_VERSION_KEY = "BelleRoSurveyTemplateVersion";
  /**
   * This template version is a separate constant from the survey data version at the end of the
   * class, and the two values differ here: 15.0.0 against 13.0.2.
   */
  public static final String SURVEY_TEMPLATE_VERSION = "15.0.0";
  public static final String AGENT_LOCALE = "AgentLocale";
  public static final String CONF_DEBUG_MODE = "DebugMode";

  // deprecated
  @Deprecated(since = "12.0.0", forRemoval = true)
  public static final String PARAM_CONF_QUESTION = "Question";
  @Deprecated(since = "12.0.0", forRemoval = true)
  public static final String PARAM_CONF_COLUMN = "Column";

  // param config
  public static final String PARAM_CONF_QUESTION_PATH = "QuestionPath";
  /**
   * This holds the same string, name, as SV_META_DATA_ACT_INST_NAME, but the two constants are
   * separate and can change independently.
   */
  public static final String PC_QUESTION_NAME_NAME = "name";

  public static final String PARAM_CONF_WRITE_NULL_AS_EMPTY = "WriteNullAsEmpty";
  public static final String PARAM_CONF_SECTION = "Section";
  public static final String PARAM_CONF_POSITION = "Position";
  public static final String PARAM_CONF_COLUMNS = "Columns";
  public static final String PARAM_CONF_LINES = "Lines";
  public static final String PARAM_CONF_SELECT = "Select";
  public static final String PARAM_CONF_SELECT_PRESELCT = "Preselect";
  public static final String PARAM_CONF_DATE = "Datetype";
  public static final String PARAM_CONF_CHECK_DEFAULT = "CheckBoxDefault";
  public static final String PARAM_CONF_BROWSER_URL = "BrowserURL";
  public static final String PARAM_CONF_BROWSER_URL_BUTTON = "button";
  public static final String PARAM_CONF_TABLE = "Table";

  public static final String DATE_TYPE_DATE = "date";
  public static final String DATE_TYPE_TIME = "time";
  /**
   * These values match the HTML input types date, time and datetime-local.
   */
  public static final String DATE_TYPE_DATETIME = "datetime-local";
  @Deprecated(since = "13.0.0", forRemoval = true)
  public static final String DATE_TYPE_PICKER = "datepicker";

  // SurveyJS JSON
  public static final String SV_META_DATA_SURVEY = "survey";

  public static final String SV_META_DATA_INT_L10N = "interactionL10n";

  /**
   * Map.of builds an immutable map, so it cannot be changed at run time. Lookups use
   * Locale.equals, which also compares the country. For example, Locale.GERMANY (de_DE) does not
   * find the entry for Locale.GERMAN (de) unless the caller first reduces it to its language.
   */
  public static final Map<Locale, String> SUPPORTED_INTERACTION_LOCALES = Map.of( //
      Locale.ENGLISH, "en", //
      Locale.GERMAN, "de", //
      Locale.FRENCH, "fr");

  public static final String SV_META_DATA_DATA = "data";
  public static final String SV_META_DATA_ACT_INST_NAME = "name";
  public static final String SV_META_DATA_ACT_INST = "activityInstance";
  public static final String SV_META_DATA_USE_WEB_FORM_DESIGN = "useWebFormDesign";
  public static final String SV_META_DATA_SHOW_ABORT_BUTTON = "showAbortButton";
  public static final String SV_META_DATA_IS_VIEW_ONLY = "isViewOnly";
  public static final String SV_META_DATA_AGENT = "agent";
  public static final String SV_META_DATA_AGENT_LOCALE = "locale";
  public static final String SV_META_DATA_AGENT_DATE_FORMAT = "dateFormat";
  public static final String SV_META_DATA_AGENT_TIME_FORMAT = "timeFormat";

  /**
   * This key and the completion key are field names, while SV_META_SURVEY_DATA_VERSION is the
   * value stored under the version key.
   */
  public static final String SV_META_SURVEY_DATA_VERSION_KEY = "BelleRoSurveyDataVersion";
  public static final String SV_META_SURVEY_DATA_COMPLETE = "BelleRoSurveyDataComplete";
  public static final String SV_META_SURVEY_DATA_VERSION = "13.0.2";
}
