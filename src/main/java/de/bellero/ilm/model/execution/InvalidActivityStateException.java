package de.bellero.ilm.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.util.IlmException;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Exception describing that an operation cannot be executed because the state of the activity instance is invalid.
 */
@XmlType(name = "InvalidActivityStateException")
@XmlSeeAlso({})
@JsonSubTypes({})
public class InvalidActivityStateException extends IlmException
{
    private static final long serialVersionUID = 1L;

    /** The activity state the operation that could not be executed required; possibly <code>null</code>. */
    public ProcessConstants.NodeState activityState;

    /** The agent involved in the operation; possibly <code>null</code>. */
    @Valid
    public QualifiedAgent agent;

    // No-argument constructor needed by JAXB and Jackson to create instances when deserialising.
    public InvalidActivityStateException()
    {
    }

    // Converts the execution-model exception; state and agent are optional there, so both may
    // stay null.
    public InvalidActivityStateException(final de.bellero.adept2.model.execution.InvalidActivityStateException iase)
    {
        super(iase);
        this.activityState = iase.getActivityState();
        this.agent = ObjectTools.transformNullSafe(iase.getAgent(), Transformation::toIlm);
    }

}
