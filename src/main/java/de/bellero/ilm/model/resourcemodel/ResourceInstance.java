/*
 * Describes one resource as found in the resource pool. It is identified by a path of non-blank
 * segments rather than an id, and has a required name, an optional description, children as plain
 * Resource trees and its attributes including inherited ones. The path list must not be null, but
 * the constraints allow it to be empty. Children and attributes are validated recursively and must
 * not contain null entries.
 */
package de.bellero.ilm.model.resourcemodel;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A resource of the resource pool together with its path and all (also inherited) attributes.
 */
@XmlType(name = "ResourceInstance")
public class ResourceInstance implements Serializable {

	private static final long	serialVersionUID	= 1L;

	/**
	 * The path to this resource in an XPath-like notation which is unique for every resource in the resource pool.
	 */
	@XmlElement(required = true)
	@NotNull
	public List<@NotBlank String>	path;

	/**
	 * The name which describes what this resource is representing.
	 */
	@XmlElement(required = true)
	@NotBlank
	public String				name;

	/**
	 * A description of this resource; possibly <code>null</code>.
	 */
	public String				desc;

	/**
	 * All children resources of this resource; <code>null</code> if there are none.
	 */
	public List<@NotNull @Valid Resource>	subRes;

	/**
	 * All attributes describing this resource, including the inherited ones.
	 */
	public List<@NotNull @Valid Attribute>	allAttributes;
}
