/*
 * Resumed event that adds a notification callback URL, which carries no NotNull constraint.
 */
package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.net.URL;

@JsonSubTypes({})
public class ActivityExecResumedRestData extends ActivityExecResumedData {

	private static final long serialVersionUID = 1L;

	public URL notificationCallback;

}
