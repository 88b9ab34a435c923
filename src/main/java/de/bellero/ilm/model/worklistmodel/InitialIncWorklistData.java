package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/** @see ClientWorklist
 * @see AdminWorklist */
@XmlType(name = "IncWorklistData")
@XmlSeeAlso({
	// The class is abstract, so XML binding learns its concrete forms only from this list. A new
	// subclass has to be added here and to JsonSubTypes.
	InitialIncAdminWorklistData.class, InitialIncClientWorklistData.class
})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({
	// With deduction, Jackson chooses the subtype from which of its own properties appear in the
	// payload, for example awItems for the admin variant or clientWorklistId, wuConf and cwItems
	// for the client variant.
	@JsonSubTypes.Type(value = InitialIncAdminWorklistData.class),
	@JsonSubTypes.Type(value = InitialIncClientWorklistData.class)
})
public abstract class InitialIncWorklistData<T extends WorklistItem>
		extends AbstractIncWorklistData<T> {
	private static final long serialVersionUID = 1L;


	/** Unique identifier of the given worklist.
	 * 
	 * @see InitialIncAdminWorklistData#awItems
	 * @see InitialIncClientWorklistData#cwItems */
	@NotNull
	@XmlElement(required = true)
	public UUID                    worklistId;

	/** Information about the agent for which the given worklist data is being returned.
	 * 
	 * @see #worklistId
	 * @see InitialIncAdminWorklistData#awItems
	 * @see InitialIncClientWorklistData#cwItems */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public QualifiedAgent          agent;

	/** The revision of the given worklist data.
	 * 
	 * @see #worklistId
	 * @see InitialIncAdminWorklistData#awItems
	 * @see InitialIncClientWorklistData#cwItems*/
	@NotNull
	@XmlElement(required = true)
	@Valid
	public WorklistRevision        revision;

	/** Additional user-defined attributes describing the given worklist.
	 * 
	 * @see #worklistId
	 * @see InitialIncAdminWorklistData#awItems
	 * @see InitialIncClientWorklistData#cwItems */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotNull String> userAttributes;

}
