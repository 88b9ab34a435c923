package de.bellero.adept2.model.common;

import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.i18n.LocalisationTools;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.i18n.Messages;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * This CheckReport implemtation allows specifying localised descriptions of the
 * reported problems. By default, the {@link CheckReport} and {@link ReportEntry}
 * implementations do not use localised versions of the descriptions.
 *
 */
public class LocalisedCheckReport extends CheckReport {

  private static final long serialVersionUID = 1L;

  /**
   * Unmodifiable copy of the constructor's locales; the order is the order of preference.
   */
  protected final List<Locale> locales;

  /**
   * Not serialised, so it is null after deserialisation until setLocalisationFactory supplies one.
   */
  protected transient LocalisationFactory locFac;


  /**
   * A report entry that additionally holds localised messages.
   *
   */
  public static class LocalisedReportEntry extends ReportEntry {

    private static final long serialVersionUID = 1L;

    protected final Map<Locale, String> localisedMessage;

    /**
     * @param entryNumber internal index
     * @param checkID may not be <code>null</code> or empty
     * @param reportEntryType may not be <code>null</code>
     * @param defaultMessage may not be <code>null</code> or empty
     * @param localisedMessage (optional)
     * @param affectedElements array with identifier of process or process element, for which the entry was reported
     */
    protected LocalisedReportEntry(int entryNumber, String checkID, ResultType reportEntryType,
        String defaultMessage, Map<Locale, String> localisedMessage, URI... affectedElements) {
      super(entryNumber, checkID, reportEntryType, defaultMessage, affectedElements);
      // A null or empty map both become the shared empty map, so getAllMessages never returns
      // null.
      if (null != localisedMessage && !localisedMessage.isEmpty()) {
        // Copied before wrapping, so later changes to the caller's map do not reach this entry.
        this.localisedMessage = Collections.unmodifiableMap(new HashMap<>(localisedMessage));
      } else {
        this.localisedMessage = Collections.emptyMap();
      }
    }

    /**
     * @return An unmodifiable map with the localised messages.
     */
    public Map<Locale, String> getAllMessages() {
      return localisedMessage;
    }

    /**
     * @see ReportEntry#getMessage()
     *
     * @param locale (optional)
     * @return {@link #getMessage(Collection)} by using the
     *         {@link LocaleTools#getFallbackSequence(Locale) fallback
     *         sequence} of the given {@link Locale}
     */
    public String getMessage(final Locale locale) {
      return getMessage(LocaleTools.getFallbackSequence(locale));
    }

    /**
     * Returns either the {@link #getAllMessages() localised message} using
     * the first {@link Locale}s of the given ones, or, if no such exists,
     * the message passed in by invoking {@link #LocalisedReportEntry(int,
     * String, ResultType, String, Map, URI...)}.
     *
     * @param locales may not be <code>null</code> or empty
     * @return The localised or default message
     * @see LocaleTools#getFallbackSequence(Locale)
     */
    public String getMessage(final Collection<Locale> locales) {
      // The default message given to the constructor is passed as the fallback when none of the
      // locales has a localised message.
      return LocaleTools.getLocalisedString(locales, this.localisedMessage, this.getMessage());
    }

  }


  /**
   * @param location the base URI of the report
   * @param locFact (optional)
   * @param locales may not be <code>null</code> or empty
   */
  public LocalisedCheckReport(URI location, LocalisationFactory locFact, Locale... locales) {
    super(location);
    // At least one locale is required; the static factory below builds a plain CheckReport when
    // there are none.
    ArgChecks.notEmpty(locales, "locale");
    // Copied element by element, so later changes to the caller's array do not affect the report.
    List<Locale> l = new ArrayList<>(locales.length);
    for (int i=0; locales.length > i; ++i) {
      l.add( locales[i]);
    }
    this.locales = Collections.unmodifiableList(l);
    this.locFac = locFact;
  }

  /**
   * @return The ordener list of {@link Locale}s
   */
  public List<Locale> getPreferredLocales() {
    return locales;
  }

  /**
   * May return <code>null</code> if not passed during construction.
   *
   * @return the localisation factory of this report
   */
  public LocalisationFactory getLocalisationFactory() {
    return locFac;
  }

  /**
   * Adds a report entry without a localised message.
   *
   * @see CheckReport#addReportEntry(String, ResultType, String, URI...)
   */
  @Override
  public synchronized void addReportEntry(String checkID, ResultType reportEntryType,
      String defaultMessage, URI... affectedElements) {
    // Reading nextEntryNumber and adding the entry happen under the same lock.
    LocalisedReportEntry entry = new LocalisedReportEntry(nextEntryNumber, checkID,
        reportEntryType, defaultMessage, null, affectedElements);

    super.addReportEntry(entry);
  }

  /**
   * @see LocalisedCheckReport#addReportEntry(String, ResultType, String, URI...)
   *
   * @param checkID non-<code>null</code> identifier of entry
   * @param reportEntryType description-enum value
   * @param defaultMessage non-<code>null</code> message if no suitable {@link Locale} can be found
   * @param localisedMessage (optional) map with {@link Locale}-message-pairs
   * @param affectedElements (optional) affected process or element UIDs
   */
  public synchronized void addReportEntry(String checkID, ResultType reportEntryType,
      String defaultMessage, Map<Locale, String> localisedMessage, URI... affectedElements) {
    LocalisedReportEntry entry = new LocalisedReportEntry(nextEntryNumber, checkID,
        reportEntryType, defaultMessage, localisedMessage, affectedElements);

    super.addReportEntry(entry);
  }

  /**
   * @see CheckReport#getReportEntries()
   */
  @Override
  public synchronized List<? extends LocalisedReportEntry> getReportEntries() {
    // Every entry added through this class is a LocalisedReportEntry, and the cast below relies on
    // that.
    List<? extends ReportEntry> entries = super.getReportEntries();
    // A new list is returned, so callers can change it without touching the report.
    List<LocalisedReportEntry> ret = new ArrayList<>( entries.size());

    for (ReportEntry entry : entries) {
      ret.add( (LocalisedReportEntry) entry);
    }
    return ret;
  }

  /**
   * @see CheckReport#getReportSummary()
   *
   * @param locale (optional)
   * @return The summarised report entries with localised messages, relying on the
   *         corresponding Locale fallback sequence, see {@link
   *         LocaleTools#getFallbackSequence(Locale)}
   */
  public String getReportSummary(Locale locale) {
    StringBuilder sum = new StringBuilder();
    boolean first = true;

    // The fallback sequence is computed once and used for the heading and for every entry.
    final Collection<Locale> locs = LocaleTools.getFallbackSequence(locale);
    String affElemsLoc = ModelLocalisation.get(locs, ModelLocalisation.CHECK_REPORT_AFFECTED_ELEMENTS);

    // Entries are separated by a newline; an empty report yields only the final "\n".
    for(LocalisedReportEntry entry : this.getReportEntries()) {
      if(first) {
        first = false;
      } else {
        sum.append('\n');
      }
      sum.append(entry.getEntryNumber()).append(": ").append(entry.getCheckID()).append('\n');
      sum.append(entry.getReportEntryType()).append(": ");
      sum.append(entry.getMessage(locs)).append('\n');

      URI[] affElems = entry.getAffectedADEPT2ProcessElements();
      // The heading appears only for entries that have affected elements.
      if(affElems != null && affElems.length > 0) {
        sum.append(affElemsLoc).append('\n');

        for(URI affectedADEPT2ProcessElements : affElems) {
          sum.append("    ").append(  affectedADEPT2ProcessElements).append('\n');
        }
      }
    }
    sum.append('\n');
    return sum.toString();
  }

  /**
   * Simple report, contains only warnings and failures.
   *
   * @param loc (optional) used for localisation
   * @return The summarised warning and failure entries with localised messages
   */
  public String getSimpleReportSummary(Locale loc) {
    StringBuilder sum = new StringBuilder();
    // The output starts with a blank line, and each listed entry is preceded by another newline.
    sum.append('\n');

    final Collection<Locale> locs = LocaleTools.getFallbackSequence(loc);
    String affElemsLoc = ModelLocalisation.get(locs, ModelLocalisation.CHECK_REPORT_AFFECTED_ELEMENTS);

    // Entries of any type other than WARNING or FAILURE are left out.
    for(LocalisedReportEntry entry : this.getReportEntries()) {
      if(!ResultType.WARNING.equals(entry.getReportEntryType())
          && !ResultType.FAILURE.equals(entry.getReportEntryType())) {
        continue;
      } //if
      sum.append('\n').append(entry.getEntryNumber()).append(": ");
      sum.append(entry.getCheckID()).append('\n');
      sum.append(entry.getReportEntryType()).append(": ");
      // The heading is written for every listed entry, followed by a space rather than a newline.
      sum.append(entry.getMessage(locs)).append('\n').append(affElemsLoc)
          .append(' ');

      URI[] affElems = entry.getAffectedADEPT2ProcessElements();
      if(affElems != null) {
        for(URI affElem : affElems) {
          sum.append("    ").append(affElem).append('\n');
        } //for
      }
    }
    sum.append('\n');
    return sum.toString();
  }

  /**
   * Prints the localised report summary, or a localised note if there are no
   * report entries.
   *
   * @param loc (optional) used for localisation
   */
  public void printReportSummary(Locale loc) {
    // An empty report prints the no-problems note instead of the summary.
    if(reportEntries.size() > 0) {
      System.out.println(getReportSummary(loc));
    } else {
      System.out.println(ModelLocalisation.get( loc, ModelLocalisation.CHECK_REPORT_NO_PROBLEMS));
    }

  }

  /**
   * @see CheckReport#getEntriesForCheckID(String)
   */
  @Override
  public synchronized List<? extends LocalisedReportEntry> getEntriesForCheckID(String checkID) {
    List<LocalisedReportEntry> entries = new ArrayList<>();

    // equals is called on the entry's checkID, so a null argument matches no entry.
    for(ReportEntry entry : this.reportEntries) {
      if(entry.getCheckID().equals(checkID)) {
        entries.add((LocalisedReportEntry) entry);
      }
    }
    return entries;
  }

  /**
   * @see CheckReport#getLastAddedReportEntry()
   */
  @Override
  public synchronized LocalisedReportEntry getLastAddedReportEntry() {
    // This cast also relies on entries being added only through this class.
    return (LocalisedReportEntry) super.getLastAddedReportEntry();
  }

  /**
   * Setting the value requires that it has not been set before and the given
   * parameter is not <code>null</code>.
   *
   * @param locFact (optional)
   */
  public void setLocalisationFactory( LocalisationFactory locFact) {
    // Write-once: a null argument, or any call after a factory is set, is ignored without notice.
    if (null == locFac && null != locFact) {
      locFac = locFact;
    }
  }

  /**
   * Creates a check report for the given locales. If more than one locale is
   * passed in, or a {@link LocalisationFactory localisation factory} is given
   * together with a locale other than {@link Locale#ROOT the root Locale}, a
   * {@link LocalisedCheckReport} is created; otherwise a simple
   * {@link CheckReport}.
   *
   * @param location the base URI of the report
   * @param locFact (optional) used for formatting a {@link LocalisedString}
   * @param locales (optional) if none is passed in, a simple {@link CheckReport}
   *   without preferred locale is returned; if exactly one is passed in and no
   *   localisation factory is given or the locale is the root Locale, a simple
   *   {@link CheckReport} with this locale is returned
   * @return The created check report
   */
  public static CheckReport createLocalisedCheckReport( URI location,
      LocalisationFactory locFact, Locale... locales) {
    CheckReport ret;
    // No locales gives a plain report without a preferred locale.
    if (null == locales || 0 >= locales.length) {
      ret = new CheckReport( location);
    } else if (1 == locales.length && (null == locFact || Locale.ROOT.equals( locales[ 0]))) {
      ret = new CheckReport( location, locales[ 0]);
    } else {
      ret = new LocalisedCheckReport( location, locFact, locales);
    }
    return ret;
  }

  /**
   * Adds a localised report entry to the given report. A
   * {@link LocalisedCheckReport} gets the messages for all its preferred
   * locales, any other report gets the message for its preferred locale.
   *
   * @param report non-<code>null</code> running CheckReport instance
   */
  public static void addLocalisedReportEntry( CheckReport report,
      String checkId, ResultType reportEntryType, URI[] affectedElements, String msgKey,
      Function<Locale, Messages> provider, LocalisedString... args) {

    if (report instanceof LocalisedCheckReport) {
      LocalisedCheckReport lcr = (LocalisedCheckReport) report;
      List<Locale> locales = lcr.getPreferredLocales();
      Map<Locale, String> locs = LocalisationTools.fillLocalisedMessage( null, msgKey,
          locales, provider, lcr.locFac, args);
      // The message filled in for Locale.ROOT becomes the entry's default message.
      lcr.addReportEntry( checkId, reportEntryType, locs.get( Locale.ROOT), locs, affectedElements);
    } else {
      // A plain report gets the message only for its single preferred locale.
      Locale locale = report.getPreferredLocale();
      String locMsg = getLocalisedMessage( msgKey, locale, provider, report, args);
      report.addReportEntry( checkId, reportEntryType, locMsg, affectedElements);
    }
  }

  /**
   * Gets the localised message for the given key, using the localisation
   * factory of the report if it is a {@link LocalisedCheckReport}.
   *
   * @param report (optional)
   * @param args (optional)
   * @return The localised message
   */
  public static String getLocalisedMessage( String msgKey, Locale locale,
      Function<Locale, Messages> provider, CheckReport report, LocalisedString... args) {
    // A null report also fails instanceof, so the message is then built without a factory.
    LocalisationFactory locFact = report instanceof LocalisedCheckReport
        ? ((LocalisedCheckReport)report).getLocalisationFactory()
        : null;
    return LocalisationTools.getLocalisedMessage( msgKey, locale, provider, locFact, args);
  }

}
