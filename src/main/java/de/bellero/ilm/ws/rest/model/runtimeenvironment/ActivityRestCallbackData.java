/*
 * Callback data requiring a notification URL; Jackson parses it as java.net.URL, so a malformed
 * URL fails deserialization.
 */
package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.net.URL;

import javax.validation.constraints.NotNull;

@JsonSubTypes({})
public class ActivityRestCallbackData extends ActivityCallbackData {

	private static final long serialVersionUID = 1L;

	@NotNull
	public URL notificationCallback;

}
