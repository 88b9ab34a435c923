package de.bellero.adept2.model.processmodel;

import java.util.UUID;

import org.w3c.dom.Document;

/**
 * The histories of a process instance: its execution history and its change history, both as XML
 * documents.
 */
public interface InstanceHistories
{
	/**
	 * @return the ID of the instance
	 */
	UUID getID();

	/**
	 * @return the execution history
	 */
	Document getHistory();

	/**
	 * @return the change history
	 */
	Document getChanges();
}
