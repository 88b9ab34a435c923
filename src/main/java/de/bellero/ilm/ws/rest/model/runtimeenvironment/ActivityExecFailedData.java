/*
 * Execution event reporting a failed activity; only errorCode is required, while the message and
 * state are optional.
 */
package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.NotNull;

@JsonSubTypes({})
public class ActivityExecFailedData extends ActivityExecData {

	private static final long serialVersionUID = 1L;

	@NotNull
	public Long errorCode;
	public String errorMessage;
	public String state;

}
