/*
 * Fans each execution-history event out to one primary write access and then to every secondary
 * write access, both looked up on the DelegatingExecutionHistory given to the constructor. Each
 * log method first writes to the primary and keeps back any DataSourceException it throws. It then
 * builds a task that walks the secondaries, logging and swallowing their DataSourceExceptions, and
 * hands it to executeTask, which runs it at once on the calling thread. Only after that task ends
 * is the kept primary exception rethrown, so a caller sees the primary outcome alone. The last
 * five methods share this sequence through the private delegate helper and the Write interface
 * rather than repeating it inline.
 */
package de.bellero.adept2.core.logmanager.eventimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryWriteAccess;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the ExecutionHistoryWriteAccess Interface, that hands over the data to all registered
 * ExecutionHistoryWriteAccess implementations. The primary write access is notified first; a failure there is
 * rethrown only after all secondary write accesses have been notified.
 */
public class DelegatingExecutionHistoryWriteAccess implements ExecutionHistoryWriteAccess {

    /** logging facility */
    protected final Logger                             logger;

    private static final boolean                       MULTITHREADED = false;

    private final ExecutorService                      executor;

    /**
     * Source of both the primary and the secondary write accesses; it is asked afresh on every log
     * call rather than cached here.
     */
    private final DelegatingExecutionHistory           executionHistory;

    /**
     * The history is stored without a null check, and every log method dereferences it, so a null
     * argument surfaces as a NullPointerException on the first log call rather than here.
     */
    public DelegatingExecutionHistoryWriteAccess( DelegatingExecutionHistory eh ) {
        logger = LoggerTools.getLogger( this );
        this.executionHistory = eh;
        executor = null;
    }

    /**
     * Looked up on every event, so a change in the history's set of secondaries takes effect from
     * the next log call on; the for-each loops that use this need a non-null array, and an empty
     * array simply means only the primary is written.
     */
    protected ExecutionHistoryWriteAccess[] getSecondaryWriteAccesses() {
        return executionHistory.getSecondaryExecutionHistoryWriteAccess();
    }

    /**
     * Also fetched per call; if the history answers null, the primary call in each log method
     * throws a NullPointerException, which is not caught and so skips the secondaries.
     */
    private ExecutionHistoryWriteAccess getPrimaryWriteAccess() {
        return executionHistory.getPrimaryWriteAccess();
    }

    /**
     * Reports a change of the instance: the primary write is tried first, then every secondary,
     * and only afterwards does a primary DataSourceException reach the caller.
     */
    @Override
    public void logInstanceChanged( final SessionToken session, final long timestamp, final Instance instance )
            throws DataSourceException {

        // Holds the primary failure so the secondaries are still notified before the method gives
        // up; stays null when the primary write succeeds.
        DataSourceException primaryException = null;
        // Only DataSourceException is caught; any other exception from the primary leaves the
        // method at once and no secondary sees the event.
        try {
            getPrimaryWriteAccess().logInstanceChanged( session, timestamp, instance );
        } catch ( DataSourceException dse ) {
            primaryException = dse;
        }

        // The anonymous class can read the parameters because they are declared final, which is
        // why every log method marks its parameters that way.
        Runnable task = new Runnable() {

            @Override
            public void run() {
                // Secondaries are called even when the primary failed, so they may hold an entry
                // the primary lacks.
                for ( ExecutionHistoryWriteAccess delegate : getSecondaryWriteAccesses() ) {
                    try {
                        delegate.logInstanceChanged( session, timestamp, instance );
                    } catch ( DataSourceException dse ) {
                        // A failing secondary is logged at SEVERE and skipped, so the loop goes
                        // on. Example: with three secondaries where the second throws, the first
                        // and third are still written, one SEVERE entry is logged, and the caller
                        // gets no exception from them.
                        logger.log( Level.SEVERE, "DataSource Exception occurred during notifying Secondary Write Access!", dse );
                    }
                }
            }
        };
        // executeTask runs the task synchronously, so every secondary has been called before the
        // primary exception below is rethrown.
        executeTask( task );

        // Rethrowing the original exception object keeps the primary's message and stack trace for
        // the caller.
        if ( primaryException != null )
            throw primaryException;
    }

    /**
     * Same sequence as logInstanceChanged, with the error code, state and message passed through
     * unchanged to the primary and to every secondary.
     */
    @Override
    public void logInstanceFailed( final SessionToken session, final long timestamp, final Instance instance, final long errorCode, final String errorState, final String errorMessage ) throws DataSourceException {

        DataSourceException primaryException = null;
        try {
            // A failure while recording the instance failure itself is kept back, not thrown,
            // until the secondaries have their copy of the error details.
            getPrimaryWriteAccess().logInstanceFailed( session, timestamp, instance, errorCode, errorState, errorMessage );
        } catch ( DataSourceException dse ) {
            primaryException = dse;
        }

        Runnable task = new Runnable() {

            @Override
            public void run() {
                for ( ExecutionHistoryWriteAccess delegate : getSecondaryWriteAccesses() ) {
                    try {
                        // errorCode, errorState and errorMessage are captured from the enclosing
                        // call, so each secondary receives exactly the values the primary
                        // received.
                        delegate.logInstanceFailed( session, timestamp, instance, errorCode, errorState, errorMessage );
                    } catch ( DataSourceException dse ) {
                        logger.log( Level.SEVERE, "DataSource Exception occurred during notifying Secondary Write Access!", dse );
                    }
                }
            }
        };
        executeTask( task );

        if ( primaryException != null )
            throw primaryException;
    }

    /**
     * Reports the end of an instance; primary first, then each secondary, then the primary's
     * DataSourceException if there was one.
     */
    @Override
    public void logInstanceFinished( final SessionToken session, final long timestamp, final Instance instance ) throws DataSourceException {

        DataSourceException primaryException = null;
        try {
            getPrimaryWriteAccess().logInstanceFinished( session, timestamp, instance );
        }catch ( DataSourceException dse ) {
            primaryException = dse;
        }

        Runnable task = new Runnable() {

            @Override
            public void run() {
                for ( ExecutionHistoryWriteAccess delegate : getSecondaryWriteAccesses() ) {
                    try {
                        // A secondary that fails here does not keep the others from recording the
                        // finish; its exception only goes to the log.
                        delegate.logInstanceFinished( session, timestamp, instance );
                    } catch ( DataSourceException dse ) {
                        logger.log( Level.SEVERE, "DataSource Exception occurred during notifying Secondary Write Access!", dse );
                    }
                }
            }
        };
        executeTask( task );

        if ( primaryException != null )
            throw primaryException;
    }

    /**
     * Reports that a suspended instance runs again, using the same primary-then-secondaries order
     * and the same exception handling.
     */
    @Override
    public void logInstanceResumed( final SessionToken session, final long timestamp, final Instance instance ) throws DataSourceException {

        DataSourceException primaryException = null;
        try {
            getPrimaryWriteAccess().logInstanceResumed( session, timestamp, instance );
        }catch ( DataSourceException dse ) {
            primaryException = dse;
        }

        Runnable task = new Runnable() {

            @Override
            public void run() {
                for ( ExecutionHistoryWriteAccess delegate : getSecondaryWriteAccesses() ) {
                    try {
                        delegate.logInstanceResumed( session, timestamp, instance );
                    } catch ( DataSourceException dse ) {
                        logger.log( Level.SEVERE, "DataSource Exception occurred during notifying Secondary Write Access!", dse );
                    }
                }
            }
        };
        // Runs inline, so the caller's thread is blocked until the last secondary has returned or
        // failed.
        executeTask( task );

        if ( primaryException != null )
            throw primaryException;
    }

    /**
     * Reports the start of an instance; a primary failure is rethrown only after the secondaries
     * have been told about the start.
     */
    @Override
    public void logInstanceStarted( final SessionToken session, final long timestamp, final Instance instance ) throws DataSourceException {

        DataSourceException primaryException = null;
        try {
            getPrimaryWriteAccess().logInstanceStarted( session, timestamp, instance );
        } catch ( DataSourceException dse ) {
            primaryException = dse;
        }

        Runnable task = new Runnable() {

            @Override
            public void run() {
                for ( ExecutionHistoryWriteAccess delegate : getSecondaryWriteAccesses() ) {
                    try {
                        delegate.logInstanceStarted( session, timestamp, instance );
                    } catch ( DataSourceException dse ) {
                        logger.log( Level.SEVERE, "DataSource Exception occurred during notifying Secondary Write Access!", dse );
                    }
                }
            }
        };
        executeTask( task );

        if ( primaryException != null )
            throw primaryException;
    }

    /**
     * Reports that an instance was suspended, fanned out like the other instance events.
     */
    @Override
    public void logInstanceSuspended( final SessionToken session, final long timestamp, final Instance instance ) throws DataSourceException {

        DataSourceException primaryException = null;
        try {
            // If the primary rejects the event, the secondaries still record the suspension and
            // the caller then receives the primary's exception.
            getPrimaryWriteAccess().logInstanceSuspended( session, timestamp, instance );
        } catch ( DataSourceException dse ) {
            primaryException = dse;
        }

        Runnable task = new Runnable() {

            @Override
            public void run() {
                for ( ExecutionHistoryWriteAccess delegate : getSecondaryWriteAccesses() ) {
                    try {
                        delegate.logInstanceSuspended( session, timestamp, instance );
                    } catch ( DataSourceException dse ) {
                        logger.log( Level.SEVERE, "DataSource Exception occurred during notifying Secondary Write Access!", dse );
                    }
                }
            }
        };
        executeTask( task );

        if ( primaryException != null )
            throw primaryException;
    }

    /**
     * First of the node events: nodeID and iteration name the node and its pass, and are forwarded
     * unchanged to the primary and every secondary.
     */
    @Override
    public void logNodeActivated( final SessionToken session, final long timestamp, final Instance instance, final int nodeID, final int iteration ) throws DataSourceException {

        DataSourceException primaryException = null;
        try {
            getPrimaryWriteAccess().logNodeActivated( session, timestamp, instance, nodeID, iteration );
        } catch (DataSourceException dse ) {
            primaryException = dse;
        }

        Runnable task = new Runnable() {

            @Override
            public void run() {
                for ( ExecutionHistoryWriteAccess delegate : getSecondaryWriteAccesses() ) {
                    try {
                        // Each secondary receives the same instance reference as the primary.
                        delegate.logNodeActivated( session, timestamp, instance, nodeID, iteration );
                    } catch ( DataSourceException dse ) {
                        logger.log( Level.SEVERE, "DataSource Exception occurred during notifying Secondary Write Access!", dse );
                    }
                }
            }
        };
        executeTask( task );

        if ( primaryException != null )
            throw primaryException;
    }

    /**
     * Reports a node failure; clientDelay is a boxed Long and is handed on as it is, including
     * null, with no check in this class.
     */
    @Override
    public void logNodeFailed( final SessionToken session, final long timestamp, final Long clientDelay, final Instance instance, final int nodeID, final int iteration, final long errorCode,
            final String errorState, final String errorMessage ) throws DataSourceException {

        DataSourceException primaryException = null;
        try {
            // The nine arguments go to the primary in the interface's order; the secondary call
            // below must keep the same order.
            getPrimaryWriteAccess().logNodeFailed( session, timestamp, clientDelay, instance, nodeID, iteration, errorCode, errorState, errorMessage );
        } catch ( DataSourceException dse ) {
            primaryException = dse;
        }

        Runnable task = new Runnable() {

            @Override
            public void run() {
                for ( ExecutionHistoryWriteAccess delegate : getSecondaryWriteAccesses() ) {
                    try {
                        delegate.logNodeFailed( session, timestamp, clientDelay, instance, nodeID, iteration, errorCode, errorState, errorMessage );
                    } catch ( DataSourceException dse) {
                        logger.log( Level.SEVERE, "DataSource Exception occurred during notifying Secondary Write Access!", dse );
                    }
                }
            }
        };
        executeTask( task );

        if ( primaryException != null )
            throw primaryException;
    }

    /**
     * Reports a finished node together with its name map and execution manager URIs; the map and
     * array references are passed through, so the primary and every secondary share the same
     * objects.
     */
    @Override
    public void logNodeFinished( final SessionToken session, final long timestamp, final Long clientDelay, final Instance instance, final int nodeID, final Map<String, String> nodeName, final int iteration,
            final URI[] executionManagerURIs ) throws DataSourceException {

        DataSourceException primaryException = null;
        try {
            getPrimaryWriteAccess().logNodeFinished( session, timestamp, clientDelay, instance, nodeID, nodeName, iteration, executionManagerURIs );
        } catch ( DataSourceException dse) {
            primaryException = dse;
        }

        Runnable task = new Runnable() {

            @Override
            public void run() {
                for ( ExecutionHistoryWriteAccess delegate : getSecondaryWriteAccesses() ) {
                    try {
                        // Because the map and array are shared, a change one secondary makes to
                        // them would be visible to the secondaries after it.
                        delegate.logNodeFinished( session, timestamp, clientDelay, instance, nodeID, nodeName, iteration, executionManagerURIs );
                    } catch ( DataSourceException dse ) {
                        logger.log( Level.SEVERE, "DataSource Exception occurred during notifying Secondary Write Access!", dse );
                    }
                }
            }
        };
        executeTask( task );

        if ( primaryException != null )
            throw primaryException;
    }

    /**
     * Reports a hard reset of a node to the given savepoint, fanned out like the other node
     * events.
     */
    @Override
    public void logNodeResetHard( final SessionToken session, final long timestamp, final Instance instance, final int nodeID, final int iteration, final String savepoint ) throws DataSourceException {

        DataSourceException primaryException = null;
        try {
            getPrimaryWriteAccess().logNodeResetHard( session, timestamp, instance, nodeID, iteration, savepoint );
        } catch ( DataSourceException dse ) {
            primaryException = dse;
        }

        Runnable task = new Runnable() {

            @Override
            public void run() {
                for ( ExecutionHistoryWriteAccess delegate : getSecondaryWriteAccesses() ) {
                    try {
                        // A failed secondary reset entry is logged and the next secondary is still
                        // written.
                        delegate.logNodeResetHard( session, timestamp, instance, nodeID, iteration, savepoint );
                    } catch (DataSourceException dse) {
                        logger.log( Level.SEVERE, "DataSource Exception occurred during notifying Secondary Write Access!", dse );
                    }
                }
            }
        };
        executeTask( task );

        if ( primaryException != null )
            throw primaryException;
    }

    /**
     * Reports a soft reset of a node; unlike the hard reset it carries clientDelay and no
     * savepoint.
     */
    @Override
    public void logNodeResetSoft( final SessionToken session, final long timestamp, final Long clientDelay, final Instance instance, final int nodeID, final int iteration )
            throws DataSourceException {

        DataSourceException primaryException = null;
        try {
            getPrimaryWriteAccess().logNodeResetSoft( session, timestamp, clientDelay, instance, nodeID, iteration );
        } catch ( DataSourceException dse ) {
            primaryException = dse;
        }

        Runnable task = new Runnable() {

            @Override
            public void run() {
                for ( ExecutionHistoryWriteAccess delegate : getSecondaryWriteAccesses() ) {
                    try {
                        delegate.logNodeResetSoft( session, timestamp, clientDelay, instance, nodeID, iteration );
                    } catch ( DataSourceException dse ) {
                        logger.log( Level.SEVERE, "DataSource Exception occurred during notifying Secondary Write Access!", dse );
                    }
                }
            }
        };
        executeTask( task );

        if ( primaryException != null )
            throw primaryException;
    }

    /**
     * Reports a resumed node; primary first, then each secondary, then the kept primary exception.
     */
    @Override
    public void logNodeResumed( final SessionToken session, final long timestamp, final Instance instance, final int nodeID, final int iteration ) throws DataSourceException {

        DataSourceException primaryException = null;
        try {
            getPrimaryWriteAccess().logNodeResumed( session, timestamp, instance, nodeID, iteration );
        } catch ( DataSourceException dse ) {
            primaryException = dse;
        }

        Runnable task = new Runnable() {

            @Override
            public void run() {
                for ( ExecutionHistoryWriteAccess delegate : getSecondaryWriteAccesses() ) {
                    try {
                        delegate.logNodeResumed( session, timestamp, instance, nodeID, iteration );
                    } catch ( DataSourceException dse ) {
                        logger.log( Level.SEVERE, "DataSource Exception occurred during notifying Secondary Write Access!", dse );
                    }
                }
            }
        };
        executeTask( task );

        if ( primaryException != null )
            throw primaryException;
    }

    /**
     * Reports a started node with its name map, which is forwarded like in logNodeFinished.
     */
    @Override
    public void logNodeStarted( final SessionToken session, final long timestamp, final Instance instance, final int nodeID, final Map<String, String> nodeName, final int iteration ) throws DataSourceException {

        DataSourceException primaryException = null;
        try {
            getPrimaryWriteAccess().logNodeStarted( session, timestamp, instance, nodeID, nodeName, iteration );
        } catch ( DataSourceException dse ) {
            primaryException = dse;
        }

        Runnable task = new Runnable() {

            @Override
            public void run() {
                for ( ExecutionHistoryWriteAccess delegate : getSecondaryWriteAccesses() ) {
                    try {
                        // Exceptions other than DataSourceException from a secondary are not
                        // caught; they end the loop, skip the remaining secondaries and pass out
                        // of the method.
                        delegate.logNodeStarted( session, timestamp, instance, nodeID, nodeName, iteration );
                    } catch ( DataSourceException dse ) {
                        logger.log( Level.SEVERE, "DataSource Exception occurred during notifying Secondary Write Access!", dse );
                    }
                }
            }
        };
        executeTask( task );

        if ( primaryException != null )
            throw primaryException;
    }

    /**
     * Reports a suspended node with its clientDelay, in the same order and with the same exception
     * rules as the other node events.
     */
    @Override
    public void logNodeSuspended( final SessionToken session, final long timestamp, final Long clientDelay, final Instance instance, final int nodeID, final int iteration ) throws DataSourceException {

        DataSourceException primaryException = null;
        try {
            getPrimaryWriteAccess().logNodeSuspended( session, timestamp, clientDelay, instance, nodeID, iteration );
        } catch ( DataSourceException dse ) {
            primaryException = dse;
        }

        Runnable task = new Runnable() {

            @Override
            public void run() {
                for ( ExecutionHistoryWriteAccess delegate : getSecondaryWriteAccesses() ) {
                    try {
                        delegate.logNodeSuspended( session, timestamp, clientDelay, instance, nodeID, iteration );
                    } catch ( DataSourceException dse ) {
                        logger.log( Level.SEVERE, "DataSource Exception occurred during notifying Secondary Write Access!", dse );
                    }
                }
            }
        };
        executeTask( task );

        if ( primaryException != null )
            throw primaryException;
    }
    /**
     * Runs the task directly on the calling thread, with no executor and no queue; secondaries are
     * therefore written in array order, and their calls finish before the log method returns.
     */
    private void executeTask( Runnable task ){
        task.run();
    }

    /**
     * Reports that a node was deselected; from here on the methods follow the same pattern with
     * different spacing.
     */
    @Override
    public void logNodeDeselected( final SessionToken session, final long timestamp, final Instance instance, final int nodeID, final int iteration ) throws DataSourceException {

        DataSourceException primaryException = null;
        // The primary's deselect result decides whether the caller sees an exception; the
        // secondaries' results never do.
        try{
            getPrimaryWriteAccess().logNodeDeselected( session, timestamp, instance, nodeID, iteration );
        }catch ( DataSourceException dse ) {
            primaryException = dse;
        } 

        
        Runnable task = new Runnable(){
            @Override
            public void run() {
                for ( ExecutionHistoryWriteAccess delegate : getSecondaryWriteAccesses() ) {
                    try {
                        delegate.logNodeDeselected( session, timestamp, instance, nodeID, iteration );
                    } catch ( DataSourceException dse ) {
                        logger.log( Level.SEVERE, "DataSource Exception occurred during notifying Secondary Write Access!", dse );
                    }
                }
            }
        };
        executeTask( task );
        
        if ( primaryException != null )
            throw primaryException;
    }

    /**
     * Reports that a node was selected, the counterpart of logNodeDeselected with the same
     * arguments.
     */
    @Override
    public void logNodeSelected( final SessionToken session, final long timestamp, final Instance instance, final int nodeID, final int iteration ) throws DataSourceException {
        
        DataSourceException primaryException = null;
        try{
            getPrimaryWriteAccess().logNodeSelected( session, timestamp, instance, nodeID, iteration );
        }catch ( DataSourceException dse ) {
            primaryException = dse;
        } 

        
        Runnable task = new Runnable(){
            @Override
            public void run() {
                // Each iteration makes one call per secondary; with an empty array no call is made
                // and only the primary result counts.
                for ( ExecutionHistoryWriteAccess delegate : getSecondaryWriteAccesses() ) {
                    try {
                        delegate.logNodeSelected( session, timestamp, instance, nodeID, iteration );
                    } catch ( DataSourceException dse ) {
                        logger.log( Level.SEVERE, "DataSource Exception occurred during notifying Secondary Write Access!", dse );
                    }
                }
            }
        };
        executeTask( task );
        
        if ( primaryException != null )
            throw primaryException;
        
    }

    /**
     * Reports a skipped node, fanned out with the same arguments as the select and deselect
     * events.
     */
    @Override
    public void logNodeSkipped( final SessionToken session, final long timestamp, final Instance instance, final int nodeID, final int iteration ) throws DataSourceException {

        DataSourceException primaryException = null;
        try{
            getPrimaryWriteAccess().logNodeSkipped( session, timestamp, instance, nodeID, iteration );
        }catch ( DataSourceException dse ) {
            primaryException = dse;
        } 

        
        Runnable task = new Runnable(){
            @Override
            public void run() {
                for ( ExecutionHistoryWriteAccess delegate : getSecondaryWriteAccesses() ) {
                    try {
                        delegate.logNodeSkipped( session, timestamp, instance, nodeID, iteration );
                    } catch ( DataSourceException dse ) {
                        logger.log( Level.SEVERE, "DataSource Exception occurred during notifying Secondary Write Access!", dse );
                    }
                }
            }
        };
        executeTask( task );
        
        // Reached only after the secondary loop, so a skipped node is recorded in the secondaries
        // even when the primary refused it.
        if ( primaryException != null )
            throw primaryException;
    }

    /**
     * Reports a reset to a savepoint; the lambda passes the call to delegate, which applies it
     * first to the primary and then to each secondary.
     */
    @Override
    public void logNodeResetTo( final SessionToken session, final long timestamp, final Long clientDelay, final Instance instance, final int nodeId, final int activityRepeat, final String savepoint ) throws DataSourceException {
        // The lambda fits Write rather than a standard functional type because it must be allowed
        // to throw the checked DataSourceException.
        delegate( wa -> wa.logNodeResetTo( session, timestamp, clientDelay, instance, nodeId, activityRepeat, savepoint ) );
    }

    @Override
    public void logNodeSuppressed( final SessionToken session, final long timestamp, final Instance instance, final int nodeId, final int activityRepeat, final NodeState prevState ) throws DataSourceException {
        // prevState is captured by the lambda and passed on unchanged to every write access.
        delegate( wa -> wa.logNodeSuppressed( session, timestamp, instance, nodeId, activityRepeat, prevState ) );
    }

    @Override
    public void logNodePromoted( final SessionToken session, final long timestamp, final Instance instance, final int nodeId, final int activityRepeat, final NodeState promState ) throws DataSourceException {
        // Same pattern as logNodeSuppressed, with promState passed on in place of prevState.
        delegate( wa -> wa.logNodePromoted( session, timestamp, instance, nodeId, activityRepeat, promState ) );
    }

    @Override
    public void logSavepointFlushed( final SessionToken session, final long timestamp, final Long clientDelay, final Instance instance, final int nodeId, final int activityRepeat, final String savepoint ) throws DataSourceException {
        // Reports a flushed savepoint with its clientDelay; the lambda is called once for the
        // primary and once per secondary.
        delegate( wa -> wa.logSavepointFlushed( session, timestamp, clientDelay, instance, nodeId, activityRepeat, savepoint ) );
    }

    @Override
    public void archiveInstance( final SessionToken session, final UUID instanceLogID ) throws DataSourceException {
        // Archiving uses only the session and the instance log ID, yet follows the same
        // primary-first rule, so a primary failure is rethrown after the secondaries have been
        // asked to archive.
        delegate( wa -> wa.archiveInstance( session, instanceLogID ) );
    }

    /** One write of a log method, made to the primary and to each secondary write access. */
    private interface Write {
        /**
         * Declares DataSourceException so that the primary's failure can be caught and kept by
         * delegate, and each secondary's failure caught and logged.
         */
        void to( ExecutionHistoryWriteAccess writeAccess ) throws DataSourceException;
    }

    /**
     * Same order as the log methods above: primary first, then secondaries; only a primary
     * DataSourceException reaches the caller.
     */
    private void delegate( final Write write ) throws DataSourceException {
        // Null until the primary fails; checked only after the secondary task has run.
        DataSourceException primaryException = null;
        try {
            // The same Write object is applied to the primary and to every secondary, so all of
            // them receive identical arguments.
            write.to( getPrimaryWriteAccess() );
        } catch ( DataSourceException dse ) {
            primaryException = dse;
        }
        // The lambda takes the place of the anonymous Runnable used in the older methods, and
        // executeTask runs it the same way, inline.
        executeTask( () -> {
            for ( ExecutionHistoryWriteAccess delegate : getSecondaryWriteAccesses() ) {
                try {
                    write.to( delegate );
                } catch ( DataSourceException dse ) {
                    // As in the inline methods, a secondary's failure is logged at SEVERE and the
                    // loop moves on to the next secondary.
                    logger.log( Level.SEVERE, "DataSource Exception occurred during notifying Secondary Write Access!", dse );
                }
            }
        } );
        // Example: primary throws, two secondaries succeed: both are written, then the primary's
        // exception leaves delegate and, through the log method, reaches the caller.
        if ( primaryException != null )
            throw primaryException;
    }
}
