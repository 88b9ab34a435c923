/*
 * Extends UdtValue with a udtRef string that must not be null. An empty string still passes
 * validation.
 */
package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.datamanagement.UdtValue;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@JsonSubTypes({})
@XmlType(name = "IdentifiedUdtValue")
@XmlSeeAlso({})
public class IdentifiedUdtValue extends UdtValue {
	private static final long	serialVersionUID	= 1L;

	@XmlElement(required = true)
	@NotNull
	public String				udtRef;
}
