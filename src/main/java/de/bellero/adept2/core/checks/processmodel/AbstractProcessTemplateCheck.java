/*
 * Runs one template check on the calling thread and keeps track of the worst result that check
 * reports. performCheck stores the report and an OK result in thread-locals, calls the subclass's
 * performCheckSpi, then reads the result to decide pass or fail. The addReportEntry variants raise
 * that result, add entries to the report and log them. Both variants depend on the thread-locals,
 * so they only work while performCheckSpi runs on the same thread.
 */
package de.bellero.adept2.core.checks.processmodel;

import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

public abstract class AbstractProcessTemplateCheck implements ProcessTemplateCheck {

    /**
     * Every subclass shares one logger, named after the ProcessTemplateCheck interface rather than
     * the concrete class.
     */
    protected final Logger logger;

    /**
     * Holds the worst result type, meaning the highest ordinal, reported in the current run on
     * this thread. Because it is thread-local, one instance can check several templates at once on
     * different threads.
     */
    private final ThreadLocal<ResultType> result;

    private final ThreadLocal<CheckReport> checkReport;

    /**
     * Recorded as the check id on every report entry this check adds.
     */
    private final String id;

    protected AbstractProcessTemplateCheck(String id) {

        this.logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

        this.result = new ThreadLocal<>();
        this.checkReport = new ThreadLocal<>();

        this.id = id;
    }

    @Override
    public final boolean performCheck(Template template, NodeRelations rel, CheckReport rep2) {

        ArgChecks.notNull(template, "template");
        ArgChecks.notNull(rep2, "checkReport");

        try {

            // Resets the result to OK before each run, so nothing carries over from an earlier
            // template.
            this.result.set(ResultType.OK);
            this.checkReport.set(rep2);

            performCheckSpi(template, rel, rep2);

            // Passes only while the worst reported type's ordinal is below WARNING. A single
            // WARNING or FAILURE entry therefore makes the method return false.
            return this.result.get().ordinal() < ResultType.WARNING.ordinal();
        } finally {

            // Clears both thread-locals even if the SPI throws, so pooled threads keep no stale
            // report or result.
            this.checkReport.remove();
            this.result.remove();
        }
    }

    protected abstract void performCheckSpi(Template template, NodeRelations rel, CheckReport rep2);

    protected final void addReportEntry(ResultType resType, Object[] affectedElement, String msgKey, LocalisedString... locStr) {

        CheckReport checkRep = this.checkReport.get();

        // Renders the message in Locale.ROOT, and that text is used only for logging.
        String defaultMessage = LocalisedCheckReport.getLocalisedMessage(msgKey, Locale.ROOT, GlobalMessagesLoader.getProvider(), checkRep, locStr);

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(defaultMessage);
        }

        // Stays null for OK when a report exists, so an OK entry is added to the report but not
        // logged at this level.
        Level level = null;

        if (checkRep != null) {

            // Converts the affected elements into URIs resolved against the report's base.
            URI[] uris = getURIsForElement(checkRep.getBase(), affectedElement);

            LocalisedCheckReport.addLocalisedReportEntry(checkRep, this.id, resType, uris, msgKey, GlobalMessagesLoader.getProvider(), locStr);

            switch (resType) {
            case INFO:
                level = Level.FINEST;
                break;
            case WARNING:
                level = Level.FINER;
                break;
            case FAILURE:
                level = Level.FINE;
                break;
            }
        } else {

            // With no report, the log is the only record, so each type is logged one level louder.
            switch (resType) {
            case INFO:
                level = Level.FINE;
                break;
            case WARNING:
                level = Level.INFO;
                break;
            case FAILURE:
                level = Level.WARNING;
                break;
            case OK:
                level = Level.FINER;
                break;
            }
        }

        if (level != null && logger.isLoggable(level)) {
            this.logger.log(level, defaultMessage);
        }

        // Raises the result only, never lowers it. For example, WARNING then INFO still leaves
        // WARNING.
        if (this.result.get().ordinal() < resType.ordinal()) {

            this.result.set(resType);
        }
    }

    /**
     * Adds a report entry with a message that is not localised. Like the localised variant it must be
     * called from performCheckSpi on the same thread. The affected elements may be URIs, nodes, data
     * elements or the checked template.
     */
    protected final void addReportEntry(ResultType resType, String message, Object... affectedElements) {

        CheckReport checkRep = this.checkReport.get();

        if (logger.isLoggable(Level.FINER)) {
            logger.finer(message);
        }

        if (checkRep != null) {
            checkRep.addReportEntry(this.id, resType, message, getURIsForElement(checkRep.getBase(), affectedElements));
        }

        if (this.result.get().ordinal() < resType.ordinal()) {

            this.result.set(resType);
        }
    }

    /**
     * Maps each affected element to a URI by its type. A null array gives an empty array, and an
     * element of any other type leaves a null slot at its index.
     */
    private URI[] getURIsForElement(URI rootIdentifier, Object[] element) {
        URI[] res;
        if (element != null) {
            res = new URI[element.length];
            for (int i = 0; i < res.length; i++) {
                if (element[i] instanceof DataElement) {
                    res[i] = ProcessElementIdentifierTools.getDataElementIdentifier(rootIdentifier, (DataElement) element[i]);
                } else if (element[i] instanceof Node) {
                    res[i] = ProcessElementIdentifierTools.getNodeIdentifier(rootIdentifier, (Node) element[i]);
                } else if (element[i] instanceof URI) {
                    res[i] = (URI) element[i];
                } else if (element[i] instanceof Template) {
                    // The checked template is identified by the report's base URI itself.
                    res[i] = rootIdentifier;
                }
            }
        } else {
            res = new URI[0];
        }
        return res;
    }
}
