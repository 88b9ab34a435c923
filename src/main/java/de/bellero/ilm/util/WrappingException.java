/*
 * Carries another throwable inside an IlmException and records the fully qualified class name of
 * that throwable. This is so the original exception type can still be reported after it has been
 * replaced.
 */
package de.bellero.ilm.util;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.adept2.model.communication.webservice.ReplacingException;

import javax.validation.constraints.NotEmpty;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps an arbitrary exception and keeps the class name of the replaced
 * exception.
 *
 */
@XmlType(name = "WrappingException")
@XmlSeeAlso({})
@JsonSubTypes({})
public class WrappingException
    extends
        IlmException
    implements
        ReplacingException {
    private static final long serialVersionUID = 1L;

    @NotEmpty
    @XmlElement(required=true)
    public String replacedExceptionClassName;

    // Leaves replacedExceptionClassName null, which does not satisfy @NotEmpty until it is set.
    public WrappingException() { super(); }

    public WrappingException(Throwable wrapped) {
        super(wrapped);

        // getName gives the qualified name, for example "java.io.IOException"; a null argument
        // fails here with NullPointerException at the latest.
        this.replacedExceptionClassName = wrapped.getClass().getName();
    }

    @Override
    public String getReplacedExceptionClassName() {
        return replacedExceptionClassName;
    }
}
