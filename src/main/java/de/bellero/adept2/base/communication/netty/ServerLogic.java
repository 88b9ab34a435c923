package de.bellero.adept2.base.communication.netty;

import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.netty.common.NettyMessage;
import de.bellero.adept2.model.communication.CommunicationStackException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Pair;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logic class to handle the {@link InvocationMessage}s in Netty.
 */
public class ServerLogic {

    /** Error message used for logging a {@link VirtualMachineError} */
    protected static final String VM_ERROR_OUTPUT = "VirtualMachineError in Netty server logic.";

    /**
     * Unseeded. It only produces correlation IDs for log messages.
     */
    private final Random rand = new Random();
    private final String protocolName;
    private final ExecutorService processorPool;
    private final CommunicationStack<InvocationMessage, InvocationReplyMessage> skeletonCommStack;
    private final long timeout;
    /**
     * Maps an invocation ID to every (channel, message ID) waiting for its reply. A HashMap is not
     * thread-safe, so every access synchronizes on this map.
     */
    private final Map<Pair<String, Long>, Collection<Pair<Channel, Long>>> requests;

    /**
     * @param name name to use for pool
     * @param protocolName the protocol name to use, e.g. for {@link URI}s
     * @param processorPoolSize number of parallel threads to process request messages
     * @param skeletonCommStack the communication stack to send messages to
     * @param timeout global timeout
     * @param logger the logger to use
     */
    public ServerLogic(String name, String protocolName, int processorPoolSize,
            CommunicationStack<InvocationMessage, InvocationReplyMessage> skeletonCommStack, long timeout, Logger logger) {
        // init request processing thread pool
        this.protocolName = protocolName;
        processorPool = ExecutorTools.createExecutor(processorPoolSize, name + "-ServerProcessor", logger, true);
        this.skeletonCommStack = skeletonCommStack;
        this.timeout = timeout;
        this.requests = new HashMap<>();
    }

    /**
     * @return a random {@link Long} for use as an unique identifier for related log messages
     */
    public long getRandomLong() {
        return rand.nextLong();
    }

    /**
     * Hands over the received {@link InvocationMessage} from the {@link Channel} in the {@link ChannelHandlerContext} to be
     * processed by the {@link CommunicationStack} used in to associated communication service. Afterwards, a reply with the resulting
     * {@link InvocationReplyMessage} will be send (if processing was successful), otherwise the occurred
     * {@link CommunicationStackException} will be replied.
     * 
     * @param ctx the {@link ChannelHandlerContext} of the channel the request was received on
     * @param nm the {@link NettyMessage} containing the actual {@link InvocationMessage}
     */
    public void handleNettyMessageRequest(final ChannelHandlerContext ctx, final NettyMessage<InvocationMessage> nm,
            final String instanceName, final String role, final Logger logger) {
        processorPool.execute(new Runnable() {
            @Override
            public void run() {
                Channel channel = ctx.channel();
                // Duplicate invocations are detected by invocation ID, not by message ID. The same
                // invocation arriving again, even on another channel, only registers for the
                // reply.
                Pair<String, Long> current = nm.getMessage().getInvocationId();
                Collection<Pair<Channel, Long>> channels;
                synchronized (requests) {
                    if (requests.containsKey(current)) {
                        channels = requests.get(current);
                        channels.add(new Pair<>(channel, nm.getID()));
                        // null marks that another task is already processing this invocation, so
                        // this task does no processing.
                        channels = null;
                    } else {
                        channels = new HashSet<>();
                        channels.add(new Pair<>(channel, nm.getID()));
                        requests.put(current, channels);
                    }
                }
                if (channels != null) {
                    // real processing
                    try {
                        long id = nm.getID();
                        try {
                            SocketAddress remAddr = channel.remoteAddress();
                            URI remote = null;
                            if (remAddr instanceof InetSocketAddress) {
                                InetSocketAddress addr = (InetSocketAddress) remAddr;
                                try {
                                    remote = new URI(protocolName, null, addr.getAddress().getHostAddress(), addr.getPort(),
                                            null, null, null);
                                } catch (URISyntaxException e) {
                                    // go on if not
                                }
                            }
                            // Use communication stack to contact destination
                            InvocationReplyMessage message = skeletonCommStack.process(remote, nm.getMessage());

                            if (logger.isLoggable(Level.FINER)) {
                                String msg = "The request handler in '%s' processed message with id '%s' for channel '%s'.";
                                logger.finer(String.format(msg, instanceName, id, channel));
                            }

                            // finished and set data -> send message back
                            replyMessage(current, message, instanceName, role, logger);
                        } catch (final CommunicationStackException cse) {
                            String msg = "A CommunicationStackException occured during processing and answering a request in "
                                    + "'%s'. Replying with the exception.";
                            msg = String.format(msg, instanceName);
                            logger.log(Level.INFO, msg, cse);
                            replyExceptionForInvocation(current, cse, instanceName, role, logger);
                        } catch (final RuntimeException re) {
                            // Catch RuntimeException occurred in skeletonCommStack.process()
                            // Send back new CommunicationStackException containing string repr of re
                            String msg = "RuntimeException (%s) at '%s': %s";
                            msg = String.format(msg, re.getClass(), instanceName, re.getMessage());
                            logger.log(Level.SEVERE, "RuntimeException while handling request", re);
                            CommunicationStackException cse = new CommunicationStackException(msg);
                            replyExceptionForInvocation(current, cse, instanceName, role, logger);
                            // Rethrown after replying so the pool thread still sees the failure.
                            throw re; // continue throwing
                        } catch (final VirtualMachineError vme) {
                            LoggerTools.logVirtualMachineErrorSafely(vme, VM_ERROR_OUTPUT);
                            String msg = "Error (%s) in '%s': %s";
                            msg = String.format(msg, vme.getClass(), instanceName, vme.getMessage());
                            CommunicationStackException cse = new CommunicationStackException(msg);
                            replyExceptionForInvocation(current, cse, instanceName, role, logger);
                            // Rethrown because a VirtualMachineError must not be swallowed. The
                            // reply is attempted first so waiting peers get an answer.
                            throw vme;
                        }
                    } finally {
                        synchronized (requests) {
                            // Removes this task's entry even if no reply was sent. After this, the same
                            // invocation ID is processed anew when it arrives again.
                            if (requests.get(current) == channels) {
                                requests.remove(current);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Reply an {@link InvocationReplyMessage} to all registered {@link Channel}s in {@link ServerLogic#requests}. This should be
     * called by the {@link Thread} handling the actual {@link InvocationMessage} request
     * 
     * @param invocationId the ID of the invocation whose registered {@link Channel}s get the reply
     * @param message the {@link InvocationReplyMessage} to reply
     */
    protected void replyMessage(Pair<String, Long> invocationId, InvocationReplyMessage message, String instanceName, String role,
            Logger logger) {
        synchronized (requests) {
            // Removing under the lock means duplicates arriving from now on start a new processing
            // run instead of missing this reply. The writes are asynchronous, so the lock is held
            // only briefly.
            Collection<Pair<Channel, Long>> replies = requests.remove(invocationId);
            for (final Pair<Channel, Long> pair : replies) {
                final NettyMessage<InvocationReplyMessage> nm = new NettyMessage<>((byte) 2, pair.getSecond(),
                        message);
                ChannelFuture write = AbstractNettyPeer.writeMessage(nm, pair.getFirst());
                write.addListener(new GenericFutureListener<Future<? super Void>>() {
                    @Override
                    public void operationComplete(Future<? super Void> future) throws Exception {
                        if (!future.isSuccess()) {
                            // A failed reply write is answered with the write failure on the same
                            // channel.
                            replyException(pair.getSecond(), pair.getFirst(), future.cause(), instanceName, role, logger);
                        }
                    }
                });
            }
        }
    }

    /**
     * Replies a {@link Throwable} for the specified {@link InvocationMessage} to all related {@link Channel}s.
     * 
     * @param invocationId the ID of the invocation to reply to
     * @param t the reply {@link Throwable}
     */
    protected void replyExceptionForInvocation(Pair<String, Long> invocationId, Throwable t, String instanceName, String role,
            Logger logger) {
        synchronized (requests) {
            // All waiting channels get the same Throwable, each under its own message ID.
            Collection<Pair<Channel, Long>> replies = requests.remove(invocationId);
            for (final Pair<Channel, Long> pair : replies) {
                replyException(pair.getSecond(), pair.getFirst(), t, instanceName, role, logger);
            }
        }
    }

    /**
     * Replies a {@link Throwable} for the specified {@link InvocationMessage} on the related target {@link Channel}.
     * 
     * @param id the ID of the message to reply to
     * @param channel the {@link Channel} to reply on
     * @param t the reply {@link Throwable}
     */
    protected void replyException(final long id, final Channel channel, final Throwable t, final String instanceName,
            final String role, final Logger logger) {
        // On an inactive channel the exception is dropped without logging.
        if (channel.isActive()) {
            final NettyMessage<InvocationReplyMessage> nm = new NettyMessage<>(id, t);
            ChannelFuture write = AbstractNettyPeer.writeMessage(nm, channel);
            write.addListener(new GenericFutureListener<Future<? super Void>>() {
                @Override
                public void operationComplete(Future<? super Void> future) throws Exception {
                    // log exceptions that might occur later again
                    if (!future.isSuccess()) {
                        Throwable second = future.cause();

                        // The same ID appears in the close log messages so both can be matched up.
                        long logId = getRandomLong();
                        String msg = "The '%s' (role %s) caught an exception from channel '%s' when already handling "
                                + "another exception from the same channel. Closing the channel. ID for "
                                + "related log messages: %d.\n" + "The first exception is: %s\n" + "%s\n"
                                + "The second exception is:";
                        msg = String.format(msg, instanceName, role, channel, logId, t.getMessage(),
                                StackTraceTools.stackTracesToString(t.getStackTrace()));
                        logger.log(Level.WARNING, msg, second);

                        // A second failure closes the channel instead of replying again, so there
                        // is at most one exception reply per failed write.
                        AbstractNettyPeer.closeChannel(channel, timeout, logId, instanceName, logger);
                    }
                }
            });
        }
    }

    /**
     * Clean up thread pool used for handling {@link InvocationMessage} requests.
     * 
     * @param emergency whether to use {@link ExecutorService#shutdownNow()}
     */
    public ExecutorService shutdown(boolean emergency) {
        if (emergency) {
            // Interrupts running processing tasks, and queued requests are never processed. Their
            // waiting channels receive no reply.
            processorPool.shutdownNow();
        } else {
            processorPool.shutdown();
        }
        // Returned so the caller can await termination.
        return processorPool;
    }
}
