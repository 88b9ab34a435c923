package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/** @see IncrementalWorklistUpdate */
@XmlType(name = "IncWorklistUpdateData")
@XmlSeeAlso({InitialIncWorklistUpdateData.class})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({
		// Jackson picks the subtype by deduction, i.e. from which properties are present; the
		// extra fields of InitialIncWorklistUpdateData (such as worklistId or targetRevision) are
		// what set it apart from this base type.
		@JsonSubTypes.Type(value = InitialIncWorklistUpdateData.class)
})
public class IncWorklistUpdateData implements Serializable {
	private static final long serialVersionUID = 1L;

	// Defaults to the runtime class's simple name, so a subclass instance reports its own name
	// (for example "InitialIncWorklistUpdateData"); it must not be empty.
	@Size(min = 1)
	public String subClass = getClass().getSimpleName();


	/** Unique identifier of an incremental worklist update. */
	public UUID                        incUpdId;

	/** Remaining alive time of the incremental worklist update with the given {@link #incUpdId}; 0 if it is closed. */
	@NotNull
	@XmlElement(required = true)
	public Long                        remAliveTime;

	/** Indicates whether this incremental worklist update is closed. */
	@NotNull
	@XmlElement(required = true)
	public Boolean                     closed;

	/** The worklist item updates of this incremental worklist update. */
	public List<@NotNull @Valid ClientWorklistItemUpdate> itemUpdates;
}
