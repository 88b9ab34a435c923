/*
 * Pairs a worklist item ID with a list of QaAssessment weights, each non-null and validated.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class Assessment {

	private static final long serialVersionUID = 1L;

	@NotNull
	public UUID itemId;
	public List<@NotNull @Valid QaAssessment> weights;
}
