/*
 * Wraps a message so it can be given to anything that runs Runnables. Calling run simply hands
 * over to the message's own process method.
 */
package de.bellero.adept2.model.communication;

import de.bellero.adept2.base.communication.Message;
import de.bellero.adept2.util.ArgChecks;

/**
 * Runnable that processes a {@link Message}, for example to process received messages in an
 * executor.
 */
public class MessageRunnable implements Runnable
{
    /** The message to process. */
    protected final Message message;

    public MessageRunnable(Message message)
    {
        this.message = ArgChecks.notNull(message, "message");
    }

    @Override
    public void run()
    {
        // Processing happens on whichever thread calls run, and any unchecked exception from
        // process reaches that caller.
        this.message.process();
    }

    /**
     * @return The message processed by this runnable.
     */
    public Message getMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        return "MessageRunnable " + message;
    }
}
