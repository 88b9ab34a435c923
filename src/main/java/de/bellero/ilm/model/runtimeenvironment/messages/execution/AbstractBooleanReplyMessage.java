/*
 * Shared base for reply messages whose answer is a Boolean, held in the public reply field that
 * getReplyAbstract and setReplyAbstract read and write. When converting to ADEPT, the reply is
 * copied only when it is non-null.
 */
package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="AbstractBooleanReplyMessage")
@XmlSeeAlso({
    BooleanReplyMessage.class,
    SignalMessage.class
})
@JsonSubTypes({
    @JsonSubTypes.Type(BooleanReplyMessage.class),
    @JsonSubTypes.Type(SignalMessage.class)
})
public abstract class AbstractBooleanReplyMessage extends ReplyMessage<Boolean>
{
    /** Generated serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The reply. */
    public Boolean reply;

    @Override
    public Boolean getReplyAbstract()
    {
        return reply;
    }

    @Override
    public void setReplyAbstract(Boolean reply)
    {
        this.reply = reply;
    }

}
