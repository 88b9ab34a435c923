package de.bellero.adept2.base.communication.local;

import de.bellero.adept2.model.communication.Message;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;

/**
 * Class that serves as a wrapper around messages that are sent via the LocalClient. It adds an ID to
 * the included message, needed to map the responses to the requests.
 */
public class LocalMessage implements Serializable
{
    /**
     * Must stay unchanged so that serialised instances remain compatible.
     */
    private static final long serialVersionUID = -4689366345637277117L;
    
    /**
     * LocalClient uses this id to match a reply to the handler of its request.
     */
    private final long id;
	private final Message message;

	/**
	 * Constructs a LocalMessage.
	 */
	public LocalMessage(long id, Message message) {
		// The message must not be null; the id may be any long.
		ArgChecks.notNull(message, "LocalMessage.message");
		this.id = id;
		this.message = message;
	}

	/**
	 * @return the unique id for the message
	 */
	public long getID() {
		return id;
	}

	/**
	 * @return the contained message
	 */
	public Message getMessage() {
		return message;
	}

}
