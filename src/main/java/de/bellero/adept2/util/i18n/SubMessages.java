/*
 * Exposes the keys of a wrapped Messages object that start with a dotted prefix, as if the prefix
 * were absent. Every lookup prepends the prefix before delegating. Iteration keeps only prefixed
 * keys and strips the prefix again. Locales come straight from the wrapped object.
 */
package de.bellero.adept2.util.i18n;

import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CollectionTools;

import java.util.Iterator;
import java.util.Locale;

public class SubMessages implements Messages {

    private final String prefix;
    private final Messages messages;

    SubMessages(String prefix, Messages messages) {
        // A dot is appended only when missing, so "errors" and "errors." both turn key "io" into
        // "errors.io".
        this.prefix = prefix.endsWith(".") ? prefix : prefix + ".";
        this.messages = messages;
    }

    protected String adaptKey(String key) {
        return prefix + key;
    }

    @Override
    public Locale getLocale() {
        return messages.getLocale();
    }

    @Override
    public Locale getActualLocale() {
        return messages.getActualLocale();
    }

    @Override
    public boolean containsKey(String key) {
        return messages.containsKey(adaptKey(key));
    }

    @Override
    public String getString(String key, Object... args) {
        ArgChecks.notNull(key, "key");
        return messages.getString(adaptKey(key), args);
    }

    @Override
    public String getFormattedString(String key, Object... args) {
        ArgChecks.notNull(key, "key");
        ArgChecks.notNull(args, "args");
        return messages.getFormattedString(adaptKey(key), args);
    }

    @Override
    public Iterator<String> iterator() {
        // The predicate accepts only keys with the prefix, and the mapper cuts prefix.length()
        // characters, so "errors.io" yields "io".
        return new CollectionTools.FilteringIterator<>(s -> s.startsWith(prefix), //
                messages.iterator(), s -> s.substring(prefix.length()));
    }
}
