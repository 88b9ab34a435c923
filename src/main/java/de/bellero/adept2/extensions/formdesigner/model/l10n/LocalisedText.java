/*
 * Holds a text with a lookup key and a default value, plus an optional list of locale and text
 * pairs for translations. The translation list is created lazily on first read.
 */
package de.bellero.adept2.extensions.formdesigner.model.l10n;

import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalisedText {
    
    private String key;
    private String value;
    /**
     * Stays null after either of the first two constructors; getTranslations replaces null with a
     * new empty list.
     */
    private List<Pair<Locale, String>> translations; /* KEY = Locale ID . VALUE = Locale text */
    
    /**
     * Starts with an empty key and value, the form the controls pass as a hidden property default.
     */
    public LocalisedText() {
        this.key = "";
        this.value = "";
    }
    
    public LocalisedText(String key, String localisedText) {
        this.key = key;
        this.value = localisedText;
    }

    public LocalisedText(String key, String localisedText, List<Pair<Locale, String>> translations) {
        this.key = key;
        this.value = localisedText;
        this.translations = translations;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Creates and keeps an empty list the first time it is read while null, so callers can add to
     * the result directly and later calls see the same list.
     */
    public List<Pair<Locale, String>> getTranslations() {
        return translations != null ? translations : (translations = new ArrayList<>());
    }

    public void setTranslations(List<Pair<Locale, String>> translations) {
        this.translations = translations;
    }
    
    /**
     * Returns the value, so a text shows as its default string; it is null if a constructor was
     * given a null value.
     */
    @Override
    public String toString() {
        return value;
    }
}
