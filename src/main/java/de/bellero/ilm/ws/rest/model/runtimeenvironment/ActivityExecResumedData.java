/*
 * Abstract resumed event adding listener URIs; its REST and SSE subclasses are told apart by
 * notificationCallback versus sseConn.
 */
package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.net.URI;
import java.util.List;

import javax.validation.constraints.NotNull;

@JsonSubTypes({
		@JsonSubTypes.Type(value = ActivityExecResumedRestData.class),
		@JsonSubTypes.Type(value = ActivityExecResumedSseData.class),
})
public abstract class ActivityExecResumedData extends ActivityExecData {

	private static final long serialVersionUID = 1L;

	// Elements must be non-null, though the list itself may be absent.
	public List<@NotNull URI> newListener;

}
