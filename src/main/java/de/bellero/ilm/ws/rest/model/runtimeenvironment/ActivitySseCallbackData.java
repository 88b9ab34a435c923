/*
 * Callback data requiring the UUID of an SSE connection; a string that is not a UUID fails
 * deserialization.
 */
package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.UUID;

import javax.validation.constraints.NotNull;

@JsonSubTypes({})
public class ActivitySseCallbackData extends ActivityCallbackData {

	private static final long serialVersionUID = 1L;

	@NotNull
	public UUID sseConn;

}
