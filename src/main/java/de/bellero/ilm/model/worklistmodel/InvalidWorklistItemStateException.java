/*
 * Carries a worklist item state error from the adept2 model into the ilm model as an IlmException.
 * It copies the state reported by the source exception so the state can be bound to XML or JSON.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/** @see de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException */
@XmlType(name = "InvalidWorklistItemStateException")
@XmlSeeAlso({})
@JsonSubTypes({})
public class InvalidWorklistItemStateException extends IlmException {
	private static final long     serialVersionUID = 1L;


	// Null when built with the no-argument constructor; otherwise taken from the wrapped
	// exception.
	public WorklistConstants.WorklistItemState state;


	// XML and JSON binding instantiate the class through this constructor before filling its
	// fields.
	public InvalidWorklistItemStateException() {};

	public InvalidWorklistItemStateException(@NotNull de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException iwise) {
		super(iwise);
		this.state = iwise.getState();
	}

}
