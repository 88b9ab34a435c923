/*
 * Subtype of AbortServiceException that adds no state and wraps the adept2 configuration exception
 * of the same simple name; its empty XmlSeeAlso and JsonSubTypes lists declare no further
 * subtypes.
 */
package de.bellero.ilm.base.configuration;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ConfigurationException")
@XmlSeeAlso({
})
@JsonSubTypes({
})
public class ConfigurationException extends AbortServiceException {
	/** Version for serialization */
	private static final long serialVersionUID = 1L;

	public ConfigurationException() {
		super();
	}

	public ConfigurationException(@NotNull de.bellero.adept2.base.configuration.ConfigurationException ce) {
		super(ce);
	}
}
