package de.bellero.ilm.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * ILM form of the ADEPT UnknownSessionException. The unknown session ID is kept in a public field
 * so that it is bound to XML and JSON along with the exception.
 */
@XmlType(name="UnknownSessionException")
@XmlSeeAlso({})
@JsonSubTypes({})
public class UnknownSessionException extends IlmException
{
    /** Generated serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The session ID. */
    @NotNull
    @XmlElement(required=true)
    public String sessionId;

    /** Default constructor. */
    public UnknownSessionException() {}

    /**
     * Creates an ILM UnknownSessionException from an ADEPT UnknownSessionException.
     *
     * @param use
     *            an ADEPT UnknownSessionException.
     */
    public UnknownSessionException(@NotNull de.bellero.adept2.model.runtimeenvironment.UnknownSessionException use)
    {
        // use must not be null, because its session ID is read on the next line.
        super(use);
        this.sessionId = use.getSessionID();
    }
}
