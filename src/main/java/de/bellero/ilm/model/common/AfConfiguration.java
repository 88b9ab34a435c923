package de.bellero.ilm.model.common;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The ILM counterpart of the AdeptFlex view of a configuration.
 */
@XmlType(name = "AfConfiguration")
@XmlSeeAlso({ ActivityConfiguration.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({
	// The JSON subtype is deduced from the properties present, so a subclass needs a
	// distinguishing property. New subclasses must be listed here and in XmlSeeAlso.
	@JsonSubTypes.Type(ActivityConfiguration.class),
})
public class AfConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;
	
	// Set from the runtime class, so each subclass reports its own simple name without assigning
	// it.
	@Size(min = 1) // subclasses present as non-null and non-empty
	public String subClass = getClass().getSimpleName();
	
	/** The configuration values mapped by their names. */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, String> values;
	
	/** Which values are fixed. */
	public List<@NotBlank String> fixed;
	
	/** Which values originate from which source. */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotBlank String> sourceOrigins;

}
