package de.bellero.adept2.util;

import de.bellero.adept2.util.i18n.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Helper class for Locale.
 */
public final class LocaleTools
{

  /**
   * Returns the 7 more common {@link Locale Locales} for BelleRo: German, English, French, Italian, Chinese, UK
   * English and US English
   * 
   * @return the 7 more common Locales for BelleRo
   */
  public static Locale[] getCommonLocales()
  {
    // A new array on each call, so callers may change it.
    return new Locale[] { Locale.GERMAN, Locale.ENGLISH, Locale.FRENCH, Locale.ITALIAN, Locale.CHINESE, Locale.UK,
      Locale.US,};
  }

  /**
   * Parses Locale from BelleRo-specific representation as language[_country[_variant]]. Result may be the Locale
   * ROOT if input is a blank String. It may be null if input is null.
   *
   * @param localeString
   *          representation
   * @return new Locale instance parsed from string
   * 
   * @deprecated there is now a standardised way to parse a string representation into a corresponding {@link Locale}.
   *             Use {@link Locale#forLanguageTag(String)}. It uses minus symbol '-' as locale separator instead of
   *             underscore '_'. The parsed string is interpreted as "BCP 47 language tag", as described in
   *             {@link Locale}.
   */
  @Deprecated
  public static Locale parseLocaleString(String localeString)
  {
    final Locale result;
    if (localeString == null)
    {
      result = null;
    }
    else if (localeString.trim().length() <= 0)
    {
      // Whitespace-only strings count as blank.
      result = Locale.ROOT;
    }
    else
    {
      // Limit 3 keeps further underscores in the variant: "de_DE_X_Y" gives variant "X_Y".
      final String[] tokens = localeString.split("_", 3);
      if (tokens.length == 1)
      {
        result = new Locale(tokens[0]);
      }
      else if (tokens.length == 2)
      {
        result = new Locale(tokens[0], tokens[1]);
      }
      else
      {
        result = new Locale(tokens[0], tokens[1], tokens[2]);
      }
    }
    return result;
  }

  /**
   * Returns the sequence of fallback-{@link Locale Locale}s for the given preferredLocales as list of string
   * representations.
   * 
   * @see #findBestMatch(Locale, Collection)
   * @see #getFallbackSequence(Locale...)
   */
  public static List<String> getFallbackSequenceStrings(Locale... preferredLocales)
  {
    return CollectionTools.transformList(getFallbackSequence(preferredLocales), l -> l.toString());
  }

  /**
   * Returns the sequence of fallback-{@link Locale Locale}s for the given preferredLocales.
   * 
   * @see #findBestMatch(Locale, Collection)
   * @see #getFallbackSequenceStrings(Locale...)
   */
  public static List<Locale> getFallbackSequence(Locale... preferredLocales)
  {
    List<Locale> ret = null;

    // A single null element is treated like no locales and yields an empty list. Nulls among
    // several locales are rejected.
    if (preferredLocales != null && 1 <= preferredLocales.length
      && (1 != preferredLocales.length || preferredLocales[0] != null))
    {
      ArgChecks.noNulls(preferredLocales, "preferredLocales");
      ret = getFallbackSequence(Arrays.asList(preferredLocales));
    }
    else
    {
      // The cast selects the List overload instead of this one.
      ret = getFallbackSequence((List<Locale>) null);
    }

    return ret;
  }

  /**
   * Returns the sequence of fallback-{@link Locale Locale}s for the given preferredLocales.
   * 
   * @see #findBestMatch(Locale, Collection)
   */
  public static List<Locale> getFallbackSequence(List<Locale> preferredLocales)
  {
    // For each locale, adds in this order: the locale with variant, language plus country,
    // language only, then ROOT. The LinkedHashSet keeps first occurrences and drops repeats, so
    // [de_DE, en] gives de_DE, de, ROOT, en. Null or empty input yields an empty list, and the
    // result is unmodifiable.
    List<Locale> ret;
    if (preferredLocales == null || preferredLocales.isEmpty())
    {
      ret = Collections.emptyList();
    }
    else
    {
      ArgChecks.noNulls(preferredLocales, "preferredLocales");

      Set<Locale> set = new LinkedHashSet<Locale>(preferredLocales.size() * 3);
      for (Locale prefLocale : preferredLocales)
      {
        boolean hasVariant = prefLocale.getVariant().length() > 0;
        if (hasVariant)
        {
          set.add(prefLocale);
        }

        boolean hasCountry = prefLocale.getCountry().length() > 0;
        if (hasCountry)
        {
          if (hasVariant)
          {
            set.add(new Locale(prefLocale.getLanguage(), prefLocale.getCountry()));
          }
          else
          {
            set.add(prefLocale);
          }
        }

        // A bare language locale is added as is. Otherwise its language alone is the next
        // fallback.
        if (!(hasVariant || hasCountry))
        {
          set.add(prefLocale);
        }
        else
        {
          set.add(new Locale(prefLocale.getLanguage()));
        }

        set.add(Locale.ROOT);
      }

      ret = Collections.unmodifiableList(new ArrayList<Locale>(set));
    }

    return ret;
  }

  /**
   * Returns the localisation of the {@link Locale} from the given Map, if available. Otherwise a fallback is searched.
   * 
   * @param loc
   *          preferred Locale
   * @param localisations
   *          Mapping of Locales to String
   * @return The localisation of the Locale from the given Map, if available. Otherwise a fallback is searched and if
   *         neither of both exists the result is null.
   */
  public static String getLocalisedString(Locale loc, Map<Locale, String> localisations)
  {
    // A null locale yields an empty sequence, so only the ROOT entry applies.
    return getLocalisedString(LocaleTools.getFallbackSequence(loc), localisations);
  }

  /**
   * Returns the localisation of a Locale from the given Map. The Locales need to be sorted by their priority, highest
   * first.
   * 
   * @param locs
   *          List of Locales sorted by priority - highest first. <code>null</code> leads to return of default
   *          localisation.
   * @param localisations
   *          Mapping of Locales to String
   * @return The best matching localisation from the given Map for one of the Locales in the list.
   */
  public static String getLocalisedString(Collection<Locale> locs, Map<Locale, String> localisations)
  {
    ArgChecks.notNull(localisations, "localisations");
    // The ROOT entry is the default when no locale in locs is found. A null map is rejected here.
    String defLoc = localisations.get(Locale.ROOT);
    return getLocalisedString(locs, localisations, defLoc);
  }

  /**
   * Returns the localisation of the {@link Locale} from the given Map, if available. Otherwise a fallback is searched.
   * 
   * @param loc
   *          preferred Locale
   * @param localisations
   *          Mapping of Locales to String
   * @param defString
   *          default String
   * @return The best matching localisation from the given Map for one of the Locales in the list. If the Map does not
   *         contain any of the Locales, defString will be returned.
   */
  public static String getLocalisedString(Locale loc, Map<Locale, String> localisations, String defString)
  {
    return getLocalisedString(LocaleTools.getFallbackSequence(loc), localisations, defString);
  }

  /**
   * Returns the localisation of a Locale from the given Map. The Locales need to be sorted by their priority, highest
   * first.
   * 
   * @param locs
   *          List of Locales sorted by priority - highest first. <code>null</code> leads to return of defString
   * @param localisations
   *          Mapping of Locales to String
   * @param defString
   *          default String
   * @return The best matching localisation from the given Map for one of the Locales in the list. If the Map does not
   *         contain any of the Locales, defString will be returned.
   */
  public static String getLocalisedString(Collection<Locale> locs, Map<Locale, String> localisations, String defString)
  {
    // Also returned when locs or the map is null or empty.
    String ret = defString;

    if (locs != null && !locs.isEmpty() && localisations != null && !localisations.isEmpty())
    {
      for (Locale loc : locs)
      {
        // Uses containsKey, so a locale mapped to null still ends the search and yields null.
        if (localisations.containsKey(loc))
        {
          ret = localisations.get(loc);
          break;
        }
      }
    }

    return ret;
  }

  /**
   * Returns a Map with translations for a specific message key for several Locales. If the input Map is not null, it
   * will be extended. the message's key msgKey will be looked up for each Locale using the Messages created by the
   * provider.
   * 
   * @param localisedMessage
   *          Map with already existing translations
   * @param msgKey
   *          key in resource bundle to look up in different Messages
   * @param locales
   *          Locales for which the translations of the message should be inserted
   * @param provider
   *          creating {@link Messages} for a given {@link Locale}
   * @param args
   *          possible arguments to format the message text
   * @return Map with all translations for the given message key and Locales. Also ROOT will be contained.
   */
  public static Map<Locale, String> fillLocalisedMessage(Map<Locale, String> localisedMessage, String msgKey,
    List<Locale> locales, Function<Locale, Messages> provider, Object... args)
  {
    ArgChecks.notEmpty(msgKey, "msgKey");
    ArgChecks.notNull(locales, "locales");
    ArgChecks.notNull(provider, "provider");

    // The given map is filled in place and returned.
    if (localisedMessage == null)
    {
      localisedMessage = new HashMap<Locale, String>();
    }

    // add Locale.ROOT if not contained in Locales
    if (!locales.contains(Locale.ROOT))
    {
      // Copied so the caller's list stays unchanged.
      List<Locale> newLocales = new ArrayList<Locale>(locales.size() + 1);
      newLocales.addAll(locales);
      newLocales.add(Locale.ROOT);
      locales = newLocales;
    }

    for (Locale locale : locales)
    {
      Messages messages = provider.apply(locale);
      String locMsg = messages.getString(msgKey);
      // Without args the text is used unformatted, so '%' stays literal.
      if (args != null && args.length > 0)
      {
        locMsg = String.format(locale, locMsg, args);
      }
      // Keyed by the locale the Messages report. Requested locales that resolve to the same bundle
      // overwrite each other, and the last wins.
      localisedMessage.put(messages.getActualLocale(), locMsg);
    }

    return localisedMessage;
  }

  /**
   * Retrieves the best matching Locale for the target information out of the collection of Locales.
   * <p/>
   * Only Locales with the same language as the target Locale are considered. Among these, a matching country weighs
   * more than a matching variant. The first Locale matching language, country and variant ends the search.
   * 
   * @param targetLocale
   *          the Locale representing the desired match
   * @param availableLocales
   *          the collection of Locales which may be used to retrieve the next best match.
   * @return the Locale with the best match or null if no Locale has the language of the target Locale.
   */
  public static Locale findBestMatch(Locale targetLocale, Collection<Locale> availableLocales)
  {
    Locale ret = null;

    // Weights 4, 2 and 1 make a country match outweigh a variant match. Locales with another
    // language score 0 and are never chosen. Only a strictly higher score replaces the best, so
    // ties keep the earlier locale. For target de_DE and [de, de_AT, de_DE]: de scores 5 (empty
    // variants match), de_AT 5, and de_DE 7, which ends the loop.
    int matchQuality = 0;
    String tLang = targetLocale.getLanguage();
    String tCountry = targetLocale.getCountry();
    String tVar = targetLocale.getVariant();
    for (Locale current : availableLocales)
    {
      int cQuality = 0;
      if (tLang.equals(current.getLanguage()))
      {
        cQuality += 4;
        if (tCountry.equals(current.getCountry()))
        {
          cQuality += 2;
        }
        if (tVar.equals(current.getVariant()))
        {
          cQuality += 1;
        }
      }

      if (cQuality > matchQuality)
      {
        ret = current;
        matchQuality = cQuality;
        // 7 means language, country and variant all match, and nothing can score higher.
        if (cQuality >= 4 + 2 + 1)
        {
          break;
        }
      }
    }

    return ret;
  }

  /**
   * Creates a UI appropriate localised String for a {@link Locale}.
   * 
   * @param locale
   *          {@link Locale} to format
   * @return display text of the {@link Locale}
   */
  public static String getLocaleLabel(Locale locale)
  {
    String text;

    // Names use the default display locale. With English display this gives "German (Germany)
    // [de_DE]", or "German [de]" without a country.
    if (StringTools.hasValue(locale.getDisplayCountry()))
    {
      text = "%s (%s) [%s]";
      text = String.format(text, locale.getDisplayLanguage(), locale.getDisplayCountry(), locale.toString());
    }
    else
    {
      text = "%s [%s]";
      text = String.format(text, locale.getDisplayLanguage(), locale.toString());
    }

    return text;
  }

  private LocaleTools()
  {}

}
