package de.bellero.ilm.model.datamanagement;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.model.resourcemodel.IdentifiedUdtValue;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Jackson tells UdtValue and IdentifiedUdtValue apart by the properties present. value is Base64
 * text that Transformation.fromIlm decodes into the UDT's bytes. udtName is required, value is
 * not.
 */
@XmlType(name = "UdtValue")
@XmlSeeAlso({ IdentifiedUdtValue.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({ @JsonSubTypes.Type(IdentifiedUdtValue.class) })
public class UdtValue implements Serializable
	{

	private static final long	serialVersionUID	= 1L;

	/** Concrete type of this object for deserialization (can be set to a shorter name for better readability) */
	@Size(min = 1)
	public String				subClass			= getClass().getSimpleName();

	/** Base64-encoded binary value of the UDT. */
	public String				value;

	/** Name of the user-defined type of the value. */
	@NotNull
	@XmlElement(required = true)
	public String				udtName;

	}
