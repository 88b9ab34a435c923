package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

/**
 * Loads i18n messages for an embedded SurveyJs Component message bundle.
 */
public final class SurveyJsMessagesLoader {

  public static final String EMPTY_SURVEY_TITLE = "EmptySurveyTitle";
  public static final String EMPTY_SURVEY_DESC = "EmptySurveyDescription";
  public static final String INVALID_SEND_RESPONSE_MESSAGE = "InvalidSendResponseMessage";

  // File upload and file constraints
  public static final String FILE_CONSTRAINT_VIOLATION_HEADER = "FileConstraintViolationHeader";
  public static final String FILE_CONSTRAINT_VIOLATION_TYPE = "FileConstraintViolationType";
  public static final String FILE_CONSTRAINT_VIOLATION_SIZE = "FileConstraintViolationSize";

  //! Prefix for interaction-l10n related keys
  public static final String INTERACTION_L10N_KEY_PREFIX = "IntL10n";
  //! Translation-key for close card label
  public static final String AF_CLOSE = INTERACTION_L10N_KEY_PREFIX + "af_close";
  //! Translation-key for suspend button
  public static final String AF_SUSPEND = INTERACTION_L10N_KEY_PREFIX + "af_suspend";
  //! Translation-key for reset button label
  public static final String AF_RESET = INTERACTION_L10N_KEY_PREFIX + "af_reset";
  //! Translation-key for text to be shown in the reset confirmation dialog
  public static final String AF_RESET_CONFIRM = INTERACTION_L10N_KEY_PREFIX + "af_resetConfirm";
  //! Translation-key for abort button label
  public static final String AF_ABORT = INTERACTION_L10N_KEY_PREFIX + "af_abort";
  //! Translation-key for text to be shown in the abort confirmation dialog
  public static final String AF_ABORT_CONFIRM = INTERACTION_L10N_KEY_PREFIX + "af_abortConfirm";
  //! Translation-key for close card label if the close comes from viewOnly mode
  public static final String AF_CLOSE_VIEWONLY = INTERACTION_L10N_KEY_PREFIX + "af_close_viewOnly";

  /**
   * Must match the bundle class's fully qualified name; a rename only fails at class
   * initialisation.
   */
  private final static String LOADER_CLASS = "nl.SurveyJsMessages";
  private final static MessagesProvider msgProvider;

  static {
    try {
      // The bundle class is looked up by name at runtime, so it only has to be on the classpath
      // when this class is first initialised, not at compile time.
      msgProvider = new MessagesProvider(Class.forName(LOADER_CLASS));
    } catch (ClassNotFoundException cnfe) {
      String msg = "Unable to find class '%s' for loading resource bundles. "
          + "Are the corresponding localisation/branding libraries/fragments in the classpath?";
      msg = String.format(msg, LOADER_CLASS);
      // Thrown from the static initialiser, this surfaces as ExceptionInInitializerError on first
      // use, and later uses of this class fail with NoClassDefFoundError.
      throw new RuntimeException(msg, cnfe);
    }
  }

  public static Messages forLocale(Locale locale) {
    return msgProvider.forLocale(locale);
  }

  public static Function<Locale, Messages> getProvider() {
    // Hands out the single shared provider itself, typed as a function from locale to messages.
    return msgProvider;
  }

}
