/*
 * All state is guarded by this object's lock. unreplied and waiters are filled by senders and
 * emptied by the executor's fetch and reply calls, or by the sender itself when its wait ends. A
 * waiting sender blocks outside the lock on its own CompletableFuture, which replyMessage
 * completes and sessionTerminated cancels. Once terminated, new messages are dropped.
 */
package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Exchanges the messages with an execution session that has no listener: the messages are kept until the execution
 * fetches them with {@link #getUnrepliedRequests()} and answers them with {@link #replyMessage(ReplyMessage)}.
 * Messages whose sender does not wait for a reply are handed out once; the others stay until they are replied.
 */
public class PullMessageExchange implements ExecutionMessageReceiver
{
    /** The messages not yet fetched or replied, by message ID in sending order. */
    protected final Map<Long, ExecutionMessage> unreplied = new LinkedHashMap<>();

    /** The senders waiting for a reply, by message ID. */
    protected final Map<Long, CompletableFuture<ReplyMessage<?>>> waiters = new HashMap<>();

    /** Is this message exchange already terminated? */
    protected boolean terminated = false;


    @Override
    public void sendMessageToExecution(ExecutionMessage msg)
    {
        synchronized (this)
        {
            // After termination, messages are discarded silently.
            if (!this.terminated)
                this.unreplied.put(msg.getMessageID(), msg);
        }
    }

    @Override
    public Pair<ReplyMessage<?>, Boolean> sendMessageToExecution(ExecutionMessage repMsg, long timeout) throws InterruptedException
    {
        CompletableFuture<ReplyMessage<?>> reply = new CompletableFuture<>();
        Long id = repMsg.getMessageID();
        synchronized (this)
        {
            if (this.terminated)
                return new Pair<ReplyMessage<?>, Boolean>(null, null);
            // Both maps are filled in one locked step, so a fetch never sees the message without
            // its waiter.
            this.waiters.put(id, reply);
            this.unreplied.put(id, repMsg);
        }

        ReplyMessage<?> first = null;
        Boolean second = null;
        try
        {
            // Waits outside the lock so that replyMessage can take the lock and complete the
            // future; the timeout is in milliseconds.
            first = reply.get(timeout, TimeUnit.MILLISECONDS);
            second = Boolean.TRUE;
        }
        catch (CancellationException | ExecutionException | TimeoutException e)
        {
            // Only sessionTerminated cancels these futures, so after a cancellation terminated is
            // true and second stays null; a timeout on a live session yields FALSE.
            synchronized (this)
            {
                if (!this.terminated)
                    second = Boolean.FALSE;
            }
        }
        finally
        {
            synchronized (this)
            {
                // Cleanup runs on every exit, including InterruptedException, so a timed-out
                // request is no longer handed out.
                this.waiters.remove(id);
                this.unreplied.remove(id);
            }
        }

        // The outcomes are (reply, TRUE) when a reply arrives, (null, FALSE) on timeout and (null,
        // null) after termination.
        return new Pair<ReplyMessage<?>, Boolean>(first, second);
    }

    /**
     * Hands out the messages not yet replied. Messages whose sender does not wait for a reply are handed out only
     * once.
     *
     * @return the messages in sending order
     */
    public synchronized List<ExecutionMessage> getUnrepliedRequests()
    {
        // The copy is taken before pruning, so one-way messages are still returned on this fetch.
        List<ExecutionMessage> ret = new ArrayList<>(this.unreplied.values());
        for (Iterator<ExecutionMessage> it = this.unreplied.values().iterator(); it.hasNext();)
        {
            ExecutionMessage msg = it.next();
            // Example: if a fetch returns [A, B] and only B is a ReplyMessage whose sender waits,
            // just B stays for the next fetch.
            if (!(msg instanceof ReplyMessage) || !((ReplyMessage<?>) msg).senderWaits())
                it.remove();
        }
        return ret;
    }

    /**
     * Takes the reply to a message handed out before.
     *
     * @param reply the reply, carrying the ID of the message it answers
     * @return <code>true</code> if the message was still waiting for its reply
     */
    public synchronized boolean replyMessage(ReplyMessage<?> reply)
    {
        Long id = reply.getMessageID();
        // A duplicate reply finds nothing and returns false, and so does a reply to a one-way
        // message that was already fetched. The waiter is left in place because the sender removes
        // it in its finally block.
        ExecutionMessage request = this.unreplied.remove(id);
        CompletableFuture<ReplyMessage<?>> waiter = this.waiters.get(id);
        if (waiter != null)
            waiter.complete(reply);
        return request != null;
    }

    @Override
    public void sessionTerminated(String sessionId)
    {
        synchronized (this)
        {
            this.terminated = true;
            // cancel wakes each blocked sender with CancellationException; the senders then remove
            // their own entries.
            for (CompletableFuture<ReplyMessage<?>> waiter : this.waiters.values())
                waiter.cancel(true);
            this.unreplied.clear();
        }
    }
}
