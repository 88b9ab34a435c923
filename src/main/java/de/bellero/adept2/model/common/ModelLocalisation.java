package de.bellero.adept2.model.common;

import de.bellero.adept2.util.LocaleTools;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Provides a simple translation facility for the package {@code
 * de.bellero.adept2.model} that does not need a full-fledged
 * formatting and translation library.
 * 
 * This class contains constants that are to be used as index parameters for the
 * {@code get*} methods of this class. English has no own entries but falls back
 * to the root locale; the returned messages may be {@code null}.
 *
 */
public class ModelLocalisation
{

  /**
   * Default value
   */
  public static final int NOT_SET = 0;
  /**
   * Hint to see the grouped items for details.
   */
  public static final int GROUPING_ITEM_INSTANCE_NAME = 1;

  /**
   * Heading for the affected elements of a check report entry.
   */
  public static final int CHECK_REPORT_AFFECTED_ELEMENTS = 2;

  /**
   * Short and simple message: It is clear that it is no report summary of a
   * model check.
   */
  public static final int CHECK_REPORT_NO_PROBLEMS = 3;

  /**
   * Describes a data type element usually combined with a restriction.
   */
  public static final int DATA_TYPE_ANY = 4;
  
  // 1. Initialise internal storage with entries for ROOT locale
  private static final Map<Locale, String[]> LOCALISATIONS = new HashMap<>();
  /**
   * Static blocks run in textual order, so ROOT is registered first.
   */
  static
  {
    // The array index is the key constant, so the entries must stay in the order 0 to 4; a shorter
    // array simply has no entry for the higher keys.
    LOCALISATIONS.put( Locale.ROOT,
        new String[] { "not set", "see grouped items for details", "Affected Elements:",
                       "No problems, no report summary!", "any" });
  }

  // 2. Add English ...
  static
  {
    // All five entries are null, so an ENGLISH lookup moves on to the next locale in the
    // collection.
    LOCALISATIONS.put( Locale.ENGLISH,
        new String[5]);
  }

  // 3. ... and French/German localised entries 
  static
  {
    LOCALISATIONS.put( Locale.GERMAN,
        new String[] { "nicht gesetzt", "s. gruppierte Eintr\u00e4ge", "Betroffene Elemente:",
                       "Keine Probleme gefunden, keine Zusammenfassung vorhanden.",
                       "beliebig" });
    
    LOCALISATIONS.put( Locale.FRENCH,
        new String[] { "pas d\u00e9fini", "voyez les t\u00e2ches groupes", "\u00c9l\u00e9ments affect\u00e9s:",
                       "Pas de probl\u00e8mes, il n\u2019y a pas de compte-rendu.",
                       "quelconque" });
  }

  /**
   * @see #get(Collection, int)
   *
   * @param locale (optional)
   * @param key one of the constants of this class
   * @return {@link #get(Collection, int)}
   */
  public static String get(Locale locale, int key)
  {
    return ModelLocalisation.get(LocaleTools.getFallbackSequence(locale), key);
  }

  /**
   * Returns the localised string of the first of the given {@link Locale}s
   * that has one for the given key.
   *
   * @param locales in order of priority
   * @param key one of the constants of this class
   * @return The localised string or {@code null} if none of the locales has
   *         one for the key
   */
  public static String get(Collection<Locale> locales, int key)
  {
    String ret = null;

    // The first locale with a non-null entry wins; an empty collection gives null.
    for( Locale loc : locales) {
      String[] locs = LOCALISATIONS.get( loc);

      // Only the upper bound is checked, so the key must not be negative.
      if( null != locs
          && key < locs.length
          && null != locs[ key]) {

        ret = locs[ key];
        break;
      }
    }
    return ret;
  }

  /**
   * @param key one of the constants of this class
   * @return A map with all {@link Locale}s except the root locale having a
   *         localised string for the given key as keys and these localised
   *         strings as values
   */
  public static Map<Locale, String> get(int key)
  {
    Map<Locale, String> ret = new HashMap<>( LOCALISATIONS.size());

    for( Map.Entry<Locale, String[]> entry : LOCALISATIONS.entrySet()) {
      // ROOT is skipped; ENGLISH never appears because its entries are null. Example:
      // CHECK_REPORT_AFFECTED_ELEMENTS gives only GERMAN and FRENCH.
      if (entry.getKey().equals( Locale.ROOT)) {
        continue;
      }
      String[] locs = entry.getValue();

      if( null != locs
          && key < locs.length
          && null != locs[ key]) {

        ret.put(entry.getKey(), entry.getValue()[key]);
      }
    }
    return ret;
  }
}
