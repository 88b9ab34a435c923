package de.bellero.adept2.model.execution;

import java.util.UUID;

/**
 * A lightweight process (a subprocess executed within its parent) as it is handed to its executor.
 */
public interface LightWeightProcessInstance extends ExecutableBusinessProcessInstance
{
	/** @return the ID of the template of the lightweight process */
	public UUID getTemplateID();

	/** @return true if the lightweight process is started as a fork */
	public boolean fork();

	/** @return true if the lightweight process is embedded in its parent */
	public boolean isEmbedded();
}
