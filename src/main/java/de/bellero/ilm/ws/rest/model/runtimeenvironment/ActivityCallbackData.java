/*
 * Abstract JSON payload naming an activity instance plus, in one of two subclasses, a REST URL or
 * an SSE connection id for callbacks.
 */
package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Deduction infers the subtype from the properties present: notificationCallback selects the REST
 * variant, sseConn the SSE one.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({
		@JsonSubTypes.Type(value = ActivityRestCallbackData.class),
		@JsonSubTypes.Type(value = ActivitySseCallbackData.class),
})
public abstract class ActivityCallbackData implements Serializable {

	private static final long serialVersionUID = 1L;
	// Defaults to the runtime class's simple name, e.g. ActivitySseCallbackData.
	@Size(min = 1)
	public String subClass = this.getClass().getSimpleName();

	@NotNull
	@Valid
	public EbpInstanceReference activity;

}
