package de.bellero.adept2.base.communication.netty.common;

import de.bellero.adept2.model.communication.CommunicationStackException;

import io.netty.channel.Channel;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pending response handlers, indexed by request ID, by the channel they wait on and by the thread
 * that registered them. All map access happens under this object's monitor, which
 * awaitActiveHandlers also waits on.
 */
public class CurrentHandlers<O> {

    private final Map<Long, NettyResponseHandler<O>> ids = new HashMap<Long, NettyResponseHandler<O>>();
    /**
     * Marks the thread that registered a handler. Only unregisterHandler clears it, and only for
     * the calling thread; removals made by other threads leave it set.
     */
    private final ThreadLocal<NettyResponseHandler<O>> threads = new ThreadLocal<NettyResponseHandler<O>>();
    private final Map<Channel, Set<Long>> channels = new HashMap<Channel, Set<Long>>();

    public synchronized void registerHandler(Channel channel, NettyResponseHandler<O> handler) {
        // A second handler with the same ID replaces the first one in ids.
        this.ids.put(handler.getId(), handler);
        this.threads.set(handler);
        Set<Long> handlerIds = this.channels.get(channel);
        if (handlerIds == null) {
            handlerIds = new HashSet<>();
            this.channels.put(channel, handlerIds);
        }
        handlerIds.add(handler.getId());
    }

    public boolean isCurrentlyHandling() {
        if (this.threads.get() != null) {
            return true;
        }
        return false;
    }

    public synchronized void awaitActiveHandlers() {
        boolean terminated;
        if (!this.ids.isEmpty()) {
            terminated = false;
            // Waits for a single notification, which removeHandler sends once ids becomes empty;
            // an interrupt does not end the wait.
            while (!terminated) {
                try {
                    this.wait();
                    terminated = true;
                } catch (InterruptedException e) {
                    terminated = false;
                }
            }
        }
    }

    /**
     * Removes the handler wrt. the channel and the id from this container. If the container is now empty, it
     * notifies the threads that are waiting on the method {@link #awaitActiveHandlers()}. The current thread is
     * no longer marked as handling a message.
     *
     * @param channel
     *            channel
     * @param id
     *            id of handler
     * @return NettyResponseHandler removed
     */
    public synchronized NettyResponseHandler<O> unregisterHandler(Channel channel, long id) {
        return this.removeHandler(channel, id, true);
    }

    /**
     * Removes the handler wrt. the channel and the id from this container without notifying waiting threads.
     */
    public synchronized NettyResponseHandler<O> removeHandler(Channel channel, long id) {
        return this.removeHandler(channel, id, false);
    }

    /**
     * Callers must hold this object's monitor: notifyAll throws IllegalMonitorStateException
     * otherwise, and the maps are not thread-safe.
     */
    protected NettyResponseHandler<O> removeHandler(Channel channel, long id, boolean notify) {
        NettyResponseHandler<O> ret = this.ids.remove(id);
        Set<Long> handlerIds = this.channels.get(channel);
        if (handlerIds != null) {
            handlerIds.remove(id);
            if (handlerIds.size() <= 0) {
                // Drops empty ID sets so closed channels do not stay behind as keys.
                this.channels.remove(channel);
            }
        }
        if (notify) {
            if (this.ids.isEmpty()) {
                this.notifyAll();
            }
            this.threads.remove();
        }
        return ret;
    }

    /**
     * Removes the handler the current thread is currently handling from this container.
     */
    public synchronized NettyResponseHandler<O> removeHandlingHandler(Channel channel) {
        NettyResponseHandler<O> ret = this.threads.get();
        if (ret != null) {
            this.removeHandler(channel, ret.getId());
        }
        return ret;
    }

    public synchronized Set<NettyResponseHandler<O>> removeAllForClosing(Channel channel) {
        Set<Long> handlers = this.channels.get(channel);
        Set<NettyResponseHandler<O>> ret;
        if ((handlers != null) && (handlers.size() > 0)) {
            ret = new HashSet<>(handlers.size());
            // Iterates over a copy because removeHandler shrinks this set during the loop.
            for (Long id : new HashSet<>(handlers)) {
                ret.add(this.removeHandler(channel, id));
            }
        } else {
            ret = Collections.emptySet();
        }
        return ret;
    }

    /**
     * Notifies all handlers of the closing of the channel specified as argument.
     *
     * @param channel
     *            channel
     * @param name
     *            name of the instance in which the channel has been closed
     * @param logger
     *            logger to which messages should be logged
     */
    public void notifyChannelClosed(Channel channel, String name, Logger logger) {
        // Handlers are removed under the lock first, so a response arriving later finds no
        // handler. They are failed afterwards, outside the lock.
        Collection<NettyResponseHandler<O>> sessHandlers = this.removeAllForClosing(channel);
        String msg = "Channel '%s' has been closed in '%s'.";
        msg = String.format(msg, channel, name);
        CommunicationStackException cse = new CommunicationStackException(msg);
        for (NettyResponseHandler<O> handler : sessHandlers) {
            handler.setThrowable(cse);
        }
        msg = "The channel '%s' was closed in '%s'! Notified %d waiting handlers. Please check the server and/or the client log for the cause.";
        msg = String.format(msg, channel, name, sessHandlers.size());
        logger.log((sessHandlers.size() > 0) ? Level.WARNING : Level.INFO, msg);
    }

}
