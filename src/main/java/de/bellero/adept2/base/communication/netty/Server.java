package de.bellero.adept2.base.communication.netty;

import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.configuration.ConfigurationException;

/**
 * Server side of a communication service: it listens for requests and hands them to the skeleton
 * communication stack.
 */
public interface Server {

    /**
     * Binds the server and starts listening.
     *
     * @return the port the server actually listens on
     * @throws ConfigurationException if the server cannot be started with its configuration
     */
    int init() throws ConfigurationException;

    /**
     * Sets the communication stack that processes the received requests.
     *
     * @param processorPoolSize the number of threads processing requests (at least 2)
     * @param skelCommStack the skeleton communication stack
     */
    void setSkeletonCommStack(int processorPoolSize, CommunicationStack<InvocationMessage, InvocationReplyMessage> skelCommStack);

    /**
     * Stops the server and releases its resources.
     *
     * @param emergency whether running requests are interrupted
     */
    void shutdown(boolean emergency);
}
