/*
 * Describes one node of a resource tree: a non-blank id and name, an optional description, and
 * optional lists of child resources and attributes. The type is recursive, so @Valid makes
 * validation descend into every child, its attributes and its own children. A list may be null,
 * but a list that is present must contain no null element.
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
 * A resource representing a basic unit of work responsibility. Possible representations and functions are e.g.: a
 * function, a group, a role, a person or a team.
 */
@XmlType(name = "Resource")
public class Resource implements Serializable {

	private static final long	serialVersionUID	= 1L;

	/**
	 * The unique identifier that references this resource inside the organisational model.
	 */
	@XmlElement(required = true)
	@NotBlank
	public String				id;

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
	 * The children of this resource; <code>null</code> if there are none.
	 */
	public List<@NotNull @Valid Resource>	subRes;

	/**
	 * The attributes of this resource; <code>null</code> if there are none.
	 */
	public List<@NotNull @Valid Attribute>	attributes;
}
