/*
 * Model-side exception for an invalid template state, built around the adept2 exception of the
 * same simple name so it can be carried through XML and JSON binding. The no-argument constructor
 * serves binders such as JAXB, which need one.
 */
package de.bellero.ilm.model.processmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

// Exception transformer
@XmlType(name = "InvalidTemplateStateException")
@XmlSeeAlso({})
@JsonSubTypes({})
public class InvalidTemplateStateException extends IlmException {

	private static final long serialVersionUID = 1L;

	public InvalidTemplateStateException() {
	}

	// The engine exception is handed unchanged to the IlmException constructor; the @NotNull marks
	// that a null argument breaks the method's contract.
	public InvalidTemplateStateException(@NotNull de.bellero.adept2.model.processmodel.InvalidTemplateStateException itse) {
		super(itse);
	}

}
