/*
 * Names a process template by a required process type string and an optional version string. The
 * version may be null.
 */
package de.bellero.ilm.model.resourcemodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@JsonSubTypes({})
@XmlType(name = "TemplFromProcessType")
@XmlSeeAlso({})
public class TemplFromProcessType extends ProcessTemplateRef {

	private static final long	serialVersionUID	= 1L;

	@XmlElement(required = true)
	@NotNull
	public String				type;

	public String				version;
}
