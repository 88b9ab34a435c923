/*
 * Extends a parameter reference by an optional output parameter name and keeps the input name in
 * the inherited name field. toString writes the reference back in the form %type:input:output% and
 * leaves out whichever names are null. Equality and the hash code add the output name to what the
 * superclass already compares.
 */
package de.bellero.adept2.model.common.paramref;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.StringTools;

/**
 * A parameter reference naming an input parameter, an output parameter or both, as in
 * {@code %s:input:output%}. The name of the input parameter is the {@link #getName() name} of the
 * reference; either name may be <code>null</code>.
 */
public class IOParameterRef extends ParameterRef {

	private static final long serialVersionUID = 1L;

	protected final String outputName;

	public IOParameterRef(ProcessConstants.AdeptDataType dataType, String inputName, String outputName) {
		this(inputName, outputName, dataType, null);
	}

	public IOParameterRef(String inputName, String outputName, ProcessConstants.AdeptDataType dataType, String udtName) {
		super(inputName, dataType, udtName, false);
		// A null output name is allowed, but a non-null one must not be blank.
		if (outputName != null)
			ArgChecks.notBlank(outputName, "outputName");
		this.outputName = outputName;
	}

	/**
	 * @return the name of the output parameter or <code>null</code>
	 */
	public String getOutputName() {
		return outputName;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// With type key s, input "a" and a null output, the result is "%s:a%". With a null input
		// and output "b", the result is "%s::b%".
		sb.append('%').append(ParameterRefTools.toTypeKey(dataType)).append(':');
		if (name != null)
			sb.append(name);
		if (outputName != null)
			sb.append(':').append(outputName);
		sb.append('%');
		return sb.toString();
	}

	@Override
	public int hashCode() {
		// Feeds the class, the superclass hash and the output name into the hash. References that
		// differ only in their output name therefore feed different input.
		return new HashCalc(getClass()).feed(super.hashCode()).feed(outputName).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// The cast runs only after super.equals has returned true, because && short-circuits.
		return super.equals(obj) && StringTools.equal(outputName, ((IOParameterRef) obj).outputName);
	}
}
