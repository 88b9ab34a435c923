/*
 * Reply message whose reply is an ADEPT Vote, stored in the public vote field behind the abstract
 * reply accessors. The conversion copies the vote in both directions, even when it is null.
 */
package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.adept2.model.execution.Vote;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="PrepareCommitMessage")
@XmlSeeAlso({})
@JsonSubTypes({})
public class PrepareCommitMessage extends ReplyMessage<Vote>
{
    /** Generated serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The given vote. */
    public Vote vote;

    @Override
    public Vote getReplyAbstract()
    {
        return this.vote;
    }

    @Override
    public void setReplyAbstract(Vote reply)
    {
        this.vote = reply;
    }
}
