/*
 * Holds one typed value of the resource model. Only the type is required, and it decides which of
 * the three holder fields a reader should look at.
 */
package de.bellero.ilm.model.resourcemodel;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.net.URI;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A typed value of the resource model. Depending on {@link #type} the value is held in {@link #value} (as string),
 * {@link #uriValue} ({@link AdeptDataType#URI}) or {@link #udtValue} ({@link AdeptDataType#USERDEFINED}); if all of
 * them are <code>null</code>, the value is the null value of its type.
 */
@XmlType(name = "Value")
public class Value implements Serializable {

	private static final long	serialVersionUID	= 1L;

	@XmlElement(required = true)
	@NotNull
	public AdeptDataType		type;

	/**
	 * The string representation of an integer, float, string, boolean or date value.
	 */
	public String				value;

	/**
	 * Used for URI values. No constraint ties this field to type, so the producer must keep the
	 * two consistent.
	 */
	public URI					uriValue;

	/**
	 * Used for user-defined values and validated in depth when present.
	 */
	@Valid
	public IdentifiedUdtValue	udtValue;
}
