/*
 * Agent request that also requires from and to values; it declares no subtypes of its own.
 */
package de.bellero.ilm.ws.rest.core.logmanager.logs;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.NotNull;

@JsonSubTypes({})
public class AgentWithTime extends AgentLocales {

	private static final long serialVersionUID = 1L;

	@NotNull
	public Long from;
	@NotNull
	public Long to;
}
