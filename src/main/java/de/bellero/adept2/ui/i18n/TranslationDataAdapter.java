package de.bellero.adept2.ui.i18n;

import de.bellero.adept2.model.common.i18n.Localised;
import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LocaleTools;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The {@link TranslationDataAdapter} acts as a proxy between the translation dialog and the actual
 * translation data of a plugin. Translations are stored in the plugin data with the locale appended
 * to the translatable attribute key.
 * 
 * <p>
 * One {@link TranslationDataAdapter} holds only data for a single plugin.
 */
public class TranslationDataAdapter {

    
    /**
     * The ID of the plugin to which this {@link TranslationDataAdapter} belongs. Must not be <code>null</code>.
     */
    private String pluginID;
    
    /**
     * The class whose public methods were scanned for translatable attributes.
     */
    private Class<?> viewInterface;
    
    /**
     * The keys of all translatable attributes. That is all attributes annotated with {@link Localised} or
     * for which the annotation {@link Attribute#localised()} returns <code>true</code>.
     * This set holds all translatable attribute keys, independent from concrete translation locales. In other words if there is a key <code>buttonText</code>
     * then this key will be a member of this set. The corresponding map will however contain keys with locales appended. To differentiate between normal keys,
     * like key buttonText (which might also exist in the map) and the translatable keys, have a look at this set.
     * This set cannot be modified and is returned by {@link #getTranslatableAttributes()}.
     */
    private Set<String> translatableAttributes;
    
    /**
     * The raw plugin data containing localised values as map entries. It holds for example an entry buttonText.de_DE -> Absenden.
     */
    private Map<String, String> pluginData;
    
    /**
     * Creates a new {@link TranslationDataAdapter} for the given plugin ID and plugin data.
     * 
     * @param pluginID The ID of the plugin to which this adapter belongs, must not be <code>null</code>.
     * @param viewIF The view interface of this plugin, either this view's class or its interface. If <code>null</code>,
     * there are no translatable attributes.
     * @param data The raw plugin data.
     * 
     * @see #getPluginID()
     * @see #translatableAttributes
     */
    public TranslationDataAdapter(String pluginID, Class<?> viewIF, Map<String, String> data) {
        ArgChecks.checkForNull(pluginID, "pluginID");
        ArgChecks.noNullKey(data, "data");
        this.pluginID = pluginID;
        this.viewInterface = viewIF;
        // The map is kept by reference, so setValue and removeValue write straight into the
        // caller's map.
        this.pluginData = data;
        
        if(viewIF != null) {
            Set<String> translatableKeys = new HashSet<String>();
            // getMethods also covers inherited public methods. On a method carrying both
            // annotations, Localised wins and Attribute is not consulted.
            for(Method method : viewIF.getMethods()) {
                if(method.isAnnotationPresent(Localised.class)) {
                    Localised localised = method.getAnnotation(Localised.class);
                    translatableKeys.add(localised.value());
                } else if(method.isAnnotationPresent(Attribute.class)) {
                    Attribute attribute = method.getAnnotation(Attribute.class);
                    if(attribute.localised()) {
                        translatableKeys.add(attribute.name());
                    }
                }
            }
            // Made unmodifiable because it is handed out by getTranslatableAttributes, and it
            // decides which keys checkAttrName accepts.
            this.translatableAttributes = Collections.unmodifiableSet(translatableKeys);
        } else {
            this.translatableAttributes = Collections.emptySet();
        }
    }
    
    /**
     * Returns keys of all translatable attributes. That is all attributes annotated with {@link Localised} or
     * for which the annotation {@link Attribute#localised()} returns <code>true</code>.
     * 
     * @return The keys of all translatable attributes.
     */
    public Set<String> getTranslatableAttributes() {
        return this.translatableAttributes;
    }
    
    /**
     * Returns the ID of the plugin to which this {@link TranslationDataAdapter} belongs.
     * 
     * @return The ID of the plugin, never <code>null</code>.
     */
    public String getPluginID() {
        return this.pluginID;
    }
    
    /**
     * Gets the raw data for the specified attribute key and locale.
     * The key must be defined to be translatable (i.e. must be a member of this adapter's keys, see {@link #getTranslatableAttributes()}),
     * otherwise an {@link IllegalArgumentException} is thrown.
     * If no entry exists, <code>null</code> is returned.
     * 
     * @param attrKey The attribute	to get the translation value for, must not be <code>null</code> and must be a member of
     * this adapter's translatable keys, see {@link #getTranslatableAttributes()}.
     * @param locale The locale to use, <code>null</code> refers to the plain attribute key.
     * @return The raw plugin data for the specified key and locale, or <code>null</code>, if no entry exists.
     * @throws IllegalArgumentException Thrown, if the specified key is no translatable key in this adapter.
     */
    public String getValue(String attrKey, Locale locale) {
        checkAttrName(attrKey);
        
        return this.pluginData.get(compKey(attrKey, locale));
    }
    
    /**
     * Sets the appropriate value of plugin with respect to the specified key and locale. If some value
     * is already existing, it will be replaced!
     * The key must be defined to be translatable (i.e. must be a member of this adapter's keys, see {@link #getTranslatableAttributes()}),
     * otherwise an {@link IllegalArgumentException} is thrown.
     * 
     * @param attrKey The key to set a new value for, must not be <code>null</code> and must be a member of the translatable keys of this adapter,
     * see {@link #getTranslatableAttributes()}.
     * @param value The new translation value to set for the specified key and locale.
     * @param locale The locale to set the translation for, <code>null</code> refers to the plain attribute key.
     * @throws IllegalArgumentException Thrown, if the specified key is no translatable key in this adapter.
     */
    public void setValue(String attrKey, String value, Locale locale) {
        checkAttrName(attrKey);
        
        String compKey = compKey(attrKey, locale);
        this.pluginData.put(compKey, value);
    }
    
    /**
     * Removes an existing key-value-pair for the given attribute key and locale. If there is no entry for the specified key
     * nothing will happen.
     * The key must be defined to be translatable (i.e. must be a member of this adapter's keys, see {@link #getTranslatableAttributes()}),
     * otherwise an {@link IllegalArgumentException} is thrown.
     * 
     * @param attrKey The key identifying the data to remove, must not be <code>null</code> and must be a member of
     * this adapter's translatable keys, see {@link #getTranslatableAttributes()}.
     * @param locale The locale of the data to remove, <code>null</code> refers to the plain attribute key.
     * @throws IllegalArgumentException Thrown, if the specified key is no translatable key in this adapter.
     */
    public void removeValue(String attrKey, Locale locale) {
        checkAttrName(attrKey);
        
        String compKey = compKey(attrKey, locale);
        this.pluginData.remove(compKey);
    }
    
    /**
     * Removes all translation data for the specified locale. This is a convenient method for {@link #removeValue(String, Locale)} for
     * <em>all</em> keys.
     * 
     * @param locale The locale to remove all translation data for, must not be <code>null</code>.
     */
    public void removeTranslations(Locale locale) {
        ArgChecks.checkForNull(locale, "locale");
                
        // Only pluginData changes inside this loop; the iterated set itself is never modified.
        for(String attrName : this.getTranslatableAttributes()) {
            this.removeValue(attrName, locale);
        }
    }
    
    /**
     * Returns all locales, for which translations exist at all in this adapter for translatable attributes. Note that we only take the
     * translatable keys into account, since otherwise keys not representing a translation could add
     * bogus locales to this array.
     * Moreover only those locales are considered, for which corresponding translation data actually exists.
     * If there are no translations for used locales available, the empty array is returned.
     * 
     * @return All used locales for which translations exist at all in this adapter.
     */
    public Locale[] getUsedLocales() {
        Set<Locale> locales = new HashSet<Locale>();
        
        for(String rawKey : this.pluginData.keySet()) {
            for(String transKey : this.translatableAttributes) {
                // The equals test ensures rawKey is longer than transKey, which keeps charAt in
                // range. The dot test keeps "buttonTextColor.de" from matching key "buttonText".
                // For example, "buttonText.de_DE" yields "de_DE".
                if(!rawKey.equals(transKey) && rawKey.startsWith(transKey) && rawKey.charAt(transKey.length()) == '.') {
                    String localeString = rawKey.substring(transKey.length() + 1);
                    Locale loc = LocaleTools.parseLocaleString(localeString);
                    
                    if(loc != null) {
                        locales.add(loc);
                    } else {
                        // If the suffix does not parse, the other translatable keys are still
                        // tried, because another key may be a longer prefix of the same raw key.
                        continue;
                    }
                    
                    // We found a translatable key matching id, hence we continue with next id.
                    break;
                }
            }
        }
        
        // Duplicates collapse in the set, and the order is unspecified. When nothing matches, the
        // result is an empty array.
        return locales.toArray(new Locale[locales.size()]);
    }
    
    /**
     * Composites the raw key from the translatable attribute key and the specified locale. If the locale is <code>null</code>, then the raw key
     * is simply the specified attribute key. In any other case the locale string is appended to the attribute string, separated by a dot.
     * 
     * @param attrKey The translatable attribute key to compose the raw key with the specified locale, must not be <code>null</code>.
     * @param locale The locale to compose the raw key with the specified attribute key, <code>null</code> is allowed.
     * @return The raw key composed of the given key and specified locale. Never <code>null</code>.
     */
    private String compKey(String attrKey, Locale locale) {
        // A null locale addresses the plain, untranslated entry under the attribute key itself.
        if(locale == null) {
            return attrKey;
        } else {
            // For example, "buttonText" with de_DE gives "buttonText.de_DE", the form that
            // getUsedLocales splits apart again.
            return attrKey + "." + locale.toString();
        }
    }

    /**
     * Precondition for getValue, setValue and removeValue: the key must be non-null and
     * translatable.
     */
    private void checkAttrName(String attrKey) {
        ArgChecks.checkForNull(attrKey, "attrName");
        if(!this.translatableAttributes.contains(attrKey)) {
            String msg = "The specified key '%s' is no translatable attribute!";
            msg = String.format(msg, attrKey);
            
            throw new IllegalArgumentException(msg);
        }
    }
    
}
