package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.core.runtimeservice.ExecutionMessageNotification;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Exchanges the messages with an execution session using a push based notification.
 */
public class PushMessageExchange implements ExecutionMessageReceiver
{
    /** The registered notification handling the sending operation. */
    protected final ExecutionMessageNotification                            notification;

    /** The executors target of {@link #sendMessageToExecution(ExecutionMessage)} messages. */
    protected final ExecutorService                                         executors;

    /** The collection of submitted tasks waiting for a reply or timeout. */
    protected final Collection<Future<SerialisablePair<ReplyMessage<?>, Boolean>>> waiters;

    /** Is this message exchange already terminated? */
    protected volatile boolean              terminated;


    /**
     * Creates a new push message receiver using the given {@link ExecutionMessageNotification}.
     * 
     * @param notification
     *      the notification to act as a call back handler for outgoing messages
     * @param executors
     *      the executors to target of the notification when sending messages
     */
    public PushMessageExchange(ExecutionMessageNotification notification, ExecutorService executors)
    {
        this.notification = notification;
        this.executors = executors;
        // HashSet is not thread-safe; every access is synchronised on the set itself.
        this.waiters = new HashSet<Future<SerialisablePair<ReplyMessage<?>, Boolean>>>();
        this.terminated = false;
    }


    /* (non-Javadoc)
     * @see de.bellero.adept2.core.runtimeservice.defaultimplementation.ExecutionMessageReceiver#sendMessageToExecution(
     *          de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage)
     */
    @Override
    public void sendMessageToExecution(final ExecutionMessage msg)
    {
        // fire and forget - here we do not care about any return value
        this.executors.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The result and any exception of this one-way dispatch are not observed. It is
                // dispatched even after termination.
                PushMessageExchange.this.notification.dispatchTimeout(msg);
            }
        });
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.core.runtimeservice.defaultimplementation.ExecutionMessageReceiver#sendMessageToExecution(
     *          de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage, long)
     */
    @Override
    public Pair<ReplyMessage<?>, Boolean> sendMessageToExecution(final ExecutionMessage repMsg, long timeout) throws InterruptedException
    {
        // Result is (null, null) when the session was terminated before or while waiting, and the
        // handler's pair on completion. It is (null, FALSE) on timeout, on a handler exception, or
        // on a cancellation not caused by termination.
        ReplyMessage<?> first = null;
        Boolean second = null;

        // at the very beginning if already terminated...
        if (this.terminated)
            return new Pair<ReplyMessage<?>, Boolean>(null, null);

        // submit the task for execution
        Future<SerialisablePair<ReplyMessage<?>, Boolean>> reply
                                                = this.executors.submit(new Callable<SerialisablePair<ReplyMessage<?>, Boolean>>()
        {
            @Override
            public SerialisablePair<ReplyMessage<?>, Boolean> call()
            {
                return PushMessageExchange.this.notification.dispatchTimeout(repMsg);
            }
        });

        // Registered so that sessionTerminated can cancel the pending dispatch.
        synchronized (this.waiters)
        { this.waiters.add(reply); }
        try
        {
            // The timeout is in milliseconds. An InterruptedException of the waiting thread
            // propagates to the caller.
            Pair<ReplyMessage<?>, Boolean> pair = reply.get(timeout, TimeUnit.MILLISECONDS);
            first = pair.getFirst();
            second = pair.getSecond();
        }
        catch (CancellationException ce)
        {
            // cancelled because we are about to stop execution session
            if (!this.terminated)
            {
                // the call back hander did not reply, notify failed execution of the synchronous call
                second = Boolean.FALSE;
            }
        }
        catch (ExecutionException ee)
        {
            // the notify handler throw an exception. We treat this as a failed execution here
            // if we have not been cancelled.
            if (!this.terminated)
            {
                second = Boolean.FALSE;
            }
        }
        catch (TimeoutException te)
        {
            // timed out
            // if we have not been cancelled
            if (!this.terminated)
            {
                // notify failed execution of the synchronous call
                second = Boolean.FALSE;
            }
        }
        finally
        {
            // Removed in every outcome, so the set holds only calls that are still waiting.
            synchronized (this.waiters)
            { this.waiters.remove(reply); }
        }

        return new Pair<ReplyMessage<?>, Boolean>(first, second);
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.core.runtimeservice.defaultimplementation.ExecutionMessageReceiver#sessionTerminated(String)
     */
    @Override
    public void sessionTerminated(String sessionId)
    {
        synchronized (this.waiters)
        {
            // prevent further synchronous calls
            this.terminated = true;
            // and cancel all synchronous calls currently awaiting their end
            for (Future<?> reply : this.waiters)
            {
                // cancel(true) also interrupts a handler thread that is still dispatching.
                reply.cancel(true);
            }
        }

        // since we cancelled all waiting threads we can savely notify about termination
        this.notification.executionTerminated(sessionId);
    }
}
