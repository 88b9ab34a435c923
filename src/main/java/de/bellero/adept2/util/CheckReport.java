/*
 * Collects numbered check results for a base URI and tracks their worst severity as the overall
 * result. Each added entry gets the next sequence number and may raise the overall result, but
 * never lowers it. The public add and list-reading methods synchronize on the report. Entries can
 * be read back as a read-only view, filtered by check ID, or rendered as a full text summary or
 * one limited to warnings and failures.
 */
package de.bellero.adept2.util;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CheckReport implements Serializable {

    private static final long serialVersionUID = 5067012929427392490L;

    /**
     * Declaration order is the severity order used by updateCheckResult, with OK lowest and
     * FAILURE highest.
     */
    public enum ResultType {
        OK, INFO, WARNING, FAILURE
    }

    /**
     * One check outcome with its sequence number, check ID, severity, message and optionally the
     * URIs of affected process elements.
     */
    public static class ReportEntry implements Serializable {

        private static final long serialVersionUID = -8741176528702050808L;

        private final int entryNumber;

        private final String checkID;

        private final ResultType reportEntryType;

        private final String message;

        private final URI[] affectedADEPT2ProcessElements;

        protected ReportEntry(int entryNumber, String checkID, ResultType reportEntryType, String message,
                URI... affectedElements) {
            this.entryNumber = entryNumber;
            this.checkID = checkID;
            this.reportEntryType = reportEntryType;
            this.message = message;
            // The varargs array is stored as passed, and the getter below hands out copies of it.
            this.affectedADEPT2ProcessElements = affectedElements;
        }

        public String getCheckID() {
            return checkID;
        }

        public String getMessage() {
            return message;
        }

        public ResultType getReportEntryType() {
            return reportEntryType;
        }

        public int getEntryNumber() {
            return entryNumber;
        }

        /**
         * Returns a copy, so changing the returned array leaves the entry untouched; a null array
         * stays null.
         */
        public URI[] getAffectedADEPT2ProcessElements() {
            URI[] ret = null;
            if (affectedADEPT2ProcessElements != null) {
                ret = affectedADEPT2ProcessElements.clone();
            }
            return ret;
        }

    }

    protected final List<ReportEntry> reportEntries;

    private URI base = null;

    /**
     * The number the next entry gets. It starts at 0 and rises by one per entry added through
     * addReportEntry, so numbers match list positions.
     */
    protected int nextEntryNumber;

    /**
     * Worst ResultType seen so far; it stays OK while the report is empty.
     */
    private ResultType checkResult;

    protected Locale locale = Locale.ROOT;

    public CheckReport(URI base) {
        this(base, Locale.ROOT);
    }

    public CheckReport(URI base, Locale locale) {
        reportEntries = new ArrayList<>();
        checkResult = ResultType.OK;
        this.base = base;
        nextEntryNumber = 0;
        this.locale = locale;
    }

    public URI getBase() {
        return base;
    }

    public Locale getPreferredLocale() {
        return locale;
    }

    /**
     * The number is read from nextEntryNumber before the inner call increments it, and both happen
     * under the report's lock, so concurrent callers get distinct numbers.
     */
    public synchronized void addReportEntry(String checkID, ResultType reportEntryType, String message,
            URI... affectedElements) {
        ReportEntry reportEntry = new ReportEntry(nextEntryNumber, checkID, reportEntryType, message, affectedElements);
        addReportEntry(reportEntry);
    }

    /**
     * Not synchronized itself; the public overload calls it while holding the report's lock.
     */
    protected void addReportEntry(ReportEntry entry) {
        reportEntries.add(entry);
        nextEntryNumber++;

        updateCheckResult(entry.getReportEntryType());
    }

    /**
     * Example: after a WARNING, an INFO entry leaves the result at WARNING, while a FAILURE entry
     * raises it to FAILURE.
     */
    private void updateCheckResult(ResultType reportEntryType) {

        // the overall result is the most severe entry type so far
        if (reportEntryType.ordinal() > checkResult.ordinal()) {
            checkResult = reportEntryType;
        }

    }

    /**
     * A read-only view of the live list, not a copy, so entries added later show up in it.
     */
    public synchronized List<? extends ReportEntry> getReportEntries() {
        return Collections.unmodifiableList(reportEntries);
    }

    /**
     * Example: entry 0 of check C1 with WARNING, message m and one URI u renders as the lines "0:
     * C1", "WARNING: m", "Affected Elements:" and "    u". Entries are separated by a blank line
     * and the text ends with one more newline, so an empty report yields just "\n".
     */
    public String getReportSummary() {
        StringBuilder sum = new StringBuilder();
        boolean first = true;
        for (ReportEntry entry : getReportEntries()) {
            if (first) {
                first = false;
            } else {
                sum.append('\n');
            }
            sum.append(entry.getEntryNumber()).append(": ").append(entry.getCheckID()).append('\n');
            sum.append(entry.getReportEntryType()).append(": ").append(entry.getMessage()).append('\n');

            URI[] affectedElements = entry.getAffectedADEPT2ProcessElements();
            if (affectedElements != null && affectedElements.length > 0) {
                sum.append("Affected Elements:\n");
                for (URI affectedADEPT2ProcessElements : affectedElements) {
                    sum.append("    ").append(affectedADEPT2ProcessElements).append('\n');
                }
            }
        }
        sum.append('\n');
        return sum.toString();
    }

    /**
     * Lists only WARNING and FAILURE entries, skipping OK and INFO. The text starts with a newline
     * and each listed entry is preceded by another, so a report without problems yields two
     * newlines.
     */
    public String getSimpleReportSummary() {
        StringBuilder sum = new StringBuilder();
        sum.append('\n');
        for (ReportEntry entry : getReportEntries()) {

            if (!entry.getReportEntryType().equals(ResultType.WARNING)
                    && !entry.getReportEntryType().equals(ResultType.FAILURE)) {
                continue;
            }

            sum.append('\n').append(entry.getEntryNumber()).append(": ");
            sum.append(entry.getCheckID()).append('\n');
            sum.append(entry.getReportEntryType()).append(": ");
            sum.append(entry.getMessage()).append("\nAffected Elements: ");

            URI[] affectedElements = entry.getAffectedADEPT2ProcessElements();
            if (affectedElements != null) {
                for (URI uri : affectedElements) {
                    sum.append("    ").append(uri).append('\n');
                }
            }
        }
        sum.append('\n');

        return sum.toString();
    }

    /**
     * Decides on emptiness, not severity, so a report holding only OK entries still prints the
     * full summary.
     */
    public void printReportSummary() {
        if (reportEntries.size() > 0) {
            System.out.println(getReportSummary());
        } else {
            System.out.println("No problems, no report summary!");
        }
    }

    /**
     * Builds a new list of the entries whose check ID equals the given one, in insertion order.
     */
    public synchronized List<? extends ReportEntry> getEntriesForCheckID(String checkID) {
        List<ReportEntry> entries = new ArrayList<>();
        for (ReportEntry entry : reportEntries) {
            if (entry.getCheckID().equals(checkID)) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Returns null when no entry has been added yet.
     */
    public synchronized ReportEntry getLastAddedReportEntry() {
        return reportEntries.size() > 0 ? reportEntries.get(reportEntries.size() - 1) : null;
    }

    public ResultType getCheckResult() {
        return checkResult;
    }

    /**
     * True once at least one FAILURE entry was added, since the overall result never goes down.
     */
    public boolean isFailure() {
        return getCheckResult() == ResultType.FAILURE;
    }

}
