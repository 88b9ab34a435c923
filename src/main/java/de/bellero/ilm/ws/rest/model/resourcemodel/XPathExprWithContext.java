package de.bellero.ilm.ws.rest.model.resourcemodel;

import de.bellero.ilm.model.execution.ProcessNodeContext;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

/**
 * Class for transferring a {@link ProcessNodeContext} or the xsd type of a data element together with
 * additional XPath expressions defined for its attribute values.
 */
public class XPathExprWithContext implements Serializable {

	/**
	 * Only xpath must be non-blank. processNodeContext may be null, and when present it is
	 * validated in full.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The XPath expression for the attribute value.
	 */
	@NotBlank
	public String xpath;

	/**
	 * The process node context containing either the xsd type of a data element or the process node used to resolve
	 * its value.
	 */
	@Valid
	public ProcessNodeContext processNodeContext;

}
