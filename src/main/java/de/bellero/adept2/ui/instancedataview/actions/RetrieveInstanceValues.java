/*
 * Runs a user-visible background search for instance data values and hands the result to a
 * consumer. At construction it fixes the message bundle, the instance execution monitor and the
 * session token from the administration service. At run time it first asks its suppliers for the
 * filter pair and for the template ids with their data elements, then queries the monitor once.
 * The found values are flattened into one ordered collection and passed to the consumer together
 * with a status message, or null plus a message when the search failed or found nothing.
 */
package de.bellero.adept2.ui.instancedataview.actions;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.executionmanager.InstanceExecutionMonitor;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.monitor.InstanceDataValues;
import de.bellero.adept2.model.monitor.TemplTreeDataElement;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import nl.InstanceDataViewMessagesLoader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class RetrieveInstanceValues extends Job {

    /** The logger */
    protected final Logger logger = LoggerTools.getLogger(this);

    private final Messages messages;

    protected final InstanceExecutionMonitor iem;

    protected final SessionToken session;

    /** The function to get the specified filters */
    protected final Supplier<Pair<Filter, Filter>> getFilters;

    /** The function to get the selected GUIDs and the data elements */
    protected final Supplier<Pair<Collection<UUID>, List<TemplTreeDataElement>>> getDataElements;

    /** The consumer for the results list */
    protected final BiConsumer<Collection<InstanceDataValues>, String> setExecPathData;

    /**
     * The constructor for job to search for the execution path data
     * <p>
     * The suppliers and the consumer are called from within the job.
     *
     * @param as
     *            The administration service
     * @param getFilters
     *            A supplier to retrieve all filters
     * @param getDataElements
     *            A supplier to get GUIDs of the selected templates and to get the TemplTreeDataElement
     * @param setExecPathData
     *            A consumer to set the retrieved data
     */
    public RetrieveInstanceValues(AdministrationService as, Supplier<Pair<Filter, Filter>> getFilters,
            Supplier<Pair<Collection<UUID>, List<TemplTreeDataElement>>> getDataElements,
            BiConsumer<Collection<InstanceDataValues>, String> setExecPathData) {
        super("Searching instance values");
        this.getFilters = getFilters;
        this.getDataElements = getDataElements;
        this.setExecPathData = setExecPathData;
        // setUser marks the job as started by the user so the platform shows its progress; LONG
        // priority places it behind shorter jobs.
        setUser(true);
        setPriority(Job.LONG);
        this.messages = InstanceDataViewMessagesLoader.forLocale(as.getActiveAgent().getLocale());
        this.iem = as.getExecutionManager().getInstanceExecutionMonitor();
        this.session = as.getSessionToken();
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {

        // Start time for the elapsed seconds in the finish message, e.g. 1500 ms gives 1.5, which
        // is formatted into the localised text.
        long retrStart = System.currentTimeMillis();
        monitor.beginTask("Searching instances", IProgressMonitor.UNKNOWN);
        monitor.subTask("Sending search request to server");

        // get filters
        Pair<Filter, Filter> filters = getFilters.get();
        // Cancellation is only checked after each supplier call; once the server request is sent,
        // it runs to the end.
        if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
        }

        // get template GUIDs and data elements
        Pair<Collection<UUID>, List<TemplTreeDataElement>> des = getDataElements.get();
        if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
        }

        Collection<InstanceDataValues> rows = null;
        String msg;
        try {
            // retrieve data
            Map<InstanceReference, Collection<InstanceDataValues>> values = iem.getCurrentDataValues(session, des.getFirst(), des.getSecond(),
                    filters.getFirst(), filters.getSecond(), null);
            // An empty map yields the empty-result message followed by the finish message,
            // formatted once with the duration; rows stay null.
            if (values.isEmpty()) {
                msg = messages.getString("IDVEmptyRes") + messages.getString("IDVSearchFinished");
                float msgDuration = (System.currentTimeMillis() - retrStart) / 1000f;
                msg = String.format(msg, msgDuration);
            } else {
                // handle data
                msg = messages.getString("IDVSearchFinished");
                float msgDuration = (System.currentTimeMillis() - retrStart) / 1000f;
                msg = String.format(msg, msgDuration);

                // The value sets of all instances are merged into a LinkedHashSet, which drops
                // duplicates by equals and keeps the order in which the map returns them.
                rows = values.values().stream().flatMap(c -> c.stream()).collect(Collectors.toCollection(LinkedHashSet::new));
            }
        } catch (InternalServiceException ise) {
            // An IOException cause is reported as a problem cloning UDT values, and only the cause
            // is logged; any other cause logs the whole exception. In every error case rows stays
            // null and logging is at INFO.
            if (ise.getCause() instanceof IOException) {
                // UDT values could not be cloned
                msg = messages.getString("IDVUdtCloneProblem");
                String logMsg = "Could not clone UDT values for the instance data view. User message:\n%1$s";
                logMsg = String.format(logMsg, msg);
                logger.log(Level.INFO, logMsg, ise.getCause());
            } else {
                // Unexpected problem
                msg = messages.getString("IDVUnexpectedProblem");
                String logMsg = "Unexpected problems retrieving the instance data values. User message:\n%1$s";
                logMsg = String.format(logMsg, msg);
                logger.log(Level.INFO, logMsg, ise);
            }
        } catch (ServiceAccessControlException sace) {
            msg = messages.getString("IDVPermissionDenied");
            String logMsg = "Could not retrieve instance values for the current user. User message:\n%1$s";
            logMsg = String.format(logMsg, msg);
            logger.log(Level.INFO, logMsg, sace);
        }
        // The consumer is called on the job thread with rows and message after every finished
        // search, including failures; the job still reports OK, so errors reach the user only
        // through the message. A cancelled run returns before this point and calls nothing.
        setExecPathData.accept(rows, msg);

        monitor.done();
        return Status.OK_STATUS;
    }

}
