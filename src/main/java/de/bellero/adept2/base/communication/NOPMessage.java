/*
 * A message with no effect: processing it does nothing, and because process returns false, no
 * reply is sent back.
 */
package de.bellero.adept2.base.communication;

/**
 * NOP 用プロセスメッセージ
 */
public class NOPMessage extends Message
{

    private static final long serialVersionUID = 6169190591162233075L;

    public NOPMessage(long messageID)
    {
        super(messageID);
    }

    @Override
    public boolean process()
    {
        return false; // nop message
    }

}
