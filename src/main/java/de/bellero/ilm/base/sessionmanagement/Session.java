/*
 * Describes a session by its mandatory UUID, a non-empty list of caller URIs, optional string
 * attributes and an optional parent session, as a serializable object bound to XML by JAXB and to
 * JSON by Jackson. A child session nests its parent, and the @Valid on parentSession makes
 * validation descend through that chain. SessionToken is the registered subtype that adds the
 * token bytes.
 */
package de.bellero.ilm.base.sessionmanagement;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Jackson deduces the subtype from which properties are present instead of reading a type id;
 * subClass defaults to the runtime simple name, so a SessionToken starts with subClass
 * "SessionToken".
 */
@XmlType(name = "Session")
@XmlSeeAlso({ SessionToken.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes(value = { @JsonSubTypes.Type(SessionToken.class) })
public class Session implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * The deductible subclass of this session. Must be the absolute or relative name of the subclass. A relative name
    * yields the full name by prefixing with the package of this class {@link #getClass()#getPackage)}. The default
    * value is the name of this class.
    */
   @Size(min = 1)
   public String subClass = getClass().getSimpleName();

   /** The unique identifier of this session. Mandatory. */
   @NotNull
   @XmlElement(required = true)
   public UUID sessionId;

   /** The caller URIs on this session. Mandatory. */
   @NotEmpty
   @XmlElement(required = true)
   public List<@NotNull URI> callerUris;

   /** The attributes of this session, if any. */
   @XmlElementWrapper(nillable = true)
   public Map<@NotBlank String, String> attributes;

   /** The corresponding parent session, if this is a child session. */
   @Valid
   public Session parentSession;

}
