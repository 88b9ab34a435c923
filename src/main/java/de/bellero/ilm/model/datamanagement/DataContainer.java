package de.bellero.ilm.model.datamanagement;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.model.common.ParameterValue;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/** Superclass of all Classes that handle data */
@XmlType(name = "DataContainer")
@XmlSeeAlso({ ActivityDataContainer.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({ @JsonSubTypes.Type(ActivityDataContainer.class) })
public class DataContainer implements Serializable
	{

	// subClass starts as the runtime class's simple name, e.g. "ReadingDataContainer" for that
	// subclass, so every instance carries its concrete type. values and outputValues are null, not
	// empty, when the source has no parameters of that kind.
	private static final long					serialVersionUID	= 1L;

	/** Concrete type of this object for deserialization (can be set to a shorter name for better readability) */
	@Size(min = 1)
	public String								subClass			= getClass().getSimpleName();

	/** List of updated parameters. */
	public List<@NotNull @Valid ParameterValue>	values;

	/** Output parameters. */
	public List<@NotNull @Valid ParameterValue>	outputValues;

	/** User attributes. Can be null if there are none. */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotNull String> userAttributes;

	}
