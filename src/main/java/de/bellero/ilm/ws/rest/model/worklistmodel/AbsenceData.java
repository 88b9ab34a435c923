package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.time.Instant;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Request body for marking an agent absent. Only absentee is required and validated in depth. Null
 * from, to or substitutionRule fall back to the server-side behaviour described on each field.
 */
public class AbsenceData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The qualified agent which should be marked as 'absent'
	 */
	@NotNull @Valid
	public QualifiedAgent absentee;
	/**
	 * The start date (inclusive) in seconds since POSIX epoch of the absence period; if <code>null</code> then the
	 * current UTC time is used by the server side
	 */
	public Instant from;
	/**
	 * The end date (inclusive) in seconds since POSIX epoch of the absence period; if <code>null</code> then the
	 * 'absent' state will exist until the {@link WorklistService#cancelAbsence(QualifiedAgent)} is called
	 */
	public Instant to;
	/**
	 * The rule according to which substitution procedure should be activated (if the absentee is responsible for the
	 * handling of worklists of other agents); if <code>null</code> then the default rule (managed by the server side) is
	 * applied
	 */
	public String substitutionRule;

}
