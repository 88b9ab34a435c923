/*
 * Keeps the list of locales a form supports under "Localisations" and renders them as a
 * comma-separated string. The list is created lazily when null.
 */
package de.bellero.adept2.extensions.formdesigner.model.properties;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("nls")
public class SupportedLocalisationsProperties extends AbstractPropertyNode {

    private List<Locale> locales;
    
    public SupportedLocalisationsProperties(AbstractWorksheetNode parent, List<Locale> locales) {
        super(parent);
        setNodeContextName("Localisations");
        // Keeps the given list itself, so addLocale and removeLocale change the caller's list.
        setLocales(locales);
    }
    
    public void addLocale(Locale locale) {
        // Duplicates are not checked, so adding a locale twice lists it twice.
        this.getLocales().add(locale);
    }
    
    public void removeLocale(Locale locale) {
        this.getLocales().remove(locale);
    }
    
    public List<Locale> getLocales() {
        return locales != null ? locales : (locales = new ArrayList<>());
    }

    public void setLocales(List<Locale> localisations) {
        this.locales = localisations;
    }
    
    /**
     * Example: locales en and de_DE give "en, de_DE"; an empty list gives an empty string. The
     * separator is added only before the second and later entries.
     */
    public String getLanguageList() {
        StringBuilder builder = new StringBuilder();
        
        for(Locale locale: this.getLocales()) {
            if(builder.length() > 0) {
                builder.append(", ");
            }
            
            builder.append(locale.toString());
        }
        
        return builder.toString();
    }
}
