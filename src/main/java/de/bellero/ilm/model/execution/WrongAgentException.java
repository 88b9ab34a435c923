/*
 * Mirrors an adept2 WrongAgentException as an ILM model exception that can be bound to XML and
 * JSON. Its copy constructor converts the calling agent and the expected agent to ILM form and
 * copies the expected SAR.
 */
package de.bellero.ilm.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.util.IlmException;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "WrongAgentException")
@XmlSeeAlso({})
@JsonSubTypes({})
public class WrongAgentException extends IlmException
{

   private static final long serialVersionUID = 1L;

   // callingAgent is the only field that validation and XML binding require, which matches the
   // copy constructor converting it without a null guard.
   @NotNull
   @Valid
   @XmlElement(required = true)
   public QualifiedAgent callingAgent;

   @Valid
   public QualifiedAgent expectedAgent;

   @Valid
   public String expectedSar;

   // This no-argument constructor lets XML and JSON binding create an empty instance before
   // filling the public fields.
   public WrongAgentException()
   {}

   public WrongAgentException(@NotNull de.bellero.adept2.model.execution.WrongAgentException wae)
   {
      super(wae);
      this.callingAgent = Transformation.toIlm(wae.getCallingAgent());
      // The expected agent goes through ObjectTools.transformNullSafe rather than a direct call,
      // because expectedAgent, unlike callingAgent, carries no @NotNull.
      this.expectedAgent = ObjectTools.transformNullSafe(wae.getExpectedAgent(), Transformation::toIlm);
      this.expectedSar = wae.getExpectedSar();
   }
}
