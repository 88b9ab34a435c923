/*
 * Base data type for a named, typed parameter, serialised via JAXB and Jackson with ParameterValue
 * and ProcessModelParameter as its known subtypes. Jackson deduces the subtype from the properties
 * present, using the resolver named in JsonTypeResolver.
 */
package de.bellero.ilm.model.common;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.model.processmodel.ProcessModelParameter;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="SimpleParameter")
@XmlSeeAlso({ParameterValue.class, ProcessModelParameter.class})
@JsonTypeInfo(use=JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class) @JsonSubTypes({@JsonSubTypes.Type(ParameterValue.class), @JsonSubTypes.Type(ProcessModelParameter.class)})
public class SimpleParameter implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	// Initialised from getClass() at construction, so each subclass records its own simple name
	// without overriding; @Size(min=1) rejects an empty value set during deserialisation.
	@Size(min=1) public String subClass = getClass().getSimpleName();
	
	@NotEmpty @XmlElement(required=true)
	public String name;
	@NotNull @XmlElement(required=true)
	public ProcessConstants.AdeptDataType type;
	
	public String udtName;
}
