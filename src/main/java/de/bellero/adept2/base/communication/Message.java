/*
 * A serialisable base class for messages, holding an id and, once set, the sender's address and
 * port. Subclasses implement process to act on the message, and its result decides whether a reply
 * is sent; those that answer override generateReplyMessage, and reply types override
 * isReplyMessage.
 */
package de.bellero.adept2.base.communication;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * A Message contains some data.
 */
public abstract class Message implements Serializable

{
    protected final long messageID;
    /**
     * The constructor does not set these; they stay null and 0 until setMessageSender is called.
     */
    private InetAddress senderIP;
    private int senderPort;

    public Message(long messageID)
    {
        this.messageID = messageID;
    }

    /**
     *処理するメッセージ
     * 
     * @return As message can be directly processed in stub and 
     * skeleton, process returns true if and only if 
     * the reply message must be sent to the sender.
     */
    public abstract boolean process();

    public long getMessageID()
    {
        return messageID;
    }

    /**
     * すべての派生クラスではない返信メッセージ
     */
    public boolean isReplyMessage()
    {
        return false;
    }

    /**
     * generateReplyMessageは、メッセージについての派生クラスであります
     * 
     * @param replyMessageID
     */
    public Message generateReplyMessage(long replyMessageID)
    {
        // The base class produces no reply; subclasses whose process can return true are expected
        // to override this.
        return null;
    }

    /**
     * メッセージ発信者セット情報用
     * 
     * @param ip
     * @param port
     */
    public void setMessageSender(InetAddress ip, int port)
    {
        this.senderIP = ip;
        this.senderPort = port;
    }

    public InetAddress getSenderIP()
    {
        return senderIP;
    }

    public int getSenderPort()
    {
        return senderPort;
    }

    @Override
    public String toString()
    {
        // Starts with "with", so it is meant to follow other text; for example, a NOPMessage with
        // id 7 gives "with message type 'NOPMessage' and message id '7'".
        return String.format("with message type '%s' and message id '%s'", this.getClass().getSimpleName(),
                messageID);
    }
}
