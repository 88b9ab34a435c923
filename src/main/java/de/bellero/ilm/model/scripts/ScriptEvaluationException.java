/*
 * Serializable counterpart of the adept2 script evaluation exception that adds no fields of its
 * own. It exists as a separate XML and JSON type so that the subClass property declared on
 * ScriptException can select it. JAXB uses the no-argument constructor, and the conversion
 * constructor does all its copying through ScriptException.
 */
package de.bellero.ilm.model.scripts;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Object representation of an {@link de.bellero.adept2.model.scripts.ScriptEvaluationException
 * ScriptEvaluationException}.
 */
// @formatter:off
@XmlType(name = "ScriptEvaluationException")
// in case of inheritance, any subclasses need to be referenced here as well
@XmlSeeAlso({})
@JsonSubTypes({})
// @formatter:on
public class ScriptEvaluationException extends ScriptException {

	private static final long serialVersionUID = 1L;

	/** required by JAXB */
	public ScriptEvaluationException() {
		super();
	}

	/**
	 * This conversion constructor allows copying the attributes from a given adept2 exception
	 * @param see The exception to convert
	 */
	public ScriptEvaluationException(@NotNull de.bellero.adept2.model.scripts.ScriptEvaluationException see) {
		// Copying is done entirely by ScriptException, which first lets its superclass copy and
		// then takes over the script type, name and body; this subtype reads nothing else.
		super(see);
	}
}
