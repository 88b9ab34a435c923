/*
 * Defines the JSON payload for a finished instance, adding a validated DataContainer to the common
 * state fields and allowing InstanceFailedData as a deduced subtype.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.model.datamanagement.DataContainer;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import javax.validation.Valid;

/**
 * The concrete class is deduced from which property names appear in the JSON rather than from a
 * type id field, and the named resolver builder governs how that deduction is set up.
 */
@JsonTypeInfo(use = Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({
	@Type( InstanceFailedData.class )
})
public class InstanceFinishedData extends InstanceStateData {

	private static final long serialVersionUID = 1L;

	// @Valid makes bean validation go on into the container's own constraints when this payload is
	// validated.
	@Valid
    public DataContainer dc;

}
