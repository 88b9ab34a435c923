/*
 * Offers one MessagesProvider built from this class, either as a lookup of the messages for one
 * locale or as a Locale-to-Messages function. The private constructor prevents instances.
 */
package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

/**
 * Loading class of the message bundle of the web forms (nl/WebFormMessages*.properties). {@link WebFormMessagesLoader} finds it by
 * name and holds the keys.
 */
public final class WebFormMessages {

    /**
     * Built once at class loading and shared by both accessors.
     */
    private static final MessagesProvider msgProvider = new MessagesProvider(WebFormMessages.class);

    private WebFormMessages() {
    }

    public static Messages forLocale(Locale locale) {
        return msgProvider.forLocale(locale);
    }

    public static Function<Locale, Messages> getProvider() {
        return msgProvider;
    }
}
