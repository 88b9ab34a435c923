/*
 * Serializable record of one agent's absence: an optional period given by two Instants, the absent
 * QualifiedAgent, and an optional substitution rule string. Only the absentee is required. It is
 * validated in depth and is mandatory in XML, while the period bounds and the rule may each be
 * null.
 */
package de.bellero.ilm.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.time.Instant;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Object representation of an {@link de.bellero.adept2.model.worklistmodel.AbsenceInformation AbsenceInformation}.
 */
// @formatter:off
@XmlType(name = "AbsenceInformation")
// @formatter:on
public class AbsenceInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * @see de.bellero.adept2.model.worklistmodel.AbsenceInformation#getFromDate()
	 */
	public Instant fromDate;

	/**
	 * @see de.bellero.adept2.model.worklistmodel.AbsenceInformation#getToDate()
	 */
	public Instant toDate;

	/**
	 * @see de.bellero.adept2.model.worklistmodel.AbsenceInformation#getAbsentee()
	 */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public QualifiedAgent absentee;

	/**
	 * @see de.bellero.adept2.model.worklistmodel.AbsenceInformation#getSubstitutionRule()
	 */
	public String substitutionRule;
}
