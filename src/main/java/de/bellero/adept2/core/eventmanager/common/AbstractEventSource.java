package de.bellero.adept2.core.eventmanager.common;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.handler.EventHandler;
import de.bellero.adept2.model.events.sources.EventSource;
import de.bellero.adept2.model.execution.InputDataContext;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.ThrowableTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;

/**
 * A baseclass for event source implementations.
 */
public abstract class AbstractEventSource<T extends Event> implements EventSource<T> {
    
    /**
     * Text passed along when a VirtualMachineError from a handler is logged.
     */
    private static final String VM_ERROR_OUTPUT = "VirtualMachineError in EventSource.";

    /**
     * The class logger.
     */
    protected final Logger logger = LoggerTools.getLogger(this);

    /**
     * The event source type associated with this {@link EventSource}.
     */
    protected final String sourceType;
    
    /**
     * The id of this event source.
     */
    protected String id;
    
    /**
     * The event type of this event source.
     */
    protected final String eventType;
    
    /**
     * Lock for synchronising access to the list of event handlers.
     */
    protected final ReadWriteLock lock;

    /**
     * A list of event handlers for processing events.
     */
    protected final List<EventHandler> handlerList;

    /**
     * The thread for this event source, if it is running.
     */
    protected volatile Thread thread;
    
    /**
     * Synchronises access to {@link #thread} and the interrupt masking state.
     */
    protected final ReadWriteLock threadLock;
    
    /**
     * Nesting depth of maskInterrupt calls. Guarded by threadLock together with interruptPending.
     */
    private int uninterruptible;
    /**
     * Set when an interrupt arrives while masked. It is delivered once the depth drops back to
     * zero.
     */
    private boolean interruptPending;

    /**
     * Starts as "eventType/sourceType/"; setConfiguration appends the id. For example, event type
     * "E" and source type "S" give "E/S/", and with id "x" it becomes "E/S/x".
     */
    private String sourceName;
    
    /**
     * Creates a new {@link AbstractEventSource} with the specified source 
     * and event types.
     * 
     * @param sourceType the associated source type of this {@link EventSource}
     * @param eventType the associated event type of this {@link EventSource}
     */
    public AbstractEventSource(String sourceType, String eventType) {
        this.sourceType = sourceType;
        this.eventType = eventType;
        
        // Guards handlerList, since an ArrayList is not thread-safe.
        this.lock = new ReentrantReadWriteLock();
        this.handlerList = new ArrayList<EventHandler>();
        this.sourceName = String.format("%s/%s/", eventType, sourceType);
        this.threadLock = new ReentrantReadWriteLock();
        
        this.uninterruptible = 0;
        this.interruptPending = false;
    }
    
    public AbstractEventSource(Registry registry, String eventType) {
        // Uses the registry's simple instance name as the source type.
        this(registry.getSimpleInstanceName(registry.getInstanceName()), eventType);
    }
    
    
    /**
     * Kind of the source. May be used to categorise the source.
     * 
     * @return Source type.
     */
    @Override
    public String getType() {
        return sourceType;
    }
    
    @Override
    public String getID() {
        return id;
    }
    
    @Override
    public String getHierarchicalSourceName() {
        return sourceName;
    }
    
    @Override
    public void setConfiguration(
            Configuration conf, String id
        ) throws ConfigurationException {
        // The id must be non-empty. The configuration itself is not read here.
        ArgChecks.notEmpty(id, "id");
        
        this.id = id;

        this.sourceName = String.format("%s/%s/%s", eventType, sourceType, id);
    }
    
    /**
     * Create a {@link Pattern} from the given string which is to be treated as
     * regular expression.
     * 
     * @param filter Regular expression.
     * 
     * @return Pattern. May be {@code null} if the given param was
     *         {@code null} or an empty string!
     */
    protected Pattern createPattern(String filter) {
        Pattern ret = null;
        
        // Null and empty filters both yield null, so callers must check for null before matching.
        // An invalid expression makes Pattern.compile throw PatternSyntaxException.
        if (filter != null && filter.length() > 0) {
            ret = Pattern.compile(filter);
        }
        
        return ret;
    }
    
    /**
     * Replaces parameter patterns for values given by the process engine.
     * 
     * @param value  Value which may contain variables/parameter patterns.
     * @param dataContext Input data context for pattern replacement.
     * 
     * @return Properly replaced value. Null if <code>value</code> is not a
     *         valid string.
     *                      
     * @throws ConfigurationException If applying to the input data mapper fails.
     */
    protected String replaceValueParams(String value, InputDataContext dataContext) throws ConfigurationException {
        String ret = null;
        
        // Values that ConfigurationTools.stringValid rejects yield null without any replacement
        // being attempted.
        if(ConfigurationTools.stringValid(value)) {
            ret = ParamRefTools.replaceParams(value, dataContext);
        }
        
        return ret;
    }
    
    @Override
    public List<EventHandler> getEventHandler() {
        lock.readLock().lock();
        try {
            // Returns a copy taken under the read lock. Callers can iterate it without holding the
            // lock, and later changes to the handler list do not show up in it.
            List<EventHandler> ret = new ArrayList<EventHandler>(handlerList);
            return Collections.unmodifiableList(ret);
        } finally {
            lock.readLock().unlock();
        }
    }
    
    @Override
    public void addHandler(EventHandler handler, int index) {
        ArgChecks.notNull(handler, "handler");
        // Index 0 puts the handler first, so it is offered events before all others. An index
        // larger than the list size makes ArrayList.add throw before the hook runs.
        ArgChecks.notNegative(index, "index");
        
        lock.writeLock().lock();
        try {
            this.handlerList.add(index, handler);
            // The hook runs after insertion, while the write lock is still held.
            addedHandlerLocked(index, handler);
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Hook called with the write lock held; the handler is already at the given index.
     */
    protected void addedHandlerLocked(int index, EventHandler handler) {
        // Nothing
    }

    /**
     * Adds all given handlers at the end of the handler list.
     */
    @Override
    public void addAll(List<EventHandler> handler) {
        ArgChecks.notNull(handler, "handler");
        lock.writeLock().lock();
        try {
            // Appends in the order of the given list.
            this.handlerList.addAll(handler);
            addedHandlerLocked(handler);
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Hook for added handlers, meant to be called while holding the write
     * lock of {@link #lock}.
     * 
     * @param handler The handlers
     */
    protected void addedHandlerLocked(List<EventHandler> handler) {
        // Nothing
    }

    
    @Override
    public EventHandler removeHandler(String handlerID) {
        // Returns null if no handler has this ID.
        ArgChecks.notEmpty(handlerID, "handlerID");
        EventHandler ret = null;
        
        lock.writeLock().lock();
        try {
            int index = 0;
            Iterator<EventHandler> it = this.handlerList.iterator();
            while (it.hasNext()) {
                EventHandler current = it.next();
                // Every handler with this ID is removed, and the last match is returned. The index
                // passed to the hook counts positions in the list as it was before this call.
                if (handlerID.equals(current.getID())) {
                    removingHandlerLocked(index, current);
                    it.remove();
                    ret = current;
                }
                index++;
            }
        } finally {
            lock.writeLock().unlock();
        }
        
        return ret;
    }
    
    protected void removingHandlerLocked(int index, EventHandler handler) {
        // Nothing
    }


    @Override
    public final void run() {
        /*
         * Another run may already be in progress on this source.
         * If so, we'll skip handling!
         */
        boolean running;
        // Check and claim happen under one write lock, so only one thread can run the source at a
        // time. A concurrent call returns at once instead of blocking.
        threadLock.writeLock().lock();
        try {
            running = this.thread != null;
            if (!running) {
                this.thread = Thread.currentThread();
            }
        } finally {
            threadLock.writeLock().unlock();
        }
            
        if (running) {
            String msg = "The event source '%s' is currently running. The requested run will be skipped.";
            logger.fine(String.format(msg, getHierarchicalSourceName()));
        } else {
            try {
                String msg = "Starting to run event source '%s' at %,d.";
                logger.finer(String.format(msg, getHierarchicalSourceName(), System.currentTimeMillis()));
                
                // The read lock is held for the whole run, so adding or removing handlers blocks
                // until the run ends. A handler must not add or remove handlers on this source
                // while handling: a ReentrantReadWriteLock cannot upgrade a read lock to a write
                // lock, so that thread would block forever.
                lock.readLock().lock();
                try {
                    if (handlerList.size() <= 0) {
                        msg = "No handler registered for event source '%s'. Skipping current run.";
                        logger.fine(String.format(msg, getHierarchicalSourceName()));
                    } else {
                        checkForAndHandleEvent();
                    }
                } finally {
                    lock.readLock().unlock();
                }
                
                msg = "Finished running event source '%s' at %,d.";
                logger.finer(String.format(msg, getHierarchicalSourceName(), System.currentTimeMillis()));
            } finally {
                // Cleared in finally, so an exception during the run does not leave the source
                // marked as running forever.
                threadLock.writeLock().lock();
                try {
                    this.thread = null;
                } finally {
                    threadLock.writeLock().unlock();
                }
            }
        }
    }
    
    /**
     * Implementation of the run() method. Called while holding the read lock
     * of {@link #lock}.
     */
    protected abstract void checkForAndHandleEvent();
    
    
    /**
     * Forwards an event to the queue of event handlers and calls {@link EventHandler#handleEvent(Event, boolean)}.
     * If {@link EventHandler#isInterruptible()} is false, interruptions will be
     * masked, signalling a pending interrupt for after
     * {@link #unmaskInterrupt()} has been called. If no {@link Throwable}s
     * occurred, the returned flag will simply indicate if the processed event was consumed.
     * 
     * @param event the event to forward to the handler
     * @param consumed whether the event has already been consumed
     * @param concurrent currently not evaluated
     * @return {@code true}, if the event is consumed, {@code false} otherwise
     * @throws EventHandlingException if a critical exception occurs when
     *             handling the event
     */
    protected boolean forwardEvent(T event, boolean consumed, boolean concurrent) throws EventHandlingException {
        // Each handler sees the consumed state accumulated from the handlers before it.
        boolean ret = consumed;

        // Necessary for collecting critical application exceptions.
        EventHandlingException criticalEx = null;
        
        /*
         * Maps each throwable to the ID of the event handler that caused it.
         * The order follows the order in which they occur.
         */
        Map<Throwable, String> throwables = new LinkedHashMap<Throwable, String>();
        
        boolean interruptRestored = false;
        lock.readLock().lock();
        try {
            for (EventHandler handler : handlerList) {
                try {
                    // Check if we can go on by the collected infos
                    if (!nextHandler(event, ret, false)) {
                        String msg = "Offering event '%s/%s/%s/%s' (service: '%s') to event handler '%s' declined. Aborting event handling.";
                        msg = String.format(msg,
                                event.getEventType(), event.getSourceType(), event.getSourceID(), event.getID(),
                                Arrays.toString(event.getEventManager()), handler.getID()
                            );
                        logger.info(msg);
                        break;
                    }
                
                    // Masking defers an interrupt that arrives while a non-interruptible handler
                    // runs.
                    if (!handler.isInterruptible()) {
                        maskInterrupt();
                    }
                    try {
                        // Once true, the flag stays true for the remaining handlers.
                        ret |= handler.handleEvent(event, ret);
                    } finally {
                        if (!handler.isInterruptible()) {
                            // The deferred interrupt is restored on the current thread, and the
                            // remaining handlers are not offered the event.
                            if (unmaskInterrupt()) {
                                Thread.currentThread().interrupt();
                                interruptRestored = true;
                            }
                        }
                    }
                } catch (EventHandlingException ehe) {
                    throwables.put(ehe, handler.getID());
                    
                    // If it is a critical one, we have to stop.
                    if (ehe.isCritical()) {
                        // A critical exception stops the loop and is merged with the exceptions
                        // collected before it.
                        criticalEx = ThrowableTools.merge(ehe, throwables.keySet());
                        break;
                    }
                } catch (RuntimeException re) {
                    // Runtime exceptions and VM errors are only recorded; the loop continues with
                    // the next handler.
                    throwables.put(re, handler.getID());
                } catch (VirtualMachineError vme) {
                    LoggerTools.logVirtualMachineErrorSafely(vme, VM_ERROR_OUTPUT);
                    throwables.put(vme, handler.getID());
                }
                if (interruptRestored) {
                    break;
                }
            }
        } finally {
            lock.readLock().unlock();
        }
        
        if (criticalEx != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("A critical exception occurred when handling the event '");
            sb.append(event.getEventType()).append("/").append(event.getSourceType()).append("/");
            sb.append(event.getSourceID()).append("/").append(event.getID()).append("' (service: '");
            sb.append(Arrays.toString(event.getEventManager())).append("') with event handler '");
            // remove yields the critical handler's ID and leaves only the earlier, non-critical
            // entries in the map.
            sb.append(throwables.remove(criticalEx)).append("'. Aborting event handling.");
            
            if (!throwables.isEmpty()) {
                Collection<String> ids = new ArrayList<String>(throwables.size());
                ids.addAll(throwables.values()); // the rest aren't critical per definition
                
                sb.append("\nAlso some non-critical exceptions and/or runtime exceptions occurred for ");
                sb.append("the handlers with the following IDs (order matching the throwables: ");
                sb.append(StringTools.join(", ", ids));
            }
            
            // The criticality is taken from the merged exception.
            throw new EventHandlingException(sb.toString(), criticalEx, criticalEx.isCritical());
        }
        
        if (!throwables.isEmpty()) {
            Throwable t = ThrowableTools.merge(throwables.keySet());
            Collection<String> ids = new ArrayList<String>(throwables.size());
            // Removing t puts the ID belonging to t first, followed by the others in the order
            // they occurred.
            ids.add(throwables.remove(t));
            ids.addAll(throwables.values());
            
            StringBuilder sb = new StringBuilder();
            sb.append("Non-critical exceptions and/or runtime exceptions occurred when handling the ");
            sb.append("event '").append(event.getEventType()).append("/");
            sb.append(event.getSourceType()).append("/");
            sb.append(event.getSourceID()).append("/");
            sb.append(event.getID());
            sb.append("' (service: '").append(Arrays.toString(event.getEventManager()));
            sb.append("'). Event handling will continue. The following handler IDs are affected (order ");
            sb.append("matching the throwables): ");
            sb.append(StringTools.join(", ", ids));
            logger.log(Level.INFO, sb.toString(), t);
        }
        
        return ret;
    }

    protected abstract boolean nextHandler(T event, boolean consumed, boolean locked);
    
    /**
     * Masks interrupts until {@link #unmaskInterrupt()} is called. An
     * interrupt requested meanwhile via {@link #maskedInterrupt()} is kept
     * pending.
     */
    protected void maskInterrupt() {
        threadLock.writeLock().lock();
        try {
            // Masking may nest; each call must be matched by one unmaskInterrupt.
            uninterruptible++;
        } finally {
            threadLock.writeLock().unlock();
        }
    }
    
    /**
     * Unmask after calling {@link #maskInterrupt()}. Will reset the pending
     * interrupt flag if no more masking is active.
     *
     * @return {@code true}, if an interrupt is pending and should be
     *         applied to {@link Thread#currentThread()}.
     */
    protected boolean unmaskInterrupt() {
        this.threadLock.writeLock().lock();
        try {
            this.uninterruptible--;
            // Only the outermost unmask reports a pending interrupt, and the flag is cleared so it
            // is reported once. For example, mask twice, then an interrupt arrives: the first
            // unmask leaves depth 1 and returns false, the second leaves depth 0 and returns true.
            boolean ret = this.uninterruptible <= 0 && this.interruptPending;
            if (ret) {
                this.interruptPending = false;
            }
            
            return ret;
        } finally {
            this.threadLock.writeLock().unlock();
        }
    }
    
    /**
     * Call when necessary, for an interrupt of {@link #thread}. 
     */
    protected void maskedInterrupt() {
        // Without a running thread the interrupt is dropped. While masked it is only recorded as
        // pending.
        // The read lock, since callers may hold it already (MailEventSource.terminate); it keeps
        // out unmaskInterrupt and the end of run, which take the write lock.
        this.threadLock.readLock().lock();
        try {
            Thread current = thread;
            if (current != null) {
                if (this.uninterruptible > 0) {
                    this.interruptPending = true;
                } else {
                    current.interrupt();
                }
            }
        } finally {
            this.threadLock.readLock().unlock();
        }
    }
}
