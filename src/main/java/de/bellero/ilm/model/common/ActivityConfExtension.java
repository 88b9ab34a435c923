/*
 * JAXB data holder of two maps from parameter names to the sources of their values: one names
 * activity input parameters, the other process configuration parameters. Bean Validation checks
 * every key and value through the type-use @NotBlank annotations. Each map is written in a wrapper
 * element that may be nil when the map is null.
 */
package de.bellero.ilm.model.common;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Extends an {@link AfConfiguration} of an activity by the sources of the values of its parameters, i.e. holds the
 * fields {@link ActivityConfiguration} adds to {@link AfConfiguration}. Keys are parameter names. Neither keys nor
 * values may be blank.
 */
@XmlType(name = "ActivityConfExtension")
public class ActivityConfExtension implements Serializable {

	private static final long serialVersionUID = 1L;

	/** From which activity input parameter does a parameter get its value. */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotBlank String> fromInputParameter;

	/** From which process configuration parameter does an activity parameter get its value. */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotBlank String> fromProcessConfiguration;

}
