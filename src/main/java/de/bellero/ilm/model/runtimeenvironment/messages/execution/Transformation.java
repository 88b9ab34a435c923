package de.bellero.ilm.model.runtimeenvironment.messages.execution;

/**
 * Converts execution messages between ILM and ADEPT in both directions. Any message type not
 * handled here yields null.
 */
public class Transformation {

    /**
     * Transforms an ILM execution message to an ADEPT execution message.
     *
     * @param em
     *            an ILM execution message.
     * @return The ADEPT execution message.
     */
    public static de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage fromIlm(ExecutionMessage em)
    {
        de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage ret = null;

        // CommitMessage is checked before ReplyMessage. Any other subtype leaves ret null.
        if(em instanceof CommitMessage)
            ret = new de.bellero.adept2.model.runtimeenvironment.messages.execution.CommitMessage(em.messageId, em.sessionId);
        else if (em instanceof ReplyMessage)
            ret = fromIlm((ReplyMessage<?>) em);

        return ret;
    }

    /**
     * Transforms an ILM reply message to an ADEPT reply message.
     *
     * @param rm
     *            an ILM reply message.
     * @return The ADEPT reply message.
     */
    public static de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage<?> fromIlm(ReplyMessage<?> rm)
    {
        de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage<?> ret = null;

        // Boolean replies are built first. Their reply value is copied only after a matching ADEPT
        // message exists.
        if(rm instanceof AbstractBooleanReplyMessage)
        {
            AbstractBooleanReplyMessage brm = (AbstractBooleanReplyMessage)rm;
            if(rm instanceof BooleanReplyMessage)
            {
                // msgType must be set, because a switch on a null enum throws a
                // NullPointerException.
                switch(((BooleanReplyMessage)rm).msgType)
                {
                    case SUSPEND:
                        ret = new de.bellero.adept2.model.runtimeenvironment.messages.execution.SuspendMessage(rm.messageId, rm.sessionId, brm.senderWaits);
                        break;
                    case CLOSE:
                        ret = new de.bellero.adept2.model.runtimeenvironment.messages.execution.CloseMessage(rm.messageId, rm.sessionId, brm.senderWaits);
                        break;
                    case RESET:
                        ret = new de.bellero.adept2.model.runtimeenvironment.messages.execution.ResetMessage(rm.messageId, rm.sessionId, brm.senderWaits);
                        break;
                    case KILL:
                        ret = new de.bellero.adept2.model.runtimeenvironment.messages.execution.KillMessage(rm.messageId, rm.sessionId, brm.senderWaits);
                        break;
                    case ROLLBACK:
                        ret = new de.bellero.adept2.model.runtimeenvironment.messages.execution.RollbackMessage(rm.messageId, rm.sessionId, brm.senderWaits);
                        break;
                    // All current constants are handled above. A new constant would leave ret
                    // null.
                    default:
                        break;

                }
            }
            else if(rm instanceof SignalMessage)
            {
                // Unlike the other constructors, this one takes the signal as its first argument.
                ret = new de.bellero.adept2.model.runtimeenvironment.messages.execution.SignalMessage(((SignalMessage)rm).signal, rm.messageId, rm.sessionId, brm.senderWaits);
            }
            // ret is still null if the message is neither a BooleanReplyMessage nor a
            // SignalMessage.
            if(ret != null)
            {
                Boolean reply = brm.getReplyAbstract();
                // A null reply is not passed on, so the ADEPT message keeps whatever reply it was
                // created with.
                if(reply != null)
                    ((de.bellero.adept2.model.runtimeenvironment.messages.execution.BooleanReplyMessage)ret).setReply(reply);
            }
        }
        else if(rm instanceof PrepareCommitMessage)
        {
            // Unlike the Boolean branch, the vote is set even when it is null.
            ret = new de.bellero.adept2.model.runtimeenvironment.messages.execution.PrepareCommitMessage(rm.messageId, rm.sessionId, rm.senderWaits);
            ((de.bellero.adept2.model.runtimeenvironment.messages.execution.PrepareCommitMessage)ret).setReply(((PrepareCommitMessage)rm).getReplyAbstract());
        }

        return ret;
    }

    /**
     * Transforms an ADEPT execution message to an ILM execution message.
     *
     * @param em
     *            an ADEPT execution message.
     * @return the ILM execution message.
     */
    public static ExecutionMessage toIlm(de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage em)
    {
        ExecutionMessage ret = null;

        // An ADEPT message of any other type leaves ret null. fillExecMsg then returns null.
        if(em instanceof de.bellero.adept2.model.runtimeenvironment.messages.execution.CommitMessage)
            ret = new CommitMessage();
        else if(em instanceof de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage)
            ret = toIlm((de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage<?>)em);

        return fillExecMsg(em, ret);
    }

    /**
     * Transforms an ADEPT reply message to an ILM reply message.
     *
     * @param rm
     *            an ADEPT reply message.
     * @return the ILM reply message.
     */
    public static ReplyMessage<?> toIlm(de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage<?> rm)
    {
        ReplyMessage<?> ret = null;

        if(rm instanceof de.bellero.adept2.model.runtimeenvironment.messages.execution.BooleanReplyMessage)
        {
            ReplyMessage<Boolean> bRet;

            de.bellero.adept2.model.runtimeenvironment.messages.execution.BooleanReplyMessage brm = (de.bellero.adept2.model.runtimeenvironment.messages.execution.BooleanReplyMessage)rm;
            // Signal messages are checked before the other types. A Boolean reply of no listed
            // type becomes a BooleanReplyMessage with msgType still null.
            if(rm instanceof de.bellero.adept2.model.runtimeenvironment.messages.execution.SignalMessage)
            {
                bRet = new SignalMessage();
                ((SignalMessage)bRet).signal = ((de.bellero.adept2.model.runtimeenvironment.messages.execution.SignalMessage)rm).getSignal();
            }
            else
            {
                bRet = new BooleanReplyMessage();

                if(rm instanceof de.bellero.adept2.model.runtimeenvironment.messages.execution.SuspendMessage)
                    ((BooleanReplyMessage)bRet).msgType = BooleanReplyMessage.ReplyMessageType.SUSPEND;
                else if(rm instanceof de.bellero.adept2.model.runtimeenvironment.messages.execution.CloseMessage)
                    ((BooleanReplyMessage)bRet).msgType = BooleanReplyMessage.ReplyMessageType.CLOSE;
                else if(rm instanceof de.bellero.adept2.model.runtimeenvironment.messages.execution.ResetMessage)
                    ((BooleanReplyMessage)bRet).msgType = BooleanReplyMessage.ReplyMessageType.RESET;
                else if(rm instanceof de.bellero.adept2.model.runtimeenvironment.messages.execution.KillMessage)
                    ((BooleanReplyMessage)bRet).msgType = BooleanReplyMessage.ReplyMessageType.KILL;
                else if(rm instanceof de.bellero.adept2.model.runtimeenvironment.messages.execution.RollbackMessage)
                    ((BooleanReplyMessage)bRet).msgType = BooleanReplyMessage.ReplyMessageType.ROLLBACK;
            }
            // fillReplyMsg sets the IDs, senderWaits and the reply in one step.
            ret = fillReplyMsg(brm, bRet);
        }
        else if(rm instanceof de.bellero.adept2.model.runtimeenvironment.messages.execution.PrepareCommitMessage)
            ret = fillReplyMsg((de.bellero.adept2.model.runtimeenvironment.messages.execution.PrepareCommitMessage)rm, new PrepareCommitMessage());

        return ret;
    }

    /**
     * Fills the basic fields of the execution message.
     *
     * @param em
     *            The ADEPT execution message.
     * @param ret
     *            The ILM execution message to be filled. If parsing has failed and it is <code>null</code>, it must not be changed.
     * @return The filled ILM execution message.
     */
    protected static <E extends de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage, R extends ExecutionMessage> R fillExecMsg(E em, R ret)
    {
        // A null ret from an unmatched type is returned unchanged and no field is set.
        if(ret != null)
        {
            ret.sessionId = em.getSessionID();
            ret.messageId = em.getMessageID();
        }
        return ret;
    }

    /**
     * Fills the basic fields of the reply message.
     *
     * @param em
     *            The ADEPT reply message.
     * @param ret
     *            The ILM reply message to be filled. If parsing has failed and it is <code>null</code>, it must not be changed.
     * @return The filled ILM reply message.
     */
    protected static <T, E extends de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage<T>, R extends ReplyMessage<T>> R fillReplyMsg(E em, R ret)
    {
        // As in fillExecMsg, a null ret is passed through untouched.
        if(ret != null)
        {
            // The return value is ignored because ret is filled in place.
            fillExecMsg(em, ret);
            ret.senderWaits = em.senderWaits();
            // The reply goes through the abstract setter, so each subclass stores it in its own
            // field. NullReplyMessage drops it.
            ret.setReplyAbstract(em.getReply());
        }
        return ret;
    }

}
