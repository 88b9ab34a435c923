package de.bellero.ilm.model.scripts;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * ILM representation of a {@link de.bellero.adept2.model.scripts.Script Script}: a script of a script type with an
 * optional name, input values, extensions and body.
 */
@XmlType(name = "Script")
public class Script implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The script type, which selects the handler evaluating the script. */
	@NotBlank
	@XmlElement(required = true)
	public String type;

	/** The name of the script; possibly <code>null</code>. */
	public String name;

	/**
	 * The input values by name, in their order; each value is a Base64-encoded serialized Java object (see
	 * {@link Transformation}). <code>null</code> if there are none.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, String> inputValues;

	/** The extensions of the script; possibly <code>null</code>. */
	public String extensions;

	/** The body of the script; possibly <code>null</code>. */
	public String body;

	@Override
	public String toString() {
		return "script:" + type + (name != null ? ":{" + name + "}" : "") + (body != null ? ": " + body : "");
	}
}
