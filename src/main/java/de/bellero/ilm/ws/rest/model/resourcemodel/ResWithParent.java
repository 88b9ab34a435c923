package de.bellero.ilm.ws.rest.model.resourcemodel;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Class for transferring a {@link de.bellero.ilm.model.resourcemodel.Resource} to be created as well as the
 * XPath expression for its parent resource.
 */
public class ResWithParent implements Serializable {
	/**
	 * Only resource is constrained. parent may be null or blank.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The {@link de.bellero.ilm.model.resourcemodel.Resource} to create.
	 */
	@NotNull
	@Valid
	public de.bellero.ilm.model.resourcemodel.Resource resource;

	/**
	 * The XPath expression pointing to the parent.
	 */
	public String parent;
}
