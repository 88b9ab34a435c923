/*
 * Serializable description of one process-model node, bound to XML through JAXB and to JSON
 * through Jackson, with constraints enforced by Bean Validation. A node carries naming and
 * localisation, an optional nested ExecutableBusinessProcess, system parameter definitions and
 * four maps that link parameter identifiers to data element ids. StructuralNode is the only
 * declared subtype, and Jackson chooses between it and Node by deduction from the properties
 * present.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;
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

@XmlType(name = "Node")
@XmlSeeAlso({StructuralNode.class})

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({@JsonSubTypes.Type(StructuralNode.class)})
public class Node implements Serializable {

	private static final long serialVersionUID = 1L;

	// Set at construction to the runtime class's simple name, so a StructuralNode instance reports
	// "StructuralNode"; anonymous subclasses have an empty simple name and would fail the minimum
	// size of one.
	@Size(min = 1)
	public String subClass = this.getClass().getSimpleName();

	@NotNull
	@XmlElement(required = true)
	public Integer id;

	// General properties
	@NotNull
	@XmlElement(required = true)
	public String name;
	// Keys must contain non-whitespace text and values must not be empty; with the nillable
	// wrapper, a null map is written as a nil XML element instead of being omitted.
	@XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotEmpty String> locName;

	// Optional, unlike name, which is required.
	public String desc;
	@XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotEmpty String> locDesc;

	public UUID iconId;

	@NotNull
	@XmlElement(required = true)
	public String assignmentRule;

	// @Valid makes validation cascade into the nested process, so its own constraints are checked
	// along with the node's.
	@Valid
	public ExecutableBusinessProcess ebp;
	
	public Boolean autoStart;
	public String groupName;
	public String groupExecutionContext;

	// Params
	@XmlElementWrapper(nillable = true)
    public Map<@NotEmpty String, @NotNull @Valid ProcessModelParameter> sysInParams;
	@XmlElementWrapper(nillable = true)
    public Map<@NotEmpty String, @NotNull @Valid ProcessModelParameter> sysOutParams;

	// Parameter connections: parameter identifier -> data element id
	@XmlElementWrapper(nillable = true)
    public Map<@NotEmpty String, @NotNull Integer> inParamConns;
	@XmlElementWrapper(nillable = true)
    public Map<@NotEmpty String, @NotNull Integer> outParamConns;
	// Same identifier-to-data-element-id shape as inParamConns and outParamConns, but for the
	// system parameters; ids may not be null.
	@XmlElementWrapper(nillable = true)
    public Map<@NotEmpty String, @NotNull Integer> sysInParamConns;
	@XmlElementWrapper(nillable = true)
    public Map<@NotEmpty String, @NotNull Integer> sysOutParamConns;

	// Values may be empty strings but not null; keys must not be blank.
	@XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotNull String> userAttributes;
}
