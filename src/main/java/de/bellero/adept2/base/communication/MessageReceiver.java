package de.bellero.adept2.base.communication;

/**
 * An implementor of this interface serves as receiver of Messages. Each 
 * implementor must provide both message processing and creation of a reply 
 * message and mustn't worry about sending the reply message via the 
 * communication stack.
 * In order to receive Messages (as for example replies) Clients must implement 
 * MessageReceiver.
 */
public interface MessageReceiver
{

    /**
     * メッセージハンドリングインタフェース
     * 
     * @param message
     */
    public void receiveMessage(Message message);
    
}
