/*
 * Base of execution messages that carry an answer. It adds the senderWaits flag and an abstract
 * getter and setter through which each subclass exposes its typed reply. The accessors are hidden
 * from XML and JSON, since subclasses serialize the reply through their own fields. The conversion
 * code uses the accessors to copy replies without knowing the concrete type, as fillReplyMsg does
 * for every ADEPT reply.
 */
package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="ReplyMessage")
@XmlSeeAlso({
    AbstractBooleanReplyMessage.class,
    PrepareCommitMessage.class,
    NullReplyMessage.class
})
@JsonTypeInfo(use=JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({
    @JsonSubTypes.Type(AbstractBooleanReplyMessage.class),
    @JsonSubTypes.Type(PrepareCommitMessage.class),
    @JsonSubTypes.Type(NullReplyMessage.class)
})
public abstract class ReplyMessage<T> extends ExecutionMessage
{
    /** Generated serial version UID. */
    private static final long serialVersionUID = 1L;

    /** <code>true</code> if the sender waits for the reply. */
    @NotNull
    @XmlElement(required=true)
    public Boolean senderWaits;

    /**
     * Gets the reply.
     *
     * @return The reply.
     */
    @XmlTransient
    @JsonIgnore
    public abstract @Valid T getReplyAbstract();

    /**
     * Sets the reply.
     *
     * @param reply
     *            the new reply.
     */
    @XmlTransient
    @JsonIgnore
    public abstract void setReplyAbstract(@Valid T reply);

}
