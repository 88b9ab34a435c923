package de.bellero.ilm.ws.rest.model.resourcemodel;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * A resource representing a basic unit of work responsibility. Possible representations and functions are e.g.: a
 * function, a group, a role, a person or a team.
 */
public class Resource {
	/**
	 * The unique identifier that references this resource inside the organisational model.
	 */
	@NotBlank
	public String id;

	/**
	 * The name which describes what this resource is representing.
	 */
	@NotBlank
	public String name;

	/**
	 * A description of this resource.
	 */
	public String desc;

	/**
	 * A collection of children of this resource.
	 */
	@ArraySchema(schema = @Schema(ref = "Resource"), items = @Schema(ref = "Resource"))
	public Object subRes;

	/**
	 * A collection of attributes of this resource.
	 */
	public List<@NotNull @Valid Attribute> attributes;
}
