/*
 * Root of the ILM execution messages. It holds the session id and message id that every subclass
 * shares, and it lists the subtypes that XML binding and Jackson must know to read a message back
 * into its concrete class.
 */
package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.util.jackson.MostSpecificTypeResolverBuilder;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * DEDUCTION makes Jackson infer the subtype from the properties present instead of from a type id,
 * with resolution going through MostSpecificTypeResolverBuilder. subClass starts as the runtime
 * class's simple name, for example "CommitMessage", so every serialized message names its concrete
 * class.
 */
@XmlType(name="ExecutionMessage")
@XmlSeeAlso({
    CommitMessage.class,
    ReplyMessage.class
})
@JsonTypeInfo(use=JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostSpecificTypeResolverBuilder.class)
@JsonSubTypes({
    @JsonSubTypes.Type(CommitMessage.class),
    @JsonSubTypes.Type(ReplyMessage.class)
})
public abstract class ExecutionMessage implements Serializable
{
    /** Generated serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The subclass for JSON sub types deduction. */
    @Size(min=1)
    public String subClass = getClass().getSimpleName();

    /** The session id. */
    @NotBlank
    @XmlElement(required=true)
    public String sessionId;

    /** The message id. */
    @NotNull
    @XmlElement(required=true)
    public Long messageId;

}
