/*
 * Describes a sensor subscribed to a topic at a message broker. The broker URI, a non-blank topic
 * and the data type are required. The format, the last received value and a process trigger are
 * optional and are validated only when present.
 */
package de.bellero.ilm.model.resourcemodel;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.net.URI;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A sensor receiving values of a topic from a message broker. The last received value and an optional process trigger
 * may be attached.
 */
@XmlType(name = "Sensor")
public class Sensor implements Serializable {

	private static final long	serialVersionUID	= 1L;

	@XmlElement(required = true)
	@NotNull
	public URI					broker;

	@XmlElement(required = true)
	@NotBlank
	public String				topic;

	@XmlElement(required = true)
	@NotNull
	public AdeptDataType		dataType;

	/**
	 * Has no constraint, so any string or null passes.
	 */
	public String				format;

	/**
	 * The last value received, if any; a present value is validated in depth.
	 */
	@Valid
	public Value				value;

	@Valid
	public ProcessTrigger		processTrigger;
}
