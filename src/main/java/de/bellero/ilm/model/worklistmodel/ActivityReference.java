/*
 * Abstract serializable reference to an activity. It holds a required reference type, an optional
 * map of non-blank keys to non-null user attribute values, and a subClass string filled with the
 * runtime class's simple name. The concrete subtypes are AfInstanceReference and GroupReference.
 * Jackson has no type id to read, so it deduces the subtype from the properties present, using
 * MostCommonTypeResolverBuilder. JAXB learns the subtypes from XmlSeeAlso.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Object representation of an {@link de.bellero.adept2.model.worklistmodel.ActivityReference ActivityReference}.
 */
// @formatter:off
@XmlType(name = "ActivityReference")
// in case of inheritance, any subclasses need to be referenced here as well
@XmlSeeAlso({
	// Any new subclass must be added here and also to JsonSubTypes below, because JAXB binds only
	// the listed types.
	AfInstanceReference.class,
	GroupReference.class
	})
// in case of inheritance, any subclasses need to be referenced here to work properly with this ObjectMapper
@JsonTypeInfo(
	use = JsonTypeInfo.Id.DEDUCTION
	)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({
	// Deduction can only pick a listed subtype, so an unlisted subclass cannot be produced from
	// JSON.
	@JsonSubTypes.Type(value = AfInstanceReference.class),
	@JsonSubTypes.Type(value = GroupReference.class)
	})
// @formatter:on
public abstract class ActivityReference implements Serializable {

	private static final long serialVersionUID = 1L;

	/** filled automatically with the {@link #getClass()}'s {@link Class#getSimpleName()} */
	@Size(min = 1)
	public String subClass = this.getClass().getSimpleName();

	/**
	 * @see de.bellero.adept2.model.worklistmodel.ActivityReference#getActivityReferenceType()
	 */
	@NotNull
	@XmlElement(required = true)
	public ActivityReferenceType refType;

	/**
	 * @see de.bellero.adept2.model.worklistmodel.ActivityReference#getUserAttributes()
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotNull String> userAttributes;
}
