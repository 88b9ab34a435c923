package de.bellero.adept2.base.communication.netty;

import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.communicationservices.AbstractNettyCommunicationService;
import de.bellero.adept2.base.communication.invocation.InvocationMessage;
import de.bellero.adept2.base.communication.invocation.InvocationReplyMessage;
import de.bellero.adept2.base.communication.netty.handler.OneConnClientHandler;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Triple;

import io.netty.channel.ChannelHandler;

import java.util.Map;

/**
 * Implementation for a Netty based client. Use this class for callback clients, otherwise use the {@link NettyClient}.
 * 
 * @see NettyClient
 * @see NettyServer
 * @see NettyOneConnServer
 */
public class NettyOneConnClient extends NettyClient implements Server {

    protected final String protocolName;
    protected final AbstractNettyCommunicationService commService;
    protected ServerLogic serverLogic;

    /**
     * Create a new {@link NettyOneConnClient} instance.
     * 
     * @param name the name for the thread groups
     * @param protocolName the protocol name to use, e.g. for {@link URI}s
     * @param clientId the unique client ID for this instance
     * @param timeout the connection timeout in milliseconds
     * @param ssl the SSL properties set in the configuration or {@code null} if no SSL should used
     * @param hostMapping the DNS mapping
     * @param clientPoolSize the pool size of the client
     * @param commService the parent {@link AbstractNettyCommunicationService}
     */
    public NettyOneConnClient(String name, String protocolName, String clientId, int timeout, Triple<String, String, String> ssl,
            Map<String, String> hostMapping, int clientPoolSize, AbstractNettyCommunicationService commService) {
        // clientId must not be null. The communication service also serves as the log service.
        super(name, ArgChecks.notNull(clientId, "clientId"), timeout, ssl, hostMapping, clientPoolSize, commService);
        this.protocolName = protocolName;
        this.commService = commService;
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.bellero.adept2.base.communication.netty.NettyClient#createPeerHandler()
     */
    @Override
    protected ChannelHandler createPeerHandler() {
        // Passes serverLogic as it is when the handler is created. Handlers created before
        // setSkeletonCommStack get null.
        return new OneConnClientHandler(name, timeout, handlers, shutdown, serverLogic, commService);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.bellero.adept2.base.communication.Server#init()
     */
    @Override
    public int init() {
        // Nothing to initialise. This always returns 0.
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * de.bellero.adept2.base.communication.Server#setSkeletonCommStack(int,
     * de.bellero.adept2.base.communication.CommunicationStack)
     */
    @Override
    public void setSkeletonCommStack(int processorPoolSize,
            CommunicationStack<InvocationMessage, InvocationReplyMessage> skelCommStack) {
        // check parameter
        ArgChecks.min(processorPoolSize, 2.0, "processorPoolSize");
        // A processorPoolSize below 2 or a null stack is rejected before a new ServerLogic
        // replaces the field.
        ArgChecks.notNull(skelCommStack, "skelCommStack");

        // create server logic
        this.serverLogic = new ServerLogic(name, protocolName, processorPoolSize, skelCommStack, timeout, logger);
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.bellero.adept2.base.communication.Server#shutdown(boolean)
     */
    @Override
    public void shutdown(boolean emergency) {
        // Before setSkeletonCommStack this does nothing. Otherwise it blocks until the processor
        // pool has terminated. The Netty event loop is not touched here.
        if (serverLogic != null) {
            ExecutorTools.awaitTermination(serverLogic.shutdown(emergency));
        }
    }
}
