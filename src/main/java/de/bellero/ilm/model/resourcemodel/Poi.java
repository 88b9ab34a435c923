/*
 * Wraps one user-defined value as a point of interest. The value must be present and is validated
 * in depth through @Valid.
 */
package de.bellero.ilm.model.resourcemodel;

import de.bellero.ilm.model.datamanagement.UdtValue;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A point of interest, held as user-defined value.
 */
@XmlType(name = "Poi")
public class Poi implements Serializable {

	private static final long	serialVersionUID	= 1L;

	@XmlElement(required = true)
	@NotNull
	@Valid
	public UdtValue				udtValue;
}
