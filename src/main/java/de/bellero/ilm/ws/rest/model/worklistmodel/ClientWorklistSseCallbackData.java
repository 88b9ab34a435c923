/*
 * Server-sent-events variant of the callback registration; Jackson deduces this subtype from the
 * required sseConn UUID.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.UUID;

import javax.validation.constraints.NotNull;

@JsonSubTypes({})
public class ClientWorklistSseCallbackData extends ClientWorklistCallbackData {

	private static final long serialVersionUID = 1L;

	@NotNull
	public UUID sseConn;
}
