/*
 * Agent request body with optional org positions and preferred locales; the type annotations ask
 * Jackson to deduce AgentWithTime from the properties present in the JSON.
 */
package de.bellero.ilm.ws.rest.core.logmanager.logs;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;

import de.bellero.ilm.util.jackson.MostCommonTypeResolverBuilder;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonTypeResolver(MostCommonTypeResolverBuilder.class)
@JsonSubTypes({ @JsonSubTypes.Type(AgentWithTime.class) })
public class AgentLocales implements Serializable {

	private static final long serialVersionUID = 1L;

	// Holds the runtime class's simple name, so an AgentWithTime instance reports that name; @Size
	// rejects an empty string but lets null pass.
	@Size(min = 1)
	public String subClass = getClass().getSimpleName();
	@NotNull
	public Long agentId;
	// Elements must be non-null, but the list itself may be absent.
	public List<@NotNull Long> orgPosIds;
	public List<@NotBlank String> preferredLocales;
}
