package de.bellero.ilm.model.runtimeenvironment.guicontext;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Thrown by the GUI context transformation when a GUI context cannot be turned into an ILM GUI
 * context. That happens if the context is not serializable, its copy is not transferable, or
 * copying fails.
 */
@XmlType(name="IncompatibleGuiContextException")
@XmlSeeAlso({})
@JsonSubTypes({})
public class IncompatibleGuiContextException extends IlmException
{
    /** Generated serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The used GUI context class. */
    @NotNull
    @XmlElement(required=true)
    public String guiContextClass;

    /** Default constructor. */
    public IncompatibleGuiContextException() {}

    /**
     * Creates a new exception.
     *
     * @param message
     *            Detail message.
     * @param cause
     *            The cause, or <code>null</code> if the cause is unknown or nonexistent.
     */
    public IncompatibleGuiContextException(String message, Throwable cause)
    {
        // cause may be null. The third argument of the super constructor is always null here.
        super(message, cause, null);
    }
}
