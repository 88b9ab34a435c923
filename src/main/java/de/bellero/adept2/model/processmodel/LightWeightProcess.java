package de.bellero.adept2.model.processmodel;

import java.util.UUID;

/**
 * A subprocess executed by a node, embedded or referenced.
 */
public interface LightWeightProcess extends ExecutableBusinessProcess {

	/**
	 * @return the ID of the template of the subprocess
	 */
	UUID getTemplateID();
}
