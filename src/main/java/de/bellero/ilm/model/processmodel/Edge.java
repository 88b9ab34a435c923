/*
 * Describes a process graph edge by its EdgeType, code and user attributes. StructuralEdge is
 * registered as its one listed subtype, and Jackson deduces the type from the property names.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Edge")
@XmlSeeAlso(
{ StructuralEdge.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes(
{ @JsonSubTypes.Type(StructuralEdge.class) })
public class Edge implements Serializable
{
	private static final long serialVersionUID = 1L;
	// Set from the runtime class, so a StructuralEdge carries "StructuralEdge" here; an empty
	// string fails @Size(min = 1).
	@Size(min = 1) public String subClass = getClass().getSimpleName();
	@NotNull @XmlElement(required = true) public ProcessConstants.EdgeType type;
	// A boxed Long with @NotNull, so a missing edge code fails validation rather than being read
	// as 0.
	@NotNull @XmlElement(required = true) public Long edgeCode;
	@XmlElementWrapper(nillable = true) public Map<@NotBlank String, @NotNull String> userAttributes;
}
