/*
 * Exception that can be built from the adept2 exception of the same simple name and registers its
 * two subclasses for JAXB and Jackson; Jackson picks the concrete class by type name read from an
 * existing subClass property.
 */
package de.bellero.ilm.base.configuration;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.base.service.ServiceNotKnownException;
import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AbortServiceException")
@XmlSeeAlso({
		ConfigurationException.class,
		ServiceNotKnownException.class
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass")
@JsonSubTypes({
	@JsonSubTypes.Type(ConfigurationException.class),
	@JsonSubTypes.Type(ServiceNotKnownException.class)
})
public class AbortServiceException extends IlmException {
	/** Version for serialization */
	private static final long serialVersionUID = 1L;

	public AbortServiceException() {
		super();
	}

	// Passes the wrapped adept2 exception to the IlmException constructor unchanged.
	public AbortServiceException(@NotNull de.bellero.adept2.base.configuration.AbortServiceException ase) {
		super(ase);
	}
}
