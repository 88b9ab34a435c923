package de.bellero.ilm.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * An activity instance or template and its state or a simple state. The value of {@link #subClass} indicates which one is returned.
 */
@XmlType(name = "ActivityState")
@XmlSeeAlso(ActivityWithActState.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({
	// Deduction picks the subtype from the fields present, so every subclass must be listed here.
	// ActivityWithActState is recognised by its extra activity field; JSON without that field is
	// read as a plain ActivityState.
	@JsonSubTypes.Type(ActivityWithActState.class)
})
public class ActivityState implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The class name of this instance. Subclasses should not change the default value.
	 */
	@Size(min = 1)
	public String subClass = getClass().getSimpleName();

	/**
	 * The state this node or activity is in.
	 */
	@NotNull
	@XmlElement(required = true)
	public de.bellero.adept2.model.runtimeenvironment.ActivityState.State state;

	/**
	 * The signal that was produced by the last performed step of the node or activity.
	 */
	public Integer lastSignal;
}
