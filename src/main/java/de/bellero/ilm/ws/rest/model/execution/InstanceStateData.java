/*
 * Base of the instance-state payloads, each of which carries the instance id and the name of its
 * concrete class. Jackson deduces the concrete subclass from the property set present in the JSON,
 * so subtypes must stay distinguishable by their field names. The abstract InstanceResumedData is
 * listed alongside its own two subclasses so that both can be reached from this root.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;
import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * With deduction, two subtypes that carry identical property names cannot be told apart, so a new
 * field that clashes with another subtype's fields affects resolution.
 */
@JsonTypeInfo(use = Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({
	@Type( InstanceFinishedData.class ),
	@Type( AutoStartPendingData.class ),
	@Type( InstanceResumedData.class ),
	@Type( InstanceResumedRestData.class ),
	@Type( InstanceResumedSseData.class )
})
public abstract class InstanceStateData implements Serializable {

	private static final long serialVersionUID = 1L;

	// Filled at construction with the runtime class's simple name, e.g. "InstanceResumedSseData",
	// and sent in the JSON. Incoming JSON can overwrite it, and an empty string then fails
	// validation.
	@Size(min = 1)
	public String subClass = this.getClass().getSimpleName();

	// Every state payload must name its instance; a missing id fails validation.
	@NotNull
	public UUID instId;
}
