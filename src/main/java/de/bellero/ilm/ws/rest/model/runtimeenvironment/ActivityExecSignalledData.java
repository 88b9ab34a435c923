/*
 * Execution event carrying a required integer signal, whose presence lets deduction choose this
 * subtype.
 */
package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.NotNull;

@JsonSubTypes({})
public class ActivityExecSignalledData extends ActivityExecData {

	private static final long serialVersionUID = 1L;

	@NotNull
	public Integer signal;

}
