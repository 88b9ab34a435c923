/*
 * Holds a client worklist's update registration: the worklist, agent, revision and update
 * configuration. Each subclass adds one delivery channel, either a callback URL or an SSE
 * connection ID.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.worklistmodel.WorklistRevision;
import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Jackson chooses the subclass by deduction from the fields present, using
 * MostCommonTypeResolverBuilder, so no type property is required.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({ @JsonSubTypes.Type(ClientWorklistRestCallbackData.class),
		@JsonSubTypes.Type(ClientWorklistSseCallbackData.class) })
public abstract class ClientWorklistCallbackData implements Serializable {

	private static final long serialVersionUID = 1L;

	// Defaults to the runtime subclass's simple name, e.g. ClientWorklistSseCallbackData.
	@Size(min = 1)
	public String subClass = getClass().getSimpleName();

	@NotNull
	public UUID id;

	@NotNull
	public Long clientWorklistId;

	@NotNull @Valid
	public QualifiedAgent agent;

	@NotNull @Valid
	public WorklistRevision revision;

	@NotNull @Valid
	public WorklistUpdateConfiguration wuConf;
}
