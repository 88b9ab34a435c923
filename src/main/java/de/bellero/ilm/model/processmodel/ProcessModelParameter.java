/*
 * Serializable process-model parameter that extends SimpleParameter with localised texts, an
 * identifier id, three required flags, an optional default value and configuration, and user
 * attributes. For JSON, Jackson chooses between this class and AccessedProcessModelParameter by
 * deduction from the properties present. The constraints are enforced through Bean Validation and
 * JAXB's required markers.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.common.ActivityConfiguration;
import de.bellero.ilm.model.common.SimpleParameter;

import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ProcessModelParameter")
@XmlSeeAlso({AccessedProcessModelParameter.class})

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({@JsonSubTypes.Type(value = AccessedProcessModelParameter.class)})
public class ProcessModelParameter extends SimpleParameter {

	private static final long serialVersionUID = 1L;

	@XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotEmpty String> locName;

	// Required here, unlike Node's desc, so a parameter without a description fails validation.
	@NotNull
    @XmlElement(required = true)
	public String desc;
	@XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotEmpty String> locDesc;

	public UUID identifierId;

	// Properties
	@NotNull
	@XmlElement(required = true)
	public Boolean optional;

	@NotNull
	@XmlElement(required = true)
	public Boolean virtual;

	@NotNull
	@XmlElement(required = true)
	public Boolean failure;

	// Kept as a string regardless of the parameter's declared type.
	public String defaultValue;

	// @Valid makes validation cascade into the configuration when one is present.
	@Valid
	public ActivityConfiguration conf;
	
	
	@XmlElementWrapper(nillable = true)
    public Map<@NotBlank String, @NotNull String> userAttributes;
}
