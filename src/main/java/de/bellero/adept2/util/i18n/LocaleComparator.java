/*
 * Orders locales by language, then country, then variant, each compared as case-sensitive strings;
 * script and extensions never take part.
 */
package de.bellero.adept2.util.i18n;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

public class LocaleComparator implements Comparator<Locale>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(Locale l1, Locale l2) {
        int ret = l1.getLanguage().compareTo(l2.getLanguage());
        // Country only decides when the languages are equal.
        if (ret == 0) {
            ret = l1.getCountry().compareTo(l2.getCountry());
        }
        if (ret == 0) {
            ret = l1.getVariant().compareTo(l2.getVariant());
        }
        return ret;
    }
}
