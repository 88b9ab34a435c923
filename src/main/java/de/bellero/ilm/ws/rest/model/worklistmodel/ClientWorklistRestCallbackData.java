/*
 * REST variant of the callback registration: the base fields plus a required worklistCallback URL,
 * whose presence lets Jackson deduce this subtype.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.net.URL;

import javax.validation.constraints.NotNull;

@JsonSubTypes({})
public class ClientWorklistRestCallbackData extends ClientWorklistCallbackData {

	private static final long serialVersionUID = 1L;

	@NotNull
	public URL worklistCallback;
}
