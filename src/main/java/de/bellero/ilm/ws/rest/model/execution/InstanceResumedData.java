/*
 * Holds the state data shared by resumed instances: the listener URIs added on resume, with REST
 * and SSE variants adding their own notification target.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import java.net.URI;
import java.util.List;

import javax.validation.constraints.NotNull;

@JsonSubTypes({
	@JsonSubTypes.Type( InstanceResumedRestData.class ),
	@JsonSubTypes.Type( InstanceResumedSseData.class )
})
public abstract class InstanceResumedData extends InstanceStateData {

	private static final long serialVersionUID = 1L;

	// Type-use @NotNull checks each list element, so a null entry fails validation, while a null
	// or empty list passes.
	public List<@NotNull URI> newListener;
}
