/*
 * Describes one worklist entry: the referenced activity, title and description in plain and
 * localized form, process context, state, priority, dates, and assignment, delegation and enquiry
 * details. Fields marked NotNull and required must be set to pass validation and the XML schema;
 * the others may stay null. Jackson deduces whether an administrative or client item is meant from
 * the properties present.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.execution.Enquiry;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.PositiveOrZero;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "WorklistItem")
@XmlSeeAlso({
	AdministrativeWorklistItem.class, ClientWorklistItem.class
})
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({
	@JsonSubTypes.Type(value = AdministrativeWorklistItem.class),
	@JsonSubTypes.Type(value = ClientWorklistItem.class)
})
public class WorklistItem implements Serializable {
	private static final long serialVersionUID = 1L;

	// Set to the runtime class name at construction, for example ClientWorklistItem, so serialized
	// data names its concrete type; an empty name fails Size(min = 1).
	@Size(min = 1)
	public String subClass = getClass().getSimpleName();


	@NotNull
	@XmlElement(required = true)
	public UUID                      id;

	@NotNull
	@XmlElement(required = true)
	public String                    title;

	// Keys must not be blank and values not empty; the map itself is optional, unlike title.
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotEmpty String> locTitle;

	public String                    desc;

	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotEmpty String> locDesc;

	public String                    processType;

	public String                    processTemplateVersion;

	/** The procTemplate name this worklistItem belongs to. */
	public String                    processTemplateName;

	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotEmpty String> locProcessTemplateName;

	public String                    processInstanceName;

	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotEmpty String> locProcessInstanceName;

	// Valid cascades validation into the reference, so its own constraints are checked as part of
	// this item.
	@NotNull
	@XmlElement(required = true)
	@Valid
	public ActivityReference         actRef;

	public UUID                      iconId;

	public UUID                      groupId;

	// Required; the type is the adept2 state enum, shared with InvalidWorklistItemStateException.
	@NotNull
	@XmlElement(required = true)
	public WorklistConstants.WorklistItemState state;

	@NotNull
	@XmlElement(required = true)
	public Integer                   priority;

	@NotNull
	@XmlElement(required = true)
	public Long                      complexity;

	@NotNull
	@XmlElement(required = true)
	public Instant                   activationDate;

	// Optional, unlike activationDate, so it may be null while the item is unassigned.
	public Instant                   assignmentDate;

	public Instant                   escalationDate;

	/** Contains the deadline until when a work item must be processed. */
	public Instant                   dueDate;

	// May be null; when set, Valid checks the agent's own constraints as well.
	@Valid
	public QualifiedAgent            assignedAgent;

	// Required and PositiveOrZero: 0 passes, while -1 fails validation.
	@NotNull
	@XmlElement(required = true)
	@PositiveOrZero
	public Integer                   currentEscalationLevel;

	@Valid
	public Delegation                currentDelegation;

	@Valid
	public Enquiry                   currentEnquiry;

	@Valid
	public Enquiry                   repliedEnquiry;

	// Required like the escalation level; 0 is allowed, negative values are rejected.
	@NotNull
	@XmlElement(required = true)
	@PositiveOrZero
	public Integer                   currentDelegationLevel;

	// Keys must not be blank and values not null; a null map is written as nil rather than as an
	// empty wrapper.
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, @NotNull String> userAttributes;

}
