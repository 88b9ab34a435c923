/*
 * Resumed event identifying an SSE connection by UUID; sseConn carries no NotNull constraint.
 */
package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.UUID;

@JsonSubTypes({})
public class ActivityExecResumedSseData extends ActivityExecResumedData {

	private static final long serialVersionUID = 1L;

	public UUID sseConn;

}
