package de.bellero.ilm.model.common;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The ILM counterpart of the AdeptFlex view of the configuration of an activity.
 */
@XmlType(name = "ActivityConfiguration")
@XmlSeeAlso({})
@JsonSubTypes({})
public class ActivityConfiguration extends AfConfiguration {
	// Extends the inherited values with the source of each activity parameter's value. Keys are
	// parameter names. Neither keys nor values may be blank.
	private static final long serialVersionUID = 1L;

	/** From which activity input parameter does a parameter get its value. */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotBlank String> fromInputParameter;
	
	/** From which process configuration parameter does an activity parameter get its value. */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotBlank String> fromProcessConfiguration;

}
