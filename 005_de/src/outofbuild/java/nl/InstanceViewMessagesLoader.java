/*
 * Supplies localized instance-view messages through a MessagesProvider bound to a class looked up
 * by name once, in the static initializer. forLocale delegates to that provider per locale, and
 * getProvider hands out the same provider as a Locale-to-Messages function. If the class is absent
 * at run time, class initialization fails, so every use of this class throws.
 */
package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

public final class InstanceViewMessagesLoader {

  public static final String IV_MANUAL_RELOAD = "IVManualReload";

  public static final String IV_EXECUTION_STATE = "IVExecutionState";

  public static final String IV_LAST_REFRESH_AT = "IVLastRefreshAt";

  public static final String IV_SUBPROCESS_OF = "IVSubprocessOf";

  public static final String IV_DISPLAY_OPTIONS = "IVDisplayOptions";

  public static final String IV_MENU = "IVMenu";

  public static final String IV_SECOND_ABBR = "IVSecondAbbr";

  public static final String IV_AUTOREFRESH = "IVAutorefresh";

  /**
   * Resolved by reflection, so this class need only be on the run-time classpath and not at
   * compile time.
   */
  private static final String LOADER_CLASS = "nl.InstanceViewMessages";

  private final static MessagesProvider msgProvider;

  static
  {
    try {
      msgProvider = new MessagesProvider(Class.forName(LOADER_CLASS));
    }
    catch (ClassNotFoundException cnfe) {
      String msg = "Unable to find class '%s' for loading resource bundles. "
          + "Are the corresponding localisation/branding libraries/fragments in the classpath?";
      msg = String.format(msg, LOADER_CLASS);
      // A static initializer may not throw a checked exception, so it is wrapped; the JVM then
      // reports an ExceptionInInitializerError and the class stays unusable.
      throw new RuntimeException(msg, cnfe);
    }
  }

  public static Messages forLocale(final Locale locale) {
    return msgProvider.forLocale(locale);
  }

  public static Function<Locale, Messages> getProvider() {
    return msgProvider;
  }

}
