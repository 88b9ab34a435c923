/*
 * Extends LightWeightProcess with a template and a template UUID; validation cascades into templ
 * when it is set.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.UUID;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EmbeddedProcess")
@XmlSeeAlso({})
@JsonSubTypes({})
public class EmbeddedProcess extends LightWeightProcess
{
	private static final long serialVersionUID = 1L;

	@Valid
	public Template templ;

	public UUID templId;
}
