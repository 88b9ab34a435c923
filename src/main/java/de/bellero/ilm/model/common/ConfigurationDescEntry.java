package de.bellero.ilm.model.common;

import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Provides some information about a possible configuration.
 */
@XmlType(name="ConfigurationDescEntry")
public class ConfigurationDescEntry implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * The name with which the configuration can be identified.
	 */
	@NotNull @XmlElement(required=true)
	public String name;
	/**
	 * The description out of the factory.
	 */
	@NotNull @XmlElement(required=true)
	public String desc;
	/**
	 * The descriptions for additional languages, maps from the language code to the specific description.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotEmpty String> locDesc;
	/**
	 * The expected datatype of a configuration value.
	 */
	@NotNull @XmlElement(required=true)
	public ProcessConstants.AdeptDataType type;
	/**
	 * Flag indicating whether this is an optional configuration.
	 */
	@NotNull @XmlElement(required=true)
	public Boolean optional;
	/**
	 * The restrictions that can be applied to a value of this configuration.
	 */
	public List<@NotNull String> restrictions;
	/**
	 * Additional attributes, maps attribute names to values.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotNull String> userAttributes;
}
