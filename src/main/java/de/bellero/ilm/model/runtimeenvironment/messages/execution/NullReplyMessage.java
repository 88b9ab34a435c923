/*
 * Reply message without a reply value. getReplyAbstract always returns null and setReplyAbstract
 * discards its argument, so a reply copied in through fillReplyMsg is lost.
 */
package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="NullReplyMessage")
@XmlSeeAlso({})
@JsonSubTypes({})
public class NullReplyMessage extends ReplyMessage<Object>
{
    /** Generated serial version UID. */
    private static final long serialVersionUID = 1L;

    @Override
    public Object getReplyAbstract()
    {
        return null;
    }

    @Override
    public void setReplyAbstract(Object reply)
    {
    }
}
