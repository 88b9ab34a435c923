/*
 * Names the agents a delegation goes to, with an optional comment. The list must be non-empty, and
 * each agent must be non-null and valid.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

public class DelgRecWithComment implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotEmpty
	public List<@NotNull @Valid QualifiedAgent> recipients;
	public String comment;
}
