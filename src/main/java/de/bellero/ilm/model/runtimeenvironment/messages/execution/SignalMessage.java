/*
 * Boolean reply message that carries an integer signal instead of a ReplyMessageType. The
 * conversion recognises it by its class and passes signal, message id, session id and senderWaits
 * to the ADEPT SignalMessage constructor.
 */
package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="SignalMessage")
@XmlSeeAlso({})
@JsonSubTypes({})
public class SignalMessage extends AbstractBooleanReplyMessage
{
    /** Generated serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The signal. */
    @NotNull
    @XmlElement(required=true)
    public Integer signal;

}
