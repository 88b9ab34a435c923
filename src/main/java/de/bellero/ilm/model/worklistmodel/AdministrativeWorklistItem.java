/*
 * Worklist item carrying administrative data. It requires a non-empty list of worklist UUIDs
 * without null entries and a non-null staff assignment rule string, and JAXB also marks both as
 * mandatory elements. Three handling procedure ids for escalation, distribution and delegation are
 * optional. Each entry of the optional delegation history is validated in depth, and the optional
 * attached input data context is validated when present. The fields are public and unguarded, so
 * these rules hold only after Bean Validation has been run on the object.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.model.execution.InputDataContext;

import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Object representation of an {@link de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem
 * AdministrativeWorklistItem}.
 */
// @formatter:off
@XmlType(name = "AdministrativeWorklistItem")
// if there is any subclass of this class, it must be referenced here
@XmlSeeAlso({ })
// in case of inheritance, any subclasses need to be referenced here to work properly with this ObjectMapper
@JsonSubTypes({ })
// @formatter:on
public class AdministrativeWorklistItem extends WorklistItem {

	private static final long serialVersionUID = 1L;

	/**
	 * @see de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem#getWorklistIds()
	 */
	@NotEmpty
	@XmlElement(required = true)
	public List<@NotNull UUID> worklistIds;

	/**
	 * @see de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem#getStaffAssignmentRule()
	 */
	@NotNull
	@XmlElement(required = true)
	public String staffAssignmentRule;

	/**
	 * @see de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem#getEscalationHandlingProcedureId()
	 */
	public String escalationHandlingProcedureId;

	/**
	 * @see de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem#getDistributionHandlingProcedureId()
	 */
	public String distributionHandlingProcedureId;

	/**
	 * @see de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem#getDelegationHandlingProcedureId()
	 */
	public String delegationHandlingProcedureId;

	/**
	 * @see de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem#getDelegationHistory()
	 */
	public List<@NotNull @Valid Delegation> delegationHistory;

	/**
	 * @see de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem#getAttachedInputDataContext()
	 */
	@Valid
	public InputDataContext attachedDataContext;
}
