/*
 * Base JSON payload for activity execution events, identifying the process instance reference and
 * the session; each concrete event adds its own fields in a subclass.
 */
package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * No type id is written; the subtype is deduced from property names, e.g. a payload with a timeout
 * field matches only ActivityExecSuspendedData.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({
		@JsonSubTypes.Type(value = ActivityExecSuspendedData.class),
		@JsonSubTypes.Type(value = ActivityExecSignalledData.class),
		@JsonSubTypes.Type(value = ActivityExecFailedData.class),
		@JsonSubTypes.Type(value = ActivityExecResumedData.class),
		@JsonSubTypes.Type(value = ActivityExecResumedRestData.class),
		@JsonSubTypes.Type(value = ActivityExecResumedSseData.class),
})
public class ActivityExecData implements Serializable {

	private static final long serialVersionUID = 1L;
	// Holds the runtime simple class name; Size ignores null, so only an empty string fails
	// validation.
	@Size(min = 1)
	public String subClass = this.getClass().getSimpleName();

	@NotNull
	@Valid
	public EbpInstanceReference ebpInstRef;

	@NotBlank
	public String sessionId;

}
