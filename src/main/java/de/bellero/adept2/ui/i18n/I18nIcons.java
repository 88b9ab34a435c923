package de.bellero.adept2.ui.i18n;

/**
 * Contains paths to icons used by I18n plugins.
 */
public final class I18nIcons {

    /**
     * Hidden default constructor, since this class only defines constants.
     */
    private I18nIcons() {}
    
    /**
     * An entry representing an bellero plugin.
     */
    public static final String ENTRY_PLUGIN = "icons/i18n/entry_plugin.gif";
    
    /**
     * An entry representing translatable attribute.
     */
    public static final String ENTRY_ATTRIBUTE = "icons/i18n/entry_attribute.gif";
    
    /**
     * Icon for adding a new locale.
     */
    public static final String LOCALE_ADD = "icons/i18n/locale_add.gif";
    
    /**
     * Icon for removing a locale.
     */
    public static final String LOCALE_REMOVE = "icons/i18n/locale_remove.gif";
    
    /**
     * Icon for editing translation data.
     */
    public static final String TRANSLATION_EDIT = "icons/i18n/translation_edit.gif";
    
}
