package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * An element of a client worklist. It contains basic information about the current worklist item. 
 */
@XmlType(name = "ClientWorklistItem")
@XmlSeeAlso({})
@JsonSubTypes({})
public class ClientWorklistItem extends WorklistItem {

	// worklistId and indPriority are required. The display fields and dates may be null;
	// indEscalationDate is null until escalation. Keys of indUserAttributes must not be blank,
	// while its values carry no constraint. The wrapper is nillable so that XML can express a null
	// map.
	private static final long serialVersionUID = 1L;

	/**
	 * Contains the {@link QualifiedAgent}s of substitutions that were performed.
	 */
	public List<@NotNull @Valid QualifiedAgent> substitutedFrom;
		
	/**
	 * The ID of the client worklist this client worklist item belongs to.
	 */
	@NotNull
	@XmlElement(required = true)
	public UUID worklistId;
	
	/**
	 * The title of this work item to be displayed in the client worklist.
	 */
	public String indTitle;

	/**
	 * The description of this work item to be presented to the user in the client worklist.
	 */
	public String indDescription;

	/**
	 * The priority of the work item.
	 */
	@NotNull
	@XmlElement(required = true)
	public Integer indPriority;
	
	/**
	 * The due date of the work item to be presented to the user in the client worklist.
	 */
	public Instant indDueDate;
	
	/**
	 * The ID of the escalation process of the respective work item.
	 */
	public String indEscalationProcId;
	
	/**
	 * The resubmission date (the earliest / latest distribution date depending on how the resubmission date 
	 * was specified).
	 */
	public Instant resubmissionDate;

	/**
	 * The escalation date of this work item to be presented to the user in the client worklist. This indicates the
	 * time when the execution of the escalation process of this work item was triggered. If the work item has not yet
	 * been escalated, the field is {@code null}.
	 */
	public Instant indEscalationDate;
	
	/**
	 * The URIs of the UserTypeAttributes and their sent values.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, String> indUserAttributes;
}
