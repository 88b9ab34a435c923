/*
 * Base shape of a worklist exchanged over REST, holding its id, agent, revision and user
 * attributes. Each subclass stores its items in a field of its own and exposes it through the two
 * abstract accessors. Jackson deduces the subclass from which properties are present, and JAXB
 * learns the subclasses from XmlSeeAlso.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/** @see de.bellero.adept2.model.worklistmodel.Worklist */
@XmlType(name = "Worklist")
@XmlSeeAlso({
	AdminWorklist.class, ClientWorklist.class, PlainWorklist.class
})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({
	@JsonSubTypes.Type(value = AdminWorklist.class),
	@JsonSubTypes.Type(value = ClientWorklist.class),
	@JsonSubTypes.Type(value = PlainWorklist.class)
})
public abstract class Worklist<T extends WorklistItem> implements Serializable {
	private static final long serialVersionUID = 1L;

	// Filled from the runtime class at construction, for example PlainWorklist, so every
	// serialized instance names its concrete type; Size(min = 1) rejects an empty name but not
	// null.
	@Size(min = 1)
	public String subClass = getClass().getSimpleName();


	@NotNull
	@XmlElement(required = true)
	public UUID                    id;

	@NotNull
	@XmlElement(required = true)
	@Valid
	public QualifiedAgent          agent;

	@NotNull
	@XmlElement(required = true)
	@Valid
	public WorklistRevision        revision;

	// The nillable wrapper lets XML mark a null map as nil, keeping it apart from an empty map.
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotNull String> userAttributes;


	/* **********************  ->  REST-DTO-Utilities  *******************************************************************/

	@XmlTransient
	@JsonIgnore
	public abstract List<@Valid T> getItemsFlatAbstract();

	// Excluded from XML and JSON binding like the getter, so items travel only through the
	// subclass field and not a second time as a property.
	@XmlTransient
	@JsonIgnore
	public abstract void setItemsFlatAbstract(List<@Valid T> itemsFlat);

}
