package de.bellero.adept2.model.processmodel;

/**
 * A subprocess that references a stored template.
 */
public interface ReferencedProcess extends LightWeightProcess {

	/**
	 * @return whether the subprocess is started as an independent (forked) instance
	 */
	boolean fork();
}
