package de.bellero.ilm.ws.rest.model.resourcemodel;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * Unlike Resource, path must be present with no blank segment, and subRes is a typed list whose
 * entries must be non-null and valid.
 */
public class ResourceInstance {
	/**
	 * The path to this resource in an XPath-like notation which is unique for every resource in the resource pool.
	 */
	@NotNull
	public List<@NotBlank String> path;

	/**
	 * The name which describes what this resource is representing
	 */
	@NotBlank
	public String name;

	/**
	 * A description of this resource
	 */
	public String desc;

	/**
	 * A collection of all children resources of this resource
	 */
	public List<@NotNull @Valid Resource> subRes;

	/**
	 * A collection of all attributes describing this resource
	 */
	public List<@NotNull @Valid Attribute> allAttributes;
}
