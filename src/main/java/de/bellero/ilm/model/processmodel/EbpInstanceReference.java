/*
 * Identifies one instance of an EBPType process by its ids, node and iteration, together with the
 * URIs of the managers that handle it.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.bellero.adept2.model.globals.EBPType;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unknown JSON properties are skipped instead of failing deserialisation, so extra fields in the
 * input do not stop it being read.
 */
@XmlType(name = "EbpInstanceReference")
@JsonIgnoreProperties(ignoreUnknown = true)
public class EbpInstanceReference implements Serializable
{
	private static final long serialVersionUID = 1L;
	@NotNull @XmlElement(required = true) public EBPType type;
	@NotNull @XmlElement(required = true) public UUID instanceId;
	@NotNull @XmlElement(required = true) public UUID instanceLogId;
	@NotNull @XmlElement(required = true) public UUID baseTemplateId;
	@NotNull @XmlElement(required = true) public Integer nodeId;
	@NotNull @XmlElement(required = true) public Integer nodeIteration;
	/**
	 * A required list of non-null URIs; runtimeManagerUris has the same element rule but may be
	 * absent.
	 */
	@NotNull @XmlElement(required = true) public List<@NotNull URI> executionManagerUris;
	public List<@NotNull URI> runtimeManagerUris;
}
