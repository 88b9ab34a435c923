package de.bellero.adept2.ui.worklistview.provider.tableWidgetProvider;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateFailedException;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

/**
 * Functionalities to reconnect the worklist manager after a (re)connect.
 */
public class WLMReconnect implements ClientService.ServiceStateListener {

    /** Logger instance for this class. */
    protected final Logger logger;

    /** The worklist manager. */
    protected final WorklistManager wlm;

    protected final WorklistTableWidgetProvider worklistProvider;

    protected final UUID worklistID;

    protected final SessionToken session;

    protected final QualifiedAgent agent;

    protected Thread running;

    protected volatile boolean terminated;


    /**
     * Creates an instance of the {@link WLMReconnect} class.
     * 
     * @param wlm The worklist manager
     * @param worklistProvider The provider of the worklist
     * @param session The session token
     * @param agent The agent the worklist belongs to
     */
    protected WLMReconnect( WorklistManager wlm, WorklistTableWidgetProvider worklistProvider, SessionToken session, QualifiedAgent agent ) {
        this.wlm = wlm;
        this.worklistProvider = worklistProvider;
        // The worklist ID is fixed at construction, so the provider must already hold a worklist
        // here.
        this.worklistID = worklistProvider.getWorklist().getID();
        this.session = session;
        this.agent = agent;
        logger = LoggerTools.getLogger(this);
    }

    /**
     * Lets checked exceptions from the remote calls propagate without being declared.
     */
    @SneakyThrows
    @Override
    public void isAvailable(Class<? extends ADEPT2Service> serviceClass, URI[] serviceUri, ADEPT2Service service, long startTime) {
        // Records the running thread under the lock so terminate() can interrupt it. Once
        // terminated is set, no new reconnect starts.
        synchronized (this) {
            if (terminated) {
                return;
            }
            running = Thread.currentThread();
        }
        try {
            // might change shortly afterwards, but will not be null if it is not null right now.
            RichAgent currentRichAgent = worklistProvider.getCurrentAgent();
            // Reconnects only if the provider still shows the agent this reconnector was created
            // for.
            if (currentRichAgent != null && currentRichAgent.getQualifiedAgent().equals(agent) && !terminated) {
                // if the worklist manager connection broke, the server has degregistered us from the updates and the
                // client should set up the registration again:
                WorklistUpdateManager wum = wlm.getWorklistUpdateManager();
                ClientWorklist worklist = worklistProvider.getWorklist();
                // Re-registers when there is no local worklist or the server no longer has this
                // client worklist registered. The repeated terminated checks below stop the
                // sequence between remote calls once terminate() runs.
                if ((worklist == null || !wum.isRegisteredForUpdates(session, worklistID, worklist.getClientWorklistId()))
                        && !terminated) {
                    // Do we directly want to update?
                    boolean forceComplete = true;
                    worklist = wum.createClientWorklist(session, worklistID, worklistProvider.getUpdateConfiguration(), forceComplete);
                    if (terminated) {
                        return;
                    }
                    // Update the worklist incrementally until it has the latest version ID:
                    Filter wf = worklist.getWorklistUpdateConfiguration().getWorklistFilter();
                    try (IncrementalWorklistUpdate incUpdate = wum.getWorklistUpdatesIncrementally(session, worklistID,
                            worklist.getRevision(), wf)) {
                        ClientWorklist oldWl = worklistProvider.getWorklist();
                        if (terminated) {
                            return;
                        }
                        if (oldWl != null) {
                            // keep the aggregate setting of the old worklist:
                            worklist.setAggregateGroups(oldWl.getAggregateGroups());
                        }
                        if (terminated) {
                            return;
                        }
                        // Applies the incremental updates until the worklist reaches the latest
                        // revision.
                        worklist.updateWorklist(incUpdate);
                    } catch (WorklistUpdateFailedException wufe) {
                        String msg = "Updating client worklist '%s'. Have a look at the corresponding severe messages in the worklist model log.";
                        // This is the newly created worklist's ID, not the old one's.
                        msg = String.format(msg, worklist.getID());
                        logger.log(Level.INFO, msg, wufe);
                    }
                    if (terminated) {
                        return;
                    }
                    wum.addUpdateableClientWorklist(session, worklist);
                    if (terminated) {
                        return;
                    }
                    // The provider sees the new worklist before it is registered as its listener.
                    worklistProvider.worklistUpdated(worklist, null);
                    worklist.addWorklistListener(worklistProvider);
                }
            }
        } finally {
            synchronized (this) {
                running = null;
            }
            // Clears an interrupt that terminate() may have set, so it does not leak into the
            // caller's thread, also after an early return.
            Thread.interrupted();
        }
    }

    @Override
    public void isUnavailable(Class<? extends ADEPT2Service> serviceClass, URI[] serviceUri, ADEPT2Service service, long lastStartTime) {
        // do nothing
    }

    /**
     * Terminates this reconnector and interrupts a currently running reconnect.
     */
    public synchronized void terminate() {
        String msg = null;
        synchronized (this) {
            // Written under the lock and volatile, so a running reconnect sees it at its next
            // check.
            terminated = true;
            if (running != null) {
                running.interrupt();
                msg = "Interrupted WLM reconnector thread '%s'.";
                msg = String.format(msg, running);
            }
        }
        if (msg != null) {
            logger.info(msg);
        }
    }
}
