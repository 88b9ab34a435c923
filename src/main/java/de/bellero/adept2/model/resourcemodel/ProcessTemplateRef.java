/*
 * Names the template of processes to start in one of two ways: by process type, with an optional
 * version, or directly by the template's ID. Callers tell the two apart by which sub-interface an
 * instance implements.
 */
package de.bellero.adept2.model.resourcemodel;

import java.io.Serializable;
import java.util.UUID;

/**
 * A reference to the template of processes to be started.
 */
public interface ProcessTemplateRef extends Serializable
{
	/**
	 * References the template of a process type, optionally of a given version.
	 */
	interface TemplFromProcessType extends ProcessTemplateRef
	{
		/** @return the process type */
		String getType();

		/** @return the version or <code>null</code> for the current one */
		String getVersion();
	}

	/**
	 * References a template directly by its ID.
	 */
	interface DirectTemplate extends ProcessTemplateRef
	{
		/**
		 * Returns the ID of the referenced template, which needs no process type or version.
		 */
		UUID getTemplateId();
	}
}
