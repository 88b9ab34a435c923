package de.bellero.adept2.util.i18n;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CollectionTools;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This implementation uses a {@link ResourceBundle} to lookup messages. Formatting uses the {@link Locale} given at
 * creation, which may differ from the {@link Locale} backing the {@link ResourceBundle}.
 * 
 * @see ResourceBundle
 */
public class ResBundleMessages implements Messages {

    private final Locale msgFmtLocale;
    private final ResourceBundle bundle;

    /**
     * forLocale is used only for formatting. The bundle may have been resolved for a different
     * locale, which getActualLocale reports.
     */
    ResBundleMessages(Locale forLocale, ResourceBundle bundle) {
        this.msgFmtLocale = forLocale;
        this.bundle = bundle;
    }

    @Override
    public Locale getLocale() {
        return msgFmtLocale;
    }

    /**
     * @return the actual {@link Locale} of the underlying {@link ResourceBundle} (e.g., for the language of an error
     *         message)
     */
    @Override
    public Locale getActualLocale() {
        return bundle.getLocale();
    }

    @Override
    public boolean containsKey(String key) {
        return bundle.containsKey(key);
    }

    /**
     * Returns text referenced by key in current language.
     * 
     * @param key
     *            to identify the text
     */
    @Override
    public String getString(String key, Object... args) {
        ArgChecks.notNull(key, "key");
        String ret;
        try {
            ret = bundle.getString(key);
            // Arguments use String.format placeholders such as %s, not MessageFormat ones. Without
            // arguments the bundle text is returned unformatted, so a literal % stays as it is.
            if (args != null && args.length > 0) {
                ret = String.format(msgFmtLocale, ret, args);
            }
        }
        catch (MissingResourceException e) {
            // A missing key gives the key between exclamation marks instead of an exception, e.g.
            // "title" becomes "!title!".
            ret = new StringBuilder("!").append(key).append("!").toString();
        }
        return ret;
    }

    @Override
    public String getFormattedString(String key, Object... args) {
        ArgChecks.notNull(key, "key");
        ArgChecks.notNull(args, "args");
        try {
            // Placeholders here are MessageFormat ones such as {0}, and a single quote in the
            // bundle text starts a quoted section.
            return new MessageFormat(bundle.getString(key), msgFmtLocale).format(args);
        }
        catch (MissingResourceException e) {
            return new StringBuilder("!").append(key).append("!").toString();
        }
    }

    @Override
    public Iterator<String> iterator() {
        // ResourceBundle.getKeys also yields the keys of parent bundles.
        return new CollectionTools.EnumerationIterator<>(bundle.getKeys());
    }

}
