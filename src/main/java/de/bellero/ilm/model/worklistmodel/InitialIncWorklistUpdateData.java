/*
 * Extends the paged update data with the fields only the first response of an incremental worklist
 * update carries: the worklist, source and target revisions, highest priority and user attributes.
 * IncWorklistUpdateHandler.init fills them from the IncrementalWorklistUpdate through
 * initDataCreator. Later pages returned by getNext and getPrevious come from dataCreator and hold
 * only the base fields.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/** @see IncrementalWorklistUpdate */
@XmlType(name = "InitialIncWorklistUpdateData")
@XmlSeeAlso({})
@JsonSubTypes({})
public class InitialIncWorklistUpdateData extends IncWorklistUpdateData {
	// Java serialization rejects streams written with a different value, so changing it stops data
	// serialized by this class from being read back.
	private static final long serialVersionUID = 1L;


	/** @see IncrementalWorklistUpdate#getWorklistID() */
	@NotNull
	@XmlElement(required = true)
	public UUID                     worklistId;

	/** @see IncrementalWorklistUpdate#getSourceRevision() */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public WorklistRevision         sourceRevision;

	/** @see IncrementalWorklistUpdate#getTargetRevision() */
	@NotNull
	@XmlElement(required = true)
	@Positive
	public Long                     targetRevision;

	/** @see IncrementalWorklistUpdate#getMaxPriority() */
	@NotNull
	@XmlElement(required = true)
	public Integer                  maxPriority;

	/** User-defined attributes of the incremental worklist update. */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotNull String> userAttributes;

}
