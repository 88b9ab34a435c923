/*
 * Holds the attributes of a data element as a serialisable bean bound to JSON and XML, with
 * validation constraints marking which fields are mandatory.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DataElement")
public class DataElement implements Serializable
{
	private static final long serialVersionUID = 1L;
	@NotNull @XmlElement(required = true) public Integer id;
	@NotNull @XmlElement(required = true) public String name;
	/**
	 * Localised names need a non-blank key and non-empty text, and a null map is written as a nil
	 * wrapper element in XML; locDesc follows the same rules.
	 */
	@XmlElementWrapper(nillable = true) public Map<@NotBlank String, @NotEmpty String> locName;
	@NotNull @XmlElement(required = true) public String desc;
	@XmlElementWrapper(nillable = true) public Map<@NotBlank String, @NotEmpty String> locDesc;
	@NotNull @XmlElement(required = true) public ProcessConstants.AdeptDataType type;
	public String udtName;
	public UUID iconId;
	@NotNull @XmlElement(required = true) public UUID identifierId;
	public Boolean virtual;
	public Boolean publicDe;
	@XmlElementWrapper(nillable = true) public Map<@NotBlank String, @NotNull String> userAttributes;
}
