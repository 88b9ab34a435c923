/*
 * Serialisable JAXB holder of three execution-control flags for suspending, resetting and closing.
 * Each flag is a required XML element and is checked for null by Bean Validation.
 */
package de.bellero.ilm.model.common;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The ILM counterpart of the execution control properties of an executable business process: whether it may be
 * suspended, reset and closed. The flags are boxed, so null is rejected only by validation, not by the type.
 */
@XmlType(name = "ExecutionControlProperties")
public class ExecutionControlProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	@XmlElement(required = true)
	public Boolean suspensible;

	@NotNull
	@XmlElement(required = true)
	public Boolean resettable;

	@NotNull
	@XmlElement(required = true)
	public Boolean closable;

}
