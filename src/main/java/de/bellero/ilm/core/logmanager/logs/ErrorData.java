/*
 * Serialisable JAXB holder of an error code with an optional state and message. Only the code is a
 * required element and is checked for null.
 */
package de.bellero.ilm.core.logmanager.logs;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The error data of an execution history record. Only created when an error code is present; state and message may
 * be null.
 */
@XmlType( name = "ErrorData" )
public class ErrorData implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	@XmlElement( required = true )
	public Long errorCode;

	/**
	 * Optional: it may be absent in XML and null after validation.
	 */
	public String errorState;

	public String errorMessage;
}
