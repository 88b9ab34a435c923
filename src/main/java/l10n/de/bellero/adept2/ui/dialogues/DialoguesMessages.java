package l10n.de.bellero.adept2.ui.dialogues;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesCache;

import java.util.Locale;

public final class DialoguesMessages
{
  /**
   * Cache of the {@link Messages} objects per locale.
   */
  private static MessagesCache MESSAGES_CACHE = new MessagesCache( DialoguesMessages.class.getName(), DialoguesMessages.class.getClassLoader() );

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
