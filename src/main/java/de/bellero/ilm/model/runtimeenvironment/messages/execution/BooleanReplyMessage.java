/*
 * Boolean reply message for the control operations in ReplyMessageType. The conversion to ADEPT
 * builds one message class per enum constant from msgType: suspend, close, reset, kill or
 * rollback.
 */
package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="BooleanReplyMessage")
@XmlSeeAlso({})
@JsonSubTypes({})
public class BooleanReplyMessage extends AbstractBooleanReplyMessage
{
    /** Generated serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The reply message type. */
    @NotNull
    @XmlElement(required=true)
    public ReplyMessageType msgType;

    /** The reply message types. */
    public static enum ReplyMessageType{ SUSPEND, CLOSE, RESET, KILL, ROLLBACK };

}
