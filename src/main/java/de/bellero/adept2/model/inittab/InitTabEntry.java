package de.bellero.adept2.model.inittab;

import de.bellero.adept2.model.common.UserAttributeContainer;

import java.util.UUID;

/**
 * An entry of the init tab: a process template that is instantiated at a given point of the life
 * cycle of the system.
 */
public interface InitTabEntry extends UserAttributeContainer
{
	/**
	 * @return the ID of the entry
	 */
	public long getID();

	/**
	 * @return when the process is started
	 */
	public InitType getInitType();

	/**
	 * @return the level; entries of lower levels are started first
	 */
	public int getLevel();

	/**
	 * @return the ID of the template to instantiate
	 */
	public UUID getTemplateID();

	/**
	 * @return whether the next entries are started without waiting for the process to finish
	 */
	public boolean isForking();

	public String getComment();

	public boolean isEnabled();
}
