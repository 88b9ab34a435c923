/*
 * Holds a mandatory agent ID and the ID of the org position that agent takes on, as a serializable
 * transfer object bound to XML by JAXB and to JSON by Jackson. Its subClass field defaults to the
 * runtime class's simple name, so a QualifiedAgent instance starts with subClass "QualifiedAgent".
 */
package de.bellero.ilm.base.sessionmanagement;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * QualifiedAgent is listed for both binders so either may meet it where this type is declared;
 * Jackson deduces the subtype from which properties are present rather than from a type id, and
 * unknown properties are skipped instead of failing.
 */
@XmlType(name = "QualifiedAgentIds")
@XmlSeeAlso({ QualifiedAgent.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes(value = { @JsonSubTypes.Type(QualifiedAgent.class) })
@JsonIgnoreProperties(ignoreUnknown = true)
public class QualifiedAgentIds implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * The deductible subclass of this qualified agent data. Must be the absolute or relative name of the subclass. A
    * relative name yields the full name by prefixing with the package of this class {@link #getClass()#getPackage)}.
    * The default value is the name of this class.
    */
   @Size(min = 1)
   public String subClass = getClass().getSimpleName();

   /** The ID of the agent. Mandatory. */
   @NotNull
   @XmlElement(required = true)
   public Long agentId;

   /** The ID of the org position the agent takes on (e.g. through assignment). Mandatory. */
   @NotNull
   @XmlElement(required = true)
   public Long orgPosId;

}
