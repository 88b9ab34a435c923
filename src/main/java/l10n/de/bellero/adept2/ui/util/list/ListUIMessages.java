package l10n.de.bellero.adept2.ui.util.list;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesCache;

import java.util.Locale;

public final class ListUIMessages
{
  /**
   * The bundle name equals this class's fully qualified name. Renaming or moving the class means
   * moving its properties files too.
   */
  private static final String BUNDLE_NAME = ListUIMessages.class.getName();

  /**
   * Cache of the {@link Messages} objects per locale.
   */
  private static MessagesCache MESSAGES_CACHE = new MessagesCache( BUNDLE_NAME, ListUIMessages.class.getClassLoader() );

  /**
   * Returns the {@link Messages} object for the given locale
   *
   * @param locale The {@link Locale} whose messages should be returned
   * @return the corresponding {@link Messages} object.
   */
  public static synchronized Messages forLocale( Locale locale )
  {
    return MESSAGES_CACHE.forLocale( locale );
  }
}
