/*
 * Serializable base for script exceptions. It adds three public script fields to IlmException, and
 * type and body must be non-blank. The environment and evaluation subtypes are registered for both
 * JAXB and Jackson. Jackson reads the concrete type name from the existing subClass property, and
 * with no explicit names each subtype answers to its simple class name.
 */
package de.bellero.ilm.model.scripts;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Object representation of an {@link de.bellero.adept2.model.scripts.ScriptException ScriptException}.
 */
// @formatter:off
@XmlType(name = "ScriptException")
// in case of inheritance, any subclasses need to be referenced here as well
@XmlSeeAlso({
	// A new subclass must be listed both here and in JsonSubTypes below; otherwise JAXB cannot
	// bind it and Jackson cannot resolve its name.
	ScriptEnvironmentException.class,
	ScriptEvaluationException.class
	})
@JsonTypeInfo(
	use = JsonTypeInfo.Id.NAME,
	include = JsonTypeInfo.As.EXISTING_PROPERTY,
	property = "subClass"
	)
@JsonSubTypes({
	// Names default to the simple class name, so renaming a subclass changes the subClass value it
	// is matched against.
	@JsonSubTypes.Type(value = ScriptEnvironmentException.class),
	@JsonSubTypes.Type(value = ScriptEvaluationException.class)
	})
// @formatter:on
public class ScriptException extends IlmException {

	private static final long serialVersionUID = 1L;

	/** required by JAXB */
	public ScriptException() {
		super();
	}

	/**
	 * This conversion constructor allows copying the attributes from a given adept2 exception
	 * @param se The exception to convert
	 */
	public ScriptException(@NotNull de.bellero.adept2.model.scripts.ScriptException se) {
		// The superclass copy runs first, and the three script fields are then taken directly from
		// the source; se must not be null, because its getters are called without a guard.
		super(se);

		this.scriptType = se.getScriptType();
		this.scriptName = se.getScriptName();
		this.scriptBody = se.getScriptBody();
	}

	/**
	 * @see de.bellero.adept2.model.scripts.ScriptException#getScriptType()
	 */
	@NotBlank
	@XmlElement(required = true)
	public String scriptType;

	/**
	 * @see de.bellero.adept2.model.scripts.ScriptException#getScriptName()
	 */
	public String scriptName;

	/**
	 * @see de.bellero.adept2.model.scripts.ScriptException#getScriptBody()
	 */
	@NotBlank
	@XmlElement(required = true)
	public String scriptBody;
}
