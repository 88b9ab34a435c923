/*
 * Resumed-instance payload for server-sent events, naming the SSE connection by UUID.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.util.UUID;

/**
 * The empty list here takes the place of the inherited subtype list, making this class a leaf.
 */
@JsonSubTypes({})
public class InstanceResumedSseData extends InstanceResumedData {

	private static final long serialVersionUID = 1L;

	public UUID sseConn;
}
