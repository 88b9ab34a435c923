/*
 * Execution message with no payload beyond the session id and message id from ExecutionMessage. It
 * converts one-to-one to the ADEPT commit message.
 */
package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="CommitMessage")
@XmlSeeAlso({})
@JsonSubTypes({})
public class CommitMessage extends ExecutionMessage
{

    /** Generated serial version UID. */
    private static final long serialVersionUID = 1L;

}
