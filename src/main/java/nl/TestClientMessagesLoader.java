/*
 * Gives the test client localised message bundles. A provider is built once, when the class loads,
 * from a class looked up by name. Callers get messages per locale or use the provider as a
 * function.
 */
package nl;

import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.i18n.MessagesProvider;

import java.util.Locale;
import java.util.function.Function;

public class TestClientMessagesLoader {

    private static final String LOADER_CLASS = "nl.TestClientMessages";

    private static final MessagesProvider msgProvider;

    /**
     * Key of the title for killing an instance.
     */
    public static final String KILL_INSTANCE_TITLE = "KillInstanceTitle";

    static {
        try {
            // Looked up reflectively, so the bundle class is needed only at run time.
            msgProvider = new MessagesProvider(Class.forName(LOADER_CLASS));
        } catch (ClassNotFoundException cnfe) {
            String msg = "Unable to find class '%s' for loading resource bundles. "
                + "Are the corresponding localisation/branding libraries/fragments in the classpath?";
            msg = String.format(msg, LOADER_CLASS);
            // Failing here aborts class initialisation, so every use of this loader then fails.
            throw new RuntimeException(msg, cnfe);
        }
    }

    public static Messages forLocale(Locale locale) {
        return msgProvider.forLocale(locale);
    }

    /**
     * The provider itself serves as the locale-to-messages function.
     */
    public static Function<Locale, Messages> getProvider() {
        return msgProvider;
    }

}
