/*
 * Exposes a single MessagesProvider built from this class in two forms: a direct lookup of the
 * messages for one locale, and a Locale-to-Messages function for code that takes a provider. The
 * private constructor forbids instances.
 */
package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

/**
 * Loading class of the message bundle of the Eclipse GUI manager (nl/EclipseGuiMgrMessages*.properties). {@link EclipseGuiMgrMessagesLoader} finds it by
 * name and holds the keys.
 */
public final class EclipseGuiMgrMessages {

    /**
     * Created once when the class loads; both accessors hand out this same provider.
     */
    private static final MessagesProvider msgProvider = new MessagesProvider(EclipseGuiMgrMessages.class);

    private EclipseGuiMgrMessages() {
    }

    public static Messages forLocale(Locale locale) {
        return msgProvider.forLocale(locale);
    }

    public static Function<Locale, Messages> getProvider() {
        return msgProvider;
    }
}
