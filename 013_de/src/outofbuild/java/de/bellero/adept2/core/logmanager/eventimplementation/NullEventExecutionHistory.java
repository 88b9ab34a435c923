package de.bellero.adept2.core.logmanager.eventimplementation;

import de.bellero.adept2.core.complexeventmanager.EventManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess;
import de.bellero.adept2.core.logmanager.nullimplementation.NullExecutionHistory;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

/**
 * Implementation of the {@link de.bellero.adept2.core.logmanager.logs.ExecutionHistory} Interface. Will forward all write requests to the EventManager, but will not read from
 * the event manager.
 * 
 */
public class NullEventExecutionHistory extends NullExecutionHistory {

    private ExecutionHistoryWriteAccess writeAccess;

    protected final Logger              logger = LoggerTools.getLogger(this);

    /**
     * Building the write access registers event classes and the event source at once, so the event
     * manager must be usable at this point.
     */
    public NullEventExecutionHistory(EventManager eventManager) {
        this.writeAccess = new EventManagerWriteAccess(eventManager);
    }

    /**
     * @see de.bellero.adept2.core.logmanager.logs.ExecutionHistory#getWriteAccess()
     */
    @Override
    public ExecutionHistoryWriteAccess getWriteAccess() {
        return this.writeAccess;
    }

    
}
