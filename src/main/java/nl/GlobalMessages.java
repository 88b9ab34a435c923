/*
 * Gives access to one MessagesProvider built from this class, either as the messages for a given
 * locale or as a function from Locale to Messages. The private constructor keeps the class from
 * being instantiated.
 */
package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

/**
 * Loading class of the global message bundle (nl/GlobalMessages*.properties). {@link GlobalMessagesLoader} finds it by
 * name and holds the keys.
 */
public final class GlobalMessages {

    /**
     * Built once at class loading and shared by forLocale and getProvider.
     */
    private static final MessagesProvider msgProvider = new MessagesProvider(GlobalMessages.class);

    private GlobalMessages() {
    }

    public static Messages forLocale(Locale locale) {
        return msgProvider.forLocale(locale);
    }

    public static Function<Locale, Messages> getProvider() {
        return msgProvider;
    }
}
