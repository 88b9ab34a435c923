/*
 * Envelope for everything sent over a Netty channel, serialised with Java serialisation. Three
 * public constructors build the kinds of message. A request or response message takes its type
 * from the caller. An exceptional response is always type 3. A start message is type 0 with ID -1
 * and carries only the client ID. A transient state field lets the sender see whether
 * serialisation has started or finished.
 */
package de.bellero.adept2.base.communication.netty.common;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Envelope of all messages sent over a Netty channel. The type tells the content:
 * <ul>
 * <li>0: start message carrying the client ID of a new connection,</li>
 * <li>1: request carrying the message,</li>
 * <li>2: response carrying the message,</li>
 * <li>3: exceptional response carrying the exception.</li>
 * </ul>
 *
 * @param <T> type of the carried message
 */
public class NettyMessage<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One of 0 to 3 as listed above. The request/response constructor does not check the value it
     * is given.
     */
    private final byte type;

    /**
     * Request ID that pairs a response with its request; -1 in a start message.
     */
    private final long id;

    private final T message;

    private final Throwable exception;

    /**
     * Set only in start messages; null otherwise.
     */
    private final String clientId;

    /**
     * Negative until the message has been serialised, 0 while it is being serialised, 1 afterwards.
     * Only the sending side uses it.
     */
    private transient volatile int serialisationState = -1;

    /**
     * Creates a request (type 1) or response (type 2) message.
     */
    public NettyMessage(byte type, long id, T message) {
        // The exception and client ID stay null here.
        this(type, id, message, null, null);
    }

    /**
     * Creates an exceptional response (type 3).
     */
    public NettyMessage(long id, Throwable exception) {
        this((byte) 3, id, null, exception, null);
    }

    /**
     * Creates the start message (type 0) announcing the client ID on a new channel.
     */
    public NettyMessage(String clientId) {
        // The start message has no request to answer, so its ID is -1.
        this((byte) 0, -1, null, null, clientId);
    }

    private NettyMessage(byte type, long id, T message, Throwable exception, String clientId) {
        this.type = type;
        this.id = id;
        this.message = message;
        this.exception = exception;
        this.clientId = clientId;
    }

    public byte getType() {
        return this.type;
    }

    public long getID() {
        return this.id;
    }

    public T getMessage() {
        return this.message;
    }

    public Throwable getException() {
        return this.exception;
    }

    public String getClientId() {
        return this.clientId;
    }

    /**
     * @return a negative value as long as this message has not been serialised, 0 while being
     *         serialised and 1 once serialised
     */
    public int getSerialisationState() {
        return this.serialisationState;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // writeObject sets 0 before writing and 1 after. If writing throws, the state stays at 0.
        // A deserialised copy also reads 0, because field initialisers do not run then.
        this.serialisationState = 0;
        out.defaultWriteObject();
        this.serialisationState = 1;
    }

    @Override
    public String toString() {
        // Only the type and the ID are printed; the message and exception are left out.
        return String.format("NettyMessage[type=%d, id=%d]", this.type, this.id);
    }
}
