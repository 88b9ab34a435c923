/*
 * Execution event carrying a required Long timeout, the property that lets deduction choose this
 * subtype.
 */
package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.NotNull;

@JsonSubTypes({})
public class ActivityExecSuspendedData extends ActivityExecData {

	private static final long serialVersionUID = 1L;

	@NotNull
	public Long timeout;

}
