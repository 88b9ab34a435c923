package de.bellero.adept2.extensions.htmltemplates;

/**
 * Configuration keys read by HTMLTemplateEnvironment. When both Form and FormFile are set and
 * non-empty, Form wins. Form holds Base64-encoded HTML, and FormFile is a path relative to the
 * template file directory.
 */
public class HTMLTemplateConstants
{
  /**
   * This is the extension id of the extension that draws HTML forms for user
   * activities
   */
  public static final String ID = "de.bellero.html.HTMLTemplate";

  /**
   * String activity template configuration setting key for the form.
   * 
   * Either this attribute or the {@link #ATC_FORM_FILE} attribute must be
   * provided
   */
  public static final String ATC_FORM = "Form";

  /**
   * String activity template configuration setting key for the file the form
   * should be read from.
   * 
   * Either this attribute or the {@link #ATC_FORM} attribute must be provided
   */
  public static final String ATC_FORM_FILE = "FormFile";

  /**
   * By a parameter-specific configuration entry with this prefix, default
   * values for parameters can be specified (for any type). If the parameter has
   * no value, the value is taken from the entry "ATC_DEFAULT + parameter name".
   */
  public static final String ATC_DEFAULT = "Default.";

  /**
   * (String) Used in the parameter configuration. If you do not want to use the
   * default DateFormat you can use this item to provide a SimpleDateFormat
   * String
   */
  public static final String PATC_DATE_FORMAT = "DateFormat";

} // !class HTMLTemplateConstants
